// Stand-in for Forge's config spec: a ConfigValue is one value of a TOML file, kept by night-config.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.file.FileConfig;

public final class ForgeConfigSpec {
    private ForgeConfigSpec() {
    }

    public static class ConfigValue<T> {
        private final FileConfig file;
        private final String path;
        private final T defaultValue;

        public ConfigValue(final FileConfig file, final String path, final T defaultValue) {
            this.file = file;
            this.path = path;
            this.defaultValue = defaultValue;
        }

        public T get() {
            final T value = file.get(path);
            return value == null ? defaultValue : value;
        }

        public void set(final T value) {
            file.set(path, value);
        }

        /** Writes the whole file. */
        public void save() {
            file.save();
        }
    }
}
