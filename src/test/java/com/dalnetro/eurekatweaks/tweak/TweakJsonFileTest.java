/*
 * Tests the saved tweak JSON. write drops unknown fields and writes ints and booleans in their own
 * form. read accepts a {"values": ...} object or a bare map and allows quoted numbers and
 * booleans. A blank or malformed file is renamed to .corrupt and read as empty.
 */
package com.dalnetro.eurekatweaks.tweak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TweakJsonFileTest {
    @TempDir
    Path dir;

    /**
     * Each call writes to the same name, so it replaces the previous call's text.
     */
    private Map<String, Double> readText(final String text) throws IOException {
        final Path file = dir.resolve("eurekatweaks.json");
        Files.writeString(file, text);
        return TweakJsonFile.read(file);
    }

    @Test
    void writtenValuesReadBackAndUnknownOnesAreNotWritten() throws IOException {
        // The sub folder does not exist yet, so write has to create it.
        final Path file = dir.resolve("sub/eurekatweaks.json");
        final Map<String, Double> values = Map.of("maxSpeedFromEngines", 24.5, "maxBalloonsPerEngine", 3.0,
                "doFluidDrag", 1.0, "enginePowerLinear", 1_000_000.0);
        assertTrue(TweakJsonFile.write(file, Map.of("noSuchField", 1.0, "maxSpeedFromEngines", 24.5,
                "maxBalloonsPerEngine", 3.0, "doFluidDrag", 1.0, "enginePowerLinear", 1_000_000.0)));
        assertEquals(values, TweakJsonFile.read(file));
        final String text = Files.readString(file);
        // The int is written as 3 and the boolean as true rather than as 3.0 or 1.0.
        assertTrue(text.contains("\"maxBalloonsPerEngine\": 3,") && text.contains("\"doFluidDrag\": true"), text);
        assertTrue(!text.contains("noSuchField"), text);
    }

    @Test
    void aBareMapWithQuotedNumbersAndBooleansIsRead() throws IOException {
        // " 7.5 " is trimmed and "TRUE" is read regardless of case; the unknown name, the
        // non-numeric "fast" and the top-level version are dropped.
        assertEquals(Map.of("turnSpeed", 7.5, "doFluidDrag", 1.0, "maxSpeedFromEngines", 30.0),
                readText("{\"turnSpeed\": \" 7.5 \", \"doFluidDrag\": \"TRUE\", \"maxSpeedFromEngines\": 30,"
                        + " \"noSuchField\": 2, \"turnAcceleration\": \"fast\", \"version\": 1}"));
    }

    @Test
    void aNewerSchemaIsStillRead() throws IOException {
        // A version higher than this code writes is still read, and unknown keys inside values are
        // ignored.
        assertEquals(Map.of("turnSpeed", 4.0), readText("{\"version\": 99, \"values\": {\"turnSpeed\": 4, \"later\": 1}}"));
    }

    @Test
    void emptyAndMalformedFilesAreMovedAside() throws IOException {
        // Each broken text yields an empty map, and .corrupt is replaced each time by that text,
        // unchanged.
        for (final String broken : new String[] {"  \n", "{\"turnSpeed\": ", "[1, 2]"}) {
            assertEquals(Map.of(), readText(broken));
            assertTrue(Files.notExists(dir.resolve("eurekatweaks.json")), broken);
            assertEquals(broken, Files.readString(dir.resolve("eurekatweaks.json.corrupt")));
        }
        // A missing file reads as an empty map and is not an error.
        assertEquals(Map.of(), TweakJsonFile.read(dir.resolve("missing.json")));
    }
}
