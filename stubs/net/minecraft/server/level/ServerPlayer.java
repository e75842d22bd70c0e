// Stand-in for Minecraft's server-side player: profile, server, permission level and the chat they get.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class ServerPlayer {
    private final GameProfile profile;
    private final MinecraftServer server;
    private final int permissionLevel;

    /** Host: the client this player plays on. */
    public Minecraft client;
    /** Host: the system messages sent to this player. */
    public final List<Component> messages = new ArrayList<>();

    public ServerPlayer(final GameProfile profile, final MinecraftServer server, final int permissionLevel) {
        this.profile = profile;
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public GameProfile m_36316_() {
        return profile;
    }

    public MinecraftServer m_20194_() {
        return server;
    }

    public boolean m_20310_(final int level) {
        return permissionLevel >= level;
    }

    /**
     * Only records the message; Minecraft sends it to the player's client.
     */
    public void m_213846_(final Component message) {
        messages.add(message);
    }
}
