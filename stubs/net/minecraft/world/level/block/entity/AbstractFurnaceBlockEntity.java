// Stand-in for Minecraft's net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.level.block.entity;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Slots 0 input, 1 fuel, 2 result. Each server tick: while lit, burn time runs down; with an input that has a
 * recipe whose result fits, an unlit furnace burns a fuel item (its burn time); a lit furnace advances cooking
 * and after the recipe's cooking time moves one result into slot 2. The block's LIT follows the burning.
 */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_FUEL = 1;
    public static final int SLOT_RESULT = 2;
    private static final int DEFAULT_COOK_TIME = 200;

    private final RecipeType<? extends AbstractCookingRecipe> recipeType;
    int litTime;
    int litDuration;
    int cookingProgress;
    int cookingTotalTime;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state,
            RecipeType<? extends AbstractCookingRecipe> recipeType) {
        super(type, pos, state, 3);
        this.recipeType = recipeType;
    }

    public boolean isLit() {
        return litTime > 0;
    }

    public int getLitTime() {
        return litTime;
    }

    public int getCookingProgress() {
        return cookingProgress;
    }

    public int getCookingTotalTime() {
        return cookingTotalTime;
    }

    protected int getBurnDuration(ItemStack fuel) {
        return fuel.isEmpty() ? 0 : fuel.getBurnTime(recipeType);
    }

    @Nullable
    private AbstractCookingRecipe recipeFor(Level level, ItemStack input) {
        if (input.isEmpty()) return null;
        Optional<? extends RecipeHolder<? extends AbstractCookingRecipe>> found =
                level.getRecipeManager().getRecipeFor(recipeType, new SingleRecipeInput(input), level);
        return found.map(RecipeHolder::value).orElse(null);
    }

    private static int totalCookTime(Level level, AbstractFurnaceBlockEntity furnace) {
        AbstractCookingRecipe recipe = furnace.recipeFor(level, furnace.items.get(SLOT_INPUT));
        return recipe != null ? recipe.getCookingTime() : DEFAULT_COOK_TIME;
    }

    private boolean canBurn(Level level, @Nullable AbstractCookingRecipe recipe) {
        if (recipe == null || items.get(SLOT_INPUT).isEmpty()) return false;
        ItemStack result = recipe.assemble(new SingleRecipeInput(items.get(SLOT_INPUT)), level.registryAccess());
        if (result.isEmpty()) return false;
        ItemStack out = items.get(SLOT_RESULT);
        if (out.isEmpty()) return true;
        if (!ItemStack.isSameItemSameComponents(out, result)) return false;
        return out.getCount() + result.getCount() <= Math.min(getMaxStackSize(), out.getMaxStackSize());
    }

    private void burn(Level level, AbstractCookingRecipe recipe) {
        ItemStack input = items.get(SLOT_INPUT);
        ItemStack result = recipe.assemble(new SingleRecipeInput(input), level.registryAccess());
        ItemStack out = items.get(SLOT_RESULT);
        if (out.isEmpty()) {
            items.set(SLOT_RESULT, result.copy());
        } else {
            out.grow(result.getCount());
        }
        // Minecraft also turns an empty bucket in the fuel slot into a water bucket when a wet
        // sponge dries; this stub does not.
        input.shrink(1);
        if (input.isEmpty()) items.set(SLOT_INPUT, ItemStack.EMPTY);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        boolean wasLit = furnace.isLit();
        boolean changed = false;
        if (furnace.isLit()) {
            furnace.litTime--;
        }
        ItemStack fuel = furnace.items.get(SLOT_FUEL);
        boolean hasInput = !furnace.items.get(SLOT_INPUT).isEmpty();
        if (furnace.isLit() || !fuel.isEmpty() && hasInput) {
            AbstractCookingRecipe recipe = hasInput ? furnace.recipeFor(level, furnace.items.get(SLOT_INPUT)) : null;
            if (!furnace.isLit() && furnace.canBurn(level, recipe)) {
                furnace.litTime = furnace.getBurnDuration(fuel);
                furnace.litDuration = furnace.litTime;
                if (furnace.isLit()) {
                    changed = true;
                    // Spent fuel just shrinks in this stub, while Minecraft leaves the item's
                    // crafting remainder (an empty bucket for a lava bucket) in the fuel slot.
                    fuel.shrink(1);
                    if (fuel.isEmpty()) furnace.items.set(SLOT_FUEL, ItemStack.EMPTY);
                }
            }
            if (furnace.isLit() && furnace.canBurn(level, recipe)) {
                furnace.cookingProgress++;
                if (furnace.cookingTotalTime <= 0) furnace.cookingTotalTime = recipe.getCookingTime();
                if (furnace.cookingProgress >= furnace.cookingTotalTime) {
                    furnace.cookingProgress = 0;
                    // Finished recipes are not recorded for experience here, unlike Minecraft's
                    // furnace.
                    furnace.burn(level, recipe);
                    furnace.cookingTotalTime = totalCookTime(level, furnace);
                    changed = true;
                }
            } else {
                furnace.cookingProgress = 0;
            }
        } else if (furnace.cookingProgress > 0) {
            furnace.cookingProgress = Math.max(0, furnace.cookingProgress - 2);
        }
        if (wasLit != furnace.isLit() && state.hasProperty(AbstractFurnaceBlock.LIT)) {
            changed = true;
            level.setBlock(pos, state.setValue(AbstractFurnaceBlock.LIT, furnace.isLit()), 3);
        }
        if (changed) furnace.setChanged();
    }

    /** A different input item restarts the cooking. */
    @Override
    public void setItem(int slot, ItemStack stack) {
        boolean sameInput = !stack.isEmpty() && ItemStack.isSameItemSameComponents(items.get(slot), stack);
        super.setItem(slot, stack);
        if (slot == SLOT_INPUT && !sameInput) {
            cookingTotalTime = level != null ? totalCookTime(level, this) : DEFAULT_COOK_TIME;
            cookingProgress = 0;
        }
    }

    /** Nothing goes into the result slot; only burnable items go into the fuel slot. */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == SLOT_RESULT) return false;
        // An empty bucket is refused here, whereas Minecraft also accepts one in the fuel slot
        // unless a bucket is already there.
        if (slot == SLOT_FUEL) return getBurnDuration(stack) > 0;
        return true;
    }

}
