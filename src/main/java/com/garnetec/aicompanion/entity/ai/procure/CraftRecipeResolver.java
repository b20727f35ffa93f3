/*
 * Turns a request for N of an item into a crafting plan and then crafts it batch by batch.
 * resolveRecipe picks a deterministic main recipe and its per-batch yield. planMaterials takes
 * that recipe, the companion's container and an item-to-count map of area stock, and works out
 * three things: how many batches are reachable, which one-level sub-recipes fill shortfalls, and
 * what must still be withdrawn. craftOneBatch then consumes one batch from the container. Failures
 * come back as CraftOrderLog.Outcome codes inside the result records, and the planning methods
 * only read the container.
 */
package com.garnetec.aicompanion.entity.ai.procure;

import com.garnetec.aicompanion.entity.ai.debug.CraftOrderLog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;

/**
 * 把「要造 N 个 X」拆成：主配方 + 材料是否够 + 缺口（采购 / 子配方）。纯算法，无 goal 语义。
 * <p>
 * 材料来源：背包 + 区域库存，不够时尝试子配方；仍不可达 → 返回 {@link CraftOrderLog.Outcome} 失败码。
 */
public final class CraftRecipeResolver {
	private CraftRecipeResolver() {
	}

	/**
	 * 解析 Item 目标：取「该 Item 作产物」的合成配方集合，按配方 ID 字典序
	 * 取第一个（确定性）。
	 */
	public record Resolved(@Nullable RecipeHolder<CraftingRecipe> mainRecipe, int yieldPerBatch,
		boolean ambiguous, @Nullable CraftOrderLog.Outcome failure, String detail) {
		/**
		 * A result is usable only when it has a recipe and no failure code; the no-recipe case
		 * carries RECIPE_NONE and a null recipe.
		 */
		public boolean ok() { return mainRecipe != null && failure == null; }
	}

	/**
	 * One planned run of a sub-recipe; batches times yieldPerBatch is the amount it adds toward a
	 * main-recipe ingredient.
	 */
	public record SubCraft(RecipeHolder<CraftingRecipe> recipe, int batches, int yieldPerBatch,
		String resultName) {
	}

	/**
	 * withdrawCount is what is left after matching items already in the companion's container have
	 * been reserved.
	 */
	public record MaterialNeed(Ingredient ingredient, String debugName, int withdrawCount) {
	}

	public record MaterialPlan(int feasibleBatches, int requestedBatches,
		List<MaterialNeed> shoppingList, List<SubCraft> subCrafts,
		@Nullable CraftOrderLog.Outcome failure, String detail) {
		public boolean ok() { return failure == null && feasibleBatches > 0; }
		/**
		 * partial means crafting can go ahead, but for fewer batches than asked, e.g. 2 feasible
		 * of 3 requested.
		 */
		public boolean partial() { return failure == null && feasibleBatches > 0
			&& feasibleBatches < requestedBatches; }
	}

	/* ==== 配方定位 ==== */

	public static Resolved resolveRecipe(ServerLevel level, Item target) {
		List<RecipeHolder<CraftingRecipe>> matches = craftingRecipesFor(level, target);
		if (matches.isEmpty()) {
			return new Resolved(null, 0, false, CraftOrderLog.Outcome.RECIPE_NONE, "no crafting recipe");
		}
		// Sorting by the id string makes the choice independent of recipe manager iteration order,
		// so the same item always resolves to the same recipe.
		matches.sort(Comparator.comparing(h -> h.id().toString()));
		RecipeHolder<CraftingRecipe> main = matches.get(0);
		// Yield is floored at 1 so a result reporting count 0 still gives a positive batch
		// divisor.
		int yield = Math.max(1, main.value().getResultItem(level.registryAccess()).getCount());
		return new Resolved(main, yield, matches.size() > 1, null,
			matches.size() > 1 ? "chose " + main.id() + " of " + matches.size()
				: main.id().toString());
	}

	/** 所有产物 {@code is(target)}、至少有一个非空材料的非特殊合成配方。 */
	public static List<RecipeHolder<CraftingRecipe>> craftingRecipesFor(ServerLevel level, Item target) {
		RecipeManager rm = level.getRecipeManager();
		List<RecipeHolder<CraftingRecipe>> out = new ArrayList<>();
		// The returned list is in recipe manager order and unsorted, so callers that need a
		// deterministic pick sort it themselves, as resolveRecipe and trySubCraft do.
		for (RecipeHolder<CraftingRecipe> holder : rm.getAllRecipesFor(RecipeType.CRAFTING)) {
			CraftingRecipe recipe = holder.value();
			if (recipe.isSpecial()) continue; // 跳过特殊（动态）配方
			ItemStack result = recipe.getResultItem(level.registryAccess());
			if (result.isEmpty() || !result.is(target)) continue;
			if (nonEmptyIngredients(recipe).isEmpty()) continue; // 无真实材料的配方不作为「合成」
			out.add(holder);
		}
		return out;
	}

	/* ==== 材料规划 ==== */

	public static MaterialPlan planMaterials(ServerLevel level, RecipeHolder<CraftingRecipe> mainRecipe,
		int requestedCount, int yieldPerBatch, SimpleContainer companionInv, Map<Item, Integer> areaStock) {
		// Batches round up: 10 wanted at 4 per batch gives (10+3)/4 = 3 batches; a count or yield
		// below 1 is treated as 1.
		int requestedBatches = ceilDiv(Math.max(1, requestedCount), Math.max(1, yieldPerBatch));
		List<Need> mainNeeds = mergedNeeds(mainRecipe.value());
		List<SubCraft> subCrafts = new ArrayList<>();
		int feasibleBatches = requestedBatches;

		// First pass caps feasibleBatches by the scarcest ingredient, counting container stock,
		// area stock and any sub-recipe output planned for that ingredient.
		for (Need need : mainNeeds) {
			int perBatch = need.count;
			int haveInv = countMatching(companionInv, need.ingredient);
			int haveArea = matchArea(areaStock, need.ingredient);
			int available = haveInv + haveArea;
			int wantTotal = perBatch * requestedBatches;

			if (available < wantTotal) {
				// feasibleBatches passed here is the running cap so far, so trySubCraft holds back
				// main-recipe usage based on that estimate, not the final batch count.
				SubCraftAttempt attempt = trySubCraft(level, need.ingredient, wantTotal - available,
					companionInv, areaStock, mainNeeds, feasibleBatches, subCrafts);
				if (attempt != null && attempt.batches > 0) {
					subCrafts.add(new SubCraft(attempt.recipe, attempt.batches, attempt.yieldPerBatch,
						attempt.resultName));
					available += attempt.batches * attempt.yieldPerBatch;
				} else if (available == 0 && haveArea == 0 && haveInv == 0) {
					CraftOrderLog.Outcome code = (attempt == null) ? CraftOrderLog.Outcome.MISSING_MATERIAL_HARD
						: CraftOrderLog.Outcome.SUBCRAFT_UNAVAILABLE;
					return new MaterialPlan(0, requestedBatches, List.of(), List.of(), code,
						"ingredient=" + need.debugName);
				}
			}
			// Integer division: 7 available at 3 per batch allows 2 batches.
			int batchesForThis = available / perBatch;
			feasibleBatches = Math.min(feasibleBatches, batchesForThis);
		}

		// Catches ingredients that had some stock, but less than one batch's worth.
		if (feasibleBatches <= 0) {
			return new MaterialPlan(0, requestedBatches, List.of(), List.of(),
				CraftOrderLog.Outcome.MISSING_MATERIAL_HARD, "feasibleBatches=0");
		}

		List<MaterialNeed> shopping = new ArrayList<>();
		// 背包里的同一份材料只抵扣一次（主配方与子配方共用时不重复计算）
		int[] invReserved = new int[companionInv.getContainerSize()];
		// Second pass sizes withdrawals for feasibleBatches, not the requested count, so a partial
		// plan shops only for what it will actually craft.
		for (Need need : mainNeeds) {
			// 子配方产出的部分不再向区域库存采购
			int want = Math.max(0, need.count * feasibleBatches - subCraftOutput(level, subCrafts, need.ingredient));
			int deficit = want - reserveMatching(companionInv, invReserved, need.ingredient, want);
			if (deficit > 0) shopping.add(new MaterialNeed(need.ingredient, need.debugName, deficit));
		}
		// Main-recipe needs reserved container items first, so sub-recipe materials only get what
		// is left in invReserved.
		for (SubCraft sub : subCrafts) {
			for (Need sn : mergedNeeds(sub.recipe.value())) {
				int want = sn.count * sub.batches;
				int deficit = want - reserveMatching(companionInv, invReserved, sn.ingredient, want);
				if (deficit > 0) shopping.add(new MaterialNeed(sn.ingredient, sn.debugName, deficit));
			}
		}

		return new MaterialPlan(feasibleBatches, requestedBatches, shopping, subCrafts, null,
			"batches=" + feasibleBatches + "/" + requestedBatches + " shop=" + shopping.size()
				+ " sub=" + subCrafts.size());
	}

	private record SubCraftAttempt(RecipeHolder<CraftingRecipe> recipe, int batches, int yieldPerBatch,
		String resultName) {
	}

	/**
	 * Tries each item the ingredient accepts, in getItems order, and returns the first whose
	 * lowest-id crafting recipe can run at least one batch, or null when none can. Batches are
	 * capped by ceilDiv(shortfall, yield), e.g. shortfall 5 at yield 4 gives 2, and then by the
	 * scarcest sub-material.
	 */
	@Nullable
	private static SubCraftAttempt trySubCraft(ServerLevel level, Ingredient ingredient, int shortfall,
		SimpleContainer companionInv, Map<Item, Integer> areaStock, List<Need> mainNeeds, int mainBatches,
		List<SubCraft> plannedSubs) {
		for (ItemStack candidate : ingredient.getItems()) {
			if (candidate.isEmpty()) continue;
			List<RecipeHolder<CraftingRecipe>> subs = craftingRecipesFor(level, candidate.getItem());
			if (subs.isEmpty()) continue;
			subs.sort(Comparator.comparing(h -> h.id().toString()));
			RecipeHolder<CraftingRecipe> sub = subs.get(0);
			int subYield = Math.max(1, sub.value().getResultItem(level.registryAccess()).getCount());
			List<Need> subNeeds = mergedNeeds(sub.value());
			int neededBatches = ceilDiv(shortfall, subYield);
			int possibleBatches = neededBatches;
			for (Need sn : subNeeds) {
				int available = countMatching(companionInv, sn.ingredient) + matchArea(areaStock, sn.ingredient);
				// 主配方自己要用的同种材料（已计划子配方产出之外）不能再算给子配方
				for (Need mn : mainNeeds) {
					// Example: the main recipe needs 2 per batch over 3 batches with nothing
					// planned from sub-recipes, so 6 of that ingredient are held back from this
					// sub-recipe's supply.
					if (mn.ingredient.equals(sn.ingredient)) available -= Math.max(0,
						mn.count * mainBatches - subCraftOutput(level, plannedSubs, mn.ingredient));
				}
				// sn.count is at least 1 from mergedNeeds, so the division is defined. A negative
				// availability after the deduction drives possibleBatches to zero or below, and
				// the candidate is skipped.
				possibleBatches = Math.min(possibleBatches, available / sn.count);
			}
			if (possibleBatches <= 0) continue;
			String name = candidate.getHoverName().getString();
			return new SubCraftAttempt(sub, possibleBatches, subYield, name);
		}
		return null;
	}

	/* ==== 执行 ==== */

	/**
	 * 从 companion 自背包扣料做 1 批合成，只从伴侣自身库存消耗材料。
	 * 成功返回产物，材料不足或配方不匹配返回 EMPTY。
	 * <p>
	 * 本批的非空剩余物（空桶、碗等，{@link CraftingRecipe#getRemainingItems(CraftingInput)}）
	 * 全部收进 {@code remainderOut}。
	 */
	public static ItemStack craftOneBatch(ServerLevel level, RecipeHolder<CraftingRecipe> holder,
		SimpleContainer inv, List<ItemStack> remainderOut) {
		// Builds the grid without touching the container, checks the recipe against it, and only
		// shrinks the reserved slots after matches and assemble succeed, so every EMPTY return
		// leaves the container unchanged.
		CraftingRecipe recipe = holder.value();

		int gridW;
		int gridH;
		List<Ingredient> cells;
		if (recipe instanceof ShapedRecipe shaped) {
			gridW = shaped.getWidth();
			gridH = shaped.getHeight();
			cells = new ArrayList<>(recipe.getIngredients()); // 长度 = W*H
		} else {
			List<Ingredient> flat = nonEmptyIngredients(recipe);
			// Shapeless ingredients fill rows of up to 3: 4 ingredients give a 3x2 grid with the
			// last two cells empty.
			gridW = Math.min(3, Math.max(1, flat.size()));
			gridH = ceilDiv(flat.size(), gridW);
			cells = new ArrayList<>();
			for (int i = 0; i < gridW * gridH; i++) {
				cells.add(i < flat.size() ? flat.get(i) : Ingredient.EMPTY);
			}
		}

		int size = inv.getContainerSize();
		int[] reserved = new int[size];
		List<ItemStack> grid = new ArrayList<>(cells.size());
		for (Ingredient ing : cells) {
			if (ing.isEmpty()) {
				grid.add(ItemStack.EMPTY);
				continue;
			}
			int pickedSlot = -1;
			// Each cell takes the first slot that still has an unreserved item the ingredient
			// accepts; the reserved counts stop one stack from filling more cells than it holds.
			for (int slot = 0; slot < size; slot++) {
				ItemStack s = inv.getItem(slot);
				if (!s.isEmpty() && reserved[slot] < s.getCount() && ing.test(s)) {
					pickedSlot = slot;
					break;
				}
			}
			if (pickedSlot < 0) return ItemStack.EMPTY; // 材料不足
			reserved[pickedSlot]++;
			// Grid cells are new single-count stacks of the slot's item, not the slot's own stack.
			grid.add(new ItemStack(inv.getItem(pickedSlot).getItem(), 1));
		}

		CraftingInput input = CraftingInput.of(gridW, gridH, grid);
		if (!recipe.matches(input, level)) return ItemStack.EMPTY;
		ItemStack result = recipe.assemble(input, level.registryAccess());
		if (result.isEmpty()) return ItemStack.EMPTY;

		// 扣料
		for (int slot = 0; slot < size; slot++) {
			if (reserved[slot] > 0) {
				ItemStack s = inv.getItem(slot);
				s.shrink(reserved[slot]);
				if (s.isEmpty()) inv.setItem(slot, ItemStack.EMPTY);
			}
		}
		// 收集非空剩余物（按扣料前构造的 input 计算）
		NonNullList<ItemStack> remaining = recipe.getRemainingItems(input);
		// Remainders are copied into the caller's list and are not put back into the container
		// here.
		for (ItemStack r : remaining) {
			if (!r.isEmpty()) remainderOut.add(r.copy());
		}
		return result;
	}

	/* ==== 内部 ==== */

	private record Need(Ingredient ingredient, String debugName, int count) {
	}

	/**
	 * Counts repeated ingredients, keeping first-appearance order: three equal plank ingredients
	 * become one Need with count 3.
	 */
	private static List<Need> mergedNeeds(CraftingRecipe recipe) {
		List<Need> merged = new ArrayList<>();
		for (Ingredient ing : nonEmptyIngredients(recipe)) {
			boolean found = false;
			for (int i = 0; i < merged.size(); i++) {
				if (merged.get(i).ingredient.equals(ing)) {
					Need old = merged.get(i);
					merged.set(i, new Need(old.ingredient, old.debugName, old.count + 1));
					found = true;
					break;
				}
			}
			if (!found) merged.add(new Need(ing, ingredientName(ing), 1));
		}
		return merged;
	}

	private static List<Ingredient> nonEmptyIngredients(CraftingRecipe recipe) {
		List<Ingredient> out = new ArrayList<>();
		for (Ingredient ing : recipe.getIngredients()) {
			if (!ing.isEmpty()) out.add(ing);
		}
		return out;
	}

	/**
	 * Uses the display name of the first accepted item, or "?" when there is none; it feeds log
	 * detail and shopping entries only.
	 */
	private static String ingredientName(Ingredient ing) {
		ItemStack[] items = ing.getItems();
		if (items.length == 0 || items[0].isEmpty()) return "?";
		return items[0].getHoverName().getString();
	}

	/**
	 * Sums whole stack counts of every matching slot and ignores any reservations.
	 */
	public static int countMatching(SimpleContainer inv, Ingredient ing) {
		int n = 0;
		for (int i = 0; i < inv.getContainerSize(); i++) {
			ItemStack s = inv.getItem(i);
			if (!s.isEmpty() && ing.test(s)) n += s.getCount();
		}
		return n;
	}

	/** 在 {@code reserved} 之外从背包中预留至多 {@code max} 个匹配材料，返回预留数。 */
	private static int reserveMatching(SimpleContainer inv, int[] reserved, Ingredient ing, int max) {
		// Expects reserved[i] never to exceed the slot count. It adds to the shared array, so a
		// later call only sees what earlier calls left.
		int taken = 0;
		for (int i = 0; i < inv.getContainerSize() && taken < max; i++) {
			ItemStack s = inv.getItem(i);
			if (s.isEmpty() || !ing.test(s)) continue;
			int n = Math.min(max - taken, s.getCount() - reserved[i]);
			reserved[i] += n;
			taken += n;
		}
		return taken;
	}

	/** 已计划子配方中产物匹配 {@code ing} 的总产量。 */
	private static int subCraftOutput(ServerLevel level, List<SubCraft> subs, Ingredient ing) {
		// Tests each planned sub-recipe's result item against ing, so the outputs of several
		// sub-recipes add up.
		int n = 0;
		for (SubCraft sub : subs) {
			if (ing.test(sub.recipe.value().getResultItem(level.registryAccess()))) n += sub.batches * sub.yieldPerBatch;
		}
		return n;
	}

	/**
	 * Tests each area item as a bare one-item stack and adds its recorded count.
	 */
	private static int matchArea(Map<Item, Integer> areaStock, Ingredient ing) {
		int n = 0;
		for (Map.Entry<Item, Integer> e : areaStock.entrySet()) {
			if (ing.test(new ItemStack(e.getKey()))) n += e.getValue();
		}
		return n;
	}

	/**
	 * Rounds up for positive a: ceilDiv(7, 3) = 3; a divisor of 0 or less returns 0.
	 */
	private static int ceilDiv(int a, int b) {
		return b <= 0 ? 0 : (a + b - 1) / b;
	}
}
