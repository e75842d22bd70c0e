// Stand-in for Minecraft's integrated server: its task queue and its single-player owner.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.util.ArrayDeque;
import java.util.Queue;

public class MinecraftServer {
    private final GameProfile owner;
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    /** @param owner the single-player owner, or null for a server nobody owns */
    public MinecraftServer(final GameProfile owner) {
        this.owner = owner;
    }

    /** Queues a task for the server thread. */
    public void execute(final Runnable task) {
        tasks.add(task);
    }

    /** Host: runs the queued tasks, and those they queue. */
    public void runTasks() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
    }

    public boolean m_7779_(final GameProfile profile) {
        return owner != null && owner.equals(profile);
    }
}
