// Stand-in for Minecraft's net.minecraft.network.syncher.SyncedDataHolder, written for this project (aicompanion); not Mojang's code.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    /** Called after a synched value changed. */
    default void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }
}
