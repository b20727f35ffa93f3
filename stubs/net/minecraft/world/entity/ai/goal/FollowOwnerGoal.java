// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.FollowOwnerGoal, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

// Walks after the owner once it is startDistance away, until within stopDistance; teleports when the mob says so.
public class FollowOwnerGoal extends Goal {
    private final TamableAnimal tamable;
    @Nullable
    private LivingEntity owner;
    private final double speedModifier;
    private final PathNavigation navigation;
    private int timeToRecalcPath;
    private final float stopDistance;
    private final float startDistance;

    public FollowOwnerGoal(TamableAnimal tamable, double speedModifier, float startDistance, float stopDistance) {
        this.tamable = tamable;
        this.speedModifier = speedModifier;
        this.navigation = tamable.getNavigation();
        this.startDistance = startDistance;
        this.stopDistance = stopDistance;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        // Minecraft also accepts a mob whose navigation is a FlyingPathNavigation; this stub
        // throws for anything but GroundPathNavigation.
        if (!(tamable.getNavigation() instanceof GroundPathNavigation)) {
            throw new IllegalArgumentException("Unsupported mob type for FollowOwnerGoal");
        }
    }

    @Override
    public boolean canUse() {
        LivingEntity candidate = tamable.getOwner();
        if (candidate == null || tamable.unableToMoveToOwner()) {
            return false;
        }
        if (tamable.distanceToSqr(candidate) < (double) (startDistance * startDistance)) {
            return false;
        }
        owner = candidate;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        if (navigation.isDone() || tamable.unableToMoveToOwner() || owner == null) {
            return false;
        }
        return tamable.distanceToSqr(owner) > (double) (stopDistance * stopDistance);
    }

    @Override
    public void start() {
        // Minecraft's start also sets the mob's water pathfinding malus to zero, and stop restores
        // it; this stub only resets the path timer, so water costs stay as they were.
        timeToRecalcPath = 0;
    }

    @Override
    public void stop() {
        owner = null;
        navigation.stop();
    }

    @Override
    public void tick() {
        if (owner == null) {
            return;
        }
        boolean teleport = tamable.shouldTryTeleportToOwner();
        if (!teleport) {
            tamable.getLookControl().setLookAt(owner, 10.0F, (float) tamable.getMaxHeadXRot());
        }
        if (--timeToRecalcPath <= 0) {
            timeToRecalcPath = adjustedTickDelay(10);
            if (teleport) {
                tamable.tryToTeleportToOwner();
            } else {
                navigation.moveTo(owner, speedModifier);
            }
        }
    }
}
