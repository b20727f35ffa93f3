/*
 * Runs the mining work mode end to end inside a TestWorld. Each test places blocks in the level
 * and optionally gives the companion a tool. It then sends a StartMiningWorkPayload as the owner,
 * advances ticks and checks four things: the owner's messages, the blocks left in the world, the
 * companion's inventory and its work mode. JUnit creates a new instance for each test method, so
 * every test gets its own world, owner and companion from the field initializers.
 */
package com.garnetec.aicompanion.entity.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.WorkMode;
import com.garnetec.aicompanion.entity.ai.procure.InventoryCrafting;
import com.garnetec.aicompanion.entity.ai.work.WorkQueue;
import com.garnetec.aicompanion.entity.ai.work.WorkTask;
import com.garnetec.aicompanion.network.StartMiningWorkPayload;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class MiningWorkGoalTest {
    private final TestWorld world = new TestWorld();
    private final ServerPlayer owner = world.login("Steve", 0.5, 6.5);
    private final CompanionEntity miner = world.companion(owner, 0.5, 0.5);

    /**
     * Builds one payload entry from a namespaced id and a requested count. ResourceLocation.parse
     * accepts any well-formed id, even one with no matching block, so the unknown-id entries in
     * targetsCountsAndTheWorkQueue reach the goal and are rejected there.
     */
    private static StartMiningWorkPayload.Entry entry(String id, int count) {
        return new StartMiningWorkPayload.Entry(ResourceLocation.parse(id), count);
    }

    @Test
    void minesTheListedOresToTheirCountAndComesBack() {
        // Two separate iron ores with a requested count of 2 mean the job only completes after
        // both are broken.
        world.level.setBlockAndUpdate(new BlockPos(3, 64, 0), Blocks.IRON_ORE.defaultBlockState());
        world.level.setBlockAndUpdate(new BlockPos(3, 64, 2), Blocks.IRON_ORE.defaultBlockState());
        // A stone pickaxe is the lowest tier at which iron ore drops raw iron, so the drops
        // checked below depend on the tool actually being used.
        miner.getInventory().addItem(new ItemStack(Items.STONE_PICKAXE));

        TestWorld.send(owner, new StartMiningWorkPayload(miner.getUUID(), List.of(entry("minecraft:iron_ore", 2))));
        world.tick(300);

        String read = TestWorld.read(owner);
        // The start message reports the number of list entries (one), not the number of ores
        // requested.
        assertTrue(read.contains("採掘作業を開始します(1件)"), read);
        assertTrue(read.contains("x2を採り終えました") && read.contains("あなたの元へ戻ります"), read);
        assertTrue(world.level.getBlockState(new BlockPos(3, 64, 0)).isAir());
        assertTrue(world.level.getBlockState(new BlockPos(3, 64, 2)).isAir());
        // Each iron ore drops one raw iron without Fortune, so two broken ores give exactly 2.
        assertEquals(2, InventoryCrafting.count(miner.getInventory(), Items.RAW_IRON));
        // Reaching every listed count ends the job, and the mode drops back to NONE.
        assertEquals(WorkMode.NONE, miner.getWorkMode());
    }

    @Test
    void anEmptyListMinesEveryOreAndKeepsWorking() {
        world.level.setBlockAndUpdate(new BlockPos(3, 64, 0), Blocks.COAL_ORE.defaultBlockState());
        // The second ore lies on the negative-x side of the companion, so both ores are found only
        // if the search covers both directions.
        world.level.setBlockAndUpdate(new BlockPos(-2, 64, 2), Blocks.IRON_ORE.defaultBlockState());
        miner.getInventory().addItem(new ItemStack(Items.IRON_PICKAXE));

        TestWorld.send(owner, new StartMiningWorkPayload(miner.getUUID(), List.of()));
        world.tick(300);

        assertTrue(TestWorld.read(owner).contains("採掘作業を開始します(鉱石全般)"), TestWorld.read(owner));
        assertEquals(1, InventoryCrafting.count(miner.getInventory(), Items.COAL));
        assertEquals(1, InventoryCrafting.count(miner.getInventory(), Items.RAW_IRON));
        // Unlike a counted list, an empty list has no finish line, so the mode stays MINING after
        // every ore is gone.
        assertEquals(WorkMode.MINING, miner.getWorkMode());
    }

    @Test
    void withoutAToolOrAProtectionAreaTheWorkStops() {
        // No pickaxe is added here, so the goal has no tool for the ore.
        world.level.setBlockAndUpdate(new BlockPos(3, 64, 0), Blocks.IRON_ORE.defaultBlockState());

        TestWorld.send(owner, new StartMiningWorkPayload(miner.getUUID(), List.of(entry("minecraft:iron_ore", 1))));
        world.tick(100);

        assertTrue(TestWorld.read(owner).contains("作業に必要な道具がインベントリに無いため、作業を中断してあなたの元へ戻ります"),
                TestWorld.read(owner));
        assertEquals(WorkMode.NONE, miner.getWorkMode());
        // The ore is untouched, showing the stop happens before any digging.
        assertTrue(world.level.getBlockState(new BlockPos(3, 64, 0)).is(Blocks.IRON_ORE));
    }

    @Test
    void targetsCountsAndTheWorkQueue() {
        // 不明な ID と 1 未満の数は落とされ、何も残らなければ始まらない
        TestWorld.send(owner, new StartMiningWorkPayload(miner.getUUID(),
                List.of(entry("minecraft:no_such_block", 3), entry("minecraft:iron_ore", 0))));
        // Both entries are rejected (one has an unknown id, the other a count below 1), so nothing
        // valid remains and the mode never leaves NONE.
        assertTrue(TestWorld.read(owner).contains("有効な対象ブロックがありません。採掘を開始できません"), TestWorld.read(owner));
        assertEquals(WorkMode.NONE, miner.getWorkMode());

        // 40 個の鉱石: 数 1 だけ採って終わる。キューは 32 件まで、重複なし、近い順
        for (int i = 0; i < 40; i++) {
            // Fills a 10 by 4 grid: i % 10 gives the x offset and i / 10 the z offset, so i = 13
            // lands at (5, 64, 3) and the grid spans x 2 to 11, z 2 to 5.
            world.level.setBlockAndUpdate(new BlockPos(2 + i % 10, 64, 2 + i / 10), Blocks.IRON_ORE.defaultBlockState());
        }
        miner.getInventory().addItem(new ItemStack(Items.IRON_PICKAXE));
        TestWorld.send(owner, new StartMiningWorkPayload(miner.getUUID(),
                List.of(entry("minecraft:iron_ore", 1), entry("minecraft:no_such_block", 3))));
        // The count of one shows the unknown id was dropped while the valid iron entry was kept.
        assertTrue(TestWorld.read(owner).contains("採掘作業を開始します(1件)"), TestWorld.read(owner));
        // Two ticks are enough for the goal to fill its queue before any ore is mined.
        world.tick(2);
        WorkQueue queue = miner.getWorkQueue();
        assertEquals(WorkQueue.MAX_TASKS, queue.size());
        // (2, 64, 2) is the grid corner nearest the companion at (0.5, 0.5), so it heads the
        // queue.
        assertEquals(new BlockPos(2, 64, 2), queue.peek().pos());
        // The number of distinct positions equals the queue size, so no ore was queued twice.
        assertEquals(WorkQueue.MAX_TASKS, queue.snapshot().stream().map(WorkTask::pos).distinct().count());

        world.tick(200);
        assertEquals(1, InventoryCrafting.count(miner.getInventory(), Items.RAW_IRON));
        // The per-block progress counter for iron ore ends at the requested count of 1.
        assertEquals(1, miner.getMiningProgress(Blocks.IRON_ORE));
        assertEquals(WorkMode.NONE, miner.getWorkMode());
    }

    @Test
    void bareHandsDigDirtAtTheSpeedOfABlockThatNeedsNoTool() {
        // 土は道具不要: 素手でも ÷30 で掘れる (硬さ 0.5 で約 15 tick。÷100 なら 50 tick)
        world.level.setBlockAndUpdate(new BlockPos(2, 64, 0), Blocks.DIRT.defaultBlockState());
        TestWorld.send(owner, new StartMiningWorkPayload(miner.getUUID(), List.of(entry("minecraft:dirt", 1))));
        // Forty ticks cover walking plus roughly 15 ticks of digging, but not the 50-tick
        // estimate, so the dirt is only collected at the faster rate.
        world.tick(40);
        assertEquals(1, InventoryCrafting.count(miner.getInventory(), Items.DIRT));
    }

    @Test
    void aBlockWithoutHardnessBreaksAtOnce() {
        // A torch has zero hardness, so ten ticks, spent almost wholly on walking two blocks, are
        // enough only if it breaks without dig time.
        world.level.setBlockAndUpdate(new BlockPos(2, 64, 0), Blocks.TORCH.defaultBlockState());
        TestWorld.send(owner, new StartMiningWorkPayload(miner.getUUID(), List.of(entry("minecraft:torch", 1))));
        world.tick(10);
        assertEquals(1, InventoryCrafting.count(miner.getInventory(), Items.TORCH));
    }
}
