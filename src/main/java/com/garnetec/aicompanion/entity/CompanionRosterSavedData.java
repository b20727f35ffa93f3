/*
 * Persists world saved data in the overworld's data storage. For each owner UUID it keeps a
 * snapshot of each companion's state and a set of companion ids marked for pending disband.
 * Mutators call setDirty so the game writes the data on its next save; upsert does so only when
 * the snapshot actually changed. fromEntity builds snapshots from a live CompanionEntity, and
 * fromNbt rebuilds them with fallbacks for bad or missing fields. Marking a disband first removes
 * the companion's snapshot, and consumePendingDisband clears that mark at most once.
 */
package com.garnetec.aicompanion.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class CompanionRosterSavedData extends SavedData {
    private static final String STORAGE_KEY = "aicompanion_companion_roster";
    /**
     * The no-arg constructor serves a fresh world and load serves existing data. The null
     * DataFixTypes argument means no data fixing is applied on read.
     */
    public static final SavedData.Factory<CompanionRosterSavedData> FACTORY = new SavedData.Factory<>(CompanionRosterSavedData::new, CompanionRosterSavedData::load, null);

    /**
     * Maps owner to (companion id to snapshot). The inner maps are LinkedHashMaps, so snapshots
     * keep insertion order through save and load.
     */
    private final Map<UUID, Map<UUID, Snapshot>> byOwner = new HashMap<>();
    /** 持ち主ごとの解散待ちコンパニオン id。保存対象。 */
    private final Map<UUID, Set<UUID>> pendingDisbandByOwner = new HashMap<>();

    private CompanionRosterSavedData() {
    }

    /**
     * Always reads the overworld's storage, so every dimension shares one roster instance.
     * computeIfAbsent either reads it from disk or creates it through FACTORY.
     */
    public static CompanionRosterSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(FACTORY, STORAGE_KEY);
    }

    public static CompanionRosterSavedData get(ServerLevel level) {
        return get(level.getServer());
    }

    /**
     * A null owner, snapshot or snapshot id is ignored. Replacing a snapshot with an equal one,
     * compared field by field through record equality, leaves the data clean.
     */
    public void upsert(UUID owner, Snapshot snapshot) {
        if (owner == null || snapshot == null || snapshot.id() == null) {
            return;
        }
        Map<UUID, Snapshot> map = byOwner.computeIfAbsent(owner, uuid -> new LinkedHashMap<>());
        Snapshot previous = map.put(snapshot.id(), snapshot);
        if (!Objects.equals(previous, snapshot)) {
            setDirty();
        }
    }

    /**
     * 保存済みスナップショットの活動履歴（{@link Snapshot#activityLog}）を直接編集する。
     * entryId&lt;0 なら履歴全消し、それ以外は該当IDだけ削除。
     */
    public void editActivityLog(UUID owner, UUID companion, int entryId) {
        // An unknown owner or companion does nothing and does not mark the data dirty.
        Map<UUID, Snapshot> map = byOwner.get(owner);
        Snapshot snap = map == null ? null : map.get(companion);
        if (snap == null) {
            return;
        }
        // A negative entryId clears the whole log. Otherwise without drops the matching id; for
        // example, entryId 7 applied to ids [9, 7, 3] leaves [9, 3]. setDirty runs whether or not
        // an entry matched.
        map.put(companion, snap.withActivityLog(entryId < 0 ? List.of() : ActivityLog.without(snap.activityLog(), entryId)));
        setDirty();
    }

    public boolean remove(UUID owner, UUID companion) {
        if (owner == null || companion == null) {
            return false;
        }
        // Once an owner's map is empty it is removed, so save writes no empty owner entries.
        Map<UUID, Snapshot> map = byOwner.get(owner);
        boolean removed = map != null && map.remove(companion) != null;
        if (map != null && map.isEmpty()) {
            byOwner.remove(owner);
        }
        if (removed) {
            setDirty();
        }
        return removed;
    }

    public Collection<Snapshot> snapshotsFor(UUID owner) {
        Map<UUID, Snapshot> map = byOwner.get(owner);
        // Returns an immutable copy, so callers cannot change the roster through it. An unknown
        // owner gets an empty list.
        return map == null ? List.of() : List.copyOf(map.values());
    }

    /**
     * コンパニオンを解散待ちとしてマークし、ロスターから外す。
     */
    public void markPendingDisband(UUID owner, UUID companion) {
        if (owner == null || companion == null) {
            return;
        }
        // The snapshot is removed first, so the companion drops out of snapshotsFor straight away.
        // The mark itself stays until it is consumed.
        remove(owner, companion);
        pendingDisbandByOwner.computeIfAbsent(owner, uuid -> new HashSet<>()).add(companion);
        setDirty();
    }

    /** 解散待ちマーク済みか調べて、あれば除去して true を返す（1回限り消費）。 */
    public boolean consumePendingDisband(UUID owner, UUID companion) {
        if (owner == null || companion == null) {
            return false;
        }
        Set<UUID> set = pendingDisbandByOwner.get(owner);
        // Set removal makes the mark one-shot: a second call for the same pair returns false. An
        // emptied set is then removed together with its owner key.
        boolean hit = set != null && set.remove(companion);
        if (set != null && set.isEmpty()) {
            pendingDisbandByOwner.remove(owner);
        }
        if (hit) {
            setDirty();
        }
        return hit;
    }

    /**
     * Writes Owners as a list of {Owner, Companions} and PendingDisband as a list of {Owner, Ids},
     * with each id wrapped in a compound {Id}. load reads exactly these keys.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag owners = new ListTag();
        for (Map.Entry<UUID, Map<UUID, Snapshot>> entry : byOwner.entrySet()) {
            CompoundTag ownerTag = new CompoundTag();
            ownerTag.putUUID("Owner", entry.getKey());
            ListTag companions = new ListTag();
            for (Snapshot snapshot : entry.getValue().values()) {
                companions.add(snapshot.toNbt());
            }
            ownerTag.put("Companions", companions);
            owners.add(ownerTag);
        }
        tag.put("Owners", owners);

        ListTag pending = new ListTag();
        for (Map.Entry<UUID, Set<UUID>> entry : pendingDisbandByOwner.entrySet()) {
            CompoundTag ownerTag = new CompoundTag();
            ownerTag.putUUID("Owner", entry.getKey());
            ListTag ids = new ListTag();
            for (UUID id : entry.getValue()) {
                CompoundTag idTag = new CompoundTag();
                idTag.putUUID("Id", id);
                ids.add(idTag);
            }
            ownerTag.put("Ids", ids);
            pending.add(ownerTag);
        }
        tag.put("PendingDisband", pending);
        return tag;
    }

    /**
     * Skips owner entries that have no UUID and drops snapshots that fromNbt rejects. Owners left
     * with no companions are not added, so every loaded owner map is non-empty.
     */
    private static CompanionRosterSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        CompanionRosterSavedData data = new CompanionRosterSavedData();
        ListTag owners = tag.getList("Owners", Tag.TAG_COMPOUND);
        for (int i = 0; i < owners.size(); i++) {
            CompoundTag ownerTag = owners.getCompound(i);
            if (!ownerTag.hasUUID("Owner")) {
                continue;
            }
            UUID owner = ownerTag.getUUID("Owner");
            Map<UUID, Snapshot> map = new LinkedHashMap<>();
            ListTag companions = ownerTag.getList("Companions", Tag.TAG_COMPOUND);
            for (int j = 0; j < companions.size(); j++) {
                Snapshot snapshot = Snapshot.fromNbt(companions.getCompound(j));
                if (snapshot != null) {
                    map.put(snapshot.id(), snapshot);
                }
            }
            if (!map.isEmpty()) {
                data.byOwner.put(owner, map);
            }
        }

        // Uses the same rules as above: entries with no Owner UUID or no Id UUID are skipped, and
        // owners whose set ends up empty are left out.
        ListTag pending = tag.getList("PendingDisband", Tag.TAG_COMPOUND);
        for (int i = 0; i < pending.size(); i++) {
            CompoundTag ownerTag = pending.getCompound(i);
            if (!ownerTag.hasUUID("Owner")) {
                continue;
            }
            UUID owner = ownerTag.getUUID("Owner");
            Set<UUID> set = new HashSet<>();
            ListTag ids = ownerTag.getList("Ids", Tag.TAG_COMPOUND);
            for (int j = 0; j < ids.size(); j++) {
                CompoundTag idTag = ids.getCompound(j);
                if (idTag.hasUUID("Id")) {
                    set.add(idTag.getUUID("Id"));
                }
            }
            if (!set.isEmpty()) {
                data.pendingDisbandByOwner.put(owner, set);
            }
        }
        return data;
    }

    /**
     * One work target, saved under the keys L, C and P. fromEntity fills label with a registry id
     * string, count with the requested amount, and current with the progress so far.
     */
    public record WorkEntry(String label, int count, int current) {
        CompoundTag toNbt() {
            CompoundTag tag = new CompoundTag();
            tag.putString("L", label);
            tag.putInt("C", count);
            tag.putInt("P", current);
            return tag;
        }

        static WorkEntry fromNbt(CompoundTag tag) {
            return new WorkEntry(tag.getString("L"), tag.getInt("C"), tag.getInt("P"));
        }
    }

    public record Snapshot(
            UUID id,
            String displayName,
            float health,
            float maxHealth,
            double x,
            double y,
            double z,
            ResourceLocation dimension,
            boolean workActive,
            String workModeName,
            int storageRadius,
            boolean visualizeRange,
            List<WorkEntry> workEntries,
            boolean teleportFollowEnabled,
            String skinId,
            String roleName,
            String combatRangeName,
            float shieldGuardHpRatio,
            long tameOrder,
            /** 活動履歴（新しい順）。 */
            List<ActivityLog.Entry> activityLog,
            /** 進行中のクラフト発注のラベル。空 = 発注なし */
            String craftLabel,
            int craftRequested,
            int craftProduced,
            long updatedTick
    ) {
        /**
         * 活動履歴だけを差し替えた同一内容の {@link Snapshot} を返す。
         */
        public Snapshot withActivityLog(List<ActivityLog.Entry> log) {
            // The given log is copied with List.copyOf, so later changes to the caller's list do
            // not reach the snapshot. Every other field is passed through unchanged.
            return new Snapshot(id, displayName, health, maxHealth, x, y, z, dimension, workActive, workModeName,
                    storageRadius, visualizeRange, workEntries, teleportFollowEnabled, skinId, roleName,
                    combatRangeName, shieldGuardHpRatio, tameOrder, List.copyOf(log),
                    craftLabel, craftRequested, craftProduced, updatedTick);
        }

        /**
         * Work entries are filled only in two modes. ITEM_SEARCH sets current to the backpack
         * count of the item, and MINING sets it to the mining progress for the block. Every other
         * mode gets an empty list.
         */
        public static Snapshot fromEntity(CompanionEntity companion) {
            List<WorkEntry> entries = new ArrayList<>();
            if (companion.getWorkMode() == WorkMode.ITEM_SEARCH) {
                for (ItemSearchEntry entry : companion.getItemSearchTargets()) {
                    entries.add(new WorkEntry(
                            BuiltInRegistries.ITEM.getKey(entry.item()).toString(),
                            entry.count(),
                            companion.countInBackpack(entry.item())
                    ));
                }
            } else if (companion.getWorkMode() == WorkMode.MINING) {
                for (MiningTargetEntry entry : companion.getMiningTargets()) {
                    entries.add(new WorkEntry(
                            BuiltInRegistries.BLOCK.getKey(entry.block()).toString(),
                            entry.count(),
                            companion.getMiningProgress(entry.block())
                    ));
                }
            }
            // With no craft order, the craft fields become an empty label and zeros, matching the
            // rule that an empty craftLabel means no order.
            CraftOrder craftOrder = companion.getCraftOrder();
            return new Snapshot(
                    companion.getUUID(),
                    companion.getDisplayName().getString(),
                    companion.getHealth(),
                    companion.getMaxHealth(),
                    companion.getX(),
                    companion.getY(),
                    companion.getZ(),
                    companion.level().dimension().location(),
                    companion.isWorkModeActive(),
                    companion.getWorkMode().name(),
                    companion.getStorageRadius(),
                    companion.isVisualizeStorageRange(),
                    entries,
                    companion.isTeleportFollowEnabled(),
                    companion.getSkinId(),
                    companion.getRole().name(),
                    companion.getCombatRangeMode().name(),
                    companion.getShieldGuardHealthRatio(),
                    companion.getTameOrder(),
                    companion.getActivityEntries(),
                    craftOrder == null ? "" : craftOrder.label(),
                    craftOrder == null ? 0 : craftOrder.requestedCount(),
                    craftOrder == null ? 0 : companion.getCraftProduced(),
                    companion.level().getGameTime()
            );
        }

        /**
         * Enum-like fields are written as their names and the dimension as its string form, so
         * fromNbt can parse them back. The activity log is written through ActivityLog.toNbtList.
         */
        CompoundTag toNbt() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", id);
            tag.putString("Name", displayName);
            tag.putFloat("Health", health);
            tag.putFloat("MaxHealth", maxHealth);
            tag.putDouble("X", x);
            tag.putDouble("Y", y);
            tag.putDouble("Z", z);
            tag.putString("Dim", dimension.toString());
            tag.putBoolean("WorkActive", workActive);
            tag.putString("WorkMode", workModeName);
            tag.putInt("StorageRadius", storageRadius);
            tag.putBoolean("VisualizeRange", visualizeRange);
            ListTag entries = new ListTag();
            for (WorkEntry entry : workEntries) {
                entries.add(entry.toNbt());
            }
            tag.put("WorkEntries", entries);
            tag.putBoolean("TeleportFollow", teleportFollowEnabled);
            tag.putString("SkinId", skinId);
            tag.putString("Role", roleName);
            tag.putString("CombatRange", combatRangeName);
            tag.putFloat("ShieldGuardHpRatio", shieldGuardHpRatio);
            tag.putLong("TameOrder", tameOrder);
            tag.put("ActivityLog", ActivityLog.toNbtList(activityLog));
            tag.putString("CraftLabel", craftLabel);
            tag.putInt("CraftRequested", craftRequested);
            tag.putInt("CraftProduced", craftProduced);
            tag.putLong("UpdatedTick", updatedTick);
            return tag;
        }

        /**
         * A tag with no Id is rejected with null, and load skips it.
         */
        static Snapshot fromNbt(CompoundTag tag) {
            if (!tag.hasUUID("Id")) {
                return null;
            }
            // An unparsable dimension string falls back to minecraft:overworld instead of
            // discarding the whole snapshot.
            ResourceLocation dim = ResourceLocation.tryParse(tag.getString("Dim"));
            if (dim == null) {
                dim = ResourceLocation.withDefaultNamespace("overworld");
            }
            List<WorkEntry> entries = new ArrayList<>();
            ListTag list = tag.getList("WorkEntries", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                entries.add(WorkEntry.fromNbt(list.getCompound(i)));
            }
            // Missing keys read as 0, false or empty, except ShieldGuardHpRatio, which takes the
            // entity default when absent. ActivityLog.fromNbtList caps the log and keeps it newest
            // first.
            return new Snapshot(
                    tag.getUUID("Id"),
                    tag.getString("Name"),
                    tag.getFloat("Health"),
                    tag.getFloat("MaxHealth"),
                    tag.getDouble("X"),
                    tag.getDouble("Y"),
                    tag.getDouble("Z"),
                    dim,
                    tag.getBoolean("WorkActive"),
                    tag.getString("WorkMode"),
                    tag.getInt("StorageRadius"),
                    tag.getBoolean("VisualizeRange"),
                    entries,
                    tag.getBoolean("TeleportFollow"),
                    tag.getString("SkinId"),
                    tag.getString("Role"),
                    tag.getString("CombatRange"),
                    tag.contains("ShieldGuardHpRatio") ? tag.getFloat("ShieldGuardHpRatio") : CompanionEntity.DEFAULT_SHIELD_GUARD_HEALTH_RATIO,
                    tag.getLong("TameOrder"),
                    ActivityLog.fromNbtList(tag.getList("ActivityLog", Tag.TAG_COMPOUND)),
                    tag.getString("CraftLabel"),
                    tag.getInt("CraftRequested"),
                    tag.getInt("CraftProduced"),
                    tag.getLong("UpdatedTick")
            );
        }
    }
}
