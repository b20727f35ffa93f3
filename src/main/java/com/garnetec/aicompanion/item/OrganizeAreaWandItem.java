/*
 * Edits a bound companion's organize settings from block clicks made on the server. After the
 * bound companion is resolved, a crouched click on a block that exposes an item handler toggles
 * that block as the companion's source chest. A plain click passes the position beside the clicked
 * face into the base two-click area flow, which sets or clears the organize area. Binding itself
 * is inherited from the base class.
 */
package com.garnetec.aicompanion.item;

import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.RectArea;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;

/**
 * 整理作業をしてよい地理的な範囲をコンパニオンごとに設定するワンド。
 * しゃがみ+右クリックでコンパニオンへ紐付ける(所有者本人のみ)。
 * その後、通常の右クリックで矩形の点をクリック面から算出して設定し(2回目で確定)、
 * しゃがみ+右クリックで収納ブロックをクリックすると、そのブロックを入り口チェストとして指定する。
 */
public class OrganizeAreaWandItem extends CompanionAreaSelectWandItem {

    public OrganizeAreaWandItem(Properties properties) {
        super(properties);
    }

    /**
     * In NeoForge this hook runs before the clicked block's own use handling, so returning SUCCESS
     * keeps the block, such as a chest, from reacting to the click.
     */
    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Level level = context.getLevel();
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (!(level instanceof ServerLevel) || !(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.PASS;
        }

        CompanionEntity companion = resolveBoundCompanion(player, stack);
        // resolveBoundCompanion has already told the player why. Returning SUCCESS still consumes
        // the click.
        if (companion == null) {
            return InteractionResult.SUCCESS;
        }

        // A crouched click works on the clicked block itself, because the chest is the block that
        // was clicked.
        if (player.isShiftKeyDown()) {
            handleSourceChestClick((ServerLevel) level, player, companion, context.getClickedPos());
            return InteractionResult.SUCCESS;
        }

        // A plain click targets the block beside the clicked face. Clicking the top face of
        // (10,63,5) gives (10,64,5).
        BlockPos targetPos = context.getClickedPos().relative(context.getClickedFace());
        handleAreaClick(player, stack, context.getHand(), companion, targetPos);
        return InteractionResult.SUCCESS;
    }

    /**
     * クリックした収納ブロックを、コンパニオンの入り口チェストとして指定・解除する。
     * 同じ座標を再度クリックすれば指定を解除する(単一指定なので「解除してからクリック」する必要はない)。
     */
    private void handleSourceChestClick(ServerLevel level, ServerPlayer player, CompanionEntity companion, BlockPos clicked) {
        // Only blocks that expose an item handler, looked up with a null side, are accepted as a
        // chest. Anything else just shows a hint.
        if (level.getCapability(Capabilities.ItemHandler.BLOCK, clicked, null) == null) {
            player.displayClientMessage(
                    Component.literal("[" + getAreaLabel() + "] しゃがみ+右クリックはチェスト等の収納ブロックを狙ってください"), true);
            return;
        }
        // Stores an immutable copy, so the saved position cannot change if the context's position
        // object is reused.
        BlockPos target = clicked.immutable();
        BlockPos current = companion.getOrganizeSourceChestPos();
        // Only one chest is held at a time. Clicking the current chest clears it, and clicking any
        // other chest replaces it. When no chest is set, current is null and the equals check is
        // false.
        if (target.equals(current)) {
            companion.setOrganizeSourceChestPos(player, null);
            player.displayClientMessage(
                    Component.literal("[" + getAreaLabel() + "] 入り口チェストの指定を解除しました"), true);
        } else {
            companion.setOrganizeSourceChestPos(player, target);
            player.displayClientMessage(
                    Component.literal("[" + getAreaLabel() + "] " + companion.getDisplayName().getString() + " の入り口チェストを設定しました"), true);
        }
    }

    @Override
    protected @Nullable RectArea getArea(CompanionEntity companion) {
        return companion.getOrganizeArea();
    }

    @Override
    protected void applyArea(CompanionEntity companion, ServerPlayer requester, @Nullable RectArea area) {
        companion.setOrganizeArea(requester, area);
    }

    @Override
    protected String getAreaLabel() {
        return "整理先エリア";
    }
}
