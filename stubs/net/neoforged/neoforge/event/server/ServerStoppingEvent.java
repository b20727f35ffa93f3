// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStoppingEvent, written for this project (aicompanion); not NeoForge's code.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** Posted on NeoForge.EVENT_BUS when the server begins to stop (ServerLifecycleHooks.handleServerStopping). */
public class ServerStoppingEvent extends Event {
    private final MinecraftServer server;

    public ServerStoppingEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
