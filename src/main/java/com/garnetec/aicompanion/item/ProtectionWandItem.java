/*
 * Defines protection areas that belong to no companion. Each block click on the server toggles a
 * flag at one position through ProtectionAreaManager, which reports whether a flag was placed or
 * removed and whether an area was formed or cleared. That result is turned into a short message
 * for the player.
 */
package com.garnetec.aicompanion.item;

import com.garnetec.aicompanion.protection.ProtectionAreaManager;
import com.garnetec.aicompanion.protection.ProtectionAreaSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * 保護エリアを定義するワンド。コンパニオンへの紐付けは不要。
 * 右クリックした座標にフラグを設置/解除し、2点が揃うと
 * {@link ProtectionAreaSavedData}の保護エリアとして確定する。
 */
public class ProtectionWandItem extends Item {

    public ProtectionWandItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (!(level instanceof ServerLevel) || !(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.PASS;
        }

        // 通常クリックはクリック面の隣の座標、しゃがみ+クリックはクリックしたブロックそのものを指す。
        BlockPos targetPos = player.isShiftKeyDown()
                ? context.getClickedPos()
                : context.getClickedPos().relative(context.getClickedFace());

        // Placing, removing and confirming all happen inside toggleFlag. This item only passes the
        // position and reports the outcome.
        ProtectionAreaSavedData.ToggleResult result = ProtectionAreaManager.toggleFlag(player, targetPos);
        player.displayClientMessage(Component.literal("[保護エリア] " + describe(result)), true);
        return InteractionResult.SUCCESS;
    }

    private static String describe(ProtectionAreaSavedData.ToggleResult result) {
        // A switch expression over the enum with no default must cover every constant, so adding a
        // result kind will not compile until a message is added here.
        return switch (result) {
            case PLACED_PENDING -> "フラグを設置しました(あと1点でエリア確定)";
            case PLACED_CONFIRMED -> "フラグを設置し、保護エリアが確定しました";
            case REMOVED_PENDING -> "フラグを解除しました";
            case REMOVED_AREA -> "保護エリアを解除しました";
        };
    }
}
