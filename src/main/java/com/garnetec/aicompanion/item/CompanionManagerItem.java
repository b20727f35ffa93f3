/*
 * Item that opens the companion manager screen when used. The screen is opened only on the client
 * side, and the server side does nothing but report the use.
 */
package com.garnetec.aicompanion.item;

import com.garnetec.aicompanion.client.CompanionManagerScreenOpener;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * コンパニオン管理画面を開くアイテム。
 * 右クリックでクライアント側に {@code CompanionManagerScreen} を開く。
 * 画面は開いたときに自分で一覧を要求するので、サーバー側では何もしない。
 */
public class CompanionManagerItem extends Item {

    public CompanionManagerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide) {
            // 画面クラスはクライアント専用のクラス経由でのみ参照する(専用サーバーでは読み込まない)。
            CompanionManagerScreenOpener.open();
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server, and the held stack
        // is returned unchanged on both sides.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
