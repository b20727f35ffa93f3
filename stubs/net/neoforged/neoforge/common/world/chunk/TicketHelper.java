// Stand-in for NeoForge's net.neoforged.neoforge.common.world.chunk.TicketHelper, written for this project (aicompanion); not NeoForge's code.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/** Given to a validation callback: the level's entity tickets of one controller, which it may remove. */
public final class TicketHelper {
    private final Map<UUID, TicketSet> entityTickets;

    TicketHelper(Map<UUID, TicketSet> entityTickets) {
        this.entityTickets = entityTickets;
    }

    public Map<UUID, TicketSet> getEntityTickets() {
        return Collections.unmodifiableMap(entityTickets);
    }

    public void removeAllTickets(UUID owner) {
        entityTickets.remove(owner);
    }
}
