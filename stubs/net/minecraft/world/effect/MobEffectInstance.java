// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.effect;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** One running effect: which effect, ticks left (-1 = infinite) and amplifier (level - 1). */
public class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;

    public MobEffectInstance(Holder<MobEffect> effect) {
        this(effect, 0, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible);
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isInfiniteDuration() {
        return duration == INFINITE_DURATION;
    }

    /** Merges a re-applied effect: a higher amplifier wins, at the same amplifier the longer duration. */
    public boolean update(MobEffectInstance other) {
        // Keeps no hidden effect: a weaker but longer re-application is dropped, whereas Minecraft
        // stores it and resumes it when the stronger one ends.
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && longerThan(other.duration, duration)) {
            duration = other.duration;
            changed = true;
        }
        if (other.ambient != ambient && changed) {
            ambient = other.ambient;
        }
        if (other.visible != visible && changed) {
            visible = other.visible;
        }
        return changed;
    }

    private static boolean longerThan(int a, int b) {
        if (a == INFINITE_DURATION) {
            return b != INFINITE_DURATION;
        }
        return b != INFINITE_DURATION && a > b;
    }

    /** One tick: acts on the entity when due, counts down; false once the effect has run out. */
    public boolean tick(LivingEntity entity, Runnable onUpdate) {
        if (duration == 0) {
            return false;
        }
        MobEffect value = effect.value();
        // An infinite effect passes 1 here, where Minecraft passes the entity's tick count, so an
        // infinite Regeneration at amplifier 0 (interval 50) never heals; onUpdate is never run.
        int remaining = isInfiniteDuration() ? 1 : duration;
        if (value.shouldApplyEffectTickThisTick(remaining, amplifier) && !value.applyEffectTick(entity, amplifier)) {
            duration = 0;
            return false;
        }
        if (!isInfiniteDuration()) {
            duration--;
        }
        return duration != 0;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", String.valueOf(BuiltInRegistries.MOB_EFFECT.getKey(effect.value())));
        tag.putInt("amplifier", amplifier);
        tag.putInt("duration", duration);
        tag.putBoolean("ambient", ambient);
        tag.putBoolean("show_particles", visible);
        return tag;
    }

    @Nullable
    public static MobEffectInstance load(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        MobEffect value = id == null ? null : BuiltInRegistries.MOB_EFFECT.get(id);
        if (value == null) {
            return null;
        }
        return new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(value), tag.getInt("duration"),
                tag.getInt("amplifier"), tag.getBoolean("ambient"), tag.getBoolean("show_particles"));
    }

    @Override
    public String toString() {
        return effect.value().getDescriptionId() + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
