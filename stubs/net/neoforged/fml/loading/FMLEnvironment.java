// Stand-in for NeoForge's net.neoforged.fml.loading.FMLEnvironment, written for this project (aicompanion); not NeoForge's code.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** True unless a test sets it (before the classes that read it are loaded). */
    public static boolean production = true;
    /** Set by the loader: CLIENT when a client is loaded, else DEDICATED_SERVER. */
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }
}
