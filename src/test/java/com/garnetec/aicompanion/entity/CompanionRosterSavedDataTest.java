/*
 * Saves a roster with one snapshot and a pending disband mark, reloads it through a new server
 * built from the same world save, and compares. It then saves one companion to NBT and loads it
 * into a new entity, checking role, name, skin, activity log, inventory and owner.
 */
package com.garnetec.aicompanion.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.garnetec.aicompanion.AICompanionMod;
import com.garnetec.aicompanion.TestWorld;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class CompanionRosterSavedDataTest {

    @Test
    void rosterAndCompanionRoundTripThroughTheSave() {
        TestWorld world = new TestWorld();
        ServerPlayer owner = world.login("Steve", 0.5, 0.5);
        CompanionEntity companion = world.companion(owner, 2.5, 0.5);
        // A second companion owned by the same player is also added, so the roster round trip
        // covers more than one snapshot.
        world.companion(owner, 3.5, 0.5);
        companion.applyRename(owner, "Alice");
        companion.applySkin(owner, "preset:2");
        companion.recordActivity(ActivityLog.Kind.KILL, "minecraft:zombie", 2);
        companion.getInventory().setItem(3, new ItemStack(Items.BREAD, 5));
        CompanionRosterSavedData roster = CompanionRosterSavedData.get(world.server);
        // The snapshot is taken after the rename, skin and activity changes, so it carries them.
        roster.upsert(owner.getUUID(), CompanionRosterSavedData.Snapshot.fromEntity(companion));
        UUID booked = UUID.randomUUID();
        roster.markPendingDisband(owner.getUUID(), booked);

        // Saving writes the saved data into the world save, and the new server reads it back from
        // there rather than sharing the object.
        world.server.saveAllChunks(false, true, false);
        MinecraftServer reloaded = new MinecraftServer(world.server.getWorldSave());
        CompanionRosterSavedData again = CompanionRosterSavedData.get(reloaded);
        // Both sides are copied into lists, so the comparison checks the snapshots and their
        // order.
        assertEquals(List.copyOf(roster.snapshotsFor(owner.getUUID())), List.copyOf(again.snapshotsFor(owner.getUUID())));
        // The booked disband id survives the reload and can be consumed.
        assertTrue(again.consumePendingDisband(owner.getUUID(), booked));

        CompoundTag tag = new CompoundTag();
        companion.save(tag);
        CompanionEntity copy = AICompanionMod.COMPANION.get().create(reloaded.overworld());
        copy.load(tag);
        // The first companion tamed by an owner is the combat one, and the role is restored from
        // NBT.
        assertEquals(CompanionRole.COMBAT, copy.getRole());
        assertEquals("Alice", copy.getCustomName().getString());
        assertEquals("preset:2", copy.getSkinId());
        assertEquals(companion.getActivityEntries(), copy.getActivityEntries());
        assertEquals(5, copy.getInventory().getItem(3).getCount());
        assertTrue(copy.isOwnedBy(owner));
    }
}
