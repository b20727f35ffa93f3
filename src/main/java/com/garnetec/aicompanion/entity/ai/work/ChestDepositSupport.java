/*
 * Moves non-food stacks from the companion's backpack into containers inside a work area, and
 * animates chests opening and closing. Containers are found by scanning the area with a widened Y
 * range for blocks exposing an item handler, skipping furnaces. Depositing goes through that same
 * capability and keeps whatever does not fit. hasDepositableItem and depositNonFood share one
 * test, so they always agree on what may be moved.
 */
package com.garnetec.aicompanion.entity.ai.work;

import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.RectArea;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/**
 * 収納系ゴール(倉庫モード・帰還収納)で共有するチェスト操作。
 * 食料以外の所持品をエリア内のチェストへ入れる。
 */
public final class ChestDepositSupport {
    /** エリアの Y 範囲を上下に広げて走査する量(他の走査と同じ)。 */
    private static final int SCAN_Y_MARGIN = 8;

    private ChestDepositSupport() {
    }

    /** バックパックに食料以外のスタックが1つでもあるか。 */
    public static boolean hasDepositableItem(CompanionEntity mob) {
        SimpleContainer inv = mob.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (isDepositable(mob, inv.getItem(i))) {
                return true;
            }
        }
        return false;
    }

    /** 食料以外のスタックをチェストへ入れる。入りきらない分は手元に残す。1つでも入れば true。 */
    public static boolean depositNonFood(ServerLevel level, CompanionEntity mob, BlockPos pos) {
        // A position with no item handler, such as a container removed since the scan, deposits
        // nothing.
        IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
        if (handler == null) {
            return false;
        }
        SimpleContainer inv = mob.getInventory();
        boolean movedAny = false;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!isDepositable(mob, s)) continue;
            // The slot itself is rewritten only below, once the remainder is known.
            // insertItemStacked tops up matching stacks before filling empty slots.
            ItemStack remainder = ItemHandlerHelper.insertItemStacked(handler, s.copy(), false);
            // Inserting 64 cobblestone into room for 40 leaves 24 in the slot. A full container
            // returns all 64, and the slot is left alone.
            if (remainder.getCount() < s.getCount()) {
                movedAny = true;
                inv.setItem(i, remainder.isEmpty() ? ItemStack.EMPTY : remainder);
            }
        }
        return movedAny;
    }

    /** エリア内(Y は上下に広げる)の読み込み済みコンテナ。かまど類は除く。 */
    public static List<BlockPos> scanAreaChests(ServerLevel level, RectArea area) {
        List<BlockPos> out = new ArrayList<>();
        // With SCAN_Y_MARGIN 8, an area from Y 60 to 62 is scanned from Y 52 to 70; X and Z stay
        // within the area.
        BlockPos min = new BlockPos(area.minX(), area.minY() - SCAN_Y_MARGIN, area.minZ());
        BlockPos max = new BlockPos(area.maxX(), area.maxY() + SCAN_Y_MARGIN, area.maxZ());
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            // Unloaded positions are skipped before their block or capability is read.
            if (!level.isLoaded(pos)) continue;
            // Furnaces can also expose an item handler, so they are excluded by block type.
            if (level.getBlockState(pos).getBlock() instanceof AbstractFurnaceBlock) continue;
            // Any block with an item handler counts as a target, not only chests.
            if (level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null) == null) continue;
            // betweenClosed hands out one reused mutable position, so a copy is stored.
            out.add(pos.immutable());
        }
        return out;
    }

    /** チェストの開閉表示トグル (大チェストは 2 ブロック両方)。 */
    public static void setChestOpen(ServerLevel level, BlockPos pos, boolean open) {
        // The given half is toggled first; for a double chest the other half is found from the
        // chest type and facing.
        boolean triggered = toggleContainerAt(level, pos, open);
        BlockState st = level.getBlockState(pos);
        if (st.getBlock() instanceof ChestBlock && st.hasProperty(ChestBlock.TYPE)
                && st.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            Direction connected = ChestBlock.getConnectedDirection(st);
            triggered |= toggleContainerAt(level, pos.relative(connected), open);
        }
        // One sound plays at the given position, at half volume and pitch 0.9 to 1.0, and only if
        // at least one half was a chest block entity.
        if (triggered) {
            level.playSound(null, pos, open ? SoundEvents.CHEST_OPEN : SoundEvents.CHEST_CLOSE,
                    SoundSource.BLOCKS, 0.5F, level.random.nextFloat() * 0.1F + 0.9F);
        }
    }

    private static boolean toggleContainerAt(ServerLevel level, BlockPos pos, boolean open) {
        // Anything but a chest block entity is skipped and reports false, so it gets no animation
        // or sound.
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity)) return false;
        BlockState st = level.getBlockState(pos);
        // Event id 1 is the one chests handle for their lid, with parameter 1 to show it open and
        // 0 to show it closed.
        level.blockEvent(pos, st.getBlock(), 1, open ? 1 : 0);
        return true;
    }

    private static boolean isDepositable(CompanionEntity mob, ItemStack s) {
        // Empty stacks are never deposited, and the companion's own test decides what counts as
        // food.
        return !s.isEmpty() && !mob.isFood(s);
    }
}
