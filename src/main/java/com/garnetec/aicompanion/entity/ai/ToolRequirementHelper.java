/*
 * Manages the companion's tool for mining a block, and handles what happens when it has none.
 * ensureToolEquipped first checks the main hand and then the inventory, moving a matching tool
 * into the main hand. If none is found, it records the target block state on the mob as pending.
 * abandonWorkForMissingTool then tries to start procurement from that pending state. If
 * procurement cannot start, it tells the owner, logs the outcome and stops work mode.
 * reallyAbandon and notifyProcurementSucceeded report a finished procurement by turning its
 * outcome into an owner message through messageFor.
 */
package com.garnetec.aicompanion.entity.ai;

import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.ai.debug.ProcurementLog;
import com.garnetec.aicompanion.protection.ProtectionAreaSavedData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 作業に必要な道具の確保と、その失敗時の
 * フォールバック（調達要求 → 中断）を担うヘルパー。
 */
final class ToolRequirementHelper {
    private ToolRequirementHelper() {}

    /**
     * 対象ブロックに必要な道具を満たせる（必要なら主手へ装備する）なら保留中のブロック状態を消して true。
     * 満たせなければ対象ブロック状態を保留として記録し false。
     */
    static boolean ensureToolEquipped(final CompanionEntity mob, final BlockState blockState) {
        // Success clears the pending state so it does not linger. On failure the block state is
        // kept, because tryBeginProcurement refuses to start without it.
        if (hasOrEquipsCorrectTool(mob, blockState)) {
            mob.clearPendingToolBlockState();
            return true;
        }
        mob.setPendingToolBlockState(blockState);
        return false;
    }

    /**
     * 道具要求に応えられる状態か。
     * - 道具要件のないブロックは素手で問題ないが、所持中に
     *   より速く掘れる DiggerItem があれば主手に装備してから true。
     * - 要件があるなら主手/インベ内のツールを確認し、対応ツールを主手に装備済みなら true。
     *   未所持なら false。
     */
    private static boolean hasOrEquipsCorrectTool(final CompanionEntity mob, final BlockState blockState) {
        // Blocks that need no tool always count as satisfied. The only change is an optional swap
        // to a faster digger, so this path never leads to procurement.
        if (!blockState.requiresCorrectToolForDrops()) {
            equipFasterDiggerToolIfAvailable(mob, blockState);
            return true;
        }
        final ItemStack mainHand = mob.getMainHandItem();
        // The main hand is checked first, so a correct tool already held avoids any inventory
        // swap.
        if (mainHand.isCorrectToolForDrops(blockState)) {
            return true;
        }
        final SimpleContainer inv = mob.getInventory();
        // The first matching slot wins, even if a later slot holds a better tool.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            final ItemStack candidate = inv.getItem(i);
            if (!candidate.isEmpty() && candidate.isCorrectToolForDrops(blockState)) {
                // The old hand is copied before the main hand is replaced. The candidate then
                // takes its slot, so the swap neither loses nor duplicates an item.
                final ItemStack oldMainHand = mainHand.copy();
                mob.setItemSlot(EquipmentSlot.MAINHAND, candidate.copy());
                inv.setItem(i, oldMainHand);
                return true;
            }
        }
        return false;
    }

    /**
     * 対象ブロックへの採掘速度が現在の主手（空なら 1.0 を基準）より高い {@link DiggerItem} が
     * インベントリにあれば、最も速いものを主手に装備する。元の主手はその枠へ戻すので消失はさせない。
     */
    private static void equipFasterDiggerToolIfAvailable(final CompanionEntity mob, final BlockState blockState) {
        final ItemStack mainHand = mob.getMainHandItem();
        // An empty hand is measured as 1.0. For example, with an empty hand and diggers of speed
        // 4.0 in slot 3 and 6.0 in slot 5, best rises to 4.0 and then to 6.0, and bestSlot ends at
        // 5.
        float best = mainHand.isEmpty() ? 1.0F : mainHand.getDestroySpeed(blockState);
        int bestSlot = -1;
        final SimpleContainer inv = mob.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            final ItemStack candidate = inv.getItem(i);
            // Only DiggerItem stacks are candidates, so other items are ignored whatever their
            // speed.
            if (candidate.isEmpty() || !(candidate.getItem() instanceof DiggerItem)) {
                continue;
            }
            final float speed = candidate.getDestroySpeed(blockState);
            // The comparison is strict, so on a tie the current hand or the earlier slot is kept.
            if (speed > best) {
                best = speed;
                bestSlot = i;
            }
        }
        // If nothing beats the current hand, the hand is left untouched.
        if (bestSlot < 0) {
            return;
        }
        final ItemStack oldMainHand = mainHand.copy();
        mob.setItemSlot(EquipmentSlot.MAINHAND, inv.getItem(bestSlot).copy());
        inv.setItem(bestSlot, oldMainHand);
    }

    /**
     * 作業用の道具が無いときの対処。調達を始められるなら調達へ委譲する（{@link #tryBeginProcurement}）。
     * 始められなければ飼い主へ通知し、作業を中断する。
     */
    static void abandonWorkForMissingTool(final CompanionEntity mob) {
        // During active procurement, this returns without messaging the owner, clearing state or
        // stopping work.
        if (mob.isProcurementActive()) {
            return; // 既に調達中。中断メッセージも抑制。
        }
        // This only succeeds when ensureToolEquipped has already stored a pending block state.
        if (tryBeginProcurement(mob)) {
            return; // 要求に切替えた。中断メッセージは出さない。
        }
        final LivingEntity owner = mob.getOwner();
        if (owner instanceof ServerPlayer serverPlayer) {
            serverPlayer.sendSystemMessage(mob.ownerChatComponent("作業に必要な道具がインベントリに無いため、作業を中断してあなたの元へ戻ります"));
        }
        // The fallback is logged as NO_PROTECTION_AREA tagged "no-procure-fallback", and only
        // while work mode is still on and the level is a ServerLevel.
        if (mob.isWorkModeActive() && mob.level() instanceof ServerLevel sl) {
            ProcurementLog.logOutcome(sl.getGameTime(), mob, ProcurementLog.Outcome.NO_PROTECTION_AREA, "no-procure-fallback");
        }
        // Pending state is cleared before stopping, so a later work session does not start from a
        // stale block requirement.
        mob.clearPendingToolBlockState();
        mob.stopWorkMode();
    }

    /**
     * 作業モード中かつ未調達で、保留中のブロック状態があり、確定済みの保護エリアが 1 つ以上あれば
     * 調達要求（{@link CompanionEntity#beginProcurement}）を始めて true。
     * それ以外は false を返し、呼び出し側が中断する。
     */
    private static boolean tryBeginProcurement(final CompanionEntity mob) {
        // Procurement is only started from active work and is never started twice.
        if (!mob.isWorkModeActive() || mob.isProcurementActive()) {
            return false;
        }
        final BlockState pending = mob.getPendingToolBlockState();
        if (pending == null) {
            return false;
        }
        if (mob.level() instanceof ServerLevel serverLevel) {
            // With no confirmed protection area this returns false, and the caller falls through
            // to abandoning work.
            if (ProtectionAreaSavedData.get(serverLevel).getConfirmedAreas().isEmpty()) {
                return false;
            }
            // Procurement is started before its request is logged, and the log records the pending
            // block state that triggered it.
            mob.beginProcurement();
            ProcurementLog.logRequest(serverLevel.getGameTime(), mob, pending);
            return true;
        }
        // On a non-server level, procurement is never started.
        return false;
    }

    /** 結果をログに残し、飼い主へ理由を通知して作業を中断する。 */
    static void reallyAbandon(final CompanionEntity mob, final ProcurementLog.Outcome outcome) {
        // The outcome is logged only on a ServerLevel, but the owner message, state clearing and
        // stop run in any case.
        if (mob.level() instanceof ServerLevel serverLevel) {
            ProcurementLog.logOutcome(serverLevel.getGameTime(), mob, outcome, "");
        }
        final LivingEntity owner = mob.getOwner();
        if (owner instanceof ServerPlayer serverPlayer) {
            serverPlayer.sendSystemMessage(mob.ownerChatComponent(messageFor(outcome)));
        }
        mob.clearPendingToolBlockState();
        mob.stopWorkMode();
    }

    /**
     * This switch expression over the enum has no default, so each Outcome constant needs its own
     * case or the switch no longer compiles.
     */
    private static String messageFor(final ProcurementLog.Outcome outcome) {
        return switch (outcome) {
            case NO_PROTECTION_AREA -> "[コンパニオン] 作業に必要な道具がインベントリに無く、保護エリアも未設定のため、作業を中断してあなたの元へ戻ります";
            case NO_CHEST_IN_AREA -> "[コンパニオン] 作業に必要な道具が無く、保護エリア内にチェストも見つからないため、作業を中断します";
            case NO_MATCHING_ITEM -> "[コンパニオン] 作業に必要な道具が保護エリアのチェストに見つからないため、作業を中断します";
            case CHEST_UNREACHABLE -> "[コンパニオン] 保護エリアのチェストまで辿り着けないため、作業を中断します";
            case TIMEOUT -> "[コンパニオン] 道具の調達に時間がかかりすぎたため、作業を中断します";
            case INVENTORY_FULL -> "[コンパニオン] インベントリに空きが無く道具を受け取れないため、作業を中断します";
            // All four resume outcomes share one message, which notifyProcurementSucceeded sends
            // when procurement succeeds.
            case RESUMED_FROM_CHEST, RESUMED_FROM_SELFCRAFT, RESUMED_FROM_CHEST_MATERIAL, RESUMED_FROM_IRON_SELFCRAFT -> "[コンパニオン] 道具が用意できました。作業を再開します";
            case SELFCRAFT_UNSUPPORTED_TIER -> "[コンパニオン] 鉄以上の道具が必要で自作できません";
            case SELFCRAFT_NO_LOG_SOURCE -> "[コンパニオン] 周囲に伐採できる原木が見つからず、道具を自作できません";
            case SELFCRAFT_NO_STONE_SOURCE -> "[コンパニオン] 周囲に採掘できる石が見つからず、道具を自作できません";
            case SELFCRAFT_COBBLE_MINING_FAILED -> "[コンパニオン] 石の採掘に失敗し、道具を自作できません";
            case SELFCRAFT_NO_TABLE_SPACE -> "[コンパニオン] 作業台を置ける場所が無く、道具を自作できません";
            case SELFCRAFT_NO_TABLE_MATERIAL -> "[コンパニオン] 作業台を作る材料が無く、道具を自作できません";
            case SELFCRAFT_CRAFT_FAILED -> "[コンパニオン] 道具のクラフトに失敗しました";
            case SELFCRAFT_TABLE_RECOVER_FAILED -> "[コンパニオン] 作業台を回収できず、その場に残しました";
            case FIXTURE_LEFT_BEHIND -> "[コンパニオン] 設置した設備を回収できず、その場に残しました";
            case STAGE3_NO_MATERIAL_IN_CHEST -> "[コンパニオン] 保護エリアのチェストに道具の材料が見つかりません";
            case STAGE3_CHEST_UNREACHABLE -> "[コンパニオン] 材料のあるチェストへ辿り着けません";
            case IRON_NO_ORE_SOURCE -> "[コンパニオン] 周囲に鉄鉱石が見つからず、鉄の道具を用意できません";
            case IRON_ORE_MINING_FAILED -> "[コンパニオン] 鉄鉱石の採掘に失敗し、鉄の道具を用意できません";
            case IRON_NO_STONE_PICKAXE -> "[コンパニオン] 鉄鉱石を掘る石のツルハシを用意できませんでした";
            case IRON_FURNACE_NO_SPACE -> "[コンパニオン] かまどを置ける場所が無く、鉄の道具を用意できません";
            case IRON_FURNACE_NO_MATERIAL -> "[コンパニオン] かまどを作る材料が無く、鉄の道具を用意できません";
            case IRON_NO_FURNACE_STONE_SOURCE -> "[コンパニオン] 周囲にかまどの材料になる石が見つからず、鉄の道具を用意できません";
            case IRON_FURNACE_COBBLE_MINING_FAILED -> "[コンパニオン] かまどの材料にする石の採掘に失敗し、鉄の道具を用意できません";
            case IRON_NO_FUEL -> "[コンパニオン] 製錬用の燃料が無く、鉄の道具を用意できません";
            case IRON_SMELT_FAILED -> "[コンパニオン] 鉄の製錬に失敗しました";
            case IRON_NO_STICK_SOURCE -> "[コンパニオン] 棒の材料が無く、鉄の道具を作れません";
            case IRON_CRAFT_FAILED -> "[コンパニオン] 鉄の道具のクラフトに失敗しました";
            case IRON_FURNACE_RECOVER_FAILED -> "[コンパニオン] かまどを回収できず、その場に残しました";
            case ALL_STAGES_EXHAUSTED -> "[コンパニオン] 道具の自作もチェストからの調達もできず、作業を中断してあなたの元へ戻ります";
        };
    }

    /** 調達が成功したときの飼い主への通知。 */
    static void notifyProcurementSucceeded(final CompanionEntity mob, final ProcurementLog.Outcome outcome) {
        // This only informs the owner. It leaves work mode and the pending block state unchanged.
        if (mob.getOwner() instanceof ServerPlayer serverPlayer) {
            serverPlayer.sendSystemMessage(mob.ownerChatComponent(messageFor(outcome)));
        }
    }
}
