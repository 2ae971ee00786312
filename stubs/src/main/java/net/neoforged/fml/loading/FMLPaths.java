// Stand-in for FML's FMLPaths: the config folder under the game (working) directory.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    /** The game directory the folders lie in; tests point it at a temp folder. */
    private static Path gameDir = Path.of("");
    private final String dir;

    FMLPaths(String dir) {
        this.dir = dir;
    }

    public static void setGameDir(Path dir) { gameDir = dir; }

    public Path get() {
        return gameDir.resolve(dir).toAbsolutePath();
    }
}
