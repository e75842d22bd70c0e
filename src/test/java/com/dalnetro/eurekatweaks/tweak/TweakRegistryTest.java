/*
 * Tests the multiplier arithmetic and sanitising in TweakRegistry: scaledBySpeedMultiplier clamps
 * the multiplier to 0.1..20 and multiplies only the speed-scaled defaults, inferSpeedMultiplier
 * recovers a multiplier from values, and sanitise filters a raw map and normalises what is left.
 */
package com.dalnetro.eurekatweaks.tweak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TweakRegistryTest {
    @Test
    void speedScalingMultipliesOnlySpeedScaledFieldsAndClampsTheMultiplier() {
        final Map<String, Double> fast = TweakRegistry.scaledBySpeedMultiplier(5);
        assertEquals(60.0, fast.get("maxSpeedFromEngines"));
        assertEquals(2_500_000.0, fast.get("enginePowerLinear"));
        assertEquals(3.0, fast.get("turnSpeed"));
        // 1000 is clamped to 20: 12 × 20 = 240.
        assertEquals(240.0, TweakRegistry.scaledBySpeedMultiplier(1000).get("maxSpeedFromEngines"));
        // 0 is clamped to 0.1: 12 × 0.1 = 1.2, which normalises to 1.0.
        assertEquals(1.0, TweakRegistry.scaledBySpeedMultiplier(0).get("maxSpeedFromEngines"));
        assertEquals(TweakRegistry.defaults(), TweakRegistry.scaledBySpeedMultiplier(Double.NaN));
    }

    @Test
    void inferringTheMultiplierRecoversAPresetAndFallsBackToOne() {
        assertEquals(5.0, TweakRegistry.inferSpeedMultiplier(TweakRegistry.preset(TweakRegistry.Preset.FAST)), 1e-9);
        // With no values to compare it falls back to 1.
        assertEquals(1.0, TweakRegistry.inferSpeedMultiplier(Map.of()));
        // 10000 / 12 is about 833, clamped to 20.
        assertEquals(20.0, TweakRegistry.inferSpeedMultiplier(Map.of("maxSpeedFromEngines", 10_000.0)));
    }

    @Test
    void sanitiseDropsUnknownAndNonFiniteValuesAndNormalisesTheRest() {
        final Map<String, Double> raw = new HashMap<>();
        raw.put("maxSpeedFromEngines", 12.3);
        raw.put("turnSpeed", Double.NaN);
        raw.put("turnAcceleration", Double.POSITIVE_INFINITY);
        raw.put("noSuchField", 1.0);
        // 12.3 normalises to 12.5, while NaN, infinity and the unknown name are dropped rather
        // than replaced by defaults.
        assertEquals(Map.of("maxSpeedFromEngines", 12.5), TweakRegistry.sanitise(raw));
        assertFalse(TweakRegistry.sanitise(raw).containsKey("noSuchField"));
    }
}
