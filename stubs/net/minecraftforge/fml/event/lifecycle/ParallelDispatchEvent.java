// Stand-in for Forge's setup event base: work enqueued here the host runs on the main thread after posting.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;

public class ParallelDispatchEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();

    /**
     * Returns nothing; Forge's returns a CompletableFuture of the work.
     */
    public void enqueueWork(final Runnable runnable) {
        work.add(runnable);
    }

    /** Host: runs the enqueued work in order. */
    public void runWork() {
        work.forEach(Runnable::run);
    }
}
