// Stand-in for Minecraft's text colours.
package net.minecraft;

/**
 * Only four of Minecraft's formatting values exist here.
 */
public enum ChatFormatting {
    RED(0xFF5555), YELLOW(0xFFFF55), AQUA(0x55FFFF), GREEN(0x55FF55);

    private final int colour;

    ChatFormatting(final int colour) {
        this.colour = colour;
    }

    public Integer m_126665_() {
        return colour;
    }
}
