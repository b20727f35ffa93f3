/*
 * Checks the companion's survival upkeep over server ticks: eating from the food slot when hungry
 * or hurt, drinking a healing potion below half health, and moving a totem between the pouch and
 * the off hand by health thresholds. It also checks natural regeneration. Health and hunger are
 * set directly, and a few ticks are run before each check.
 */
package com.garnetec.aicompanion.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.aicompanion.TestWorld;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

import org.junit.jupiter.api.Test;

class CompanionSurvivalTest {

    @Test
    void eatsFromItsFoodSlotWhenHungry() {
        TestWorld world = new TestWorld();
        ServerPlayer owner = world.login("Steve", 0.5, 0.5);
        CompanionEntity companion = world.companion(owner, 1.5, 0.5);
        companion.getFoodInventory().setItem(0, new ItemStack(Items.BREAD, 3));
        // The exhaustion lowers hunger, and within two ticks one bread is eaten, bringing hunger
        // back to MAX_HUNGER.
        companion.addHungerExhaustion(40.0F);
        world.tick(2);
        assertEquals(2, companion.getFoodInventory().getItem(0).getCount());
        assertEquals(CompanionEntity.MAX_HUNGER, companion.getHunger());
    }

    @Test
    void foodPotionRegenerationAndTotemRules() {
        TestWorld world = new TestWorld();
        ServerPlayer owner = world.login("Steve", 0.5, 0.5);
        CompanionEntity companion = world.companion(owner, 1.5, 0.5);
        companion.getFoodInventory().setItem(0, new ItemStack(Items.COOKED_BEEF));
        world.tick(5);
        assertEquals(1, companion.getFoodInventory().getItem(0).getCount(), "full hunger and HP: nothing eaten");
        companion.setHealth(10);
        world.tick(1);
        // Starting from 10, cooked beef's nutrition of 8 gives 18 HP.
        assertEquals(18.0F, companion.getHealth(), "hurt: eats and heals by the nutrition");
        companion.getPotionInventory().setItem(0, PotionContents.createItemStack(Items.POTION, Potions.HEALING));
        companion.setHealth(8);
        world.tick(2);
        // 8 of 20 HP is below half, and the healing potion restores 4: 8 + 4 = 12.
        assertEquals(12.0F, companion.getHealth(), "under half HP: drinks the healing potion");
        assertTrue(companion.getPotionInventory().isEmpty());

        companion.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        companion.getPouchInventory().setItem(0, new ItemStack(Items.TOTEM_OF_UNDYING));
        // 7 of 20 HP is 35 %, above the totem threshold, so the shield stays.
        companion.setHealth(7);
        world.tick(1);
        assertSame(Items.SHIELD, companion.getOffhandItem().getItem(), "35 %: no totem yet");
        // 5 of 20 HP is 25 %, below 30 %, so the totem replaces the shield in the off hand.
        companion.setHealth(5);
        world.tick(1);
        assertSame(Items.TOTEM_OF_UNDYING, companion.getOffhandItem().getItem(), "under 30 %: totem to the off hand");
        // At exactly 50 % the totem is kept: a band between 30 % and 50 % stops it from swapping
        // back and forth.
        companion.setHealth(10);
        world.tick(1);
        assertSame(Items.TOTEM_OF_UNDYING, companion.getOffhandItem().getItem(), "50 %: the totem stays");
        companion.setHealth(11);
        world.tick(1);
        assertSame(Items.SHIELD, companion.getOffhandItem().getItem(), "over 50 %: totem back, shield again");
        // The totem returns to the pouch in slot 1, not slot 0.
        assertSame(Items.TOTEM_OF_UNDYING, companion.getPouchInventory().getItem(1).getItem());

        // Natural regeneration: +1 HP every 80 ticks at full hunger, out of combat (160 ticks after the last hit).
        companion.setHealth(18);
        // 240 ticks is the 160-tick combat wait plus one 80-tick regeneration step, so at least 1
        // HP is gained.
        world.tick(240);
        assertTrue(companion.getHealth() >= 19.0F, "regenerated to " + companion.getHealth());
    }
}
