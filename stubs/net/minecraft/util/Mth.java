// Stand-in for Minecraft's maths helpers: the clamps.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static int m_14045_(final int value, final int min, final int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double m_14008_(final double value, final double min, final double max) {
        return value < min ? min : Math.min(value, max);
    }
}
