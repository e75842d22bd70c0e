// Stand-in for a Valkyrien Skies ship: the box it fills and how fast it moves.
package org.valkyrienskies.mod.common;

import org.joml.Vector3d;

public class Ship {
    private final Vector3d min;
    private final Vector3d max;
    private final Vector3d velocity;

    public Ship(final Vector3d min, final Vector3d max, final Vector3d velocity) {
        this.min = min;
        this.max = max;
        this.velocity = velocity;
    }

    public Vector3d getVelocity() {
        return velocity;
    }

    public boolean contains(final double x, final double y, final double z) {
        return x >= min.x && y >= min.y && z >= min.z && x <= max.x && y <= max.y && z <= max.z;
    }
}
