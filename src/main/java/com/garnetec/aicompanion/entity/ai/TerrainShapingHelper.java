package com.garnetec.aicompanion.entity.ai;

import com.garnetec.aicompanion.entity.CompanionEntity;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * Shared block-manipulation helpers for the AI movement goals, so there is one
 * canonical definition of the predicates and placement side effects.
 * Static-only.
 */
public final class TerrainShapingHelper {

	private TerrainShapingHelper() {
	}

	/** Outcome of a single terrain-shaping step; see {@link #tryBreakHorizontal}. */
	public enum StepResult {
		/** Nothing to do this step. The caller should proceed as normal. */
		NONE,
		/** A block needs breaking (the right tool is equipped) or a bridge block was placed; the caller should hold position and try again next tick. */
		BROKE,
		/** The block needed a specific tool and the companion didn't have one. The caller should bail. */
		MISSING_TOOL
	}

	/**
	 * {@code true} for solid top-faces only (sturdy on the UP face). Callers that
	 * specifically want to detect lava do so separately via {@link #isLava}.
	 */
	public static boolean isSolidFloor(LevelReader level, BlockPos at) {
		return level.getBlockState(at).isFaceSturdy(level, at, Direction.UP);
	}

	/** Whether {@code at} is a lava source or flowing lava. */
	static boolean isLava(LevelReader level, BlockPos at) {
		return level.getFluidState(at).is(FluidTags.LAVA);
	}

	/** {@code true} if the block at {@code pos} has no collision shape and no fluid. */
	public static boolean isPassable(LevelReader level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		// Fluids have no collision shape but still count as blocking here, so water is not
		// passable.
		return state.getCollisionShape(level, pos).isEmpty()
				&& state.getFluidState().isEmpty();
	}

	/**
	 * {@code true} if {@code pos} is neither the companion's own feet nor head
	 * cell, holds a non-air, non-fluid block, and that block is not unbreakable.
	 */
	public static boolean isBreakable(ServerLevel level, CompanionEntity mob, BlockPos pos) {
		// The companion's own feet and head cells are never reported as breakable, so no caller
		// targets the space it occupies.
		if (pos.equals(mob.blockPosition()) || pos.equals(mob.blockPosition().above())) {
			return false;
		}
		BlockState state = level.getBlockState(pos);
		if (state.isAir() || !state.getFluidState().isEmpty()) {
			return false;
		}
		// A negative destroy speed marks a block that cannot be mined at all.
		return state.getDestroySpeed(level, pos) >= 0;
	}

	/**
	 * Ordered list of horizontal directions to probe toward {@code dx/dz}, nearest
	 * cardinal first, then the two perpendiculars, then straight back. Falls back
	 * to {@code fallbackFacing} as the primary direction when {@code dx/dz} is
	 * (nearly) zero.
	 */
	static List<Direction> horizontalDirectionsTowards(double dx, double dz, Direction fallbackFacing) {
		// The squared horizontal length is compared, so any offset shorter than 0.01 blocks uses
		// the fallback. For example, dx = dz = 0.005 gives 5.0E-5 and falls back.
		Direction primary = (dx * dx + dz * dz >= 1.0E-4)
				? Direction.getNearest(dx, 0, dz)
				: fallbackFacing;
		return List.of(primary, primary.getClockWise(), primary.getCounterClockWise(), primary.getOpposite());
	}

	/**
	 * The ±0.3 offsets keep every aim point inside the target cell, which spans centre ±0.5. Zero
	 * comes first, so the centre ray is always tried first.
	 */
	private static final double[] AIM_OFFSETS = {0.0, -0.3, 0.3};

	/**
	 * Returns {@code true} if a block-raycast from the companion's eye toward
	 * {@code pos}'s center reaches {@code pos} without being blocked (within a
	 * small set of aim-offsets, since a single center-to-center ray can clip
	 * neighboring blocks it grazes). Does NOT check reach distance or look
	 * angle — this is only the "is something solid in the way" test.
	 */
	public static boolean hasClearPathTo(ServerLevel level, CompanionEntity mob, BlockPos pos) {
		// The ray starts from the centre of the companion's cell at eye height, not from its exact
		// position, so results don't change as it drifts within the cell.
		Vec3 eyePos = Vec3.atBottomCenterOf(mob.blockPosition()).add(0.0, mob.getEyeHeight(), 0.0);
		Vec3 center = Vec3.atCenterOf(pos);
		// Three values on each of three axes, minus the four horizontal diagonals, gives 3 × 5 =
		// 15 rays at most. The loop returns on the first ray that gets through.
		for (double dy : AIM_OFFSETS) {
			for (double dx : AIM_OFFSETS) {
				for (double dz : AIM_OFFSETS) {
					// Skip the diagonal corner offsets in the horizontal plane.
					if (dx == 0.0 || dz == 0.0) {
						Vec3 target = center.add(dx, dy, dz);
						BlockHitResult hit = level.clip(new ClipContext(eyePos, target, ClipContext.Block.COLLIDER,
								ClipContext.Fluid.NONE, mob));
						// A miss, or a hit on the target block itself, counts as clear. A hit on
						// any other block only rules out this one offset.
						if (hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(pos)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * One horizontal step of breaking the first obstruction in front of the
	 * companion along {@code facing}: the head-level block first, then the
	 * feet-level block.
	 */
	static StepResult tryBreakHorizontal(ServerLevel level, CompanionEntity mob, Direction facing) {
		BlockPos feetFront = mob.blockPosition().relative(facing);
		BlockPos headFront = feetFront.above();
		if (isBreakable(level, mob, headFront)) {
			return breakForCaller(level, mob, headFront);
		}
		if (isBreakable(level, mob, feetFront)) {
			return breakForCaller(level, mob, feetFront);
		}
		return StepResult.NONE;
	}

	/**
	 * Shared tail of the break helpers: ensures the right tool for {@code pos}'s
	 * block is equipped. Returns {@link StepResult#MISSING_TOOL} if none could be
	 * equipped, otherwise {@link StepResult#BROKE} so the caller holds and
	 * mines.
	 */
	private static StepResult breakForCaller(ServerLevel level, CompanionEntity mob, BlockPos pos) {
		// BROKE here does not mean the block is gone. It only means a suitable tool is in hand and
		// the caller does the mining.
		if (!ToolRequirementHelper.ensureToolEquipped(mob, level.getBlockState(pos))) {
			return StepResult.MISSING_TOOL;
		}
		return StepResult.BROKE;
	}

	/**
	 * True when the block at {@code feetFront} (feet level) and the block above
	 * it (head level) are both air and the block directly under
	 * {@code feetFront} is solid and not lava.
	 */
	static boolean isWalkableForward(LevelReader level, BlockPos feetFront) {
		// Air is required, not just passability, so plants or fluid in either cell make the step
		// unwalkable.
		if (!level.getBlockState(feetFront).isAir() || !level.getBlockState(feetFront.above()).isAir()) {
			return false;
		}
		BlockPos support = feetFront.below();
		return isSolidFloor(level, support) && !isLava(level, support);
	}

	/**
	 * Bridges a single-block horizontal gap by placing companion-inventory junk
	 * under the cell in front of the companion along {@code facing}.
	 */
	public static StepResult tryBridgeHorizontalGap(ServerLevel level, CompanionEntity mob, Direction facing) {
		return tryBridgeHorizontalGap(level, mob, mob.blockPosition().relative(facing));
	}

	/**
	 * Variant of {@link #tryBridgeHorizontalGap(ServerLevel, CompanionEntity, Direction)}
	 * for a pre-resolved {@code feetFront} cell. Returns {@link StepResult#BROKE}
	 * when a block was placed under it, {@link StepResult#NONE} otherwise (cell or
	 * head cell not air, floor already solid, lava involved, or no junk block).
	 */
	public static StepResult tryBridgeHorizontalGap(ServerLevel level, CompanionEntity mob, BlockPos feetFront) {
		if (!level.getBlockState(feetFront).isAir()) {
			return StepResult.NONE;
		}
		if (!level.getBlockState(feetFront.above()).isAir()) {
			return StepResult.NONE;
		}
		BlockPos support = feetFront.below();
		// Bridge only over genuinely empty space, never over lava.
		if (isSolidFloor(level, support) || isLava(level, support)) {
			return StepResult.NONE;
		}
		if (isLava(level, support) || isLava(level, feetFront)) {
			return StepResult.NONE;
		}
		ItemStack junk = findJunkBlockStack(mob);
		if (junk.isEmpty()) {
			return StepResult.NONE;
		}
		// The cast holds because the stack is non-empty here, and findJunkBlockStack only returns
		// EMPTY or a stack whose item is a BlockItem.
		level.setBlockAndUpdate(support, ((BlockItem) junk.getItem()).getBlock().defaultBlockState());
		// Shrinking the returned inventory stack is what consumes the block. No item is taken out
		// through the container.
		junk.shrink(1);
		return StepResult.BROKE;
	}

	/**
	 * The next block to break to advance a descending staircase one step along
	 * {@code facing}: first the clearance cell in front, then the new feet cell
	 * one below it. Returns {@code null} when lava is at the tread or new feet
	 * cell, when no footing under the tread can be ensured, or when nothing
	 * breakable is left to clear.
	 */
	@Nullable
	static BlockPos nextDescentStaircaseBreakTarget(ServerLevel level, CompanionEntity mob, Direction facing) {
		BlockPos origin = mob.blockPosition();
		// If origin is at y = 64, clearance is at 64, newFeet at 63 and treadSupport at 62, all
		// one cell along facing.
		BlockPos treadSupport = origin.relative(facing).below().below();
		BlockPos newFeet = origin.relative(facing).below();
		BlockPos clearance = origin.relative(facing);
		// Lava at the tread support or new feet cell aborts the step.
		if (isLava(level, treadSupport) || isLava(level, newFeet)) {
			return null;
		}
		// This may place a junk block even when no break target is then returned, so calling it
		// has a side effect regardless of the result.
		if (!ensureFooting(level, mob, treadSupport)) {
			return null;
		}
		if (isBreakable(level, mob, clearance)) {
			return clearance;
		}
		// Unbreakable solid clearance: nothing to break here.
		if (!level.getBlockState(clearance).isAir()) {
			return null;
		}
		if (isBreakable(level, mob, newFeet)) {
			return newFeet;
		}
		if (!level.getBlockState(newFeet).isAir()) {
			return null;
		}
		return null;
	}

	/**
	 * Reports the first breakable block in the column directly overhead
	 * ({@code mob.blockPosition().above()}, then one further step up) for the
	 * caller to break, one block per call like {@link #tryBreakHorizontal}.
	 * Stops with {@link StepResult#NONE} at the first non-air block that isn't
	 * breakable.
	 */
	static StepResult tryBreakOverhead(ServerLevel level, CompanionEntity mob) {
		BlockPos above1 = mob.blockPosition().above();
		if (isBreakable(level, mob, above1)) {
			return breakForCaller(level, mob, above1);
		}
		if (!level.getBlockState(above1).isAir()) {
			return StepResult.NONE;
		}
		BlockPos above2 = above1.above();
		if (isBreakable(level, mob, above2)) {
			return breakForCaller(level, mob, above2);
		}
		if (!level.getBlockState(above2).isAir()) {
			return StepResult.NONE;
		}
		return StepResult.NONE;
	}

	/**
	 * The overhead break target: the block above the companion's head cell if
	 * breakable, otherwise the one above that.
	 */
	static BlockPos overheadBreakTarget(ServerLevel level, CompanionEntity mob) {
		// The second cell is returned without any check. It matches tryBreakOverhead's choice only
		// when that call returned BROKE.
		BlockPos above1 = mob.blockPosition().above();
		if (isBreakable(level, mob, above1)) {
			return above1;
		}
		return above1.above();
	}

	/**
	 * Ensures {@code pos} has something solid to stand on, placing
	 * companion-inventory junk if it is currently air. Refuses (returns
	 * false) when the cell is occupied by a non-solid block.
	 */
	static boolean ensureFooting(ServerLevel level, CompanionEntity mob, BlockPos pos) {
		if (isSolidFloor(level, pos)) {
			return true;
		}
		if (!level.getBlockState(pos).isAir()) {
			return false;
		}
		ItemStack junk = findJunkBlockStack(mob);
		if (junk.isEmpty()) {
			return false;
		}
		level.setBlockAndUpdate(pos, ((BlockItem) junk.getItem()).getBlock().defaultBlockState());
		junk.shrink(1);
		return true;
	}

	/** Pushes the companion horizontally along {@code facing} and turns it to face that way. */
	static void applyDescend(CompanionEntity mob, Direction facing, double horizontalPush) {
		applyFacingPush(mob, facing, horizontalPush);
	}

	/**
	 * Snaps the companion to the center of the cell it stands in. Horizontal
	 * velocity is zeroed, and yaw is left as-is.
	 */
	static void centerInColumn(CompanionEntity mob) {
		BlockPos column = mob.blockPosition();
		Vec3 motion = mob.getDeltaMovement();
		// blockPosition floors coordinates, so x = -2.7 lies in column -3 and snaps to -2.5. Y is
		// kept.
		mob.setPos(column.getX() + 0.5, mob.getY(), column.getZ() + 0.5);
		mob.setDeltaMovement(0, motion.y, 0);
	}

	private static void applyFacingPush(CompanionEntity mob, Direction facing, double horizontalPush) {
		Vec3 motion = mob.getDeltaMovement();
		// Horizontal velocity is replaced, not added to. Direction steps are -1, 0 or 1, so the
		// speed along the axis equals horizontalPush.
		mob.setDeltaMovement(
				facing.getStepX() * horizontalPush,
				motion.y,
				facing.getStepZ() * horizontalPush
		);
		mob.setYRot(facing.toYRot());
		// The previous and body/head yaws are set too, so the turn is immediate instead of being
		// interpolated from the old heading.
		mob.yRotO = mob.getYRot();
		mob.yBodyRot = mob.getYRot();
		mob.yHeadRot = mob.getYRot();
	}

	/**
	 * Utility blocks a companion should never consume as temporary
	 * terrain-shaping filler.
	 */
	private static final Set<Block> NON_SCAFFOLD_UTILITY_BLOCKS = Set.of(
			Blocks.CRAFTING_TABLE,
			Blocks.CARTOGRAPHY_TABLE,
			Blocks.FLETCHING_TABLE,
			Blocks.SMITHING_TABLE,
			Blocks.LOOM,
			Blocks.GRINDSTONE,
			Blocks.STONECUTTER,
			Blocks.ANVIL,
			Blocks.CHIPPED_ANVIL,
			Blocks.DAMAGED_ANVIL
	);

	/**
	 * Returns the first qualifying stack in slot order, or ItemStack.EMPTY if none qualifies.
	 * Callers shrink the returned stack to consume from the inventory.
	 */
	public static ItemStack findJunkBlockStack(CompanionEntity companion) {
		SimpleContainer inventory = companion.getInventory();
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			ItemStack stack = inventory.getItem(i);
			if (!stack.isEmpty() && stack.getItem() instanceof BlockItem blockItem) {
				Block block = blockItem.getBlock();

				// Keep mining-target blocks available for miner/farmer/crafter goals.
				if (companion.isMiningTargetBlock(block) || companion.isTargetItem(stack.getItem())) {
					continue;
				}

				// Avoid falling blocks, block entities and persistent utility blocks that
				// should never be consumed by temporary pathfinding shaping.
				if (block instanceof FallingBlock
						|| block instanceof EntityBlock
						|| NON_SCAFFOLD_UTILITY_BLOCKS.contains(block)
						|| block == Blocks.CHEST
						|| block == Blocks.TRAPPED_CHEST
						|| block == Blocks.BARREL
						|| block == Blocks.ENDER_CHEST) {
					continue;
				}

				BlockState state = block.defaultBlockState();
				// Ore blocks and ancient debris are kept as resources, not used as filler.
				if (state.is(Tags.Blocks.ORES) || block == Blocks.ANCIENT_DEBRIS) {
					continue;
				}

				// Only blocks whose default state has a full-cube collision shape qualify. The
				// shape is read without a world because only the default state is placed.
				if (Block.isShapeFullBlock(state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO))) {
					return stack;
				}
			}
		}
		return ItemStack.EMPTY;
	}

	@Nullable
	public static BlockPos tryPillarUp(ServerLevel level, CompanionEntity mob) {
		ItemStack junk = findJunkBlockStack(mob);
		if (junk.isEmpty()) {
			return null;
		}

		BlockPos feet = mob.blockPosition();
		// After the block is placed at the feet, the companion occupies the two cells above, so
		// both must be free first.
		if (!isPassable(level, feet.above()) || !isPassable(level, feet.above(2))) {
			return null;
		}

		level.setBlockAndUpdate(feet, ((BlockItem) junk.getItem()).getBlock().defaultBlockState());
		junk.shrink(1);
		// The companion is lifted one block onto the new block's top face and centred on it, so it
		// does not end up inside the block.
		mob.setPos(feet.getX() + 0.5, feet.getY() + 1.0, feet.getZ() + 0.5);
		mob.getJumpControl().jump();

		// An immutable copy is returned so callers can keep the position.
		return feet.immutable();
	}

	/**
	 * Fixed-column vertical variant: pillars up in-place at the companion's
	 * current position (no sidestepping).
	 */
	@Nullable
	static BlockPos tryVerticalPillarStep(ServerLevel level, CompanionEntity mob) {
		return tryPillarUpAt(level, mob, mob.blockPosition());
	}

	/**
	 * Places a junk-block pillar at {@code origin} (instead of the companion's own
	 * feet) and jumps the companion up onto it.
	 */
	@Nullable
	public static BlockPos tryPillarUpAt(ServerLevel level, CompanionEntity mob, BlockPos origin) {
		return tryPillarUpAtDiagnostic(level, mob, origin).placed();
	}

	public enum PillarFailureReason {
		NONE,
		HEAD_BLOCKED,
		ALREADY_FLOOR,
		NO_JUNK_BLOCK
	}

	/**
	 * placed is non-null exactly when failureReason is NONE.
	 */
	public record PillarUpAttempt(@Nullable BlockPos placed, PillarFailureReason failureReason) {
	}

	/**
	 * Attempts to pillar upward at {@code origin} and returns both the placed
	 * position (if any) and the reason for non-placement.
	 */
	public static PillarUpAttempt tryPillarUpAtDiagnostic(ServerLevel level, CompanionEntity mob, BlockPos origin) {
		BlockPos above = origin.above();
		// Checks run in this order: head room, then existing floor, then junk. The first failure
		// is the reason reported, and the inventory is only scanned if both space checks pass.
		if (!isPassable(level, above) || !isPassable(level, above.above())) {
			return new PillarUpAttempt(null, PillarFailureReason.HEAD_BLOCKED);
		}
		if (isSolidFloor(level, origin)) {
			return new PillarUpAttempt(null, PillarFailureReason.ALREADY_FLOOR);
		}

		ItemStack junk = findJunkBlockStack(mob);
		if (junk.isEmpty()) {
			return new PillarUpAttempt(null, PillarFailureReason.NO_JUNK_BLOCK);
		}

		level.setBlockAndUpdate(origin, ((BlockItem) junk.getItem()).getBlock().defaultBlockState());
		junk.shrink(1);
		mob.setPos(origin.getX() + 0.5, origin.getY() + 1.0, origin.getZ() + 0.5);
		mob.getJumpControl().jump();
		return new PillarUpAttempt(origin.immutable(), PillarFailureReason.NONE);
	}

	/**
	 * Probes up to three cells in each horizontal direction for a passable
	 * two-high opening and picks the direction with the fewest blocked cells
	 * before it, or {@code null} if no direction reaches one.
	 */
	@Nullable
	public static Direction cheapestEscapeDirection(ServerLevel level, CompanionEntity mob) {
		BlockPos feet = mob.blockPosition();
		Direction best = null;
		int bestCost = Integer.MAX_VALUE;

		for (Direction facing : Direction.Plane.HORIZONTAL) {
			int cost = 0;
			boolean reachedOpen = false;
			// Cost counts the blocked cells before the first two-high opening. An opening at
			// distance 1 costs 0, and one at distance 3 costs 2.
			for (int distance = 1; distance <= 3; distance++) {
				BlockPos probe = feet.relative(facing, distance);
				if (isPassable(level, probe) && isPassable(level, probe.above())) {
					reachedOpen = true;
					break;
				}
				cost++;
			}

			// A direction with no opening within three cells is never chosen. The strict
			// comparison keeps the earliest direction in Plane.HORIZONTAL order on ties.
			if (reachedOpen && cost < bestCost) {
				bestCost = cost;
				best = facing;
			}
		}
		return best;
	}

}
