// Stand-in for Minecraft's net.minecraft.world.entity.Entity, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// Position, rotation, motion and plain block physics: the entity's box collides with blocks that block motion,
// steps up to maxUpStep(), tracks water, fall distance and air. NBT through saveWithoutId/load.
public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final double COLLISION_EPSILON = 1.0E-7;

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;

    protected boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    public float fallDistance;
    public float walkDist;
    public int tickCount;
    public int invulnerableTime;
    public boolean noPhysics;
    public boolean hasImpulse;
    protected boolean wasTouchingWater;
    protected boolean wasEyeInWater;
    private int airSupply = 300;
    private boolean invulnerable;
    private boolean silent;
    private boolean noGravity;
    private boolean sprinting;
    private boolean swimming;
    private boolean shiftKeyDown;
    private boolean glowing;
    private Pose pose = Pose.STANDING;
    @Nullable
    private Component customName;
    private boolean customNameVisible;
    @Nullable
    private RemovalReason removalReason;
    @Nullable
    private CompoundTag persistentData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.bb = makeBoundingBox(Vec3.ZERO);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0, 0.0, 0.0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    // ---- identity ----

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public Level level() {
        return level;
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    @Nullable
    public MinecraftServer getServer() {
        return level.getServer();
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public RandomSource getRandom() {
        return random;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    // ---- names ----

    public Component getName() {
        Component name = getCustomName();
        return name != null ? name : getTypeName();
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    @Nullable
    public Component getCustomName() {
        return customName;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(@Nullable Component name) {
        this.customName = name;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public void sendSystemMessage(Component message) {
    }

    // ---- position and rotation ----

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getX(double scale) {
        return position.x + getBbWidth() * scale;
    }

    public double getY(double scale) {
        return position.y + getBbHeight() * scale;
    }

    public double getZ(double scale) {
        return position.z + getBbWidth() * scale;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public int getBlockX() {
        return blockPosition.getX();
    }

    public int getBlockY() {
        return blockPosition.getY();
    }

    public int getBlockZ() {
        return blockPosition.getZ();
    }

    /**
     * Always the block 0.2 below the feet; Minecraft's prefers the block the entity is actually
     * standing on when one is known.
     */
    public BlockPos getOnPos() {
        return BlockPos.containing(position.x, position.y - 0.2, position.z);
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.containing(x, y, z);
        this.bb = makeBoundingBox(this.position);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void setOldPosAndRot() {
        this.xo = this.xOld = getX();
        this.yo = this.yOld = getY();
        this.zo = this.zOld = getZ();
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void moveTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z);
    }

    public void moveTo(BlockPos pos, float yRot, float xRot) {
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot);
    }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        moveTo(x, y, z, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
        resetFallDistance();
    }

    // Same level: move there. Another level: as vanilla, a copy of this entity (same UUID and saved data) is made in
    // that level and this one is removed (CHANGED_DIMENSION).
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (level == this.level) {
            moveTo(x, y, z, yRot, xRot);
            setYHeadRot(yRot);
            resetFallDistance();
            return true;
        }
        Entity copy = type.create(level);
        if (copy == null) {
            return false;
        }
        copy.restoreFrom(this);
        copy.moveTo(x, y, z, yRot, xRot);
        copy.setYHeadRot(yRot);
        copy.resetFallDistance();
        setRemoved(RemovalReason.CHANGED_DIMENSION);
        level.addFreshEntity(copy);
        return true;
    }

    // Moves this entity to another level keeping the object (players do this).
    protected void changeLevel(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        this.level = level;
        moveTo(x, y, z, yRot, xRot);
        setYHeadRot(yRot);
        resetFallDistance();
        level.addFreshEntity(this);
    }

    public void restoreFrom(Entity other) {
        load(other.saveWithoutId(new CompoundTag()));
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) {
            this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot % 360.0F));
        }
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? getYRot() : yRotO + (getYRot() - yRotO) * partialTick;
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? getXRot() : xRotO + (getXRot() - xRotO) * partialTick;
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(getXRot(), getYRot());
    }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosYaw = Math.cos(yaw);
        double sinYaw = Math.sin(yaw);
        double cosPitch = Math.cos(pitch);
        double sinPitch = Math.sin(pitch);
        // Computed in double precision; Minecraft's uses floats and Mth's table-based sine, so
        // results differ slightly.
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    public float getEyeHeight() {
        // Always 0.85 of the type's height whatever the pose; in Minecraft that is only the
        // default, and types and poses can set their own eye height, such as 1.62 for a standing
        // player.
        return getBbHeight() * 0.85F;
    }

    public float getEyeHeight(Pose pose) {
        return getEyeHeight();
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    /**
     * Ignores partialTick; Minecraft's interpolates between the previous and current position.
     */
    public Vec3 getEyePosition(float partialTick) {
        return getEyePosition();
    }

    /**
     * Taken from the type alone; Minecraft's size also follows pose and scale, so a baby or a
     * crouching player is smaller there.
     */
    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public EntityAttachments getAttachments() {
        return new EntityAttachments(getBbWidth(), getBbHeight());
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    protected AABB makeBoundingBox(Vec3 pos) {
        double half = getBbWidth() / 2.0;
        return new AABB(pos.x - half, pos.y, pos.z - half, pos.x + half, pos.y + getBbHeight(), pos.z + half);
    }

    public AABB getHitbox() {
        return bb;
    }

    public float distanceTo(Entity other) {
        double dx = getX() - other.getX();
        double dy = getY() - other.getY();
        double dz = getZ() - other.getZ();
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean closerThan(Entity other, double distance) {
        return distanceToSqr(other) < distance * distance;
    }

    // ---- motion ----

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    public void addDeltaMovement(Vec3 add) {
        this.deltaMovement = this.deltaMovement.add(add);
    }

    public void push(double x, double y, double z) {
        this.deltaMovement = this.deltaMovement.add(x, y, z);
        this.hasImpulse = true;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public float maxUpStep() {
        return 0.0F;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    public double getGravity() {
        return isNoGravity() ? 0.0 : getDefaultGravity();
    }

    protected void applyGravity() {
        double g = getGravity();
        if (g != 0.0) {
            setDeltaMovement(deltaMovement.add(0.0, -g, 0.0));
        }
    }

    /**
     * Collides only with whole-cube cells whose block blocks motion, not with real block shapes,
     * other entities or the world border, and has none of Minecraft's sneaking edge check,
     * landed-on block effects or block speed factors.
     */
    public void move(MoverType moverType, Vec3 movement) {
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            horizontalCollision = false;
            verticalCollision = false;
            verticalCollisionBelow = false;
            onGround = false;
            return;
        }
        Vec3 allowed = collide(movement);
        if (allowed.lengthSqr() > COLLISION_EPSILON) {
            setPos(getX() + allowed.x, getY() + allowed.y, getZ() + allowed.z);
        }
        boolean xBlocked = Math.abs(movement.x - allowed.x) > 1.0E-5;
        boolean zBlocked = Math.abs(movement.z - allowed.z) > 1.0E-5;
        horizontalCollision = xBlocked || zBlocked;
        verticalCollision = movement.y != allowed.y;
        verticalCollisionBelow = verticalCollision && movement.y < 0.0;
        onGround = verticalCollisionBelow;
        checkFallDamage(allowed.y, onGround);
        if (horizontalCollision || verticalCollision) {
            Vec3 dm = getDeltaMovement();
            setDeltaMovement(xBlocked ? 0.0 : dm.x, verticalCollision ? 0.0 : dm.y, zBlocked ? 0.0 : dm.z);
        }
        walkDist += (float) Math.sqrt(allowed.x * allowed.x + allowed.z * allowed.z) * 0.6F;
    }

    private Vec3 collide(Vec3 movement) {
        AABB box = getBoundingBox();
        Vec3 basic = collideWithBlocks(movement, box);
        boolean xHit = movement.x != basic.x;
        boolean zHit = movement.z != basic.z;
        boolean downHit = movement.y != basic.y && movement.y < 0.0;
        float step = maxUpStep();
        if (step > 0.0F && (onGround || downHit) && (xHit || zHit)) {
            Vec3 stepped = collideWithBlocks(new Vec3(movement.x, step, movement.z), box);
            Vec3 up = collideWithBlocks(new Vec3(0.0, step, 0.0), box.expandTowards(movement.x, 0.0, movement.z));
            if (up.y < step) {
                Vec3 alt = collideWithBlocks(new Vec3(movement.x, 0.0, movement.z), box.move(up)).add(up);
                if (horizontalSqr(alt) > horizontalSqr(stepped)) {
                    stepped = alt;
                }
            }
            if (horizontalSqr(stepped) > horizontalSqr(basic)) {
                return stepped.add(collideWithBlocks(new Vec3(0.0, -stepped.y + movement.y, 0.0), box.move(stepped)));
            }
        }
        return basic;
    }

    private static double horizontalSqr(Vec3 v) {
        return v.x * v.x + v.z * v.z;
    }

    private Vec3 collideWithBlocks(Vec3 movement, AABB box) {
        double dx = movement.x;
        double dy = movement.y;
        double dz = movement.z;
        if (dy != 0.0) {
            dy = clipAxis(box, 1, dy);
            if (dy != 0.0) {
                box = box.move(0.0, dy, 0.0);
            }
        }
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst && dz != 0.0) {
            dz = clipAxis(box, 2, dz);
            if (dz != 0.0) {
                box = box.move(0.0, 0.0, dz);
            }
        }
        if (dx != 0.0) {
            dx = clipAxis(box, 0, dx);
            if (!zFirst && dx != 0.0) {
                box = box.move(dx, 0.0, 0.0);
            }
        }
        if (!zFirst && dz != 0.0) {
            dz = clipAxis(box, 2, dz);
        }
        return new Vec3(dx, dy, dz);
    }

    private static double min(AABB b, int axis) {
        return axis == 0 ? b.minX : axis == 1 ? b.minY : b.minZ;
    }

    private static double max(AABB b, int axis) {
        return axis == 0 ? b.maxX : axis == 1 ? b.maxY : b.maxZ;
    }

    // How far the box may move along one axis (0 x, 1 y, 2 z) before it touches a motion-blocking block (unit cube).
    private double clipAxis(AABB box, int axis, double d) {
        AABB swept = axis == 0 ? box.expandTowards(d, 0, 0) : axis == 1 ? box.expandTowards(0, d, 0) : box.expandTowards(0, 0, d);
        int x0 = (int) Math.floor(swept.minX + COLLISION_EPSILON);
        int x1 = (int) Math.floor(swept.maxX - COLLISION_EPSILON);
        int y0 = (int) Math.floor(swept.minY + COLLISION_EPSILON);
        int y1 = (int) Math.floor(swept.maxY - COLLISION_EPSILON);
        int z0 = (int) Math.floor(swept.minZ + COLLISION_EPSILON);
        int z1 = (int) Math.floor(swept.maxZ - COLLISION_EPSILON);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    double[] cellMin = {x, y, z};
                    // the cell must overlap the box on the two other axes
                    boolean overlaps = true;
                    for (int a = 0; a < 3 && overlaps; a++) {
                        if (a == axis) {
                            continue;
                        }
                        overlaps = cellMin[a] + 1.0 > min(box, a) + COLLISION_EPSILON && cellMin[a] < max(box, a) - COLLISION_EPSILON;
                    }
                    if (!overlaps || !isSolidCell(new BlockPos(x, y, z))) {
                        continue;
                    }
                    double lo = cellMin[axis];
                    double hi = lo + 1.0;
                    if (d > 0.0 && max(box, axis) <= lo + COLLISION_EPSILON) {
                        d = Math.min(d, lo - max(box, axis));
                    } else if (d < 0.0 && min(box, axis) >= hi - COLLISION_EPSILON) {
                        d = Math.max(d, hi - min(box, axis));
                    }
                }
            }
        }
        return Math.abs(d) < COLLISION_EPSILON ? 0.0 : d;
    }

    protected boolean isSolidCell(BlockPos pos) {
        return level.getBlockState(pos).blocksMotion();
    }

    /**
     * Checks motion-blocking cells only; Minecraft's isFree also fails when the moved box touches
     * any liquid.
     */
    public boolean isFree(double dx, double dy, double dz) {
        AABB box = getBoundingBox().move(dx, dy, dz);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX - COLLISION_EPSILON, box.maxY - COLLISION_EPSILON, box.maxZ - COLLISION_EPSILON))) {
            if (isSolidCell(pos)) {
                return false;
            }
        }
        return true;
    }

    protected void checkFallDamage(double dy, boolean onGround) {
        if (onGround) {
            if (fallDistance > 0.0F) {
                // Damages through causeFallDamage directly rather than through the landed-on
                // block's fallOn, so hay bales and slime blocks change nothing here.
                causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            }
            resetFallDistance();
        } else if (dy < 0.0) {
            fallDistance -= (float) dy;
        }
    }

    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    public void resetFallDistance() {
        fallDistance = 0.0F;
    }

    // ---- fluids ----

    public boolean isInWater() {
        return wasTouchingWater;
    }

    public boolean isUnderWater() {
        return wasEyeInWater;
    }

    /**
     * Water only; Minecraft's also counts rain at the entity's position and bubble columns.
     */
    public boolean isInWaterOrRain() {
        return isInWater();
    }

    public boolean isInLava() {
        return getFluidHeight(FluidTags.LAVA) > 0.0;
    }

    public boolean isAffectedByFluids() {
        return true;
    }

    public boolean isEyeInFluid(TagKey<Fluid> tag) {
        BlockPos eye = BlockPos.containing(getX(), getEyeY(), getZ());
        FluidState fluid = level.getFluidState(eye);
        return fluid.is(tag) && getEyeY() < eye.getY() + fluid.getOwnHeight() + 0.11111111;
    }

    // How deep the bottom of the box is in the given fluid (0 when not touching it).
    public double getFluidHeight(TagKey<Fluid> tag) {
        AABB box = getBoundingBox().inflate(-0.001);
        double best = 0.0;
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            FluidState fluid = level.getFluidState(pos);
            if (!fluid.isEmpty() && fluid.is(tag)) {
                double top = pos.getY() + fluid.getOwnHeight();
                if (top >= box.minY) {
                    best = Math.max(best, top - box.minY);
                }
            }
        }
        return best;
    }

    public double getFluidJumpThreshold() {
        return getEyeHeight() < 0.4 ? 0.0 : 0.4;
    }

    protected void updateInWaterState() {
        // Only measures contact; Minecraft's update also pushes the entity along the water's flow
        // and puts out fire.
        wasTouchingWater = getFluidHeight(FluidTags.WATER) > 0.0;
        if (wasTouchingWater) {
            resetFallDistance();
        }
        wasEyeInWater = isEyeInFluid(FluidTags.WATER);
    }

    public void updateSwimming() {
        if (isSwimming()) {
            setSwimming(isSprinting() && isInWater() && !isPassenger());
        } else {
            // Starting to swim lacks Minecraft's further check that the block at the entity's
            // position holds water.
            setSwimming(isSprinting() && isUnderWater() && !isPassenger());
        }
    }

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int air) {
        this.airSupply = air;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    // ---- state flags ----

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public boolean isVisuallySwimming() {
        return pose == Pose.SWIMMING;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isCrouching() {
        return pose == Pose.CROUCHING;
    }

    public boolean isDiscrete() {
        return isShiftKeyDown();
    }

    public boolean isSteppingCarefully() {
        return isShiftKeyDown();
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public boolean hasPose(Pose pose) {
        return this.pose == pose;
    }

    public boolean isSpectator() {
        return false;
    }

    /**
     * Always false, with no way to set it; Minecraft's reads a flag set by setInvisible and the
     * invisibility effect.
     */
    public boolean isInvisible() {
        return false;
    }

    public boolean isInvisibleTo(Player player) {
        return isInvisible();
    }

    public boolean shouldShowName() {
        return isCustomNameVisible() && hasCustomName();
    }

    public boolean isCurrentlyGlowing() {
        return glowing;
    }

    public void setGlowingTag(boolean glowing) {
        this.glowing = glowing;
    }

    /**
     * Always false, as this stub keeps no fire timer; Minecraft's is true while fire ticks remain.
     */
    public boolean isOnFire() {
        return false;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /**
     * No riding exists here: never a passenger or vehicle, with no vehicle and no passengers.
     */
    public boolean isPassenger() {
        return false;
    }

    public boolean isVehicle() {
        return false;
    }

    @Nullable
    public Entity getVehicle() {
        return null;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isAttackable() {
        return true;
    }

    // ---- life ----

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    @Nullable
    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    /**
     * Only records the first reason; Minecraft's also stops riding and notifies the level through
     * the entity's level callback.
     */
    public final void setRemoved(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public boolean isInvulnerableTo(DamageSource source) {
        // Only these two types get past the invulnerable flag; Minecraft goes by the
        // bypasses-invulnerability damage tag, also lets creative players through and makes
        // fire-immune entities ignore fire damage.
        return isRemoved() || invulnerable && !source.is(DamageTypes.FELL_OUT_OF_WORLD) && !source.is(DamageTypes.GENERIC_KILL);
    }

    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) {
            return false;
        }
        markHurt();
        return false;
    }

    protected void markHurt() {
        // Minecraft's markHurt sets a separate hurtMarked flag that makes the server resend the
        // entity's motion; here it sets hasImpulse.
        hasImpulse = true;
    }

    public boolean killedEntity(ServerLevel level, LivingEntity killed) {
        return true;
    }

    public void handleEntityEvent(byte id) {
    }

    public void playerTouch(Player player) {
    }

    public boolean shouldBeSaved() {
        return removalReason == null || removalReason.shouldSave();
    }

    // ---- ticking ----

    public void tick() {
        baseTick();
    }

    /**
     * Ticks no fire, lava, portals or freezing, which Minecraft's baseTick also handles.
     */
    public void baseTick() {
        setOldPosAndRot();
        tickCount++;
        if (invulnerableTime > 0 && !(this instanceof LivingEntity)) {
            invulnerableTime--;
        }
        updateInWaterState();
        updateSwimming();
        checkBelowWorld();
    }

    protected void checkBelowWorld() {
        // Fixed at -128; Minecraft uses 64 below the level's minimum build height, which is -128
        // in the overworld but -64 in the Nether and End.
        if (getY() < -128.0) {
            onBelowWorld();
        }
    }

    protected void onBelowWorld() {
        discard();
    }

    // ---- sounds and drops ----

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent()) {
            level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
        }
    }

    public void playSound(SoundEvent sound) {
        playSound(sound, 1.0F, 1.0F);
    }

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack) {
        return spawnAtLocation(stack, 0.0F);
    }

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide) {
            return null;
        }
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // ---- NBT ----

    public boolean save(CompoundTag tag) {
        if (!shouldBeSaved()) {
            return false;
        }
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (key != null) {
            tag.putString("id", key.toString());
        }
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubleList(getX(), getY(), getZ()));
        tag.put("Motion", doubleList(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(getYRot()));
        rotation.add(FloatTag.valueOf(getXRot()));
        tag.put("Rotation", rotation);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Air", (short) getAirSupply());
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        if (customName != null) {
            // Keeps the name's plain text only, and load rebuilds it as a literal; Minecraft
            // stores the whole component as JSON, keeping style and translation keys.
            tag.putString("CustomName", customName.getString());
        }
        if (customNameVisible) {
            tag.putBoolean("CustomNameVisible", true);
        }
        if (silent) {
            tag.putBoolean("Silent", true);
        }
        if (noGravity) {
            tag.putBoolean("NoGravity", true);
        }
        // The glowing flag is not written here, though Minecraft saves it as Glowing.
        if (persistentData != null) {
            tag.put("NeoForgeData", persistentData.copy());
        }
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", 6);
        ListTag motion = tag.getList("Motion", 6);
        ListTag rotation = tag.getList("Rotation", 5);
        // Motion and position are used as stored; Minecraft zeroes any motion component above 10
        // in size and clamps the coordinates to the world's limits.
        if (motion.size() == 3) {
            setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        }
        if (pos.size() == 3) {
            setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        }
        if (rotation.size() == 2) {
            setYRot(rotation.getFloat(0));
            setXRot(rotation.getFloat(1));
        }
        setOldPosAndRot();
        setYHeadRot(getYRot());
        fallDistance = tag.getFloat("FallDistance");
        if (tag.contains("Air")) {
            setAirSupply(tag.getShort("Air"));
        }
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) {
            uuid = tag.getUUID("UUID");
        }
        if (tag.contains("CustomName")) {
            customName = Component.literal(tag.getString("CustomName"));
        }
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        if (tag.contains("NeoForgeData")) {
            persistentData = tag.getCompound("NeoForgeData").copy();
        }
        readAdditionalSaveData(tag);
    }

    protected static ListTag doubleList(double... values) {
        ListTag list = new ListTag();
        for (double v : values) {
            list.add(DoubleTag.valueOf(v));
        }
        return list;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + String.format("%.2f", getX())
                + ", y=" + String.format("%.2f", getY()) + ", z=" + String.format("%.2f", getZ()) + "]";
    }

    public List<Entity> getPassengers() {
        return List.of();
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
