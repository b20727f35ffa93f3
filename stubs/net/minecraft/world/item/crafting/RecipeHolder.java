// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeHolder, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

public record RecipeHolder<T extends Recipe<?>>(ResourceLocation id, T value) {
    @Override
    public String toString() {
        return id.toString();
    }
}
