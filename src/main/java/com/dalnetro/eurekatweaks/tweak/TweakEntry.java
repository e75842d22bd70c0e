package com.dalnetro.eurekatweaks.tweak;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Metadata for one overridden Eureka field.
 *
 * <p>The three independent numbers are deliberate:</p>
 * <ul>
 *   <li>{@code sliderMin}/{@code sliderMax} is the span the screen offers you;</li>
 *   <li>{@code hardMin}/{@code hardMax} is the wider band typed values are
 *       allowed to reach, so the speed multiplier can push past the slider;</li>
 *   <li>{@code step} is the notch size.</li>
 * </ul>
 */
public final class TweakEntry {
    /** The Java type the field is stored as. */
    public enum ValueType {
        INT, FLOAT, DOUBLE, BOOLEAN;

        /** Maps a reflected field type to its value type, or null if we do not understand it. */
        public static ValueType fromClass(Class<?> raw) {
            if (raw == int.class || raw == Integer.class) return INT;
            if (raw == float.class || raw == Float.class) return FLOAT;
            if (raw == double.class || raw == Double.class) return DOUBLE;
            if (raw == boolean.class || raw == Boolean.class) return BOOLEAN;
            // Long, short and byte fields are treated as INT, so values pass through rint and are
            // written as whole numbers; the hard limits must keep them inside the narrower type's
            // range.
            if (raw == long.class || raw == Long.class) return INT;
            if (raw == short.class || raw == Short.class) return INT;
            if (raw == byte.class || raw == Byte.class) return INT;
            return null; // Strings or unknown types are never overridden.
        }
    }

    public enum Section {
        THRUST("thrust"),
        TURNING("turning"),
        ELEVATION("elevation"),
        LIFT("lift");

        private final String id;

        Section(String id) {
            this.id = id;
        }

        public String id() {
            return this.id;
        }

        public String titleKey() {
            return "eurekatweaks.section." + this.id;
        }
    }

    private final String field;
    private final String label;
    private final Section section;
    private final ValueType type;

    private final double defaultValue;
    private final double sliderMin;
    private final double sliderMax;
    private final double step;
    private final double hardMin;
    private final double hardMax;

    /** True for values the global speed multiplier scales. */
    private final boolean speedScaled;

    private TweakEntry(Builder b) {
        this.field = b.field;
        this.label = b.label;
        this.section = b.section;
        this.type = b.type;
        this.defaultValue = b.defaultValue;
        this.sliderMin = b.sliderMin;
        this.sliderMax = b.sliderMax;
        this.step = b.step;
        this.hardMin = b.hardMin;
        this.hardMax = b.hardMax;
        this.speedScaled = b.speedScaled;
    }

    /** The Eureka config field name. */
    public String field() {
        return this.field;
    }

    /** Short English name, also the translation fallback. */
    public String label() {
        return this.label;
    }

    /** Translation key for the label. */
    public String translationKey() {
        return "eurekatweaks.tweak." + this.field;
    }

    public Section section() {
        return this.section;
    }

    public ValueType type() {
        return this.type;
    }

    public boolean isBoolean() {
        return this.type == ValueType.BOOLEAN;
    }

    public double defaultValue() {
        return this.defaultValue;
    }

    public double sliderMin() {
        return this.sliderMin;
    }

    public double sliderMax() {
        return this.sliderMax;
    }

    public double step() {
        return this.step;
    }

    public double hardMin() {
        return this.hardMin;
    }

    public double hardMax() {
        return this.hardMax;
    }

    public boolean isSpeedScaled() {
        return this.speedScaled;
    }

    /** Clamps a value into the slider's span. */
    public double clampToSlider(double value) {
        return Math.min(this.sliderMax, Math.max(this.sliderMin, value));
    }

    /** Clamps a value into the safety band; the last line of defence. */
    public double clampToHardLimits(double value) {
        // NaN would pass through both Math.min and Math.max unchanged, so it is replaced by the
        // default before clamping.
        if (Double.isNaN(value)) {
            return this.defaultValue;
        }
        return Math.min(this.hardMax, Math.max(this.hardMin, value));
    }

    /**
     * Forces a value into the shape Eureka expects before we write it: safety
     * band, then step, then rounding, then the band again, then the field's own
     * storage type.
     */
    public double normalise(double value) {
        double v = clampToHardLimits(value);

        if (this.type == ValueType.BOOLEAN) {
            // Any nonzero value, negative included, counts as true; NaN was already replaced by
            // the default above.
            return v != 0 ? 1.0 : 0.0;
        }
        if (this.type == ValueType.INT) {
            return Math.rint(v);
        }

        if (this.step > 0) {
            // Snap to the nearest multiple of step, then round to the step's decimal places so
            // binary noise is removed; with step 0.05, 1.23 becomes 1.25 and not
            // 1.2500000000000002.
            v = Math.rint(v / this.step) * this.step;
            v = BigDecimal.valueOf(v).setScale(Math.max(0, decimalPlaces()), RoundingMode.HALF_UP).doubleValue();
            // Snapping can round past a hard limit that is not a multiple of step, so the
            // band is applied once more.
            v = clampToHardLimits(v);
        }

        if (this.type == ValueType.FLOAT) {
            // The double is narrowed through float so the stored value is exactly what the float
            // field will hold, and rereading it compares equal.
            return (float) v;
        }
        return v;
    }

    /** Decimal places worth showing, derived from the step. */
    public int decimalPlaces() {
        if (this.type == ValueType.INT || this.type == ValueType.BOOLEAN) {
            return 0;
        }
        if (this.step <= 0) {
            // With no step there is nothing to derive the places from, so four is used as the
            // display precision.
            return 4;
        }
        int places = 0;
        double s = this.step;
        // Counts the decimal places by scaling until the step is whole, with a tolerance for
        // binary fractions: 0.25 gives 2 and 0.00001 gives 5. The cap of 8 stops the loop for
        // steps like 1/3 that never become whole.
        while (places < 8 && Math.abs(s - Math.rint(s)) > 1.0e-9) {
            s *= 10;
            places++;
        }
        return places;
    }

    /** Renders a value the way the number box should show it. */
    public String format(double value) {
        if (this.type == ValueType.BOOLEAN) {
            return value != 0 ? "true" : "false";
        }
        if (this.type == ValueType.INT) {
            // Math.round on a double returns a long, so the text shows no decimal point.
            return Long.toString(Math.round(value));
        }
        // Locale.ROOT keeps a dot as the decimal separator whatever the user's locale, so the text
        // parses back.
        return String.format(Locale.ROOT, "%." + decimalPlaces() + "f", value);
    }

    @Override
    public String toString() {
        return "TweakEntry[" + this.field + " " + this.type + " default=" + this.defaultValue + "]";
    }

    static Builder builder(String field, Section section, ValueType type) {
        return new Builder(field, section, type);
    }

    static final class Builder {
        private final String field;
        private final Section section;
        private final ValueType type;

        private String label;
        private double defaultValue;
        private double sliderMin;
        /**
         * Default slider span of 0 to 1 suits booleans that do not set a range.
         */
        private double sliderMax = 1.0;
        private double step;
        private double hardMin = Double.NEGATIVE_INFINITY;
        private double hardMax = Double.POSITIVE_INFINITY;
        private boolean speedScaled;

        private Builder(String field, Section section, ValueType type) {
            this.field = field;
            this.section = section;
            this.type = type;
            // The label falls back to the field name until label() is called.
            this.label = field;
        }

        Builder label(String value) {
            this.label = value;
            return this;
        }

        Builder defaultValue(double value) {
            this.defaultValue = value;
            return this;
        }

        Builder range(double min, double max) {
            this.sliderMin = min;
            this.sliderMax = max;
            return this;
        }

        Builder step(double value) {
            this.step = value;
            return this;
        }

        Builder hardLimits(double min, double max) {
            this.hardMin = min;
            this.hardMax = max;
            return this;
        }

        Builder speedScaled() {
            this.speedScaled = true;
            return this;
        }

        TweakEntry build() {
            // Safety defaults: without explicit limits the band reaches a hundred times
            // the slider's top, never unbounded, so a typed "inf" or "1e300" is clamped.
            if (this.hardMin == Double.NEGATIVE_INFINITY) {
                // The lower bound never sits above zero, so zero stays reachable.
                this.hardMin = Math.min(0.0, this.sliderMin);
            }
            if (this.hardMax == Double.POSITIVE_INFINITY) {
                // With sliderMax 1.0 the default band tops out at 100; a negative sliderMax would
                // give a top below the bottom, so such entries need explicit limits.
                this.hardMax = this.sliderMax * 100.0;
            }

            // Floats cannot hold more than Float.MAX_VALUE.
            if (this.type == ValueType.FLOAT) {
                // Keeps a float field from being written as infinity when the narrowing cast in
                // normalise runs.
                this.hardMax = Math.min(this.hardMax, Float.MAX_VALUE);
            }
            return new TweakEntry(this);
        }
    }
}
