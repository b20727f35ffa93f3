/*
 * Makes the companion drop its target and run to its owner once its health ratio falls to a
 * threshold. canUse caches the living owner. start clears the target, makes the companion stand
 * and shows a status message. tick re-paths toward the owner and emits smoke. The goal ends once
 * health rises 0.1 above the threshold or the owner is gone. It claims both the MOVE and LOOK
 * flags, so lower-priority goals that use those flags cannot run while it is active.
 */
package com.garnetec.aicompanion.entity.ai;

import com.garnetec.aicompanion.entity.CompanionEntity;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/** HP が設定値以下になったら target をクリアして owner に向かって走り続ける。 */
public class FleeToOwnerGoal extends Goal {

    private final CompanionEntity mob;
    private final double speedModifier;
    private final float fleeHealthRatio;
    /**
     * Set in canUse and cleared in stop. tick and canContinueToUse read it in between.
     */
    @Nullable private LivingEntity owner;
    private int fleeingTicks;

    public FleeToOwnerGoal(CompanionEntity mob, double speedModifier, float fleeHealthRatio) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.fleeHealthRatio = fleeHealthRatio;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // With a threshold of 0.3, the goal starts at 30% health or below.
        if (mob.getHealthRatio() > fleeHealthRatio) return false;
        LivingEntity candidate = mob.getOwner();
        if (candidate == null || !candidate.isAlive()) return false;
        this.owner = candidate;
        return true;
    }

    /**
     * With a threshold of 0.3, fleeing continues until health is above 0.4. The gap keeps the goal
     * from switching on and off around one value.
     */
    @Override
    public boolean canContinueToUse() {
        // HP が回復して threshold + 0.1 を超えたら脱出完了
        return owner != null && owner.isAlive() && mob.getHealthRatio() <= fleeHealthRatio + 0.1f;
    }

    @Override
    public void start() {
        mob.setTarget(null);
        mob.setOrderedToSit(false);
        fleeingTicks = 0;
        if (owner instanceof Player player) {
            player.displayClientMessage(mob.ownerChatComponent("HP低下のため撤退中..."), true);
        }
    }

    @Override
    public void tick() {
        fleeingTicks++;
        if (owner == null) return;
        // The goal re-paths on ticks 1, 21, 41 and so on, or sooner whenever the current path has
        // ended.
        if (fleeingTicks % 20 == 1 || mob.getNavigation().isDone()) {
            mob.getNavigation().moveTo(owner, speedModifier);
        }
        // 白煙パーティクルで撤退中を視覚化
        if (fleeingTicks % 5 == 0 && mob.level() instanceof ServerLevel serverLevel) {
            // Every fifth tick, two cloud particles are spawned 2.1 blocks above the feet.
            serverLevel.sendParticles(ParticleTypes.CLOUD,
                    mob.getX(), mob.getY() + 2.1, mob.getZ(),
                    2, 0.15, 0.1, 0.15, 0.0);
        }
    }

    @Override
    public void stop() {
        if (owner instanceof Player player) {
            player.displayClientMessage(mob.ownerChatComponent("撤退完了"), true);
        }
        owner = null;
        // Stopping the navigation leaves the companion standing where it was when fleeing ended.
        mob.getNavigation().stop();
    }
}
