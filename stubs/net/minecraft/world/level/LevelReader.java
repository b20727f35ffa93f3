// Stand-in for Minecraft's net.minecraft.world.level.LevelReader, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A block view that also knows light. */
public interface LevelReader extends BlockGetter {
    /** max(sky light less the time-of-day darkening, block light) at pos, 0..15. */
    int getMaxLocalRawBrightness(BlockPos pos);
}
