// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer, written for this project (aicompanion); not Mojang's code.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

/** The client's own player: same UUID and name as its server player, living in the client level. */
public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }
}
