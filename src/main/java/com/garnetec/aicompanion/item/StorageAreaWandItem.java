/*
 * Sets a bound companion's storage area through the base two-click flow, with binding inherited
 * from the base class. Unlike the organize wand, a crouched click has no separate action; it only
 * changes the target from the block beside the clicked face to the clicked block itself. All
 * changes are made on the server, and once a companion is resolved the click is always consumed.
 */
package com.garnetec.aicompanion.item;

import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.RectArea;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * 収納先エリアをコンパニオンごとに設定するワンド。
 * しゃがみ+右クリックでコンパニオンへ紐付ける(所有者本人のみ)。
 * その後、右クリックで矩形の点を設定する(2回目で確定)。
 */
public class StorageAreaWandItem extends CompanionAreaSelectWandItem {

    public StorageAreaWandItem(Properties properties) {
        super(properties);
    }

    /**
     * In NeoForge this hook runs before the clicked block's own use handling, so a click on a
     * container sets a corner instead of opening it.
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
        // The reason has already been shown by resolveBoundCompanion. SUCCESS still consumes the
        // click.
        if (companion == null) {
            return InteractionResult.SUCCESS;
        }

        // しゃがみ時はクリックしたブロックそのもの、通常時はクリック面の隣の座標を指す。
        BlockPos targetPos = player.isShiftKeyDown()
                ? context.getClickedPos()
                : context.getClickedPos().relative(context.getClickedFace());
        // A click on a corner of the current storage area clears it. Otherwise the click sets the
        // first corner or completes the rectangle.
        handleAreaClick(player, stack, context.getHand(), companion, targetPos);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected @Nullable RectArea getArea(CompanionEntity companion) {
        return companion.getStorageArea();
    }

    @Override
    protected void applyArea(CompanionEntity companion, ServerPlayer requester, @Nullable RectArea area) {
        // A null area clears the companion's storage area. The requester is passed along with the
        // change.
        companion.setStorageArea(requester, area);
    }

    @Override
    protected String getAreaLabel() {
        return "収納先エリア";
    }
}
