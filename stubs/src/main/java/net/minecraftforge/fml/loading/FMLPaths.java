// Stand-in for Forge's FMLPaths: the game folder comes from the system property fml.gameDir
// (default: the working folder); the config folder is its "config".
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    public Path get() {
        Path gameDir = Path.of(System.getProperty("fml.gameDir", "")).toAbsolutePath().normalize();
        return this == GAMEDIR ? gameDir : gameDir.resolve("config");
    }
}
