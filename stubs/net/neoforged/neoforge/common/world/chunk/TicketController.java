// Stand-in for NeoForge's net.neoforged.neoforge.common.world.chunk.TicketController, written for this project (aicompanion); not NeoForge's code.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Forces chunks on behalf of owners (entities, by UUID), kept per level. */
public final class TicketController {
    private final ResourceLocation id;
    @Nullable
    private final LoadingValidationCallback callback;
    private final Map<ServerLevel, Map<UUID, TicketSet>> tickets = new HashMap<>();

    public TicketController(ResourceLocation id, @Nullable LoadingValidationCallback callback) {
        this.id = id;
        this.callback = callback;
    }

    public ResourceLocation id() {
        return id;
    }

    /** Adds or removes the owner's ticket for the chunk; true if that changed anything. */
    public boolean forceChunk(ServerLevel level, Entity owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        long key = chunkKey(chunkX, chunkZ);
        Map<UUID, TicketSet> owners = tickets.computeIfAbsent(level, l -> new LinkedHashMap<>());
        UUID uuid = owner.getUUID();
        if (add) {
            TicketSet set = owners.computeIfAbsent(uuid, u -> new TicketSet(new HashSet<>(), new HashSet<>()));
            return (ticking ? set.ticking() : set.nonTicking()).add(key);
        }
        TicketSet set = owners.get(uuid);
        if (set == null) {
            return false;
        }
        boolean changed = (ticking ? set.ticking() : set.nonTicking()).remove(key);
        if (set.isEmpty()) {
            owners.remove(uuid);
        }
        return changed;
    }

    /** Stand-in glue: the owners' tickets in that level (read-only view). */
    public Map<UUID, TicketSet> getEntityTickets(ServerLevel level) {
        return Collections.unmodifiableMap(tickets.getOrDefault(level, Map.of()));
    }

    /** Stand-in glue: whether any owner forces that chunk in that level. */
    public boolean isChunkForced(ServerLevel level, int chunkX, int chunkZ) {
        long key = chunkKey(chunkX, chunkZ);
        for (TicketSet set : tickets.getOrDefault(level, Map.of()).values()) {
            if (set.ticking().contains(key) || set.nonTicking().contains(key)) {
                return true;
            }
        }
        return false;
    }

    /** Stand-in glue: runs the validation callback over the level's tickets, as NeoForge does when a level loads. */
    public void validateTickets(ServerLevel level) {
        if (callback != null) {
            callback.validateTickets(level, new TicketHelper(tickets.computeIfAbsent(level, l -> new LinkedHashMap<>())));
        }
    }

    static long chunkKey(int chunkX, int chunkZ) {
        return (chunkX & 0xFFFFFFFFL) | ((chunkZ & 0xFFFFFFFFL) << 32);
    }
}
