package com.dalnetro.eurekatweaks.tweak;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the tweaks file.
 *
 * <p>The file is an envelope with a comment and a schema version. The values
 * inside are plain {@code name -> number} pairs.</p>
 *
 * <p>Reading never throws. A missing file is the normal first-run state, and a
 * broken file returns an empty map and leaves Eureka's own settings untouched.
 * Unknown keys are dropped rather than rejected so an older or newer file still
 * loads what it understands.</p>
 */
final class TweakJsonFile {
    /** The file-format version. */
    static final int SCHEMA_VERSION = 1;

    private static final Logger LOGGER = LoggerFactory.getLogger("eurekatweaks/TweakStore");

    private static final String KEY_COMMENT = "_comment";
    private static final String KEY_VERSION = "version";
    private static final String KEY_VALUES = "values";

    private static final String COMMENT = "Eureka Tweaks. These values are written into "
            + "Eureka's config when the server starts and again after any vs_eureka config "
            + "reload. Delete this file to go back to Eureka's own settings.";

    /** Pretty printing is for humans editing the file. */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private TweakJsonFile() {
    }

    /**
     * The path's values, sanitised. An empty map means "leave Eureka alone", which
     * is also what a missing file means.
     */
    static Map<String, Double> read(Path file) {
        if (!Files.isRegularFile(file)) {
            LOGGER.debug("No {} yet; Eureka's own settings will be left alone.", file.getFileName());
            return Collections.emptyMap();
        }

        String text;
        try {
            // Any read failure degrades to an empty map instead of throwing, in keeping with the
            // class contract.
            text = Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("Could not read {}; falling back to Eureka's own settings.", file, e);
            return Collections.emptyMap();
        }
        if (text.isBlank()) {
            LOGGER.warn("{} is empty; falling back to Eureka's own settings.", file);
            // An empty or unparseable file is moved aside before returning, so the next write does
            // not overwrite the original.
            quarantine(file, "empty");
            return Collections.emptyMap();
        }

        JsonObject root;
        try {
            JsonElement parsed = JsonParser.parseString(text);
            // A top-level array or primitive is rejected through the same catch as a parse error
            // and is quarantined the same way.
            if (!parsed.isJsonObject()) {
                throw new IllegalStateException("top level is " + parsed.getClass().getSimpleName()
                        + ", expected an object");
            }
            root = parsed.getAsJsonObject();
        } catch (Exception e) {
            LOGGER.warn("{} is not valid JSON ({}); falling back to Eureka's own settings.",
                    file, e.toString());
            quarantine(file, "malformed");
            return Collections.emptyMap();
        }

        int version = readVersion(root);
        // A newer schema is only warned about; sanitise drops any key this version does not know.
        if (version > SCHEMA_VERSION) {
            LOGGER.warn("{} was written by a newer version of Eureka Tweaks (schema {} > {}); "
                            + "reading it anyway, unknown keys will be dropped.", file, version, SCHEMA_VERSION);
        }

        // Accept the values wrapped in the envelope, or as a bare map, so a
        // hand-edited file of plain "name": number pairs also works.
        JsonObject values = root.has(KEY_VALUES) && root.get(KEY_VALUES).isJsonObject()
                ? root.getAsJsonObject(KEY_VALUES)
                : root;

        Map<String, Double> raw = new LinkedHashMap<>();
        for (var entry : values.entrySet()) {
            // These keys are skipped in case the bare-map form is being read, where the envelope's
            // own keys share the object.
            if (KEY_COMMENT.equals(entry.getKey()) || KEY_VERSION.equals(entry.getKey())) {
                continue;
            }
            Double value = toDouble(entry.getValue());
            if (value == null) {
                LOGGER.warn("Ignoring {} in {}: {} is not a number or boolean.",
                        entry.getKey(), file.getFileName(), entry.getValue());
                continue;
            }
            raw.put(entry.getKey(), value);
        }

        // sanitise also drops known keys holding NaN or infinite values, so the dropped count
        // includes those as well as unknown names.
        Map<String, Double> sane = TweakRegistry.sanitise(raw);
        if (sane.size() != raw.size()) {
            LOGGER.warn("Dropped {} unrecognised setting(s) while reading {}.",
                    raw.size() - sane.size(), file.getFileName());
        }
        return sane;
    }

    /**
     * Writes the file via a temp file, then moves it into place, atomically where
     * the file system allows.
     */
    static boolean write(Path file, Map<String, Double> values) {
        JsonObject valueObject = new JsonObject();
        // The loop runs over the registry and not the map, so unknown keys are never written and
        // output follows table order.
        for (TweakEntry entry : TweakRegistry.all()) {
            Double value = values.get(entry.field());
            if (value == null) {
                continue;
            }
            valueObject.add(entry.field(), encode(entry, value));
        }

        JsonObject root = new JsonObject();
        root.addProperty(KEY_COMMENT, COMMENT);
        root.addProperty(KEY_VERSION, SCHEMA_VERSION);
        root.add(KEY_VALUES, valueObject);

        // Writing to a sibling temp file means a crash mid-write leaves the old file whole; a
        // leftover .tmp from an earlier failed write is overwritten.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Path parent = file.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.writeString(temp, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Falls back to a plain replace where the file system cannot move atomically, so
                // there is a brief moment when the replacement is not atomic.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("Could not write {}; tweaks will not survive a restart.", file, e);
            try {
                Files.deleteIfExists(temp);
            } catch (IOException ignored) {
                // best effort
            }
            return false;
        }
    }

    /** Renames a rejected file out of the way so the next save does not clobber the evidence. */
    private static void quarantine(Path file, String why) {
        Path backup = file.resolveSibling(file.getFileName() + ".corrupt");
        try {
            // REPLACE_EXISTING means only the most recent rejected file is kept as .corrupt.
            Files.move(file, backup, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.warn("Moved the {} file to {} so the next save can start clean.", why, backup.getFileName());
        } catch (IOException e) {
            // Not fatal: the next write replaces it anyway.
            LOGGER.debug("Could not move the {} file aside", why, e);
        }
    }

    private static int readVersion(JsonObject root) {
        try {
            JsonElement version = root.get(KEY_VERSION);
            if (version != null && version.isJsonPrimitive() && version.getAsJsonPrimitive().isNumber()) {
                // getAsInt truncates a fractional version, so 1.9 reads as 1.
                return version.getAsInt();
            }
        } catch (Exception e) {
            // Absent or weird version is treated as the current schema.
        }
        return SCHEMA_VERSION;
    }

    private static JsonElement encode(TweakEntry entry, double value) {
        return switch (entry.type()) {
            case BOOLEAN -> new JsonPrimitive(value != 0);
            // INT values are written as whole JSON numbers, so no fraction appears in the file.
            case INT -> new JsonPrimitive(Math.round(value));
            case FLOAT -> new JsonPrimitive((float) value);
            case DOUBLE -> new JsonPrimitive(value);
        };
    }

    private static Double toDouble(JsonElement element) {
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean() ? 1.0 : 0.0;
        }
        if (primitive.isNumber()) {
            double value = primitive.getAsDouble();
            // Non-finite numbers are refused here so they are logged as unusable and never reach
            // sanitise.
            return Double.isFinite(value) ? value : null;
        }
        // Quoted numbers and "true"/"false" in any case are accepted, to tolerate hand-edited
        // files.
        if (primitive.isString()) {
            String text = primitive.getAsString().trim();
            if (text.equalsIgnoreCase("true")) {
                return 1.0;
            }
            if (text.equalsIgnoreCase("false")) {
                return 0.0;
            }
            try {
                // Double.parseDouble also accepts forms like "Infinity" and "NaN"; the finiteness
                // check turns those into null.
                double value = Double.parseDouble(text);
                return Double.isFinite(value) ? value : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
