/*
 * Runs EurekaBridge against the static EurekaConfig.SERVER: writes turn a double into each field's
 * declared type (int, boolean, float), reads give booleans back as numbers, and an unknown name
 * gives empty results or false rather than an exception.
 */
package com.dalnetro.eurekatweaks.tweak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.eureka.EurekaConfig;

class EurekaBridgeTest {
    /**
     * EurekaConfig.SERVER is shared static state, so the fields these tests change are put back
     * after each test.
     */
    @AfterEach
    void restoreEureka() {
        EurekaConfig.SERVER.maxBalloonsPerEngine = 0;
        EurekaConfig.SERVER.doFluidDrag = false;
        EurekaConfig.SERVER.enginePowerLinear = 500000f;
    }

    @Test
    void writesAreCoercedToEachFieldsType() {
        // For the int field, 2.5 is stored as 3; for the boolean, even 0.3 gives true.
        assertTrue(EurekaBridge.writeValue("maxBalloonsPerEngine", 2.5));
        assertEquals(3, EurekaConfig.SERVER.maxBalloonsPerEngine);
        assertTrue(EurekaBridge.writeValue("doFluidDrag", 0.3));
        assertTrue(EurekaConfig.SERVER.doFluidDrag);
        assertTrue(EurekaBridge.writeValue("enginePowerLinear", 1.5));
        assertEquals(1.5f, EurekaConfig.SERVER.enginePowerLinear);
        // A boolean reads back as 1.0.
        assertEquals(OptionalDouble.of(1.0), EurekaBridge.readValue("doFluidDrag"));
    }

    @Test
    void unknownFieldsFailSoftly() {
        assertEquals(OptionalDouble.empty(), EurekaBridge.readValue("noSuchField"));
        assertFalse(EurekaBridge.writeValue("noSuchField", 1));
        assertEquals(Optional.empty(), EurekaBridge.describe("noSuchField"));
        assertEquals(Optional.empty(), EurekaBridge.valueTypeOf("noSuchField"));
        final Map<String, Double> values = new HashMap<>();
        values.put("noSuchField", 1.0);
        values.put("turnSpeed", null);
        // writeAll returns the names it could not write, here the unknown field and the null
        // value; sorting removes the HashMap's order from the check.
        assertEquals(List.of("noSuchField", "turnSpeed"), EurekaBridge.writeAll(values).stream().sorted().toList());
    }
}
