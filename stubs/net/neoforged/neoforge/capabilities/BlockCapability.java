// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.BlockCapability, written for this project (aicompanion); not NeoForge's code.
package net.neoforged.neoforge.capabilities;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A capability asked of a block; the stand-in fixes its provider when it is made. Level.getCapability asks it. */
public final class BlockCapability<T, C> {
    private final ResourceLocation name;
    private final IBlockCapabilityProvider<T, C> provider;

    BlockCapability(ResourceLocation name, IBlockCapabilityProvider<T, C> provider) {
        this.name = name;
        this.provider = provider;
    }

    @Override
    public String toString() {
        return "BlockCapability[" + name + "]";
    }

    @Nullable
    public T getCapability(Level level, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity, C context) {
        BlockState s = state != null ? state : level.getBlockState(pos);
        BlockEntity be = blockEntity != null ? blockEntity : level.getBlockEntity(pos);
        return provider.getCapability(level, pos, s, be, context);
    }
}
