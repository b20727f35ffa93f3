/*
 * Places a crafting table or furnace next to the companion and later takes it back.
 * tryPlaceFixtureFromStock maps the block to its item and picks a cell through findPlacementCell
 * and isPlaceable. It then makes sure the inventory holds the item through InventoryCrafting,
 * consumes one and sets the block. recoverFixture destroys the block without drops and hands a new
 * item stack to RecoveredItemStow; callers keep the returned position to pass back later.
 */
package com.garnetec.aicompanion.entity.ai.procure;

import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.ai.TerrainShapingHelper;
import com.garnetec.aicompanion.protection.ProtectionAreaManager;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 在伴侣身边放置 / 回收合成设施（工作台 / 熔炉）。
 * <p>
 * 放置点只看伴侣脚下的水平邻格（同高或下沉一格），不扫描更大范围；无合法位置返回
 * {@link Placement#failed}。
 * <p>
 * 回收：若放置点仍是目标方块，拆除并把方块物品收回伴侣背包（{@link #recover}）。
 */
public final class CraftingSiteHelper {
	private CraftingSiteHelper() {}

	/** 放置结果：成功携带放置点，失败给出 reason。 */
	public record Placement(@Nullable BlockPos pos, @Nullable String failReason) {
		/**
		 * ok depends on pos alone; a failure carries a null pos and a short reason such as
		 * no-space.
		 */
		public boolean ok() { return pos != null; }
		static Placement placed(BlockPos p) { return new Placement(p, null); }
		static Placement failed(String reason) { return new Placement(null, reason); }
	}

	/**
	 * 确保背包中有一件 {@code fixture}（工作台 / 熔炉，缺则由 InventoryCrafting 补齐），再在可放置点
	 * 放下并消耗一件。{@code fixture} = {@link Blocks#CRAFTING_TABLE} / {@link Blocks#FURNACE}。
	 * 不挖任何方块——只在空位放。
	 */
	public static Placement tryPlaceFixtureFromStock(ServerLevel level, CompanionEntity mob, Block fixture) {
		return tryPlaceFixtureFromStock(level, mob, fixture, false);
	}

	/**
	 * 同上；{@code allowProtected} 为 true 时允许在保护区内放置。
	 */
	public static Placement tryPlaceFixtureFromStock(ServerLevel level, CompanionEntity mob, Block fixture,
		boolean allowProtected) {
		Item fixtureItem;
		if (fixture == Blocks.CRAFTING_TABLE) {
			fixtureItem = Items.CRAFTING_TABLE;
		} else if (fixture == Blocks.FURNACE) {
			fixtureItem = Items.FURNACE;
		} else {
			return Placement.failed("unsupported-fixture");
		}
		// The cell is chosen before the item is ensured, so a no-space failure returns before
		// InventoryCrafting is called.
		BlockPos cell = findPlacementCell(level, mob, allowProtected);
		if (cell == null) return Placement.failed("no-space");

		SimpleContainer inv = mob.getInventory();
		InventoryCrafting.Result ensured = (fixture == Blocks.CRAFTING_TABLE)
			? InventoryCrafting.ensureCraftingTableItem(inv)
			: InventoryCrafting.ensureFurnaceItem(inv);
		if (ensured == InventoryCrafting.Result.MISSING_MATERIAL) return Placement.failed("no-material");
		if (ensured == InventoryCrafting.Result.INVENTORY_FULL) return Placement.failed("inv-full");
		// The ensure call only reports missing material or a full inventory; removing the one item
		// is this consume call, and its failure is also reported as no-material.
		if (!InventoryCrafting.consumeItem(inv, fixtureItem, 1)) return Placement.failed("no-material");

		level.setBlockAndUpdate(cell, fixture.defaultBlockState());
		return Placement.placed(cell);
	}

	/**
	 * 放置点：在脚下四个水平邻格中，按同高 → 下沉一格找可放置点，同高优先；同分时取方向顺序中
	 * 的第一个。可放置 = 本格可替换、下方是实心地面、本格与上方可通行。
	 */
	@Nullable
	private static BlockPos findPlacementCell(ServerLevel level, CompanionEntity mob, boolean allowProtected) {
		BlockPos feet = mob.blockPosition();
		BlockPos best = null;
		int bestScore = Integer.MAX_VALUE;
		// Example: if north is only usable one block lower (score 1) and east is usable at the
		// same height (score 0), east wins. The strict less-than keeps the earliest direction on
		// ties, and no later cell can beat score 0.
		for (Direction dir : Direction.Plane.HORIZONTAL) {
			BlockPos neighbor = feet.relative(dir);
			// dy: 0 同高，-1 下沉一格
			for (int dy = 0; dy >= -1; dy--) {
				BlockPos pos = (dy == 0) ? neighbor : neighbor.below();
				if (isPlaceable(level, pos, allowProtected)) {
					int score = -dy; // 同高(0) > 下沉(1)
					if (score < bestScore) {
						bestScore = score;
						best = pos.immutable();
					}
				}
			}
		}
		return best;
	}

	/**
	 * All checks must pass: outside protection unless allowed, a replaceable block, a solid floor
	 * below, and both the cell and the one above passable.
	 */
	private static boolean isPlaceable(ServerLevel level, BlockPos pos, boolean allowProtected) {
		// 未显式允许时，不在保护区（含其下方一格）放置
		if (!allowProtected
			&& (ProtectionAreaManager.isProtected(level, pos) || ProtectionAreaManager.isProtected(level, pos.below()))) {
			return false;
		}
		BlockState state = level.getBlockState(pos);
		if (!state.canBeReplaced()) return false;
		if (!TerrainShapingHelper.isSolidFloor(level, pos.below())) return false;
		return TerrainShapingHelper.isPassable(level, pos)
			&& TerrainShapingHelper.isPassable(level, pos.above());
	}

	/**
	 * 回收工作台：若 {@code tablePos} 方块仍是工作台，拆除（不掉落）并把工作台收进背包。
	 * 若已不是工作台（被破坏 / 已回收 / 从未放置），返回 true（无事可做）。
	 */
	public static boolean recover(ServerLevel level, CompanionEntity mob, BlockPos tablePos) {
		return recoverFixture(level, mob, tablePos, Blocks.CRAFTING_TABLE);
	}

	/**
	 * 回收：若 {@code pos} 方块仍是 {@code fixture}（工作台 / 熔炉），收回进伴侣背包供下次复用。
	 * 已不是该 fixture（被破坏 / 已回收 / 从未放置）则 no-op 返回 true。
	 */
	public static boolean recoverFixture(ServerLevel level, CompanionEntity mob, BlockPos pos, Block fixture) {
		// A block that is no longer the fixture counts as success, so cleanup can be called
		// repeatedly.
		if (!level.getBlockState(pos).is(fixture)) return true;
		// 拆除时不掉落，直接把方块物品交给 RecoveredItemStow 收进背包
		boolean removed = level.destroyBlock(pos, false);
		if (removed) {
			// The stowed item is a new one-item stack of the fixture.
			RecoveredItemStow.stowBlock(mob, new ItemStack(fixture));
			return true;
		}
		// When destroyBlock removes nothing, success depends only on whether the fixture is gone
		// anyway; no item is stowed on this path.
		return !level.getBlockState(pos).is(fixture);
	}
}
