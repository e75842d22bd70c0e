// Stand-in for Valkyrien Skies' game utilities: finds the ship at a point of a level.
package org.valkyrienskies.mod.common;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;

public final class VSGameUtilsKt {
    private static final Map<ClientLevel, List<Ship>> SHIPS = new WeakHashMap<>();

    private VSGameUtilsKt() {
    }

    /** Host: the ships of a level. */
    public static synchronized void setShips(final ClientLevel level, final List<Ship> ships) {
        SHIPS.put(level, List.copyOf(ships));
    }

    /** The ship whose bounds hold that point, or null. */
    public static synchronized Ship getShipObjectManagingPos(final ClientLevel level, final double x, final double y, final double z) {
        for (final Ship ship : SHIPS.getOrDefault(level, List.of())) {
            // Bounds test here; Valkyrien Skies uses shipyard chunk claims.
            if (ship.contains(x, y, z)) {
                return ship;
            }
        }
        return null;
    }
}
