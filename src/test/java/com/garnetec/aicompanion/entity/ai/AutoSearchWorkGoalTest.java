/*
 * Exercises item-search work started by a StartItemSearchWorkPayload. One test places three kinds
 * of source, sends a three-entry request and ticks until every count is met and the companion has
 * left work mode. The sources are an ore block that must be mined, a chest and a dropped stack.
 * The other test sends an empty list and a list with no usable entries, and expects each to be
 * refused with its own message and the work mode to stay NONE. Fields are per test instance, so
 * every test starts in a fresh TestWorld.
 */
package com.garnetec.aicompanion.entity.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.WorkMode;
import com.garnetec.aicompanion.entity.ai.procure.InventoryCrafting;
import com.garnetec.aicompanion.network.StartItemSearchWorkPayload;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;

class AutoSearchWorkGoalTest {
    private final TestWorld world = new TestWorld();
    private final ServerPlayer owner = world.login("Steve", 0.5, 6.5);
    private final CompanionEntity searcher = world.companion(owner, 0.5, 0.5);

    /**
     * Builds one request entry from a namespaced id string and a wanted count.
     * ResourceLocation.parse only checks the id's format, so an id naming no item still yields an
     * entry, which the refusal test needs.
     */
    private static StartItemSearchWorkPayload.Entry entry(String id, int count) {
        return new StartItemSearchWorkPayload.Entry(ResourceLocation.parse(id), count);
    }

    @Test
    void collectsFromSourceBlocksTheGroundAndContainersUntilTheCountsAreMet() {
        // Iron ore is the only source of raw iron, so the request for one raw iron can be met only
        // by mining this block with the stone pickaxe given below.
        world.level.setBlockAndUpdate(new BlockPos(-3, 64, 0), Blocks.IRON_ORE.defaultBlockState());
        world.level.setBlockAndUpdate(new BlockPos(2, 64, 0), Blocks.CHEST.defaultBlockState());
        ((ChestBlockEntity) world.level.getBlockEntity(new BlockPos(2, 64, 0))).setItem(0, new ItemStack(Items.OAK_LOG, 8));
        world.level.addFreshEntity(new ItemEntity(world.level, 0.5, 64, 3.5, new ItemStack(Items.FLINT, 3)));
        searcher.getInventory().addItem(new ItemStack(Items.STONE_PICKAXE));

        TestWorld.send(owner, new StartItemSearchWorkPayload(searcher.getUUID(),
                List.of(entry("minecraft:oak_log", 5), entry("minecraft:flint", 3), entry("minecraft:raw_iron", 1))));
        // 600 ticks must cover visiting all three sources and the walk back to the owner.
        world.tick(600);

        String read = TestWorld.read(owner);
        // The start message carries the number of entries sent, three here.
        assertTrue(read.contains("アイテム探索作業を開始します(3件)"), read);
        assertTrue(read.contains("を集め終えました") && read.contains("あなたの元へ戻ります"), read);
        // Eight, not the five requested: the whole eight-log stack from the chest ends up in the
        // inventory.
        assertEquals(8, InventoryCrafting.count(searcher.getInventory(), Items.OAK_LOG));
        assertEquals(3, InventoryCrafting.count(searcher.getInventory(), Items.FLINT));
        assertEquals(1, InventoryCrafting.count(searcher.getInventory(), Items.RAW_IRON));
        // The ore block is now air, so the raw iron came from mining it.
        assertTrue(world.level.getBlockState(new BlockPos(-3, 64, 0)).isAir());
        assertEquals(WorkMode.NONE, searcher.getWorkMode());
    }

    @Test
    void listsThatCannotStart() {
        TestWorld.send(owner, new StartItemSearchWorkPayload(searcher.getUUID(), List.of()));
        // An unknown id and a zero count are each unusable, so this list is refused with a message
        // different from the empty list's.
        TestWorld.send(owner, new StartItemSearchWorkPayload(searcher.getUUID(),
                List.of(entry("minecraft:no_such_item", 2), entry("minecraft:flint", 0))));
        String read = TestWorld.read(owner);
        assertTrue(read.contains("対象アイテムが指定されていません。探索を開始できません"), read);
        assertTrue(read.contains("有効な対象アイテムがありません。探索を開始できません"), read);
        assertEquals(WorkMode.NONE, searcher.getWorkMode());
    }
}
