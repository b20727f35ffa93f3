// Stand-in for Minecraft's net.minecraft.world.entity.EntityAttachments, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.world.phys.Vec3;

// Attachment points of an entity of the given size: the name tag sits just above the head, passengers on top.
public class EntityAttachments {
    private final float height;

    public EntityAttachments(float width, float height) {
        this.height = height;
    }

    @Nullable
    public Vec3 getNullable(EntityAttachment attachment, int index, float yRot) {
        if (index != 0) {
            return null;
        }
        return switch (attachment) {
            case NAME_TAG -> new Vec3(0.0, height + 0.5, 0.0);
            case PASSENGER -> new Vec3(0.0, height, 0.0);
            case VEHICLE -> Vec3.ZERO;
            case WARDEN_CHEST -> new Vec3(0.0, height / 2.0, 0.0);
        };
    }

    public Vec3 get(EntityAttachment attachment, int index, float yRot) {
        Vec3 v = getNullable(attachment, index, yRot);
        if (v == null) {
            throw new IllegalStateException("No attachment " + attachment + "[" + index + "]");
        }
        return v;
    }
}
