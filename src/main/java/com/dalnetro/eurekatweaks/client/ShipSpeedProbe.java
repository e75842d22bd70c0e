package com.dalnetro.eurekatweaks.client;

import com.dalnetro.eurekatweaks.EurekaTweaksMod;

import java.lang.reflect.Method;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/**
 * Reads the speed of the ship beneath the player through Valkyrien Skies for
 * the tuning screen.
 *
 * <p>Every Valkyrien Skies symbol is resolved reflectively and cached. When the
 * addon is absent the readout simply does not render.
 */
public final class ShipSpeedProbe {

    private static final String GAME_UTILS = "org.valkyrienskies.mod.common.VSGameUtilsKt";

    /**
     * resolved latches after the first attempt, so lookup is tried once per session, even when it
     * fails.
     */
    private static boolean resolved;
    private static boolean unavailable;
    private static Method shipAtPos;

    private ShipSpeedProbe() {
    }

    /**
     * The speed in metres per second of the ship the player is standing on, or
     * empty when there is no player, no ship, or no Valkyrien Skies.
     */
    public static OptionalDouble currentSpeed() {
        final Minecraft minecraft = Minecraft.m_91087_();
        final LocalPlayer player = minecraft.f_91074_;
        final ClientLevel level = minecraft.f_91073_;
        if (player == null || level == null) {
            return OptionalDouble.empty();
        }
        final Method lookup = resolve();
        if (lookup == null) {
            return OptionalDouble.empty();
        }
        try {
            // Probes half a block below the player's feet, so a player standing on a deck hits the
            // block that belongs to the ship.
            final Object ship = lookup.invoke(null, level, player.m_20185_(), player.m_20186_() - 0.5, player.m_20189_());
            if (ship == null) {
                return OptionalDouble.empty();
            }
            final Object velocity = ship.getClass().getMethod("getVelocity").invoke(ship);
            if (velocity == null) {
                return OptionalDouble.empty();
            }
            final Object length = velocity.getClass().getMethod("length").invoke(velocity);
            // Only a numeric length is accepted; NaN or infinite speeds read as empty rather than
            // rendering garbage.
            if (length instanceof Number number) {
                final double speed = number.doubleValue();
                return Double.isFinite(speed) ? OptionalDouble.of(speed) : OptionalDouble.empty();
            }
            return OptionalDouble.empty();
        } catch (final Throwable t) {
            // Treat Valkyrien Skies as absent from now on.
            markUnavailable("ship velocity lookup failed", t);
            return OptionalDouble.empty();
        }
    }

    /**
     * Synchronized so concurrent callers cannot both resolve; the fields read afterwards in
     * markUnavailable are not guarded by it.
     */
    private static synchronized Method resolve() {
        if (resolved) {
            return unavailable ? null : shipAtPos;
        }
        // Set before trying, so a failed lookup is never retried.
        resolved = true;
        try {
            final Class<?> utils = Class.forName(GAME_UTILS);
            shipAtPos = utils.getMethod("getShipObjectManagingPos",
                    ClientLevel.class, double.class, double.class, double.class);
            return shipAtPos;
        } catch (final Throwable t) {
            // Valkyrien Skies is optional; its absence is a normal configuration.
            markUnavailable("Valkyrien Skies game utils not found", t);
            return null;
        }
    }

    private static void markUnavailable(final String reason, final Throwable cause) {
        // Logs only the first failure; later calls return empty silently because resolve sees
        // unavailable.
        if (!unavailable) {
            unavailable = true;
            // Clearing the cached method makes resolve return null from now on.
            shipAtPos = null;
            EurekaTweaksMod.LOGGER.debug("Ship speed readout disabled: {}", reason, cause);
        }
    }
}
