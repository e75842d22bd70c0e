package com.dalnetro.eurekatweaks.tweak;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;

import net.minecraftforge.common.ForgeConfigSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes Eureka's own config through reflection, binding the values
 * directly out of {@code org.valkyrienskies.eureka.EurekaConfig.Server}.
 *
 * Every entry point is fail-soft: if Eureka ever restructures its config, the
 * affected field is simply skipped and logged, never crashing the game.
 */
public final class EurekaBridge {

    /** Eureka's mod id. */
    public static final String EUREKA_MOD_ID = "vs_eureka";

    private static final Logger LOGGER = LoggerFactory.getLogger("eurekatweaks/EurekaBridge");

    private static final String CONFIG_CLASS =
            "org.valkyrienskies.eureka.EurekaConfig";

    private static final String SERVER_CLASS =
            "org.valkyrienskies.eureka.EurekaConfig$Server";

    /** Annotation carrying the human-readable description we show in the screen. */
    private static final String CONFIG_ENTRY_ANNOTATION =
            "org.valkyrienskies.core.internal.config.ConfigEntry";

    /**
     * Guards every write to the resolution state; reads on the fast path rely on the volatile flag
     * instead.
     */
    private static final Object LOCK = new Object();

    /** Either { failure != null, all empty } or { failure == null, populated }. */
    private static volatile boolean resolved;
    private static volatile String failure;
    /**
     * Written only under LOCK before resolved is set true, so readers that saw resolved == true
     * also see these values.
     */
    private static Field serverHolder;
    private static Method forgeConfigValuesGetter;
    private static Map<String, Handle> handles = Collections.emptyMap();

    private EurekaBridge() {
    }

    /** Resolved access to one field on the live Eureka {@code Server} config. */
    private record Handle(
            String name,
            TweakEntry.ValueType type,
            Method getter,
            Method setter,
            Field field,
            String description) {
    }

    /** Cheap check used to gate the whole feature. Forces resolution on first call. */
    public static boolean isAvailable() {
        // A failed resolution is cached too, so this stays false until invalidate() is called.
        ensureResolved();
        return failure == null;
    }

    public static Optional<String> unavailableReason() {
        ensureResolved();
        return Optional.ofNullable(failure);
    }

    /** Drops the cached reflection handles so the next call re-discovers them. */
    public static void invalidate() {
        // Clearing resolved last would not matter here because readers only trust the other fields
        // after seeing resolved == true, which this sets false.
        synchronized (LOCK) {
            resolved = false;
            failure = null;
            serverHolder = null;
            forgeConfigValuesGetter = null;
            handles = Collections.emptyMap();
        }
    }

    /** Names of the fields we managed to bind on this Eureka version. */
    public static Set<String> discoveredFields() {
        ensureResolved();
        // The key set is unmodifiable after a successful resolve, and empty after a failure.
        return handles.keySet();
    }

    /** Live value of one Eureka field, widened to double, or empty if it can't be read. */
    public static OptionalDouble readValue(String fieldName) {
        ensureResolved();
        Handle handle = handles.get(fieldName);
        if (handle == null) {
            return OptionalDouble.empty();
        }
        Object server = serverInstance();
        if (server == null) {
            return OptionalDouble.empty();
        }
        try {
            // A getter wins over direct field access when both exist; the field is read directly
            // only when no getX/isX/x method was found.
            Object raw = handle.getter() != null
                    ? handle.getter().invoke(server)
                    : handle.field().get(server);
            // A non-numeric, non-boolean or null raw value comes back as 0.0 rather than empty.
            return OptionalDouble.of(toDouble(raw));
        } catch (Throwable t) {
            LOGGER.debug("Failed reading Eureka config field {}", fieldName, t);
            return OptionalDouble.empty();
        }
    }

    public static OptionalDouble readValue(TweakEntry entry) {
        return readValue(entry.field());
    }

    /**
     * Writes one value into the live Eureka config object.
     *
     * @return true if the value was applied
     */
    public static boolean writeValue(String fieldName, double value) {
        ensureResolved();
        Handle handle = handles.get(fieldName);
        if (handle == null) {
            return false;
        }
        Object server = serverInstance();
        if (server == null) {
            return false;
        }
        try {
            // For INT, 2.5 rounds to 3 and -2.5 to -2, because Math.round rounds half up.
            Object coerced = coerce(handle.type(), value);
            if (handle.setter() != null) {
                handle.setter().invoke(server, coerced);
            } else {
                handle.field().set(server, coerced);
            }
            return true;
        } catch (Throwable t) {
            LOGGER.debug("Failed writing Eureka config field {} = {}", fieldName, value, t);
            return false;
        }
    }

    public static boolean writeValue(TweakEntry entry, double value) {
        // Unlike the String overload, this one passes the value through the entry's normalise()
        // before writing.
        return writeValue(entry.field(), entry.normalise(value));
    }

    /**
     * The tooltip Eureka ships for a field: {@code @ConfigEntry(description = ...)}.
     */
    public static Optional<String> describe(String fieldName) {
        ensureResolved();
        Handle handle = handles.get(fieldName);
        // A blank description is treated the same as none, so callers never get an empty tooltip.
        if (handle == null || handle.description() == null || handle.description().isBlank()) {
            return Optional.empty();
        }
        return Optional.of(handle.description());
    }

    /** The type Eureka itself declares for a field. */
    public static Optional<TweakEntry.ValueType> valueTypeOf(String fieldName) {
        ensureResolved();
        Handle handle = handles.get(fieldName);
        return handle == null ? Optional.empty() : Optional.of(handle.type());
    }

    /** Reads every value we can bind, with the registry default as a fallback. */
    public static Map<String, Double> readAll(Collection<TweakEntry> entries) {
        Map<String, Double> out = new LinkedHashMap<>();
        for (TweakEntry entry : entries) {
            OptionalDouble live = readValue(entry.field());
            // Fields that cannot be read fall back to the registry default, so every entry gets a
            // value even when the bridge is unavailable.
            out.put(entry.field(), live.isPresent() ? live.getAsDouble() : entry.defaultValue());
        }
        return out;
    }

    /** Applies a set of values; returns the fields that could not be written. */
    public static List<String> writeAll(Map<String, Double> values) {
        List<String> rejected = new ArrayList<>();
        for (Map.Entry<String, Double> e : values.entrySet()) {
            // A null value counts as rejected instead of throwing when it is unboxed.
            if (e.getValue() == null || !writeValue(e.getKey(), e.getValue())) {
                rejected.add(e.getKey());
            }
        }
        return rejected;
    }

    /**
     * Eureka's forge config values by key, as returned by
     * {@code EurekaConfig.getForgeConfigValuesMap()}, or an empty map if unavailable.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, ForgeConfigSpec.ConfigValue<?>> forgeConfigValues() {
        ensureResolved();
        if (forgeConfigValuesGetter == null) {
            return Collections.emptyMap();
        }
        try {
            // The method is static, so it is invoked with a null receiver.
            Object raw = forgeConfigValuesGetter.invoke(null);
            if (raw instanceof Map<?, ?> map) {
                // Unchecked cast: only the Map type is verified, not the key or value types.
                return (Map<String, ForgeConfigSpec.ConfigValue<?>>) (Map<?, ?>) map;
            }
        } catch (Throwable t) {
            LOGGER.debug("Failed reading EurekaConfig.getForgeConfigValuesMap()", t);
        }
        return Collections.emptyMap();
    }

    private static Object serverInstance() {
        // Local copy, so a concurrent invalidate() cannot null the field between the check and the
        // read.
        Field holder = serverHolder;
        if (holder == null) {
            return null;
        }
        try {
            // Read on every call rather than cached, so a replaced SERVER object is picked up
            // without re-resolving.
            return holder.get(null);
        } catch (Throwable t) {
            LOGGER.debug("Failed reading EurekaConfig.SERVER", t);
            return null;
        }
    }

    // ------------------------------------------------------------------
    // Resolution
    // ------------------------------------------------------------------

    private static void ensureResolved() {
        // Double-checked locking: volatile resolved makes the unsynchronised first check valid.
        if (resolved) {
            return;
        }
        synchronized (LOCK) {
            if (resolved) {
                return;
            }
            try {
                resolve();
            } catch (Throwable t) {
                // Any unexpected throwable also clears every handle, which keeps the
                // all-or-nothing state invariant.
                fail("unexpected error resolving Eureka config: " + t);
            }
            // Set even on failure, so a failed resolution is not retried until invalidate().
            resolved = true;
            if (failure != null) {
                LOGGER.warn("Eureka config bridge unavailable ({}). Ship tuning will be read-only.", failure);
            } else {
                LOGGER.info("Eureka config bridge ready: {} tunable fields found on {}.",
                        handles.size(), SERVER_CLASS);
            }
        }
    }

    private static void resolve() {
        Class<?> configClass;
        try {
            // initialize = false, so looking up the class does not run Eureka's static
            // initialisers.
            configClass = Class.forName(CONFIG_CLASS, false, EurekaBridge.class.getClassLoader());
        } catch (Throwable t) {
            fail("class " + CONFIG_CLASS + " not found");
            return;
        }

        // The live server config sits in a public static SERVER field.
        try {
            Field holder = configClass.getField("SERVER");
            // getField only finds public fields, so a missing or non-public SERVER lands in the
            // catch.
            if (!Modifier.isStatic(holder.getModifiers())) {
                fail(CONFIG_CLASS + ".SERVER is not static");
                return;
            }
            holder.setAccessible(true);
            serverHolder = holder;
        } catch (Throwable t) {
            fail(CONFIG_CLASS + " has no SERVER field");
            return;
        }

        // Optional: needed only for the TOML write-back.
        try {
            forgeConfigValuesGetter = configClass.getMethod("getForgeConfigValuesMap");
        } catch (Throwable t) {
            LOGGER.warn("{}.getForgeConfigValuesMap() is missing; TOML write-back will be skipped.", CONFIG_CLASS);
            forgeConfigValuesGetter = null;
        }

        Class<?> serverClass;
        try {
            serverClass = Class.forName(SERVER_CLASS, false, EurekaBridge.class.getClassLoader());
        } catch (Throwable t) {
            fail("class " + SERVER_CLASS + " not found");
            return;
        }

        Map<String, Handle> found = new LinkedHashMap<>();
        // Only fields declared directly on Server are scanned; inherited ones are ignored.
        for (Field field : serverClass.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            // Field types that ValueType cannot map are skipped silently.
            TweakEntry.ValueType type = TweakEntry.ValueType.fromClass(field.getType());
            if (type == null) {
                continue;
            }
            Method getter = findGetter(serverClass, field.getName(), type);
            Method setter = findSetter(serverClass, field.getName(), field.getType());
            // The field is kept even without a setter, so writes may go through Field.set,
            // including on final fields where that can throw at write time; every field is made
            // accessible first, so that path works wherever a getter or setter is missing.
            if (!makeAccessible(field) && getter == null && setter == null) {
                continue;
            }
            found.put(field.getName(), new Handle(
                    field.getName(),
                    type,
                    getter,
                    setter,
                    field,
                    readDescription(field)));
        }

        if (found.isEmpty()) {
            fail("no readable fields on " + SERVER_CLASS);
            return;
        }
        handles = Collections.unmodifiableMap(found);
        // Explicit reset, in case an earlier fail() in this pass left a reason behind.
        failure = null;
    }

    /** Tries getX; for booleans also isX and bare x. */
    private static Method findGetter(Class<?> owner, String fieldName, TweakEntry.ValueType type) {
        String suffix = capitalise(fieldName);
        Method m = lookup(owner, "get" + suffix);
        // The isX and bare-name fallbacks are tried only for booleans; other types accept only
        // getX.
        if (m == null && type == TweakEntry.ValueType.BOOLEAN) {
            m = lookup(owner, "is" + suffix);
            if (m == null) {
                m = lookup(owner, fieldName);
            }
        }
        return m;
    }

    private static Method findSetter(Class<?> owner, String fieldName, Class<?> valueType) {
        try {
            // Needs an exact parameter type match with the field, so a setter taking a wider type
            // is not found.
            Method m = owner.getMethod("set" + capitalise(fieldName), valueType);
            m.setAccessible(true);
            return m;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method lookup(Class<?> owner, String name) {
        try {
            Method m = owner.getMethod(name);
            m.setAccessible(true);
            return m;
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean makeAccessible(Field field) {
        try {
            field.setAccessible(true);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reads Eureka's own {@code @ConfigEntry(description = ...)}. Looked up by
     * fully-qualified name instead of holding a reference to VS-Core's annotation
     * class, so a missing annotation degrades to "no tooltip".
     */
    private static String readDescription(Field field) {
        for (Annotation annotation : field.getAnnotations()) {
            Class<? extends Annotation> type = annotation.annotationType();
            if (!CONFIG_ENTRY_ANNOTATION.equals(type.getName())) {
                continue;
            }
            try {
                Object value = type.getMethod("description").invoke(annotation);
                // Returns on the first matching annotation; a non-String description yields null.
                return value instanceof String s ? s : null;
            } catch (Throwable t) {
                LOGGER.debug("Failed reading @ConfigEntry description of {}", field.getName(), t);
            }
        }
        return null;
    }

    private static String capitalise(String name) {
        if (name.isEmpty()) {
            return name;
        }
        // Locale.ROOT avoids locale-specific case rules, such as the Turkish dotless i.
        return name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
    }

    private static double toDouble(Object raw) {
        if (raw instanceof Boolean b) {
            return b ? 1.0 : 0.0;
        }
        if (raw instanceof Number n) {
            return n.doubleValue();
        }
        // Unknown types read as 0.0, which cannot be told apart from a real zero.
        return 0.0;
    }

    private static Object coerce(TweakEntry.ValueType type, double value) {
        return switch (type) {
            case INT -> (int) Math.round(value);
            case FLOAT -> (float) value;
            case DOUBLE -> value;
            case BOOLEAN -> value != 0.0;
        };
    }

    /**
     * Resets every handle so the failure state is always an empty map plus a reason.
     */
    private static void fail(String reason) {
        failure = reason;
        serverHolder = null;
        forgeConfigValuesGetter = null;
        handles = Collections.emptyMap();
    }
}
