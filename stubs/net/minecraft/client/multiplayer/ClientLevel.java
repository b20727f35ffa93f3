// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel, written for this project (aicompanion); not Mojang's code.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The client's level: a client-side view (isClientSide true) over the server level's blocks, entities and time. */
public class ClientLevel extends Level {
    private final Level serverLevel;

    public ClientLevel(Level serverLevel) {
        super(serverLevel, true);
        this.serverLevel = serverLevel;
    }

    /** The level this view shows. */
    public Level getServerLevel() {
        return serverLevel;
    }

    /** Every entity of the level that is not removed. */
    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }
}
