// Stand-in for Minecraft's widget tooltip.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * A tooltip reduced to its message text.
 */
public final class Tooltip {
    private final Component message;

    private Tooltip(final Component message) {
        this.message = message;
    }

    public static Tooltip m_257550_(final Component message) {
        return new Tooltip(message);
    }

    public String text() {
        return message.getString();
    }
}
