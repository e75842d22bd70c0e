/*
 * Builds one fixed table of tweakable Eureka fields when the class loads and indexes it by field
 * name and by section. The table's order is the iteration order of every map these methods return.
 * Callers either derive whole override maps from a speed multiplier (directly or through a preset)
 * or clean up values read from disk with sanitise, which TweakJsonFile.read calls. Both paths run
 * each value through its entry's normalise. inferSpeedMultiplier turns such a map back into an
 * approximate multiplier.
 */
package com.dalnetro.eurekatweaks.tweak;

import com.dalnetro.eurekatweaks.tweak.TweakEntry.Section;
import com.dalnetro.eurekatweaks.tweak.TweakEntry.ValueType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The static table of Eureka's physics tweaks, plus the preset speeds.
 *
 * <p>Boolean fields use {@code 0.0}/{@code 1.0}.</p>
 */
public final class TweakRegistry {
    /** The lowest speed the global slider allows. */
    public static final double MIN_SPEED_MULTIPLIER = 0.1;
    /** The highest speed the global slider allows. */
    public static final double MAX_SPEED_MULTIPLIER = 20.0;
    /** The neutral speed multiplier: Eureka's own defaults. */
    public static final double DEFAULT_SPEED_MULTIPLIER = 1.0;

    /**
     * Declaration order here is the display order inside each section and the key order of every
     * map built below.
     */
    private static final List<TweakEntry> ENTRIES;
    /**
     * Built with put, so a repeated field name would leave byField returning only the later entry
     * while ENTRIES keeps both; names must stay unique.
     */
    private static final Map<String, TweakEntry> BY_FIELD;
    /**
     * Filled for every Section value, so a section with no entries maps to an empty list, not
     * null.
     */
    private static final Map<Section, List<TweakEntry>> BY_SECTION;

    static {
        // Entries without hardLimits would get build's fallback band of zero (or a negative slider
        // minimum) to a hundred times the slider top; every entry here sets its band explicitly.
        List<TweakEntry> entries = new ArrayList<>();

        // --- Thrust and speed ---------------------------------------------------

        entries.add(TweakEntry.builder("maxSpeedFromEngines", Section.THRUST, ValueType.DOUBLE)
                .label("Max speed from engines").defaultValue(12.0).range(0, 100).step(0.5)
                .hardLimits(0, 10_000).speedScaled().build());
        entries.add(TweakEntry.builder("maxReverseSpeedFromEngines", Section.THRUST, ValueType.DOUBLE)
                .label("Max reverse speed from engines").defaultValue(5.0).range(0, 100).step(0.5)
                .hardLimits(0, 10_000).speedScaled().build());
        // A FLOAT entry whose hard band sits far above the slider, so presets can go past it:
        // ABSURD gives 500,000 × 15 = 7,500,000, past the slider's 5,000,000 but inside 1e9, and
        // it is already a multiple of the 10,000 step.
        entries.add(TweakEntry.builder("enginePowerLinear", Section.THRUST, ValueType.FLOAT)
                .label("Engine power (linear)").defaultValue(500_000).range(0, 5_000_000).step(10_000)
                .hardLimits(0, 1e9f).speedScaled().build());
        entries.add(TweakEntry.builder("enginePowerLinearMin", Section.THRUST, ValueType.FLOAT)
                .label("Engine power at low heat").defaultValue(10_000).range(0, 1_000_000).step(1_000)
                .hardLimits(0, 1e9f).speedScaled().build());
        entries.add(TweakEntry.builder("linearBaseSpeed", Section.THRUST, ValueType.DOUBLE)
                .label("Base speed").defaultValue(3.0).range(0, 50).step(0.25)
                .hardLimits(0, 10_000).speedScaled().build());
        entries.add(TweakEntry.builder("speedMassScale", Section.THRUST, ValueType.DOUBLE)
                .label("Speed mass scale").defaultValue(1.0).range(0, 5).step(0.05)
                .hardLimits(0, 100).build());
        // The 0.00001 step makes decimalPlaces return 5, so the number box shows values such as
        // 0.00020.
        entries.add(TweakEntry.builder("linearMassScaling", Section.THRUST, ValueType.DOUBLE)
                .label("Mass speed penalty").defaultValue(2.0E-4).range(0, 0.01).step(0.00001)
                .hardLimits(0, 1).build());
        entries.add(TweakEntry.builder("linearMaxMass", Section.THRUST, ValueType.DOUBLE)
                .label("Max mass for speed penalty").defaultValue(10_000).range(0, 1_000_000).step(1_000)
                .hardLimits(0, 1e9f).build());

        // --- Turning ------------------------------------------------------------

        entries.add(TweakEntry.builder("turnSpeed", Section.TURNING, ValueType.DOUBLE)
                .label("Turn speed").defaultValue(3.0).range(0, 50).step(0.25)
                .hardLimits(0, 1_000).build());
        entries.add(TweakEntry.builder("turnAcceleration", Section.TURNING, ValueType.DOUBLE)
                .label("Turn acceleration").defaultValue(10.0).range(0, 100).step(0.5)
                .hardLimits(0, 10_000).build());
        entries.add(TweakEntry.builder("enginePowerAngular", Section.TURNING, ValueType.FLOAT)
                .label("Engine power (turning)").defaultValue(1.0).range(0, 100).step(0.5)
                .hardLimits(0, 1e6f).build());
        // The hard minimum is 1, so a typed 0 normalises to 1.0.
        entries.add(TweakEntry.builder("maxSizeForTurnSpeedPenalty", Section.TURNING, ValueType.DOUBLE)
                .label("Ship size before turn penalty").defaultValue(16.0).range(1, 256).step(1)
                .hardLimits(1, 4_096).build());

        // --- Elevation ----------------------------------------------------------

        entries.add(TweakEntry.builder("baseImpulseElevationRate", Section.ELEVATION, ValueType.DOUBLE)
                .label("Climb rate").defaultValue(2.0).range(0, 50).step(0.25)
                .hardLimits(0, 1_000).build());
        entries.add(TweakEntry.builder("baseImpulseDescendRate", Section.ELEVATION, ValueType.DOUBLE)
                .label("Descend rate").defaultValue(4.0).range(0, 50).step(0.25)
                .hardLimits(0, 1_000).build());
        entries.add(TweakEntry.builder("balloonElevationMaxSpeed", Section.ELEVATION, ValueType.DOUBLE)
                .label("Balloon max climb speed").defaultValue(5.5).range(0, 100).step(0.5)
                .hardLimits(0, 1_000).build());
        entries.add(TweakEntry.builder("elevationSnappiness", Section.ELEVATION, ValueType.DOUBLE)
                .label("Elevation snappiness").defaultValue(1.0).range(0, 10).step(0.1)
                .hardLimits(0, 100).build());

        // --- Lift ---------------------------------------------------------------

        entries.add(TweakEntry.builder("massPerBalloon", Section.LIFT, ValueType.DOUBLE)
                .label("Mass lifted per balloon").defaultValue(5_000).range(0, 50_000).step(100)
                .hardLimits(0, 1e7f).build());
        entries.add(TweakEntry.builder("floaterBuoyantLift", Section.LIFT, ValueType.DOUBLE)
                .label("Floater buoyant lift").defaultValue(2_000).range(0, 50_000).step(100)
                .hardLimits(0, 1e7f).build());
        // INT entries ignore the step in normalise and just round, so a typed 3.6 becomes 4.0.
        entries.add(TweakEntry.builder("maxBalloonsPerEngine", Section.LIFT, ValueType.INT)
                .label("Max balloons per engine (0 = unlimited)").defaultValue(0).range(0, 64).step(1)
                .hardLimits(0, 4_096).build());
        // Clamped to 0..1 first, then any nonzero value becomes 1.0: 0.3 gives 1.0 and -2 clamps
        // to 0 and gives 0.0.
        entries.add(TweakEntry.builder("doFluidDrag", Section.LIFT, ValueType.BOOLEAN)
                .label("Fluid drag").defaultValue(0).range(0, 1).step(1)
                .hardLimits(0, 1).build());

        ENTRIES = Collections.unmodifiableList(entries);

        Map<String, TweakEntry> byField = new LinkedHashMap<>();
        for (TweakEntry entry : ENTRIES) {
            byField.put(entry.field(), entry);
        }
        BY_FIELD = Collections.unmodifiableMap(byField);

        // EnumMap keeps Section declaration order when the map is iterated.
        Map<Section, List<TweakEntry>> bySection = new EnumMap<>(Section.class);
        for (Section s : Section.values()) {
            List<TweakEntry> inSection = new ArrayList<>();
            for (TweakEntry entry : ENTRIES) {
                if (entry.section() == s) {
                    inSection.add(entry);
                }
            }
            bySection.put(s, Collections.unmodifiableList(inSection));
        }
        BY_SECTION = Collections.unmodifiableMap(bySection);
    }

    private TweakRegistry() {
    }

    // --- Presets ----------------------------------------------------------------

    /** A named speed multiplier. */
    public enum Preset {
        /**
         * All four multipliers lie inside the 0.1 to 20 clamp, so preset() uses them unchanged.
         */
        DEFAULT("default", 1.0),
        BRISK("brisk", 2.0),
        FAST("fast", 5.0),
        ABSURD("absurd", 15.0);

        private final String id;
        private final double multiplier;

        Preset(String id, double multiplier) {
            this.id = id;
            this.multiplier = multiplier;
        }

        public String id() {
            return this.id;
        }

        public double multiplier() {
            return this.multiplier;
        }

        /** Translation key for the preset's name. */
        public String translationKey() {
            return "eurekatweaks.preset." + this.id;
        }
    }

    // --- Accessors ---------------------------------------------------------------

    public static List<TweakEntry> all() {
        return ENTRIES;
    }

    /** Section display order: thrust, then turning, then elevation, then lift. */
    public static List<Section> sections() {
        // Section.values() follows declaration order, which is what gives the order described
        // above.
        return List.of(Section.values());
    }

    public static List<TweakEntry> inSection(Section section) {
        // Every section has a list, so the empty fallback is reached only when the lookup finds
        // nothing, for example a null section.
        return BY_SECTION.getOrDefault(section, List.of());
    }

    public static Optional<TweakEntry> byField(String field) {
        // Empty for any name not in the table, including names spelled with different case.
        return Optional.ofNullable(BY_FIELD.get(field));
    }

    /** Eureka's own defaults, which are this mod's notion of neutral. */
    public static Map<String, Double> defaults() {
        // A fresh mutable map on each call, holding the raw defaults without normalising them.
        Map<String, Double> out = new LinkedHashMap<>();
        for (TweakEntry entry : ENTRIES) {
            out.put(entry.field(), entry.defaultValue());
        }
        return out;
    }

    /** The values the global speed multiplier scales. */
    public static List<TweakEntry> speedScaledEntries() {
        // Rebuilt on each call; inferSpeedMultiplier calls this once per inference.
        List<TweakEntry> out = new ArrayList<>();
        for (TweakEntry entry : ENTRIES) {
            if (entry.isSpeedScaled()) {
                out.add(entry);
            }
        }
        return Collections.unmodifiableList(out);
    }

    // --- Speed multiplier ----------------------------------------------------------

    /**
     * The full override map for a global speed multiplier: speed-scaled values
     * multiplied and normalised to their step, everything else at Eureka's
     * defaults. Multiplier 1.0 returns every tweakable's default.
     */
    public static Map<String, Double> scaledBySpeedMultiplier(double multiplier) {
        // Out-of-range input is clamped first: 50 becomes 20 and NaN becomes 1.0.
        double m = clampSpeedMultiplier(multiplier);
        Map<String, Double> out = new LinkedHashMap<>();
        for (TweakEntry entry : ENTRIES) {
            // Snapping can shift the result: at m = 0.1, maxSpeedFromEngines gives 12 × 0.1 = 1.2,
            // rint(1.2 / 0.5) = 2, so 1.0. Unscaled entries are normalised too, so FLOAT fields
            // come out at float precision.
            double value = entry.isSpeedScaled() ? entry.defaultValue() * m : entry.defaultValue();
            out.put(entry.field(), entry.normalise(value));
        }
        return out;
    }

    /** {@link #scaledBySpeedMultiplier} for one of the named {@link Preset}s. */
    public static Map<String, Double> preset(Preset preset) {
        return scaledBySpeedMultiplier(preset.multiplier());
    }

    /**
     * The speed multiplier implied by a set of values: the mean of the
     * value/default ratios over the speed-scaled fields. With exact multiplier
     * scaling every ratio is the same number, so the mean recovers it; when the
     * user has gone on to edit individual fields it degrades to "roughly".
     * Returns 1.0 when there is nothing to infer from.
     */
    public static double inferSpeedMultiplier(Map<String, Double> values) {
        // Reads only the speed-scaled fields; all other values in the map have no effect on the
        // result.
        double sum = 0;
        int counted = 0;
        for (TweakEntry entry : speedScaledEntries()) {
            Double value = values.get(entry.field());
            // Missing fields are skipped, and so are zero defaults, which would divide by zero;
            // every speed-scaled default here is nonzero.
            if (value == null || entry.defaultValue() == 0) {
                continue;
            }
            // Because of step snapping, the 0.1 preset gives ratios 1.0/12, 0.1, 0.1, 0.1 and
            // 0.25/3, a mean of about 0.093, which the final clamp brings back to 0.1.
            sum += value / entry.defaultValue();
            counted++;
        }
        // An empty map, or one without any speed-scaled field, lands here.
        if (counted == 0) {
            return DEFAULT_SPEED_MULTIPLIER;
        }
        return clampSpeedMultiplier(sum / counted);
    }

    public static double clampSpeedMultiplier(double multiplier) {
        // Math.max and Math.min return NaN if either argument is NaN, so NaN is caught first. The
        // infinities need no special case: positive infinity clamps to 20 and negative infinity to
        // 0.1.
        if (Double.isNaN(multiplier)) {
            return DEFAULT_SPEED_MULTIPLIER;
        }
        return Math.min(MAX_SPEED_MULTIPLIER, Math.max(MIN_SPEED_MULTIPLIER, multiplier));
    }

    // --- Sanitising imported values ---------------------------------------------------

    /** Keeps only known fields with finite values, normalised. */
    public static Map<String, Double> sanitise(Map<String, Double> raw) {
        // Walks the registry rather than the input, so unknown keys drop out and the output
        // follows table order. TweakJsonFile.read counts the dropped keys by comparing map sizes.
        Map<String, Double> out = new LinkedHashMap<>();
        for (TweakEntry entry : ENTRIES) {
            Double value = raw.get(entry.field());
            // Non-finite values are left out entirely instead of letting normalise turn NaN into
            // the default, so the field stays at Eureka's own setting.
            if (value == null || value.isNaN() || value.isInfinite()) {
                continue;
            }
            // normalise clamps to the hard band and snaps to the step, so an imported 1e300 for
            // turnSpeed is stored as 1,000.
            out.put(entry.field(), entry.normalise(value));
        }
        return out;
    }
}
