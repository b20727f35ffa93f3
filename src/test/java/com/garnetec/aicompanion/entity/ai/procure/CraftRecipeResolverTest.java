/*
 * Tests CraftRecipeResolver on the level's crafting recipes. resolveRecipe picks one recipe for an
 * item and reports its yield per batch, whether other recipes also make the item, and a failure
 * outcome when none exists. planMaterials takes a recipe, a wanted count, the yield, an inventory
 * and a map of stock available elsewhere. It returns whether the plan works, the one-level
 * sub-crafts it needs, the batches requested and feasible, and a shopping list. The tests trace
 * how shared materials such as planks and sticks are counted.
 */
package com.garnetec.aicompanion.entity.ai.procure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.entity.ai.debug.CraftOrderLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapelessRecipe;

import org.junit.jupiter.api.Test;

class CraftRecipeResolverTest {
    private final TestWorld world = new TestWorld();

    @Test
    void firstRecipeByIdIsChosenAndItsResultCountIsTheYield() {
        CraftRecipeResolver.Resolved torch = CraftRecipeResolver.resolveRecipe(world.level, Items.TORCH);
        assertEquals("minecraft:torch", torch.mainRecipe().id().toString());
        assertEquals(4, torch.yieldPerBatch());
        // Vanilla has a single torch recipe, so the choice is not ambiguous.
        assertFalse(torch.ambiguous());
        // Charcoal comes from smelting and has no crafting recipe, so resolution reports
        // RECIPE_NONE.
        assertEquals(CraftOrderLog.Outcome.RECIPE_NONE,
                CraftRecipeResolver.resolveRecipe(world.level, Items.CHARCOAL).failure());

        // A second stick recipe whose id sorts first wins, with its own yield.
        List<RecipeHolder<?>> recipes = new ArrayList<>(world.level.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING));
        NonNullList<Ingredient> log = NonNullList.create();
        log.add(Ingredient.of(Items.OAK_LOG));
        recipes.add(new RecipeHolder<>(ResourceLocation.parse("aicompanion:stick_from_log"),
                new ShapelessRecipe(new ItemStack(Items.STICK, 2), log)));
        world.level.getRecipeManager().replaceRecipes(recipes);
        CraftRecipeResolver.Resolved stick = CraftRecipeResolver.resolveRecipe(world.level, Items.STICK);
        assertEquals("aicompanion:stick_from_log", stick.mainRecipe().id().toString());
        assertEquals(2, stick.yieldPerBatch());
        // A second recipe for sticks makes the choice ambiguous.
        assertTrue(stick.ambiguous());
    }

    @Test
    void planSubCraftsMissingSticksOneLevelDeepAndCountsFeasibleBatches() {
        CraftRecipeResolver.Resolved torch = CraftRecipeResolver.resolveRecipe(world.level, Items.TORCH);
        SimpleContainer inv = new SimpleContainer(18);

        // Four torches at four per batch is one batch, needing 1 coal and 1 stick. With no sticks
        // in stock, one stick batch is planned from the two planks.
        CraftRecipeResolver.MaterialPlan plan = CraftRecipeResolver.planMaterials(world.level, torch.mainRecipe(), 4, 4,
                inv, Map.of(Items.COAL, 1, Items.OAK_PLANKS, 2));
        assertTrue(plan.ok() && !plan.partial(), plan.detail());
        assertEquals(1, plan.subCrafts().size());
        assertEquals("minecraft:stick", plan.subCrafts().get(0).recipe().id().toString());
        assertEquals(1, plan.subCrafts().get(0).batches());

        // Eight torches at four per batch requests 2 batches, but there is only 1 coal, so 1 batch
        // is feasible and the plan is partial.
        CraftRecipeResolver.MaterialPlan partial = CraftRecipeResolver.planMaterials(world.level, torch.mainRecipe(), 8, 4,
                inv, Map.of(Items.COAL, 1, Items.STICK, 5));
        assertTrue(partial.partial(), partial.detail());
        assertEquals(1, partial.feasibleBatches());
        assertEquals(2, partial.requestedBatches());

        // Sticks and planks both missing: no second level of sub-crafts from logs.
        CraftRecipeResolver.MaterialPlan none = CraftRecipeResolver.planMaterials(world.level, torch.mainRecipe(), 4, 4,
                inv, Map.of(Items.COAL, 1, Items.OAK_LOG, 4));
        // Logs could make planks, but sub-crafts go only one level deep, so the missing sticks
        // make this a hard material failure.
        assertEquals(CraftOrderLog.Outcome.MISSING_MATERIAL_HARD, none.failure());
    }

    @Test
    void planksUsedByTheMainRecipeAreNotAlsoCountedForItsSubCraft() {
        // A wooden pickaxe needs 3 planks and 2 sticks, and the sticks come from 2 more planks.
        CraftRecipeResolver.Resolved pickaxe = CraftRecipeResolver.resolveRecipe(world.level, Items.WOODEN_PICKAXE);
        SimpleContainer inv = new SimpleContainer(18);

        // Three planks for the head and two more for the sticks: three are not enough, five are.
        CraftRecipeResolver.MaterialPlan three = CraftRecipeResolver.planMaterials(world.level, pickaxe.mainRecipe(), 1, 1,
                inv, Map.of(Items.OAK_PLANKS, 3));
        assertFalse(three.ok(), three.detail());
        CraftRecipeResolver.MaterialPlan five = CraftRecipeResolver.planMaterials(world.level, pickaxe.mainRecipe(), 1, 1,
                inv, Map.of(Items.OAK_PLANKS, 5));
        assertTrue(five.ok() && !five.partial(), five.detail());
    }

    @Test
    void sticksTheSubCraftMakesAreNotAlsoFetchedFromTheArea() {
        CraftRecipeResolver.Resolved torch = CraftRecipeResolver.resolveRecipe(world.level, Items.TORCH);

        // 8 torches need 2 sticks; the area has 1, the sub-craft makes 4.
        CraftRecipeResolver.MaterialPlan plan = CraftRecipeResolver.planMaterials(world.level, torch.mainRecipe(), 8, 4,
                new SimpleContainer(18), Map.of(Items.COAL, 2, Items.STICK, 1, Items.OAK_PLANKS, 2));
        // The single stick sub-craft covers the sticks needed.
        assertEquals(1, plan.subCrafts().size(), plan.detail());
        // No shopping-list need matches a stick, so the stick in the area is not also fetched.
        assertTrue(plan.shoppingList().stream().noneMatch(n -> n.ingredient().test(new ItemStack(Items.STICK))),
                plan.shoppingList().toString());
    }
}
