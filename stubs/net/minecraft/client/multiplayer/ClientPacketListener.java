// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener, written for this project (aicompanion); not Mojang's code.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The client's connection to the (integrated) server. */
public class ClientPacketListener {
    /** Chat lines that left the client (not cancelled by ClientChatEvent), as sent. */
    public final List<String> sentChat = new ArrayList<>();

    /** Sends a chat line typed by the player: ClientChatEvent first; a cancelled line is not sent. */
    public void sendChat(String message) {
        ClientChatEvent event = new ClientChatEvent(message);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled() || event.getMessage().isEmpty()) {
            return;
        }
        sentChat.add(event.getMessage());
    }
}
