// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingRecipe, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override
    default RecipeType<?> getType() {
        return RecipeType.CRAFTING;
    }
}
