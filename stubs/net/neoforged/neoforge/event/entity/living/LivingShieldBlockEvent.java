// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent, written for this project (aicompanion); not NeoForge's code.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Posted by LivingEntity.hurt when a raised shield could block; the host blocks (blockedDamage) if getBlocked() after posting. */
public class LivingShieldBlockEvent extends LivingEvent {
    private final DamageSource source;
    private final float blockedDamage;
    private final boolean originalBlock;
    private boolean blocked;

    public LivingShieldBlockEvent(LivingEntity blocker, DamageSource source, float blockedDamage, boolean originalBlock) {
        super(blocker);
        this.source = source;
        this.blockedDamage = blockedDamage;
        this.originalBlock = originalBlock;
        this.blocked = originalBlock;
    }

    public DamageSource getDamageSource() {
        return source;
    }

    public float getBlockedDamage() {
        return blockedDamage;
    }

    public boolean getOriginalBlock() {
        return originalBlock;
    }

    public boolean getBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }
}
