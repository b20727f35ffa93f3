/*
 * Checks that a chat line naming an owned companion is turned into a craft order on the client
 * rather than sent as public chat. Item names that do not resolve, or resolve to several items,
 * are answered locally. It also checks how the item name resolver ranks exact names against
 * partial ones.
 */
package com.garnetec.aicompanion.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.aicompanion.ClientTestWorld;
import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.command.CommandIntent;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.network.CompanionManagementCommandPayload;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class CraftOrderChatListenerTest {

    @Test
    void chatLineBecomesCraftOrderAndBadItemNamesAreAnsweredLocally() {
        ClientTestWorld w = new ClientTestWorld();
        CompanionEntity bob = w.companion(3, 0);
        bob.setCustomName(Component.literal("Bob"));
        // The management command goes through the server path, so the companion is known to the
        // server before the client asks for the list.
        TestWorld.send(w.player, new CompanionManagementCommandPayload(bob.getUUID(), CommandIntent.SET_ROLE_BASE));
        w.tick(100); // the listener's keepalive brings the companion list
        var connection = w.mc.getConnection();

        connection.sendChat("Bob craft 4 torch");
        w.tick(1);
        // w.read() is the client-side chat, where the acceptance line is shown with the resolved
        // display name and count.
        assertTrue(w.read().contains("Craft order accepted: Torch x4"), w.read());

        connection.sendChat("Bob craft 2 xyzzy");
        connection.sendChat("Bob craft 2 pickaxe");
        connection.sendChat("hello Bob");
        w.tick(1);
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the number
        // of occurrences. Exactly one means only the torch order reached the server, and the xyzzy
        // and pickaxe lines stopped on the client.
        assertEquals(1, TestWorld.read(w.player).split("Craft order accepted", -1).length - 1, TestWorld.read(w.player));
        assertEquals(List.of("hello Bob"), connection.sentChat); // orders never go out as public chat
        String local = w.read();
        assertTrue(local.contains("No item named \"xyzzy\" was found."), local);
        assertTrue(local.contains("\"pickaxe\" matches several items: Iron Pickaxe, "), local);
    }

    @Test
    void itemNameResolverPrefersExactNamesOverPartialOnes() {
        new TestWorld(); // registries and lang
        assertEquals(Items.COAL, ItemNameResolver.resolve("coal").item()); // Charcoal, Coal Ore... only contain it
        // A plural form still resolves to the single item Torch.
        assertEquals(Items.TORCH, ItemNameResolver.resolve("torches").item());
        assertEquals(Items.IRON_INGOT, ItemNameResolver.resolve("ingot").item()); // the one partial match
        ItemNameResolver.Result many = ItemNameResolver.resolve("pickaxe");
        assertEquals(ItemNameResolver.Kind.AMBIGUOUS, many.kind());
        // Among several matches the first candidate is Iron Pickaxe, which is also the first name
        // in the ambiguity message checked above.
        assertEquals("Iron Pickaxe", many.candidates().get(0));
        assertEquals(ItemNameResolver.Kind.NOT_FOUND, ItemNameResolver.resolve("xyzzy").kind());
    }
}
