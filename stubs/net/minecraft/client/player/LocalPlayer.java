// Stand-in for Minecraft's client-side player: where they stand.
package net.minecraft.client.player;

/**
 * A player frozen at its constructed position.
 */
public class LocalPlayer {
    private final double x;
    private final double y;
    private final double z;

    public LocalPlayer(final double x, final double y, final double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }
}
