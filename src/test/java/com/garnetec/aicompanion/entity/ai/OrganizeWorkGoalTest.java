/*
 * Tests the organize command of a BASE-role companion. Each test places chests with starting
 * contents, sets the companion's role, organize area and entry (source) chest, then sends
 * START_ORGANIZE through a management payload. After ticking, the assertions check where items
 * ended up, the activity log entry and the work mode. The last test sends the command again after
 * each setting is added, so each refusal message appears in turn.
 */
package com.garnetec.aicompanion.entity.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.command.CommandIntent;
import com.garnetec.aicompanion.entity.ActivityLog;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.CompanionRole;
import com.garnetec.aicompanion.entity.RectArea;
import com.garnetec.aicompanion.entity.WorkMode;
import com.garnetec.aicompanion.network.CompanionManagementCommandPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;

class OrganizeWorkGoalTest {
    private final TestWorld world = new TestWorld();
    private final ServerPlayer owner = world.login("Steve", 0.5, 9.5);
    private final CompanionEntity base = world.companion(owner, 3.5, 3.5);

    /**
     * Places a chest at y 64 and fills its slots from 0 in argument order. The cast works because
     * setBlockAndUpdate with a chest state creates its block entity.
     */
    private ChestBlockEntity chest(int x, int z, ItemStack... items) {
        BlockPos pos = new BlockPos(x, 64, z);
        world.level.setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
        ChestBlockEntity chest = (ChestBlockEntity) world.level.getBlockEntity(pos);
        for (int i = 0; i < items.length; i++) chest.setItem(i, items[i]);
        return chest;
    }

    /**
     * Sums stack sizes over every slot, so slots holding 64 and 10 cobblestone count as 74.
     */
    private static int count(ChestBlockEntity chest, Item item) {
        int n = 0;
        for (int i = 0; i < chest.getContainerSize(); i++) {
            if (chest.getItem(i).is(item)) n += chest.getItem(i).getCount();
        }
        return n;
    }

    private void organize() {
        TestWorld.send(owner, new CompanionManagementCommandPayload(base.getUUID(), CommandIntent.START_ORGANIZE));
    }

    @Test
    void itemsFromTheSourceChestGoToChestsHoldingTheSameItemAndDuplicatesAreConsolidated() {
        base.setRole(owner, CompanionRole.BASE);
        // The source holds 10 cobblestone and 5 dirt, which must leave it entirely.
        ChestBlockEntity source = chest(2, 3, new ItemStack(Items.COBBLESTONE, 10), new ItemStack(Items.DIRT, 5));
        ChestBlockEntity a = chest(4, 3, new ItemStack(Items.COBBLESTONE));
        // Dirt starts split between chests b and c, giving the goal a duplicate to consolidate.
        ChestBlockEntity b = chest(3, 5, new ItemStack(Items.DIRT, 3));
        ChestBlockEntity c = chest(3, 1, new ItemStack(Items.DIRT, 2));
        // The area from (0,0) to (6,6) takes in all four chests and the companion.
        base.setOrganizeArea(owner, new RectArea(new BlockPos(0, 64, 0), new BlockPos(6, 64, 6)));
        base.setOrganizeSourceChestPos(owner, new BlockPos(2, 64, 3));

        organize();
        world.tick(400);

        assertTrue(TestWorld.read(owner).contains("整理を始めます"), TestWorld.read(owner));
        assertTrue(source.isEmpty());
        // The 1 cobblestone already in chest a plus the 10 from the source makes 11.
        assertEquals(11, count(a, Items.COBBLESTONE));
        // The 3 plus 2 already stored and the 5 from the source total 10 across both dirt chests.
        assertEquals(10, count(b, Items.DIRT) + count(c, Items.DIRT));
        assertTrue(count(b, Items.DIRT) == 0 || count(c, Items.DIRT) == 0, "dirt is in one chest");
        ActivityLog.Entry organized = base.getActivityEntries().get(0);
        assertEquals(ActivityLog.Kind.ORGANIZED.ordinal(), organized.kind());
        // 18 is more than the 15 items the source held, so the logged count also covers items
        // moved while consolidating.
        assertEquals(18, organized.count());
        assertEquals(WorkMode.NONE, base.getWorkMode());
    }

    @Test
    void aNearlyFullPrimaryTakesWhatFitsAndTheDonorKeepsTheRest() {
        base.setRole(owner, CompanionRole.BASE);
        chest(2, 3, new ItemStack(Items.DIRT));
        ItemStack[] nearlyFull = new ItemStack[27];
        // Twenty-six stacks of 64 and one of 60 leave the primary exactly 4 cobblestone short of
        // 27 × 64 = 1728.
        for (int i = 0; i < 27; i++) nearlyFull[i] = new ItemStack(Items.COBBLESTONE, i < 26 ? 64 : 60);
        ChestBlockEntity primary = chest(4, 3, nearlyFull);
        ChestBlockEntity donor = chest(3, 5, new ItemStack(Items.COBBLESTONE, 10));
        base.setOrganizeArea(owner, new RectArea(new BlockPos(0, 64, 0), new BlockPos(6, 64, 6)));
        base.setOrganizeSourceChestPos(owner, new BlockPos(2, 64, 3));

        organize();
        world.tick(400);

        // The primary fills to 1728 by taking 4 of the donor's 10.
        assertEquals(27 * 64, count(primary, Items.COBBLESTONE));
        // The donor keeps 10 − 4 = 6 rather than being emptied.
        assertEquals(6, count(donor, Items.COBBLESTONE));
    }

    @Test
    void organizeNeedsABaseCompanionAnAreaAndASourceChest() {
        organize();
        assertTrue(TestWorld.read(owner).contains("自動整理は拠点役だけの機能です"), TestWorld.read(owner));
        base.setRole(owner, CompanionRole.BASE);
        organize();
        assertTrue(TestWorld.read(owner).contains("整理先エリアが未設定です"), TestWorld.read(owner));
        base.setOrganizeArea(owner, new RectArea(new BlockPos(0, 64, 0), new BlockPos(6, 64, 6)));
        organize();
        assertTrue(TestWorld.read(owner).contains("入り口チェストが未設定です"), TestWorld.read(owner));
        chest(2, 3, new ItemStack(Items.DIRT));
        base.setOrganizeSourceChestPos(owner, new BlockPos(2, 64, 3));
        organize();
        // The only chest in the area is the entry chest, which does not count as a destination.
        assertTrue(TestWorld.read(owner).contains("整理先エリアにチェスト(仕分け先)がありません"), TestWorld.read(owner));
        // None of the refused starts changed the work mode.
        assertEquals(WorkMode.NONE, base.getWorkMode());
    }
}
