/*
 * Vanilla hurt-by retaliation that only the BASE role may use: companions in any other role
 * neither take an attacker as target nor keep one.
 */
package com.garnetec.aicompanion.entity.ai;

import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.CompanionRole;

import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;

/**
 * BASE 以外のロールでは、被弾しても反撃 target を採用しない。
 */
public class CompanionRetaliateGoal extends HurtByTargetGoal {

    private final CompanionEntity companion;

    public CompanionRetaliateGoal(CompanionEntity companion) {
        super(companion);
        this.companion = companion;
    }

    private boolean roleAllowsRetaliation() {
        return companion.getRole() == CompanionRole.BASE;
    }

    @Override
    public boolean canUse() {
        // The role test comes first, so the parent's attacker checks are skipped for other roles.
        return roleAllowsRetaliation() && super.canUse();
    }

    @Override
    public boolean canContinueToUse() {
        // 交戦打ち切り(CompanionEntity.updateRoleCombatStance)で target を外されたら、覚えている相手に戻さない。
        return roleAllowsRetaliation() && companion.getTarget() != null && super.canContinueToUse();
    }
}
