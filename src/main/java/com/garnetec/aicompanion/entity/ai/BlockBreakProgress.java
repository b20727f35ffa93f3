/*
 * Breaks one target block over many ticks, as a player would, by accumulating a progress value
 * from 0 to 1 and showing crack stages. Each tick call rechecks the block from scratch (air,
 * protection, fire, adjacent fire, tool) before it adds any progress. Every terminal result clears
 * the crack overlay and resets pos, progress and the tick counter, so the next call starts fresh.
 * Passing a different targetPos mid-way restarts progress at zero. When the block breaks, only the
 * item drops that newly appeared around it are moved into the mob's inventory.
 */
package com.garnetec.aicompanion.entity.ai;

import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.protection.ProtectionAreaManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * 1 ブロックずつ destroyBlockProgress を累積して壊す状態機械。
 *
 * <p>呼び出し側の流れ: 毎 tick {@link #tick} を呼び、戻り値で分岐する。
 * BROKEN / MISSING_TOOL / STALLED 受領時は内部状態（pos / progress / ticksOnCurrentBlock）が
 * 初期化済み。途中で座標ターゲットが外れた場合は呼び出し側から {@link #reset} を呼ぶ。</p>
 */
public final class BlockBreakProgress {

    /** 1 ブロックあたりのスタック判定上限。これを超えたら STALLED を返す。 */
    private static final int MAX_TICKS_PER_BLOCK = 600;

    // true なら破壊対象に隣接火が存在する間は STALLED 扱い
    private final boolean protectFireAdjacent;

    /**
     * The block currently being cracked, or null between targets. clearCrackOverlay also uses it
     * to know which overlay to remove.
     */
    @Nullable private BlockPos pos;
    /**
     * Accumulated break fraction. The block is destroyed on the tick it reaches 1.
     */
    private float progress;
    /**
     * Unfinished ticks spent on pos. When it reaches 600 the block is abandoned with STALLED.
     */
    private int ticksOnCurrentBlock;

    public enum Result {
        /** 累積継続中。 */
        IN_PROGRESS,
        /** 壊し切った（空気化済み）。 */
        BROKEN,
        /** 必要ツールが無く進捗ゼロのまま。 */
        MISSING_TOOL,
        /** 安全上の理由で破壊断念 or 同一ブロックへのスタック上限到達。 */
        STALLED
    }

    public BlockBreakProgress() {
        this(false);
    }

    public BlockBreakProgress(boolean protectFireAdjacent) {
        this.protectFireAdjacent = protectFireAdjacent;
    }

    /** 対象座標に向けて破壊を 1 tick 進める。 */
    public Result tick(ServerLevel level, CompanionEntity mob, BlockPos targetPos) {
        BlockState state = level.getBlockState(targetPos);

        // 既に空気化（誰かが壊した / 重力ブロックが落下した等）
        if (state.isAir()) {
            // The overlay is cleared before reset because clearCrackOverlay needs the old pos,
            // which reset sets to null.
            clearCrackOverlay(level, mob);
            reset();
            return Result.BROKEN;
        }

        // Protection is checked on every tick, so a block that becomes protected mid-break is
        // abandoned at once.
        if (ProtectionAreaManager.isProtected(level, targetPos)) {
            clearCrackOverlay(level, mob);
            reset();
            return Result.STALLED;
        }

        // ターゲットが炎ブロックなら destroyBlockProgress を回さず即時消火。
        if (state.is(BlockTags.FIRE)) {
            // The arm swings only after the previous swing animation has finished, so the
            // animation is not restarted every tick.
            if (mob.getAttackAnim(1f) <= 0F) {
                mob.swing(InteractionHand.MAIN_HAND);
            }
            level.levelEvent(null, 1009, targetPos, 0);
            // Fire is handled before the tool check, so it is put out even when no tool is
            // available, and it leaves no drops.
            level.removeBlock(targetPos, false);
            clearCrackOverlay(level, mob);
            reset();
            return Result.BROKEN;
        }

        // 隣接に火が残っている間は破壊しない。
        if (protectFireAdjacent && hasAdjacentFire(level, targetPos)) {
            clearCrackOverlay(level, mob);
            reset();
            return Result.STALLED;
        }

        // 必要ツールを自動装備。インベントリにも無ければ MISSING_TOOL を返す
        if (!ToolRequirementHelper.ensureToolEquipped(mob, state)) {
            clearCrackOverlay(level, mob);
            reset();
            return Result.MISSING_TOOL;
        }

        // 破壊中であることを mob 側に通知する。
        mob.markBreakingHold();

        // A new target, or the first call after reset when pos is null, restarts both progress and
        // the stall counter.
        if (!targetPos.equals(pos)) {
            pos = targetPos.immutable();
            progress = 0f;
            ticksOnCurrentBlock = 0;
        }

        if (mob.getAttackAnim(1f) <= 0F) {
            mob.swing(InteractionHand.MAIN_HAND);
        }

        // For example, a rate of 0.05 per tick reaches 1 after 20 ticks.
        progress += MiningSpeedHelper.getDestroyProgressPerTick(mob, state, targetPos);

        // destroyBlockProgress は 0..9（それ以外は cancellation）
        int visual = Math.min(9, (int) (progress * 10f));
        // Progress 0.37 shows stage 3. A value of 1.2 would give 12, which is capped at 9.
        level.destroyBlockProgress(mob.getId(), targetPos, visual);

        if (progress >= 1f) {
            // destroyBlock の前後で周辺 ItemEntity の UUID を set 差分で同定し、破壊で出現した
            // 新規 drop のみを mob inventory へ即座に拾う (既存 drop は触らない)。
            AABB dropSearchBox = new AABB(targetPos).inflate(1.0);
            // The box is the target block grown by one block on every side, a 3×3×3 area. Item
            // entity IDs are snapshotted before the break so older drops can be excluded
            // afterwards.
            Set<UUID> preExistingDropIds = collectItemEntityIds(level, dropSearchBox);
            // Drops are enabled here, and the mob is passed as the breaking entity.
            level.destroyBlock(targetPos, true, mob, 512);
            absorbFreshDrops(level, mob, dropSearchBox, preExistingDropIds);
            clearCrackOverlay(level, mob);
            reset();
            return Result.BROKEN;
        }

        // The counter only advances on ticks that did not finish the block.
        ticksOnCurrentBlock++;
        if (ticksOnCurrentBlock >= MAX_TICKS_PER_BLOCK) {
            clearCrackOverlay(level, mob);
            reset();
            return Result.STALLED;
        }

        return Result.IN_PROGRESS;
    }

    private static boolean hasAdjacentFire(ServerLevel level, BlockPos pos) {
        // All six faces are checked, including above and below.
        for (Direction d : Direction.values()) {
            if (level.getBlockState(pos.relative(d)).is(BlockTags.FIRE)) return true;
        }
        return false;
    }

    /** 特定 box 内の ItemEntity UUID を set にして返す。destroyBlock 前の pre-scan 用。 */
    private Set<UUID> collectItemEntityIds(ServerLevel level, AABB box) {
        Set<UUID> ids = new HashSet<>();
        for (ItemEntity itemEntity : level.getEntitiesOfClass(ItemEntity.class, box)) {
            ids.add(itemEntity.getUUID());
        }
        return ids;
    }

    /**
     * destroyBlock 直後に周辺 box を再 scan し、pre-snapshot に含まれない新規 ItemEntity のみ
     * mob inventory へ吸い込む。既存の ItemEntity には触らない。
     */
    private void absorbFreshDrops(ServerLevel level, CompanionEntity mob, AABB box, Set<UUID> preExistingDropIds) {
        // Any item entity whose UUID was not in the snapshot counts as fresh, whatever produced
        // it.
        List<ItemEntity> nearby = level.getEntitiesOfClass(ItemEntity.class, box,
                itemEntity -> !preExistingDropIds.contains(itemEntity.getUUID()));
        for (ItemEntity itemEntity : nearby) {
            ItemStack stack = itemEntity.getItem();
            // A copy is offered to the inventory, so the entity's own stack shrinks only by what
            // fit. For example, 5 items with room for 3 leave a remainder of 2, so 3 are absorbed
            // and the entity keeps 2.
            ItemStack remainder = mob.getInventory().addItem(stack.copy());
            int absorbedCount = stack.getCount() - remainder.getCount();
            if (absorbedCount <= 0) continue; // 満杯で丸ごと残ったものは拾わずそのまま残す
            stack.shrink(absorbedCount);
            if (stack.isEmpty()) {
                itemEntity.discard();
            }
        }
    }

    private void clearCrackOverlay(ServerLevel level, CompanionEntity mob) {
        if (pos != null) {
            // Stage -1 removes the crack that is keyed by this mob's id. Nothing is sent when pos
            // is null.
            level.destroyBlockProgress(mob.getId(), pos, -1);
        }
    }

    /** 内部状態のみリセットする（ひび表示はクリアしない）。 */
    public void reset() {
        // A caller that stops mid-break and uses only this method leaves the last crack stage
        // visible. abort also clears the overlay.
        pos = null;
        progress = 0f;
        ticksOnCurrentBlock = 0;
    }

    /** 外部から強制中断する。ひび表示のクリアと内部状態リセットを行う。 */
    public void abort(ServerLevel level, CompanionEntity mob) {
        clearCrackOverlay(level, mob);
        reset();
    }
}
