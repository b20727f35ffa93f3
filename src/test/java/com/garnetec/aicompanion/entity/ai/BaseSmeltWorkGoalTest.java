/*
 * Covers smelting done by a BASE-role companion during base work. The constructor toggles two
 * flags that, by the doc comment, make a protection area. Inside it go a chest of 8 raw iron and 2
 * coal and an empty furnace. The owner is then joined to the client so toggleBaseWork can send its
 * command through PacketDistributor.sendToServer. The tests check three cases: raw iron is smelted
 * back into the chest with listed fuel, fuel removed from FuelListSavedData is not burned, and
 * smelting still happens when the only furnace stands in an area with no container. count and dump
 * read the chest for the assertions.
 */
package com.garnetec.aicompanion.entity.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.command.CommandIntent;
import com.garnetec.aicompanion.entity.ActivityLog;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.CompanionRole;
import com.garnetec.aicompanion.network.CompanionManagementCommandPayload;
import com.garnetec.aicompanion.protection.ProtectionAreaSavedData;
import com.garnetec.aicompanion.smelt.FuelListSavedData;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BaseSmeltWorkGoalTest {
    private final TestWorld world = new TestWorld();
    private final ServerPlayer owner = world.login("Steve", 5.5, 9.5);
    private final CompanionEntity bob = world.companion(owner, 5.5, 5.5);
    private final ChestBlockEntity chest;

    /** Bob (BASE) in a protection area with a chest of 8 raw iron and 2 coal and an empty furnace beside him. */
    BaseSmeltWorkGoalTest() {
        bob.setCustomName(Component.literal("Bob"));
        bob.setRole(owner, CompanionRole.BASE);
        // The flags at (0,64,0) and (10,64,10) surround the chest at (6,64,5), the furnace at
        // (4,64,5) and Bob at (5.5,5.5).
        ProtectionAreaSavedData.get(world.level).toggleFlag(owner.getUUID(), new BlockPos(0, 64, 0));
        ProtectionAreaSavedData.get(world.level).toggleFlag(owner.getUUID(), new BlockPos(10, 64, 10));
        BlockPos chestPos = new BlockPos(6, 64, 5);
        world.level.setBlockAndUpdate(chestPos, Blocks.CHEST.defaultBlockState());
        chest = (ChestBlockEntity) world.level.getBlockEntity(chestPos);
        chest.setItem(0, new ItemStack(Items.RAW_IRON, 8));
        chest.setItem(1, new ItemStack(Items.COAL, 2));
        world.level.setBlockAndUpdate(new BlockPos(4, 64, 5), Blocks.FURNACE.defaultBlockState());
        // The client must be joined before toggleBaseWork sends from the client side; leave resets
        // it after every test.
        Minecraft.getInstance().joinWorld(owner);
    }

    @AfterEach
    void leave() {
        // Clears the client instance so the next test's constructor joins a new one.
        Minecraft.resetInstance();
    }

    private void toggleBaseWork() {
        PacketDistributor.sendToServer(new CompanionManagementCommandPayload(bob.getUUID(), CommandIntent.TOGGLE_BASE_WORK));
    }

    @Test
    void baseWorkSmeltsRawIronFromTheChestWithListedFuel() {
        toggleBaseWork();
        // In vanilla each item takes 200 ticks to smelt, so eight take 1600 ticks; the 2000-tick
        // budget adds time for walking and moving items.
        world.tick(2000);

        assertTrue(TestWorld.read(owner).contains("[Bob] 基本作業を開始します"), TestWorld.read(owner));
        assertEquals(8, count(Items.IRON_INGOT), dump());
        // In vanilla one coal burns long enough for 8 items, so exactly one of the two is used and
        // the other stays in the chest.
        assertEquals(1, count(Items.COAL), dump());
        assertEquals(0, count(Items.RAW_IRON), dump());
        // The activity log must hold a SMELTED entry for iron ingots with count 8; kinds are
        // stored as the enum ordinal.
        assertTrue(bob.getActivityEntries().stream().anyMatch(e -> e.kind() == ActivityLog.Kind.SMELTED.ordinal()
                && e.label().equals("minecraft:iron_ingot") && e.count() == 8), bob.getActivityEntries().toString());
    }

    @Test
    void fuelOffTheListIsNotBurnt() {
        FuelListSavedData fuels = FuelListSavedData.get(world.server);
        // Coal is the only fuel in the chest, so once it is off the list nothing in reach may be
        // burned.
        fuels.remove(ResourceLocation.parse("minecraft:coal"));
        fuels.remove(ResourceLocation.parse("minecraft:charcoal"));
        toggleBaseWork();
        world.tick(600);

        // With no fuel burned, all 8 raw iron and both coal stay and no ingot appears.
        assertEquals(8, count(Items.RAW_IRON), dump());
        assertEquals(2, count(Items.COAL), dump());
        assertEquals(0, count(Items.IRON_INGOT), dump());
    }

    @Test
    void withNoAreaHoldingBothTheChestsAreaIsWorkedWithATemporaryFurnace() {
        // The only furnace stands in a second area without containers.
        world.level.setBlockAndUpdate(new BlockPos(4, 64, 5), Blocks.AIR.defaultBlockState());
        // A second area from (14,64,14) to (18,64,18) holds the only furnace but no container.
        ProtectionAreaSavedData.get(world.level).toggleFlag(owner.getUUID(), new BlockPos(14, 64, 14));
        ProtectionAreaSavedData.get(world.level).toggleFlag(owner.getUUID(), new BlockPos(18, 64, 18));
        world.level.setBlockAndUpdate(new BlockPos(16, 64, 16), Blocks.FURNACE.defaultBlockState());
        // Bob carries a furnace item, which the test expects to be used in the chest's area.
        bob.getInventory().addItem(new ItemStack(Items.FURNACE));
        toggleBaseWork();
        // 2400 ticks, 400 more than the first test, allow for setting up the furnace before the
        // 1600 ticks of smelting.
        world.tick(2400);

        assertEquals(8, count(Items.IRON_INGOT), dump());
        assertEquals(0, count(Items.RAW_IRON), dump());
    }

    private int count(Item item) {
        int n = 0;
        // Sums every slot, since one item may be split over several stacks.
        for (int i = 0; i < chest.getContainerSize(); i++) {
            if (chest.getItem(i).is(item)) n += chest.getItem(i).getCount();
        }
        return n;
    }

    /**
     * Lists the non-empty slots separated by spaces, as the failure message of each chest
     * assertion.
     */
    private String dump() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chest.getContainerSize(); i++) {
            if (!chest.getItem(i).isEmpty()) sb.append(chest.getItem(i)).append(' ');
        }
        return sb.toString();
    }
}
