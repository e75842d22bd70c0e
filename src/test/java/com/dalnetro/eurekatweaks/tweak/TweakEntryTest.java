/*
 * Pins down the value rules of TweakEntry, mostly through real registry entries. normalise clamps
 * to the hard limits, replaces NaN with the default, snaps to the step and coerces int and boolean
 * values. decimalPlaces and format follow the step, and a builder without explicit limits derives
 * them from the slider range.
 */
package com.dalnetro.eurekatweaks.tweak;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TweakEntryTest {
    /**
     * orElseThrow makes a test fail at once if the registry has no such field.
     */
    private static TweakEntry entry(final String field) {
        return TweakRegistry.byField(field).orElseThrow();
    }

    @Test
    void normaliseClampsToHardLimitsAndReplacesNaN() {
        final TweakEntry maxSpeed = entry("maxSpeedFromEngines");
        assertEquals(10_000.0, maxSpeed.normalise(1e9));
        assertEquals(0.0, maxSpeed.normalise(-5));
        // NaN gives the field's default of 12.0.
        assertEquals(12.0, maxSpeed.normalise(Double.NaN));
    }

    @Test
    void normaliseSnapsToTheStepWithoutBinaryNoise() {
        // The results are compared as exact doubles, so snapping must not leave tails such as
        // 1.2500000000000002.
        assertEquals(1.25, entry("speedMassScale").normalise(1.23));
        assertEquals(3.25, entry("linearBaseSpeed").normalise(3.13));
        assertEquals(2.1E-4, entry("linearMassScaling").normalise(2.1234E-4));
        assertEquals(1.5, entry("enginePowerAngular").normalise(1.6));
    }

    @Test
    void normaliseGivesWholeNumbersForIntAndZeroOrOneForBoolean() {
        // Here 2.5 becomes 2.0, while EurekaBridge.writeValue stores 2.5 as 3.
        assertEquals(2.0, entry("maxBalloonsPerEngine").normalise(2.5));
        assertEquals(4.0, entry("maxBalloonsPerEngine").normalise(3.6));
        // A positive 0.4 gives 1.0 and a negative -3 gives 0.0.
        assertEquals(1.0, entry("doFluidDrag").normalise(0.4));
        assertEquals(0.0, entry("doFluidDrag").normalise(-3));
    }

    @Test
    void decimalPlacesFollowTheStep() {
        assertEquals(2, entry("linearBaseSpeed").decimalPlaces());
        // Five places match the "0.00020" the box shows for this row.
        assertEquals(5, entry("linearMassScaling").decimalPlaces());
        assertEquals(0, entry("enginePowerLinear").decimalPlaces());
        assertEquals(0, entry("maxBalloonsPerEngine").decimalPlaces());
        // A double entry built without a step shows four decimal places.
        assertEquals(4, TweakEntry.builder("noStep", TweakEntry.Section.LIFT, TweakEntry.ValueType.DOUBLE).build().decimalPlaces());
    }

    @Test
    void formatShowsEachTypeAsTheBoxNeedsIt() {
        assertEquals("3.00", entry("linearBaseSpeed").format(3));
        assertEquals("0.00020", entry("linearMassScaling").format(2.0E-4));
        assertEquals("7", entry("maxBalloonsPerEngine").format(7.4));
        assertEquals("true", entry("doFluidDrag").format(1));
    }

    @Test
    void defaultHardLimitsReachZeroAndAHundredTimesTheSlider() {
        final TweakEntry plain = TweakEntry.builder("plain", TweakEntry.Section.LIFT, TweakEntry.ValueType.DOUBLE)
                .range(2, 10).build();
        // A slider range of 2..10 gives hard limits of 0 and 10 × 100 = 1000.
        assertEquals(0.0, plain.hardMin());
        assertEquals(1000.0, plain.hardMax());
        final TweakEntry huge = TweakEntry.builder("huge", TweakEntry.Section.LIFT, TweakEntry.ValueType.FLOAT)
                .range(0, 1e37).build();
        // 1e37 × 100 is beyond float range, so a FLOAT entry's hard maximum stops at
        // Float.MAX_VALUE.
        assertEquals(Float.MAX_VALUE, huge.hardMax());
    }
}
