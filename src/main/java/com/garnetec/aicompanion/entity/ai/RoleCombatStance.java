package com.garnetec.aicompanion.entity.ai;

import com.garnetec.aicompanion.entity.CompanionEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Role-based combat stance (leash) decisions for the explorer role.
 */
public final class RoleCombatStance {
    /** Distance from an upcoming path node within which a hostile counts as a path threat. */
    private static final double EXPLORER_PATH_CORRIDOR = 3.0;
    /** If the hostile approaches within this range, it engages regardless of
     * position. */
    private static final double EXPLORER_PROXIMITY_ENGAGE = 8.0;
    /** While engaged, disengage once the target gets this far away. */
    private static final double EXPLORER_DISENGAGE_RANGE = 12.0;

    /**
     * Static helpers only; never instantiated.
     */
    private RoleCombatStance() {}

    /**
     * Whether the explorer should engage this hostile when it is newly
     * detected (i.e. accept the fight).
     */
    public static boolean explorerShouldEngage(CompanionEntity self, LivingEntity target) {
        if (target == null || !target.isAlive()) {
            return false;
        }
        if (isThreateningUs(self, target)) {
            return true;
        }
        // Squared distances avoid a square root: 8 blocks compares against 64.
        double distSq = self.distanceToSqr(target);
        if (distSq <= EXPLORER_PROXIMITY_ENGAGE * EXPLORER_PROXIMITY_ENGAGE) {
            return true;
        }
        // Only nodes from the next node onward count, so a hostile beside the stretch already
        // walked does not trigger a fight.
        return isNearCurrentPath(self, target, EXPLORER_PATH_CORRIDOR);
    }

    /**
     * Whether to keep chasing while the fight is in progress (includes a
     * disengage condition).
     */
    public static boolean explorerShouldStayEngaged(CompanionEntity self, LivingEntity target) {
        if (target == null || !target.isAlive()) {
            return false;
        }
        // There is no path check once engaged. Disengage at 12 is wider than engage at 8, so a
        // target drifting around 10 blocks does not flip the fight on and off.
        if (isThreateningUs(self, target)) {
            return true;
        }
        double distSq = self.distanceToSqr(target);
        return distSq <= EXPLORER_DISENGAGE_RANGE * EXPLORER_DISENGAGE_RANGE;
    }

    private static boolean isThreateningUs(CompanionEntity self, LivingEntity target) {
        // Targets that are not Mobs have no target of their own, so only whoever last hurt them is
        // checked. Attacking the owner counts as threatening us.
        LivingEntity theirTarget = target instanceof Mob mob ? mob.getTarget() : null;
        if (theirTarget == null) {
            theirTarget = target.getLastHurtByMob();
        }
        return theirTarget == self
                || (self.getOwner() != null && theirTarget == self.getOwner());
    }

    private static boolean isNearCurrentPath(CompanionEntity self, LivingEntity target, double corridor) {
        Path path = self.getNavigation().getPath();
        // With no path, or a finished one, there is no corridor to test.
        if (path == null || path.isDone()) {
            return false;
        }
        double corridorSq = corridor * corridor;
        Vec3 targetPos = target.position();
        for (int i = path.getNextNodeIndex(); i < path.getNodeCount(); i++) {
            Vec3 node = path.getEntityPosAtNode(self, i);
            if (node.distanceToSqr(targetPos) <= corridorSq) {
                return true;
            }
        }
        return false;
    }
}
