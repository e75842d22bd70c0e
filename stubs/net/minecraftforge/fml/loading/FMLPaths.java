// Stand-in for Forge's game paths: the config/ folder of the game directory the host runs in.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    CONFIGDIR;

    private static Path gameDir = Paths.get("run");

    /** Host: where the game runs. */
    public static void setGameDir(final Path dir) {
        gameDir = dir;
    }

    public Path get() {
        return gameDir.resolve("config");
    }
}
