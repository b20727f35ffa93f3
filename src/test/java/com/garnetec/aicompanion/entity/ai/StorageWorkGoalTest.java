/*
 * Tests the continuing storage mode started by StartStorageWorkPayload: the companion keeps moving
 * non-food items into a chest in its storage area until STOP_WORK_MODE arrives. The constructor
 * runs before each test, putting 16 cobblestone in slot 0 and 3 bread in slot 1 and setting an
 * area three blocks long along z at x = 2. The first test adds a chest and also checks items given
 * later; the second leaves the area empty.
 */
package com.garnetec.aicompanion.entity.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.command.CommandIntent;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.RectArea;
import com.garnetec.aicompanion.entity.WorkMode;
import com.garnetec.aicompanion.entity.ai.procure.InventoryCrafting;
import com.garnetec.aicompanion.network.CompanionManagementCommandPayload;
import com.garnetec.aicompanion.network.StartStorageWorkPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;

class StorageWorkGoalTest {
    private final TestWorld world = new TestWorld();
    private final ServerPlayer owner = world.login("Steve", 0.5, 6.5);
    private final CompanionEntity keeper = world.companion(owner, 0.5, 0.5);

    StorageWorkGoalTest() {
        keeper.getInventory().setItem(0, new ItemStack(Items.COBBLESTONE, 16));
        keeper.getInventory().setItem(1, new ItemStack(Items.BREAD, 3));
        keeper.setStorageArea(owner, new RectArea(new BlockPos(2, 64, -1), new BlockPos(2, 64, 1)));
    }

    @Test
    void storageModeKeepsDepositingNonFoodItemsUntilStopped() {
        world.level.setBlockAndUpdate(new BlockPos(2, 64, 0), Blocks.CHEST.defaultBlockState());

        TestWorld.send(owner, new StartStorageWorkPayload(keeper.getUUID(), 12));
        world.tick(60);
        ChestBlockEntity chest = (ChestBlockEntity) world.level.getBlockEntity(new BlockPos(2, 64, 0));
        // All 16 cobblestone land as one stack in the chest's first slot.
        assertTrue(chest.getItem(0).is(Items.COBBLESTONE) && chest.getItem(0).getCount() == 16, chest.getItem(0).toString());
        assertEquals(3, InventoryCrafting.count(keeper.getInventory(), Items.BREAD));

        // Items added after the first deposit are picked up as well, because the mode keeps
        // running.
        keeper.getInventory().addItem(new ItemStack(Items.RAW_IRON, 2));
        world.tick(200);
        assertEquals(0, InventoryCrafting.count(keeper.getInventory(), Items.RAW_IRON));
        assertEquals(WorkMode.STORAGE, keeper.getWorkMode());

        TestWorld.send(owner, new CompanionManagementCommandPayload(keeper.getUUID(), CommandIntent.STOP_WORK_MODE));
        // Sending the stop command changes the mode at once, with no tick in between.
        assertEquals(WorkMode.NONE, keeper.getWorkMode());
        String read = TestWorld.read(owner);
        assertTrue(read.contains("収納・整理を開始します") && read.contains("作業を停止しました"), read);
    }

    @Test
    void noChestInTheAreaIsReported() {
        TestWorld.send(owner, new StartStorageWorkPayload(keeper.getUUID(), 12));
        world.tick(60);
        assertTrue(TestWorld.read(owner).contains("収納先指定エリアにチェストが見つからないため、自動収納を実行できません"),
                TestWorld.read(owner));
        // With no chest in the area, the cobblestone stays at 16.
        assertEquals(16, InventoryCrafting.count(keeper.getInventory(), Items.COBBLESTONE));
    }
}
