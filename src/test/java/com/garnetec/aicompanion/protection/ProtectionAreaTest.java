/*
 * Covers the protection wand: two clicks place flags that confirm a ProtectionArea, which is
 * saved, synced to the client cache for each dimension, and respected by a working companion. The
 * constructor joins the client and puts the wand in the owner's hand. After each test both the
 * client and the client area cache are cleared. A plain click places a flag one above the clicked
 * block, while a sneaking click places it on the clicked block itself, so one area can span
 * different heights.
 */
package com.garnetec.aicompanion.protection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.aicompanion.AICompanionMod;
import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.client.ClientProtectionAreaCache;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.ai.procure.InventoryCrafting;
import com.garnetec.aicompanion.network.StartMiningWorkPayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProtectionAreaTest {
    private final TestWorld world = new TestWorld();
    private final ServerPlayer owner = world.login("Steve", 0.5, 9.5);
    private final Minecraft mc = Minecraft.getInstance();

    ProtectionAreaTest() {
        mc.joinWorld(owner);
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AICompanionMod.PROTECTION_WAND.get()));
    }

    @AfterEach
    void leave() {
        mc.disconnect();
        Minecraft.resetInstance();
        // The area cache is static state outside the client instance, so the client reset does not
        // clear it.
        ClientProtectionAreaCache.clear();
    }

    private void click(int x, int y, int z, boolean sneak) {
        owner.setShiftKeyDown(sneak);
        BlockPos pos = new BlockPos(x, y, z);
        mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        owner.setShiftKeyDown(false);
    }

    private String lastMessage() {
        return owner.messages.get(owner.messages.size() - 1).getString();
    }

    @Test
    void twoWandClicksConfirmAnAreaThatIsSavedAndSynced() {
        click(0, 63, 0, false);
        assertEquals("[保護エリア] フラグを設置しました(あと1点でエリア確定)", lastMessage());
        // The pending flag reaches the client before the area is confirmed.
        assertEquals(List.of(new BlockPos(0, 64, 0)), ClientProtectionAreaCache.getPendingFlags());

        // Sneaking keeps this flag at the clicked Y 63, so the area spans Y 63..64.
        click(4, 63, 5, true);
        assertEquals("[保護エリア] フラグを設置し、保護エリアが確定しました", lastMessage());
        ProtectionArea synced = ClientProtectionAreaCache.getAreas().get(0);
        // Bounds come out as min 0,63,0 and max 4,64,5, whatever the click order.
        assertEquals(List.of(0, 63, 0, 4, 64, 5),
                List.of(synced.minX(), synced.minY(), synced.minZ(), synced.maxX(), synced.maxY(), synced.maxZ()));
        assertTrue(ClientProtectionAreaCache.getPendingFlags().isEmpty());
        // 2,64,3 lies inside, while 2,65,3 is one above maxY.
        assertTrue(ProtectionAreaManager.isProtected(world.level, new BlockPos(2, 64, 3)));
        assertTrue(!ProtectionAreaManager.isProtected(world.level, new BlockPos(2, 65, 3)));
        // 両端を含む: 角は保護、1 ブロック外は保護されない
        assertTrue(ProtectionAreaManager.isProtected(world.level, new BlockPos(0, 63, 0))
                && ProtectionAreaManager.isProtected(world.level, new BlockPos(4, 64, 5)));
        assertTrue(!ProtectionAreaManager.isProtected(world.level, new BlockPos(5, 64, 5))
                && !ProtectionAreaManager.isProtected(world.level, new BlockPos(0, 62, 0))
                && !ProtectionAreaManager.isProtected(world.level, new BlockPos(4, 64, 6)));

        // Chunks are saved and a new server is built on the same world save to check that the area
        // persists.
        world.server.saveAllChunks(false, true, false);
        MinecraftServer reloaded = new MinecraftServer(world.server.getWorldSave());
        // The expected area is built from the two flags in click order and must equal the stored
        // one.
        assertEquals(List.of(new ProtectionArea(new BlockPos(0, 64, 0), new BlockPos(4, 63, 5))),
                ProtectionAreaSavedData.get(reloaded.overworld()).getConfirmedAreas());

        // ログイン時と次元移動時に、その次元の内容が送られる
        ClientProtectionAreaCache.clear();
        world.server.getPlayerList().placeNewPlayer(owner);
        // Rejoining sends this dimension's one area.
        assertEquals(1, ClientProtectionAreaCache.getAreas().size());
        owner.teleportTo(world.server.getLevel(Level.NETHER), 0.5, 64, 0.5, 0, 0);
        // The Nether has no areas, so the cache is emptied rather than kept.
        assertTrue(ClientProtectionAreaCache.getAreas().isEmpty());
    }

    @Test
    void flagsCornersAndTheCompanionBreaksAndPlacesNothingInside() {
        click(8, 63, 8, false);
        // Clicking the same spot twice removes the pending flag.
        click(8, 63, 8, false);
        assertEquals("[保護エリア] フラグを解除しました", lastMessage());
        click(8, 63, 8, false);
        click(9, 63, 9, false);
        // Flags at 8 and 9 confirm an area, and clicking its corner 9,64,9 again removes it.
        click(9, 63, 9, false);
        assertEquals("[保護エリア] 保護エリアを解除しました", lastMessage());
        assertTrue(ClientProtectionAreaCache.getAreas().isEmpty());

        // 暗い石室(-2..2 × 63..66 × -2..2)をまるごと保護: 壁の鉄鉱石は掘らず、松明も置かない
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-2, 64, -2), new BlockPos(2, 66, 2))) {
            // Air is left in the 3x3 centre for Y 64..65, and everything else in the 5x5x3 box,
            // including the ceiling at Y 66, is stone.
            boolean inside = Math.abs(pos.getX()) <= 1 && Math.abs(pos.getZ()) <= 1 && pos.getY() <= 65;
            if (!inside) world.level.setBlockAndUpdate(pos.immutable(), Blocks.STONE.defaultBlockState());
        }
        // Iron ore replaces the wall stone at 2,64,0.
        world.level.setBlockAndUpdate(new BlockPos(2, 64, 0), Blocks.IRON_ORE.defaultBlockState());
        click(-2, 62, -2, true);
        // Sneak clicks keep the flags at -2,62,-2 and 2,66,2, so the area covers the whole room
        // from Y 62 to 66.
        click(2, 66, 2, true);
        CompanionEntity miner = world.companion(owner, 0.5, 0.5);
        miner.getInventory().addItem(new ItemStack(Items.IRON_PICKAXE));
        miner.getInventory().addItem(new ItemStack(Items.TORCH, 4));
        // The mining order is sent with an empty list.
        TestWorld.send(owner, new StartMiningWorkPayload(miner.getUUID(), List.of()));
        // 200 ticks give the miner time to act.
        world.tick(200);

        // The ore still in place, all four torches unused and no cobblestone picked up together
        // show that nothing inside the area was broken or placed.
        assertTrue(world.level.getBlockState(new BlockPos(2, 64, 0)).is(Blocks.IRON_ORE));
        assertEquals(4, InventoryCrafting.count(miner.getInventory(), Items.TORCH));
        assertEquals(0, InventoryCrafting.count(miner.getInventory(), Items.COBBLESTONE));
    }
}
