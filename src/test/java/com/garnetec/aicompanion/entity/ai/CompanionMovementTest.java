/*
 * Checks movement on the owner's behalf. The scenarios are walking after the owner,
 * teleport-follow, a RETREAT order given while sitting, fleeing to the owner at low health, and
 * crossing a step, a drop and water. Each test builds its own TestWorld, and order sends a
 * management command as the owner.
 */
package com.garnetec.aicompanion.entity.ai;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.command.CommandIntent;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.network.CompanionManagementCommandPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class CompanionMovementTest {

    private static void order(ServerPlayer owner, CompanionEntity companion, CommandIntent intent) {
        TestWorld.send(owner, new CompanionManagementCommandPayload(companion.getUUID(), intent));
    }

    @Test
    void followsTheOwnerWhoWalksAway() {
        TestWorld world = new TestWorld();
        ServerPlayer owner = world.login("Steve", 0.5, 0.5);
        CompanionEntity companion = world.companion(owner, 0.5, 0.5);
        world.tick(5);
        // The owner moves 11 blocks away; within 60 ticks the companion must close to under 3.
        owner.setPos(11.5, 64, 0.5);
        world.tick(60);
        assertTrue(companion.distanceTo(owner) < 3.0, "at " + companion.position());
    }

    @Test
    void teleportsRetreatsAndFlees() {
        TestWorld world = new TestWorld();
        ServerPlayer owner = world.login("Steve", -7.5, -7.5);
        CompanionEntity companion = world.companion(owner, -7.5, -7.5);
        order(owner, companion, CommandIntent.TOGGLE_TELEPORT_FOLLOW);
        // The owner jumps 14 blocks on each axis, about 19.8 blocks, far beyond walking range for
        // the 20 ticks allowed.
        owner.setPos(6.5, 64, 6.5);
        // the teleport tries random spots around the owner: allow it a few goal ticks
        for (int t = 0; t < 20 && companion.distanceTo(owner) >= 5.0; t++) {
            world.tick(1);
        }
        assertTrue(companion.distanceTo(owner) < 5.0, "teleported near the owner: " + companion.position());
        // Teleport-follow is toggled off again so the rest of the test walks.
        order(owner, companion, CommandIntent.TOGGLE_TELEPORT_FOLLOW);

        // RETREAT while sitting: the sit order ends and the companion walks away from the owner.
        order(owner, companion, CommandIntent.SIT);
        world.tick(2);
        order(owner, companion, CommandIntent.RETREAT);
        // Checked without a tick: RETREAT ends the sit order at once.
        assertFalse(companion.isOrderedToSit());
        world.tick(60);
        assertTrue(companion.distanceTo(owner) > 6.0, "retreating at " + companion.position());
        // After 210 ticks in all, the retreat request has ended by itself.
        world.tick(150);
        assertFalse(companion.isRetreatRequested());

        // Low HP with a target: the target is dropped and it runs to the owner until healed.
        order(owner, companion, CommandIntent.COMBAT_PASSIVE);
        Zombie zombie = EntityType.ZOMBIE.create(world.level);
        zombie.setPos(companion.getX(), 64, companion.getZ() + 3);
        zombie.setNoAi(true);
        world.level.addFreshEntity(zombie);
        companion.setTarget(zombie);
        // A target three blocks away and health set to 6 trigger the low-HP flight.
        companion.setHealth(6);
        world.tick(80);
        // After 80 ticks the target is dropped, the companion is within 4 blocks of the owner, and
        // the retreat message has been sent.
        assertNull(companion.getTarget());
        assertTrue(companion.distanceTo(owner) < 4.0, "fled to the owner: " + companion.position());
        assertTrue(TestWorld.read(owner).contains("HP低下のため撤退中..."), TestWorld.read(owner));
        // Health raised to 10 counts as healed; within two ticks the retreat-complete message
        // follows.
        companion.setHealth(10);
        world.tick(2);
        assertTrue(TestWorld.read(owner).contains("撤退完了"), TestWorld.read(owner));
    }

    @Test
    void walksUpAStepDownADropAndThroughWater() {
        TestWorld world = new TestWorld();
        // Along z -8..20 the course has two parts. Stone at y 64 on x 4..6 makes a one-block step
        // up and a drop back down. Water at y 63 over stone at y 62 on x 10..12 makes a channel to
        // swim through.
        for (int z = -8; z <= 20; z++) {
            for (int x = 4; x <= 6; x++) {
                world.level.setBlockAndUpdate(new BlockPos(x, 64, z), Blocks.STONE.defaultBlockState());
            }
            for (int x = 10; x <= 12; x++) {
                world.level.setBlockAndUpdate(new BlockPos(x, 62, z), Blocks.STONE.defaultBlockState());
                world.level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.WATER.defaultBlockState());
            }
        }
        ServerPlayer owner = world.login("Steve", 0.5, 0.5);
        CompanionEntity companion = world.companion(owner, 0.5, 0.5);
        world.tick(5);
        owner.setPos(17.5, 64, 0.5);
        double highest = 0;
        boolean swam = false;
        for (int i = 0; i < 120; i++) {
            world.tick(1);
            // A highest Y of 65 or more means it stood on the step; swam is set if any tick was
            // spent in water.
            highest = Math.max(highest, companion.getY());
            swam |= companion.isInWater();
        }
        assertTrue(highest >= 65.0 && swam, "over the step and through the water");
        assertTrue(companion.distanceTo(owner) < 3.0, "at " + companion.position());
    }
}
