// Stand-in for FML's paths: the game directory the host runs in, and its config/ folder.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    private static Path gameDir = Path.of("run");

    public static void setGameDir(Path dir) { gameDir = dir; }

    public Path get() {
        Path p = this == GAMEDIR ? gameDir : gameDir.resolve("config");
        try {
            return Files.createDirectories(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
