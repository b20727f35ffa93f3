// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapedRecipe, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A pattern of width x height ingredient cells (Ingredient.EMPTY for blank cells); matches as laid out or mirrored. */
public class ShapedRecipe implements CraftingRecipe {
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    public ShapedRecipe(int width, int height, NonNullList<Ingredient> ingredients, ItemStack result) {
        if (ingredients.size() != width * height) {
            throw new IllegalArgumentException("Pattern of " + width + "x" + height + " needs " + width * height + " cells");
        }
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // As in Minecraft, the grid size must equal the pattern size, but this stub's
        // CraftingInput has no trimmed positioned form, so a 2x2 pattern in a 3x3 grid with blank
        // borders is rejected here.
        if (input.width() != width || input.height() != height) {
            return false;
        }
        int filled = 0;
        for (Ingredient ingredient : ingredients) {
            if (!ingredient.isEmpty()) {
                filled++;
            }
        }
        if (input.ingredientCount() != filled) {
            return false;
        }
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int px = mirrored ? width - 1 - x : x;
                if (!ingredients.get(px + y * width).test(input.getItem(x, y))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }
}
