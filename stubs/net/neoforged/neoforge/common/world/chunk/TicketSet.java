// Stand-in for NeoForge's net.neoforged.neoforge.common.world.chunk.TicketSet, written for this project (aicompanion); not NeoForge's code.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Set;

/** The chunks one owner forces, as chunk keys (x & 0xFFFFFFFF | z << 32, like ChunkPos.asLong). */
public record TicketSet(Set<Long> nonTicking, Set<Long> ticking) {
    boolean isEmpty() {
        return nonTicking.isEmpty() && ticking.isEmpty();
    }
}
