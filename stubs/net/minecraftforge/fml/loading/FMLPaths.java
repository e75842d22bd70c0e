// Stand-in for Forge's game paths: the game directory the host runs in, and its config/ folder.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path gameDir = Paths.get("run");

    private final String relative;

    FMLPaths(final String relative) {
        this.relative = relative;
    }

    /** Host: where the game runs. */
    public static void setGameDir(final Path dir) {
        gameDir = dir;
    }

    public Path get() {
        return gameDir.resolve(relative);
    }
}
