// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

// Holds a path and walks it: each tick the next node is handed to the MoveControl; a node counts as reached when the mob
// stands within maxDistanceToWaypoint of its centre. A mob that makes no headway for 100 ticks gives up (stuck).
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable
    protected Path path;
    protected double speedModifier;
    protected int tickCount;
    protected int lastStuckCheck;
    protected Vec3 lastStuckCheckPos = Vec3.ZERO;
    protected float maxDistanceToWaypoint = 0.5F;
    protected boolean canFloat;
    private boolean isStuck;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    protected abstract Path findPath(BlockPos target, int accuracy);

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public boolean canFloat() {
        return canFloat;
    }

    @Nullable
    public Path createPath(BlockPos target, int accuracy) {
        // Minecraft returns null when canUpdatePath fails (a ground mob must be on the ground, in
        // liquid or riding) and reuses an unfinished path to the same target; this stub checks
        // neither.
        if (level == null) {
            return null;
        }
        double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE) + 16.0;
        if (mob.blockPosition().distSqr(target) > range * range) {
            return null;
        }
        return findPath(target, accuracy);
    }

    @Nullable
    public Path createPath(double x, double y, double z, int accuracy) {
        return createPath(BlockPos.containing(x, y, z), accuracy);
    }

    @Nullable
    public Path createPath(Entity entity, int accuracy) {
        return createPath(entity.blockPosition(), accuracy);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(x, y, z, 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        Path newPath = createPath(entity, 1);
        return newPath != null && moveTo(newPath, speed);
    }

    public boolean moveTo(@Nullable Path newPath, double speed) {
        if (newPath == null) {
            path = null;
            return false;
        }
        path = newPath;
        if (isDone()) {
            return false;
        }
        speedModifier = speed;
        lastStuckCheck = tickCount;
        lastStuckCheckPos = mob.position();
        isStuck = false;
        return true;
    }

    @Nullable
    public Path getPath() {
        return path;
    }

    public void setSpeedModifier(double speed) {
        this.speedModifier = speed;
    }

    public void tick() {
        tickCount++;
        if (isDone()) {
            return;
        }
        followThePath();
        if (!isDone()) {
            Vec3 next = path.getNextEntityPos(mob);
            mob.getMoveControl().setWantedPosition(next.x, next.y, next.z, speedModifier);
        }
    }

    protected void followThePath() {
        float width = mob.getBbWidth();
        maxDistanceToWaypoint = width > 0.75F ? width / 2.0F : 0.75F - width / 2.0F;
        BlockPos next = path.getNextNodePos();
        double dx = Math.abs(mob.getX() - (next.getX() + 0.5));
        double dy = Math.abs(mob.getY() - next.getY());
        double dz = Math.abs(mob.getZ() - (next.getZ() + 0.5));
        if (dx < maxDistanceToWaypoint && dz < maxDistanceToWaypoint && dy < 1.0) {
            path.advance();
        }
        doStuckDetection(mob.position());
    }

    protected void doStuckDetection(Vec3 pos) {
        if (tickCount - lastStuckCheck > 100) {
            // Minecraft scales this threshold by the mob's speed and clears isStuck when the mob
            // has moved; here the threshold is a fixed half block, and isStuck only clears in
            // moveTo.
            if (pos.distanceToSqr(lastStuckCheckPos) < 0.25) {
                isStuck = true;
                stop();
            }
            lastStuckCheck = tickCount;
            lastStuckCheckPos = pos;
        }
    }

    public boolean isStuck() {
        return isStuck;
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public boolean isInProgress() {
        return !isDone();
    }

    public void stop() {
        path = null;
    }

    @Nullable
    public BlockPos getTargetPos() {
        return path != null ? path.getTarget() : null;
    }
}
