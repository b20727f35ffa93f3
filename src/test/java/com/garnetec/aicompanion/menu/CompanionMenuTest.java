/*
 * Checks how the owner's interactions reach a companion and how its menu holds and moves items. A
 * plain right-click by the owner toggles sitting, a non-owner's click returns PASS with no change,
 * and a sneaking click opens a CompanionMenu without touching the sit flag. The second test calls
 * quickMoveStack directly: armour goes to its equipment slot and swaps the worn piece into the
 * backpack, food lands in the backpack, and each slot kind accepts only its own items.
 */
package com.garnetec.aicompanion.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.entity.CompanionDisplayState;
import com.garnetec.aicompanion.entity.CompanionEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class CompanionMenuTest {

    @Test
    void clickSitsSneakClickOpensTheMenuOthersChangeNothing() {
        TestWorld world = new TestWorld();
        ServerPlayer owner = world.login("Steve", 0.5, 0.5);
        ServerPlayer other = world.login("Alex", 1.5, 0.5);
        CompanionEntity companion = world.companion(owner, 2.5, 0.5);

        owner.interactOn(companion, InteractionHand.MAIN_HAND);
        assertTrue(companion.isOrderedToSit());
        // One tick lets the display state catch up with the sit order.
        world.tick(1);
        assertEquals(CompanionDisplayState.WAITING, companion.getDisplayState());
        // The non-owner's click returns PASS and leaves the sit flag as it was.
        assertEquals(InteractionResult.PASS, other.interactOn(companion, InteractionHand.MAIN_HAND));
        assertTrue(companion.isOrderedToSit());
        owner.interactOn(companion, InteractionHand.MAIN_HAND);
        assertFalse(companion.isOrderedToSit());

        owner.setShiftKeyDown(true);
        owner.interactOn(companion, InteractionHand.MAIN_HAND);
        CompanionMenu menu = assertInstanceOf(CompanionMenu.class, owner.containerMenu);
        // 37 companion-side slots plus the player's 36 inventory slots give 73.
        assertEquals(73, menu.slots.size());
        assertFalse(companion.isOrderedToSit());
    }

    @Test
    void shiftClickEquipsUpgradesAndSlotsKeepTheirKinds() {
        TestWorld world = new TestWorld();
        ServerPlayer owner = world.login("Steve", 0.5, 0.5);
        CompanionEntity companion = world.companion(owner, 2.5, 0.5);
        CompanionMenu menu = new CompanionMenu(1, owner.getInventory(), companion);
        // Menu index 37 is the first player slot and maps to player inventory slot 9, the first
        // main-inventory slot after the hotbar.
        int firstPlayerSlot = 37;

        owner.getInventory().setItem(9, new ItemStack(Items.IRON_HELMET));
        menu.quickMoveStack(owner, firstPlayerSlot);
        assertTrue(companion.getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET));
        owner.getInventory().setItem(9, new ItemStack(Items.DIAMOND_HELMET));
        // The diamond helmet replaces the iron one, which goes to the first backpack slot rather
        // than back to the player.
        menu.quickMoveStack(owner, firstPlayerSlot);
        assertTrue(companion.getItemBySlot(EquipmentSlot.HEAD).is(Items.DIAMOND_HELMET));
        assertTrue(menu.getSlot(CompanionMenu.BACKPACK_START).getItem().is(Items.IRON_HELMET));
        assertTrue(owner.getInventory().getItem(9).isEmpty());

        owner.getInventory().setItem(9, new ItemStack(Items.BREAD, 5));
        menu.quickMoveStack(owner, firstPlayerSlot);
        // Bread lands in the second backpack slot, because the first still holds the iron helmet.
        assertEquals(5, menu.getSlot(CompanionMenu.BACKPACK_START + 1).getItem().getCount());

        // Slot 0 holds a single item and refuses a sword.
        assertFalse(menu.getSlot(0).mayPlace(new ItemStack(Items.IRON_SWORD)));
        assertEquals(1, menu.getSlot(0).getMaxStackSize());
        // The main-hand slot accepts even a helmet.
        assertTrue(menu.getSlot(CompanionMenu.MAINHAND_SLOT_INDEX).mayPlace(new ItemStack(Items.IRON_HELMET)));
        assertFalse(menu.getSlot(CompanionMenu.FOOD_START).mayPlace(new ItemStack(Items.IRON_SWORD)));
        assertTrue(menu.getSlot(CompanionMenu.FOOD_START).mayPlace(new ItemStack(Items.BREAD)));
        assertFalse(menu.getSlot(CompanionMenu.POTION_START).mayPlace(new ItemStack(Items.BREAD)));
        assertTrue(menu.getSlot(CompanionMenu.POTION_START).mayPlace(new ItemStack(Items.POTION)));

        // Shift-clicking a backpack slot sends its item back into the player's inventory.
        menu.quickMoveStack(owner, CompanionMenu.BACKPACK_START);
        assertEquals(1, owner.getInventory().countItem(Items.IRON_HELMET));
        assertTrue(menu.getSlot(CompanionMenu.BACKPACK_START).getItem().isEmpty());
    }
}
