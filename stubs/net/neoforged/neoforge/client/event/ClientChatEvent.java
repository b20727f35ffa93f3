// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientChatEvent, written for this project (aicompanion); not NeoForge's code.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** A chat line the player is about to send; cancelling it keeps it from being sent. */
public class ClientChatEvent extends Event implements ICancellableEvent {
    private String message;

    public ClientChatEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message == null ? "" : message;
    }
}
