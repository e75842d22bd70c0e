// Stand-in for Minecraft's integrated server: its task queue and its single-player owner.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import net.minecraft.util.thread.BlockableEventLoop;

public class MinecraftServer extends BlockableEventLoop {
    private final GameProfile owner;

    /** @param owner the single-player owner, or null for a server nobody owns */
    public MinecraftServer(final GameProfile owner) {
        this.owner = owner;
    }

    /** Queues a task for the server thread. */
    public void execute(final Runnable task) {
        queue(task);
    }

    public boolean m_7779_(final GameProfile profile) {
        return owner != null && owner.equals(profile);
    }
}
