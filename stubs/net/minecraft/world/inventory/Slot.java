// Stand-in for Minecraft's net.minecraft.world.inventory.Slot, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu, looking at one slot of a container, drawn at (x, y). */
public class Slot {
    private final int slot;
    public final Container container;
    public int index;
    public final int x;
    public final int y;
    @Nullable
    private ResourceLocation backgroundAtlas;
    @Nullable
    private ResourceLocation backgroundSprite;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public int getContainerSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    public boolean mayPickup(Player player) {
        return true;
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setByPlayer(ItemStack stack) {
        set(stack);
    }

    public void setChanged() {
        container.setChanged();
    }

    public int getMaxStackSize() {
        return container.getMaxStackSize();
    }

    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    public ItemStack remove(int amount) {
        return container.removeItem(slot, amount);
    }

    public void onTake(Player player, ItemStack stack) {
        setChanged();
    }

    /** Puts as much of the stack as fits into this slot; returns what is left. */
    public ItemStack safeInsert(ItemStack stack) {
        if (stack.isEmpty() || !mayPlace(stack)) return stack;
        ItemStack here = getItem();
        int max = getMaxStackSize(stack);
        if (here.isEmpty()) {
            int moved = Math.min(stack.getCount(), max);
            set(stack.split(moved));
        } else if (ItemStack.isSameItemSameComponents(here, stack)) {
            int moved = Math.min(stack.getCount(), max - here.getCount());
            if (moved > 0) {
                stack.shrink(moved);
                here.grow(moved);
                set(here);
            }
        }
        return stack;
    }

    public Slot setBackground(ResourceLocation atlas, ResourceLocation sprite) {
        this.backgroundAtlas = atlas;
        this.backgroundSprite = sprite;
        return this;
    }

    @Nullable
    public ResourceLocation getBackgroundAtlas() {
        return backgroundAtlas;
    }

    @Nullable
    public ResourceLocation getBackgroundSprite() {
        return backgroundSprite;
    }

    public boolean isActive() {
        return true;
    }
}
