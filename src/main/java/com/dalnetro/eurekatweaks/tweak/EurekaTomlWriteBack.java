package com.dalnetro.eurekatweaks.tweak;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraftforge.common.ForgeConfigSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mirrors our stored tweaks into Eureka's own TOML with the
 * {@code ConfigValue.set(...)} API.
 *
 * Entries come from {@code EurekaConfig.getForgeConfigValuesMap()} and are addressed
 * by their config key, then written through
 * {@link ForgeConfigSpec.ConfigValue#set(Object)}. A field whose key can't be
 * matched costs us that one setting instead of all of them.
 *
 * A failure here is never fatal. A field we can't place simply stays reachable
 * through {@code eurekatweaks.json}.
 */
final class EurekaTomlWriteBack {

    /**
     * Shares the TweakStore logger name, so these messages appear under that category.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("eurekatweaks/TweakStore");

    private static final Object LOCK = new Object();

    /** The key-set the cached resolution was built against. */
    private static Set<String> resolvedAgainst = Collections.emptySet();
    private static Map<String, String> fieldToKey = Collections.emptyMap();
    private static boolean keysLogged;

    private EurekaTomlWriteBack() {
        // Utility
    }

    /** What a persist pass managed. */
    record Result(int written, int unchanged, List<String> skipped, boolean saved) {

        @Override
        public String toString() {
            return written + " written, "
                    + unchanged + " already current, "
                    + skipped.size() + " skipped"
                    + (saved ? ", saved" : "");
        }
    }

    /** Forces a re-resolve against the live key set. */
    static void invalidate() {
        synchronized (LOCK) {
            resolvedAgainst = Collections.emptySet();
            fieldToKey = Collections.emptyMap();
        }
    }

    /**
     * Writes {@code values} (field name to normalised value) into Eureka's live config
     * values, then saves once if anything changed.
     *
     * Best-effort by design: a field we can't place is skipped, not guessed at. A value
     * Eureka rejects is logged and skipped rather than aborting the batch.
     */
    static Result write(Map<String, Double> values) {
        Map<String, ForgeConfigSpec.ConfigValue<?>> configValues = EurekaBridge.forgeConfigValues();
        if (configValues.isEmpty()) {
            // With no config values available, every requested field is reported as skipped.
            return new Result(0, 0, List.copyOf(values.keySet()), false);
        }

        logKeysOnce(configValues);

        Map<String, String> resolution = resolution(configValues.keySet());

        int written = 0;
        int unchanged = 0;
        List<String> skipped = new ArrayList<>();
        // Any written value will do for save(), because all entries here come from the same Eureka
        // config.
        ForgeConfigSpec.ConfigValue<?> lastWritten = null;

        for (Map.Entry<String, Double> wanted : values.entrySet()) {
            String field = wanted.getKey();

            String key = resolution.get(field);
            if (key == null) {
                skipped.add(field);
                continue;
            }

            ForgeConfigSpec.ConfigValue<?> configValue = configValues.get(key);
            if (configValue == null) {
                skipped.add(field);
                continue;
            }

            Object current = currentValue(configValue);
            Object boxed = box(field, current, wanted.getValue());
            if (boxed == null) {
                skipped.add(field);
                continue;
            }

            // current is boxed to its own type first, so Integer 3 equals Integer 3; a null
            // current is never equal, so the value is written.
            if (boxed.equals(current)) {
                // Already holding this value. Skip rather than re-set, so we don't
                // mark the spec dirty for a no-op.
                unchanged++;
                continue;
            }

            if (set(configValue, boxed, field, key)) {
                written++;
                lastWritten = configValue;
            } else {
                skipped.add(field);
            }
        }

        boolean saved = false;
        if (lastWritten != null) {
            try {
                // Saved once after the loop, not per field, so a batch triggers one file write.
                lastWritten.save();
                saved = true;
            } catch (Throwable t) {
                LOGGER.warn("Wrote {} value(s) into Eureka's config but saving the TOML failed; they stay live and are still mirrored in JSON.",
                        written, t);
            }
        }

        Result result = new Result(written, unchanged, skipped, saved);
        // A per-field rejection still leaves saved true if any other field was written.
        if (!skipped.isEmpty()) {
            LOGGER.warn("Eureka TOML write-back skipped {}; those settings live in JSON only.", skipped);
        }
        LOGGER.debug("Eureka TOML write-back: {}", result);
        return result;
    }

    /** Sets one value, reporting a rejection instead of letting it abort the batch. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static boolean set(ForgeConfigSpec.ConfigValue<?> configValue, Object boxed, String field, String key) {
        try {
            ((ForgeConfigSpec.ConfigValue) configValue).set(boxed);
            return true;
        } catch (Throwable t) {
            LOGGER.warn("Eureka rejected {} = {} at TOML key {} ({}).",
                    field, boxed, key, t.toString());
            return false;
        }
    }

    /** The current value, or null rather than an exception if Eureka's getter won't run yet. */
    private static Object currentValue(ForgeConfigSpec.ConfigValue<?> configValue) {
        try {
            // get() can throw before Eureka's config is loaded; null then makes box() fall back to
            // the declared type.
            return configValue.get();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Boxes {@code value} to the type the config value already holds.
     *
     * With no current value, the type Eureka declares is used, then the one in our
     * registry. {@code null} means the field isn't numeric or its type is unknown,
     * and we skip it rather than write a guess.
     */
    private static Object box(String field, Object current, double value) {
        if (current instanceof Integer) {
            // Kept as an int to match the held Integer, so the equals check in write() works.
            return (int) Math.round(value);
        }
        if (current instanceof Long) {
            // Math.round(double) already returns long.
            return Math.round(value);
        }
        if (current instanceof Float) {
            return (float) value;
        }
        if (current instanceof Double) {
            return value;
        }
        if (current instanceof Boolean) {
            return value != 0.0;
        }
        // Strings, lists and other non-numeric values are never overwritten.
        if (current != null) {
            LOGGER.warn("Eureka's config holds {} as a {}; not writing a number over it.",
                    field, current.getClass().getSimpleName());
            return null;
        }

        // No current value: fall back to Eureka's declared field type, then the registry's.
        Optional<TweakEntry.ValueType> type = EurekaBridge.valueTypeOf(field)
                .or(() -> TweakRegistry.byField(field).map(TweakEntry::type));
        if (type.isEmpty()) {
            return null;
        }
        return switch (type.get()) {
            case INT -> (int) Math.round(value);
            case FLOAT -> (float) value;
            case DOUBLE -> value;
            case BOOLEAN -> value != 0.0;
        };
    }

    // ------------------------------------------------------------------
    // Field name -> Eureka config key
    // ------------------------------------------------------------------

    private static Map<String, String> resolution(Set<String> keys) {
        synchronized (LOCK) {
            // The cache is keyed on the exact key set, so any added or removed Eureka key causes a
            // full re-match.
            if (keys.equals(resolvedAgainst)) {
                return fieldToKey;
            }
            Map<String, String> resolved = new LinkedHashMap<>();
            Set<String> failed = new HashSet<>();

            // Every registry entry is matched, not just the ones being written, so the cache
            // covers later calls.
            for (TweakEntry entry : TweakRegistry.all()) {
                Optional<String> key = resolve(keys, entry.field());
                if (key.isPresent()) {
                    resolved.put(entry.field(), key.get());
                } else {
                    failed.add(entry.field());
                }
            }

            // Defensive immutable copy, so a later change to the caller's set cannot corrupt the
            // cache key.
            resolvedAgainst = Set.copyOf(keys);
            fieldToKey = Collections.unmodifiableMap(resolved);

            LOGGER.info("Matched {} of {} settings to Eureka TOML keys.",
                    resolved.size(), TweakRegistry.all().size());
            if (!failed.isEmpty()) {
                LOGGER.warn("No Eureka TOML key found for {}. Those settings are persisted to eurekatweaks.json "
                                + "only, which still works but does not survive removing this mod.",
                        new TreeSet<>(failed));
            }
            return fieldToKey;
        }
    }

    /**
     * Prefers a case-insensitive match of the whole key, then of its last segment,
     * then a segment that differs only in punctuation and case, then a key ending in
     * the normalised field name. More than one candidate in a tier is treated as no
     * match, because writing the wrong Eureka setting is worse than skipping it.
     */
    private static Optional<String> resolve(Set<String> keys, String field) {
        String normalisedField = normalise(field);

        // Strongest tier first. Keys may carry a section prefix, so match the last
        // segment as well as the whole key.
        List<String> exact = new ArrayList<>();
        List<String> bySegment = new ArrayList<>();
        List<String> byNormalisedSegment = new ArrayList<>();
        List<String> byNormalisedSuffix = new ArrayList<>();

        for (String key : keys) {
            if (key == null || key.isEmpty()) {
                continue;
            }
            // A key with no '.' has lastIndexOf -1, so the segment is the whole key.
            String segment = key.substring(key.lastIndexOf('.') + 1);

            // The else-if chain puts each key only into the strongest tier it matches.
            if (key.equalsIgnoreCase(field)) {
                exact.add(key);
            } else if (segment.equalsIgnoreCase(field)) {
                bySegment.add(key);
            } else if (normalise(segment).equals(normalisedField)) {
                byNormalisedSegment.add(key);
            } else if (normalise(key).endsWith(normalisedField)) {
                // Last resort. Deliberately not a bare contains(): a substring match on a
                // short field name could write a value into the wrong setting.
                byNormalisedSuffix.add(key);
            }
        }

        // A unique match in a stronger tier wins even if weaker tiers hold several; an ambiguous
        // stronger tier stops the search.
        for (List<String> tier : List.of(exact, bySegment, byNormalisedSegment, byNormalisedSuffix)) {
            if (tier.size() == 1) {
                return Optional.of(tier.get(0));
            }
            if (tier.size() > 1) {
                LOGGER.warn("Eureka field {} matches several TOML keys {}; skipping it rather than guessing. "
                        + "It is still persisted to eurekatweaks.json.", field, tier);
                return Optional.empty();
            }
        }

        return Optional.empty();
    }

    private static String normalise(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Drops punctuation and separators: "max_speed" and "Max-Speed" both become
            // "maxspeed".
            if (Character.isLetterOrDigit(c)) {
                out.append(Character.toLowerCase(c));
            }
        }
        // Character.toLowerCase already lowered each char; the second pass with Locale.ROOT does
        // not change the result.
        return out.toString().toLowerCase(Locale.ROOT);
    }

    /** Logs Eureka's key set once, because it pins down any future failure. */
    private static void logKeysOnce(Map<String, ForgeConfigSpec.ConfigValue<?>> configValues) {
        synchronized (LOCK) {
            if (keysLogged) {
                return;
            }
            // Set before logging, so the key set is logged at most once per JVM, even across
            // invalidate().
            keysLogged = true;
            LOGGER.info("Eureka exposes {} config keys: {}", configValues.size(), new TreeSet<>(configValues.keySet()));
        }
    }
}
