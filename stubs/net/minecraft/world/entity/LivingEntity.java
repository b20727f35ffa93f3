// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;

// Health, hurt (armour, absorption, shield, invulnerability frames), heal, death and the totem of undying,
// equipment with its attribute modifiers, effects, item use, jumping and walking/swimming physics (travel).
public abstract class LivingEntity extends Entity {
    private static final ResourceLocation SPRINTING_MODIFIER_ID = ResourceLocation.withDefaultNamespace("sprinting");

    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final EnumMap<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    protected float lastHurt;
    protected boolean dead;
    protected int noActionTime;
    @Nullable
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable
    protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;
    @Nullable
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    @Nullable
    private DamageSource lastDamageSource;
    private long lastDamageStamp;
    protected boolean jumping;
    private int noJumpDelay;
    public float xxa;
    public float yya;
    public float zza;
    private float speed;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public boolean swinging;
    public int swingTime;
    public float attackAnim;
    public float oAttackAnim;
    private float swimAmount;
    private float swimAmountO;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    @Nullable
    private InteractionHand usedItemHand;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.hasSupplier(type)
                ? DefaultAttributes.getSupplier(type) : createLivingAttributes().build();
        this.attributes = new AttributeMap(supplier);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            equipment.put(slot, ItemStack.EMPTY);
            lastEquipment.put(slot, ItemStack.EMPTY);
        }
        this.health = getMaxHealth();
        this.yHeadRot = getYRot();
        this.yBodyRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.MAX_ABSORPTION)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE)
                .add(Attributes.GRAVITY)
                .add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.FALL_DAMAGE_MULTIPLIER)
                .add(Attributes.JUMP_STRENGTH)
                .add(Attributes.OXYGEN_BONUS)
                .add(Attributes.WATER_MOVEMENT_EFFICIENCY);
    }

    /**
     * Registers no synched data, so health and other values that the game keeps in synched entity
     * data live here in plain fields and never reach clients.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    // ---- attributes ----

    public AttributeMap getAttributes() {
        return attributes;
    }

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return attributes.getBaseValue(attribute);
    }

    @Override
    public float maxUpStep() {
        return (float) getAttributeValue(Attributes.STEP_HEIGHT);
    }

    @Override
    protected double getDefaultGravity() {
        return getAttributeValue(Attributes.GRAVITY);
    }

    public int getArmorValue() {
        return (int) Math.floor(getAttributeValue(Attributes.ARMOR));
    }

    @Override
    public void setSprinting(boolean sprinting) {
        super.setSprinting(sprinting);
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(SPRINTING_MODIFIER_ID);
            if (sprinting) {
                speed.addTransientModifier(new AttributeModifier(SPRINTING_MODIFIER_ID, 0.3, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
    }

    // ---- health ----

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    /**
     * Posts no NeoForge heal event, unlike the game, where a listener can change or cancel the
     * amount.
     */
    public void heal(float amount) {
        float current = getHealth();
        if (current > 0.0F) {
            setHealth(current + amount);
        }
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public void setAbsorptionAmount(float amount) {
        this.absorptionAmount = Math.max(0.0F, amount);
    }

    // ---- hurt and death ----

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Unlike the game, hurt posts no incoming-damage events and does not skip fire damage for
        // an entity with Fire Resistance; only the shield-block and knockback events are posted.
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) {
            return false;
        }
        noActionTime = 0;
        boolean blocked = false;
        if (amount > 0.0F) {
            boolean shieldCanBlock = isDamageSourceBlocked(source);
            LivingShieldBlockEvent blockEvent = new LivingShieldBlockEvent(this, source, amount, shieldCanBlock);
            NeoForge.EVENT_BUS.post(blockEvent);
            if (blockEvent.getBlocked()) {
                amount = 0.0F;
                blocked = true;
                if (!source.isProjectile() && source.getDirectEntity() instanceof LivingEntity attacker) {
                    attacker.knockback(0.5, attacker.getX() - getX(), attacker.getZ() - getZ());
                }
            }
        }
        boolean fullHit = true;
        if (invulnerableTime > 10 && !source.is(DamageTypes.GENERIC_KILL)) {
            if (amount <= lastHurt) {
                return false;
            }
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            fullHit = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) {
            setLastHurtByMob(living);
            if (attacker instanceof Player player) {
                setLastHurtByPlayer(player);
            }
        }
        if (fullHit) {
            level().broadcastEntityEvent(this, blocked ? (byte) 29 : (byte) 2);
            Entity direct = source.getDirectEntity();
            if (direct != null) {
                // pushed away from what hit it (a projectile pushes along its flight)
                Vec3 motion = direct.getDeltaMovement();
                boolean projectile = source.isProjectile() && motion.horizontalDistanceSqr() > 1.0E-7;
                double dx = projectile ? -motion.x : direct.getX() - getX();
                double dz = projectile ? -motion.z : direct.getZ() - getZ();
                while (dx * dx + dz * dz < 1.0E-4) {
                    dx = (Math.random() - Math.random()) * 0.01;
                    dz = (Math.random() - Math.random()) * 0.01;
                }
                knockback(0.4, dx, dz);
            }
        }
        if (isDeadOrDying()) {
            if (!checkTotemDeathProtection(source)) {
                if (fullHit) {
                    SoundEvent death = getDeathSound();
                    if (death != null) {
                        playSound(death, getSoundVolume(), getVoicePitch());
                    }
                }
                die(source);
            }
        } else if (fullHit) {
            playHurtSound(source);
        }
        boolean result = !blocked || amount > 0.0F;
        if (result) {
            lastDamageSource = source;
            lastDamageStamp = level().getGameTime();
        }
        return result;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) {
            return;
        }
        // Only armour reduces damage here; the game also applies the Resistance effect and
        // protection enchantments, and it wears the armour down.
        if (!source.bypassesArmor()) {
            amount = damageAfterArmor(amount, getArmorValue(), (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        }
        float afterAbsorption = Math.max(amount - getAbsorptionAmount(), 0.0F);
        setAbsorptionAmount(getAbsorptionAmount() - (amount - afterAbsorption));
        if (afterAbsorption != 0.0F) {
            setHealth(getHealth() - afterAbsorption);
        }
    }

    private static float damageAfterArmor(float damage, float armor, float toughness) {
        float toughnessFactor = 2.0F + toughness / 4.0F;
        float effective = Math.max(armor * 0.2F, Math.min(armor - damage / toughnessFactor, 20.0F));
        return damage * (1.0F - effective / 25.0F);
    }

    @Nullable
    public DamageSource getLastDamageSource() {
        if (level().getGameTime() - lastDamageStamp > 40L) {
            lastDamageSource = null;
        }
        return lastDamageSource;
    }

    protected boolean checkTotemDeathProtection(DamageSource source) {
        if (source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
            return false;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = getItemInHand(hand);
            if (stack.is(Items.TOTEM_OF_UNDYING)) {
                stack.shrink(1);
                setHealth(1.0F);
                removeAllEffects();
                addEffect(new MobEffectInstance(MobEffects.REGENERATION, 900, 1));
                addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 1));
                addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 800, 0));
                // In the game this absorption comes from the Absorption effect when it starts.
                // This stub's addEffect never starts an effect, so the value is set directly. No
                // totem event is posted either.
                setAbsorptionAmount(Math.max(getAbsorptionAmount(), 8.0F));
                level().broadcastEntityEvent(this, (byte) 35);
                return true;
            }
        }
        return false;
    }

    /**
     * No NeoForge death event is posted, so nothing can cancel a death, which listeners can do in
     * the game.
     */
    public void die(DamageSource source) {
        if (isRemoved() || dead) {
            return;
        }
        Entity killer = source.getEntity();
        dead = true;
        if (!level().isClientSide) {
            if (killer != null && level() instanceof ServerLevel serverLevel) {
                killer.killedEntity(serverLevel, this);
            }
            dropAllDeathLoot(source);
        }
        level().broadcastEntityEvent(this, (byte) 3);
        setPose(Pose.DYING);
    }

    /**
     * Drops only equipment; the game also drops the loot table and experience and posts a drops
     * event.
     */
    protected void dropAllDeathLoot(DamageSource source) {
        dropEquipment();
    }

    protected void dropEquipment() {
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    @Override
    protected void onBelowWorld() {
        hurt(damageSources().fellOutOfWorld(), 4.0F);
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        float safe = (float) getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        // Posts no NeoForge fall event and plays no fall sounds, unlike the game.
        int damage = (int) Math.ceil((fallDistance - safe) * multiplier * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        if (damage > 0) {
            hurt(source, damage);
            return true;
        }
        return false;
    }

    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, x, z);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
            return;
        }
        strength = event.getStrength() * (1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        x = event.getRatioX();
        z = event.getRatioZ();
        if (strength <= 0.0) {
            return;
        }
        hasImpulse = true;
        Vec3 dm = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(dm.x / 2.0 - push.x, onGround() ? Math.min(0.4, dm.y / 2.0 + strength) : dm.y, dm.z / 2.0 - push.z);
    }

    protected void playHurtSound(DamageSource source) {
        SoundEvent sound = getHurtSound(source);
        if (sound != null) {
            playSound(sound, getSoundVolume(), getVoicePitch());
        }
    }

    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.GENERIC_HURT;
    }

    @Nullable
    protected SoundEvent getDeathSound() {
        return SoundEvents.GENERIC_DEATH;
    }

    protected float getSoundVolume() {
        return 1.0F;
    }

    public float getVoicePitch() {
        return (random.nextFloat() - random.nextFloat()) * 0.2F + 1.0F;
    }

    // ---- who hurt whom ----

    @Nullable
    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    public void setLastHurtByPlayer(@Nullable Player player) {
        this.lastHurtByPlayer = player;
        this.lastHurtByPlayerTime = 100;
    }

    @Nullable
    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    public void setLastHurtMob(Entity entity) {
        if (entity instanceof LivingEntity living) {
            this.lastHurtMob = living;
        } else {
            this.lastHurtMob = null;
        }
        this.lastHurtMobTimestamp = tickCount;
    }

    @Nullable
    public LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null) {
            return lastHurtByPlayer;
        }
        return lastHurtByMob;
    }

    public boolean canAttack(LivingEntity target) {
        // Ignores difficulty: the game refuses to target a player on Peaceful, while creative and
        // spectator players are left out by the player's own canBeSeenAsEnemy.
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        return target.canBeSeenAsEnemy();
    }

    public boolean canBeSeenAsEnemy() {
        return !isInvulnerable() && canBeSeenByAnyone();
    }

    public boolean canBeSeenByAnyone() {
        return !isSpectator() && isAlive();
    }

    /** A living entity can be under the crosshair. */
    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance instance) {
        return addEffect(instance, null);
    }

    /**
     * Unlike the game, this checks no canBeAffected, posts no effect events and never calls the
     * effect's start hook; a weaker or equal-but-shorter instance is simply refused.
     */
    public boolean addEffect(MobEffectInstance instance, @Nullable Entity source) {
        MobEffect effect = instance.getEffect().value();
        MobEffectInstance old = activeEffects.get(effect);
        if (old != null) {
            if (instance.getAmplifier() < old.getAmplifier()
                    || instance.getAmplifier() == old.getAmplifier() && instance.getDuration() <= old.getDuration()) {
                return false;
            }
            effect.removeAttributeModifiers(attributes);
        }
        activeEffects.put(effect, instance);
        effect.addAttributeModifiers(attributes, instance.getAmplifier());
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect.value());
    }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect.value());
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        // Returns a copy, whereas the game returns a live view of the active effects.
        return List.copyOf(activeEffects.values());
    }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() {
        // Builds a new map on each call; in the game this is the entity's own live map.
        Map<Holder<MobEffect>, MobEffectInstance> map = new LinkedHashMap<>();
        for (MobEffectInstance instance : activeEffects.values()) {
            map.put(instance.getEffect(), instance);
        }
        return map;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect.value());
        if (removed != null) {
            effect.value().removeAttributeModifiers(attributes);
            return true;
        }
        return false;
    }

    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) {
            return false;
        }
        for (MobEffect effect : new ArrayList<>(activeEffects.keySet())) {
            effect.removeAttributeModifiers(attributes);
        }
        activeEffects.clear();
        return true;
    }

    protected void tickEffects() {
        for (MobEffectInstance instance : new ArrayList<>(activeEffects.values())) {
            MobEffect effect = instance.getEffect().value();
            if (activeEffects.get(effect) != instance) {
                continue;
            }
            // The empty callback means effect updates go nowhere, and an expiring effect posts no
            // event as it would in the game.
            if (!instance.tick(this, () -> { })) {
                if (activeEffects.get(effect) == instance) {
                    activeEffects.remove(effect);
                    effect.removeAttributeModifiers(attributes);
                }
            }
        }
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.get(slot);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
        if (!level().isClientSide) {
            detectEquipmentUpdates();
        }
    }

    public Iterable<ItemStack> getArmorSlots() {
        List<ItemStack> armor = new ArrayList<>();
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD}) {
            armor.add(getItemBySlot(slot));
        }
        return armor;
    }

    public Iterable<ItemStack> getHandSlots() {
        return List.of(getMainHandItem(), getOffhandItem());
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public boolean isHolding(net.minecraft.world.item.Item item) {
        return getMainHandItem().is(item) || getOffhandItem().is(item);
    }

    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        Equipable equipable = Equipable.get(stack);
        if (equipable != null && canUseSlot(equipable.getEquipmentSlot())) {
            return equipable.getEquipmentSlot();
        }
        return EquipmentSlot.MAINHAND;
    }

    public boolean canUseSlot(EquipmentSlot slot) {
        return slot != EquipmentSlot.BODY;
    }

    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    // Applies the attribute modifiers of changed equipment (old item's removed, new item's added).
    protected void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack current = getItemBySlot(slot);
            ItemStack last = lastEquipment.get(slot);
            if (ItemStack.matches(current, last)) {
                continue;
            }
            if (!last.isEmpty()) {
                for (ItemAttributeModifiers.Entry entry : last.getAttributeModifiers().modifiers()) {
                    if (entry.slot().test(slot)) {
                        AttributeInstance instance = attributes.getInstance(entry.attribute());
                        if (instance != null) {
                            instance.removeModifier(entry.modifier().id());
                        }
                    }
                }
            }
            if (!current.isEmpty()) {
                for (ItemAttributeModifiers.Entry entry : current.getAttributeModifiers().modifiers()) {
                    if (entry.slot().test(slot)) {
                        AttributeInstance instance = attributes.getInstance(entry.attribute());
                        if (instance != null) {
                            instance.addOrUpdateTransientModifier(entry.modifier());
                        }
                    }
                }
            }
            lastEquipment.put(slot, current.copy());
            if (getHealth() > getMaxHealth()) {
                setHealth(getMaxHealth());
            }
        }
    }

    // ---- item use (shield, food, bow) ----

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            useItemRemaining = stack.getUseDuration(this);
            usedItemHand = hand;
        }
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty() && usedItemHand != null;
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedItemHand != null ? usedItemHand : InteractionHand.MAIN_HAND;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0;
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
        usedItemHand = null;
    }

    public void releaseUsingItem() {
        if (!useItem.isEmpty()) {
            useItem.releaseUsing(level(), this, getUseItemRemainingTicks());
        }
        stopUsingItem();
    }

    protected void completeUsingItem() {
        if (isUsingItem() && usedItemHand != null) {
            InteractionHand hand = usedItemHand;
            ItemStack result = useItem.finishUsingItem(level(), this);
            if (result != useItem) {
                setItemInHand(hand, result);
            }
            stopUsingItem();
        }
    }

    private void updatingUsingItem() {
        if (!isUsingItem()) {
            return;
        }
        if (usedItemHand == null || getItemInHand(usedItemHand) != useItem) {
            stopUsingItem();
            return;
        }
        // The item's per-tick use hook (onUseTick) is never called, so items that act while in use
        // do nothing until they are finished or released.
        if (--useItemRemaining <= 0 && !level().isClientSide) {
            completeUsingItem();
        }
    }

    public boolean isBlocking() {
        // Blocking depends on the ShieldItem class here; the game asks the item whether it can
        // block, so other blocking items never block in this stub.
        if (isUsingItem() && useItem.getItem() instanceof ShieldItem) {
            return useItem.getUseDuration(this) - useItemRemaining >= 5;
        }
        return false;
    }

    // A blocking entity stops damage whose source lies in front of it.
    public boolean isDamageSourceBlocked(DamageSource source) {
        if (!source.bypassesShield() && isBlocking()) {
            Vec3 from = source.getSourcePosition();
            if (from != null) {
                Vec3 view = calculateViewVector(0.0F, getYHeadRot());
                Vec3 toSelf = position().subtract(from);
                Vec3 flat = new Vec3(toSelf.x, 0.0, toSelf.z).normalize();
                return flat.dot(view) < 0.0;
            }
        }
        return false;
    }

    public void take(Entity entity, int amount) {
        // vanilla sends the pick-up animation to watching clients; nothing to send here
    }

    // ---- swinging ----

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    /**
     * updateSelf is ignored and no swing is sent to clients. The swing always lasts 6 ticks,
     * whereas the game lengthens or shortens it for Mining Fatigue and Haste.
     */
    public void swing(InteractionHand hand, boolean updateSelf) {
        if (!swinging || swingTime >= 3 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    protected void updateSwingTime() {
        if (swinging) {
            swingTime++;
            if (swingTime >= 6) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        attackAnim = swingTime / 6.0F;
    }

    public float getAttackAnim(float partialTick) {
        float delta = attackAnim - oAttackAnim;
        if (delta < 0.0F) {
            delta++;
        }
        return oAttackAnim + delta * partialTick;
    }

    public float getSwimAmount(float partialTick) {
        return swimAmountO + (swimAmount - swimAmountO) * partialTick;
    }

    public float getScale() {
        return (float) getAttributeValue(Attributes.SCALE);
    }

    // ---- rotation ----

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float rot) {
        this.yHeadRot = rot;
    }

    public void setYBodyRot(float rot) {
        this.yBodyRot = rot;
    }

    @Override
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        super.moveTo(x, y, z, yRot, xRot);
        this.yHeadRot = yRot;
        this.yBodyRot = yRot;
    }

    // ---- senses ----

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) {
            return false;
        }
        // Samples a point every 0.2 blocks and ignores the start and end cells, instead of the
        // game's collision ray trace, so thin or partial block shapes can be missed or overstated.
        Vec3 from = new Vec3(getX(), getEyeY(), getZ());
        Vec3 to = new Vec3(other.getX(), other.getEyeY(), other.getZ());
        double distance = from.distanceTo(to);
        if (distance > 128.0) {
            return false;
        }
        int steps = Math.max(1, (int) Math.ceil(distance / 0.2));
        BlockPos fromCell = BlockPos.containing(from.x, from.y, from.z);
        BlockPos toCell = BlockPos.containing(to.x, to.y, to.z);
        for (int i = 1; i < steps; i++) {
            double t = (double) i / steps;
            BlockPos cell = BlockPos.containing(from.x + (to.x - from.x) * t, from.y + (to.y - from.y) * t, from.z + (to.z - from.z) * t);
            if (!cell.equals(fromCell) && !cell.equals(toCell) && level().getBlockState(cell).blocksMotion()) {
                return false;
            }
        }
        return true;
    }

    public boolean onClimbable() {
        return !isSpectator() && level().getBlockState(blockPosition()).is(BlockTags.CLIMBABLE);
    }

    // ---- movement ----

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    protected float getJumpPower() {
        return (float) getAttributeValue(Attributes.JUMP_STRENGTH);
    }

    public void jumpFromGround() {
        // Jump power is only the attribute; the game also scales it by the block's jump factor,
        // adds Jump Boost and posts a jump event.
        float power = getJumpPower();
        if (power > 1.0E-5F) {
            Vec3 dm = getDeltaMovement();
            setDeltaMovement(dm.x, Math.max(power, dm.y), dm.z);
            if (isSprinting()) {
                float yaw = (float) Math.toRadians(getYRot());
                addDeltaMovement(new Vec3(-Math.sin(yaw) * 0.2, 0.0, Math.cos(yaw) * 0.2));
            }
            hasImpulse = true;
        }
    }

    protected void jumpInLiquid() {
        setDeltaMovement(getDeltaMovement().add(0.0, 0.04, 0.0));
    }

    public boolean isImmobile() {
        return isDeadOrDying();
    }

    protected boolean isEffectiveAi() {
        return !level().isClientSide;
    }

    protected void serverAiStep() {
    }

    /**
     * Unlike the game, this step pushes no nearby entities and has no elytra flight.
     */
    public void aiStep() {
        if (noJumpDelay > 0) {
            noJumpDelay--;
        }
        Vec3 dm = getDeltaMovement();
        setDeltaMovement(Math.abs(dm.x) < 0.003 ? 0.0 : dm.x, Math.abs(dm.y) < 0.003 ? 0.0 : dm.y, Math.abs(dm.z) < 0.003 ? 0.0 : dm.z);
        if (isImmobile()) {
            jumping = false;
            xxa = 0.0F;
            zza = 0.0F;
        } else if (isEffectiveAi()) {
            serverAiStep();
        }
        if (jumping && isAffectedByFluids()) {
            double fluidHeight = isInLava() ? getFluidHeight(FluidTags.LAVA) : getFluidHeight(FluidTags.WATER);
            boolean inFluid = isInWater() && fluidHeight > 0.0 || isInLava();
            if (inFluid && (!onGround() || fluidHeight > getFluidJumpThreshold())) {
                jumpInLiquid();
            } else if (onGround() && noJumpDelay == 0) {
                jumpFromGround();
                noJumpDelay = 10;
            }
        } else {
            noJumpDelay = 0;
        }
        xxa *= 0.98F;
        zza *= 0.98F;
        travel(new Vec3(xxa, yya, zza));
    }

    // Walking: acceleration = speed on ground (air: 0.02), friction 0.546 per tick on ground, 0.91 in air; water: 0.02 and 0.8 drag.
    public void travel(Vec3 input) {
        if (isInWater() || isInLava()) {
            moveRelative(isInWater() ? 0.02F + getSpeed() * (float) getAttributeValue(Attributes.WATER_MOVEMENT_EFFICIENCY) : 0.02F, input);
            move(MoverType.SELF, getDeltaMovement());
            double drag = isInWater() ? 0.8 : 0.5;
            Vec3 dm = getDeltaMovement().multiply(drag, 0.8, drag);
            double g = getGravity();
            if (g != 0.0) {
                dm = dm.add(0.0, -g / 16.0, 0.0);
            }
            if (horizontalCollision && isFree(dm.x, dm.y + 0.6 - getY() + yo, dm.z)) {
                dm = new Vec3(dm.x, 0.3, dm.z);
            }
            setDeltaMovement(dm);
            return;
        }
        // Ground friction is fixed at 0.6, whereas the game reads the friction of the block below,
        // so ice and slime are not slippery here. Gravity also ignores Slow Falling.
        float friction = onGround() ? 0.6F : 1.0F;
        float accel = onGround() ? getSpeed() * (0.21600002F / (friction * friction * friction)) : 0.02F;
        moveRelative(accel, input);
        if (onClimbable()) {
            Vec3 dm = getDeltaMovement();
            setDeltaMovement(dm.x, Math.max(dm.y, horizontalCollision ? 0.2 : -0.15), dm.z);
            resetFallDistance();
        }
        move(MoverType.SELF, getDeltaMovement());
        Vec3 dm = getDeltaMovement();
        double y = dm.y;
        if (horizontalCollision && onClimbable()) {
            y = 0.2;
        }
        y -= getGravity();
        float horizontalDrag = onGround() ? friction * 0.91F : 0.91F;
        setDeltaMovement(dm.x * horizontalDrag, y * 0.98, dm.z * horizontalDrag);
    }

    public void moveRelative(float amount, Vec3 input) {
        double lengthSqr = input.lengthSqr();
        if (lengthSqr < 1.0E-7) {
            return;
        }
        Vec3 scaled = (lengthSqr > 1.0 ? input.normalize() : input).scale(amount);
        double sin = Math.sin(Math.toRadians(getYRot()));
        double cos = Math.cos(Math.toRadians(getYRot()));
        setDeltaMovement(getDeltaMovement().add(scaled.x * cos - scaled.z * sin, scaled.y, scaled.z * cos + scaled.x * sin));
    }

    // ---- ticking ----

    @Override
    public void tick() {
        super.tick();
        oAttackAnim = attackAnim;
        swimAmountO = swimAmount;
        swimAmount = isVisuallySwimming() ? Math.min(1.0F, swimAmount + 0.09F) : Math.max(0.0F, swimAmount - 0.09F);
        updatingUsingItem();
        if (!level().isClientSide) {
            detectEquipmentUpdates();
        }
        if (!isRemoved()) {
            aiStep();
        }
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (isAlive()) {
            if (isEyeInFluid(FluidTags.WATER)) {
                // Air drops by one every tick whatever the Water Breathing effect, Respiration or
                // the OXYGEN_BONUS attribute, all of which the game takes into account.
                setAirSupply(getAirSupply() - 1);
                if (getAirSupply() <= -20) {
                    setAirSupply(0);
                    hurt(damageSources().drown(), 2.0F);
                }
            } else if (getAirSupply() < getMaxAirSupply()) {
                setAirSupply(Math.min(getAirSupply() + 4, getMaxAirSupply()));
            }
        }
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) {
            setLastHurtByMob(null);
        }
        if (lastHurtMob != null && !lastHurtMob.isAlive()) {
            lastHurtMob = null;
        }
        if (lastHurtByPlayer != null && --lastHurtByPlayerTime <= 0) {
            lastHurtByPlayer = null;
        }
        if (isDeadOrDying() && !isRemoved()) {
            tickDeath();
        }
        if (!level().isClientSide) {
            tickEffects();
        }
    }

    // ---- NBT ----

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // The game does not save equipment lists at this level; Mob writes them. It also stores
        // attributes and death and hurt-by times, and it writes more fields per effect, such as
        // the ambient and particle flags.
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putFloat("AbsorptionAmount", getAbsorptionAmount());
        ListTag effects = new ListTag();
        for (MobEffectInstance instance : activeEffects.values()) {
            ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(instance.getEffect().value());
            if (id != null) {
                CompoundTag e = new CompoundTag();
                e.putString("id", id.toString());
                e.putInt("duration", instance.getDuration());
                e.putByte("amplifier", (byte) instance.getAmplifier());
                effects.add(e);
            }
        }
        if (!effects.isEmpty()) {
            tag.put("active_effects", effects);
        }
        ListTag armor = new ListTag();
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD}) {
            armor.add(saveStack(equipment.get(slot)));
        }
        tag.put("ArmorItems", armor);
        ListTag hands = new ListTag();
        hands.add(saveStack(equipment.get(EquipmentSlot.MAINHAND)));
        hands.add(saveStack(equipment.get(EquipmentSlot.OFFHAND)));
        tag.put("HandItems", hands);
    }

    private CompoundTag saveStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return new CompoundTag();
        }
        return (CompoundTag) stack.save(registryAccess(), new CompoundTag());
    }

    private ItemStack loadStack(CompoundTag tag) {
        if (tag.isEmpty()) {
            return ItemStack.EMPTY;
        }
        return ItemStack.parse(registryAccess(), tag).orElse(ItemStack.EMPTY);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("ArmorItems")) {
            ListTag armor = tag.getList("ArmorItems", 10);
            EquipmentSlot[] slots = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
            for (int i = 0; i < slots.length && i < armor.size(); i++) {
                equipment.put(slots[i], loadStack(armor.getCompound(i)));
            }
        }
        if (tag.contains("HandItems")) {
            ListTag hands = tag.getList("HandItems", 10);
            if (hands.size() > 0) {
                equipment.put(EquipmentSlot.MAINHAND, loadStack(hands.getCompound(0)));
            }
            if (hands.size() > 1) {
                equipment.put(EquipmentSlot.OFFHAND, loadStack(hands.getCompound(1)));
            }
        }
        if (!level().isClientSide) {
            detectEquipmentUpdates();
        }
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        if (tag.contains("active_effects")) {
            ListTag effects = tag.getList("active_effects", 10);
            for (int i = 0; i < effects.size(); i++) {
                CompoundTag e = effects.getCompound(i);
                ResourceLocation id = ResourceLocation.tryParse(e.getString("id"));
                if (id != null) {
                    BuiltInRegistries.MOB_EFFECT.getOptional(id).ifPresent(effect -> addEffect(new MobEffectInstance(
                            BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect), e.getInt("duration"), e.getByte("amplifier"))));
                }
            }
        }
        if (tag.contains("Health")) {
            setHealth(tag.getFloat("Health"));
        }
        hurtTime = tag.getShort("HurtTime");
    }
}
