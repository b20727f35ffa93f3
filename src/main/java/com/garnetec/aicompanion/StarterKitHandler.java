/*
 * Gives each player the four wand and manager tools once, on their first server login, and records
 * this as a boolean in the player's persistent data under the "PlayerPersisted" compound. An item
 * that does not fit in the inventory is dropped at the player instead.
 */
package com.garnetec.aicompanion;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * 首次登入起始工具组合物给予。每个玩家只发放一次。
 */
@EventBusSubscriber(modid = AICompanionMod.MOD_ID)
public final class StarterKitHandler {

    /**
     * If this key changes, every player who already got the kit will receive it again.
     */
    private static final String GIFTED_KEY = "aicompanion_starter_kit_gifted";

    private StarterKitHandler() {}

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled, so the kit is granted and recorded where the data
        // is saved.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // When the key is missing, getCompound returns a new empty tag that is not attached to the
        // persistent data.
        CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        if (persisted.getBoolean(GIFTED_KEY)) {
            return;
        }
        persisted.putBoolean(GIFTED_KEY, true);
        // This put is needed on a first login: without it the flag would sit in the detached tag
        // and be lost.
        player.getPersistentData().put("PlayerPersisted", persisted);

        giveOrDrop(player, new ItemStack(AICompanionMod.COMPANION_MANAGER.get()));
        giveOrDrop(player, new ItemStack(AICompanionMod.PROTECTION_WAND.get()));
        giveOrDrop(player, new ItemStack(AICompanionMod.STORAGE_AREA_WAND.get()));
        giveOrDrop(player, new ItemStack(AICompanionMod.ORGANIZE_AREA_WAND.get()));

        player.displayClientMessage(Component.translatable("aicompanion.starter_kit.granted"), false);
    }

    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        // Inventory.add shrinks the stack by the amount it stored and returns false if anything is
        // left, so drop receives only the leftover.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }
}
