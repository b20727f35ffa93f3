/*
 * Tests combat behaviour. The scenarios are weapon choice with kill logging, target choice by role
 * and combat mode, ranged mode without a bow, firing a limited stock of arrows and then
 * retreating, and raising a shield below a set health ratio. Each test builds its own TestWorld.
 * zombie spawns a zombie at y 64, with its AI off when idle is true, and order sends a management
 * command on the owner's behalf.
 */
package com.garnetec.aicompanion.entity.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.command.CommandIntent;
import com.garnetec.aicompanion.entity.ActivityLog;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.CompanionRole;
import com.garnetec.aicompanion.network.CompanionManagementCommandPayload;
import com.garnetec.aicompanion.network.SetShieldGuardRatioPayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;

import org.junit.jupiter.api.Test;

class CompanionCombatTest {

    /**
     * With no AI an idle zombie stays where it is put and acts only when a test calls it, which
     * keeps distances fixed.
     */
    private static Zombie zombie(TestWorld world, double x, double z, boolean idle) {
        Zombie zombie = EntityType.ZOMBIE.create(world.level);
        zombie.setPos(x, 64, z);
        zombie.setNoAi(idle);
        world.level.addFreshEntity(zombie);
        return zombie;
    }

    private static void order(ServerPlayer owner, CompanionEntity companion, CommandIntent intent) {
        TestWorld.send(owner, new CompanionManagementCommandPayload(companion.getUUID(), intent));
    }

    @Test
    void killsAZombieWithItsBestWeapon() {
        TestWorld world = new TestWorld();
        ServerPlayer owner = world.login("Steve", 0.5, 0.5);
        CompanionEntity companion = world.companion(owner, 0.5, 2.5);
        // The iron sword sits after the stone one, so finding it in the main hand shows the
        // stronger weapon is chosen over the first slot.
        companion.getInventory().setItem(0, new ItemStack(Items.STONE_SWORD));
        companion.getInventory().setItem(1, new ItemStack(Items.IRON_SWORD));
        Zombie zombie = zombie(world, 5.5, 2.5, false);
        // Ticks one at a time for at most 300 ticks, stopping as soon as the zombie is dead.
        for (int i = 0; i < 300 && zombie.isAlive(); i++) {
            world.tick(1);
        }
        assertFalse(zombie.isAlive());
        assertSame(Items.IRON_SWORD, companion.getMainHandItem().getItem());
        // The kill must be the first activity entry, with the zombie's entity id as label.
        ActivityLog.Entry kill = companion.getActivityEntries().get(0);
        assertEquals(ActivityLog.Kind.KILL.ordinal(), kill.kind());
        assertEquals("minecraft:zombie", kill.label());
    }

    @Test
    void engagementFollowsTheRole() {
        TestWorld world = new TestWorld();
        ServerPlayer owner = world.login("Steve", 0.5, 0.5);
        CompanionEntity companion = world.companion(owner, 0.5, 0.5);
        Zombie zombie = zombie(world, 5.5, 0.5, true);
        // COMBAT: by its combat mode.
        order(owner, companion, CommandIntent.COMBAT_PASSIVE);
        // In passive mode 20 ticks pass with no target taken; active mode then takes the idle
        // zombie five blocks away.
        world.tick(20);
        assertNull(companion.getTarget());
        order(owner, companion, CommandIntent.COMBAT_ACTIVE);
        tickUntilTargeted(world, companion);
        assertSame(zombie, companion.getTarget());
        // EXPLORER: an idle zombie only within 8 blocks.
        companion.setRole(owner, CompanionRole.EXPLORER);
        // The target is cleared before each role's checks, so only a fresh choice can satisfy the
        // next assertion.
        companion.setTarget(null);
        // Ten blocks is beyond the 8-block limit, so nothing is taken; six blocks is inside it.
        zombie.setPos(companion.getX() + 10, 64, companion.getZ());
        world.tick(20);
        assertNull(companion.getTarget());
        zombie.setPos(companion.getX() + 6, 64, companion.getZ());
        tickUntilTargeted(world, companion);
        assertSame(zombie, companion.getTarget());
        // BASE: only when hurt, and the fight is dropped 160 ticks after the last hit.
        companion.setRole(owner, CompanionRole.BASE);
        companion.setTarget(null);
        // Sitting, and not yet hurt, the BASE companion takes no target.
        order(owner, companion, CommandIntent.SIT);
        world.tick(20);
        assertNull(companion.getTarget());
        // The hit starts a 160-tick window. At 150 ticks the attacker is still targeted; at 170
        // ticks the window has passed and the target is dropped.
        companion.hurt(zombie.damageSources().mobAttack(zombie), 1.0F);
        world.tick(150);
        assertSame(zombie, companion.getTarget());
        world.tick(20);
        assertNull(companion.getTarget());
    }

    /** The target goal looks at random intervals: up to 40 ticks, stopping as soon as a target is taken. */
    private static void tickUntilTargeted(TestWorld world, CompanionEntity companion) {
        for (int t = 0; t < 40 && companion.getTarget() == null; t++) {
            world.tick(1);
        }
    }

    @Test
    void rangedModeWithoutABowDoesNotMelee() {
        TestWorld world = new TestWorld();
        ServerPlayer owner = world.login("Steve", 0.5, -7.5);
        CompanionEntity companion = world.companion(owner, 0.5, 0.5);
        // Ranged mode is set while the companion holds no bow.
        order(owner, companion, CommandIntent.SET_RANGE_RANGED);
        Zombie zombie = zombie(world, 2.5, 0.5, true);
        // closest tracks the least distance to the owner over 100 ticks; it starts at 8 (z 0.5
        // against z -7.5).
        double closest = companion.distanceTo(owner);
        for (int t = 0; t < 100; t++) {
            world.tick(1);
            closest = Math.min(closest, companion.distanceTo(owner));
        }
        assertSame(zombie, companion.getTarget());
        // Full health means the zombie, two blocks away, was never struck in melee.
        assertEquals(zombie.getMaxHealth(), zombie.getHealth());
        // Dropping below 7 from the starting 8 shows the companion moved toward its owner.
        assertTrue(closest < 7.0, "went to the owner: " + closest);
    }

    @Test
    void shootsItsArrowsThenRetreats() {
        TestWorld world = new TestWorld();
        ServerPlayer owner = world.login("Steve", 0.5, -6.5);
        CompanionEntity companion = world.companion(owner, 0.5, 1.5);
        order(owner, companion, CommandIntent.SET_RANGE_RANGED);
        companion.getInventory().setItem(0, new ItemStack(Items.BOW));
        // Two arrows in the pouch, with the zombie nine blocks away and standing still.
        companion.getPouchInventory().setItem(0, new ItemStack(Items.ARROW, 2));
        Zombie zombie = zombie(world, 10.5, 1.5, true);
        world.tick(40);
        assertSame(Items.BOW, companion.getMainHandItem().getItem());
        // An empty pouch after 40 ticks means both arrows were fired.
        assertTrue(companion.getPouchInventory().isEmpty());
        // one arrow does at most ceil(3.0 x 2.0) = 6 before armour: more lost means both arrows hit
        assertTrue(zombie.getHealth() < zombie.getMaxHealth() - 6, "two arrows hit: " + zombie.getHealth());
        // With its arrows gone the companion asks to retreat, and 60 ticks later it is more than
        // 12 blocks from the zombie.
        assertTrue(companion.isRangedRetreatNeeded());
        world.tick(60);
        assertTrue(companion.distanceTo(zombie) > 12.0, "retreated to " + companion.position());
        // A second ranged order is answered with the already-set notice checked below.
        order(owner, companion, CommandIntent.SET_RANGE_RANGED);
        assertTrue(TestWorld.read(owner).contains("既に遠隔モード(弓)です"), TestWorld.read(owner));
    }

    @Test
    void raisesTheShieldAndBlocks() {
        // Each listener runs at LOWEST priority and also receives cancelled events. One records
        // whether knock-back events on a companion were cancelled; the other records the blocked
        // flag of every shield block event.
        List<Boolean> knockBacksCancelled = new ArrayList<>();
        List<Boolean> shieldBlocks = new ArrayList<>();
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, LivingKnockBackEvent.class,
                e -> {
                    if (e.getEntity() instanceof CompanionEntity) {
                        knockBacksCancelled.add(e.isCanceled());
                    }
                });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, LivingShieldBlockEvent.class,
                e -> shieldBlocks.add(e.getBlocked()));
        TestWorld world = new TestWorld();
        ServerPlayer owner = world.login("Steve", 0.5, -6.5);
        CompanionEntity companion = world.companion(owner, 0.5, 0.5);
        order(owner, companion, CommandIntent.COMBAT_PASSIVE);
        // A ratio sent as 60 percent is stored as 0.6.
        TestWorld.send(owner, new SetShieldGuardRatioPayload(companion.getUUID(), 60));
        assertEquals(0.6F, companion.getShieldGuardHealthRatio(), 1e-6);
        companion.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        companion.setHealth(14);
        Zombie zombie = zombie(world, 2.0, 0.5, true);
        world.tick(2);
        // The first hit comes before any blocking; the 12 ticks after it let the shield be raised.
        zombie.doHurtTarget(companion);
        world.tick(12);
        assertTrue(companion.isBlocking());
        float health = companion.getHealth();
        // The lists are cleared so only the second hit's events are checked.
        knockBacksCancelled.clear();
        shieldBlocks.clear();
        zombie.doHurtTarget(companion);
        // The blocked hit leaves health unchanged, fires one shield event with blocked set, and
        // cancels the knock-back.
        assertEquals(health, companion.getHealth());
        assertEquals(List.of(true), shieldBlocks);
        assertEquals(List.of(true), knockBacksCancelled);
    }
}
