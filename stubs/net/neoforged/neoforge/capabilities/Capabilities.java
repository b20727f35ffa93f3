// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.Capabilities, written for this project (aicompanion); not NeoForge's code.
package net.neoforged.neoforge.capabilities;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

public final class Capabilities {
    private Capabilities() {
    }

    public static final class ItemHandler {
        /**
         * The slots of a block whose block entity is a Container (furnace: 0 input, 1 fuel, 2 result); a chest answers with
         * ChestBlock.getContainer, i.e. both halves of a double chest as one 54-slot handler. Null for other blocks.
         */
        public static final BlockCapability<IItemHandler, Direction> BLOCK = new BlockCapability<>(
                ResourceLocation.fromNamespaceAndPath("neoforge", "item_handler"), ItemHandler::forBlock);

        private ItemHandler() {
        }

        @Nullable
        private static IItemHandler forBlock(Level level, BlockPos pos, BlockState state, @Nullable BlockEntity be,
                @Nullable Direction side) {
            if (!(be instanceof Container container)) {
                return null;
            }
            if (state.getBlock() instanceof ChestBlock chest) {
                Container chestContainer = ChestBlock.getContainer(chest, state, level, pos, true);
                return chestContainer == null ? null : new InvWrapper(chestContainer);
            }
            return new InvWrapper(container);
        }
    }
}
