// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileUtil, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    // An arrow from the mob's eyes carrying one of the ammo stack, damage scaled by the draw power.
    public static AbstractArrow getMobArrow(LivingEntity shooter, ItemStack ammo, float velocity, ItemStack weapon) {
        // Always a plain Arrow; Minecraft asks the ammo's ArrowItem.
        Arrow arrow = new Arrow(shooter.level(), shooter, ammo.copyWithCount(1), weapon);
        arrow.setBaseDamageFromMob(velocity);
        return arrow;
    }
}
