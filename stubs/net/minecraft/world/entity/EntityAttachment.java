// Stand-in for Minecraft's net.minecraft.world.entity.EntityAttachment, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.entity;

public enum EntityAttachment {
    PASSENGER,
    VEHICLE,
    NAME_TAG,
    WARDEN_CHEST
}
