package com.garnetec.aicompanion.entity.ai.procure;

import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.protection.ProtectionAreaManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tracks blocks this companion itself placed in the world and recovers them when asked.
 *
 * <p>Only positions recorded through {@link #track} are ever considered for recovery, so
 * pre-existing world blocks are never touched. The destroy guard ({@code state.is(recorded block)})
 * skips anything that was replaced since it was recorded.
 */
public final class PlacedFixtureTracker {

    /** One placed block to reclaim: where, and what it is (for the is-still-ours guard). */
    public record Fixture(BlockPos pos, Block block) {}

    /** Tallies of what {@link #recoverAll} did. */
    public record Summary(int tracked, int toInventory, int dropped, int leftBehind, int skipped) {}

    /**
     * Kept in insertion order and scanned linearly. track keeps at most one entry per position.
     */
    private final List<Fixture> fixtures = new ArrayList<>();

    /**
     * Record a block this companion just placed. Re-tracking a position is a no-op.
     */
    public void track(BlockPos pos, Block block) {
        // Stored immutably so that a mutable position the caller reuses cannot change a recorded
        // key.
        BlockPos immutable = pos.immutable();
        for (Fixture f : fixtures) {
            // The first recorded block wins; re-tracking the same position with a different block
            // keeps the old record.
            if (f.pos().equals(immutable)) return;
        }
        fixtures.add(new Fixture(immutable, block));
    }

    /** True iff a block at {@code pos} is currently tracked. */
    public boolean isTracked(BlockPos pos) {
        for (Fixture f : fixtures) {
            if (f.pos().equals(pos)) return true;
        }
        return false;
    }

    /**
     * Stop tracking {@code pos}, so recovery no longer breaks it.
     *
     * @return whether a record was removed
     */
    public boolean untrack(@Nullable BlockPos pos) {
        // A null position matches nothing.
        if (pos == null) return false;
        return fixtures.removeIf(f -> f.pos().equals(pos));
    }

    public boolean isEmpty() {
        return fixtures.isEmpty();
    }

    public int size() {
        return fixtures.size();
    }

    public void clear() {
        fixtures.clear();
    }

    /**
     * Break every tracked block still present as the recorded type and stow its item with the
     * companion (inventory, or dropped), then forget all tracked positions.
     *
     * <p>Cells the companion is standing in or on, positions in {@code excludePositions},
     * protected positions and positions whose block changed count as {@code skipped};
     * unloaded positions and blocks that could not be destroyed count as {@code leftBehind}.
     */
    public Summary recoverAll(ServerLevel level, CompanionEntity mob, @Nullable Collection<BlockPos> excludePositions) {
        int toInventory = 0, dropped = 0, leftBehind = 0, skipped = 0;
        // The cell the companion occupies and the one under its feet are never broken, so recovery
        // cannot pull the ground out from under it.
        final BlockPos standing = mob.blockPosition();
        final BlockPos standingBelow = standing.below();
        for (Fixture f : fixtures) {
            BlockPos pos = f.pos();
            if ((excludePositions != null && excludePositions.contains(pos))
                    || pos.equals(standing) || pos.equals(standingBelow)) {
                skipped++;
                continue;
            }
            // Unloaded positions are not retried later, because every record is cleared at the
            // end.
            if (!level.isLoaded(pos)) {
                leftBehind++; // can't safely break what we can't see
                continue;
            }
            // Blocks inside protected areas are left alone.
            if (ProtectionAreaManager.isProtected(level, pos)) {
                skipped++;
                continue;
            }
            BlockState state = level.getBlockState(pos);
            // This guard means a block replaced by anything else is never broken.
            if (!state.is(f.block())) {
                skipped++; // replaced or broken since it was tracked
                continue;
            }
            // Drops are disabled, so the block's item is created here and handed to stow; the
            // world spawns no loot.
            if (level.destroyBlock(pos, false, mob)) {
                switch (RecoveredItemStow.stowBlock(mob, new ItemStack(f.block()))) {
                    case INVENTORY -> toInventory++;
                    case DROPPED -> dropped++;
                    // Any other stow outcome is counted in none of the tallies.
                    default -> { }
                }
            } else {
                leftBehind++; // destroy refused — counted, never crashed on
            }
        }
        // The count is captured before clearing. Skipped and left-behind positions are forgotten
        // too, so a second call will not revisit them.
        int tracked = fixtures.size();
        fixtures.clear();
        return new Summary(tracked, toInventory, dropped, leftBehind, skipped);
    }
}
