/*
 * Checks what an EXPLORER-role companion does once a mining job ends. With a storage area that
 * holds a chest, it carries its non-food items there. With no storage area, it reports the skip
 * once and keeps everything. The constructor builds the shared setup, and mineOneOre requests one
 * iron ore and then runs 400 ticks.
 */
package com.garnetec.aicompanion.entity.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.CompanionRole;
import com.garnetec.aicompanion.entity.RectArea;
import com.garnetec.aicompanion.entity.WorkMode;
import com.garnetec.aicompanion.entity.ai.procure.InventoryCrafting;
import com.garnetec.aicompanion.network.StartMiningWorkPayload;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;

class ReturnStowWorkGoalTest {
    private final TestWorld world = new TestWorld();
    private final ServerPlayer owner = world.login("Steve", 0.5, 6.5);
    private final CompanionEntity explorer = world.companion(owner, 0.5, 0.5);

    /**
     * Runs once per test after the field initializers, so the explorer already exists here. It
     * supplies a stone pickaxe for the ore, two bread to show food is kept, and the single iron
     * ore at (3, 64, 0).
     */
    ReturnStowWorkGoalTest() {
        explorer.setRole(owner, CompanionRole.EXPLORER);
        explorer.getInventory().addItem(new ItemStack(Items.STONE_PICKAXE));
        explorer.getInventory().addItem(new ItemStack(Items.BREAD, 2));
        world.level.setBlockAndUpdate(new BlockPos(3, 64, 0), Blocks.IRON_ORE.defaultBlockState());
    }

    private void mineOneOre() {
        TestWorld.send(owner, new StartMiningWorkPayload(explorer.getUUID(),
                List.of(new StartMiningWorkPayload.Entry(ResourceLocation.parse("minecraft:iron_ore"), 1))));
        world.tick(400);
    }

    @Test
    void anExplorerThatFinishedMiningStowsItsNonFoodItemsInTheStorageArea() {
        world.level.setBlockAndUpdate(new BlockPos(-1, 64, -1), Blocks.CHEST.defaultBlockState());
        // The area covers (-2, -2) to (-1, -1), so the chest placed just above is its only chest.
        explorer.setStorageArea(owner, new RectArea(new BlockPos(-2, 64, -2), new BlockPos(-1, 64, -1)));

        mineOneOre();

        String read = TestWorld.read(owner);
        // The completion message names a return to the base instead of to the owner.
        assertTrue(read.contains("を採り終えました") && read.contains("拠点へ戻ります"), read);
        ChestBlockEntity chest = (ChestBlockEntity) world.level.getBlockEntity(new BlockPos(-1, 64, -1));
        int rawIron = 0;
        for (int i = 0; i < chest.getContainerSize(); i++) {
            if (chest.getItem(i).is(Items.RAW_IRON)) rawIron += chest.getItem(i).getCount();
        }
        // The one raw iron mined sits in the storage chest, counted across every slot.
        assertEquals(1, rawIron);
        assertEquals(0, InventoryCrafting.count(explorer.getInventory(), Items.RAW_IRON));
        // Bread, as food, is left in the companion's inventory.
        assertEquals(2, InventoryCrafting.count(explorer.getInventory(), Items.BREAD));
        assertEquals(WorkMode.NONE, explorer.getWorkMode());
    }

    @Test
    void withoutAStorageAreaTheStowIsSkipped() {
        mineOneOre();

        // Filtering the full message list for exactly one match shows the skip notice is not
        // repeated over the 400 ticks.
        assertEquals(1, owner.messages.stream()
                .filter(m -> m.getString().contains("収納先が未設定のため、収納はスキップします")).count(), TestWorld.read(owner));
        // With no stow, the mined raw iron stays with the companion.
        assertEquals(1, InventoryCrafting.count(explorer.getInventory(), Items.RAW_IRON));
        assertEquals(WorkMode.NONE, explorer.getWorkMode());
    }
}
