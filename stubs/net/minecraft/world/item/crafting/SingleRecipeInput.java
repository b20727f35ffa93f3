// Stand-in for Minecraft's net.minecraft.world.item.crafting.SingleRecipeInput, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** The one input slot of a furnace-like recipe. */
public record SingleRecipeInput(ItemStack item) implements RecipeInput {
    @Override
    public ItemStack getItem(int index) {
        if (index != 0) {
            throw new IllegalArgumentException("No item for index " + index);
        }
        return item;
    }

    @Override
    public int size() {
        return 1;
    }
}
