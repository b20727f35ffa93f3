/*
 * Tests craft orders taken by a BASE companion named Bob inside a protection area. Each order is a
 * CraftOrderPayload sent from the client, which the constructor joins. The tests follow
 * sub-crafting of intermediates, setting up and taking back a temporary crafting table, and
 * storing the result in the storage-area chest or dropping it when there is none. They also check
 * the replies to rejected or uncraftable orders, and that planks already carried are counted once
 * across the head item and its sticks.
 */
package com.garnetec.aicompanion.entity.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.entity.ActivityLog;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.CompanionRole;
import com.garnetec.aicompanion.entity.RectArea;
import com.garnetec.aicompanion.entity.ai.procure.CraftRecipeResolver;
import com.garnetec.aicompanion.network.CraftOrderPayload;
import com.garnetec.aicompanion.protection.ProtectionAreaSavedData;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CraftOrderGoalTest {
    private final TestWorld world = new TestWorld();
    private final ServerPlayer owner = world.login("Steve", 5.5, 9.5);
    private final CompanionEntity bob = world.companion(owner, 5.5, 5.5);

    CraftOrderGoalTest() {
        bob.setCustomName(Component.literal("Bob"));
        ProtectionAreaSavedData.get(world.level).toggleFlag(owner.getUUID(), new BlockPos(0, 64, 0));
        ProtectionAreaSavedData.get(world.level).toggleFlag(owner.getUUID(), new BlockPos(10, 64, 10));
        Minecraft.getInstance().joinWorld(owner);
    }

    @AfterEach
    void leave() {
        Minecraft.resetInstance();
    }

    /**
     * Places a chest at y 64 and fills slots 0, 1 and so on with the given stacks in order.
     */
    private ChestBlockEntity chest(int x, int z, ItemStack... items) {
        BlockPos pos = new BlockPos(x, 64, z);
        world.level.setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
        ChestBlockEntity chest = (ChestBlockEntity) world.level.getBlockEntity(pos);
        for (int i = 0; i < items.length; i++) chest.setItem(i, items[i]);
        return chest;
    }

    /** The payload as CraftOrderChatListener sends it: item id, count and the item's hover name as label. */
    private void order(UUID target, String item, int count) {
        ResourceLocation id = ResourceLocation.parse(item);
        // The label is the item's hover name; an id naming no item yields a fallback label
        // instead.
        String label = BuiltInRegistries.ITEM.getOptional(id).map(i -> new ItemStack(i).getHoverName().getString()).orElse("");
        PacketDistributor.sendToServer(new CraftOrderPayload(target, id, count, label));
    }

    @Test
    void torchOrderSubCraftsSticksOnATemporaryTableAndStoresTheTorches() {
        bob.setRole(owner, CompanionRole.BASE);
        // Bob carries a table but none stands nearby, so one must be set up.
        bob.getInventory().addItem(new ItemStack(Items.CRAFTING_TABLE));
        // Two planks make four sticks, and one coal with one stick makes four torches, so three
        // sticks are left over.
        ChestBlockEntity source = chest(6, 5, new ItemStack(Items.COAL), new ItemStack(Items.OAK_PLANKS, 2));
        ChestBlockEntity storage = chest(5, 6);
        // The storage area is the single block holding the storage chest.
        bob.setStorageArea(owner, new RectArea(new BlockPos(5, 64, 6), new BlockPos(5, 64, 6)));

        order(bob.getUUID(), "minecraft:torch", 4);
        world.tick(600);

        String read = TestWorld.read(owner);
        assertTrue(read.contains("[Bob] Craft order accepted: Torch x4"), read);
        assertTrue(read.contains("Setting up a crafting table") && read.contains("intermediate"), read);
        assertTrue(read.contains("Finished crafting Torch x4. Stored in a chest."), read);
        assertEquals(4, storage.getItem(0).getCount(), storage.getItem(0).toString());
        assertTrue(storage.getItem(0).is(Items.TORCH));
        assertTrue(source.isEmpty());
        // The table is back in the inventory and its spot (5,64,4) is air again, so the temporary
        // table was picked up.
        assertEquals(1, CraftRecipeResolver.countMatching(bob.getInventory(), Ingredient.of(Items.CRAFTING_TABLE)));
        assertEquals(3, CraftRecipeResolver.countMatching(bob.getInventory(), Ingredient.of(Items.STICK)));
        assertTrue(world.level.getBlockState(new BlockPos(5, 64, 4)).isAir());
        // A finished order is cleared from the companion.
        assertNull(bob.getCraftOrder());
        assertTrue(bob.getActivityEntries().stream().anyMatch(e -> e.kind() == ActivityLog.Kind.CRAFT_DONE.ordinal()
                && e.label().equals("minecraft:torch") && e.count() == 4), bob.getActivityEntries().toString());
    }

    @Test
    void aStandingTableIsUsedAndKeptAndWithoutStorageTheSticksAreDropped() {
        bob.setRole(owner, CompanionRole.BASE);
        ChestBlockEntity source = chest(6, 5, new ItemStack(Items.OAK_PLANKS, 16));
        BlockPos table = new BlockPos(4, 64, 5);
        // A table already standing in the area is used and left in place.
        world.level.setBlockAndUpdate(table, Blocks.CRAFTING_TABLE.defaultBlockState());

        order(bob.getUUID(), "minecraft:stick", 4);
        world.tick(300);

        String read = TestWorld.read(owner);
        assertTrue(read.contains("Finished crafting Stick x4. There was no chest to store them in, so they were dropped."), read);
        assertFalse(read.contains("Setting up a crafting table"), read);
        assertTrue(world.level.getBlockState(table).is(Blocks.CRAFTING_TABLE));
        // Four sticks need two planks, so 14 of the 16 remain.
        assertEquals(14, source.getItem(0).getCount());
    }

    @Test
    void rejectionsAndAnUncraftableItemAreAnswered() {
        // Four orders in turn: one for a companion that does not exist, one while Bob is not BASE,
        // one for an unknown id, and one for charcoal, which has no crafting recipe.
        order(UUID.randomUUID(), "minecraft:torch", 1);
        order(bob.getUUID(), "minecraft:torch", 1);
        bob.setRole(owner, CompanionRole.BASE);
        order(bob.getUUID(), "minecraft:no_such_item", 1);
        // The unknown id leaves no order behind.
        assertNull(bob.getCraftOrder());
        order(bob.getUUID(), "minecraft:charcoal", 1);
        world.tick(20);

        String read = TestWorld.read(owner);
        assertTrue(read.contains("The companion for this order was not found."), read);
        assertTrue(read.contains("Bob is not a base companion and cannot take craft orders."), read);
        assertTrue(read.contains("That item cannot be crafted."), read);
        assertTrue(read.contains("[Bob] There is no recipe for Charcoal."), read);
        assertNull(bob.getCraftOrder());
    }

    @Test
    void planksAlreadyCarriedCountOnceForTheHeadAndTheSticks() {
        bob.setRole(owner, CompanionRole.BASE);
        // A wooden pickaxe needs 3 planks for the head and 1 plank's worth of sticks, 5 in all.
        // The 3 carried plus the 2 in the chest make exactly 5, so the chest is emptied only if
        // the carried planks are counted once.
        bob.getInventory().addItem(new ItemStack(Items.OAK_PLANKS, 3));
        ChestBlockEntity source = chest(6, 5, new ItemStack(Items.OAK_PLANKS, 2));
        world.level.setBlockAndUpdate(new BlockPos(4, 64, 5), Blocks.CRAFTING_TABLE.defaultBlockState());

        order(bob.getUUID(), "minecraft:wooden_pickaxe", 1);
        world.tick(400);

        String read = TestWorld.read(owner);
        assertTrue(read.contains("Finished crafting Wooden Pickaxe x1."), read);
        assertTrue(source.isEmpty());
    }
}
