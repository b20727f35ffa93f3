/*
 * Tests the companion manager list and management orders for companions whose chunk is unloaded.
 * The unload and reload helpers imitate a chunk going away and coming back: the entity is saved to
 * a tag and removed as UNLOADED_TO_CHUNK, and later a fresh entity is created from that tag and
 * added to the level. Other tests reuse these helpers. The list test sends a request from the
 * client and reads the client cache, and the disband test checks that the order is booked in the
 * roster and carried out when the companion loads again.
 */
package com.garnetec.aicompanion.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.garnetec.aicompanion.AICompanionMod;
import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.client.CompanionListClientCache;
import com.garnetec.aicompanion.command.CommandIntent;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.CompanionRosterSavedData;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CompanionListRequestTest {

    @AfterEach
    void closeClient() {
        Minecraft.resetInstance();
    }

    /** The chunk of the companion unloads: it is saved and leaves the level. */
    static CompoundTag unload(CompanionEntity companion) {
        CompoundTag tag = new CompoundTag();
        // Saving comes before removal so the tag holds the live state; the unload removal reason
        // is what leaves a roster snapshot, as the disband test counts.
        companion.save(tag);
        companion.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        return tag;
    }

    /** The chunk loads again: the companion comes back from its saved tag. */
    static CompanionEntity reload(TestWorld world, CompoundTag tag) {
        CompanionEntity companion = AICompanionMod.COMPANION.get().create(world.level);
        companion.load(tag);
        // Adding the entity as new runs its load-time handling, which is where a booked disband
        // can act on the next tick.
        world.level.addFreshEntity(companion);
        return companion;
    }

    @Test
    void managerListShowsLiveAndUnloadedCompanions() {
        TestWorld world = new TestWorld();
        ServerPlayer owner = world.login("Steve", 0.5, 0.5);
        Minecraft.getInstance().joinWorld(owner);
        CompanionEntity live = world.companion(owner, 2.5, 0.5);
        CompanionEntity away = world.companion(owner, 4.5, 0.5);
        unload(away);

        // The reply is handled before sendToServer returns in this setup, so the cache can be read
        // straight after.
        PacketDistributor.sendToServer(new CompanionListRequestPayload());
        List<CompanionListResponsePayload.Summary> list = CompanionListClientCache.getCompanions();
        // The live companion comes first, followed by the unloaded one taken from the roster.
        assertEquals(List.of(live.getUUID(), away.getUUID()), list.stream().map(CompanionListResponsePayload.Summary::id).toList());
        // The tracked flag is true only for the companion that is present in the level.
        assertTrue(list.get(0).meta().flags().tracked());
        assertFalse(list.get(1).meta().flags().tracked());
        // The unloaded companion's role name is read from its snapshot.
        assertEquals("EXPLORER", list.get(1).meta().roleName());
    }

    @Test
    void disbandOfAnUnloadedCompanionIsBookedAndDoneWhenItLoads() {
        TestWorld world = new TestWorld();
        ServerPlayer owner = world.login("Steve", 0.5, 0.5);
        CompanionEntity away = world.companion(owner, 4.5, 0.5);
        CompoundTag saved = unload(away);
        CompanionRosterSavedData roster = CompanionRosterSavedData.get(world.server);
        // Unloading leaves exactly one snapshot for the owner.
        assertEquals(1, roster.snapshotsFor(owner.getUUID()).size());

        TestWorld.send(owner, new CompanionManagementCommandPayload(away.getUUID(), CommandIntent.DISBAND));
        assertTrue(TestWorld.read(owner).endsWith("[コンパニオン] 遠くにいるNPCを削除予約しました(次回読み込み時に離脱します)\n"));
        // The snapshot leaves the roster at once, although the entity itself only goes once it
        // loads.
        assertTrue(roster.snapshotsFor(owner.getUUID()).isEmpty());
        CompanionEntity back = reload(world, saved);
        // One tick is enough for the booked disband to remove the reloaded entity.
        world.tick(1);
        assertTrue(back.isRemoved());
        assertTrue(roster.snapshotsFor(owner.getUUID()).isEmpty());
    }
}
