// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.entity.item;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

// An item stack lying in the world: falls, slides, floats in water, can be picked up once its delay is over, despawns after 6000 ticks.
public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    @Nullable
    private UUID thrower;
    @Nullable
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        setYRot(random.nextFloat() * 360.0F);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    /**
     * Minecraft registers the item stack as synced data so clients see it; this stub syncs
     * nothing.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
    }

    @Override
    public Component getName() {
        Component custom = getCustomName();
        return custom != null ? custom : item.getHoverName();
    }

    public void setPickUpDelay(int delay) {
        this.pickupDelay = delay;
    }

    public void setDefaultPickUpDelay() {
        this.pickupDelay = 10;
    }

    public void setNoPickUpDelay() {
        this.pickupDelay = 0;
    }

    public void setNeverPickUp() {
        this.pickupDelay = INFINITE_PICKUP_DELAY;
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    public int getAge() {
        return age;
    }

    public void setExtendedLifetime() {
        age = -6000;
    }

    public void setThrower(Entity entity) {
        this.thrower = entity.getUUID();
    }

    public void setTarget(@Nullable UUID target) {
        this.target = target;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) {
            pickupDelay--;
        }
        if (isInWater() && getFluidHeight(net.minecraft.tags.FluidTags.WATER) > 0.1) {
            Vec3 dm = getDeltaMovement();
            setDeltaMovement(dm.x * 0.99, dm.y + (dm.y < 0.06 ? 5.0E-4 : 0.0), dm.z * 0.99);
        } else {
            applyGravity();
        }
        if (!onGround() || getDeltaMovement().horizontalDistanceSqr() > 1.0E-5 || (tickCount + getId()) % 4 == 0) {
            move(MoverType.SELF, getDeltaMovement());
            // Minecraft takes ground friction from the block beneath, times 0.98; this stub always
            // uses 0.6, the default block friction, so items slide on ice as on stone.
            float friction = onGround() ? 0.6F * 0.98F : 0.98F;
            Vec3 dm = getDeltaMovement().multiply(friction, 0.98, friction);
            if (onGround() && dm.y < 0.0) {
                dm = dm.multiply(1.0, -0.5, 1.0);
            }
            setDeltaMovement(dm);
        }
        if (age != -32768) {
            age++;
        }
        if (!level().isClientSide && age >= LIFETIME) {
            discard();
        }
    }

    @Override
    public void playerTouch(Player player) {
        if (level().isClientSide || hasPickUpDelay() || target != null && !target.equals(player.getUUID())) {
            return;
        }
        int before = item.getCount();
        if (player.getInventory().add(item)) {
            player.take(this, before - item.getCount());
            if (item.isEmpty()) {
                discard();
            }
        }
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    /**
     * Minecraft also saves and loads the item's health, which lets damage destroy it; this stub
     * has no health.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (thrower != null) {
            tag.putUUID("Thrower", thrower);
        }
        if (target != null) {
            tag.putUUID("Owner", target);
        }
        if (!item.isEmpty()) {
            tag.put("Item", item.save(registryAccess(), new CompoundTag()));
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        if (tag.contains("PickupDelay")) {
            pickupDelay = tag.getShort("PickupDelay");
        }
        thrower = tag.hasUUID("Thrower") ? tag.getUUID("Thrower") : null;
        target = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        item = tag.contains("Item") ? ItemStack.parse(registryAccess(), tag.getCompound("Item")).orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
        if (item.isEmpty()) {
            discard();
        }
    }
}
