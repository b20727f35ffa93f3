// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final ResourceKey<DamageType> key;
    private final DamageType type;
    @Nullable
    private final Entity causingEntity;
    @Nullable
    private final Entity directEntity;
    @Nullable
    private final Vec3 damageSourcePosition;

    public DamageSource(ResourceKey<DamageType> key, DamageType type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this(key, type, directEntity, causingEntity, null);
    }

    public DamageSource(ResourceKey<DamageType> key, DamageType type, @Nullable Entity directEntity, @Nullable Entity causingEntity,
            @Nullable Vec3 position) {
        this.key = key;
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    @Nullable
    public Entity getEntity() {
        return causingEntity;
    }

    @Nullable
    public Entity getDirectEntity() {
        return directEntity;
    }

    public boolean isDirect() {
        return causingEntity == directEntity;
    }

    @Nullable
    public Vec3 getSourcePosition() {
        if (damageSourcePosition != null) {
            return damageSourcePosition;
        }
        return directEntity != null ? directEntity.position() : null;
    }

    public DamageType type() {
        return type;
    }

    public String getMsgId() {
        return type.msgId();
    }

    public float getFoodExhaustion() {
        return type.exhaustion();
    }

    public boolean is(ResourceKey<DamageType> other) {
        return key.equals(other);
    }

    /**
     * Reads a flag on this stub's DamageType, as bypassesShield and isProjectile do; Minecraft
     * decides armor bypass through the bypasses-armor damage type tag instead.
     */
    public boolean bypassesArmor() {
        return type.bypassesArmor();
    }

    public boolean bypassesShield() {
        return type.bypassesShield();
    }

    public boolean isProjectile() {
        return type.isProjectile();
    }

    @Override
    public String toString() {
        return "DamageSource (" + type.msgId() + ")";
    }
}
