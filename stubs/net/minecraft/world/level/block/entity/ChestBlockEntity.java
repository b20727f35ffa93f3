// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ChestBlockEntity, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A chest's 27 slots and how many viewers hold its lid open. */
public class ChestBlockEntity extends BaseContainerBlockEntity {
    public static final int CONTAINER_SIZE = 27;
    private int openers;
    private int openCount;

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CHEST, pos, state, CONTAINER_SIZE);
    }

    @Override
    public void startOpen(Player player) {
        openers++;
        if (level != null) level.blockEvent(worldPosition, getBlockState().getBlock(), 1, openers);
    }

    @Override
    public void stopOpen(Player player) {
        openers = Math.max(0, openers - 1);
        if (level != null) level.blockEvent(worldPosition, getBlockState().getBlock(), 1, openers);
    }

    /** Event 1 carries the number of viewers: more than 0 means the lid is open. */
    @Override
    public boolean triggerEvent(int id, int param) {
        if (id == 1) {
            openCount = param;
            return true;
        }
        return super.triggerEvent(id, param);
    }

    public boolean isOpen() {
        return openCount > 0;
    }
}
