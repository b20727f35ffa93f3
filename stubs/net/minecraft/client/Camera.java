// Stand-in for Minecraft's net.minecraft.client.Camera, written for this project (aicompanion); not Mojang's code.
package net.minecraft.client;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** The first-person camera: at the eyes of the camera entity. */
public class Camera {
    private Vec3 position = Vec3.ZERO;

    public void setup(@Nullable Entity entity, float partialTick) {
        if (entity != null) {
            position = entity.getEyePosition(partialTick);
        }
    }

    public Vec3 getPosition() {
        return position;
    }
}
