// Stand-in for Minecraft's language table: the en_us.json of every namespace under each resource
// pack root (a classpath folder holding a pack.mcmeta), read once.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Reads en_us.json once per run and never reloads; a missing key comes back as itself, and on a
 * repeated key the last file read wins.
 */
public final class Language {
    private static Map<String, String> table;

    private Language() {
    }

    public static synchronized String get(final String key) {
        if (table == null) {
            table = load();
        }
        return table.getOrDefault(key, key);
    }

    private static Map<String, String> load() {
        final Map<String, String> out = new HashMap<>();
        try {
            final Enumeration<URL> packs = Language.class.getClassLoader().getResources("pack.mcmeta");
            for (final URL pack : Collections.list(packs)) {
                // Pack roots inside jars are skipped, unlike Minecraft, which reads language files
                // from every loaded resource pack.
                if (!"file".equals(pack.getProtocol())) {
                    continue;
                }
                final Path assets = Paths.get(pack.toURI()).resolveSibling("assets");
                if (!Files.isDirectory(assets)) {
                    continue;
                }
                final List<Path> namespaces;
                try (Stream<Path> list = Files.list(assets)) {
                    namespaces = list.toList();
                }
                for (final Path namespace : namespaces) {
                    final Path lang = namespace.resolve("lang/en_us.json");
                    if (!Files.isRegularFile(lang)) {
                        continue;
                    }
                    try (Reader reader = Files.newBufferedReader(lang)) {
                        for (final Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                            out.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        } catch (final URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }
}
