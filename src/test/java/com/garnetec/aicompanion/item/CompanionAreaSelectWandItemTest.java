/*
 * Drives the storage and organize area wands through the client game mode. A companion is first
 * bound by a sneaking right-click on it, then two plain clicks confirm a RectArea, and further
 * clicks clear a corner, clear the area, or set an entrance chest. The constructor joins the
 * client to the owner's world, and the after-each hook disconnects and resets the client
 * singleton. Assertions read the owner's latest chat message and the companion's server-side and
 * synced area fields.
 */
package com.garnetec.aicompanion.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.aicompanion.AICompanionMod;
import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.RectArea;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CompanionAreaSelectWandItemTest {
    private final TestWorld world = new TestWorld();
    private final ServerPlayer owner = world.login("Steve", 0.5, 6.5);
    private final CompanionEntity companion = world.companion(owner, 0.5, 0.5);
    private final Minecraft mc = Minecraft.getInstance();

    CompanionAreaSelectWandItemTest() {
        // Must run before any helper that clicks, since they use mc.gameMode and mc.player.
        mc.joinWorld(owner);
    }

    @AfterEach
    void leave() {
        mc.disconnect();
        Minecraft.resetInstance();
    }

    private void hold(Item wand) {
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(wand));
    }

    private void bind() {
        // Sneak is held only during the interaction, so later clicks are not taken as sneak
        // clicks.
        owner.setShiftKeyDown(true);
        mc.gameMode.interact(mc.player, companion, InteractionHand.MAIN_HAND);
        owner.setShiftKeyDown(false);
    }

    /** 右クリックでブロックの上面を指す(しゃがみ指定つき)。 */
    private void click(int x, int y, int z, boolean sneak) {
        owner.setShiftKeyDown(sneak);
        BlockPos pos = new BlockPos(x, y, z);
        // The hit is on the top face of the block, so a plain click stores the block above:
        // clicking Y 63 records Y 64, as the messages below show.
        mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        owner.setShiftKeyDown(false);
    }

    private String lastMessage() {
        return owner.messages.get(owner.messages.size() - 1).getString();
    }

    @Test
    void storageWandBindsAndTwoClicksSetTheAreaSavedAndSynced() {
        hold(AICompanionMod.STORAGE_AREA_WAND.get());
        bind();
        // Only the prefix and suffix are fixed; the middle holds the bound companion's name.
        assertTrue(lastMessage().startsWith("[収納先エリア] ") && lastMessage().endsWith(" に紐付けました"), lastMessage());

        click(10, 63, 10, false);
        // The stored first point is 10,64,10, one above the clicked 10,63,10.
        assertEquals("[収納先エリア] 1点目を設置しました(あと1点で確定) pos=10, 64, 10", lastMessage());
        click(14, 63, 12, false);
        assertTrue(lastMessage().endsWith("のエリアを確定しました start=10, 64, 10 end=14, 64, 12"), lastMessage());

        RectArea area = companion.getStorageArea();
        // Both corners carry Y 64, so the confirmed area is one layer high with min and max taken
        // from the two clicks.
        assertEquals(new BlockPos(10, 64, 10), new BlockPos(area.minX(), area.minY(), area.minZ()));
        assertEquals(new BlockPos(14, 64, 12), new BlockPos(area.maxX(), area.maxY(), area.maxZ()));
        // The synced copy must already equal the server field right after confirmation.
        assertEquals(area, companion.getSyncedStorageArea());
        CompoundTag saved = new CompoundTag();
        // Saving into a tag and loading it into a new entity checks that the storage area is part
        // of the saved data.
        companion.saveWithoutId(saved);
        CompanionEntity reloaded = AICompanionMod.COMPANION.get().create(world.level);
        reloaded.load(saved);
        assertEquals(area, reloaded.getStorageArea());
    }

    @Test
    void wandCornerRulesAndTheOrganizeSourceChest() {
        // 未紐付け: 先に選択を促す
        hold(AICompanionMod.ORGANIZE_AREA_WAND.get());
        click(0, 63, 0, false);
        assertEquals("[整理先エリア] 先にしゃがみ+右クリックでコンパニオンを選択してください", lastMessage());
        bind();

        // 同じ点を 2 回: 1 点目の解除
        click(2, 63, 2, false);
        click(2, 63, 2, false);
        assertEquals("[整理先エリア] 1点目を解除しました", lastMessage());
        assertNull(companion.getOrganizeArea());

        // 確定後、隅をクリックすると解除(隅でない点は新しい 1 点目)
        click(0, 63, 0, false);
        // Clicks at 0 and 6 confirm an area covering 0..6 on X and Z at Y 64.
        click(6, 63, 6, false);
        assertEquals(new RectArea(new BlockPos(0, 64, 0), new BlockPos(6, 64, 6)), companion.getSyncedOrganizeArea());
        // This click lands on the confirmed corner 6,64,6, so it clears the area instead of
        // starting a new first point.
        click(6, 63, 6, false);
        assertEquals("[整理先エリア] エリアを解除しました", lastMessage());
        assertNull(companion.getOrganizeArea());
        // Both the server field and its synced copy are cleared.
        assertNull(companion.getSyncedOrganizeArea());

        // しゃがみクリック: チェストは入り口に設定/解除、石は拒否
        world.level.setBlockAndUpdate(new BlockPos(2, 64, 3), Blocks.CHEST.defaultBlockState());
        // The chest stands at Y 64 and is clicked at its own position; a sneak click stores the
        // clicked block itself, not the one above.
        click(2, 64, 3, true);
        assertEquals(new BlockPos(2, 64, 3), companion.getOrganizeSourceChestPos());
        assertTrue(lastMessage().endsWith(" の入り口チェストを設定しました"), lastMessage());
        // A second sneak click on the same chest toggles the entrance off.
        click(2, 64, 3, true);
        assertNull(companion.getOrganizeSourceChestPos());
        assertEquals("[整理先エリア] 入り口チェストの指定を解除しました", lastMessage());
        // No chest stands at 3,63,3, so the sneak click is refused with a message.
        click(3, 63, 3, true);
        assertEquals("[整理先エリア] しゃがみ+右クリックはチェスト等の収納ブロックを狙ってください", lastMessage());
    }
}
