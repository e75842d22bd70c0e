// Stand-in for Forge's config file handle: which mod the file belongs to.
package net.minecraftforge.fml.config;

public class ModConfig {
    private final String modId;

    public ModConfig(final String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }
}
