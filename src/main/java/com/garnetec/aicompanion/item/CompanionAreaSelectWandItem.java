/*
 * Lets a player bind a wand to one of their own companions by crouching and right-clicking it,
 * then set a rectangular area for that companion with two block clicks. The bound companion's UUID
 * and the pending first corner are kept in the stack's custom data. readTag returns a copy, so
 * every change is written back with writeTag and the stack is put back into the hand. Subclasses
 * call resolveBoundCompanion and then handleAreaClick from their own block-use handler. They
 * choose which companion area is read and written through getArea and applyArea, and they supply
 * the label shown at the start of every message.
 */
package com.garnetec.aicompanion.item;

import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.RectArea;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * しゃがみ+右クリックで特定のコンパニオンに紐付け、通常の右クリックで矩形エリアの
 * 2点をブロック面指定で設定する、「コンパニオンに紐付くエリア設定」ワンドの共通基底。
 *
 * このパターン({@code しゃがみ+右クリックで紐付け→通常右クリックで1点目→もう一度で2点目確定})は
 * 整理範囲設定ワンドと収納先エリア設定ワンドの双方に同じロジックで適用されるため、
 * ここに集約してサブクラスからは「どのエリア種別(整理範囲 or 収納先エリア)を対象にするか」を
 * {@link #getArea}/{@link #applyArea}の実装だけ差し替える形にしている。
 */
public abstract class CompanionAreaSelectWandItem extends Item {

    /**
     * These keys hold the bound companion's UUID and the pending corner, stored as an x, y, z int
     * array.
     */
    private static final String TAG_BOUND_COMPANION = "BoundCompanion";
    private static final String TAG_PENDING_POS = "PendingPos";

    protected CompanionAreaSelectWandItem(Properties properties) {
        super(properties);
    }

    /**
     * しゃがみ+右クリックでの紐付け。所有者本人のコンパニオンに対してのみ有効。
     */
    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Binding happens only on the server. The client reports success without touching the
        // stack.
        if (player.level().isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // A click without crouching, or from a player who is not a server player, returns PASS and
        // binds nothing.
        if (!player.isShiftKeyDown() || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        // Only a companion owned by the clicking player can be bound. Any other entity returns
        // PASS.
        if (!(target instanceof CompanionEntity companion) || !companion.isOwnedBy(serverPlayer)) {
            return InteractionResult.PASS;
        }

        CompoundTag tag = readTag(stack);
        tag.putUUID(TAG_BOUND_COMPANION, companion.getUUID());
        tag.remove(TAG_PENDING_POS); // 紐付け対象を変えたら進行中の1点目は破棄する
        writeTag(stack, tag);
        // Puts the modified stack back into the same hand after its custom data has been replaced.
        serverPlayer.setItemInHand(hand, stack);
        serverPlayer.displayClientMessage(
                Component.literal("[" + getAreaLabel() + "] " + companion.getDisplayName().getString() + " に紐付けました"), true);
        return InteractionResult.SUCCESS;
    }

    /**
     * 紐付け先コンパニオンのUUIDをアイテムのカスタムデータ(NBT)から読む。未紐付けならnull。
     */
    protected static @Nullable UUID getBoundCompanion(ItemStack stack) {
        CompoundTag tag = readTag(stack);
        return tag.hasUUID(TAG_BOUND_COMPANION) ? tag.getUUID(TAG_BOUND_COMPANION) : null;
    }

    /** {@link #getBoundCompanion}の公開版。 */
    public static @Nullable UUID getBoundCompanionId(ItemStack stack) {
        return getBoundCompanion(stack);
    }

    public static @Nullable BlockPos getPendingPos(ItemStack stack) {
        CompoundTag tag = readTag(stack);
        // The pending corner is written with NbtUtils.writeBlockPos in handleAreaClick and read
        // back here as its three int components.
        return tag.contains(TAG_PENDING_POS) ? readBlockPos(tag, TAG_PENDING_POS) : null;
    }

    /** 紐付け済みのコンパニオンを所有者配下から解決する。見つからなければnullを返しメッセージを出す。 */
    protected @Nullable CompanionEntity resolveBoundCompanion(ServerPlayer player, ItemStack stack) {
        UUID companionUuid = getBoundCompanion(stack);
        if (companionUuid == null) {
            player.displayClientMessage(
                    Component.literal("[" + getAreaLabel() + "] 先にしゃがみ+右クリックでコンパニオンを選択してください"), true);
            return null;
        }
        // If the lookup fails, the stored binding is left in place, so a later click can succeed
        // once the companion is found.
        CompanionEntity companion = CompanionEntity.findOwnedByUuid(player, companionUuid);
        if (companion == null) {
            player.displayClientMessage(Component.literal("[" + getAreaLabel() + "] 紐付け先のコンパニオンが見つかりません(遠すぎるか読み込まれていません)"), true);
            return null;
        }
        return companion;
    }

    /**
     * 既存エリアの隅({@link RectArea#matchesCorner})をクリックするとエリア全体を解除する。
     * それ以外では1回目で1点目を保存し、2回目で矩形を確定する。1点目と同じ座標を再度クリックすると1点目を解除する。
     */
    protected void handleAreaClick(ServerPlayer player, ItemStack stack, InteractionHand hand,
                                   CompanionEntity companion, BlockPos targetPos) {
        // Clicking a corner of the existing area clears the whole area. This check comes before
        // the pending-point logic, and it also drops any half-set first corner.
        RectArea existing = getArea(companion);
        if (existing != null && existing.matchesCorner(targetPos)) {
            applyArea(companion, player, null);
            clearPending(stack);
            player.setItemInHand(hand, stack);
            player.displayClientMessage(
                    Component.literal("[" + getAreaLabel() + "] エリアを解除しました"), true);
            return;
        }

        CompoundTag tag = readTag(stack);
        // First click: no corner is pending yet, so this position is stored and nothing is applied
        // to the companion.
        if (!tag.contains(TAG_PENDING_POS)) {
            tag.put(TAG_PENDING_POS, NbtUtils.writeBlockPos(targetPos));
            writeTag(stack, tag);
            player.setItemInHand(hand, stack);
            player.displayClientMessage(
                    Component.literal("[" + getAreaLabel() + "] 1点目を設置しました(あと1点で確定) pos=" + targetPos.toShortString()), true);
            return;
        }

        // Second click: the pending corner is removed before either outcome below, so the next
        // click always starts a new pair.
        BlockPos first = readBlockPos(tag, TAG_PENDING_POS);
        // 保留中の1点目はここで消費する
        tag.remove(TAG_PENDING_POS);
        writeTag(stack, tag);
        player.setItemInHand(hand, stack);

        // Clicking the same position twice cancels it. For example, a first corner at (1,64,1)
        // followed by a click at (1,64,1) clears it. A click at (5,64,3) instead sets the area
        // from (1,64,1) to (5,64,3).
        if (first.equals(targetPos)) {
            player.displayClientMessage(Component.literal("[" + getAreaLabel() + "] 1点目を解除しました"), true);
            return;
        }
        applyArea(companion, player, new RectArea(first, targetPos));
        player.displayClientMessage(
                Component.literal("[" + getAreaLabel() + "] " + companion.getDisplayName().getString() + " のエリアを確定しました"
                        + " start=" + first.toShortString() + " end=" + targetPos.toShortString()), true);
    }

    /**
     * Returns null when the companion has no area of this kind. In that case the corner-clear
     * check in handleAreaClick is skipped.
     */
    protected abstract @Nullable RectArea getArea(CompanionEntity companion);

    /**
     * Passing null clears the area, which handleAreaClick does on a corner click.
     */
    protected abstract void applyArea(CompanionEntity companion, ServerPlayer requester, @Nullable RectArea area);

    protected abstract String getAreaLabel();

    private static void clearPending(ItemStack stack) {
        CompoundTag tag = readTag(stack);
        tag.remove(TAG_PENDING_POS);
        writeTag(stack, tag);
    }

    protected static CompoundTag readTag(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Returns an empty tag when the stack has no custom data, so readers see "unbound, nothing
        // pending".
        return data != null ? data.copyTag() : new CompoundTag();
    }

    protected static void writeTag(ItemStack stack, CompoundTag tag) {
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    private static BlockPos readBlockPos(CompoundTag parent, String key) {
        // Callers check the key with contains before calling this, because a missing key yields an
        // empty array.
        int[] arr = parent.getIntArray(key);
        return new BlockPos(arr[0], arr[1], arr[2]);
    }
}
