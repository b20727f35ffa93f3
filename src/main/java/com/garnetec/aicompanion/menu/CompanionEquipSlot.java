/*
 * Menu slot bound to one companion equipment slot. Placement and stack size are decided from the
 * companion and the equipment slot given here, while the container only stores the stack.
 */
package com.garnetec.aicompanion.menu;

import com.garnetec.aicompanion.entity.CompanionEntity;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** One of the companion's equipment slots: armour slots take matching armour (one item), hand slots take anything. */
public class CompanionEquipSlot extends Slot {
    private final CompanionEntity companion;
    private final EquipmentSlot equipmentSlot;

    public CompanionEquipSlot(Container container, CompanionEntity companion, EquipmentSlot equipmentSlot, int containerSlotIndex, int x, int y) {
        super(container, containerSlotIndex, x, y);
        this.companion = companion;
        this.equipmentSlot = equipmentSlot;
    }

    private boolean isHandSlot() {
        return this.equipmentSlot == EquipmentSlot.MAINHAND || this.equipmentSlot == EquipmentSlot.OFFHAND;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        // Hand slots accept any item. Otherwise an item fits only if the companion maps it to this
        // exact slot, so a helmet goes in HEAD but not CHEST.
        return isHandSlot() || this.companion.getEquipmentSlotForItem(stack) == this.equipmentSlot;
    }

    @Override
    public int getMaxStackSize() {
        // Hand slots keep the normal limit from Slot; every other slot holds at most one item.
        return isHandSlot() ? super.getMaxStackSize() : 1;
    }
}
