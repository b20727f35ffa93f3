/*
 * Stores, per level, the confirmed protection areas and the half-finished ones, and saves them as
 * NBT. A player's first flag is kept as a pending start keyed by their UUID, and their second flag
 * turns it into an area. Clicking an existing area corner or pending flag removes it instead.
 * Every change calls setDirty so the level's data storage writes it out, and load reads back the
 * tag layout that save writes.
 */
package com.garnetec.aicompanion.protection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class ProtectionAreaSavedData extends SavedData {
    private static final String STORAGE_KEY = "aicompanion_protection_areas";
    public static final SavedData.Factory<ProtectionAreaSavedData> FACTORY =
        new SavedData.Factory<>(ProtectionAreaSavedData::new, ProtectionAreaSavedData::load, null);

    /**
     * Insertion order is kept so save and getPendingFlags list flags in the order they were
     * placed; each player holds at most one pending start.
     */
    private final Map<UUID, BlockPos> pendingStartByPlayer = new LinkedHashMap<>();
    private final List<ProtectionArea> areas = new ArrayList<>();

    public enum ToggleResult {
        PLACED_PENDING,
        PLACED_CONFIRMED,
        REMOVED_PENDING,
        REMOVED_AREA
    }

    /**
     * Returns the level's shared instance, loading it from storage under STORAGE_KEY or creating
     * an empty one through the factory on first access.
     */
    public static ProtectionAreaSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, STORAGE_KEY);
    }

    public ToggleResult toggleFlag(UUID playerId, BlockPos pos) {
        BlockPos immutable = pos.immutable();

        // Areas are checked first, so clicking a confirmed area's corner removes that area even if
        // the player has a pending start; only the first matching area is removed.
        Iterator<ProtectionArea> areaIterator = areas.iterator();
        while (areaIterator.hasNext()) {
            if (areaIterator.next().matchesCorner(immutable)) {
                areaIterator.remove();
                setDirty();
                return ToggleResult.REMOVED_AREA;
            }
        }

        // A pending flag at this spot is removed no matter which player placed it. A player who
        // clicks their own pending start again also lands here, so one block can't be both corners
        // of an area.
        Iterator<Map.Entry<UUID, BlockPos>> pendingIterator = pendingStartByPlayer.entrySet().iterator();
        while (pendingIterator.hasNext()) {
            if (pendingIterator.next().getValue().equals(immutable)) {
                pendingIterator.remove();
                setDirty();
                return ToggleResult.REMOVED_PENDING;
            }
        }

        // Example: player A clicks (0,64,0) and gets PLACED_PENDING; a click at (10,70,10) then
        // removes that start, adds an area spanning the two points and returns PLACED_CONFIRMED.
        BlockPos start = pendingStartByPlayer.get(playerId);
        if (start == null) {
            pendingStartByPlayer.put(playerId, immutable);
            setDirty();
            return ToggleResult.PLACED_PENDING;
        }

        pendingStartByPlayer.remove(playerId);
        areas.add(new ProtectionArea(start, immutable));
        setDirty();
        return ToggleResult.PLACED_CONFIRMED;
    }

    /**
     * Both getters return unmodifiable copies, so callers can't change the stored state through
     * them.
     */
    public List<ProtectionArea> getConfirmedAreas() {
        return List.copyOf(areas);
    }

    public List<BlockPos> getPendingFlags() {
        return List.copyOf(pendingStartByPlayer.values());
    }

    /**
     * A linear scan that returns true at the first area containing the position; with no areas it
     * returns false.
     */
    public boolean isProtected(BlockPos pos) {
        for (ProtectionArea area : areas) {
            if (area.contains(pos)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag pendingTag = new ListTag();
        for (Map.Entry<UUID, BlockPos> entry : pendingStartByPlayer.entrySet()) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.putUUID("PlayerId", entry.getKey());
            entryTag.put("Pos", NbtUtils.writeBlockPos(entry.getValue()));
            pendingTag.add(entryTag);
        }
        tag.put("Pending", pendingTag);

        ListTag areasTag = new ListTag();
        for (ProtectionArea area : areas) {
            CompoundTag areaTag = new CompoundTag();
            areaTag.put("PointA", NbtUtils.writeBlockPos(area.pointA()));
            areaTag.put("PointB", NbtUtils.writeBlockPos(area.pointB()));
            areasTag.add(areaTag);
        }
        tag.put("Areas", areasTag);
        return tag;
    }

    private static ProtectionAreaSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        ProtectionAreaSavedData data = new ProtectionAreaSavedData();

        // getList returns an empty list when the key is missing or holds another tag type, so a
        // tag without these keys loads as empty data.
        ListTag pendingTag = tag.getList("Pending", Tag.TAG_COMPOUND);
        for (int i = 0; i < pendingTag.size(); i++) {
            CompoundTag entryTag = pendingTag.getCompound(i);
            data.pendingStartByPlayer.put(entryTag.getUUID("PlayerId"), readBlockPos(entryTag, "Pos"));
        }

        ListTag areasTag = tag.getList("Areas", Tag.TAG_COMPOUND);
        for (int i = 0; i < areasTag.size(); i++) {
            CompoundTag areaTag = areasTag.getCompound(i);
            data.areas.add(new ProtectionArea(readBlockPos(areaTag, "PointA"), readBlockPos(areaTag, "PointB")));
        }
        return data;
    }

    /**
     * Expects the x, y, z int array written by NbtUtils.writeBlockPos, read in that order.
     */
    private static BlockPos readBlockPos(CompoundTag parent, String key) {
        int[] coords = parent.getIntArray(key);
        return new BlockPos(coords[0], coords[1], coords[2]);
    }
}
