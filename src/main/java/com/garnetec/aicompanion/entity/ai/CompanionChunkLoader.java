package com.garnetec.aicompanion.entity.ai;

import com.garnetec.aicompanion.entity.CompanionEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.common.world.chunk.TicketHelper;

/**
 * companion の作業モード中の強制チャンクロード ticket を管理する。
 * 本クラスは validate callback と制御プリミティブだけを提供する。
 *
 * <p>validate: その UUID の entity が作業モード中の CompanionEntity 以外 → 全 ticket 削除。</p>
 */
public final class CompanionChunkLoader {

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("aicompanion", "companion_work_mode");

    /**
     * Set only in register, so register must run before forceChunk or releaseChunk. Until then
     * this is null.
     */
    private static TicketController controller;

    private CompanionChunkLoader() {}

    public static void register(RegisterTicketControllersEvent event) {
        controller = new TicketController(ID, CompanionChunkLoader::validateTickets);
        event.register(controller);
    }

    /** 指定 pos を UUID entity 紐付きで強制ロード。既に登録済みなら NeoForge 側が dedup する。 */
    public static void forceChunk(ServerLevel level, CompanionEntity companion, ChunkPos pos) {
        controller.forceChunk(level, companion, pos.x, pos.z, true, true);
    }

    /** ticket 解放。未登録 UUID / 未登録 chunk への呼び出しは無操作。 */
    public static void releaseChunk(ServerLevel level, CompanionEntity companion, ChunkPos pos) {
        // The ticking flag matches the one passed in forceChunk, so the same ticket is released.
        controller.forceChunk(level, companion, pos.x, pos.z, false, true);
    }

    /** UUID の所有者 entity が作業モード中の CompanionEntity でなければ ticket を全削除して自動解放。 */
    private static void validateTickets(ServerLevel level, TicketHelper helper) {
        // The keys are copied first because removeAllTickets changes the ticket map during the
        // loop.
        List<UUID> ids = List.copyOf(helper.getEntityTickets().keySet());
        for (UUID id : ids) {
            // An entity not loaded in this level comes back null, and its tickets are removed too.
            Entity entity = level.getEntity(id);
            if (entity instanceof CompanionEntity companion && companion.isWorkModeActive()) continue;
            helper.removeAllTickets(id);
        }
    }
}
