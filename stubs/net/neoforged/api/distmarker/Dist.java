// Stand-in for NeoForge's net.neoforged.api.distmarker.Dist, written for this project (aicompanion); not NeoForge's code.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
