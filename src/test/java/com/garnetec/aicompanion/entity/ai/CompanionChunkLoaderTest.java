/*
 * Checks that the mod's ticket controller keeps exactly the chunk a working companion stands in
 * ticking. The ticket must follow the companion to a new chunk, releasing the old one, and
 * disappear once the work mode is stopped. StandinModLoader loads the mod so its first registered
 * TicketController can be read, and getEntityTickets is checked after each step.
 */
package com.garnetec.aicompanion.entity.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import com.garnetec.aicompanion.AICompanionMod;
import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.command.CommandIntent;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.network.CompanionManagementCommandPayload;
import com.garnetec.aicompanion.network.StartMiningWorkPayload;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.StandinModLoader;
import net.neoforged.neoforge.common.world.chunk.TicketController;

import org.junit.jupiter.api.Test;

class CompanionChunkLoaderTest {

    @Test
    void workingCompanionKeepsItsChunkTickingUntilWorkStops() {
        TestWorld world = new TestWorld();
        // The first controller the mod registered is the one whose entity tickets are checked.
        TicketController controller = StandinModLoader.load(AICompanionMod.class, false).getTicketControllers().get(0);
        ServerPlayer owner = world.login("Steve", 0.5, 0.5);
        CompanionEntity companion = world.companion(owner, 2.5, 0.5);
        world.tick(1);
        // An idle companion holds no tickets.
        assertTrue(controller.getEntityTickets(world.level).isEmpty());

        TestWorld.send(owner, new StartMiningWorkPayload(companion.getUUID(),
                List.of(new StartMiningWorkPayload.Entry(ResourceLocation.parse("minecraft:coal_ore"), 3))));
        world.tick(1);
        ChunkPos first = new ChunkPos(companion.blockPosition());
        // After one tick of mining work, the tickets keyed by the companion's UUID hold only the
        // chunk at its block position.
        assertEquals(Set.of(first.toLong()), controller.getEntityTickets(world.level).get(companion.getUUID()).ticking());

        // 32 blocks on x is two 16-block chunks, so the companion is sure to land in another
        // chunk.
        companion.teleportTo(companion.getX() + 32, 64, companion.getZ());
        world.tick(1);
        ChunkPos moved = new ChunkPos(companion.blockPosition());
        assertEquals(Set.of(moved.toLong()), controller.getEntityTickets(world.level).get(companion.getUUID()).ticking());
        // The chunk it left is no longer forced.
        assertFalse(controller.isChunkForced(world.level, first.x, first.z));

        TestWorld.send(owner, new CompanionManagementCommandPayload(companion.getUUID(), CommandIntent.STOP_WORK_MODE));
        // Checked without a tick: stopping work releases the tickets at once.
        assertTrue(controller.getEntityTickets(world.level).isEmpty());
    }
}
