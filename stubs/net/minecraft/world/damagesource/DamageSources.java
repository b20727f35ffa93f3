// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

// One per level (Level.damageSources()); hands out the damage sources the stand-in's entities use.
public class DamageSources {
    private final DamageSource generic = source(DamageTypes.GENERIC, new DamageType("generic", 0.0F));
    private final DamageSource starve = source(DamageTypes.STARVE, new DamageType("starve", 0.0F, true, true, false));
    private final DamageSource fall = source(DamageTypes.FALL, new DamageType("fall", 0.0F, true, true, false));
    private final DamageSource drown = source(DamageTypes.DROWN, new DamageType("drown", 0.0F, true, true, false));
    private final DamageSource inWall = source(DamageTypes.IN_WALL, new DamageType("inWall", 0.0F, true, true, false));
    private final DamageSource fellOutOfWorld = source(DamageTypes.FELL_OUT_OF_WORLD, new DamageType("outOfWorld", 0.0F, true, true, false));
    private final DamageSource magic = source(DamageTypes.MAGIC, new DamageType("magic", 0.0F, true, true, false));
    private final DamageSource genericKill = source(DamageTypes.GENERIC_KILL, new DamageType("genericKill", 0.0F, true, true, false));

    /**
     * Takes no registry access, and the types are built here with fixed values; Minecraft's
     * constructor takes the registry access and looks each damage type up in the damage type
     * registry.
     */
    public DamageSources() {
    }

    private static DamageSource source(ResourceKey<DamageType> key, DamageType type) {
        return new DamageSource(key, type, null, null);
    }

    public DamageSource generic() {
        return generic;
    }

    public DamageSource starve() {
        return starve;
    }

    public DamageSource fall() {
        return fall;
    }

    public DamageSource drown() {
        return drown;
    }

    public DamageSource inWall() {
        return inWall;
    }

    public DamageSource fellOutOfWorld() {
        return fellOutOfWorld;
    }

    public DamageSource magic() {
        return magic;
    }

    public DamageSource genericKill() {
        return genericKill;
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource(DamageTypes.MOB_ATTACK, new DamageType("mob", 0.1F), mob, mob);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource(DamageTypes.PLAYER_ATTACK, new DamageType("player", 0.1F), player, player);
    }

    public DamageSource arrow(Entity arrow, @Nullable Entity owner) {
        return new DamageSource(DamageTypes.ARROW, new DamageType("arrow", 0.1F, false, false, true), arrow, owner);
    }
}
