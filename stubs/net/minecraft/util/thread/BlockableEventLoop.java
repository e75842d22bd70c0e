// Stand-in for Minecraft's main-thread task queue, shared by the client and the server.
package net.minecraft.util.thread;

import java.util.ArrayDeque;
import java.util.Queue;

public abstract class BlockableEventLoop {
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    protected void queue(final Runnable task) {
        tasks.add(task);
    }

    /** Host: runs the queued tasks, and those they queue. */
    public void runTasks() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
    }
}
