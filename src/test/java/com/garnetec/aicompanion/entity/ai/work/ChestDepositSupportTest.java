/*
 * Checks that depositNonFood moves a companion's non-food stacks into the chest at a given
 * position until the chest is full, while food stays in the companion's inventory. It also checks
 * that hasDepositableItem reports whether any non-food is left, and that scanAreaChests lists
 * chest blocks inside a RectArea widened on Y. JUnit builds a fresh instance for each test method,
 * so each test gets its own world and companion from the fields.
 */
package com.garnetec.aicompanion.entity.ai.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.RectArea;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;

class ChestDepositSupportTest {
    private final TestWorld world = new TestWorld();
    private final CompanionEntity mob = world.companion(world.login("Steve", 0.5, 6.5), 0.5, 0.5);

    @Test
    void depositsNonFoodKeepsFoodAndTheOverflow() {
        BlockPos pos = new BlockPos(2, 64, 0);
        world.level.setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
        ChestBlockEntity chest = (ChestBlockEntity) world.level.getBlockEntity(pos);
        // Fills every chest slot except the last with full dirt stacks, so exactly one slot is
        // free for the deposit.
        for (int i = 0; i < chest.getContainerSize() - 1; i++) {
            chest.setItem(i, new ItemStack(Items.DIRT, 64));
        }
        SimpleContainer inv = mob.getInventory();
        inv.setItem(0, new ItemStack(Items.COBBLESTONE, 40));
        inv.setItem(1, new ItemStack(Items.BREAD, 3));
        // Bread sits between the two cobblestone stacks, so the deposit has to skip food rather
        // than stop at it; 64 - 40 = 24 of the second stack fit.
        inv.setItem(2, new ItemStack(Items.COBBLESTONE, 40));

        // one free chest slot: the first stack moves whole, the second fills it up to 64 and 16 stay
        assertTrue(ChestDepositSupport.depositNonFood(world.level, mob, pos));
        assertEquals(64, chest.getItem(chest.getContainerSize() - 1).getCount());
        assertTrue(inv.getItem(0).isEmpty());
        assertTrue(inv.getItem(1).is(Items.BREAD) && inv.getItem(1).getCount() == 3, inv.getItem(1).toString());
        assertTrue(inv.getItem(2).is(Items.COBBLESTONE) && inv.getItem(2).getCount() == 16, inv.getItem(2).toString());
        // The leftover 16 cobblestone keep this true even though the chest is now full, so the
        // result does not depend on chest room.
        assertTrue(ChestDepositSupport.hasDepositableItem(mob));

        // full chest: nothing moves
        assertFalse(ChestDepositSupport.depositNonFood(world.level, mob, pos));
        assertEquals(16, inv.getItem(2).getCount());

        // only food left: nothing to deposit, even into a chest with room
        inv.setItem(2, ItemStack.EMPTY);
        // Freeing a chest slot shows that the false results below come from holding only bread,
        // not from a lack of room.
        chest.setItem(0, ItemStack.EMPTY);
        assertFalse(ChestDepositSupport.hasDepositableItem(mob));
        assertFalse(ChestDepositSupport.depositNonFood(world.level, mob, pos));
        assertEquals(3, inv.getItem(1).getCount());
        assertTrue(chest.getItem(0).isEmpty());
    }

    @Test
    void scanFindsChestsInTheAreaWidenedInYButNotFurnaces() {
        // Corners are given max-first; the area spans 0..4 on X and Z in the single layer Y 64.
        RectArea area = new RectArea(new BlockPos(4, 64, 4), new BlockPos(0, 64, 0));
        BlockPos inside = new BlockPos(1, 64, 1);
        // Y 56 and Y 72 lie 8 below and 8 above that layer and must be found, while the chest at Y
        // 73 one block further up must not.
        BlockPos below = new BlockPos(3, 56, 2);
        BlockPos above = new BlockPos(2, 72, 3);
        world.level.setBlockAndUpdate(inside, Blocks.CHEST.defaultBlockState());
        world.level.setBlockAndUpdate(below, Blocks.CHEST.defaultBlockState());
        world.level.setBlockAndUpdate(above, Blocks.CHEST.defaultBlockState());
        world.level.setBlockAndUpdate(new BlockPos(2, 73, 3), Blocks.CHEST.defaultBlockState());
        // X 5 is just past the area's X edge, and X is not widened.
        world.level.setBlockAndUpdate(new BlockPos(5, 64, 1), Blocks.CHEST.defaultBlockState());
        // A furnace inside the area must still be left out of the list.
        world.level.setBlockAndUpdate(new BlockPos(3, 64, 3), Blocks.FURNACE.defaultBlockState());

        // The expected order follows ascending Z (1, 2, 3), not Y or X, so this depends on the
        // scan's iteration order.
        assertEquals(List.of(inside, below, above), ChestDepositSupport.scanAreaChests(world.level, area));
    }
}
