// Stand-in for Minecraft's net.minecraft.world.entity.OwnableEntity, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface OwnableEntity {
    @Nullable
    UUID getOwnerUUID();

    Level level();

    // The owner when it is a player in this entity's level.
    @Nullable
    default LivingEntity getOwner() {
        UUID uuid = getOwnerUUID();
        if (uuid == null) {
            return null;
        }
        for (Player player : level().players()) {
            if (uuid.equals(player.getUUID())) {
                return player;
            }
        }
        return null;
    }
}
