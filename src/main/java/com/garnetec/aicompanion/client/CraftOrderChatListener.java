package com.garnetec.aicompanion.client;

import com.garnetec.aicompanion.AICompanionMod;
import com.garnetec.aicompanion.network.CompanionListRequestPayload;
import com.garnetec.aicompanion.network.CompanionListResponsePayload;
import com.garnetec.aicompanion.network.CraftOrderPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side entry point for chat-command craft orders. Listens for the player's
 * own outgoing message ({@link ClientChatEvent}), parses a "&lt;NPC名&gt; &lt;item&gt;
 * &lt;数&gt;個 作成して" order against the companion roster this client last received,
 * cancels the message locally (a craft order is never broadcast as public chat),
 * and sends a {@link CraftOrderPayload} to the server.
 *
 * <p>Any non-matched message (plain chat, a name-only greeting, a verb-less
 * mention) is left untouched.
 *
 * <p>Also owns the periodic {@link CompanionListRequestPayload} keepalive that keeps
 * {@link CompanionListClientCache} fresh for this listener to read.
 */
@EventBusSubscriber(modid = "aicompanion", value = Dist.CLIENT)
public final class CraftOrderChatListener {

    /** Keepalive cadence for {@link #onClientTick}: ~5 seconds. */
    private static final int NAME_REFRESH_INTERVAL_TICKS = 100;
    /**
     * Item labels longer than this are cut to 64 chars before sending.
     */
    private static final int MAX_LABEL_LENGTH = 64;

    private static int tickCounter = 0;

    private CraftOrderChatListener() {}

    @SubscribeEvent
    public static void onClientChat(ClientChatEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) return;

        List<CraftOrderParser.Companion> companions = ownedCompanions();
        // With no named companion nothing can be addressed, so the message is never parsed and
        // goes out unchanged.
        if (companions.isEmpty()) return;

        CraftOrderParser.Result result = CraftOrderParser.parse(event.getMessage(), companions);
        switch (result.status()) {
            case PASS_THROUGH -> {
                // Ordinary chat -- leave the message untouched.
            }
            case REJECTED -> {
                event.setCanceled(true); // an order line is never broadcast as public chat
                // Shown only in this client's chat, not the action bar.
                player.displayClientMessage(rejectMessage(result), false);
            }
            case ACCEPTED -> {
                event.setCanceled(true); // an order line is never broadcast as public chat
                dispatchResolved(player, result);
            }
        }
    }

    /**
     * Periodic {@link CompanionListRequestPayload} keepalive, paused while a screen
     * is open and reset while not connected.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Resetting while disconnected means the first request after joining comes a full interval
        // later, not at once.
        if (minecraft.player == null || minecraft.getConnection() == null) {
            tickCounter = 0;
            return;
        }
        // An open screen pauses the count without resetting it, so counting resumes where it
        // stopped.
        if (minecraft.screen != null) return;

        tickCounter++;
        // 100 ticks at 20 ticks per second is about 5 seconds between requests.
        if (tickCounter < NAME_REFRESH_INTERVAL_TICKS) return;
        tickCounter = 0;

        PacketDistributor.sendToServer(new CompanionListRequestPayload());
    }

    private static void dispatchResolved(LocalPlayer player, CraftOrderParser.Result result) {
        // The chat line is already cancelled here. NOT_FOUND and AMBIGUOUS only inform the player,
        // and nothing is sent to the server.
        ItemNameResolver.Result resolved = ItemNameResolver.resolve(result.phrase());
        switch (resolved.kind()) {
            case NOT_FOUND -> player.displayClientMessage(
                    Component.translatable("aicompanion.craft_order.not_found", result.phrase()), false);
            case AMBIGUOUS -> player.displayClientMessage(
                    Component.translatable("aicompanion.craft_order.ambiguous",
                            result.phrase(), String.join(", ", resolved.candidates())), false);
            case RESOLVED -> {
                ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(resolved.item());
                String label = new ItemStack(resolved.item()).getHoverName().getString();
                if (label.length() > MAX_LABEL_LENGTH) label = label.substring(0, MAX_LABEL_LENGTH);
                PacketDistributor.sendToServer(new CraftOrderPayload(
                        result.targetId(), itemId, result.count(), label));
            }
        }
    }

    /**
     * The cached companions that carry a custom name. Companions still showing the
     * entity type's default name (or no name) are skipped, so only an explicitly
     * named companion can address a craft order.
     */
    private static List<CraftOrderParser.Companion> ownedCompanions() {
        // The localized entity-type name, as this client renders it. A companion renamed to
        // exactly this string is treated as unnamed.
        String defaultName = AICompanionMod.COMPANION.get().getDescription().getString();
        List<CraftOrderParser.Companion> out = new ArrayList<>();
        for (CompanionListResponsePayload.Summary summary : CompanionListClientCache.getCompanions()) {
            String name = summary.displayName();
            // Null, blank and default names are dropped, so they never take part in name matching.
            if (name != null && !name.isBlank() && !name.equals(defaultName)) {
                out.add(new CraftOrderParser.Companion(summary.id(), name));
            }
        }
        return out;
    }

    private static Component rejectMessage(CraftOrderParser.Result result) {
        return switch (result.reject()) {
            case NPC_NAME_AMBIGUOUS -> Component.translatable(
                    "aicompanion.craft_order.npc_ambiguous",
                    String.join(" / ", result.candidates()));
            case EMPTY_PHRASE -> Component.translatable("aicompanion.craft_order.empty_phrase");
        };
    }
}
