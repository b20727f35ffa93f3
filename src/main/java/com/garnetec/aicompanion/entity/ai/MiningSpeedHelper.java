/*
 * Computes how much of a block the companion breaks per tick, for BlockBreakProgress to add up.
 * The rate is the dig speed divided by the block's hardness and by 30 or 100. The dig speed starts
 * from the held item's speed and is then adjusted by the mining efficiency attribute, haste,
 * mining fatigue, the break speed attribute, the submerged speed when its eyes are in water, and a
 * fivefold slowdown when it is airborne.
 */
package com.garnetec.aicompanion.entity.ai;

import com.garnetec.aicompanion.entity.CompanionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 1 tick あたりの破壊進捗計算を {@code Player#getDestroyProgress} と同様の式で行う。
 * Mob は Player ではないため直接呼べず、属性値 / ポーション効果 / {@code onGround} から
 * 必要な環境倍率を再構築する。
 */
final class MiningSpeedHelper {

    private MiningSpeedHelper() {}

    static float getDestroyProgressPerTick(CompanionEntity mob, BlockState state, BlockPos pos) {
        ServerLevel level = (ServerLevel) mob.level();
        float hardness = state.getDestroySpeed(level, pos);
        // A negative hardness returns 0, so progress never grows and the break ends as STALLED
        // after 600 ticks.
        if (hardness < 0F) return 0F; // bedrock 等の破壊不能ブロック

        float digSpeed = getDigSpeed(mob, state);
        boolean canHarvest = !state.requiresCorrectToolForDrops() || mob.getMainHandItem().isCorrectToolForDrops(state);
        // For example, a dig speed of 8 on hardness 1.5 with the right tool gives 8 / 1.5 / 30 ≈
        // 0.178, which breaks the block in 6 ticks. Without the right tool it gives about 0.053,
        // or 19 ticks.
        int divisor = canHarvest ? 30 : 100;

        // Hardness 0 returns 1, so the block breaks on the first tick. This check also keeps the
        // division below from dividing by zero.
        if (hardness == 0F) return 1F; // 硬さ 0 (松明・草など) は即時破壊
        return (digSpeed / hardness) / divisor;
    }

    private static float getDigSpeed(CompanionEntity mob, BlockState state) {
        ItemStack heldStack = mob.getMainHandItem();
        float speed = heldStack.getDestroySpeed(state);
        // Mining efficiency is added only when the held item is faster than the base speed of 1 on
        // this block.
        if (speed > 1f) {
            speed += (float) mob.getAttributeValue(Attributes.MINING_EFFICIENCY);
        }
        if (MobEffectUtil.hasDigSpeed(mob)) {
            // Haste amplifier 1 multiplies the speed by 1 + 2 × 0.2 = 1.4.
            speed *= 1f + (MobEffectUtil.getDigSpeedAmplification(mob) + 1) * 0.2f;
        }
        MobEffectInstance fatigue = mob.getEffect(MobEffects.DIG_SLOWDOWN);
        if (fatigue != null) {
            // Fatigue amplifiers 3 and above all share the last factor.
            float fatigueFactor = switch (fatigue.getAmplifier()) {
                case 0 -> 0.3F;
                case 1 -> 0.09F;
                case 2 -> 0.0027F;
                default -> 0.00081F;
            };
            speed *= fatigueFactor;
        }
        speed *= (float) mob.getAttributeValue(Attributes.BLOCK_BREAK_SPEED);
        if (mob.isEyeInFluid(FluidTags.WATER)) {
            speed *= (float) mob.getAttributeValue(Attributes.SUBMERGED_MINING_SPEED);
        }
        // 空中では減速するが、ゴール対象ブロックの破壊中は除外する
        if (!mob.onGround() && !mob.isBreakingGoalBlock()) {
            // The airborne fivefold slowdown is skipped while isBreakingGoalBlock is true.
            speed /= 5f;
        }
        return speed;
    }
}
