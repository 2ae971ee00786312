// Stand-in for FML's FMLPaths: the config folder under the game (working) directory.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String dir;

    FMLPaths(String dir) {
        this.dir = dir;
    }

    public Path get() {
        return Path.of(dir).toAbsolutePath();
    }
}
