/*
 * Decides, on each call, whether the companion should light a dark spot with one torch from its
 * own inventory, and places it if so. tryPlace runs its checks in a fixed order: brightness at the
 * feet, torch count, any torch in the surrounding cube, then a placeable cell. A torch is consumed
 * only after a cell has been found, so an IDLE or BLOCKED result from a check leaves the inventory
 * unchanged. The class keeps no state of its own; the returned Result tells the caller which
 * cooldown to apply.
 */
package com.garnetec.aicompanion.entity.ai;

import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.ai.debug.AutoTorchLog;
import com.garnetec.aicompanion.entity.ai.procure.InventoryCrafting;
import com.garnetec.aicompanion.protection.ProtectionAreaManager;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 暗所での自動松明設置を担う。
 *
 * <p>発火条件: {@code getMaxLocalRawBrightness(feet) < 8}、インベントリに松明を所持、
 * 近接範囲に既存の松明が無いこと。</p>
 *
 * <p>設置 cell: 足元位置 → 水平 4 方向の優先順。{@code ProtectionAreaManager.isProtected(cell / cell 下)} で除外し、
 * 置換可能・流体無し・{@code Blocks.TORCH.canSurvive(level, cell)} を満たす cell を選ぶ。</p>
 */
public final class AutoTorchHelper {

    /** 成功 (torch 設置) 後の再発火抑止 tick。 */
    public static final int PLACE_COOLDOWN_TICKS = 60;
    /** blocked (範囲内 torch / 設置可 cell 未発見) 時の再判定間隔。 */
    public static final int BLOCKED_COOLDOWN_TICKS = 60;

    /** 足元の明るさがこれ未満なら暗所とみなす。 */
    private static final int DARK_THRESHOLD = 8;
    /** 範囲内に既存 TORCH / WALL_TORCH があれば新設置しない (5×5×5 立方体)。 */
    private static final int NEARBY_TORCH_RADIUS = 2;

    /**
     * Only BLOCKED and PLACED are logged. IDLE returns silently, including the case where a cell
     * was chosen but consuming the torch failed.
     */
    public enum Result {
        /** 1 本設置。caller は cooldown を PLACE_COOLDOWN_TICKS で立てる。 */
        PLACED,
        /** 明るい / 松明を所持していない / 松明の消費に失敗。 */
        IDLE,
        /** 暗所で松明も所持しているが設置できず (範囲内に既存 torch / 設置可 cell 無し)。 */
        BLOCKED
    }

    private AutoTorchHelper() {}

    /**
     * mob の feet 位置に対し暗所自動設置を試みる。
     */
    public static Result tryPlace(CompanionEntity mob, ServerLevel level) {
        // The block containing the mob's feet is used both for the brightness test and as the
        // centre of the search.
        BlockPos feet = mob.blockPosition();

        // Light 7 or lower counts as dark. A reading of 7 proceeds, while 8 returns IDLE before
        // the inventory is read at all.
        if (level.getMaxLocalRawBrightness(feet) >= DARK_THRESHOLD) {
            return Result.IDLE;
        }

        SimpleContainer inv = mob.getInventory();

        // The cheap count check runs before the 125-block scan, so a companion without torches
        // never scans.
        if (InventoryCrafting.count(inv, Items.TORCH) <= 0) return Result.IDLE;
        if (hasTorchNearby(level, feet)) {
            AutoTorchLog.logBlocked(mob, feet, AutoTorchLog.Reason.TORCH_NEARBY);
            return Result.BLOCKED;
        }

        BlockPos cell = findTorchCell(level, feet);
        if (cell == null) {
            AutoTorchLog.logBlocked(mob, feet, AutoTorchLog.Reason.NO_VALID_CELL);
            return Result.BLOCKED;
        }

        // インベントリから直接 1 本消費する。
        if (!InventoryCrafting.consumeItem(inv, Items.TORCH, 1)) return Result.IDLE;

        // Placement comes only after the search and the consume have succeeded. The standing torch
        // is placed here, the same state that isPlaceable tested with canSurvive.
        level.setBlockAndUpdate(cell, Blocks.TORCH.defaultBlockState());

        // Brightness is read again after placement, so the log records the light level the new
        // torch gives at the feet.
        AutoTorchLog.logPlaced(mob, cell, level.getMaxLocalRawBrightness(feet));
        return Result.PLACED;
    }

    /** 設置可 cell を feet → 水平 4 方向の優先順で探す。 */
    @Nullable
    private static BlockPos findTorchCell(ServerLevel level, BlockPos feet) {
        // The feet cell is tried first, then the four horizontal neighbours in the iteration order
        // of Direction.Plane.HORIZONTAL. The first match wins.
        if (isPlaceable(level, feet)) return feet.immutable();
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos pos = feet.relative(dir);
            if (isPlaceable(level, pos)) return pos.immutable();
        }
        return null;
    }

    private static boolean isPlaceable(ServerLevel level, BlockPos pos) {
        // Both the cell and the block beneath it must lie outside protected areas, because a
        // standing torch rests on the block below.
        if (ProtectionAreaManager.isProtected(level, pos) || ProtectionAreaManager.isProtected(level, pos.below())) return false;
        BlockState state = level.getBlockState(pos);
        // Only replaceable states such as air pass; a solid block in the cell rejects it.
        if (!state.canBeReplaced()) return false;
        // Any fluid rejects the cell, even when the block itself is replaceable.
        if (!level.getFluidState(pos).isEmpty()) return false;
        // A standing torch must be supported from below, so a cell above air fails here.
        return Blocks.TORCH.defaultBlockState().canSurvive(level, pos);
    }

    /** 近接 5×5×5 以内に TORCH / WALL_TORCH があるか。 */
    private static boolean hasTorchNearby(ServerLevel level, BlockPos center) {
        // betweenClosed is inclusive at both corners, so radius 2 covers 5×5×5 = 125 positions
        // centred on the feet.
        for (BlockPos p : BlockPos.betweenClosed(
                center.offset(-NEARBY_TORCH_RADIUS, -NEARBY_TORCH_RADIUS, -NEARBY_TORCH_RADIUS),
                center.offset(NEARBY_TORCH_RADIUS, NEARBY_TORCH_RADIUS, NEARBY_TORCH_RADIUS))) {
            BlockState state = level.getBlockState(p);
            // Both standing and wall torches count. Other light sources do not stop placement.
            if (state.is(Blocks.TORCH) || state.is(Blocks.WALL_TORCH)) return true;
        }
        return false;
    }
}
