// Stand-in for Minecraft's font: no glyphs, every character is 6 pixels wide.
package net.minecraft.client.gui;

public class Font {
    public static final int CHAR_WIDTH = 6;

    public int width(final String text) {
        return text.length() * CHAR_WIDTH;
    }

    /** The longest prefix of {@code text} that fits in {@code width} pixels. */
    public String m_92834_(final String text, final int width) {
        return text.substring(0, Math.min(text.length(), Math.max(0, width / CHAR_WIDTH)));
    }
}
