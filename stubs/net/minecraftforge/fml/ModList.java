// Stand-in for Forge's list of loaded mods; the host fills it while loading.
package net.minecraftforge.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class ModList {
    private static ModList instance = new ModList();

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    public static ModList get() {
        return instance;
    }

    /** Host: a new, empty list for a new game. */
    public static void reset() {
        instance = new ModList();
    }

    public void add(final ModContainer container) {
        containers.put(container.getModId(), container);
    }

    public Optional<ModContainer> getModContainerById(final String modId) {
        return Optional.ofNullable(containers.get(modId));
    }
}
