/*
 * Sends rename and skin payloads from the owner and from a non-owner, and checks the companion's
 * name and skin id after each one.
 */
package com.garnetec.aicompanion.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.command.CommandIntent;
import com.garnetec.aicompanion.entity.CompanionEntity;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The server side of the name box (CompanionScreenTest types into it) and of the manager's SKIN tab. */
class RenameAndSkinTest {

    @Test
    void renameTrimsOrClearsAndSkinTakesOnlyKnownForms() {
        TestWorld world = new TestWorld();
        ServerPlayer owner = world.login("Steve", 0.5, 0.5);
        ServerPlayer other = world.login("Alex", 1.5, 0.5);
        CompanionEntity companion = world.companion(owner, 2.5, 0.5);

        // Surrounding spaces are trimmed.
        TestWorld.send(owner, new RenameCompanionPayload(companion.getId(), "  Alice "));
        assertEquals("Alice", companion.getCustomName().getString());
        TestWorld.send(owner, new CompanionManagementCommandPayload(companion.getUUID(), CommandIntent.SIT));
        // The custom name replaces the default prefix in command replies.
        assertEquals("[Alice] 座って待機します", owner.messages.get(owner.messages.size() - 1).getString());
        // A rename from someone who is not the owner is ignored.
        TestWorld.send(other, new RenameCompanionPayload(companion.getId(), "Mallory"));
        assertEquals("Alice", companion.getCustomName().getString());
        // An empty name clears the custom name and hides the name tag.
        TestWorld.send(owner, new RenameCompanionPayload(companion.getId(), ""));
        assertNull(companion.getCustomName());
        assertFalse(companion.isCustomNameVisible());

        TestWorld.send(owner, new SetCompanionSkinPayload(companion.getUUID(), "preset:3"));
        assertEquals("preset:3", companion.getSkinId());
        // Both preset:9 and a custom path with a parent-directory step are rejected, so preset:3
        // stays.
        TestWorld.send(owner, new SetCompanionSkinPayload(companion.getUUID(), "preset:9"));
        TestWorld.send(owner, new SetCompanionSkinPayload(companion.getUUID(), "custom:../x.png"));
        assertEquals("preset:3", companion.getSkinId());
        // A plain file name after custom: is accepted.
        TestWorld.send(owner, new SetCompanionSkinPayload(companion.getUUID(), "custom:alice.png"));
        assertEquals("custom:alice.png", companion.getSkinId());
    }
}
