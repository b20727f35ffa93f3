// Stand-in for Minecraft's net.minecraft.world.entity.projectile.AbstractArrow, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// Flies (drag 0.99, gravity 0.05), hits the first living entity on its way (damage = ceil(speed x baseDamage)) or sticks in
// the first block that blocks motion; a stuck arrow can be picked up by a player when pickup is ALLOWED.
public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    private boolean critArrow;
    protected boolean inGround;
    protected int inGroundTime;
    private int life;
    public Pickup pickup = Pickup.DISALLOWED;
    private ItemStack pickupItemStack;
    @Nullable
    private ItemStack firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        this.pickupItemStack = getDefaultPickupItem();
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem,
            @Nullable ItemStack firedFromWeapon) {
        this(type, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setOwner(owner);
        this.pickupItemStack = pickupItem.copy();
        this.firedFromWeapon = firedFromWeapon != null ? firedFromWeapon.copy() : null;
        // An arrow shot by a mob gets ALLOWED here. In Minecraft only arrows shot by players start
        // out pickable; mob arrows stay DISALLOWED.
        this.pickup = owner instanceof Player player && player.hasInfiniteMaterials() ? Pickup.CREATIVE_ONLY : Pickup.ALLOWED;
    }

    protected abstract ItemStack getDefaultPickupItem();

    /**
     * Nothing is synched in this stub, so the crit flag lives only in a field on this side.
     * Minecraft syncs it to clients through entity data.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void setBaseDamage(double baseDamage) {
        this.baseDamage = baseDamage;
    }

    public double getBaseDamage() {
        return baseDamage;
    }

    public void setBaseDamageFromMob(float velocity) {
        setBaseDamage(velocity * 2.0F + random.nextGaussian() * 0.25 + 0.11 * 2);
    }

    public void setCritArrow(boolean crit) {
        this.critArrow = crit;
    }

    public boolean isCritArrow() {
        return critArrow;
    }

    public boolean isInGround() {
        return inGround;
    }

    public ItemStack getPickupItem() {
        return pickupItemStack.copy();
    }

    @Nullable
    public ItemStack getWeaponItem() {
        return firedFromWeapon;
    }

    @Override
    public void tick() {
        super.tick();
        // Once inGround is set the arrow stays put even if its block goes away. Minecraft's arrow
        // starts falling again in that case.
        if (inGround) {
            inGroundTime++;
            if (++life >= 1200) {
                discard();
            }
            return;
        }
        Vec3 motion = getDeltaMovement();
        Vec3 from = position();
        Vec3 to = from.add(motion);
        // Blocks are found by testing points 0.1 apart along the path, so a block corner between
        // two points can be missed. Minecraft ray-traces the block shapes instead.
        Vec3 blockHit = firstSolidPoint(from, to);
        if (blockHit != null) {
            to = blockHit;
        }
        Entity hit = findHitEntity(from, to);
        if (hit != null) {
            onHitEntity(hit, motion);
            return;
        }
        if (blockHit != null) {
            Vec3 back = motion.normalize().scale(0.05);
            setPos(blockHit.x - back.x, blockHit.y - back.y, blockHit.z - back.z);
            setDeltaMovement(Vec3.ZERO);
            inGround = true;
            critArrow = false;
            return;
        }
        setPos(to.x, to.y, to.z);
        double drag = isInWater() ? 0.6 : 0.99;
        Vec3 next = motion.scale(drag);
        if (!isNoGravity()) {
            next = next.add(0.0, -0.05, 0.0);
        }
        setDeltaMovement(next);
        updateRotationFromMotion();
    }

    @Nullable
    private Vec3 firstSolidPoint(Vec3 from, Vec3 to) {
        double length = from.distanceTo(to);
        int steps = Math.max(1, (int) Math.ceil(length / 0.1));
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            Vec3 point = new Vec3(from.x + (to.x - from.x) * t, from.y + (to.y - from.y) * t, from.z + (to.z - from.z) * t);
            if (level().getBlockState(BlockPos.containing(point.x, point.y, point.z)).blocksMotion()) {
                return point;
            }
        }
        return null;
    }

    @Nullable
    private Entity findHitEntity(Vec3 from, Vec3 to) {
        AABB area = getBoundingBox().expandTowards(to.x - from.x, to.y - from.y, to.z - from.z).inflate(1.0);
        Entity owner = getOwner();
        Entity nearest = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity candidate : level().getEntitiesOfClass(LivingEntity.class, area, e -> e.isAlive() && (Object) e != this)) {
            if (candidate == owner && tickCount < 5) {
                continue;
            }
            Optional<Vec3> clip = candidate.getBoundingBox().inflate(0.3).clip(from, to);
            if (clip.isPresent()) {
                double d = from.distanceToSqr(clip.get());
                if (d < best) {
                    best = d;
                    nearest = candidate;
                }
            }
        }
        return nearest;
    }

    protected void onHitEntity(Entity target, Vec3 motion) {
        double speed = motion.length();
        // There is no piercing, no knock-back, no fire and no stuck-arrow count on the target,
        // unlike Minecraft's arrow.
        int damage = (int) Math.ceil(Math.max(0.0, Math.min(speed * baseDamage, Integer.MAX_VALUE)));
        if (critArrow) {
            damage = (int) Math.min((long) random.nextInt(damage / 2 + 2) + damage, Integer.MAX_VALUE);
        }
        Entity owner = getOwner();
        DamageSource source = damageSources().arrow(this, owner != null ? owner : this);
        if (target.hurt(source, damage)) {
            if (owner instanceof LivingEntity livingOwner) {
                livingOwner.setLastHurtMob(target);
            }
            discard();
        } else {
            setDeltaMovement(motion.scale(-0.1));
            setYRot(getYRot() + 180.0F);
            // A stopped arrow here is just discarded. Minecraft first drops the pickup item when
            // pickup is ALLOWED.
            if (getDeltaMovement().lengthSqr() < 1.0E-7) {
                discard();
            }
        }
    }

    @Override
    public void playerTouch(Player player) {
        if (level().isClientSide || !inGround || inGroundTime <= 7) {
            return;
        }
        boolean taken = switch (pickup) {
            case ALLOWED -> player.getInventory().add(getPickupItem());
            case CREATIVE_ONLY -> player.hasInfiniteMaterials();
            case DISALLOWED -> false;
        };
        if (taken) {
            player.take(this, 1);
            discard();
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putShort("life", (short) life);
        tag.putBoolean("inGround", inGround);
        tag.putByte("pickup", (byte) pickup.ordinal());
        tag.putDouble("damage", baseDamage);
        tag.putBoolean("crit", critArrow);
        tag.put("item", pickupItemStack.save(registryAccess(), new CompoundTag()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        life = tag.getShort("life");
        inGround = tag.getBoolean("inGround");
        pickup = Pickup.values()[Math.max(0, Math.min(2, tag.getByte("pickup")))];
        if (tag.contains("damage")) {
            baseDamage = tag.getDouble("damage");
        }
        critArrow = tag.getBoolean("crit");
        if (tag.contains("item")) {
            pickupItemStack = ItemStack.parse(registryAccess(), tag.getCompound("item")).orElse(getDefaultPickupItem());
        }
    }

    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY
    }
}
