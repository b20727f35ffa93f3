// Stand-in for Minecraft's net.minecraft.world.entity.player.Player, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// A player: its equipment is its Inventory (selected hotbar slot, armour, off hand); it picks up what it touches,
// interacts with and attacks entities, drops items and opens menus.
public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final String name;
    @Nullable
    public AbstractContainerMenu containerMenu;
    public final List<Component> messages = new ArrayList<>();
    public final List<Component> overlayMessages = new ArrayList<>();

    public Player(Level level, UUID uuid, String name) {
        super(EntityType.PLAYER, level);
        this.uuid = uuid;
        this.name = name;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.LUCK)
                .add(Attributes.BLOCK_INTERACTION_RANGE, 4.5)
                .add(Attributes.ENTITY_INTERACTION_RANGE, 3.0)
                .add(Attributes.BLOCK_BREAK_SPEED)
                .add(Attributes.SUBMERGED_MINING_SPEED)
                .add(Attributes.MINING_EFFICIENCY);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public boolean isCreative() {
        // Here isCreative reads instabuild. Minecraft's Player declares isCreative abstract, and
        // its subclasses answer from the game mode.
        return abilities.instabuild;
    }

    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public String getScoreboardName() {
        return name;
    }

    @Override
    public float getEyeHeight() {
        // The eye height is fixed at 1.62 whatever the pose. In Minecraft it is lower when
        // crouching, swimming or sleeping.
        return 1.62F;
    }

    @Override
    public SoundSource getSoundSource() {
        return SoundSource.PLAYERS;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    // What the player was told: every message in order, and separately those shown above the hot bar.
    public void displayClientMessage(Component message, boolean overlay) {
        // This stub records the message in the two lists. Minecraft's Player does nothing here;
        // only its client and server subclasses show or send the message.
        messages.add(message);
        if (overlay) {
            overlayMessages.add(message);
        }
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Entity's sendSystemMessage in Minecraft does nothing. This stub records the message as a
        // non-overlay message.
        displayClientMessage(message, false);
    }

    public List<String> messageTexts() {
        // messageTexts has no counterpart in Minecraft's Player; it turns the recorded messages
        // into plain strings.
        List<String> texts = new ArrayList<>();
        for (Component message : messages) {
            texts.add(message.getString());
        }
        return texts;
    }

    // ---- equipment through the inventory ----

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.getIndex());
            case BODY -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), stack);
            case BODY -> {
                return;
            }
        }
        if (!level().isClientSide) {
            detectEquipmentUpdates();
        }
    }

    public boolean addItem(ItemStack stack) {
        return inventory.add(stack);
    }

    // ---- reach ----

    public double blockInteractionRange() {
        return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
    }

    public double entityInteractionRange() {
        return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
    }

    public boolean canInteractWithEntity(Entity entity, double buffer) {
        return canInteractWithEntity(entity.getBoundingBox(), buffer);
    }

    public boolean canInteractWithEntity(AABB box, double buffer) {
        double range = entityInteractionRange() + buffer;
        return distanceToBoxSqr(box, getEyePosition()) < range * range;
    }

    public boolean canInteractWithBlock(BlockPos pos, double buffer) {
        double range = blockInteractionRange() + buffer;
        return distanceToBoxSqr(new AABB(pos), getEyePosition()) < range * range;
    }

    private static double distanceToBoxSqr(AABB box, Vec3 point) {
        double dx = Math.max(Math.max(box.minX - point.x, point.x - box.maxX), 0.0);
        double dy = Math.max(Math.max(box.minY - point.y, point.y - box.maxY), 0.0);
        double dz = Math.max(Math.max(box.minZ - point.z, point.z - box.maxZ), 0.0);
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- actions ----

    // Right-click on an entity: the entity answers first (Mob.interact), then the item in hand (interactLivingEntity).
    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        if (isSpectator()) {
            return InteractionResult.PASS;
        }
        ItemStack stack = getItemInHand(hand);
        // Only a Mob target is asked first, whereas Minecraft asks any entity through
        // Entity.interact. A creative player's used stack is also not restored afterwards, which
        // Minecraft does.
        if (target instanceof Mob mob) {
            InteractionResult result = mob.interact(this, hand);
            if (result.consumesAction()) {
                return result;
            }
        }
        if (!stack.isEmpty() && target instanceof LivingEntity living) {
            InteractionResult result = stack.interactLivingEntity(this, living, hand);
            if (result.consumesAction()) {
                if (stack.isEmpty()) {
                    setItemInHand(hand, ItemStack.EMPTY);
                }
                return result;
            }
        }
        return InteractionResult.PASS;
    }

    // Left-click on an entity: ATTACK_DAMAGE as a player attack, knock-back 0.5 when sprinting.
    public void attack(Entity target) {
        if (!target.isAttackable()) {
            return;
        }
        // The damage is the bare ATTACK_DAMAGE value. Unlike Minecraft, there is no
        // attack-cooldown scaling, no critical hit, no sweep and no enchantment bonus.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hit = target.hurt(damageSources().playerAttack(this), damage);
        if (hit) {
            if (isSprinting() && target instanceof LivingEntity living) {
                double yaw = Math.toRadians(getYRot());
                living.knockback(0.5, Math.sin(yaw), -Math.cos(yaw));
                setSprinting(false);
            }
            setLastHurtMob(target);
        }
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        return drop(stack, false, includeThrowerName);
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (retainOwnership) {
            item.setThrower(this);
        }
        if (throwRandomly) {
            float power = random.nextFloat() * 0.5F;
            float angle = random.nextFloat() * (float) (Math.PI * 2.0);
            item.setDeltaMovement(-Math.sin(angle) * power, 0.2, Math.cos(angle) * power);
        } else {
            // A non-random throw here follows the look direction exactly, without the small random
            // spread Minecraft adds.
            Vec3 look = getLookAngle().scale(0.3);
            item.setDeltaMovement(look.x, look.y + 0.1, look.z);
        }
        if (!level().isClientSide) {
            level().addFreshEntity(item);
        }
        return item;
    }

    // ---- menus ----

    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return OptionalInt.empty();
    }

    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        return openMenu(provider);
    }

    public void closeContainer() {
        // The menu's removed is called and containerMenu becomes null. Minecraft's Player resets
        // containerMenu to its inventoryMenu, which this stub does not have.
        if (containerMenu != null) {
            containerMenu.removed(this);
        }
        containerMenu = null;
    }

    // ---- ticking ----

    @Override
    public void aiStep() {
        updateSwingTime();
        super.aiStep();
        if (isAlive() && !isSpectator() && !level().isClientSide) {
            AABB reach = getBoundingBox().inflate(1.0, 0.5, 1.0);
            for (Entity entity : level().getEntities(this, reach, e -> !e.isRemoved())) {
                entity.playerTouch(this);
            }
        }
    }

    @Override
    protected void dropEquipment() {
        // Everything drops even when the keepInventory game rule is set, unlike Minecraft.
        inventory.dropAll();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the inventory and the selected slot are saved. Minecraft also saves abilities, food
        // and experience here.
        tag.put("Inventory", inventory.save(new ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", 10));
        inventory.selected = tag.getInt("SelectedItemSlot");
    }
}
