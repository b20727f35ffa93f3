// Stand-in for Minecraft's net.minecraft.core.HolderLookup, written for this project (aicompanion); not Mojang's code.
package net.minecraft.core;

public interface HolderLookup {
    /** Handed to save/load code; the stand-in's registries are global (BuiltInRegistries), so it carries nothing more. */
    interface Provider {
    }
}
