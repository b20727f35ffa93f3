/*
 * Checks tool procurement when a mining order starts with no pickaxe while the owner has a
 * protection area. The companion first looks for a pickaxe in a chest inside the area, then tries
 * to craft one from logs nearby, and abandons the work when both fail. Each test places one iron
 * ore, sends a mining order for one of it, runs a fixed number of ticks and reads the owner's
 * chat. The outcome is then checked on the companion, its inventory, the chest and the blocks
 * around it.
 */
package com.garnetec.aicompanion.entity.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.WorkMode;
import com.garnetec.aicompanion.entity.ai.procure.InventoryCrafting;
import com.garnetec.aicompanion.network.StartMiningWorkPayload;
import com.garnetec.aicompanion.protection.ProtectionAreaSavedData;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;

/** 作業中に道具が無いとき(保護エリアあり)の調達: チェスト、自作、全段失敗。 */
class AutoProcureGoalTest {
    /**
     * Part of the chat line sent once a tool is ready and mining resumes.
     */
    private static final String READY = "道具が用意できました。作業を再開します";

    /**
     * JUnit makes a new instance for each test, so each test gets its own world, owner and
     * companion at these positions.
     */
    private final TestWorld world = new TestWorld();
    private final ServerPlayer owner = world.login("Steve", 0.5, 9.5);
    private final CompanionEntity miner = world.companion(owner, 0.5, 0.5);

    private void protect(BlockPos a, BlockPos b) {
        // The area is defined by flags at two corners, each placed by toggling the flag at that
        // block.
        ProtectionAreaSavedData.get(world.level).toggleFlag(owner.getUUID(), a);
        ProtectionAreaSavedData.get(world.level).toggleFlag(owner.getUUID(), b);
    }

    private void mineIronOre(int ticks) {
        // The ore sits three blocks east of the companion, and the order asks for one iron ore.
        world.level.setBlockAndUpdate(new BlockPos(3, 64, 0), Blocks.IRON_ORE.defaultBlockState());
        TestWorld.send(owner, new StartMiningWorkPayload(miner.getUUID(),
                List.of(new StartMiningWorkPayload.Entry(ResourceLocation.parse("minecraft:iron_ore"), 1))));
        world.tick(ticks);
    }

    @Test
    void aPickaxeIsTakenFromAChestInTheProtectionAreaAndMiningResumes() {
        BlockPos chestPos = new BlockPos(0, 64, 4);
        world.level.setBlockAndUpdate(chestPos, Blocks.CHEST.defaultBlockState());
        ChestBlockEntity chest = (ChestBlockEntity) world.level.getBlockEntity(chestPos);
        chest.setItem(0, new ItemStack(Items.STONE_PICKAXE));
        // The box from (-1, 63, 3) to (1, 65, 5) contains the chest at (0, 64, 4).
        protect(new BlockPos(-1, 63, 3), new BlockPos(1, 65, 5));

        mineIronOre(600);

        String read = TestWorld.read(owner);
        assertTrue(read.contains(READY) && read.contains("を採り終えました"), read);
        assertTrue(chest.isEmpty());
        assertTrue(miner.getMainHandItem().is(Items.STONE_PICKAXE), miner.getMainHandItem().toString());
        // One iron ore mined without silk touch yields one raw iron.
        assertEquals(1, InventoryCrafting.count(miner.getInventory(), Items.RAW_IRON));
    }

    @Test
    void withLogsAndStoneNearbyAStonePickaxeIsCrafted() {
        // Three oak logs stacked at (-3, 64..66, -3); the protection area is put far away and
        // holds no chest, so crafting is the only way.
        for (int y = 64; y <= 66; y++) {
            world.level.setBlockAndUpdate(new BlockPos(-3, y, -3), Blocks.OAK_LOG.defaultBlockState());
        }
        protect(new BlockPos(15, 63, 15), new BlockPos(17, 65, 17));

        // Crafting needs more time than taking from a chest, hence 3000 ticks instead of 600.
        mineIronOre(3000);

        String read = TestWorld.read(owner);
        assertTrue(read.contains(READY) && read.contains("を採り終えました"), read);
        assertTrue(miner.getMainHandItem().is(Items.STONE_PICKAXE), miner.getMainHandItem().toString());
        assertEquals(1, InventoryCrafting.count(miner.getInventory(), Items.RAW_IRON));
        // The lowest log is cut, showing the wood came from the world.
        assertTrue(world.level.getBlockState(new BlockPos(-3, 64, -3)).isAir());
        // No crafting table is left anywhere in the searched box, so the table placed for crafting
        // was taken back.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-8, 64, -8), new BlockPos(20, 66, 20))) {
            assertTrue(!world.level.getBlockState(pos).is(Blocks.CRAFTING_TABLE), "the table is taken back: " + pos);
        }
    }

    @Test
    void whenEveryStageFailsTheWorkIsAbandoned() {
        // Here there are no logs and the area holds no chest, so every stage fails.
        protect(new BlockPos(15, 63, 15), new BlockPos(17, 65, 17));

        mineIronOre(3000);

        String read = TestWorld.read(owner);
        assertTrue(read.contains("道具の自作もチェストからの調達もできず、作業を中断してあなたの元へ戻ります"), read);
        assertTrue(!read.contains(READY), read);
        // Giving up clears the work mode and ends procurement, so no further attempt is made.
        assertEquals(WorkMode.NONE, miner.getWorkMode());
        assertTrue(!miner.isProcurementActive());
    }
}
