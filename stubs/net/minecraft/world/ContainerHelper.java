// Stand-in for Minecraft's net.minecraft.world.ContainerHelper, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Slot list operations the containers share. */
public final class ContainerHelper {
    private ContainerHelper() {
    }

    /** Splits up to amount off the slot; the slot becomes empty when it runs out. */
    public static ItemStack removeItem(List<ItemStack> items, int slot, int amount) {
        if (slot < 0 || slot >= items.size() || items.get(slot).isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack split = items.get(slot).split(amount);
        if (items.get(slot).isEmpty()) items.set(slot, ItemStack.EMPTY);
        return split;
    }

    /** Takes the whole slot out. */
    public static ItemStack takeItem(List<ItemStack> items, int slot) {
        if (slot < 0 || slot >= items.size()) return ItemStack.EMPTY;
        ItemStack current = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return current;
    }
}
