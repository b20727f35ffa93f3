/*
 * Tests how a companion reaches goals blocked by terrain. The scenarios are: digging through a
 * stone wall with a pickaxe, stacking cobblestone to climb onto a tower where the owner stands,
 * and stopping or skipping when it has no tool or cannot cross a gap. A last case checks that it
 * does not pillar into a low ceiling. The helpers place blocks and send a one-block mining
 * request, and each test ticks the world and checks blocks, inventory, messages and work mode.
 */
package com.garnetec.aicompanion.entity.ai.pathfinding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.WorkMode;
import com.garnetec.aicompanion.entity.ai.procure.InventoryCrafting;
import com.garnetec.aicompanion.network.StartMiningWorkPayload;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** J27 の掘り進み: 作業ゴールの目標が壁の向こうにあるとき。 */
class DiggingPathTest {
    private final TestWorld world = new TestWorld();
    private final ServerPlayer owner = world.login("Steve", 0.5, 6.5);
    private final CompanionEntity miner = world.companion(owner, 0.5, 0.5);

    /** x=5 に y64-65 の石壁(床全幅)、その向こう (10,64,0) に土。 */
    private void wallWithDirtBehind() {
        // The wall is two blocks high at y 64 and 65, too tall to jump, and spans z −8 to 20.
        for (int z = -8; z <= 20; z++) {
            set(5, 64, z, Blocks.STONE);
            set(5, 65, z, Blocks.STONE);
        }
        set(10, 64, 0, Blocks.DIRT);
    }

    private void set(int x, int y, int z, Block block) {
        world.level.setBlockAndUpdate(new BlockPos(x, y, z), block.defaultBlockState());
    }

    /**
     * Asks for exactly one block of the given id.
     */
    private void mine(String id) {
        TestWorld.send(owner, new StartMiningWorkPayload(miner.getUUID(),
                List.of(new StartMiningWorkPayload.Entry(ResourceLocation.parse(id), 1))));
    }

    @Test
    void withAPickaxeTheCompanionDigsThroughTheWallToItsGoal() {
        wallWithDirtBehind();
        miner.getInventory().addItem(new ItemStack(Items.STONE_PICKAXE));

        mine("minecraft:dirt");
        world.tick(600);

        assertTrue(world.level.getBlockState(new BlockPos(10, 64, 0)).isAir());
        assertEquals(1, InventoryCrafting.count(miner.getInventory(), Items.DIRT));
        // Stone drops cobblestone when mined with a pickaxe, so any cobblestone in the inventory
        // means a wall block was dug.
        assertTrue(InventoryCrafting.count(miner.getInventory(), Items.COBBLESTONE) >= 1, "the wall was dug");
        assertTrue(TestWorld.read(owner).contains("を採り終えました"), TestWorld.read(owner));
    }

    @Test
    void withCobblestoneTheCompanionPillarsUpToItsOwnerOnATower() {
        // 高さ 5 の塔 (y64-68) の上に立つ持ち主を追う: 足場を 3 段以上積んで登る
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(14, 64, -1), new BlockPos(17, 68, 1))) {
            world.level.setBlockAndUpdate(pos.immutable(), Blocks.STONE.defaultBlockState());
        }
        // The owner stands on the tower top at y 69, five blocks above the floor.
        owner.setPos(16.5, 69, 0.5);
        miner.getInventory().addItem(new ItemStack(Items.COBBLESTONE, 7));

        // Stops as soon as the companion stands on the tower top, with 600 ticks as the limit.
        for (int t = 0; t < 600 && !(miner.onGround() && miner.getY() >= 69); t++) {
            world.tick(1);
        }
        assertTrue(miner.onGround() && miner.getY() >= 69, "on the tower: " + miner.position());
        // Seven cobblestone minus at least three placed leaves at most four.
        assertTrue(InventoryCrafting.count(miner.getInventory(), Items.COBBLESTONE) <= 4, "three or more placed");
    }

    @Test
    void missingToolAndUnreachableGoals() {
        // つるはし無し: 壁を掘れず MISSING_TOOL → 作業中断
        wallWithDirtBehind();
        mine("minecraft:dirt");
        world.tick(400);
        assertTrue(TestWorld.read(owner).contains("作業に必要な道具がインベントリに無いため"), TestWorld.read(owner));
        assertEquals(WorkMode.NONE, miner.getWorkMode());
        // The dirt behind the wall is still there.
        assertTrue(world.level.getBlockState(new BlockPos(10, 64, 0)).is(Blocks.DIRT));

        // 虚空に浮いた岩盤の上: 目標へ渡れず GOAL_UNREACHABLE_STUB → 告知して次の対象へ
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-8, 63, -8), new BlockPos(20, 65, 20))) {
            // Clears y 63 to 65 over the whole test area, which removes both the floor and the
            // wall.
            world.level.setBlockAndUpdate(pos.immutable(), Blocks.AIR.defaultBlockState());
        }
        set(0, 63, 0, Blocks.BEDROCK);
        set(10, 63, 0, Blocks.BEDROCK);
        set(10, 64, 0, Blocks.DIRT);
        // Puts the companion on the first bedrock block; it holds no blocks to build with.
        miner.setPos(0.5, 64, 0.5);
        mine("minecraft:dirt");
        world.tick(600);
        assertTrue(TestWorld.read(owner).contains("足場にできるブロックが無くて、その先まで渡れません。別の対象を探します"),
                TestWorld.read(owner));
        // The mode stays MINING after the unreachable target is dropped, and the queue has nothing
        // left in it.
        assertEquals(WorkMode.MINING, miner.getWorkMode());
        assertTrue(miner.getWorkQueue().isEmpty());
    }

    @Test
    void inAPitUnderALowCeilingTheCompanionDoesNotPillarItsHeadIntoTheCeiling() {
        // 1 マスの穴 (壁 y64-65) で天井が足元の 2 つ上 (y66): 1 段積めば頭が天井に埋まる
        for (int y = 64; y <= 65; y++) {
            set(1, y, 0, Blocks.STONE);
            set(-1, y, 0, Blocks.STONE);
            set(0, y, 1, Blocks.STONE);
            set(0, y, -1, Blocks.STONE);
        }
        set(0, 66, 0, Blocks.STONE);
        // Gives the companion enough cobblestone to pillar, so staying put is the companion's
        // choice, not a shortage.
        miner.getInventory().addItem(new ItemStack(Items.COBBLESTONE, 4));

        world.tick(100);
        // Checks that the block at eye height is air, meaning the head is not inside the ceiling.
        assertTrue(world.level.getBlockState(BlockPos.containing(miner.getEyePosition())).isAir(), "at " + miner.position());
    }
}
