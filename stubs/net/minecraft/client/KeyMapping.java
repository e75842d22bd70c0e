// Stand-in for Minecraft's key binding: the host queues a press when its key is pressed in game.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private final String name;
    private final int key;
    private int clickCount;

    public KeyMapping(final String name, final KeyConflictContext context, final InputConstants.Type type,
                      final int key, final String category) {
        // The context, type and category are ignored here.
        this.name = name;
        this.key = key;
    }

    /** Host: the key is pressed. */
    public void press(final int pressed) {
        if (pressed == key) {
            clickCount++;
        }
    }

    /** Consumes one queued press. */
    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }
}
