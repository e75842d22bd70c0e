// Stand-in for Minecraft's client: the open screen, the local player and level, the key bindings and the
// client thread's task queue. The host makes one for each game.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.thread.BlockableEventLoop;

public class Minecraft extends BlockableEventLoop {
    public static final int GUI_WIDTH = 640;
    public static final int GUI_HEIGHT = 360;

    private static Minecraft instance;

    public Screen f_91080_;
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;

    /** Host: the server-side player this client is connected as, or null. */
    public ServerPlayer connection;
    public final Font font = new Font();
    public final List<KeyMapping> keyMappings = new ArrayList<>();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    /** Queues a task for the client thread. */
    public void m_6937_(final Runnable task) {
        queue(task);
    }

    /** Sets the open screen and initialises it at the GUI size; null closes it. */
    public void m_91152_(final Screen screen) {
        // The real client also calls removed() on the old screen; this does not.
        f_91080_ = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }
}
