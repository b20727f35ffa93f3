/*
 * Checks that kills and mining are recorded in a companion's activity log, and that
 * EditActivityLogPayload edits the log by index. Edits work both on the live entity and on the
 * roster snapshot after an unload. Index 99 is out of range and changes nothing, 1 removes that
 * entry, and -1 on the unloaded companion clears the whole log.
 */
package com.garnetec.aicompanion.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.entity.ActivityLog;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.CompanionRosterSavedData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

class EditActivityLogTest {

    private static void killedBy(TestWorld world, CompanionEntity companion) {
        Zombie zombie = EntityType.ZOMBIE.create(world.level);
        zombie.setPos(companion.getX() + 1, 64, companion.getZ());
        world.level.addFreshEntity(zombie);
        // 100 damage with the companion as the attacker kills the zombie and credits the kill to
        // the companion.
        zombie.hurt(world.level.damageSources().mobAttack(companion), 100.0F);
    }

    @Test
    void killsAreLoggedAndTheManagerRemovesOrClearsEntriesLoadedOrNot() {
        TestWorld world = new TestWorld();
        ServerPlayer owner = world.login("Steve", 0.5, 0.5);
        CompanionEntity companion = world.companion(owner, 2.5, 0.5);
        killedBy(world, companion);
        killedBy(world, companion);
        companion.recordActivity(ActivityLog.Kind.MINED, "minecraft:stone", 4);
        List<ActivityLog.Entry> log = companion.getActivityEntries();
        // The two zombie kills merge into one entry with count 2, so together with the mining
        // entry there are two entries.
        assertEquals(2, log.size());
        // The mining entry, recorded last, sits at index 0, so the list runs newest first; the
        // tick is copied from the actual entry so that only the other fields are compared.
        assertEquals(new ActivityLog.Entry(1, ActivityLog.Kind.KILL.ordinal(), "minecraft:zombie", 2, log.get(1).tick()), log.get(1));

        TestWorld.send(owner, new EditActivityLogPayload(companion.getUUID(), 99));
        assertEquals(2, companion.getActivityEntries().size());
        TestWorld.send(owner, new EditActivityLogPayload(companion.getUUID(), 1));
        assertEquals(List.of("minecraft:stone"), companion.getActivityEntries().stream().map(ActivityLog.Entry::label).toList());

        CompanionListRequestTest.unload(companion);
        CompanionRosterSavedData roster = CompanionRosterSavedData.get(world.server);
        // The roster snapshot carries the one remaining entry.
        assertEquals(1, roster.snapshotsFor(owner.getUUID()).iterator().next().activityLog().size());
        // -1 empties the snapshot's log.
        TestWorld.send(owner, new EditActivityLogPayload(companion.getUUID(), -1));
        assertTrue(roster.snapshotsFor(owner.getUUID()).iterator().next().activityLog().isEmpty());
    }
}
