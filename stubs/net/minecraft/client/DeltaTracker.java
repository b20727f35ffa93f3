// Stand-in for Minecraft's net.minecraft.client.DeltaTracker, written for this project (aicompanion); not Mojang's code.
package net.minecraft.client;

/** The fraction of a tick elapsed at a frame. */
@FunctionalInterface
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
