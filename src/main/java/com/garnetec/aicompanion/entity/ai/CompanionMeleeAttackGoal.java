/*
 * Vanilla melee attack goal that neither starts nor continues while the companion is in ranged
 * combat. All other conditions are left to the parent goal.
 */
package com.garnetec.aicompanion.entity.ai;

import com.garnetec.aicompanion.entity.CompanionEntity;

import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;

/**
 * 遠距離戦闘中（isRangedCombat）は近接攻撃ゴールを使わない。
 */
public class CompanionMeleeAttackGoal extends MeleeAttackGoal {

    private final CompanionEntity companion;

    public CompanionMeleeAttackGoal(CompanionEntity mob, double speedModifier,
                                    boolean followingTargetEvenIfNotSeen) {
        super(mob, speedModifier, followingTargetEvenIfNotSeen);
        this.companion = mob;
    }

    @Override
    public boolean canUse() {
        if (companion.isRangedCombat()) return false;
        return super.canUse();
    }

    @Override
    public boolean canContinueToUse() {
        // Checking again here ends a melee goal that is already running as soon as the companion
        // switches to ranged combat.
        if (companion.isRangedCombat()) return false;
        return super.canContinueToUse();
    }
}
