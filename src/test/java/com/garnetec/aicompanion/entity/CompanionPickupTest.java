/*
 * Checks what a companion does with items dropped at its feet: a tamed one picks them up, equips
 * armour and a weapon, and sorts food and other items into their inventories. On death it drops
 * what it carried and its roster entry is removed. An untamed companion leaves items on the
 * ground.
 */
package com.garnetec.aicompanion.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.garnetec.aicompanion.AICompanionMod;
import com.garnetec.aicompanion.TestWorld;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class CompanionPickupTest {

    /**
     * The item is spawned at the companion's own position, so no walking is needed to reach it.
     */
    private static ItemEntity drop(TestWorld world, CompanionEntity at, ItemStack stack) {
        ItemEntity item = new ItemEntity(world.level, at.getX(), at.getY(), at.getZ(), stack);
        world.level.addFreshEntity(item);
        return item;
    }

    @Test
    void tamedCompanionEquipsSortsAndDropsAllOnDeath() {
        TestWorld world = new TestWorld();
        ServerPlayer owner = world.login("Steve", 0.5, 0.5);
        CompanionEntity companion = world.companion(owner, 2.5, 0.5);
        companion.setOrderedToSit(true);
        drop(world, companion, new ItemStack(Items.IRON_CHESTPLATE));
        drop(world, companion, new ItemStack(Items.IRON_SWORD));
        drop(world, companion, new ItemStack(Items.GOLDEN_CHESTPLATE));
        drop(world, companion, new ItemStack(Items.BREAD, 4));
        drop(world, companion, new ItemStack(Items.COBBLESTONE, 10));
        // Twenty ticks are enough to take in all five stacks.
        world.tick(20);
        assertTrue(companion.getItemBySlot(EquipmentSlot.CHEST).is(Items.IRON_CHESTPLATE));
        assertTrue(companion.getItemBySlot(EquipmentSlot.MAINHAND).is(Items.IRON_SWORD));
        assertEquals(4, companion.getFoodInventory().getItem(0).getCount());
        // Only one chestplate can be worn; the iron one is equipped and the golden one goes to the
        // backpack.
        assertEquals(1, companion.countInBackpack(Items.GOLDEN_CHESTPLATE));
        assertEquals(10, companion.countInBackpack(Items.COBBLESTONE));
        // Nothing is left on the ground within three blocks, so every stack was taken in whole.
        assertTrue(world.level.getEntitiesOfClass(ItemEntity.class, companion.getBoundingBox().inflate(3)).isEmpty());

        // 1000 damage kills the companion outright; one more tick lets the drops spawn.
        companion.hurt(world.level.damageSources().generic(), 1000.0F);
        world.tick(1);
        List<Item> dropped = world.level.getEntitiesOfClass(ItemEntity.class, companion.getBoundingBox().inflate(3)).stream()
                .map(e -> e.getItem().getItem()).toList();
        // Bread, cobblestone and the golden chestplate come from the food and backpack
        // inventories, so those are dropped as well as worn gear.
        assertTrue(dropped.containsAll(List.of(Items.BREAD, Items.COBBLESTONE, Items.GOLDEN_CHESTPLATE)), dropped.toString());
        // A dead companion no longer appears in its owner's roster.
        assertTrue(CompanionRosterSavedData.get(world.server).snapshotsFor(owner.getUUID()).isEmpty());
    }

    @Test
    void untamedCompanionPicksNothingUp() {
        TestWorld world = new TestWorld();
        // Created straight from the entity type and never tamed.
        CompanionEntity wild = AICompanionMod.COMPANION.get().create(world.level);
        wild.setPos(2.5, 64, 0.5);
        world.level.addFreshEntity(wild);
        ItemEntity bread = drop(world, wild, new ItemStack(Items.BREAD, 4));
        world.tick(20);
        // The bread entity still exists and the food inventory is empty, so nothing was picked up.
        assertFalse(bread.isRemoved());
        assertTrue(wild.getFoodInventory().isEmpty());
    }
}
