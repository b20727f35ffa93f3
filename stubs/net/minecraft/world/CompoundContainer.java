// Stand-in for Minecraft's net.minecraft.world.CompoundContainer, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Two containers seen as one (a double chest): the first container's slots, then the second's. */
public class CompoundContainer implements Container {
    private final Container container1;
    private final Container container2;

    public CompoundContainer(Container container1, Container container2) {
        this.container1 = container1;
        this.container2 = container2;
    }

    public boolean contains(Container container) {
        return container1 == container || container2 == container;
    }

    @Override
    public int getContainerSize() {
        return container1.getContainerSize() + container2.getContainerSize();
    }

    @Override
    public boolean isEmpty() {
        return container1.isEmpty() && container2.isEmpty();
    }

    private boolean first(int slot) {
        return slot < container1.getContainerSize();
    }

    private int second(int slot) {
        return slot - container1.getContainerSize();
    }

    @Override
    public ItemStack getItem(int slot) {
        return first(slot) ? container1.getItem(slot) : container2.getItem(second(slot));
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return first(slot) ? container1.removeItem(slot, amount) : container2.removeItem(second(slot), amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return first(slot) ? container1.removeItemNoUpdate(slot) : container2.removeItemNoUpdate(second(slot));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (first(slot)) {
            container1.setItem(slot, stack);
        } else {
            container2.setItem(second(slot), stack);
        }
    }

    @Override
    public int getMaxStackSize() {
        return container1.getMaxStackSize();
    }

    @Override
    public void setChanged() {
        container1.setChanged();
        container2.setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return container1.stillValid(player) && container2.stillValid(player);
    }

    @Override
    public void startOpen(Player player) {
        container1.startOpen(player);
        container2.startOpen(player);
    }

    @Override
    public void stopOpen(Player player) {
        container1.stopOpen(player);
        container2.stopOpen(player);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return first(slot) ? container1.canPlaceItem(slot, stack) : container2.canPlaceItem(second(slot), stack);
    }

    @Override
    public void clearContent() {
        container1.clearContent();
        container2.clearContent();
    }
}
