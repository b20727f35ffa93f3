// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode, written for this project (aicompanion); not Mojang's code.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The player's actions, done as the game does on input: the client half runs on the client level with the
 * LocalPlayer, then the server half runs for the server player (ServerPlayerGameMode / Player on the server).
 * Entities are shared with the server level, so entity interactions run only on the server side.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Right-click with the item in hand (Item.use on the client, then on the server). Returns the server's result. */
    public InteractionResult useItem(LocalPlayer player, InteractionHand hand) {
        minecraft.syncPlayer();
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.isEmpty()) {
            stack.use(minecraft.level, player, hand);
        }
        ServerPlayer server = minecraft.getServerPlayer();
        if (server == null) {
            return InteractionResult.PASS;
        }
        InteractionResult result = server.gameMode.useItem(server, server.level(), server.getItemInHand(hand), hand);
        minecraft.syncPlayer();
        return result;
    }

    /** Right-click on a block (Item.useOn on the client, then the server's useItemOn). Returns the server's result. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hitResult) {
        minecraft.syncPlayer();
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.isEmpty()) {
            stack.useOn(new UseOnContext(player, hand, hitResult));
        }
        ServerPlayer server = minecraft.getServerPlayer();
        if (server == null) {
            return InteractionResult.PASS;
        }
        InteractionResult result = server.gameMode.useItemOn(server, server.level(), server.getItemInHand(hand), hand, hitResult);
        minecraft.syncPlayer();
        return result;
    }

    /** Right-click on an entity (the server player's interactOn). */
    public InteractionResult interact(LocalPlayer player, Entity target, InteractionHand hand) {
        ServerPlayer server = minecraft.getServerPlayer();
        if (server == null) {
            return InteractionResult.PASS;
        }
        minecraft.syncPlayer();
        InteractionResult result = server.interactOn(target, hand);
        minecraft.syncPlayer();
        return result;
    }

    /** Left-click on an entity (the server player's attack). */
    public void attack(LocalPlayer player, Entity target) {
        ServerPlayer server = minecraft.getServerPlayer();
        if (server != null) {
            server.attack(target);
            minecraft.syncPlayer();
        }
    }
}
