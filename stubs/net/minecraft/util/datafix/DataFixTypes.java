// Stand-in for Minecraft's net.minecraft.util.datafix.DataFixTypes, written for this project (aicompanion); not Mojang's code.
package net.minecraft.util.datafix;

/** Names the kind of saved data; the stand-in runs no data fixers. */
public enum DataFixTypes {
    LEVEL,
    PLAYER,
    CHUNK,
    SAVED_DATA_COMMAND_STORAGE,
    SAVED_DATA_FORCED_CHUNKS,
    SAVED_DATA_MAP_DATA,
    SAVED_DATA_RAIDS,
    SAVED_DATA_RANDOM_SEQUENCES,
    SAVED_DATA_SCOREBOARD,
    SAVED_DATA_STRUCTURE_FEATURE_INDICES
}
