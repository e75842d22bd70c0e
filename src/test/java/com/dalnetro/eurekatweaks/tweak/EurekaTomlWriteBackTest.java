/*
 * Tests how the tweaks reach Eureka's TOML file. The private resolve, called by reflection, picks
 * the single key in the file that belongs to a field. write updates the file under a temporary
 * game directory and reports how many values it wrote, how many were already equal and whether it
 * saved.
 */
package com.dalnetro.eurekatweaks.tweak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EurekaTomlWriteBackTest {
    @SuppressWarnings("unchecked")
    private static Optional<String> match(final String field, final String... keys) throws ReflectiveOperationException {
        final Method resolve = EurekaTomlWriteBack.class.getDeclaredMethod("resolve", Set.class, String.class);
        resolve.setAccessible(true);
        return (Optional<String>) resolve.invoke(null, Set.of(keys), field);
    }

    @Test
    void keysMatchByTheStrongestTierAndAnAmbiguousTierIsSkipped() throws ReflectiveOperationException {
        // A case-insensitive exact match wins even though two dotted keys end in turnSpeed.
        assertEquals(Optional.of("turnspeed"), match("turnSpeed", "turnspeed", "a.turnSpeed", "b.turnSpeed"));
        // A dotted key ending in the same name beats its snake_case spelling.
        assertEquals(Optional.of("server.turnSpeed"), match("turnSpeed", "server.turnSpeed", "server.turn_speed"));
        // The snake_case form beats a key that only contains the name.
        assertEquals(Optional.of("server.turn_speed"), match("turnSpeed", "server.turn_speed", "server.maxTurnSpeed"));
        // Splitting the name into dotted words finds ships.turn.speed.
        assertEquals(Optional.of("ships.turn.speed"), match("turnSpeed", "ships.turn.speed", "server.turnAcceleration"));
        // Two keys tie at the strongest matching tier, so the result is empty; the weaker
        // c.turn_speed is not used as a fallback.
        assertEquals(Optional.empty(), match("turnSpeed", "a.turnSpeed", "b.turnSpeed", "c.turn_speed"));
        // A key with an extra word inside the name does not count as a match.
        assertEquals(Optional.empty(), match("maxSpeedFromEngines", "server.maxReverseSpeedFromEngines"));
    }

    @Test
    void writeSetsEurekasTomlOnceAndLeavesCurrentValuesAlone(@TempDir final Path dir) throws Exception {
        // The TOML is read and written under config/ of this directory.
        FMLPaths.setGameDir(dir);
        final Map<String, Double> values = new LinkedHashMap<>();
        values.put("maxSpeedFromEngines", 24.0);
        values.put("maxBalloonsPerEngine", 3.0);
        values.put("doFluidDrag", 1.0);
        values.put("turnSpeed", 3.0);
        EurekaTomlWriteBack.Result first = EurekaTomlWriteBack.write(values);
        // turnSpeed already held 3.0, so only the other three count as written, and the file is
        // saved.
        assertEquals(3, first.written());
        assertEquals(1, first.unchanged());
        assertTrue(first.saved());
        final String toml = Files.readString(dir.resolve("config/vs_eureka-server.toml"));
        // Ints are written without a decimal part and booleans as true or false.
        assertTrue(toml.contains("maxSpeedFromEngines = 24.0") && toml.contains("maxBalloonsPerEngine = 3")
                && toml.contains("doFluidDrag = true"), toml);

        // A second write of the same values finds all four equal and does not save.
        final EurekaTomlWriteBack.Result again = EurekaTomlWriteBack.write(values);
        assertEquals(0, again.written());
        assertEquals(4, again.unchanged());
        assertFalse(again.saved());
    }
}
