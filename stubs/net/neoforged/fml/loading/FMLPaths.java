// Stand-in for NeoForge's net.neoforged.fml.loading.FMLPaths, written for this project (aicompanion); not NeoForge's code.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR;

    private Path path = Paths.get("").toAbsolutePath().normalize();

    public Path get() {
        return path;
    }

    /** Stand-in only: points the directory elsewhere (tests use a temporary one). Kept absolute and normalized. */
    public void set(Path dir) {
        path = dir.toAbsolutePath().normalize();
    }
}
