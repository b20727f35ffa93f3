/*
 * A tamed helper mob runs its survival, combat and job routines from its server tick. Each tick,
 * aiStep handles food and hunger, potions, totem and offhand refills, and oxygen. It also handles
 * role-based targeting, weapon and bow upkeep, the jump-crit melee attack, sprinting, the forced
 * chunk and a display state that is synced to clients. The goals added in registerGoals read and
 * change the job fields (mode, targets, queue, procurement, craft order, return-and-stow) through
 * public setters. stopWorkMode resets all of these fields and releases the forced chunk. Four
 * SimpleContainers are written to NBT by slot, and a per-owner roster saved-data is upserted on
 * tame, every 200 ticks, on save and on unload, and removed on death or discard.
 */
package com.garnetec.aicompanion.entity;

import com.garnetec.aicompanion.AICompanionMod;
import com.garnetec.aicompanion.entity.ai.AutoProcureGoal;
import com.garnetec.aicompanion.entity.ai.AutoSearchWorkGoal;
import com.garnetec.aicompanion.entity.ai.AutoTorchHelper;
import com.garnetec.aicompanion.entity.ai.BaseSmeltWorkGoal;
import com.garnetec.aicompanion.entity.ai.CompanionChunkLoader;
import com.garnetec.aicompanion.entity.ai.CompanionMeleeAttackGoal;
import com.garnetec.aicompanion.entity.ai.CompanionRetaliateGoal;
import com.garnetec.aicompanion.entity.ai.CraftOrderGoal;
import com.garnetec.aicompanion.entity.ai.FleeToOwnerGoal;
import com.garnetec.aicompanion.entity.ai.MiningWorkGoal;
import com.garnetec.aicompanion.entity.ai.OrganizeWorkGoal;
import com.garnetec.aicompanion.entity.ai.RangedAmmoRetreatGoal;
import com.garnetec.aicompanion.entity.ai.RangedBowAttackGoal;
import com.garnetec.aicompanion.entity.ai.ReturnStowWorkGoal;
import com.garnetec.aicompanion.entity.ai.ShieldBlockGoal;
import com.garnetec.aicompanion.entity.ai.StayAwayGoal;
import com.garnetec.aicompanion.entity.ai.StorageWorkGoal;
import com.garnetec.aicompanion.entity.ai.debug.HungerLog;
import com.garnetec.aicompanion.entity.ai.debug.TotemSwapLog;
import com.garnetec.aicompanion.entity.ai.debug.WorkQueueLog;
import com.garnetec.aicompanion.entity.ai.work.WorkQueue;
import com.garnetec.aicompanion.item.CompanionAreaSelectWandItem;
import com.garnetec.aicompanion.menu.CompanionMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Implements RangedAttackMob so a bow goal can call performRangedAttack. Breeding is disabled
 * because getBreedOffspring returns null.
 */
public class CompanionEntity extends TamableAnimal implements RangedAttackMob {
    /**
     * Sizes of the four containers. The backpack takes pickups, swapped-out gear and weapon swaps.
     * The two food slots are eaten from before the backpack. The pouch is a reserve that refills
     * the food slots, the offhand and the emergency totem, and that arrows are also searched in.
     */
    public static final int INVENTORY_SIZE = 18;
    public static final int FOOD_SLOT_COUNT = 2;
    public static final int POUCH_SLOT_COUNT = 9;

    /**
     * The potion slots are scanned only by the heal and speed auto-use routines, and the first
     * matching stack is used.
     */
    public static final int POTION_SLOT_COUNT = 2;
    // 自動撤退の閾値(最大HPに対する残HP割合)。体力がこれを下回ったらオーナーの元へ逃げる
    public static final float FLEE_HEALTH_RATIO = 0.35F;
    /** 緊急トーテム: 残HPがこれを下回ったら自動装備する。 */
    private static final float EMERGENCY_TOTEM_EQUIP_RATIO = 0.30F;
    /** 緊急トーテム: 残HPがこれを上回ったらポーチへ戻す(ヒステリシス)。 */
    private static final float EMERGENCY_TOTEM_STOW_RATIO = 0.50F;
    /** プレイヤーごとのコンパニオン上限 = 全ロール合算上限。 */
    public static final int MAX_OWNED_COMPANIONS = CompanionRole.TOTAL_LIMIT;

    /** 既定の外装(config/aicompanion/skins にPNGがあれば辞書順の先頭、無ければ組み込みプリセット1)。 */
    public static final String DEFAULT_SKIN_ID = resolveDefaultSkinId();
    /** skinId の最大長。 */
    private static final int MAX_SKIN_ID_LENGTH = 96;
    /**
     * skinId の許可形式(クライアント→サーバー入力の検証用):
     * - preset:N (N=1..4、組み込みプリセット)
     * - custom:FILENAME (FILENAME は [A-Za-z0-9._-] の1〜80文字)
     */
    private static final java.util.regex.Pattern SKIN_ID_PATTERN =
            java.util.regex.Pattern.compile("^(preset:[1-4]|custom:[A-Za-z0-9._-]{1,80})$");

    /** 現在の外装ID(preset:N / custom:file)。同期データ。 */
    private static final EntityDataAccessor<String> DATA_SKIN_ID =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    /** 管理エリア(矩形)の頂点(同期データ=クライアントも保持)。 */
    private static final EntityDataAccessor<BlockPos> DATA_STORAGE_POINT_A =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BLOCK_POS);
    /**
     * When no area is set, both corners are written as BlockPos.ZERO, so only the boolean flag
     * below tells whether an area exists.
     */
    private static final EntityDataAccessor<BlockPos> DATA_STORAGE_POINT_B =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BLOCK_POS);
    /** 管理エリアが設定済みか(同期データ)。 */
    private static final EntityDataAccessor<Boolean> DATA_STORAGE_AREA_SET =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);

    /** 整理エリアの頂点(同期データ)。 */
    private static final EntityDataAccessor<BlockPos> DATA_ORGANIZE_POINT_A =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Same layout as the storage area: the corners are meaningless unless the matching flag is
     * true.
     */
    private static final EntityDataAccessor<BlockPos> DATA_ORGANIZE_POINT_B =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Read by getSyncedOrganizeArea on the client; written only through syncOrganizeAreaData.
     */
    private static final EntityDataAccessor<Boolean> DATA_ORGANIZE_AREA_SET =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    /** コンパニオンの表示用状態(同期データ、CompanionDisplayState の序数)。 */
    private static final EntityDataAccessor<Integer> DATA_DISPLAY_STATE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    /** 満腹度(同期データ。クライアントのHUDが参照)。 */
    private static final EntityDataAccessor<Integer> DATA_HUNGER =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    /** 最大満腹度(プレイヤーと同じ20スケール)。 */
    public static final int MAX_HUNGER = 20;
    /**
     * These containers are final and have no listener. addAdditionalSaveData saves them slot by
     * slot, readAdditionalSaveData loads them, and die() drops all four.
     */
    private final SimpleContainer inventory = new SimpleContainer(INVENTORY_SIZE);
    private final SimpleContainer foodInventory = new SimpleContainer(FOOD_SLOT_COUNT);
    private final SimpleContainer pouchInventory = new SimpleContainer(POUCH_SLOT_COUNT);
    private final SimpleContainer potionInventory = new SimpleContainer(POTION_SLOT_COUNT);

    /**
     * Set by beginTemporaryRetreat and cleared by resumeFollowing, clearRetreatRequest,
     * recallToOwner and every start-work or craft-order call. While true, the display state is
     * RETREATING and combat jumps are not started.
     */
    private boolean retreatRequested = false;
    /**
     * Consulted only for the COMBAT role's automatic targeting; the other roles ignore it.
     */
    private boolean combatMode = true;

    /**
     * Replaced on taming by the first role with free capacity, then changed only through the
     * owner-checked setRole or by loading from NBT.
     */
    private CompanionRole role = CompanionRole.DEFAULT;
    private CombatRangeMode combatRangeMode = CombatRangeMode.DEFAULT;
    /** 盾ガード発動の残HP閾値(最大HPに対する割合)。個体ごとに調整できる(既定0.35)。 */
    public static final float DEFAULT_SHIELD_GUARD_HEALTH_RATIO = 0.35f;
    /**
     * Kept in 0..1 by both the setter and readAdditionalSaveData.
     */
    private float shieldGuardHealthRatio = DEFAULT_SHIELD_GUARD_HEALTH_RATIO;
    /** 遠隔モード時、撃てる矢が無い状態。矢が補充されるまで撤退判断に入る。 */
    private boolean rangedOutOfAmmo = false;
    /** 遠隔モードで弓が無い状態(所持も装備もしていない)。 */
    private boolean rangedNoBow = false;

    /** BASEが交戦状態に入った最終tick(戦闘タイムアウト用)。 */
    private int baseCombatEngagedTick = -10000;
    /** 前tickに戦闘ターゲットを持っていたか(交戦開始の検出用)。 */
    private boolean hadRoleCombatTarget = false;
    /** BASEが交戦を続ける最大時間(この時間を過ぎたらターゲットを解除する)。 */
    private static final int BASE_COMBAT_TIMEOUT_TICKS = 160; // 8秒

    /**
     * Hunger on the player's 0..20 scale. It starts full, with 5 hidden saturation that is spent
     * before hunger whenever exhaustion crosses its threshold in updateHunger.
     */
    private int hunger = MAX_HUNGER;
    private float hungerSaturation = 5.0f;
    private float hungerExhaustion = 0.0f;
    /**
     * Tick counters for natural regeneration and starvation. Each counts up to its 80-tick
     * interval and is reset to zero whenever its condition stops holding.
     */
    private int naturalRegenTimer = 0;
    private int starveTimer = 0;
    /**
     * Written at the very end of the server tick, so during updateHunger it still holds the
     * previous tick's ground state that the jump check needs.
     */
    private boolean wasOnGroundLastTick = true;
    /**
     * Latch so EAT_NO_FOOD is logged once per hungry spell; consumeFood clears it after a
     * successful meal.
     */
    private boolean warnedNoFoodWhileHungry = false;
    /**
     * The last regen-suppression reason that was logged, so a reason is logged only when it
     * changes rather than every tick.
     */
    private HungerLog.Reason lastRegenSuppressReason = null;
    /**
     * Counts down one per tick inside tryAutoConsumeFood; while it is above zero no eating is
     * attempted.
     */
    private int foodActionCooldown = 0;

    /** 自動食事: HP回復を優先する割合 / クールダウンtick / 空腹時に食べ始める満腹度。 */
    private static final float FOOD_HEAL_RATIO_THRESHOLD = 0.80f;
    /**
     * After eating to heal, the next meal waits 600 ticks; after eating only for hunger, it waits
     * 100 ticks.
     */
    private static final int FOOD_HEAL_COOLDOWN_TICKS = 600;
    private static final int HUNGER_EAT_COOLDOWN_TICKS = 100;
    /**
     * Eating for hunger starts at hunger 18 or less but is allowed only below the 18 cap. At
     * exactly 18 with health at 80% or more, isBlockedByFullness therefore rejects ordinary food,
     * and only always-edible items are eaten.
     */
    private static final int HUNGER_EAT_THRESHOLD = 18;
    /** 空腹による食事はこの満腹度未満の時だけ行う。 */
    private static final int HUNGER_NORMAL_FULLNESS_CAP = 18;
    /** 自然回復: 満腹度がこれ以上・HP欠損・非戦闘の時に一定間隔で回復する。 */
    private static final int NATURAL_REGEN_HUNGER_MIN = 18;
    /**
     * Regen adds 1 HP every 80 ticks and costs 6 exhaustion, which is one and a half drain steps
     * of 4. With no saturation, every two regen ticks cost about 1.5 hunger points.
     */
    private static final int NATURAL_REGEN_INTERVAL_TICKS = 80;
    private static final float NATURAL_REGEN_EXHAUSTION_COST = 6.0f;
    private static final int NATURAL_REGEN_COMBAT_LOCKOUT_TICKS = 160;
    /**
     * Starvation deals 1 damage every 80 ticks while the health ratio is above 0.3. With 20 max HP
     * it stops at 6 HP, because 6/20 is not above the floor.
     */
    private static final int STARVE_INTERVAL_TICKS = 80;
    private static final float STARVE_DAMAGE = 1.0f;
    private static final float STARVE_HEALTH_FLOOR_RATIO = 0.3f;
    /** 疲労度: 移動/ジャンプ/攻撃/被弾で蓄積し、閾値ごとに隠し満腹度→満腹度の順で減らす。 */
    private static final float EXHAUSTION_THRESHOLD = 4.0f;
    /**
     * Caps pending exhaustion at 40, which is at most ten drain steps in one tick.
     */
    private static final float EXHAUSTION_CAP = 40.0f;
    /**
     * Per-block costs are multiplied by the horizontal distance moved each tick. For example,
     * sprinting 6 blocks adds 0.6 exhaustion, while walking the same distance adds 0.06.
     */
    private static final float EXHAUSTION_PER_BLOCK_WALK = 0.01f;
    private static final float EXHAUSTION_PER_BLOCK_SPRINT = 0.1f;
    private static final float EXHAUSTION_JUMP = 0.05f;
    private static final float EXHAUSTION_SPRINT_JUMP = 0.2f;
    /**
     * Added once per connected melee hit in doHurtTarget, whether the hit was a crit or not.
     */
    private static final float EXHAUSTION_ATTACK = 0.1f;
    /** 被弾時の疲労(飢餓ダメージ以外で一律0.1)。 */
    private static final float EXHAUSTION_DAMAGE = 0.1f;
    /** HP回復のための食事はHP割合がこれ未満の時だけ行う。 */
    private static final float FOOD_HEAL_NORMAL_FULLNESS_CAP = 0.95f;

    /** 落下中の攻撃をクリティカルにする一時ダメージ修飾子のID。 */
    private static final ResourceLocation CRIT_DAMAGE_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("aicompanion", "jump_attack_crit");
    /** クリティカル時の加算倍率(攻撃力の50%を上乗せ=1.5倍)。 */
    private static final double CRIT_DAMAGE_BONUS_MULTIPLIER = 0.5;

    /** 跳躍攻撃: 再跳躍までのクールダウン(tick)。 */
    private static final int COMBAT_JUMP_COOLDOWN_TICKS = 6;
    /** 跳躍を見送った時の長めのクールダウン(tick)。 */
    private static final int COMBAT_JUMP_SKIP_BACKOFF_TICKS = 12;
    /** 跳躍中の最長滞空(tick)。これを超えたら跳躍を打ち切る。 */
    private static final int COMBAT_JUMP_MAX_AIRBORNE_TICKS = 40;
    /** 跳躍を選ぶ距離 = 攻撃リーチの二乗のこの倍数まで。 */
    private static final double COMBAT_JUMP_VERTICAL_RANGE_FACTOR = 1.9;
    /** これを超える遠距離では跳躍見送り後のクールダウンを延ばす(リーチの二乗に対する倍数)。 */
    private static final double COMBAT_JUMP_CHASE_FAR_RANGE_FACTOR = 3.9;
    /** 対象が逃走中とみなす水平速度しきい値(blocks/tick)。 */
    private static final double COMBAT_JUMP_TARGET_FLEE_SPEED = 0.12;
    /** 移動中の対象とみなす水平速度しきい値(blocks/tick)。 */
    private static final double COMBAT_JUMP_MOVING_TARGET_SPEED = 0.08;
    /** 空中での接近速度の上限(blocks/tick)。 */
    private static final double COMBAT_JUMP_APPROACH_SPEED = 0.11;
    /** 予測ステアリング: 対象の今の速度から何tick先の位置を狙うか。 */
    private static final double COMBAT_JUMP_STEER_LEAD_TICKS = 4.0;
    /** 予測ステアリングの狙い点オフセット上限(blocks)。 */
    private static final double COMBAT_JUMP_STEER_LEAD_MAX = 0.9;
    /** 後退判定の最小距離増分(blocks)。これ以下の増減は数えない。 */
    private static final double COMBAT_JUMP_RECEDE_EPSILON = 0.045;
    /** 後退カウントがこれ以上なら対象が後退中とみなす。 */
    private static final int COMBAT_JUMP_RECEDE_TICKS = 2;
    /** 対象との高低差がこれを超えたら跳ばない(blocks)。 */
    private static final double COMBAT_JUMP_MAX_ELEVATION_DIFF = 1.5;
    /** 落下中、対象がリーチの二乗のこの倍数以内なら空中で攻撃する。 */
    private static final double COMBAT_JUMP_STRIKE_REACH_FACTOR = 1.6;

    /**
     * Ticks until a new combat jump may start. It is set to 6 after a jump ends and to 6 or 12
     * when a jump is skipped, and counted down only while no jump is active.
     */
    private int combatJumpCooldown = 0;
    /**
     * True from jump start until landing, timeout, never leaving the ground, or losing the target.
     * While true, doHurtTarget refuses ground swings.
     */
    private boolean combatJumpActive = false;
    /** 跳躍が実際に一度でも空中に上がったか。 */
    private boolean combatJumpAirborneSeen = false;
    /** 現在の跳躍の tick 数(タイムアウト用)。 */
    private int combatJumpAirborneTicks = 0;
    /** 前 tick の対象距離。-1=未計測。 */
    private double combatJumpLastTargetDist = -1.0;
    /** 対象が後退している度合い(離れたら増え、近づいたら減る)。 */
    private int combatJumpRecedeTicks = 0;
    /** 地上近接攻撃を拒否する残りtick(0=無効)。跳躍中は別途拒否される。 */
    private int groundMeleeVetoTicks = 0;
    /** 今回の跳躍で既に攻撃したか(攻撃は1回だけ)。 */
    private boolean combatJumpHitLanded = false;
    /** 跳躍攻撃の実行中フラグ(doHurtTarget の地上攻撃拒否を通す)。 */
    private boolean combatJumpStrikeInProgress = false;

    // 自動ポーション使用のクールダウン
    private int healPotionCooldown = 0;
    /**
     * Decremented every server tick in aiStep, whereas the heal cooldown is decremented inside
     * tryAutoUseHealPotion itself.
     */
    private int speedPotionCooldown = 0;

    /** 自動たいまつ設置のクールダウン。 */
    private int autoTorchCooldown = 0;

    /**
     * 息継ぎ判定。水中で酸素が最大の30%以下になったら息継ぎモードに入り浮上する。
     * 最大の90%まで回復したら解除する。酸素が AIR_HARD_SAFETY を切ったら常に浮上する。
     */
    private static final double AIR_BREAK_START_RATIO = 0.3;
    /**
     * Hysteresis band for the air break. With a maximum of 300 air, a break starts at 90 or less
     * and ends at 270 or more.
     */
    private static final double AIR_BREAK_RESUME_RATIO = 0.9;
    /**
     * Absolute floor in air ticks. Below it the mob is pushed upward even outside a break.
     */
    private static final int AIR_HARD_SAFETY = 20;
    /** 水から出た後、息継ぎモードを保つ上限(tick)。 */
    private static final int AIR_BREAK_MAX_TICKS = 200;
    /**
     * Set when air falls into the low band while in water. It is cleared by recovering 90% of the
     * air, or, after leaving the water, by 200 ticks passing since the break began.
     */
    private boolean takingAirBreak = false;
    private int airBreakStartTick = 0;
    /** 入水/出水のログ用(前tickとの差で検出する)。 */
    private boolean wasInWaterLastTick = false;
    /**
     * A heal or regeneration potion is drunk below 50% health. The heal cooldown is 100 ticks, and
     * the speed cooldown is 200 ticks.
     */
    private static final float POTION_HEAL_RATIO_THRESHOLD = 0.5f;
    private static final int POTION_HEAL_COOLDOWN_TICKS = 100;
    private static final int POTION_SPEED_COOLDOWN_TICKS = 200;

    /** 最後にオフハンドにあったアイテム(ポーチからの同種補充用。null=未観測)。 */
    @Nullable private Item lastOffhandItemType = null;
    /** 緊急トーテム: 前tickにトーテムを持っていたか(消費の検出用)。 */
    private boolean hadTotemInOffhand = false;
    /** 緊急トーテム: 「瀕死なのにポーチにトーテム無し」のログを一度だけ出すためのラッチ。 */
    private boolean warnedNoTotemWhileLow = false;
    /** オフハンドを1スロットの Container として扱うビュー(ポーチからの補充用)。 */
    private final Container offhandSlotView = new Container() {
        // A one-slot Container view over the offhand equipment slot, so that restockSlotFromPouch
        // can refill the offhand with the same code it uses for the food slots. The slot index is
        // ignored.
        @Override public int getContainerSize() { return 1; }
        @Override public boolean isEmpty() { return getItemBySlot(EquipmentSlot.OFFHAND).isEmpty(); }
        @Override public ItemStack getItem(int slot) { return getItemBySlot(EquipmentSlot.OFFHAND); }
        // Splits from the live offhand stack and writes it back with setItemSlot, so the equipment
        // slot registers the reduced count.
        @Override public ItemStack removeItem(int slot, int amount) {
            ItemStack current = getItem(slot);
            ItemStack split = current.split(amount);
            if (!split.isEmpty()) setItemSlot(EquipmentSlot.OFFHAND, current);
            return split;
        }
        // Hands back the current stack and empties the offhand.
        @Override public ItemStack removeItemNoUpdate(int slot) {
            ItemStack current = getItem(slot);
            setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            return current;
        }
        @Override public void setItem(int slot, ItemStack stack) { setItemSlot(EquipmentSlot.OFFHAND, stack); }
        // Nothing to do, since every write already goes straight to the equipment slot.
        @Override public void setChanged() {}
        // The menu stays valid only while the mob is alive.
        @Override public boolean stillValid(Player player) { return isAlive(); }
        @Override public void clearContent() { setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY); }
    };

    /**
     * The current job. Any value other than NONE counts as working for chunk loading, torch
     * placement, sprint decisions and blocking teleport-follow.
     */
    private WorkMode workMode = WorkMode.NONE;
    /**
     * The single block target passed to startWorkMode. isMiningTargetBlock also matches it besides
     * the mining list.
     */
    @Nullable private Block targetBlock = null;
    private List<ItemSearchEntry> itemSearchTargets = List.of();
    private List<MiningTargetEntry> miningTargets = List.of();
    /**
     * Blocks mined so far per target block. It is cleared on each startMiningWork, and only
     * entries above zero are saved.
     */
    private final Map<Block, Integer> miningProgress = new HashMap<>();
    /**
     * The one chunk currently force-loaded for work, or null if none. Every change goes through
     * updateWorkModeChunkTicket or releaseForcedChunk.
     */
    @Nullable private ChunkPos forcedChunkPos = null;
    /**
     * Makes the roster disband check run once per loaded instance, on its first server tick.
     */
    private boolean pendingDisbandChecked = false;

    /**
     * The block state a tool must be procured for. It is cleared by endProcurement and
     * stopWorkMode.
     */
    @Nullable private BlockState pendingToolBlockState = null;
    /** 道具の調達中は true(表示状態「補給中」に使う)。 */
    private boolean procurementActive = false;
    /**
     * True while an EXPLORER returns to base to unload. It keeps the display state on STORING and
     * stops recallToOwner from leaving the job half-done.
     */
    private boolean returnStowActive = false;
    /**
     * The position saved when procurement begins, so that work can resume there. endProcurement
     * leaves it in place; only clearWorkResumeAnchor, finishExplorerWorkWithStow and stopWorkMode
     * clear it.
     */
    @Nullable private BlockPos workResumeAnchor = null;
    @Nullable private CraftOrder craftOrder = null;
    /**
     * Units made for the current craft order. It is reset to 0 by beginCraftOrder and otherwise
     * written only through setCraftProduced.
     */
    private int craftProduced = 0;
    private final ActivityLog activityLog = new ActivityLog();
    /** 探索作業中、アイテムごとの最後に観測した個数(差分=新規取得の検出用)。 */
    @Nullable private Map<Item, Integer> searchSeenCounts = null;
    /**
     * Always kept between 1 and MAX_STORAGE_RADIUS by setStorageRadius, including on load.
     */
    private int storageRadius = DEFAULT_STORAGE_RADIUS;
    /**
     * Turned off by stopWorkMode.
     */
    private boolean visualizeStorageRange = false;

    public static final int DEFAULT_STORAGE_RADIUS = 12;
    public static final int MAX_STORAGE_RADIUS = 24;

    /** 管理対象エリア(矩形)。null=未設定。 */
    @Nullable private RectArea storageArea = null;

    /** 整理作業の供給元チェスト。 */
    @Nullable private BlockPos organizeSourceChestPos = null;
    /** 整理作業の対象エリア(管理エリアとは独立)。 */
    @Nullable private RectArea organizeArea = null;
    /** エリア整理の自動モード。 */
    private boolean autoOrganizeEnabled = false;
    /** 拠点作業(BASEの精錬作業)が有効か。 */
    private boolean baseWorkEnabled = false;
    /** 拠点作業でやることが無く待機中か(表示状態用)。 */
    private boolean baseWorkIdle = false;

    /**
     * Emptied by every start-work call, by the return-and-stow switch and by stopWorkMode; each
     * clear that removes entries is logged with its reason.
     */
    private final WorkQueue workQueue = new WorkQueue();

    /**
     * Opt-in: shouldTryTeleportToOwner refuses teleporting unless this is on and no job is
     * running.
     */
    private boolean teleportFollowEnabled = false;
    /**
     * A 7-block distance kept squared so it can be compared with distanceToSqr without a square
     * root.
     */
    private static final double DASH_FOLLOW_LAG_DISTANCE_SQ = 7.0D * 7.0D;
    /** 作業対象への接近距離(二乗)がこれを超えたら疾走する。 */
    private static final double DASH_WORK_APPROACH_DISTANCE_SQ = 7.0D * 7.0D;
    /** 追従中の地形整形中は疾走しない。 */
    private boolean followTerrainShapingActive = false;
    /** 作業対象ブロックを破壊中か。 */
    private boolean breakingGoalBlock = false;
    /** 計画的下降中フラグ。true中は落下ダメージを受けない。 */
    private boolean plannedDescentActive = false;
    /**
     * Seeded with the wall-clock milliseconds, so numbers handed out after a server restart
     * normally exceed any tameOrder saved earlier. incrementAndGet keeps them unique within one
     * run.
     */
    private static final java.util.concurrent.atomic.AtomicLong TAME_ORDER_COUNTER = new java.util.concurrent.atomic.AtomicLong(System.currentTimeMillis());
    /**
     * -1 means no order was assigned; addAdditionalSaveData then skips the key.
     */
    private long tameOrder = -1L;
    /** 水中移動で指定されたピッチ(度)と、その有効残りtick。 */
    private float swimPitchDeg;
    /**
     * Ticks left for aiStep to turn the pitch toward swimPitchDeg. setSwimPitch sets it to 3, so
     * the request expires unless it is renewed.
     */
    private int swimPitchTicks;
    /**
     * The prefix that ownerChatComponent strips and replaces with this companion's own name tag.
     */
    private static final String FIXED_CHAT_TAG = "[コンパニオン] ";

    public CompanionEntity(EntityType<? extends TamableAnimal> entityType, Level level) {
            super(entityType, level);
            // A new instance starts untamed; taming happens only through mobInteract or
            // spawnTamedForOwner.
            this.setTame(false, false);
    }

    public long getTameOrder() {
            return tameOrder;
    }

    /** 既定スキンID。config/aicompanion/skins 直下のPNGを辞書順で先頭から選ぶ(無い/読めない時は preset:1)。 */
    private static String resolveDefaultSkinId() {
            // Runs once during static initialisation. String order is case-sensitive while the
            // extension test is not, so among "b.png" and "A.PNG" the result is "custom:A.PNG".
            try {
                    java.nio.file.Path dir = net.neoforged.fml.loading.FMLPaths.GAMEDIR.get()
                                    .resolve("config").resolve("aicompanion").resolve("skins");
                    // With no skins directory, the built-in first preset is used.
                    if (!java.nio.file.Files.isDirectory(dir)) return "preset:1";
                    try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.list(dir)) {
                            return s.filter(java.nio.file.Files::isRegularFile)
                                            .map(p -> p.getFileName().toString())
                                            .filter(n -> n.toLowerCase(java.util.Locale.ROOT).endsWith(".png"))
                                            .sorted()
                                            .findFirst()
                                            .map(n -> "custom:" + n)
                                            .orElse("preset:1");
                    }
            } catch (java.io.IOException | RuntimeException ignored) {
                    return "preset:1";
            }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
            // Every accessor must get a default here before entityData can be read or written. The
            // area flags start false with zero corners, and the display state starts at FOLLOWING.
            super.defineSynchedData(builder);
            builder.define(DATA_SKIN_ID, DEFAULT_SKIN_ID);
            builder.define(DATA_STORAGE_POINT_A, BlockPos.ZERO);
            builder.define(DATA_STORAGE_POINT_B, BlockPos.ZERO);
            builder.define(DATA_STORAGE_AREA_SET, false);
            builder.define(DATA_ORGANIZE_POINT_A, BlockPos.ZERO);
            builder.define(DATA_ORGANIZE_POINT_B, BlockPos.ZERO);
            builder.define(DATA_ORGANIZE_AREA_SET, false);
            builder.define(DATA_DISPLAY_STATE, CompanionDisplayState.FOLLOWING.ordinal());

            builder.define(DATA_HUNGER, MAX_HUNGER);
            builder.define(DATA_ABSORPTION, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
            // Base stats added on top of the vanilla mob attributes. Attack damage 3 is what
            // sumAttribute's weapon bonuses and the jump crit's 50% add to. SAFE_FALL_DISTANCE 5
            // lets it drop farther than the default before taking damage.
            return Mob.createMobAttributes()
                    .add(Attributes.MAX_HEALTH, 20.0D)
                    .add(Attributes.MOVEMENT_SPEED, 0.30D)
                    .add(Attributes.ATTACK_DAMAGE, 3.0D)
                    .add(Attributes.FOLLOW_RANGE, 32.0D)
                    .add(Attributes.ARMOR, 2.0D)
                    .add(Attributes.SAFE_FALL_DISTANCE, 5.0D)
                    .add(Attributes.BLOCK_INTERACTION_RANGE, 4.5D)
                    .add(Attributes.MINING_EFFICIENCY, 0.0D)
                    .add(Attributes.BLOCK_BREAK_SPEED, 1.0D)
                    // 水中での採掘速度倍率
                    .add(Attributes.SUBMERGED_MINING_SPEED, 0.2D);
    }

    /** 独自の非同期経路探索ナビゲーションを使う。 */
    @Override
    protected net.minecraft.world.entity.ai.navigation.PathNavigation createNavigation(Level level) {
        // Replaces the default navigation with the companion's own asynchronous path navigation.
        return new com.garnetec.aicompanion.entity.ai.pathfinding.CompanionAsyncPathNavigation(this, level);
    }

    @Override
    protected void registerGoals() {
            // A lower number wins. Goals sharing a number (4, 5 and 6) compete through their own
            // canUse checks and control flags, so for example the melee and bow attack goals both
            // sit at 5.
            this.goalSelector.addGoal(0, new FloatGoal(this));
            this.goalSelector.addGoal(1, new FleeToOwnerGoal(this, 1.3D, FLEE_HEALTH_RATIO));
            this.goalSelector.addGoal(2, new StayAwayGoal(this, 1.2D));
            this.goalSelector.addGoal(3, new SitWhenOrderedToGoal(this));
            this.goalSelector.addGoal(4, new ShieldBlockGoal(this));
            this.goalSelector.addGoal(4, new RangedAmmoRetreatGoal(this, 1.2D));
            this.goalSelector.addGoal(5, new CompanionMeleeAttackGoal(this, 1.2D, true));
            this.goalSelector.addGoal(5, new RangedBowAttackGoal(this, 1.0D));
            this.goalSelector.addGoal(6, new MiningWorkGoal(this));
            this.goalSelector.addGoal(6, new StorageWorkGoal(this));
            this.goalSelector.addGoal(6, new AutoSearchWorkGoal(this));
            this.goalSelector.addGoal(6, new AutoProcureGoal(this));
            this.goalSelector.addGoal(6, new CraftOrderGoal(this));
            this.goalSelector.addGoal(6, new BaseSmeltWorkGoal(this));
            this.goalSelector.addGoal(6, new OrganizeWorkGoal(this));
            this.goalSelector.addGoal(6, new ReturnStowWorkGoal(this));
            this.goalSelector.addGoal(7, new FollowOwnerGoal(this, 1.0D, 10.0F, 2.0F));

            this.goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, 8.0F));
            this.goalSelector.addGoal(10, new RandomLookAroundGoal(this));

            // Target order: whoever hurt the owner, then whatever the owner attacks, then the
            // nearest hostile monster allowed by the role, and finally retaliation.
            this.targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this));
            this.targetSelector.addGoal(2, new OwnerHurtTargetGoal(this));
            // Rechecks with a random interval of 4, requires line of sight and does not require a
            // reachable path. The Enemy check plus the role filter decide which monsters qualify.
            this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Monster.class, 4, true, false,
                    target -> target instanceof Enemy && roleAllowsAutoTarget(target)));
            this.targetSelector.addGoal(4, new CompanionRetaliateGoal(this));
    }

    /** ロール別の自動索敵: COMBATは戦闘モードスイッチに従い、EXPLORERは条件付き、BASEは自動索敵しない。 */
    private boolean roleAllowsAutoTarget(LivingEntity t) {
        // Exhaustive over the three roles: COMBAT follows the combat-mode switch, EXPLORER defers
        // to RoleCombatStance, and BASE never auto-targets.
        return switch (role) {
            case COMBAT -> combatMode;
            case EXPLORER -> com.garnetec.aicompanion.entity.ai.RoleCombatStance.explorerShouldEngage(this, t);
            case BASE -> false;
        };
    }

    public float getHealthRatio() {
            // Current over maximum health, for example 7 of 20 gives 0.35, which is compared with
            // the flee, totem, potion and food thresholds.
            return this.getHealth() / this.getMaxHealth();
    }

    public void resumeFollowing() {
            this.retreatRequested = false;
    }

    public boolean isCombatModeActive() {
            return this.combatMode;
    }

    public void setCombatMode(boolean combatMode) {
            this.combatMode = combatMode;
    }

    public CompanionRole getRole() {
            return this.role;
    }

    public void setRole(ServerPlayer sender, CompanionRole role) {
            // A null role or a sender who is not the owner is ignored silently.
            if (role == null || !this.isOwnedBy(sender)) {
                    return;
            }
            this.role = role;
            // Leaving BASE drops the craft order and base smelting and stops organizing, since
            // those jobs are run only for BASE. Changing to BASE leaves the current work
            // untouched.
            if (role != CompanionRole.BASE) {
                    // BASE専用の作業(クラフト注文・拠点作業・整理)を止める。
                    this.craftOrder = null;
                    this.setBaseWorkEnabled(false);
                    if (this.workMode == WorkMode.ORGANIZE) {
                            this.stopWorkMode();
                    }
            }
    }

    public CombatRangeMode getCombatRangeMode() {
            return this.combatRangeMode;
    }

    public boolean isRangedCombat() {
            return this.combatRangeMode == CombatRangeMode.RANGED;
    }

    public void setCombatRangeMode(ServerPlayer sender, CombatRangeMode mode) {
            if (mode == null || !this.isOwnedBy(sender)) {
                    return;
            }
            // Resetting both shortage flags lets the next updateRangedAmmoState recheck them from
            // scratch for the new mode.
            this.combatRangeMode = mode;
            // モードを切り替えたら枯渇状態もリセットする。
            this.rangedOutOfAmmo = false;
            this.rangedNoBow = false;
    }

    public float getShieldGuardHealthRatio() {
        return this.shieldGuardHealthRatio;
    }

    public void setShieldGuardHealthRatio(float ratio) {
        // Out-of-range input is clamped, so 1.4 is stored as 1.0 and -0.2 as 0.0.
        this.shieldGuardHealthRatio =
                net.minecraft.util.Mth.clamp(ratio, 0.0f, 1.0f);
    }

    public boolean isRangedOutOfAmmo() {
            return this.rangedOutOfAmmo;
    }

    /** 撤退すべき状態か(矢が無い、または弓が無い)。 */
    public boolean isRangedRetreatNeeded() {
            return this.rangedOutOfAmmo || this.rangedNoBow;
    }

    public void beginTemporaryRetreat() {
            // Also makes it stand up, since a sitting mob could not move away.
            this.retreatRequested = true;
            this.setOrderedToSit(false);
    }

    public void clearRetreatRequest() {
            this.retreatRequested = false;
    }

    public boolean isRetreatRequested() {
            return this.retreatRequested;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);

            // The client cannot run the tame or sit logic and only guesses. It answers CONSUME
            // when the server will likely act, and PASS otherwise so the held item can still be
            // used.
            if (this.level().isClientSide) {
                    boolean clientShouldHandle = this.isOwnedBy(player) || this.isTame() || stack.isEmpty();
                    return clientShouldHandle ? InteractionResult.CONSUME : InteractionResult.PASS;
            }

            // An untamed companion can be claimed by any player, with any item or an empty hand,
            // as long as some role still has room across all loaded levels and the roster's
            // unloaded entries.
            if (!this.isTame()) {
                    // 空きのあるロールが無ければテイムを拒否する。
                    CompanionRole role = firstAvailableRole(player);
                    if (role == null) {
                            player.displayClientMessage(Component.literal(
                                    "[コンパニオン] これ以上テイムできません(上限" + MAX_OWNED_COMPANIONS + "体)"), true);
                            // The refusal still returns SUCCESS so the click is used up and
                            // nothing else handles it.
                            return InteractionResult.SUCCESS;
                    }
                    // Taming clears the navigation, target and sit order so the mob starts fresh
                    // as a follower. Event 7 makes TamableAnimal show its taming hearts on
                    // clients.
                    this.tame(player);
                    this.role = role;
                    this.tameOrder = TAME_ORDER_COUNTER.incrementAndGet();
                    this.navigation.stop();
                    this.setTarget(null);
                    this.setOrderedToSit(false);
                    this.level().broadcastEntityEvent(this, (byte) 7);
                    // The roster entry is written at once so that unloaded companions keep
                    // counting toward the owner's limit.
                    if (this.level() instanceof ServerLevel sl && this.getOwnerUUID() != null) {
                            CompanionRosterSavedData.get(sl).upsert(this.getOwnerUUID(), CompanionRosterSavedData.Snapshot.fromEntity(this));
                    }
                    return InteractionResult.SUCCESS;
            }

            // For the owner, a sneak-click with the area wand is left to the wand, a sneak-click
            // with anything else opens the inventory, and a plain click toggles sitting.
            if (this.isOwnedBy(player)) {
                    // スニーク中のエリア選択ワンドはワンド側に任せる。
                    if (player.isSecondaryUseActive() && stack.getItem() instanceof CompanionAreaSelectWandItem) {
                            return InteractionResult.PASS;
                    }
                    // スニーク+右クリックでインベントリを開く。
                    if (player.isSecondaryUseActive()) {
                            openInventory(player);
                            return InteractionResult.SUCCESS;
                    }
                    this.setOrderedToSit(!this.isOrderedToSit());
                    return InteractionResult.SUCCESS;
            }

            // Other players get PASS on a tamed companion, so they cannot sit it or open it.
            return InteractionResult.PASS;
    }

    /**
            * プレイヤーのいるワールドで、そのプレイヤーが所有する飼い慣らし済コンパニオン一覧を返す。
            * ワールド境界全域を検索範囲にする。
            */
    public static List<CompanionEntity> findOwnedTamed(Player player) {
            // Scans a box covering x and z out to the world border and y from -64 to 320, and only
            // entities currently loaded in the player's level are found.
            return player.level().getEntitiesOfClass(CompanionEntity.class,
                    new AABB(-30_000_000, -64, -30_000_000, 30_000_000, 320, 30_000_000),
                    c -> c.isTame() && c.isOwnedBy(player));
    }

    /** 全ワールドを対象に所有コンパニオンを列挙する。 */
    public static List<CompanionEntity> findOwnedTamedAllLevels(ServerPlayer player) {
            // Same scan repeated over every server level, so companions in other dimensions count
            // too, while unloaded ones are still missed.
            List<CompanionEntity> result = new ArrayList<>();
            for (ServerLevel level : player.getServer().getAllLevels()) {
                    result.addAll(level.getEntitiesOfClass(CompanionEntity.class,
                            new AABB(-30_000_000, -64, -30_000_000, 30_000_000, 320, 30_000_000),
                            c -> c.isTame() && c.isOwnedBy(player)));
            }
            return result;
    }

    /** エンティティ UUID で所有コンパニオンを取得(全ワールド)。所有者でない/無ければ null。 */
    @org.jetbrains.annotations.Nullable
    public static CompanionEntity findOwnedByUuid(ServerPlayer player, java.util.UUID id) {
            // level.getEntity finds only loaded entities, so an unloaded companion yields null
            // just like a foreign one.
            for (ServerLevel level : player.getServer().getAllLevels()) {
                    Entity ent = level.getEntity(id);
                    if (ent instanceof CompanionEntity c && c.isTame() && c.isOwnedBy(player)) {
                            return c;
                    }
            }
            return null;
    }

    /** このプレイヤーがまだ上限に達していないロールのうち最初の1つを返す(無ければnull)。全ワールドと名簿の未ロード分も数える。 */
    @org.jetbrains.annotations.Nullable
    private static CompanionRole firstAvailableRole(Player player) {
            // Loaded companions are counted per role. Roster snapshots are added only when no
            // loaded companion has the same UUID, so none is counted twice. With a role limit of
            // 2, one loaded companion plus one unloaded snapshot of that role make 2, and the next
            // role is tried.
            List<CompanionEntity> owned = findOwnedTamedAllLevels((ServerPlayer) player);
            List<CompanionRosterSavedData.Snapshot> unloaded = CompanionRosterSavedData.get(player.getServer()).snapshotsFor(player.getUUID())
                    .stream().filter(s -> owned.stream().noneMatch(c -> c.getUUID().equals(s.id()))).toList();
            for (CompanionRole r : CompanionRole.values()) {
                    long count = owned.stream().filter(c -> c.getRole() == r).count()
                            + unloaded.stream().filter(s -> r.name().equals(s.roleName())).count();
                    // The declaration order of CompanionRole decides which free role is given
                    // first.
                    if (count < r.maxCount()) return r;
            }
            return null;
    }

    @Nullable
    public static CompanionEntity spawnTamedForOwner(ServerPlayer owner) {
            // Follows the same steps as taming by hand, but on a freshly created entity placed at
            // the owner's feet and facing their yaw. Null means no role has room or the entity
            // could not be created.
            CompanionRole role = firstAvailableRole(owner);
            if (role == null) return null;
            ServerLevel level = owner.serverLevel();
            CompanionEntity companion = AICompanionMod.COMPANION.get().create(level);
            if (companion == null) return null;
            companion.moveTo(owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), 0.0F);
            // Marked persistent so the spawned companion is never despawned with ordinary mobs.
            companion.setPersistenceRequired();
            companion.tame(owner);
            companion.role = role;
            companion.tameOrder = TAME_ORDER_COUNTER.incrementAndGet();
            companion.navigation.stop();
            companion.setTarget(null);
            companion.setOrderedToSit(false);
            level.addFreshEntity(companion);
            level.broadcastEntityEvent(companion, (byte) 7);
            // Upserted after addFreshEntity so the roster snapshot reflects the entity as it was
            // added.
            if (companion.getOwnerUUID() != null) {
                    CompanionRosterSavedData.get(level).upsert(companion.getOwnerUUID(), CompanionRosterSavedData.Snapshot.fromEntity(companion));
            }
            return companion;
    }

    public boolean recallToOwner(ServerPlayer owner) {
            // Only the owner can recall. Recalling stands the mob up, cancels retreat and abandons
            // an unfinished return-and-stow trip.
            if (!this.isOwnedBy(owner)) {
                    return false;
            }
            this.setOrderedToSit(false);
            this.clearRetreatRequest();
            if (this.returnStowActive) {
                    this.stopWorkMode();
            }
            // In the same level a plain teleport is enough; across levels the level-aware teleport
            // with an empty relative-flag set moves it and copies the owner's rotation.
            if (this.level() == owner.level()) {
                    this.teleportTo(owner.getX(), owner.getY(), owner.getZ());
                    return true;
            }
            if (owner.level() instanceof ServerLevel serverLevel) {
                    return this.teleportTo(serverLevel, owner.getX(), owner.getY(), owner.getZ(), java.util.Set.of(),
                            owner.getYRot(), owner.getXRot());
            }
            return false;
    }

    private void openInventory(Player player) {
            // The entity id is written into the open-menu buffer so that the client side can find
            // this companion when it builds its CompanionMenu.
            player.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new CompanionMenu(id, inv, this),
                    this.getDisplayName()
            ), buf -> buf.writeVarInt(this.getId()));
    }

    public SimpleContainer getInventory() {
            return this.inventory;
    }

    public SimpleContainer getFoodInventory() {
            return this.foodInventory;
    }

    public SimpleContainer getPouchInventory() {
            return this.pouchInventory;
    }

    public SimpleContainer getPotionInventory() {
            return this.potionInventory;
    }

    @Nullable
    public RectArea getStorageArea() {
            return this.storageArea;
    }

    public void setStorageArea(ServerPlayer sender, @Nullable RectArea area) {
            // Stores the server-side area and mirrors it into synced data so that clients can draw
            // it.
            if (!this.isOwnedBy(sender)) return;
            this.storageArea = area;
            syncStorageAreaData(area); // クライアント側からも参照できるよう同期データへ
    }

    private void syncStorageAreaData(@Nullable RectArea area) {
            this.entityData.set(DATA_STORAGE_AREA_SET, area != null);
            this.entityData.set(DATA_STORAGE_POINT_A, area != null ? area.pointA() : BlockPos.ZERO);
            this.entityData.set(DATA_STORAGE_POINT_B, area != null ? area.pointB() : BlockPos.ZERO);
    }

    /** クライアント側から参照する、同期済み管理エリア(未設定時はnull)。 */
    @Nullable
    public RectArea getSyncedStorageArea() {
            // Builds a new RectArea from the synced corners on every call, and gives null whenever
            // the flag is false.
            return this.entityData.get(DATA_STORAGE_AREA_SET)
                            ? new RectArea(this.entityData.get(DATA_STORAGE_POINT_A), this.entityData.get(DATA_STORAGE_POINT_B))
                            : null;
    }

    @Nullable public BlockPos getOrganizeSourceChestPos() { return this.organizeSourceChestPos; }

    public void setOrganizeSourceChestPos(ServerPlayer sender, @Nullable BlockPos pos) {
            // Owner-only. The position is kept only on the server and is not synced to clients.
            if (!this.isOwnedBy(sender)) return;
            this.organizeSourceChestPos = pos;
    }

    @Nullable public RectArea getOrganizeArea() { return this.organizeArea; }

    public void setOrganizeArea(ServerPlayer sender, @Nullable RectArea area) {
            if (!this.isOwnedBy(sender)) return;
            this.organizeArea = area;
            syncOrganizeAreaData(area);
    }

    private void syncOrganizeAreaData(@Nullable RectArea area) {
            this.entityData.set(DATA_ORGANIZE_AREA_SET, area != null);
            this.entityData.set(DATA_ORGANIZE_POINT_A, area != null ? area.pointA() : BlockPos.ZERO);
            this.entityData.set(DATA_ORGANIZE_POINT_B, area != null ? area.pointB() : BlockPos.ZERO);
    }

    /** クライアント側から参照する、同期済み整理エリア(未設定時はnull)。 */
    @Nullable
    public RectArea getSyncedOrganizeArea() {
            return this.entityData.get(DATA_ORGANIZE_AREA_SET)
                            ? new RectArea(this.entityData.get(DATA_ORGANIZE_POINT_A), this.entityData.get(DATA_ORGANIZE_POINT_B))
                            : null;
    }

    public boolean isAutoOrganizeEnabled() { return this.autoOrganizeEnabled; }
    public boolean isBaseWorkEnabled() { return this.baseWorkEnabled; }
    /**
     * Disabling also ends BASE_SMELT work, while enabling does not start it; returnToBaseWork does
     * that.
     */
    public void setBaseWorkEnabled(boolean enabled) {
            this.baseWorkEnabled = enabled;
            if (!enabled && this.workMode == WorkMode.BASE_SMELT) this.stopWorkMode();
    }
    public boolean isBaseSmeltActive() { return this.workMode == WorkMode.BASE_SMELT; }
    public void setBaseWorkIdle(boolean idle) { this.baseWorkIdle = idle; }
    public boolean isBaseWorkIdle() { return this.baseWorkIdle; }

    public void setAutoOrganizeEnabled(boolean enabled) { this.autoOrganizeEnabled = enabled; }

    public void startOrganizeWork() {
            this.startWorkMode(WorkMode.ORGANIZE, null);
    }

    public boolean isOrganizeActive() { return this.workMode == WorkMode.ORGANIZE; }

    /** 拠点作業が有効なBASEなら精錬作業へ戻り、そうでなければ作業を止める。 */
    public void returnToBaseWork() {
            // Only a BASE with base work on goes back to smelting, and every other case stops all
            // work through stopWorkMode.
            if (this.baseWorkEnabled && this.role == CompanionRole.BASE) {
                    this.startWorkMode(WorkMode.BASE_SMELT, null);
            } else {
                    this.stopWorkMode();
            }
    }

    /**
     * コンパニオンの名前を設定する。最大32字。空文字で無名化。
     */
    public void applyRename(ServerPlayer sender, String name) {
            // Trims surrounding whitespace first and then cuts to 32 UTF-16 units. "  Scout  "
            // becomes "Scout", and a blank name removes the custom name and hides the nameplate.
            if (!this.isOwnedBy(sender)) return;
            String trimmed = name.strip();
            if (trimmed.length() > 32) trimmed = trimmed.substring(0, 32);
            if (trimmed.isEmpty()) {
                    this.setCustomName(null);
                    this.setCustomNameVisible(false);
            } else {
                    this.setCustomName(Component.literal(trimmed));
                    this.setCustomNameVisible(true);
            }
    }

    public String getSkinId() {
            return this.entityData.get(DATA_SKIN_ID);
    }

    /**
            * クライアントから送られた skinId を適用する。形式が合わなければ無視する。
            */
    public void applySkin(ServerPlayer sender, String skinId) {
            if (!this.isOwnedBy(sender)) return;
            // Accepts only the two allowed forms within 96 characters, so "preset:5", "custom:"
            // with nothing after it, or a name containing a space or slash is ignored. The value
            // then reaches every client through synced data.
            if (skinId == null || skinId.length() > MAX_SKIN_ID_LENGTH || !SKIN_ID_PATTERN.matcher(skinId).matches()) return;
            this.entityData.set(DATA_SKIN_ID, skinId);
    }

    public int getHunger() {
        // On the client, the synced copy is the only source; on the server, the field is
        // authoritative and updateHunger pushes it to the synced copy.
        return this.level().isClientSide
                ? this.entityData.get(DATA_HUNGER)
                : this.hunger;
    }

    /** 衝撃吸収量。クライアントでは同期データから読む。 */
    public float getClientAbsorption() {
            // Same split as getHunger: clients read the value that syncClientAbsorption mirrors
            // every server tick.
            return this.level().isClientSide
                            ? this.entityData.get(DATA_ABSORPTION)
                            : this.getAbsorptionAmount();
    }

    private static final EntityDataAccessor<Float> DATA_ABSORPTION =
                    SynchedEntityData.defineId(CompanionEntity.class,
                                    EntityDataSerializers.FLOAT);

    /**
     * Writes only when the value changed, so an unchanged absorption amount causes no sync
     * traffic.
     */
    private void syncClientAbsorption() {
            float current = this.getAbsorptionAmount();
            if (this.entityData.get(DATA_ABSORPTION) != current) {
                    this.entityData.set(DATA_ABSORPTION, current);
            }
    }

    public int getMaxHunger() {
            return MAX_HUNGER;
    }

    @Override
    public boolean canPickUpLoot() {
            // Wild companions never pick up items; tamed ones always do.
            return this.isTame();
    }

    @Override
    public boolean wantsToPickUp(ItemStack stack) {
            // Three reasons to accept, checked in order: food with room in the food slots, a
            // single item that would be auto-equipped, or room in the backpack.
            if (!this.isTame()) {
                    return false;
            }
            if (isFood(stack) && foodInventory.canAddItem(stack)) {
                    return true;
            }
            if (stack.getCount() == 1 && canAutoEquip(stack)) {
                    return true;
            }
            return inventory.canAddItem(stack);
    }

    @Override
    protected void pickUpItem(ItemEntity itemEntity) {
            ItemStack stack = itemEntity.getItem();
            // A single better piece of gear is equipped straight from the ground and the item
            // entity is removed. take() shows the pickup animation for one item.
            if (stack.getCount() == 1 && tryAutoEquip(stack)) {
                    this.onItemPickup(itemEntity);
                    this.take(itemEntity, 1);
                    itemEntity.discard();
                    return;
            }

            int pickedUpCount = 0;

            // Food fills the food slots first and the rest falls through to the backpack. Ten
            // bread with room for 6 in the food slots puts 6 there and tries the remaining 4 in
            // the backpack.
            if (isFood(stack)) {
                    ItemStack remainder = foodInventory.addItem(stack.copy());
                    // addItem works on a copy and returns what did not fit, so the amount taken is
                    // the difference. The item entity's own stack is then shrunk by that amount.
                    int added = stack.getCount() - remainder.getCount();
                    if (added > 0) {
                            pickedUpCount += added;
                            stack.shrink(added);
                    }
            }

            if (!stack.isEmpty()) {
                    ItemStack remainder = inventory.addItem(stack.copy());
                    int added = stack.getCount() - remainder.getCount();
                    if (added > 0) {
                            pickedUpCount += added;
                            stack.shrink(added);
                    }
            }

            if (pickedUpCount > 0) {
                    this.onItemPickup(itemEntity);
                    this.take(itemEntity, pickedUpCount);
                    // The item entity is discarded only when nothing is left. A partial pickup
                    // leaves it on the ground with the reduced count.
                    if (stack.isEmpty()) {
                            itemEntity.discard();
                    }
            }
    }

    private boolean tryAutoEquip(ItemStack incoming) {
            if (!canAutoEquip(incoming)) {
                    return false;
            }
            EquipmentSlot slot = this.getEquipmentSlotForItem(incoming);
            ItemStack current = this.getItemBySlot(slot);
            // The incoming stack is copied into the slot before the old piece is moved out. The
            // old piece goes to the backpack, and whatever does not fit is dropped at the mob's
            // feet.
            this.setItemSlot(slot, incoming.copy());
            if (!current.isEmpty()) {
                    // 外した装備はバックパックへ。入らなければ足元に落とす。
                    ItemStack remainder = inventory.addItem(current);
                    if (!remainder.isEmpty()) {
                            this.spawnAtLocation(remainder);
                    }
            }
            return true;
    }

    private boolean canAutoEquip(ItemStack incoming) {
            // Only weapons and armor that fit their slot qualify, gold tier is always refused, and
            // an occupied slot is replaced only by a strictly higher score.
            EquipmentSlot slot = this.getEquipmentSlotForItem(incoming);
            if (!isAutoEquipCandidate(incoming, slot)) {
                    return false;
            }
            // 金の装備は自動装備しない(拾ったらバックパックへ入る)。
            if (isGoldTier(incoming)) {
                    return false;
            }
            ItemStack current = this.getItemBySlot(slot);
            return current.isEmpty() || isBetterEquipment(incoming, current, slot);
    }

    /**
            * コンパニオンが自動装備していい装備か。
            * 攻撃力を持つ主手装備と、頭/胴/脚/足の防具だけを対象にする。
            */
    private static boolean isAutoEquipCandidate(ItemStack stack, EquipmentSlot slot) {
            // Main-hand items need a positive attack modifier, so tools without one, such as
            // shears, are left in the backpack.
            if (slot == EquipmentSlot.MAINHAND) {
                    // 攻撃力修飾子を持つ主手装備=武器。
                    return sumAttribute(stack, slot, Attributes.ATTACK_DAMAGE) > 0.0D;
            }
            // Armor counts only when its Equipable slot is the same slot the mob would put it in.
            // Offhand items such as shields are never auto-equipped here.
            if (slot == EquipmentSlot.HEAD || slot == EquipmentSlot.CHEST
                            || slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET) {
                    // 防具=そのスロットに装備できる Equipable。
                    Equipable equipable = Equipable.get(stack);
                    return equipable != null && equipable.getEquipmentSlot() == slot;
            }
            return false;
    }

    /** 金装備の判定: 金素材の防具、または金ティアのツール/武器。 */
    private static boolean isGoldTier(ItemStack stack) {
            // Armor is checked by material and tools or weapons by tier. Any other item is never
            // treated as gold.
            if (stack.getItem() instanceof net.minecraft.world.item.ArmorItem armor) {
                    return armor.getMaterial().is(net.minecraft.world.item.ArmorMaterials.GOLD);
            }
            if (stack.getItem() instanceof net.minecraft.world.item.TieredItem tiered) {
                    return tiered.getTier() == net.minecraft.world.item.Tiers.GOLD;
            }
            return false;
    }

    public static boolean isBetterEquipment(ItemStack incoming, ItemStack current, EquipmentSlot slot) {
            // A piece carrying the prevent-armor-change enchantment effect is never replaced,
            // whatever the score.
            if (EnchantmentHelper.has(current, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE)) {
                    return false;
            }
            return equipmentScore(incoming, slot) > equipmentScore(current, slot);
    }

    private static float equipmentScore(ItemStack stack, EquipmentSlot slot) {
            // The score adds armor, toughness and attack bonuses for that slot plus the
            // enchantment levels. A weapon adding 5 attack scores 5, while one adding 4 with a
            // level-2 enchantment scores 6 and wins.
            float score = (float) (sumAttribute(stack, slot, Attributes.ARMOR)
                            + sumAttribute(stack, slot, Attributes.ARMOR_TOUGHNESS)
                            + sumAttribute(stack, slot, Attributes.ATTACK_DAMAGE));
            ItemEnchantments enchantments = stack.getTagEnchantments();
            for (var enchantment : enchantments.keySet()) {
                    score += enchantments.getLevel(enchantment);
            }
            return score;
    }

    private static double sumAttribute(ItemStack stack, EquipmentSlot slot, Holder<Attribute> attribute) {
            // Adds only modifiers whose slot group includes the given slot. Amounts are summed raw
            // whatever their operation, so multiplying modifiers count as plain numbers too.
            ItemAttributeModifiers modifiers = stack.getAttributeModifiers();
            double total = 0.0D;
            for (ItemAttributeModifiers.Entry entry : modifiers.modifiers()) {
                    if (entry.slot().test(slot) && entry.attribute().is(attribute)) {
                            total += entry.modifier().amount();
                    }
            }
            return total;
    }

    @Override
    public void aiStep() {
            // Runs on both sides. The intent counters are counted down before super.aiStep so that
            // the fluid-jump check and the physics in that tick already see whether swimming or
            // holding depth is still requested.
            this.updateSwingTime();

            // 水中推進/破壊中保持の意図は毎tick更新されなければ数tickで切れる。
            if (this.swimDriveTicks > 0) this.swimDriveTicks--;
            if (this.breakingHoldTicks > 0) {
                    this.breakingHoldTicks--;
                    // Holding depth only while not actively swimming keeps a diving mob steady
                    // while it mines underwater without fighting its own swim motion.
                    if (!level().isClientSide && this.swimDriveTicks == 0 && isHoldingDepthWhileBreaking()) {
                            // 水中で破壊中は縦方向の速度だけ止めて深さを保つ(水平の惰性は残す)。
                            Vec3 holdMv = getDeltaMovement();
                            setDeltaMovement(holdMv.x, 0.0, holdMv.z);
                    }
            }
            super.aiStep();
            // 指定ピッチへ1tickあたり最大15度ずつ近づける。
            if (!level().isClientSide && this.swimPitchTicks > 0) {
                    this.swimPitchTicks--;
                    float xr = this.getXRot();
                    // Turns at most 15 degrees per tick toward the requested pitch. From 0 toward
                    // 40 it goes 15, 30, 40 across the three ticks a request lasts.
                    float clamped = xr + net.minecraft.util.Mth.clamp(this.swimPitchDeg - xr, -15f, 15f);
                    this.setXRot(clamped);
                    // The previous-tick rotation is set too, so clients do not interpolate from
                    // the old angle.
                    this.xRotO = clamped;
            }
            if (!level().isClientSide) {
                    // On the first server tick of each loaded instance, the roster may report that
                    // this companion was disbanded while it was unloaded. It is then discarded
                    // immediately and the tick ends.
                    if (!pendingDisbandChecked) {
                            pendingDisbandChecked = true;
                            if (this.isTame() && this.getOwnerUUID() != null
                                            && level() instanceof ServerLevel sl
                                            && CompanionRosterSavedData.get(sl).consumePendingDisband(this.getOwnerUUID(), this.getUUID())) {
                                    this.discard();
                                    return;
                            }
                    }
                    // Every 200 ticks the roster snapshot is refreshed, so the roster stays
                    // current for this companion while it is loaded.
                    if (this.tickCount % 200 == 0 && this.isTame() && this.getOwnerUUID() != null && !this.isDeadOrDying()
                                    && level() instanceof ServerLevel sl2) {
                            CompanionRosterSavedData.get(sl2).upsert(this.getOwnerUUID(), CompanionRosterSavedData.Snapshot.fromEntity(this));
                    }
                    // 活動ログ: 探索作業中の新規取得を1秒ごとに差分観測する
                    if (this.tickCount % 20 == 0) pollSearchCollected();
                    // 自動食事: HPまたは満腹度が閾値以下なら食料を食べる
                    tryAutoConsumeFood();
                    // Order matters. Eating and drinking run before the pouch refills, so a slot
                    // emptied this tick is refilled at once. The totem swap runs before the
                    // offhand refill, so a totem that was just stowed or used is not replaced by
                    // the same item type.
                    tryAutoUseHealPotion();
                    if (this.speedPotionCooldown > 0) {
                            this.speedPotionCooldown--;
                    }
                    // 食料スロットが空いていればポーチから自動補充
                    restockFoodSlotsFromPouch();
                    updateEmergencyTotem();
                    restockOffhandFromPouch();

                    // Combat stance runs before the weapon and jump updates, so a target dropped
                    // by the role timeout causes no weapon swap or jump. The jump update runs
                    // before the dash update, so sprinting sees combatJumpActive.
                    updateWorkModeChunkTicket();
                    updateRoleCombatStance();
                    updateCombatWeapon();
                    updateRangedAmmoState();
                    updateCombatJump();
                    updateDashState();

                    updateDisplayState();

                    updateHunger();
                    syncClientAbsorption();
                    // 作業中のたいまつ自動設置
                    tryAutoPlaceTorch();
                    updateSwimOxygen();
                    // Stored last so that next tick's updateHunger can compare against this tick's
                    // final ground state.
                    wasOnGroundLastTick = this.onGround();
            }
    }

    /** 水中の酸素管理: 酸素が減ったら息継ぎのため浮上する。 */
    private void updateSwimOxygen() {
            boolean inWater = this.isInWater();
            // Entering and leaving water are logged only on the tick the state changes.
            if (inWater != wasInWaterLastTick) {
                    if (inWater) {
                            com.garnetec.aicompanion.entity.ai.debug.SwimLog.logEnterWater(this, blockPosition());
                    } else {
                            com.garnetec.aicompanion.entity.ai.debug.SwimLog.logExitWater(this, blockPosition());
                    }
            }
            wasInWaterLastTick = inWater;
            int air = this.getAirSupply();
            int max = this.getMaxAirSupply();
            // Out of water, a break ends once 90% air is back or 200 ticks have passed since it
            // began. Otherwise it carries over until the next water contact.
            if (!inWater) {
                    if (takingAirBreak
                                    && (air >= max * AIR_BREAK_RESUME_RATIO || tickCount - airBreakStartTick > AIR_BREAK_MAX_TICKS)) {
                            takingAirBreak = false;
                            com.garnetec.aicompanion.entity.ai.debug.SwimLog.logAirBreakEnd(
                                            this, airSupplyPercent(), tickCount - airBreakStartTick);
                    }
                    // 目が水中にあり酸素が危ない時だけ押し上げる。
                    if (air < AIR_HARD_SAFETY && isEyeInFluid(net.minecraft.tags.FluidTags.WATER)) {
                            Vec3 mv = getDeltaMovement();
                            setDeltaMovement(mv.x, Math.min(mv.y + 0.04, 0.2), mv.z);
                    }
                    return;
            }
            // With a maximum of 300, the break starts when air is 90 or less and ends at 270 or
            // more. Between those values the current mode is kept.
            if (!takingAirBreak && air <= max * AIR_BREAK_START_RATIO) {
                    takingAirBreak = true;
                    airBreakStartTick = tickCount;
                    com.garnetec.aicompanion.entity.ai.debug.SwimLog.logAirBreakStart(this, airSupplyPercent());
            } else if (takingAirBreak && air >= max * AIR_BREAK_RESUME_RATIO) {
                    takingAirBreak = false;
                    com.garnetec.aicompanion.entity.ai.debug.SwimLog.logAirBreakEnd(
                                    this, airSupplyPercent(), tickCount - airBreakStartTick);
            }
            // 息継ぎ: 水平速度を落として上向きに押し、ジャンプで浮上する。
            if (takingAirBreak || air < AIR_HARD_SAFETY) {
                    Vec3 mv = getDeltaMovement();
                    setDeltaMovement(mv.x * 0.6, Math.min(mv.y + 0.04, 0.2), mv.z * 0.6);
                    this.getJumpControl().jump();
            }
    }

    /** 現在の酸素残量(0-100%)。 */
    private int airSupplyPercent() {
            int max = this.getMaxAirSupply();
            // Rounded percentage, clamped at 0 because air goes negative while drowning. 150 of
            // 300 gives 50, and a maximum of 0 gives 0.
            return max <= 0 ? 0 : Math.max(0, Math.round(this.getAirSupply() * 100.0f / max));
    }

    /** 息継ぎモード中か。 */
    public boolean isTakingAirBreak() {
            return takingAirBreak;
    }

    /**
     * 水中で動いている間は泳ぎ状態にし、泳ぎ状態に合わせて姿勢を切り替える。
     */
    @Override
    public void updateSwimming() {
            super.updateSwimming();
            // Swimming is started only while the mob is moving at more than 0.01 blocks per tick,
            // that is 0.0001 squared, and is submerged or already swimming. A sitting companion is
            // never switched into swimming here.
            if (!level().isClientSide && this.isInWater() && !this.isOrderedToSit() && this.getDeltaMovement().lengthSqr() > 0.0001) {
                    this.setSwimming(this.isSwimming() || this.isUnderWater());
            }
            if (!level().isClientSide) {
                    // Only switches between STANDING and SWIMMING, so any other pose is left
                    // alone.
                    if (this.isSwimming()) {
                            if (this.getPose() == net.minecraft.world.entity.Pose.STANDING) this.setPose(net.minecraft.world.entity.Pose.SWIMMING);
                    } else if (this.getPose() == net.minecraft.world.entity.Pose.SWIMMING) {
                            this.setPose(net.minecraft.world.entity.Pose.STANDING);
                    }
            }
    }

    /** 水中移動で向けるピッチ(度)を3tickの間指定する。 */
    public void setSwimPitch(float pitchDeg) {
    	// The pitch is clamped to straight up or down, and the request lasts three ticks unless it
    	// is renewed.
    	this.swimPitchDeg = net.minecraft.util.Mth.clamp(pitchDeg, -90f, 90f);
    	this.swimPitchTicks = 3;
    }
    // 寿命付きの意図: 3tickだけ有効で、毎tick更新されなければ切れる。
    private int swimDriveTicks;
    private int breakingHoldTicks;

    public void markSwimDriving() { swimDriveTicks = 3; }

    /** 水中でブロックを破壊中であることを3tickの間示す(その間は深さを保つ)。 */
    public void markBreakingHold() { breakingHoldTicks = 3; }

    /** 水中で破壊中のため深さを保つべきか(息継ぎ中や酸素が危ない時は保たない)。 */
    private boolean isHoldingDepthWhileBreaking() {
            // Holding depth gives way to surfacing whenever an air break is on or air is below the
            // hard floor, so mining never outlasts the oxygen rules.
            return breakingHoldTicks > 0
                            && this.isUnderWater()
                            && !takingAirBreak
                            && this.getAirSupply() >= AIR_HARD_SAFETY;
    }

    @Override
    public double getFluidJumpThreshold() {
            // 水中推進中と破壊中の深さ保持中は、流体中の自動ジャンプ(浮上)を起こさない。
            if (this.swimDriveTicks > 0 || this.isHoldingDepthWhileBreaking()) {
                    // An unreachably high threshold means the fluid is never deep enough to
                    // trigger the automatic upward jump.
                    return 1.0E9;
            }

            return super.getFluidJumpThreshold();
    }

    /** 作業中、1秒ごとにたいまつの自動設置を試みる。設置または失敗したら60tick待つ。 */
    private void tryAutoPlaceTorch() {
            // The cooldown is counted down every tick and returns early. After it ends, an attempt
            // still waits for the next tick that is a multiple of 20.
            if (this.autoTorchCooldown > 0) {
                    this.autoTorchCooldown--;
                    return;
            }
            if (this.tickCount % 20 != 0) return;
            // Torches are placed during any job, craft order, procurement or return-and-stow trip,
            // but never while just following.
            boolean working = this.workMode != WorkMode.NONE || this.craftOrder != null
                            || this.procurementActive || this.returnStowActive;
            if (!working) return;
            // The cast holds because the method runs only inside aiStep's server branch. Results
            // other than PLACED and BLOCKED set no cooldown, so the next attempt comes 20 ticks
            // later.
            switch (AutoTorchHelper.tryPlace(this, (ServerLevel) this.level())) {
                    case PLACED:
                            this.autoTorchCooldown = AutoTorchHelper.PLACE_COOLDOWN_TICKS;
                            break;
                    case BLOCKED:
                            this.autoTorchCooldown = AutoTorchHelper.BLOCKED_COOLDOWN_TICKS;
                            break;
                    default:
                            break;
            }
    }

    private void updateDisplayState() {
            CompanionDisplayState state;
            // The state is picked by priority: retreat, live target, procurement, craft order,
            // return-and-stow, then the work mode. An idle base worker shows WAITING, and an idle
            // follower shows FOLLOWING or WAITING depending on its sit order.
            if (retreatRequested) {
                    state = CompanionDisplayState.RETREATING;
            } else if (getTarget() != null && getTarget().isAlive()) {
                    state = CompanionDisplayState.FIGHTING;
            } else if (procurementActive) {
                    state = CompanionDisplayState.PROCURING;
            } else if (craftOrder != null) {
                    state = CompanionDisplayState.CRAFTING;
            } else if (returnStowActive) {
                    state = CompanionDisplayState.STORING;
            } else {
                    state = switch (workMode) {
                            case ORGANIZE -> CompanionDisplayState.ORGANIZING;
                            case BASE_SMELT -> this.baseWorkIdle
                                            ? CompanionDisplayState.WAITING
                                            : CompanionDisplayState.SMELTING;
                            case MINING -> CompanionDisplayState.MINING;
                            case STORAGE -> CompanionDisplayState.STORING;
                            case ITEM_SEARCH -> CompanionDisplayState.SEARCHING;
                            case NONE -> this.isOrderedToSit()
                                            ? CompanionDisplayState.WAITING
                                            : CompanionDisplayState.FOLLOWING;
                    };
            }
            int ordinal = state.ordinal();
            // The synced ordinal is written only when it changes.
            if (this.entityData.get(DATA_DISPLAY_STATE) != ordinal) {
                    this.entityData.set(DATA_DISPLAY_STATE, ordinal);
            }
    }

    /** 活動ログの全エントリ。 */
    public List<ActivityLog.Entry> getActivityEntries() {
            return this.activityLog.entries();
    }

    /** 活動ログに1件記録する。クライアント側では何もしない。 */
    public void recordActivity(ActivityLog.Kind kind, String label, int amount) {
            if (this.level().isClientSide) return;
            // Each entry is stamped with the level's game time.
            this.activityLog.record(kind, label, amount, this.level().getGameTime());
    }

    /** 活動ログから指定IDの1件を削除する。存在すればtrue。 */
    public boolean removeActivityEntry(int id) {
            return this.activityLog.remove(id);
    }

    /** 活動ログを全て消す。 */
    public void clearActivityLog() {
            this.activityLog.clear();
    }

    @Override
    public boolean killedEntity(ServerLevel level, LivingEntity killed) {
            // Only tamed companions log kills, under the killed entity type's registry id.
            if (this.isTame()) {
                    this.recordActivity(ActivityLog.Kind.KILL,
                                    BuiltInRegistries.ENTITY_TYPE.getKey(killed.getType()).toString(), 1);
            }
            return super.killedEntity(level, killed);
    }

    /**
     * 探索作業の新規取得を差分観測する(1秒ごとに呼ばれる)。
     * 探索対象アイテムのバックパック内の個数が増えた分を活動ログに記録する。
     */
    private void pollSearchCollected() {
            // The first poll after a search starts only stores counts, because the previous value
            // is null, so items already carried are not logged. Counts of 3 then 7 log 4, and a
            // drop only lowers the baseline.
            if (this.workMode == WorkMode.ITEM_SEARCH && !this.itemSearchTargets.isEmpty()) {
                    if (this.searchSeenCounts == null) this.searchSeenCounts = new HashMap<>();
                    for (ItemSearchEntry target : this.itemSearchTargets) {
                            int now = countInBackpack(target.item());
                            Integer prev = this.searchSeenCounts.put(target.item(), now);
                            if (prev != null && now > prev) {
                                    recordActivity(ActivityLog.Kind.COLLECTED,
                                                    BuiltInRegistries.ITEM.getKey(target.item()).toString(),
                                                    now - prev);
                            }
                    }
            } else {
                    // Outside item search the baseline is dropped, so a new search starts counting
                    // from its first poll.
                    this.searchSeenCounts = null;
            }
    }

    public CompanionDisplayState getDisplayState() {
            return CompanionDisplayState.byOrdinal(this.entityData.get(DATA_DISPLAY_STATE));
    }

    /**
     * ロール別の交戦継続判定。
     * BASEは交戦開始から一定時間でターゲットを解除し、EXPLORERは交戦を続けるべきでなくなったら解除する。
     */
    private void updateRoleCombatStance() {
            LivingEntity target = this.getTarget();
            boolean hasCombatTarget = target != null && target.isAlive();
            // A BASE companion's timer starts when it goes from no target to a target, and hurt()
            // resets it on each hit by a living attacker. A target gained at tick 1000 is dropped
            // after tick 1160, or after tick 1260 if the companion was struck at 1100.
            if (role == CompanionRole.BASE) {
                    if (hasCombatTarget) {
                            if (!hadRoleCombatTarget) baseCombatEngagedTick = tickCount;
                            if (tickCount - baseCombatEngagedTick > BASE_COMBAT_TIMEOUT_TICKS) {
                                    this.setTarget(null);
                                    // The last attacker is cleared along with the target, so
                                    // neither remains once the engagement is ended.
                                    this.setLastHurtByMob(null);
                                    hasCombatTarget = false;
                            }
                    }
            } else if (role == CompanionRole.EXPLORER && hasCombatTarget
                            && !com.garnetec.aicompanion.entity.ai.RoleCombatStance.explorerShouldStayEngaged(this, target)) {
                    this.setTarget(null);
                    this.setLastHurtByMob(null);
                    hasCombatTarget = false;
            }
            // Remembered for the next tick to detect when a new engagement begins.
            this.hadRoleCombatTarget = hasCombatTarget;
    }

    private void updateCombatWeapon() {
            // Ranged mode always wants the bow in hand. Melee mode swaps weapons only while a live
            // target exists.
            if (isRangedCombat()) {
                    equipBowForRangedCombat();
                    return;
            }
            LivingEntity target = this.getTarget();
            if (target == null || !target.isAlive()) return;

            ItemStack currentMainHand = this.getMainHandItem();
            double currentDamage = currentMainHand.isEmpty()
                            ? 0.0D
                            : sumAttribute(currentMainHand, EquipmentSlot.MAINHAND, Attributes.ATTACK_DAMAGE);

            // Scans the backpack for the highest attack bonus. Only a strictly higher value wins,
            // so on a tie the held weapon stays and no swap happens.
            int bestSlot = -1;
            double bestDamage = currentDamage;
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                    ItemStack candidate = inventory.getItem(i);
                    if (candidate.isEmpty()) continue;
                    double candidateDamage = sumAttribute(candidate, EquipmentSlot.MAINHAND, Attributes.ATTACK_DAMAGE);
                    if (candidateDamage <= 0.0D) continue;
                    if (candidateDamage > bestDamage) {
                            bestDamage = candidateDamage;
                            bestSlot = i;
                    }
            }

            if (bestSlot >= 0) {
                    ItemStack better = inventory.getItem(bestSlot).copy();
                    // Swap: the current main-hand item, even if empty, goes into the slot the
                    // better weapon came from, so nothing is lost.
                    inventory.setItem(bestSlot, currentMainHand.copy());
                    this.setItemSlot(EquipmentSlot.MAINHAND, better);
            }
    }

    /** 遠隔モード時にメインハンドに弓を持たせる。無ければバックパックから探して持ち替える。 */
    private void equipBowForRangedCombat() {
            ItemStack mainHand = this.getMainHandItem();
            // The first bow found in the backpack is equipped, and the old main-hand item takes
            // its slot.
            if (mainHand.getItem() instanceof BowItem) {
                    return; // すでに弓を持っている
            }

            for (int i = 0; i < inventory.getContainerSize(); i++) {
                    if (inventory.getItem(i).getItem() instanceof BowItem) {
                            ItemStack bow = inventory.getItem(i).copy();
                            inventory.setItem(i, mainHand.copy());
                            this.setItemSlot(EquipmentSlot.MAINHAND, bow);
                            return;
                    }
            }
    }

    /** 弓があるかどうか(メインハンドまたはバックパック)。 */
    private boolean hasBowAvailable() {
            if (this.getMainHandItem().getItem() instanceof BowItem) return true;
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                    if (inventory.getItem(i).getItem() instanceof BowItem) return true;
            }
            return false;
    }

    /**
     * 矢と弓の状態を監視し、枯渇フラグを更新する。
     * 遠隔モードでなければフラグを常にfalseに戻す。
     * 矢が補充されたら枯渇状態を自動解除する。
     */
    private void updateRangedAmmoState() {
            if (!isRangedCombat()) {
                    // Outside ranged mode, both shortage flags are cleared so the retreat check
                    // never fires for melee.
                    if (this.rangedOutOfAmmo) this.rangedOutOfAmmo = false;
                    if (this.rangedNoBow) this.rangedNoBow = false;
                    return;
            }

            boolean bowAvail = hasBowAvailable();
            // Each flag is changed, and logged, only on a transition, so the bow-state and ammo
            // logs fire once per change rather than every tick.
            if (!bowAvail && !this.rangedNoBow) {
                    this.rangedNoBow = true;
                    com.garnetec.aicompanion.entity.ai.debug.RangedCombatLog
                                    .logBowState(this.level().getGameTime(), this, false);
            } else if (bowAvail && this.rangedNoBow) {
                    this.rangedNoBow = false;
                    com.garnetec.aicompanion.entity.ai.debug.RangedCombatLog
                                    .logBowState(this.level().getGameTime(), this, true);
            }

            ItemStack arrow = findArrowStack();
            // An Infinity bow in hand counts as having ammo even with no arrows, matching what
            // performRangedAttack will fire.
            boolean hasArrow = arrow != null || bowHasInfinity(this.getMainHandItem());

            if (hasArrow && this.rangedOutOfAmmo) {
                    this.rangedOutOfAmmo = false;
                    com.garnetec.aicompanion.entity.ai.debug.RangedCombatLog
                                    .logRestock(this.level().getGameTime(), this,
                                                    arrow != null ? arrow.getItem().toString() : "infinity_bow");
            } else if (!hasArrow && !this.rangedOutOfAmmo) {
                    this.rangedOutOfAmmo = true;
                    com.garnetec.aicompanion.entity.ai.debug.RangedCombatLog
                                    .logOutOfAmmo(this.level().getGameTime(), this, "NO_ARROW_ANYWHERE");
            }
    }

    /** 矢スタックを探して返す。見つからない場合はnull。 */
    @Nullable
    private ItemStack findArrowStack() {
            // バックパック → ポーチの順で探す
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                    ItemStack s = inventory.getItem(i);
                    if (!s.isEmpty() && s.getItem() instanceof ArrowItem) return s;
            }
            for (int i = 0; i < pouchInventory.getContainerSize(); i++) {
                    ItemStack s = pouchInventory.getItem(i);
                    if (!s.isEmpty() && s.getItem() instanceof ArrowItem) return s;
            }
            return null;
    }

    /** 弓が無限エンチャントを持つかどうか。 */
    private boolean bowHasInfinity(ItemStack bow) {
            // Only a bow item is checked, and any Infinity level above zero counts.
            if (!(bow.getItem() instanceof BowItem)) return false;
            var enchants = bow.getTagEnchantments();
            for (var e : enchants.keySet()) {
                    if (e.is(net.minecraft.world.item.enchantment.Enchantments.INFINITY)) {
                            return enchants.getLevel(e) > 0;
                    }
            }
            return false;
    }

    /** RangedAttackMob: 遠隔攻撃を実行する。 */
    @Override
    public void performRangedAttack(LivingEntity target, float power) {
            // Server only. It bails out without a bow, and without arrows and Infinity it sets the
            // out-of-ammo flag instead of firing.
            if (this.level().isClientSide) return;

            ItemStack bow = this.getMainHandItem();
            if (!(bow.getItem() instanceof BowItem)) return;

            boolean infinity = bowHasInfinity(bow);
            ItemStack arrowStack = findArrowStack();

            if (arrowStack == null && !infinity) {
                    this.rangedOutOfAmmo = true;
                    com.garnetec.aicompanion.entity.ai.debug.RangedCombatLog
                                    .logOutOfAmmo(this.level().getGameTime(), this, "NO_ARROW_ANYWHERE");
                    return;
            }

            // 矢が無く無限弓の場合は通常の矢として撃つ。
            ItemStack arrowTemplate = (arrowStack != null)
                            ? arrowStack
                            : new ItemStack(Items.ARROW);
            var arrow = net.minecraft.world.entity.projectile.ProjectileUtil
                            .getMobArrow(this, arrowTemplate.copy(), power, bow);

            // 速度3.0で撃ち、仰角は弾道シミュレーションで目標の高さに合うものを探す。
            double ax = target.getX() - this.getX();
            // Heights are measured from the spawned arrow's own position to the target's
            // mid-height, so the solver aims at the body centre.
            double ay = target.getY(0.5) - arrow.getY();
            double az = target.getZ() - this.getZ();
            double distance = Math.sqrt(ax * ax + az * az);
            double projectileSpeed = 3.0D;

            double launchX;
            double launchY;
            double launchZ;
            // When the target is almost straight above or below, there is no horizontal distance
            // to solve for, so the raw offset is used as the direction.
            if (distance < 1.0E-4) {
                    launchX = ax;
                    launchY = ay;
                    launchZ = az;
            } else {
                    // The slope is turned into a speed-3 vector: inv is the cosine. A slope of
                    // 0.75 gives inv 0.8, a vertical part of 1.8 and a horizontal part of 2.4
                    // split along the target direction.
                    double tanSlope = solveLaunchSlopeBySimulation(distance, ay, projectileSpeed);
                    double inv = 1.0D / Math.sqrt(1.0D + tanSlope * tanSlope);
                    double horizontalScale = projectileSpeed * inv / distance;
                    launchX = ax * horizontalScale;
                    launchZ = az * horizontalScale;
                    launchY = projectileSpeed * tanSlope * inv;
            }
            double aimPitchDeg = Math.toDegrees(Math.atan2(launchY,
                            Math.sqrt(launchX * launchX + launchZ * launchZ)));
            // Fired at speed 3 with spread 1. The pitch computed above is only for the log.
            arrow.shoot(launchX, launchY, launchZ, (float) projectileSpeed, 1.0F);
            this.playSound(SoundEvents.ARROW_SHOOT, 1.0F,
                            1.0F / (this.getRandom().nextFloat() * 0.4F + 0.8F));
            this.level().addFreshEntity(arrow);

            String ammoName = arrowTemplate.getItem().toString();
            // 矢を消費(無限弓の場合、通常の矢は消費しない)
            boolean consumed = false;
            // Without Infinity each shot uses one arrow. With Infinity only plain arrows are
            // spared, so tipped or spectral arrows are still used up.
            if (arrowStack != null) {
                    boolean isNormalArrow = arrowStack.getItem() == Items.ARROW;
                    if (!infinity || !isNormalArrow) {
                            arrowStack.shrink(1);
                            consumed = true;
                    }
            }

            com.garnetec.aicompanion.entity.ai.debug.RangedCombatLog
                            .logShoot(this.level().getGameTime(), this, target,
                                            distance, power, ammoName, consumed, aimPitchDeg);

            this.swing(InteractionHand.MAIN_HAND);
            // 撃った後に矢が尽きたら枯渇フラグを立てる
            if (!infinity && findArrowStack() == null) {
                    this.rangedOutOfAmmo = true;
                    com.garnetec.aicompanion.entity.ai.debug.RangedCombatLog
                                    .logOutOfAmmo(this.level().getGameTime(), this, "NO_ARROW_ANYWHERE");
            }
    }

    /**
     * 目標の水平距離で弾道の高さが目標の高さと一致する仰角(傾き)を二分探索で求める。
     * 最大仰角でも届かなければ最大仰角を返す。
     */
    private static double solveLaunchSlopeBySimulation(double targetDistH, double deltaY, double speed) {
            // Bisection over slopes from -2 to 1.8, roughly -63 to 61 degrees, assuming height at
            // the target distance rises with slope. Twenty-four halvings shrink the 3.8 range to
            // about 2e-7. If even the steepest slope falls short, that steepest slope is returned.
            double lowPitch = -2.0D;
            double highPitch = 1.8D;
            if (simulateHeightAtDistance(targetDistH, deltaY, speed, highPitch) < deltaY) {
                    return highPitch;
            }
            for (int i = 0; i < 24; i++) {
                    double mid = 0.5D * (lowPitch + highPitch);
                    double y = simulateHeightAtDistance(targetDistH, deltaY, speed, mid);
                    if (y < deltaY) lowPitch = mid; else highPitch = mid;
            }
            return 0.5D * (lowPitch + highPitch);
    }

    /** 矢と同じ物理(空気抵抗0.99、重力0.05)で水平距離 targetDistH に達するまで進め、その時の高さを線形補間で返す。最大200tick。 */
    private static double simulateHeightAtDistance(double targetDistH, double deltaY, double speed, double tan) {
    	// Uses the same per-tick order as an arrow: move, apply 0.99 drag, then subtract 0.05
    	// gravity. At slope 0 and speed 3, a 4.5-block target is crossed between x=3 (y=0) and
    	// x=5.97 (y=-0.05), giving about -0.025.
    	double cosPitch = 1.0D / Math.sqrt(1.0D + tan * tan);
    	double vHorizontal = speed * cosPitch;
    	double vVertical = speed * tan * cosPitch;
    	double x = 0.0D;
    	double y = 0.0D;
    	double prevX = 0.0D;
    	double prevY = 0.0D;
    	final double gravity = 0.05D;
    	final double drag = 0.99D;
    	for (int t = 0; t < 200; t++) {
    		prevX = x;
    		prevY = y;
    		x += vHorizontal;
    		y += vVertical;
    		vHorizontal *= drag;
    		vVertical *= drag;
    		vVertical -= gravity;
    		if (x >= targetDistH) {
    			double seg = x - prevX;
    			double t2 = seg > 1.0E-9D ? (targetDistH - prevX) / seg : 0.0D;
    			return prevY + (y - prevY) * t2;
    		}
    		// 下降中に目標より十分下まで落ちたら打ち切る。
    		if (vVertical < 0.0D && y < deltaY - 8.0D) return y;
    	}
    	// Drag keeps shrinking horizontal speed, so a target not reached within 200 ticks just
    	// gets the final height.
    	return y;
    }

    /**
     * HPまたは満腹度が閾値以下なら、食料スロット→バックパックの順で食料を自動で食べる。
     */
    private void tryAutoConsumeFood() {
            // While the cooldown runs, the rest is skipped. Eating is considered only when health
            // is below 80% or hunger is 18 or less.
            if (foodActionCooldown > 0) {
                    foodActionCooldown--;
                    return;
            }
            if (!this.isAlive()) return;

            boolean hpLow = this.getHealthRatio() < FOOD_HEAL_RATIO_THRESHOLD;
            boolean hungryEnough = this.hunger <= HUNGER_EAT_THRESHOLD;
            if (!hpLow && !hungryEnough) return;

            // 食料スロットを優先
            for (int i = 0; i < foodInventory.getContainerSize(); i++) {
                    ItemStack stack = foodInventory.getItem(i);
                    if (!stack.isEmpty() && !isBlockedByFullness(stack, hpLow, hungryEnough)) {
                            this.consumeFood(stack, hpLow);
                            return;
                    }
            }
            // 次にバックパックの食料を食べる
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                    ItemStack stack = inventory.getItem(i);
                    if (this.isFood(stack) && !isBlockedByFullness(stack, hpLow, hungryEnough)) {
                            this.consumeFood(stack, hpLow);
                            return;
                    }
            }
            // 空腹なのに食料が無い状態は一度だけ記録する(ログスパム防止)
            if (hungryEnough && !this.warnedNoFoodWhileHungry) {
                    this.warnedNoFoodWhileHungry = true;
                    HungerLog.logEat(this.level().getGameTime(), this, HungerLog.Reason.EAT_NO_FOOD, "-", this.hunger, 0f, 0, "-");
            }
    }

    private boolean isBlockedByFullness(ItemStack stack, boolean hpLow, boolean hungryEnough) {
        FoodProperties props = stack.get(DataComponents.FOOD);
        // Always-edible food passes regardless. Otherwise food is allowed to heal below 95%
        // health, or to feed below hunger 18.
        if (props != null && props.canAlwaysEat()) return false; // 満腹でも食べられるアイテムは制限しない

        // For example at 70% health and full hunger, the healing reason allows eating. At 90%
        // health and hunger 18, neither reason holds.
        boolean hpAllows = hpLow && this.getHealthRatio() < FOOD_HEAL_NORMAL_FULLNESS_CAP;
        boolean hungerAllows = hungryEnough && this.hunger < HUNGER_NORMAL_FULLNESS_CAP;

        // HP回復・空腹のどちらの理由でも食べられなければブロックする
        return !(hpAllows || hungerAllows);
    }

    private void consumeFood(ItemStack stack, boolean hpLow) {
        FoodProperties props = stack.get(DataComponents.FOOD);
        // The amount healed is the food's nutrition value, or 4 without a food component. Healing
        // is applied only when health is low; a hunger-only meal feeds without healing.
        float heal = props != null ? props.nutrition() : 4f;
        int hungerBefore = this.hunger;
        if (hpLow) {
                this.heal(heal);
        }
        addHungerFromFood(props);
        String effectsApplied = applyFoodEffects(props); // 食べ物の効果を本人に適用
        String foodName = stack.getItem().toString();
        // Shrinks the live stack in the food slot or backpack, so the item is used up in place.
        stack.shrink(1);
        // The longer wait after a healing meal stops the mob from eating several items in a row
        // while it is hurt.
        this.foodActionCooldown = hpLow ? FOOD_HEAL_COOLDOWN_TICKS : HUNGER_EAT_COOLDOWN_TICKS;
        this.warnedNoFoodWhileHungry = false;
        HungerLog.logEat(this.level().getGameTime(), this, hpLow ? HungerLog.Reason.EAT_HP_LOW : HungerLog.Reason.EAT_HUNGER_LOW,
                        foodName, this.hunger, hpLow ? heal : 0f, this.foodActionCooldown, effectsApplied);
        // Pushes the new hunger to clients right away instead of waiting for updateHunger.
        if (this.hunger != hungerBefore && this.entityData.get(DATA_HUNGER) != this.hunger) {
                this.entityData.set(DATA_HUNGER, this.hunger);
        }
    }

    /**
     * 食べたアイテムの効果を確率に従って本人に適用する。適用した効果名をカンマ区切りで返す(無ければ"-")。
     */
    private String applyFoodEffects(FoodProperties props) {
        // Each possible effect is rolled on its own against its probability, and the applied
        // effect names are returned joined with commas for the log.
        if (props == null || props.effects().isEmpty()) return "-";
        StringBuilder applied = new StringBuilder();
        for (FoodProperties.PossibleEffect pe : props.effects()) {
                if (this.random.nextFloat() < pe.probability()) {
                        MobEffectInstance instance = pe.effect();
                        this.addEffect(instance);
                        if (applied.length() > 0) applied.append(',');
                        applied.append(instance.getEffect().getRegisteredName());
                }
        }
        return applied.length() > 0 ? applied.toString() : "-";
    }

    /** 食べ物のデータ分だけ満腹度/隠し満腹度を回復させる(隠し満腹度は満腹度を超えない)。 */
    private void addHungerFromFood(FoodProperties props) {
        int nutrition = props != null ? props.nutrition() : 4;
        float saturation = props != null ? props.saturation() : 0.3f;
        // Hunger is capped at 20, and the saturation gain is nutrition times saturation times 2,
        // capped at the new hunger. The fallback values of 4 and 0.3 add 2.4.
        this.hunger = Math.min(MAX_HUNGER, this.hunger + nutrition);
        this.hungerSaturation = Math.min(this.hunger, this.hungerSaturation + nutrition * saturation * 2.0f);
    }

    /** 外部から疲労度を加算する(サーバー側のみ)。 */
    public void addHungerExhaustion(float amount) {
        // Ignored on the client, so only the server's hunger model is ever changed.
        if (this.level().isClientSide) return;
        addHungerExhaustionInternal(amount);
    }

    private void addHungerExhaustionInternal(float amount) {
        // Clamped at EXHAUSTION_CAP so that a large burst cannot queue more than ten drain steps.
        this.hungerExhaustion = Math.min(EXHAUSTION_CAP, this.hungerExhaustion + amount);
    }

    /**
     * 満腹度の毎tick処理。移動とジャンプで疲労を蓄積し、疲労から隠し満腹度/満腹度を減らす。
     * 満腹度が十分・HP欠損・非戦闘なら一定間隔で自然回復し、満腹度0ならHPが下限割合を上回る間だけ飢餓ダメージを受ける。
     */
    private void updateHunger() {
        // The distance is measured against last tick's position, so it includes knockback and
        // water currents as well as walking.
        double dx = this.getX() - this.xo;
        double dz = this.getZ() - this.zo;
        double horizontalDistance = Math.hypot(dx, dz);
        if (horizontalDistance > 1.0E-4) {
                addHungerExhaustionInternal((float) horizontalDistance * (this.isSprinting() ? EXHAUSTION_PER_BLOCK_SPRINT : EXHAUSTION_PER_BLOCK_WALK));
        }
        // ジャンプのコスト
        if (this.wasOnGroundLastTick && !this.onGround() && this.getDeltaMovement().y > 0.0) {
                addHungerExhaustionInternal(this.isSprinting() ? EXHAUSTION_SPRINT_JUMP : EXHAUSTION_JUMP);
        }

        // Each full 4 exhaustion takes 1 saturation, or 1 hunger once saturation is gone. With 9
        // exhaustion and 0.5 saturation, saturation drops to 0, then hunger falls by 1, leaving 1
        // exhaustion.
        while (this.hungerExhaustion >= EXHAUSTION_THRESHOLD) {
                this.hungerExhaustion -= EXHAUSTION_THRESHOLD;
                if (this.hungerSaturation > 0.0f) {
                        this.hungerSaturation = Math.max(0.0f, this.hungerSaturation - 1.0f);
                } else if (this.hunger > 0) {
                        this.hunger--;
                        HungerLog.logDrain(this.level().getGameTime(), this, this.hunger);
                }
        }

        // The mob counts as in combat while it has any target, or for 160 ticks after a mob last
        // hurt it.
        boolean isInCombat = this.getTarget() != null || this.tickCount - this.getLastHurtByMobTimestamp() < NATURAL_REGEN_COMBAT_LOCKOUT_TICKS;
        boolean hpMissing = this.getHealth() < this.getMaxHealth();

        // Regen runs only at hunger 18 or more, with health missing and out of combat. The timer
        // restarts whenever any of these stops holding.
        if (this.hunger >= NATURAL_REGEN_HUNGER_MIN && hpMissing && !isInCombat) {
                this.lastRegenSuppressReason = null;
                this.naturalRegenTimer++;
                if (this.naturalRegenTimer >= NATURAL_REGEN_INTERVAL_TICKS) {
                        this.naturalRegenTimer = 0;
                        this.heal(1.0f);
                        addHungerExhaustionInternal(NATURAL_REGEN_EXHAUSTION_COST);
                        HungerLog.logRegen(this.level().getGameTime(), this, this.getHealth(), this.hunger);
                }
        } else {
                this.naturalRegenTimer = 0;
                // 回復が抑止された理由は、変わった時だけログに残す。
                HungerLog.Reason suppressReason = null;
                // A full-health mob logs no reason, and a repeat of the same reason is not logged
                // again.
                if (hpMissing && this.hunger < NATURAL_REGEN_HUNGER_MIN) {
                        suppressReason = HungerLog.Reason.REGEN_SUPPRESSED_LOW_HUNGER;
                } else if (hpMissing && isInCombat) {
                        suppressReason = HungerLog.Reason.REGEN_SUPPRESSED_COMBAT;
                }
                if (suppressReason != null && suppressReason != this.lastRegenSuppressReason) {
                        HungerLog.logRegenSuppressed(this.level().getGameTime(), this, suppressReason);
                }
                this.lastRegenSuppressReason = suppressReason;
        }

        // Starvation ticks only at hunger 0 and above the 30% floor, so it never kills on its own.
        if (this.hunger <= 0 && this.getHealthRatio() > STARVE_HEALTH_FLOOR_RATIO) {
                this.starveTimer++;
                if (this.starveTimer >= STARVE_INTERVAL_TICKS) {
                        this.starveTimer = 0;
                        this.hurt(this.damageSources().starve(), STARVE_DAMAGE);
                        HungerLog.logStarve(this.level().getGameTime(), this, HungerLog.Reason.STARVE_TICK, this.getHealth());
                }
        } else {
                // If starvation had begun and then the floor stopped it, that is logged once
                // before the timer resets.
                if (this.hunger <= 0 && this.starveTimer != 0) {
                        HungerLog.logStarve(this.level().getGameTime(), this, HungerLog.Reason.STARVE_FLOOR_REACHED, this.getHealth());
                }
                this.starveTimer = 0;
        }

        // Hunger is clamped again, and the synced copy is written only on change.
        this.hunger = Math.max(0, Math.min(MAX_HUNGER, this.hunger));
        if (this.entityData.get(DATA_HUNGER) != this.hunger) {
                this.entityData.set(DATA_HUNGER, this.hunger);
        }
    }

    /**
     * 跳躍中と着地直後の地上近接攻撃を拒否し、落下中の攻撃はクリティカルにする。命中したら疲労を加算する。
     */
    @Override
    public boolean doHurtTarget(Entity target) {
        // Ground swings from the melee goal are refused while a jump is active, and on the ground
        // until the veto ticks run out. The strike that tryCombatJumpStrike makes itself passes
        // through because of combatJumpStrikeInProgress.
        if (!this.level().isClientSide && !this.combatJumpStrikeInProgress) {
                boolean jumpActive = this.combatJumpActive;
                boolean postLandingVeto = this.groundMeleeVetoTicks > 0 && this.onGround();
                if (jumpActive || postLandingVeto) {
                        com.garnetec.aicompanion.entity.ai.debug.CombatDebugLog.logGroundAttackVetoed(
                                        this.level().getGameTime(), this, target, jumpActive ? "JUMP_ACTIVE" : (this.combatJumpHitLanded ? "POST_STRIKE" : "PRE_JUMP"));
                        return false;
                }
        }
        // On a crit, a temporary flat modifier worth half the current attack damage is added, so 6
        // becomes 9. Any modifier left with the same id is removed first, because an id already
        // present would be rejected.
        boolean critBefore = !this.level().isClientSide && isJumpAttackCritical(target);
        float fallDistBefore = this.fallDistance;
        double vyBefore = this.getDeltaMovement().y;
        // クリティカル時は攻撃の間だけ攻撃力に一時修飾子を加える。
        net.minecraft.world.entity.ai.attributes.AttributeInstance atk =
                        critBefore ? this.getAttribute(Attributes.ATTACK_DAMAGE) : null;
        double critBonus = 0.0D;
        if (atk != null) {
                critBonus = atk.getValue() * CRIT_DAMAGE_BONUS_MULTIPLIER;
                atk.removeModifier(CRIT_DAMAGE_MODIFIER_ID);
                atk.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                                CRIT_DAMAGE_MODIFIER_ID, critBonus, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
        } else {
                critBefore = false; // ATTACK_DAMAGE無しなら加算できないためクリティカル扱いしない
        }
        boolean hit;
        // The finally block removes the crit modifier even if the attack throws, so the bonus
        // never outlives this call.
        try {
                hit = super.doHurtTarget(target);
        } finally {
                if (atk != null) atk.removeModifier(CRIT_DAMAGE_MODIFIER_ID);
        }
        // Only connected server-side hits cost exhaustion. A crit adds 12 particles at the
        // target's mid-height and the crit sound, and a non-crit hit while airborne and dry has
        // its reason logged.
        if (hit && !this.level().isClientSide) {
                addHungerExhaustionInternal(EXHAUSTION_ATTACK);
                if (critBefore) {
                        if (this.level() instanceof ServerLevel sl) {
                                sl.sendParticles(ParticleTypes.CRIT,
                                                target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                                                12, 0.3, 0.3, 0.3, 0.15);
                        }
                        this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                                        SoundEvents.PLAYER_ATTACK_CRIT, this.getSoundSource(), 1.0f, 1.0f);
                        com.garnetec.aicompanion.entity.ai.debug.CombatDebugLog.logJumpCrit(
                                        this.level().getGameTime(), this, target, fallDistBefore, vyBefore, critBonus);
                } else if (!this.onGround() && !this.isInWater()) {
                        com.garnetec.aicompanion.entity.ai.debug.CombatDebugLog.logNoCrit(
                                        this.level().getGameTime(), this, target, noCritReason(target));
                }
        }
        return hit;
    }

    /** プレイヤーのクリティカル攻撃と同じ条件(落下中・非接地・非登攀・非水中・非盲目・非騎乗・非疾走)。 */
    private boolean isJumpAttackCritical(Entity target) {
        // Uses the same rules as a player's critical hit: falling, not on the ground, not
        // climbing, not in water, not blind, not riding, not sprinting, and the target must be
        // living.
        return target instanceof LivingEntity
                        && this.fallDistance > 0.0f
                        && !this.onGround()
                        && !this.onClimbable()
                        && !this.isInWater()
                        && !this.hasEffect(MobEffects.BLINDNESS)
                        && !this.isPassenger()
                        && !this.isSprinting();
    }

    /**
     * Reports the first failing rule in order. Ground and water are not listed because the caller
     * logs only while airborne and out of water.
     */
    private String noCritReason(Entity target) {
        if (!(target instanceof LivingEntity)) return "TARGET_NOT_LIVING";
        if (this.fallDistance <= 0.0f) return "NO_FALL_DISTANCE";
        if (this.onClimbable()) return "ON_CLIMBABLE";
        if (this.hasEffect(MobEffects.BLINDNESS)) return "BLINDNESS";
        if (this.isPassenger()) return "PASSENGER";
        if (this.isSprinting()) return "SPRINTING";
        return "UNKNOWN";
    }

    /**
     * 近接戦闘の跳躍攻撃。近くの対象へ跳び、落下中に攻撃してクリティカルを狙う。
     * 対象が遠い・逃げている・横に動いている・高低差がある・着地が危険な場合は跳ばない。
     */
    private void updateCombatJump() {
        // The veto is counted down every tick before any early return. In ranged mode an active
        // jump is cancelled and the normal cooldown is set.
        if (this.groundMeleeVetoTicks > 0) this.groundMeleeVetoTicks--;
        if (isRangedCombat()) {
                if (this.combatJumpActive) {
                        this.combatJumpActive = false;
                        this.combatJumpAirborneSeen = false;
                        this.combatJumpAirborneTicks = 0;
                        this.combatJumpHitLanded = false;
                        this.combatJumpCooldown = COMBAT_JUMP_COOLDOWN_TICKS;
                }
                return;
        }
        LivingEntity target = this.getTarget();
        boolean hasTarget = target != null && target.isAlive();

        // 対象との距離の増減を追跡し、後退の度合いを数える。
        if (hasTarget) {
                double dist = this.distanceTo(target);
                if (this.combatJumpLastTargetDist >= 0.0) {
                        if (dist > this.combatJumpLastTargetDist + COMBAT_JUMP_RECEDE_EPSILON) {
                                this.combatJumpRecedeTicks = Math.min(this.combatJumpRecedeTicks + 1, 7);
                        } else if (dist < this.combatJumpLastTargetDist - COMBAT_JUMP_RECEDE_EPSILON) {
                                this.combatJumpRecedeTicks = Math.max(0, this.combatJumpRecedeTicks - 1);
                        }
                }
                this.combatJumpLastTargetDist = dist;
        } else {
                this.combatJumpLastTargetDist = -1.0;
                this.combatJumpRecedeTicks = 0;
        }

        // Each tick of a jump: note whether the mob is airborne, count the tick, keep the ground
        // veto at least 3, try the one air strike, then either end the jump or steer it.
        if (this.combatJumpActive) {
                if (!this.onGround()) {
                        this.combatJumpAirborneSeen = true;
                }
                this.combatJumpAirborneTicks++;
                // 跳躍中は地上近接攻撃を拒否し続ける
                this.groundMeleeVetoTicks = Math.max(this.groundMeleeVetoTicks, 3);
                tryCombatJumpStrike(target);
                boolean landed = this.combatJumpAirborneSeen && this.onGround();
                boolean timedOut = this.combatJumpAirborneTicks > COMBAT_JUMP_MAX_AIRBORNE_TICKS;
                // If the mob has still not left the ground on the fifth tick, the jump request is
                // treated as failed.
                boolean stuckOnGround = !this.combatJumpAirborneSeen && this.combatJumpAirborneTicks > 4;
                if (landed || timedOut || stuckOnGround
                                || hasTarget == false) {
                        String reason = !hasTarget ? "TARGET_LOST"
                                        : (stuckOnGround ? "NEVER_LEFT_GROUND"
                                        : (timedOut ? "TIMEOUT" : (this.combatJumpHitLanded ? "LANDED_STRUCK" : "LANDED_NO_STRIKE")));
                        if (target != null) {
                                com.garnetec.aicompanion.entity.ai.debug.CombatDebugLog.logJumpEnd(
                                                this.level().getGameTime(), this, target, reason, this.combatJumpAirborneTicks);
                        }
                        this.combatJumpActive = false;
                        this.combatJumpAirborneSeen = false;
                        this.combatJumpAirborneTicks = 0;
                        // 空中で攻撃済みなら着地後も少しの間地上攻撃を拒否する。
                        this.groundMeleeVetoTicks = this.combatJumpHitLanded ? 3 : 0;
                        this.combatJumpHitLanded = false;
                        this.combatJumpCooldown = COMBAT_JUMP_COOLDOWN_TICKS;
                } else {
                        steerCombatJump(target);
                }
                return;
        }
        if (this.combatJumpCooldown > 0) {
                this.combatJumpCooldown--;
                return;
        }
        // A jump starts only from the ground, with a live visible target, out of water, off
        // ladders, not riding, standing, not retreating, not blocking and not blind.
        if (!hasTarget || !this.onGround()) return;
        if (this.isInWater() || this.onClimbable() || this.isPassenger()) return;
        if (this.isOrderedToSit() || this.retreatRequested || this.isBlocking()) return;
        if (this.hasEffect(MobEffects.BLINDNESS)) return;
        if (!this.hasLineOfSight(target)) return;

        // 対象との高低差が大きい時は跳ばない。
        if (Math.abs(target.getY() - this.getY()) > COMBAT_JUMP_MAX_ELEVATION_DIFF) {
                com.garnetec.aicompanion.entity.ai.debug.CombatDebugLog.logJumpSkipped(
                                this.level().getGameTime(), this, target, "TARGET_ELEVATION");
                this.combatJumpCooldown = COMBAT_JUMP_SKIP_BACKOFF_TICKS;
                return;
        }

        // For example, with both widths 0.6 the reach squared is 1.2 squared plus 0.6, which is
        // 2.04. A jump is allowed within 3.88 squared, about 1.97 blocks. Beyond 7.96 squared,
        // about 2.82 blocks, the target counts as far.
        double distSq = this.distanceToSqr(target);
        double reachSq = combatReachSq(target);
        boolean opening = this.combatJumpRecedeTicks >= COMBAT_JUMP_RECEDE_TICKS;
        Vec3 targetVelH = target.getDeltaMovement();
        double targetSpeed = Math.hypot(targetVelH.x, targetVelH.z);
        // Positive when the target's horizontal velocity points away from the companion, zero when
        // it moves sideways, and negative when it approaches.
        double awayDot = targetVelH.x * (target.getX() - this.getX()) + targetVelH.z * (target.getZ() - this.getZ());
        boolean targetMovingAway = targetSpeed > COMBAT_JUMP_TARGET_FLEE_SPEED && awayDot > 0.0;
        if (distSq > reachSq * COMBAT_JUMP_VERTICAL_RANGE_FACTOR) {
                // 遠い対象は地上で追う。後退中・逃走中・さらに遠い時は長めに待つ。
                boolean chasing = opening || targetMovingAway || distSq > reachSq * COMBAT_JUMP_CHASE_FAR_RANGE_FACTOR;
                com.garnetec.aicompanion.entity.ai.debug.CombatDebugLog.logJumpSkipped(
                                this.level().getGameTime(), this, target, "CHASE_ON_GROUND");
                this.combatJumpCooldown = chasing ? COMBAT_JUMP_SKIP_BACKOFF_TICKS : COMBAT_JUMP_COOLDOWN_TICKS;
                return;
        }
        // 対象が動いていて、こちらに向かってきていない時は跳ばない。
        if (targetSpeed > COMBAT_JUMP_MOVING_TARGET_SPEED && awayDot >= 0.0) {
                com.garnetec.aicompanion.entity.ai.debug.CombatDebugLog.logJumpSkipped(
                                this.level().getGameTime(), this, target, "TARGET_STRAFING");
                this.combatJumpCooldown = COMBAT_JUMP_COOLDOWN_TICKS;
                return;
        }

        // 足元の着地が安全でなければ跳ばない。
        if (!isCombatJumpColumnSafe(this.blockPosition())) {
                com.garnetec.aicompanion.entity.ai.debug.CombatDebugLog.logJumpSkipped(
                                this.level().getGameTime(), this, target, "UNSAFE_LANDING_VERTICAL");
                this.combatJumpCooldown = COMBAT_JUMP_SKIP_BACKOFF_TICKS;
                return;
        }

        this.combatJumpActive = true;
        this.combatJumpAirborneSeen = false;
        this.combatJumpAirborneTicks = 0;
        this.combatJumpHitLanded = false;
        this.groundMeleeVetoTicks = Math.max(this.groundMeleeVetoTicks, 3);
        // Sprinting stops here because a sprinting attacker can never crit.
        if (this.isSprinting()) {
                this.setSprinting(false);
        }
        this.getJumpControl().jump();
        // Steering right away gives the very first airborne tick a horizontal push toward the
        // target.
        steerCombatJump(target);
        com.garnetec.aicompanion.entity.ai.debug.CombatDebugLog.logJumpStart(
                        this.level().getGameTime(), this, target, "VERTICAL", this.distanceTo(target));
    }

    /** 跳躍攻撃中か。 */
    public boolean isCombatJumpActive() {
            return this.combatJumpActive;
    }

    /**
     * 空中ステアリング: 数tick先の対象位置へ向けて水平速度を設定する。
     * リーチ内なら減速し、前方の着地が危険なら水平速度を止める。
     */
    private void steerCombatJump(LivingEntity target) {
            // The aim is where the target will be in 4 ticks, with the lead capped at 0.9 blocks.
            // A velocity of 0.3 gives a lead of 1.2, which is scaled down to 0.9.
            double tx = target.getX();
            double tz = target.getZ();
            // 予測ステアリング: 現在地でなく数tick先の対象位置を狙う。
            Vec3 vel = target.getDeltaMovement();
            double leadX = vel.x * COMBAT_JUMP_STEER_LEAD_TICKS;
            double leadZ = vel.z * COMBAT_JUMP_STEER_LEAD_TICKS;
            double leadMag = Math.sqrt(leadX * leadX + leadZ * leadZ);
            if (leadMag > COMBAT_JUMP_STEER_LEAD_MAX) {
                    double s = COMBAT_JUMP_STEER_LEAD_MAX / leadMag;
                    leadX *= s;
                    leadZ *= s;
            }
            tx += leadX;
            tz += leadZ;
            double dx = tx - this.getX();
            double dz = tz - this.getZ();
            double horizDist = Math.sqrt(dx * dx + dz * dz);
            Vec3 move = this.getDeltaMovement();
            if (horizDist < 0.001) {
                    this.setDeltaMovement(move.x * 0.3, move.y, move.z * 0.3);
                    return;
            }
            double reachHoriz = Math.sqrt(combatReachSq(target));
            double ux = dx / horizDist;
            double uz = dz / horizDist;
            // 前方の着地点が安全でなければ水平移動を止める。
            BlockPos landing = BlockPos.containing(this.getX() + ux * 0.8, this.getY(), this.getZ() + uz * 0.8);
            if (!isCombatJumpColumnSafe(landing)) {
                    this.setDeltaMovement(0.0, move.y, 0.0);
                    return;
            }
            // リーチ内なら減速する。
            if (horizDist <= reachHoriz) {
                    this.setDeltaMovement(move.x * 0.3, move.y, move.z * 0.3);
                    return;
            }
            // Closes in at up to 0.11 blocks per tick, less when the gap beyond half the reach is
            // smaller. For example, a reach of 1.43 at a distance of 1.5 still gives 0.11.
            double speed = Math.min(COMBAT_JUMP_APPROACH_SPEED, horizDist - reachHoriz * 0.5);
            if (speed <= 0.0) {
                    this.setDeltaMovement(move.x * 0.3, move.y, move.z * 0.3);
                    return;
            }
            this.setDeltaMovement(ux * speed, move.y, uz * speed);
    }

    /** 跳躍の落下中、対象が届く範囲にいれば一度だけ空中で攻撃する。 */
    private void tryCombatJumpStrike(LivingEntity target) {
            // Fires once per jump and only while descending after some fall, within 1.6 times the
            // reach squared, for example 3.26, or about 1.81 blocks, for a reach squared of 2.04.
            if (this.combatJumpHitLanded || target == null || !target.isAlive()) return;
            if (this.onGround() || this.getDeltaMovement().y >= 0.0D || this.fallDistance <= 0.0f) return;
            double reachSq = combatReachSq(target);
            if (this.distanceToSqr(target) > reachSq * COMBAT_JUMP_STRIKE_REACH_FACTOR) return;
            this.getLookControl().setLookAt(target, 30.0F, 30.0F);
            boolean crit = isJumpAttackCritical(target);
            com.garnetec.aicompanion.entity.ai.debug.CombatDebugLog.logJumpStrike(
                            this.level().getGameTime(), this, target, crit, this.fallDistance, this.getDeltaMovement().y);
            this.swing(InteractionHand.MAIN_HAND);
            // The flag lets this call through doHurtTarget's jump veto. The finally block clears
            // it even if the attack throws.
            this.combatJumpStrikeInProgress = true;
            try {
                    this.doHurtTarget(target);
            } finally {
                    this.combatJumpStrikeInProgress = false;
            }
            // The strike is counted as this jump's single hit whether or not it landed, and ground
            // swings are then vetoed for 4 ticks.
            this.combatJumpHitLanded = true;
            this.groundMeleeVetoTicks = 4;
    }

    /** 近接攻撃のリーチ(二乗)。 */
    private double combatReachSq(LivingEntity target) {
            // Twice the companion's width, squared, plus the target's width, not squared, so a
            // wider target adds to the reach.
            return this.getBbWidth() * 2.0F * this.getBbWidth() * 2.0F + target.getBbWidth();
    }

    /** 指定位置に安全に着地できるか(足元が頑丈な床で、足と頭の位置に液体が無い)。 */
    private boolean isCombatJumpColumnSafe(BlockPos target) {
    	// A landing spot is safe when the block below has a sturdy top face and neither the feet
    	// nor the head block holds any fluid.
    	BlockPos below = target.below();
    	BlockState belowState = this.level().getBlockState(below);
    	if (!belowState.isFaceSturdy(this.level(), below, net.minecraft.core.Direction.UP)) return false; // 床が無い
    	if (!this.level().getFluidState(target).isEmpty()) return false; // 足元が液体
    	if (!this.level().getFluidState(target.above()).isEmpty()) return false; // 頭の位置が液体
        return true;
    }

    private void restockFoodSlotsFromPouch() {
            // Each food slot is refilled from the pouch with any food when empty, or topped up
            // with identical food.
            for (int i = 0; i < foodInventory.getContainerSize(); i++) {
                    restockSlotFromPouch(foodInventory, i, this::isFood);
            }
    }

    /** オフハンドが空なら、直前と同じアイテム(トーテム以外)か、オフハンド装備品をポーチから補充する。 */
    private void restockOffhandFromPouch() {
            // Remembers the held item each tick. When the offhand empties, the same item type is
            // tried first, then any offhand equipment such as a shield. Totems are left out
            // because updateEmergencyTotem manages them.
            ItemStack current = this.getItemBySlot(EquipmentSlot.OFFHAND);
            if (!current.isEmpty()) {
                    this.lastOffhandItemType = current.getItem();
                    return;
            }
            if (this.lastOffhandItemType != null && this.lastOffhandItemType != Items.TOTEM_OF_UNDYING) {
                    Item wanted = this.lastOffhandItemType;
                    restockSlotFromPouch(offhandSlotView, 0, stack -> stack.is(wanted));
            }
            if (this.getItemBySlot(EquipmentSlot.OFFHAND).isEmpty()) {
                    restockSlotFromPouch(offhandSlotView, 0, CompanionEntity::isOffhandEquipableItem);
            }
    }

    /** 緊急トーテム: 瀕死ならポーチのトーテムをオフハンドへ装備し、回復したらポーチへ戻す。 */
    private void updateEmergencyTotem() {
            // Hysteresis with 20 max HP: a totem is equipped below 6 HP and stowed above 10 HP. In
            // between, the offhand is left as it is.
            if (!this.isAlive()) return;
            ItemStack offhand = this.getItemBySlot(EquipmentSlot.OFFHAND);
            boolean offhandIsTotem = offhand.is(Items.TOTEM_OF_UNDYING);
            float ratio = this.getHealthRatio();
            // A totem held last tick and gone now is logged as consumed. Taking it out by other
            // means would be logged the same way.
            if (this.hadTotemInOffhand && !offhandIsTotem) {
                    TotemSwapLog.logConsumed(this, ratio);
            }
            if (ratio < EMERGENCY_TOTEM_EQUIP_RATIO && !offhandIsTotem) {
                    boolean hasPouchTotem = equipEmergencyTotem(offhand, ratio);
                    if (hasPouchTotem) {
                            // The no-totem warning is logged once per low-health spell. It is
                            // re-armed when a totem is found or health reaches the equip ratio.
                            this.warnedNoTotemWhileLow = false;
                    } else if (!this.warnedNoTotemWhileLow) {
                            TotemSwapLog.logAbort(this, ratio, "NO_TOTEM_IN_POUCH");
                            this.warnedNoTotemWhileLow = true;
                    }
            } else {
                    if (ratio > EMERGENCY_TOTEM_STOW_RATIO && offhandIsTotem) {
                            stowEmergencyTotem(offhand, ratio);
                    }
                    if (ratio >= EMERGENCY_TOTEM_EQUIP_RATIO) {
                            this.warnedNoTotemWhileLow = false;
                    }
            }
            // Recorded after any swap this tick, so next tick can tell whether the totem was used.
            this.hadTotemInOffhand = this.getItemBySlot(EquipmentSlot.OFFHAND).is(Items.TOTEM_OF_UNDYING);
    }

    /** ポーチのトーテムを1個オフハンドへ装備する。ポーチにトーテムが無ければfalse。 */
    private boolean equipEmergencyTotem(ItemStack offhand, float ratio) {
            // Takes one totem from the first pouch slot holding one. A true result only means a
            // pouch totem existed, not that it ended up equipped.
            int totemSlot = -1;
            for (int i = 0; i < pouchInventory.getContainerSize(); i++) {
                    if (pouchInventory.getItem(i).is(Items.TOTEM_OF_UNDYING)) {
                            totemSlot = i;
                            break;
                    }
            }
            if (totemSlot < 0) return false;
            ItemStack pouchTotem = pouchInventory.getItem(totemSlot);
            ItemStack oneTotem = pouchTotem.split(1);
            if (pouchTotem.isEmpty()) {
                    pouchInventory.setItem(totemSlot, ItemStack.EMPTY);
            }
            if (!offhand.isEmpty()) {
                    // 今のオフハンドをポーチへ戻し切れなければ、入らなかった分だけをオフハンドに残し、トーテムを戻して入れ替えを中止する。
                    ItemStack leftover = pouchInventory.addItem(offhand.copy());
                    if (!leftover.isEmpty()) {
                            this.setItemSlot(EquipmentSlot.OFFHAND, leftover);
                            pouchInventory.addItem(oneTotem);
                            TotemSwapLog.logAbort(this, ratio, "POUCH_FULL_CANNOT_STOW_OFFHAND");
                            return true;
                    }
            }
            this.setItemSlot(EquipmentSlot.OFFHAND, oneTotem);
            TotemSwapLog.logEquip(this, ratio);
            return true;
    }

    private void stowEmergencyTotem(ItemStack offhand, float ratio) {
            // Totems do not stack, so addItem either takes it whole or returns it. With a full
            // pouch the totem stays equipped, and the stow is retried every tick while health
            // stays above the stow ratio.
            ItemStack leftover = pouchInventory.addItem(offhand.copy());
            if (!leftover.isEmpty()) {
                    TotemSwapLog.logAbort(this, ratio, "POUCH_FULL_CANNOT_STOW_TOTEM");
                    return;
            }
            this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            TotemSwapLog.logStow(this, ratio);
    }

    private static boolean isOffhandEquipableItem(ItemStack stack) {
            Equipable equipable = Equipable.get(stack);
            return equipable != null && equipable.getEquipmentSlot() == EquipmentSlot.OFFHAND;
    }

    /** 倉庫作業中はポーションを使わない。 */
    private boolean isModeEligibleForPotionUse() {
            // While doing storage work the companion never drinks.
            return this.workMode != WorkMode.STORAGE;
    }

    /** HPが閾値を下回ったら、回復または再生のポーションを使う。 */
    private void tryAutoUseHealPotion() {
            // Below half health, the first potion with an instant-health or regeneration effect is
            // drunk. Afterwards no healing potion is considered for 100 ticks.
            if (this.healPotionCooldown > 0) {
                    this.healPotionCooldown--;
                    return;
            }
            if (!this.isAlive() || !isModeEligibleForPotionUse() || this.getHealthRatio() >= POTION_HEAL_RATIO_THRESHOLD) return;
            for (int i = 0; i < potionInventory.getContainerSize(); i++) {
                    ItemStack stack = potionInventory.getItem(i);
                    if (!stack.isEmpty()
                                    && (hasPotionEffect(stack, MobEffects.HEAL) || hasPotionEffect(stack, MobEffects.REGENERATION))) {
                            applyPotion(stack);
                            this.healPotionCooldown = POTION_HEAL_COOLDOWN_TICKS;
                            return;
                    }
            }
    }

    /** 疾走開始時、移動速度上昇が掛かっていなければ俊敏のポーションを使う。 */
    private void tryAutoUseSpeedPotion() {
            // Called only when sprinting starts in updateDashState. It is skipped while a speed
            // effect is already active or during the 200-tick cooldown.
            if (this.speedPotionCooldown > 0 || !this.isAlive() || !isModeEligibleForPotionUse()
                            || this.hasEffect(MobEffects.MOVEMENT_SPEED)) return;
            for (int i = 0; i < potionInventory.getContainerSize(); i++) {
                    ItemStack stack = potionInventory.getItem(i);
                    if (!stack.isEmpty() && hasPotionEffect(stack, MobEffects.MOVEMENT_SPEED)) {
                            applyPotion(stack);
                            this.speedPotionCooldown = POTION_SPEED_COOLDOWN_TICKS;
                            return;
                    }
            }
    }

    private static boolean hasPotionEffect(ItemStack stack, Holder<MobEffect> effect) {
            // getAllEffects covers both the base potion's effects and any custom ones, so a custom
            // potion carrying regeneration also counts.
            PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
            if (contents == null) return false;
            for (MobEffectInstance instance : contents.getAllEffects()) {
                    if (instance.getEffect().is(effect)) return true;
            }
            return false;
    }

    private void applyPotion(ItemStack stack) {
            PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
            if (contents != null) {
                    // Every effect of the potion is applied, and the stack shrinks by one with
                    // nothing given back in its place.
                    contents.forEachEffect(this::addEffect);
            }
            stack.shrink(1);
    }

    /**
     * ポーチから対象スロットへ補充する。空スロットには条件に合う最初のスタックを移し、
     * 使用中のスロットには同じアイテムを上限まで足す。
     */
    private void restockSlotFromPouch(Container targetContainer, int slotIndex, Predicate<ItemStack> matcher) {
            // An empty slot takes the first matching pouch stack whole, since a stack never holds
            // more than its maximum. An occupied slot is topped up from identical stacks. A food
            // slot with 60 bread and 10 in the pouch takes 4, leaving 6.
            ItemStack current = targetContainer.getItem(slotIndex);
            if (current.isEmpty()) {
                    for (int p = 0; p < pouchInventory.getContainerSize(); p++) {
                            ItemStack pouchStack = pouchInventory.getItem(p);
                            if (!pouchStack.isEmpty() && matcher.test(pouchStack)) {
                                    int moveCount = Math.min(pouchStack.getCount(), pouchStack.getMaxStackSize());
                                    ItemStack moved = pouchStack.split(moveCount);
                                    targetContainer.setItem(slotIndex, moved);
                                    if (pouchStack.isEmpty()) {
                                            pouchInventory.setItem(p, ItemStack.EMPTY);
                                    }
                                    return;
                            }
                    }
                    return;
            }
            // A full slot needs nothing. Pouch slots emptied during the top-up are set to EMPTY
            // explicitly.
            if (current.getCount() >= current.getMaxStackSize()) return;
            for (int p = 0; p < pouchInventory.getContainerSize(); p++) {
                    ItemStack pouchStack = pouchInventory.getItem(p);
                    if (!pouchStack.isEmpty() && ItemStack.isSameItemSameComponents(pouchStack, current)) {
                            int space = current.getMaxStackSize() - current.getCount();
                            int moveCount = Math.min(space, pouchStack.getCount());
                            if (moveCount > 0) {
                                    current.grow(moveCount);
                                    pouchStack.shrink(moveCount);
                                    if (pouchStack.isEmpty()) {
                                            pouchInventory.setItem(p, ItemStack.EMPTY);
                                    }
                                    if (current.getCount() >= current.getMaxStackSize()) return;
                            }
                    }
            }
    }

    @Nullable
    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob mate) {
            // Breeding is not supported; no offspring is ever produced.
            return null;
    }

    @Override
    public boolean isFood(ItemStack stack) {
            // Anything with a food component counts, so foods with harmful effects are eaten too
            // and their effects are applied by applyFoodEffects.
            return stack.get(DataComponents.FOOD) != null;
    }

    @Override
    public void die(DamageSource source) {
            // On the server, all four containers are dropped, work is stopped so the forced chunk
            // is released, and the roster entry is removed before vanilla death handling runs.
            if (!this.level().isClientSide) {
                    Containers.dropContents(this.level(), this, inventory);
                    Containers.dropContents(this.level(), this, foodInventory);
                    Containers.dropContents(this.level(), this, pouchInventory);
                    Containers.dropContents(this.level(), this, potionInventory);
                    this.stopWorkMode();
                    if (this.level() instanceof ServerLevel sl && this.getOwnerUUID() != null) {
                            CompanionRosterSavedData.get(sl).remove(this.getOwnerUUID(), this.getUUID());
                    }
            }
            super.die(source);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
            // Containers are saved by slot index and enums by name. Mining progress is written
            // only for targets with at least one block done. Saving also refreshes the roster
            // snapshot for a living tamed companion.
            super.addAdditionalSaveData(tag);
            tag.put("CompanionInventory", saveInventory(inventory));
            tag.put("CompanionFoodInventory", saveInventory(foodInventory));
            tag.put("CompanionPouchInventory", saveInventory(pouchInventory));
            tag.put("CompanionPotionInventory", saveInventory(potionInventory));
            tag.putBoolean("CombatMode", this.combatMode);
            tag.putString("Role", this.role.name());
            tag.putString("CombatRange", this.combatRangeMode.name());
            tag.putFloat("ShieldGuardHpRatio", this.shieldGuardHealthRatio);
            tag.putInt("Hunger", this.hunger);
            tag.putFloat("HungerSaturation", this.hungerSaturation);
            tag.putFloat("HungerExhaustion", this.hungerExhaustion);
            tag.putString("WorkMode", this.workMode.name());
            if (this.targetBlock != null) {
                    tag.putString("WorkTargetBlock", BuiltInRegistries.BLOCK.getKey(this.targetBlock).toString());
            }
            if (!this.itemSearchTargets.isEmpty()) {
                    ListTag list = new ListTag();
                    for (ItemSearchEntry entry : this.itemSearchTargets) {
                            CompoundTag entryTag = new CompoundTag();
                            entryTag.putString("Item", BuiltInRegistries.ITEM.getKey(entry.item()).toString());
                            entryTag.putInt("Count", entry.count());
                            list.add(entryTag);
                    }
                    tag.put("ItemSearchTargets", list);
            }
            if (!this.miningTargets.isEmpty()) {
                    ListTag list = new ListTag();
                    for (MiningTargetEntry entry : this.miningTargets) {
                            CompoundTag entryTag = new CompoundTag();
                            entryTag.putString("Block", BuiltInRegistries.BLOCK.getKey(entry.block()).toString());
                            entryTag.putInt("Count", entry.count());
                            list.add(entryTag);
                    }
                    tag.put("MiningTargets", list);
                    ListTag progress = new ListTag();
                    for (MiningTargetEntry entry : this.miningTargets) {
                            int done = getMiningProgress(entry.block());
                            if (done > 0) {
                                    CompoundTag p = new CompoundTag();
                                    p.putString("Block", BuiltInRegistries.BLOCK.getKey(entry.block()).toString());
                                    p.putInt("Done", done);
                                    progress.add(p);
                            }
                    }
                    tag.put("MiningProgress", progress);
            }
            tag.putInt("StorageRadius", this.storageRadius);
            tag.putBoolean("VisualizeStorageRange", this.visualizeStorageRange);
            if (this.storageArea != null) {
                    tag.put("StorageArea", saveRectArea(this.storageArea));
            }
            if (this.organizeSourceChestPos != null) {
                    tag.put("OrganizeSourceChest", NbtUtils.writeBlockPos(this.organizeSourceChestPos));
            }
            if (this.organizeArea != null) {
                    tag.put("OrganizeArea", saveRectArea(this.organizeArea));
            }
            tag.putBoolean("AutoOrganizeEnabled", this.autoOrganizeEnabled);
            tag.putBoolean("BaseWorkEnabled", this.baseWorkEnabled);
            tag.putBoolean("TeleportFollowEnabled", this.teleportFollowEnabled);
            tag.putString("SkinId", this.getSkinId());
            if (this.tameOrder >= 0L) {
                    tag.putLong("TameOrder", this.tameOrder);
            }
            tag.put("ActivityLog", this.activityLog.toNbt());
            // A dying companion is not upserted, so the removal done in die() is not undone by a
            // late save.
            if (this.isTame() && this.getOwnerUUID() != null && !this.isDeadOrDying() && this.level() instanceof ServerLevel sl) {
                    CompanionRosterSavedData.get(sl).upsert(this.getOwnerUUID(), CompanionRosterSavedData.Snapshot.fromEntity(this));
            }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
            // Every key is optional. A tag without a key leaves the field at its constructor
            // default.
            super.readAdditionalSaveData(tag);
            if (tag.contains("CompanionInventory")) {
                    loadInventory(tag.getList("CompanionInventory", Tag.TAG_COMPOUND), inventory);
            }
            if (tag.contains("CompanionFoodInventory")) {
                    loadInventory(tag.getList("CompanionFoodInventory", Tag.TAG_COMPOUND), foodInventory);
            }
            if (tag.contains("CompanionPouchInventory")) {
                    loadInventory(tag.getList("CompanionPouchInventory", Tag.TAG_COMPOUND), pouchInventory);
            }
            if (tag.contains("CompanionPotionInventory")) {
                    loadInventory(tag.getList("CompanionPotionInventory", Tag.TAG_COMPOUND), potionInventory);
            }
            if (tag.contains("CombatMode")) {
                    this.combatMode = tag.getBoolean("CombatMode");
            }
            if (tag.contains("Role")) {
                    this.role = CompanionRole.byName(tag.getString("Role"));
            }
            if (tag.contains("CombatRange")) {
                    this.combatRangeMode = CombatRangeMode.byName(tag.getString("CombatRange"));
            }
            if (tag.contains("ShieldGuardHpRatio")) {
                    // The ratio is clamped the same way as in setShieldGuardHealthRatio.
                    this.shieldGuardHealthRatio = Math.max(0.0F, Math.min(1.0F, tag.getFloat("ShieldGuardHpRatio")));
            }
            if (tag.contains("ActivityLog")) {
                    this.activityLog.load(tag.getList("ActivityLog", Tag.TAG_COMPOUND));
            }
            if (tag.contains("TameOrder")) {
                    this.tameOrder = tag.getLong("TameOrder");
            }
            if (tag.contains("Hunger")) {
                    this.hunger = Math.max(0, Math.min(MAX_HUNGER, tag.getInt("Hunger")));
            }
            if (tag.contains("HungerSaturation")) {
                    this.hungerSaturation = Math.max(0.0F, tag.getFloat("HungerSaturation"));
            }
            if (tag.contains("HungerExhaustion")) {
                    this.hungerExhaustion = Math.max(0.0F, Math.min(EXHAUSTION_CAP, tag.getFloat("HungerExhaustion")));
            }
            if (tag.contains("WorkMode")) {
                    try {
                            // An unknown work-mode name becomes NONE instead of failing the load,
                            // and organize work is never resumed after loading.
                            this.workMode = WorkMode.valueOf(tag.getString("WorkMode"));
                    } catch (IllegalArgumentException ignored) {
                            this.workMode = WorkMode.NONE;
                    }
                    // 整理作業はロード時に再開しない。
                    if (this.workMode == WorkMode.ORGANIZE) {
                            this.workMode = WorkMode.NONE;
                    }
            }
            if (tag.contains("WorkTargetBlock")) {
                    ResourceLocation id = ResourceLocation.tryParse(tag.getString("WorkTargetBlock"));
                    // A block id that does not parse or is not registered leaves no target block.
                    this.targetBlock = id != null ? BuiltInRegistries.BLOCK.getOptional(id).orElse(null) : null;
            }
            if (tag.contains("ItemSearchTargets")) {
                    ListTag list = tag.getList("ItemSearchTargets", Tag.TAG_COMPOUND);
                    List<ItemSearchEntry> loaded = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                            CompoundTag entryTag = list.getCompound(i);
                            ResourceLocation id = ResourceLocation.tryParse(entryTag.getString("Item"));
                            // Search entries whose item id cannot be resolved are dropped, and the
                            // rest are stored as an immutable list.
                            Item item = id != null ? BuiltInRegistries.ITEM.getOptional(id).orElse(null) : null;
                            if (item != null) {
                                    loaded.add(new ItemSearchEntry(item, entryTag.getInt("Count")));
                            }
                    }
                    this.itemSearchTargets = List.copyOf(loaded);
            }
            if (tag.contains("MiningTargets")) {
                    ListTag list = tag.getList("MiningTargets", Tag.TAG_COMPOUND);
                    List<MiningTargetEntry> loaded = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                            CompoundTag entryTag = list.getCompound(i);
                            ResourceLocation id = ResourceLocation.tryParse(entryTag.getString("Block"));
                            Block block = id != null ? BuiltInRegistries.BLOCK.getOptional(id).orElse(null) : null;
                            if (block != null) {
                                    loaded.add(new MiningTargetEntry(block, entryTag.getInt("Count")));
                            }
                    }
                    this.miningTargets = List.copyOf(loaded);
                    // Progress is loaded only together with the mining targets. Unknown blocks and
                    // zero counts are skipped.
                    this.miningProgress.clear();
                    ListTag progress = tag.getList("MiningProgress", Tag.TAG_COMPOUND);
                    for (int i = 0; i < progress.size(); i++) {
                            CompoundTag p = progress.getCompound(i);
                            ResourceLocation pid = ResourceLocation.tryParse(p.getString("Block"));
                            Block pb = pid != null ? BuiltInRegistries.BLOCK.getOptional(pid).orElse(null) : null;
                            if (pb != null && p.getInt("Done") > 0) {
                                    this.miningProgress.put(pb, p.getInt("Done"));
                            }
                    }
            }
            if (tag.contains("StorageRadius")) {
                    // Goes through the setter, so a saved radius of 0 loads as 1 and 30 as 24.
                    setStorageRadius(tag.getInt("StorageRadius"));
            }
            if (tag.contains("VisualizeStorageRange")) {
                    this.visualizeStorageRange = tag.getBoolean("VisualizeStorageRange");
            }
            if (tag.contains("StorageArea")) {
                    this.storageArea = loadRectArea(tag.getCompound("StorageArea"));
                    // Corners read from the tag are pushed into synced data too, so clients see
                    // the area after loading.
                    syncStorageAreaData(this.storageArea);
            }
            if (tag.contains("OrganizeSourceChest")) {
                    this.organizeSourceChestPos = readStoredBlockPos(tag, "OrganizeSourceChest");
            }
            if (tag.contains("OrganizeArea")) {
                    this.organizeArea = loadRectArea(tag.getCompound("OrganizeArea"));
                    syncOrganizeAreaData(this.organizeArea);
            }
            if (tag.contains("AutoOrganizeEnabled")) {
                    this.autoOrganizeEnabled = tag.getBoolean("AutoOrganizeEnabled");
            }
            if (tag.contains("BaseWorkEnabled")) {
                    this.baseWorkEnabled = tag.getBoolean("BaseWorkEnabled");
            }
            if (tag.contains("TeleportFollowEnabled")) {
                    this.teleportFollowEnabled = tag.getBoolean("TeleportFollowEnabled");
            }
            if (tag.contains("SkinId")) {
                    String skinId = tag.getString("SkinId");
                    // The saved skin is checked against the same pattern as client input. An
                    // invalid value keeps the default skin.
                    if (SKIN_ID_PATTERN.matcher(skinId).matches()) {
                            this.entityData.set(DATA_SKIN_ID, skinId);
                    }
            }
    }

    /**
     * Empty slots are skipped; each saved entry carries its slot index so that gaps stay where
     * they were.
     */
    private ListTag saveInventory(SimpleContainer container) {
            ListTag list = new ListTag();
            for (int i = 0; i < container.getContainerSize(); i++) {
                    ItemStack stack = container.getItem(i);
                    if (!stack.isEmpty()) {
                            CompoundTag itemTag = new CompoundTag();
                            itemTag.putInt("Slot", i);
                            itemTag.put("Item", stack.save(this.registryAccess(), new CompoundTag()));
                            list.add(itemTag);
                    }
            }
            return list;
    }

    /**
     * Entries outside the container's size are ignored, and an item that cannot be parsed loads as
     * an empty slot.
     */
    private void loadInventory(ListTag list, SimpleContainer container) {
            for (int i = 0; i < list.size(); i++) {
                    CompoundTag itemTag = list.getCompound(i);
                    int slot = itemTag.getInt("Slot");
                    if (slot >= 0 && slot < container.getContainerSize()) {
                            ItemStack stack = ItemStack.parse(this.registryAccess(), itemTag.getCompound("Item"))
                                            .orElse(ItemStack.EMPTY);
                            container.setItem(slot, stack);
                    }
            }
    }

    private static CompoundTag saveRectArea(RectArea area) {
            CompoundTag tag = new CompoundTag();
            tag.put("PointA", NbtUtils.writeBlockPos(area.pointA()));
            tag.put("PointB", NbtUtils.writeBlockPos(area.pointB()));
            return tag;
    }

    private static RectArea loadRectArea(CompoundTag tag) {
            return new RectArea(readStoredBlockPos(tag, "PointA"), readStoredBlockPos(tag, "PointB"));
    }

    /** NbtUtils.writeBlockPos で書いた座標(int配列)を読む。 */
    private static BlockPos readStoredBlockPos(CompoundTag parent, String key) {
            // Reads the three-int array that NbtUtils.writeBlockPos produces, as x, y and z.
            int[] arr = parent.getIntArray(key);
            return new BlockPos(arr[0], arr[1], arr[2]);
    }

    /** 帰る先の位置(オーナーの位置。オーナー不在ならnull)。 */
    @Nullable
    public BlockPos getHomePosition() {
            // Null when the owner is not loaded in this level.
            LivingEntity owner = this.getOwner();
            return owner != null ? owner.blockPosition() : null;
    }

    public WorkMode getWorkMode() {
            return this.workMode;
    }

    @Nullable
    public Block getTargetBlock() {
            return this.targetBlock;
    }

    public List<ItemSearchEntry> getItemSearchTargets() {
            return this.itemSearchTargets;
    }

    /**
     * A linear scan by item identity over the search list.
     */
    public boolean isTargetItem(Item item) {
            for (ItemSearchEntry entry : this.itemSearchTargets) {
                    if (entry.item() == item) return true;
            }
            return false;
    }

    public List<MiningTargetEntry> getMiningTargets() {
            return this.miningTargets;
    }

    public int getMiningProgress(Block block) {
            // 0 for a block with no recorded progress.
            return this.miningProgress.getOrDefault(block, 0);
    }

    public void setMiningProgress(Block block, int count) {
            this.miningProgress.put(block, count);
    }

    public void clearMiningProgress() {
            this.miningProgress.clear();
    }

    /** バックパック内の指定アイテムの合計個数。 */
    public int countInBackpack(Item item) {
            int total = 0;
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                    ItemStack stack = inventory.getItem(i);
                    if (stack.is(item)) {
                            total += stack.getCount();
                    }
            }
            return total;
    }

    public boolean isMiningTargetBlock(Block block) {
            // Matches the single target block or any block in the mining list.
            if (block == this.targetBlock) return true;
            for (MiningTargetEntry entry : this.miningTargets) {
                    if (entry.block() == block) return true;
            }
            return false;
    }

    public WorkQueue getWorkQueue() {
            return this.workQueue;
    }

    private void clearWorkQueue(String reason) {
            // Only a clear that removed entries is logged, with the reason naming the caller.
            int cleared = this.workQueue.size();
            this.workQueue.clear();
            if (cleared > 0 && this.level() instanceof ServerLevel sl) {
                    WorkQueueLog.logClear(sl.getGameTime(), this, reason, cleared);
            }
    }

    public void startWorkMode(WorkMode mode, @Nullable Block targetBlock) {
            // Starts a generic job and drops any search or mining lists. Procurement, craft order,
            // return-and-stow and the forced chunk are left as they are.
            this.workMode = mode;
            this.targetBlock = targetBlock;
            this.itemSearchTargets = List.of();
            this.miningTargets = List.of();
            clearWorkQueue("start-work-mode");
            this.setOrderedToSit(false);
            this.clearRetreatRequest();
    }

    public void startItemSearchWork(List<ItemSearchEntry> targets) {
            this.workMode = WorkMode.ITEM_SEARCH;
            this.targetBlock = null;
            // Copies the list, and resets the observed counts so the first poll only seeds them.
            this.itemSearchTargets = List.copyOf(targets);
            this.searchSeenCounts = null;
            this.miningTargets = List.of();
            clearWorkQueue("start-item-search");
            this.setOrderedToSit(false);
            this.clearRetreatRequest();
    }

    public void startMiningWork(List<MiningTargetEntry> targets) {
            this.workMode = WorkMode.MINING;
            this.targetBlock = null;
            this.itemSearchTargets = List.of();
            this.miningTargets = List.copyOf(targets);
            // A new mining job always starts its per-block progress from zero.
            this.miningProgress.clear();
            clearWorkQueue("start-mining");
            this.setOrderedToSit(false);
            this.clearRetreatRequest();
    }

    @Nullable
    public BlockState getPendingToolBlockState() {
            return this.pendingToolBlockState;
    }

    public void setPendingToolBlockState(BlockState state) {
            this.pendingToolBlockState = state;
    }

    public void clearPendingToolBlockState() {
            this.pendingToolBlockState = null;
    }

    @Nullable
    public BlockPos getWorkResumeAnchor() {
            return this.workResumeAnchor;
    }

    public void clearWorkResumeAnchor() {
            this.workResumeAnchor = null;
    }

    public boolean isProcurementActive() {
            return this.procurementActive;
    }

    /** 調達を開始し、現在位置を作業再開地点として記録する。 */
    public void beginProcurement() {
            this.procurementActive = true;
            // Marks where the job was interrupted, for resuming after the tool is fetched.
            this.workResumeAnchor = this.blockPosition();
    }

    public void endProcurement() {
            this.procurementActive = false;
            // Leaves the resume anchor in place; clearWorkResumeAnchor removes it separately.
            this.pendingToolBlockState = null;
    }

    public boolean isReturnStowActive() {
            return this.returnStowActive;
    }

    /** 作業を終える。EXPLORERは拠点へ戻って収納し、それ以外はオーナーの元へ戻る。 */
    public void finishExplorerWorkWithStow() {
            // Ignored while a trip is already under way. Roles other than EXPLORER stop working
            // and go back to the owner. An EXPLORER keeps its work mode but drops every target and
            // the queue, so only the return-and-stow work is left.
            if (this.returnStowActive) return;
            if (this.role != CompanionRole.EXPLORER) {
                    sendOwnerChat("[コンパニオン] あなたの元へ戻ります");
                    this.stopWorkMode();
                    return;
            }
            sendOwnerChat("[コンパニオン] 拠点へ戻ります");
            this.returnStowActive = true;
            this.itemSearchTargets = List.of();
            this.miningTargets = List.of();
            this.targetBlock = null;
            this.workResumeAnchor = null;
            clearWorkQueue("begin-return-stow");
    }

    public void finishReturnStow() {
            this.returnStowActive = false;
            this.stopWorkMode();
    }

    /** チャットの発言者タグ(名前があれば名前、無ければ「コンパニオン」)。 */
    public String chatTag() {
            // Uses the custom name when one is set, and the generic companion label otherwise.
            Component name = this.getCustomName();
            return "[" + (name != null ? name.getString() : "コンパニオン") + "] ";
    }

    /** 固定タグ付きのメッセージを、このコンパニオンの名前タグ付きに置き換える。 */
    public Component ownerChatComponent(String message) {
            // A message that starts with the fixed tag has it swapped for this companion's own
            // tag. Any other message just gets the tag prepended.
            String body = message.startsWith(FIXED_CHAT_TAG)
                            ? message.substring(FIXED_CHAT_TAG.length()) : message;
            return Component.literal(chatTag() + body);
    }

    public Component ownerChatComponent(Component message) {
            return Component.literal(chatTag()).append(message);
    }

    public void sendOwnerChat(String message) {
            // Sent only when the owner is an online server player; otherwise the message is
            // dropped.
            if (this.getOwner() instanceof ServerPlayer sp) {
                    sp.sendSystemMessage(ownerChatComponent(message));
            }
    }

    public void beginCraftOrder(Item item, int count, String label) {
            // A count below 1 is raised to 1, and the produced count restarts at zero.
            this.craftOrder = new CraftOrder(item, Math.max(1, count), label);
            this.craftProduced = 0;
            this.setOrderedToSit(false);
            this.clearRetreatRequest();
    }

    @Nullable
    public CraftOrder getCraftOrder() {
            return this.craftOrder;
    }

    public int getCraftProduced() {
            return this.craftProduced;
    }

    public void setCraftProduced(int produced) {
            this.craftProduced = produced;
    }

    public boolean isCraftOrderActive() {
            return this.craftOrder != null;
    }

    public void clearCraftOrder() {
            this.craftOrder = null;
    }

    public void stopWorkMode() {
            // Resets every job field, including procurement, return-and-stow, craft order, queue
            // and range display, and releases the forced chunk. Mining progress and the base-work
            // switch are kept.
            this.workMode = WorkMode.NONE;
            this.targetBlock = null;
            this.itemSearchTargets = List.of();
            this.miningTargets = List.of();
            this.procurementActive = false;
            this.returnStowActive = false;
            this.pendingToolBlockState = null;
            this.workResumeAnchor = null;
            this.craftOrder = null;
            clearWorkQueue("stop-work-mode");
            this.visualizeStorageRange = false;
            releaseForcedChunk();
    }

    public int getStorageRadius() {
            return this.storageRadius;
    }

    public void setStorageRadius(int radius) {
            // Clamped to 1..24, so 0 becomes 1 and 30 becomes 24.
            this.storageRadius = Math.max(1, Math.min(MAX_STORAGE_RADIUS, radius));
    }

    public boolean isVisualizeStorageRange() {
            return this.visualizeStorageRange;
    }

    public void setVisualizeStorageRange(boolean visualize) {
            this.visualizeStorageRange = visualize;
    }

    public boolean isTeleportFollowEnabled() {
            return this.teleportFollowEnabled;
    }

    public void setTeleportFollowEnabled(boolean enabled) {
            this.teleportFollowEnabled = enabled;
    }

    public void setFollowTerrainShapingActive(boolean active) {
            this.followTerrainShapingActive = active;
    }

    public void setPlannedDescentActive(boolean active) {
            this.plannedDescentActive = active;
    }

    /** 計画的下降中は落下ダメージを受けない。 */
    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
            // While a planned descent is active, landing never causes damage and the fall is
            // reported as harmless.
            if (this.plannedDescentActive) {
                    return false;
            }
            return super.causeFallDamage(fallDistance, multiplier, source);
    }

    /** 被弾処理。BASEの交戦時刻を更新し、飢餓以外のダメージで疲労を加算する。 */
    @Override
    public boolean hurt(DamageSource source, float amount) {
            boolean wasHit;
            // With shield debugging on, the invulnerability timer and last damage are captured
            // before the hit so the log can show why a hit was or was not taken.
            if (com.garnetec.aicompanion.entity.ai.debug.ShieldDebugLog.ENABLED) {
                    long tick = this.level().getGameTime();
                    LivingEntity attacker = source.getEntity() instanceof LivingEntity le ? le : null;
                    int invulBefore = this.invulnerableTime;
                    float lastHurtBefore = this.lastHurt;
                    wasHit = super.hurt(source, amount);
                    com.garnetec.aicompanion.entity.ai.debug.ShieldDebugLog.logHurtCall(tick, this, attacker, amount, invulBefore, lastHurtBefore, wasHit);
            } else {
                    wasHit = super.hurt(source, amount);
            }
            // BASEは生き物から攻撃されたら交戦時刻を更新する。
            if (wasHit && this.role == CompanionRole.BASE && source.getEntity() instanceof LivingEntity) {
                    this.baseCombatEngagedTick = this.tickCount;
            }
            // Starvation damage adds no exhaustion, so starving does not drain hunger further.
            if (wasHit && !this.level().isClientSide && !source.is(net.minecraft.world.damagesource.DamageTypes.STARVE)) {
                    addHungerExhaustionInternal(EXHAUSTION_DAMAGE);
            }
            return wasHit;
    }

    /** 盾で防いだ攻撃では被ダメージ音を鳴らさない。 */
    @Override
    protected void playHurtSound(DamageSource source) {
            // Attacks stopped by the shield are silent; all others play the normal hurt sound.
            if (this.isDamageSourceBlocked(source)) return;
            super.playHurtSound(source);
    }

    public boolean isBreakingGoalBlock() { return this.breakingGoalBlock; }

    /** 作業中とテレポート追従が無効な時は、オーナーの元へテレポートしない。 */
    @Override
    public boolean shouldTryTeleportToOwner() {
            // Teleporting to the owner requires teleport-follow to be on and no job running, on
            // top of the vanilla conditions.
            return !this.isWorkModeActive() && this.teleportFollowEnabled && super.shouldTryTeleportToOwner();
    }

    /** 疾走するかを決める。地形整形中・お座り中・跳躍中は疾走しない。疾走を始めたら俊敏のポーションを試す。 */
    private void updateDashState() {
            // Sprinting is forced off while shaping terrain, sitting, or during a combat jump. The
            // jump case also matters for crits, which sprinting rules out.
            if (this.followTerrainShapingActive || this.isOrderedToSit()) {
                    if (this.isSprinting()) this.setSprinting(false);
                    return;
            }
            if (this.combatJumpActive) {
                    if (this.isSprinting()) this.setSprinting(false);
                    return;
            }
            // The mob sprints when lagging behind the owner or a work target, chasing a live
            // target, below the flee ratio, or in water.
            boolean shouldSprint = this.isFollowLagging()
                    || this.isWorkApproachLagging()
                    || this.isPursuingCombatTarget()
                    || this.getHealthRatio() < FLEE_HEALTH_RATIO
                    || this.isInWater();
            // Changed only on a transition, so the speed potion is tried once each time sprinting
            // starts, not every tick.
            if (shouldSprint != this.isSprinting()) {
                    this.setSprinting(shouldSprint);
                    if (shouldSprint) this.tryAutoUseSpeedPotion();
            }
    }

    /** 作業中でなく、オーナーから離れすぎているか。 */
    private boolean isFollowLagging() {
            LivingEntity owner = this.getOwner();
            // Following counts as lagging beyond 7 blocks, and never while working.
            return owner != null && !this.isWorkModeActive() && this.distanceToSqr(owner) > DASH_FOLLOW_LAG_DISTANCE_SQ;
    }

    /** 作業中で、作業対象から離れすぎているか。 */
    private boolean isWorkApproachLagging() {
            // The distance comes from the work goals through setWorkApproachDistanceSq and keeps
            // its last value until they set it again.
            return this.isWorkModeActive()
                            && this.workApproachDistanceSq > DASH_WORK_APPROACH_DISTANCE_SQ;
    }
    private double workApproachDistanceSq = 0.0;

    private boolean isPursuingCombatTarget() {
            LivingEntity target = this.getTarget();
            return target != null && target.isAlive();
    }

    public void setBreakingGoalBlock(boolean breaking) { this.breakingGoalBlock = breaking; }
    public void setWorkApproachDistanceSq(double distSq) { this.workApproachDistanceSq = distSq; }

    public boolean isWorkModeActive() { return this.workMode != WorkMode.NONE; }

    /** 作業中は現在いるチャンクを強制ロードし、移動したら付け替える。作業外では解放する。 */
    private void updateWorkModeChunkTicket() {
            // One chunk at a time is kept loaded during work. After moving into another chunk, the
            // old ticket is released before the new chunk is forced. When idle, the ticket is
            // released.
            if (!(this.level() instanceof ServerLevel sl)) return;
            if (!this.isWorkModeActive()) {
                    releaseForcedChunk();
                    return;
            }
            ChunkPos current = new ChunkPos(this.blockPosition());
            if (current.equals(this.forcedChunkPos)) return;
            if (this.forcedChunkPos != null) {
                    CompanionChunkLoader.releaseChunk(sl, this, this.forcedChunkPos);
            }
            CompanionChunkLoader.forceChunk(sl, this, current);
            this.forcedChunkPos = current;
    }

    private void releaseForcedChunk() {
            // Safe to call with no ticket; it only clears the remembered position then.
            if (this.forcedChunkPos != null && this.level() instanceof ServerLevel sl) {
                    CompanionChunkLoader.releaseChunk(sl, this, this.forcedChunkPos);
            }
            this.forcedChunkPos = null;
    }

    /**
     * 除去時に強制ロードを解放し、名簿を更新する。
     * 死亡/明示的な削除なら名簿から外し、それ以外(アンロード等)はスナップショットを更新する。
     */
    @Override
    public void remove(Entity.RemovalReason reason) {
            // The forced chunk is always released on the server. A companion that is killed or
            // discarded leaves the roster, while any other removal, such as unloading, stores a
            // fresh snapshot so it keeps counting toward the owner's limit.
            if (!this.level().isClientSide) {
                    releaseForcedChunk();
                    if (this.isTame() && this.getOwnerUUID() != null && this.level() instanceof ServerLevel sl) {
                            CompanionRosterSavedData roster = CompanionRosterSavedData.get(sl);
                            if (reason == Entity.RemovalReason.KILLED || reason == Entity.RemovalReason.DISCARDED) {
                                    roster.remove(this.getOwnerUUID(), this.getUUID());
                            } else {
                                    roster.upsert(this.getOwnerUUID(), CompanionRosterSavedData.Snapshot.fromEntity(this));
                            }
                    }
            }
            super.remove(reason);
    }

}
