/*
 * Checks that a companion in work mode places one torch from its own stock when it stands in
 * darkness. It must place none when it is idle, when a torch is already near, or when daylight
 * reaches it. darkRoom builds a lightless stone room and torchesAround counts torches in it. The
 * four torches added by the constructor show, through the inventory count, whether one was spent.
 */
package com.garnetec.aicompanion.entity.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.ai.procure.InventoryCrafting;
import com.garnetec.aicompanion.network.StartMiningWorkPayload;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class AutoTorchHelperTest {
    private final TestWorld world = new TestWorld();
    private final ServerPlayer owner = world.login("Steve", 0.5, 9.5);
    private final CompanionEntity miner = world.companion(owner, 0.5, 0.5);

    AutoTorchHelperTest() {
        miner.getInventory().addItem(new ItemStack(Items.TORCH, 4));
    }

    /** 内部 -1..1 × 64..65 × -1..1 の石の部屋(天井 y=66): 光が入らない。 */
    private void darkRoom() {
        // Every position of the 5×3×5 box outside the 3×2×3 hollow becomes stone, giving walls and
        // a ceiling at y=66.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-2, 64, -2), new BlockPos(2, 66, 2))) {
            boolean inside = Math.abs(pos.getX()) <= 1 && Math.abs(pos.getZ()) <= 1 && pos.getY() <= 65;
            // immutable() is needed because betweenClosed hands out one mutable position that
            // changes on each iteration.
            if (!inside) world.level.setBlockAndUpdate(pos.immutable(), Blocks.STONE.defaultBlockState());
        }
    }

    private int torchesAround() {
        int n = 0;
        // Only y 64..65 is scanned, the height a torch can stand at inside the room.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-2, 64, -2), new BlockPos(2, 65, 2))) {
            if (world.level.getBlockState(pos).is(Blocks.TORCH)) n++;
        }
        return n;
    }

    private void mineAllOres() {
        // The tests use this only to put the companion into work mode; the target list is empty.
        TestWorld.send(owner, new StartMiningWorkPayload(miner.getUUID(), List.of()));
    }

    @Test
    void workingInTheDarkPlacesOneTorch() {
        darkRoom();
        mineAllOres();
        world.tick(200);

        assertEquals(1, torchesAround());
        // Four torches minus the one placed leaves three.
        assertEquals(3, InventoryCrafting.count(miner.getInventory(), Items.TORCH));
    }

    @Test
    void noTorchInDaylightOrWithoutWorkOrNextToATorch() {
        darkRoom();
        world.tick(60);
        assertEquals(0, torchesAround(), "no work");

        mineAllOres();
        // The torch at (1,64,1) stands inside the room, so the companion already has one within
        // reach and must not add another.
        world.level.setBlockAndUpdate(new BlockPos(1, 64, 1), Blocks.TORCH.defaultBlockState());
        world.tick(60);
        assertEquals(1, torchesAround(), "a torch within reach");

        world.level.setBlockAndUpdate(new BlockPos(1, 64, 1), Blocks.AIR.defaultBlockState());
        // Clearing the whole y=66 layer removes the ceiling and lets daylight in.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-2, 66, -2), new BlockPos(2, 66, 2))) {
            world.level.setBlockAndUpdate(pos.immutable(), Blocks.AIR.defaultBlockState());
        }
        world.tick(120);
        assertEquals(0, torchesAround(), "daylight");
        // All four torches are still held, so none was placed in any of the three phases.
        assertEquals(4, InventoryCrafting.count(miner.getInventory(), Items.TORCH));
    }
}
