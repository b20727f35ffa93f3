/*
 * Registers the mod's network payloads and, on the server, carries out the companion requests that
 * clients send. Each client-to-server handler moves its work onto the main thread and ignores
 * senders that are not server players. It then finds the target companion, either by network
 * entity id or by UUID among the sender's own companions, checks or clamps the payload values, and
 * calls CompanionEntity, the roster saved data or the fuel list saved data. The outcome is
 * reported in the action bar or in chat. The list request and fuel edits reply through
 * PacketDistributor, and the three server-to-client payloads are passed to ClientPacketHandler.
 */
package com.garnetec.aicompanion.network;

import com.garnetec.aicompanion.client.ClientPacketHandler;
import com.garnetec.aicompanion.command.CommandIntent;
import com.garnetec.aicompanion.command.CompanionCommandExecutor;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.CompanionRole;
import com.garnetec.aicompanion.entity.CompanionRosterSavedData;
import com.garnetec.aicompanion.entity.ItemSearchEntry;
import com.garnetec.aicompanion.entity.MiningTargetEntry;
import com.garnetec.aicompanion.entity.WorkMode;
import com.garnetec.aicompanion.entity.ai.debug.CraftOrderLog;
import com.garnetec.aicompanion.smelt.FuelListSavedData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The annotation makes NeoForge call the static register method below when payload handlers are
 * being registered, so no instance of this class is ever created.
 */
@EventBusSubscriber(modid = "aicompanion")
public final class NetworkHandler {

    /**
     * Compared against distanceToSqr, so the check uses the square of this value: 32 blocks
     * becomes 1024 squared blocks.
     */
    private static final double MAX_TARGET_DISTANCE = 32.0D;
    
    /**
     * Inflating the player's bounding box by this amount grows it 16 blocks on each side, so the
     * fallback search covers a box, not a sphere.
     */
    private static final double FALLBACK_SEARCH_RADIUS = 16.0D;

    /**
     * The class only holds static members.
     */
    private NetworkHandler() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload registered through this registrar carries version "1", which NeoForge
        // checks against the other side during connection negotiation.
        PayloadRegistrar registrar = event.registrar("1");

        // Each lambda calls the handle overload that matches the payload type, chosen at compile
        // time. Adding a payload needs both a registration here and a matching overload.
        registrar.playToServer(
                RadialCommandPayload.TYPE,
                RadialCommandPayload.STREAM_CODEC,
                (payload, context) -> handle(payload, context)
        );
        registrar.playToServer(
                RenameCompanionPayload.TYPE,
                RenameCompanionPayload.STREAM_CODEC,
                (payload, context) -> handle(payload, context)
        );
        // 行動ログの編集（選択削除 / 全クリア）
        registrar.playToServer(
                EditActivityLogPayload.TYPE,
                EditActivityLogPayload.STREAM_CODEC,
                (payload, context) -> handle(payload, context)
        );
        // コンパニオン一覧要求
        registrar.playToServer(
                CompanionListRequestPayload.TYPE,
                CompanionListRequestPayload.STREAM_CODEC,
                (payload, context) -> handle(payload, context)
        );
        // 一覧画面からの管理コマンド
        registrar.playToServer(
                CompanionManagementCommandPayload.TYPE,
                CompanionManagementCommandPayload.STREAM_CODEC,
                (payload, context) -> handle(payload, context)
        );
        // 一覧画面からの新規NPC追加
        registrar.playToServer(
                SpawnCompanionPayload.TYPE,
                SpawnCompanionPayload.STREAM_CODEC,
                (payload, context) -> handle(payload, context)
        );
        // 個別画面の作業モード開始（採掘/保管）
        registrar.playToServer(
                StartMiningWorkPayload.TYPE,
                StartMiningWorkPayload.STREAM_CODEC,
                (payload, context) -> handle(payload, context)
        );
        registrar.playToServer(
                StartStorageWorkPayload.TYPE,
                StartStorageWorkPayload.STREAM_CODEC,
                (payload, context) -> handle(payload, context)
        );
        registrar.playToServer(
                StartItemSearchWorkPayload.TYPE,
                StartItemSearchWorkPayload.STREAM_CODEC,
                (payload, context) -> handle(payload, context)
        );
        // スキン変更（OP権限の有無に関わらず受け付ける）
        registrar.playToServer(
                SetCompanionSkinPayload.TYPE,
                SetCompanionSkinPayload.STREAM_CODEC,
                (payload, context) -> handle(payload, context)
        );
        // 盾持ちNPCの退避閾値（HP保持率，0-100%）変更
        registrar.playToServer(
                SetShieldGuardRatioPayload.TYPE,
                SetShieldGuardRatioPayload.STREAM_CODEC,
                (payload, context) -> handle(payload, context)
        );
        // 工作発注
        registrar.playToServer(
                CraftOrderPayload.TYPE,
                CraftOrderPayload.STREAM_CODEC,
                (payload, context) -> handle(payload, context)
        );
        // 燃料リストの編集（権限不要）
        registrar.playToServer(
                EditFuelListPayload.TYPE,
                EditFuelListPayload.STREAM_CODEC,
                (payload, context) -> handle(payload, context)
        );

        // These handlers run on the client. The server only sends these payloads and never handles
        // them itself.
        registrar.playToClient(
                CompanionListResponsePayload.TYPE,
                CompanionListResponsePayload.STREAM_CODEC,
                (payload, context) -> ClientPacketHandler.handle(payload, context)
        );
        // 保護エリアをクライアントへ同期
        registrar.playToClient(
                ProtectionAreaSyncPayload.TYPE,
                ProtectionAreaSyncPayload.STREAM_CODEC,
                (payload, context) -> ClientPacketHandler.handle(payload, context)
        );
        // 燃料リストのクライアント同期（サーバー→クライアント）
        registrar.playToClient(
                FuelListSyncPayload.TYPE,
                FuelListSyncPayload.STREAM_CODEC,
                (payload, context) -> ClientPacketHandler.handle(payload, context)
        );
    }

    private static void handle(RadialCommandPayload payload, IPayloadContext context) {
        // enqueueWork defers the body to the main game thread, so entity and saved-data access
        // does not happen on the network thread.
        context.enqueueWork(() -> {
            Player player = context.player();
            // A context without a ServerPlayer is dropped silently. The same guard opens every
            // handler.
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }

            // A negative entity id skips the direct lookup, so the nearest owned companion is
            // chosen instead. See resolveTarget.
            CompanionEntity target = resolveTarget(serverPlayer, payload.targetEntityId());
            if (target == null) {
                serverPlayer.displayClientMessage(
                        Component.literal("[コンパニオン] 指示できるコンパニオンが見つかりません"),
                        true
                );
                return;
            }

            // The executor returns a plain feedback string, which ownerChatComponent wraps.
            // Passing true to displayClientMessage shows it in the action bar rather than in chat.
            String feedback = CompanionCommandExecutor.execute(target, serverPlayer, payload.intent());
            serverPlayer.displayClientMessage(target.ownerChatComponent(feedback), true);
        });
    }

    private static void handle(RenameCompanionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }

            // If no target is found, the rename is dropped without any message to the player,
            // unlike the other handlers.
            CompanionEntity target = resolveTarget(serverPlayer, payload.targetEntityId());
            if (target == null) {
                return;
            }

            target.applyRename(serverPlayer, payload.newName());
        });
    }

    private static void handle(CompanionListRequestPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }
            // The sender's UUID is the roster key, so each player sees only the companions stored
            // under their own id.
            UUID ownerId = serverPlayer.getUUID();
            CompanionRosterSavedData roster = CompanionRosterSavedData.get(serverPlayer.server);

            // 現存する自分のNPCをその場でスナップショット化して名簿を更新し、
            // 名簿（= これまで雇ったNPC全員）を一覧に載せる。
            List<CompanionEntity> live = CompanionEntity.findOwnedTamedAllLevels(serverPlayer);
            // 雇った順（tameOrder）で並べるため、ソートキーを併走させる
            Map<UUID, Object[]> entries = new LinkedHashMap<>();
            // Each loaded companion is snapshotted and upserted before the list is built. This
            // keeps the stored roster current and lets its entries for these companions be skipped
            // below.
            for (CompanionEntity companion : live) {
                CompanionRosterSavedData.Snapshot snapshot = CompanionRosterSavedData.Snapshot.fromEntity(companion);
                roster.upsert(ownerId, snapshot);
                // Each value is a pair: index 0 holds the tame order as the sort key, and index 1
                // holds the Summary to send. Keying by UUID lets the second loop find companions
                // that were already added.
                entries.put(companion.getUUID(), new Object[]{
                        snapshot.tameOrder(),
                        CompanionSummaryFactory.fromLive(snapshot, companion)
                });
            }
            // 名簿に残っているが今は存在しないNPC（未ロード）を追加
            for (CompanionRosterSavedData.Snapshot snapshot : roster.snapshotsFor(ownerId)) {
                // Roster-only companions are not loaded, so their summary comes from the stored
                // snapshot with an unknown display state, stamped with the overworld game time.
                if (!entries.containsKey(snapshot.id())) {
                    entries.put(snapshot.id(), new Object[]{
                            snapshot.tameOrder(),
                            CompanionSummaryFactory.fromSnapshot(snapshot, false, CompanionListResponsePayload.Flags.DISPLAY_STATE_UNKNOWN, serverPlayer.server.overworld().getGameTime())
                    });
                }
            }

            // 雇った順で昇順ソートしてから送る。
            List<Object[]> sorted = new ArrayList<>(entries.values());
            // The unboxing cast needs index 0 to hold a Long, or a ClassCastException is thrown.
            // List.sort is stable, so companions with equal tame orders keep insertion order,
            // loaded ones first. For example, orders 3, 1, 2 are sent as 1, 2, 3.
            sorted.sort(Comparator.comparingLong(o -> (long) o[0]));
            List<CompanionListResponsePayload.Summary> summaries = new ArrayList<>();
            for (Object[] entry : sorted) {
                summaries.add((CompanionListResponsePayload.Summary) entry[1]);
            }
            // The list and the fuel list are sent as two separate packets to the requesting player
            // only.
            PacketDistributor.sendToPlayer(serverPlayer, new CompanionListResponsePayload(summaries));

            // 燃料リストも併せて送る。
            PacketDistributor.sendToPlayer(serverPlayer,
                    new FuelListSyncPayload(FuelListSavedData.get(serverPlayer.server).getFuels()));
        });
    }

    /**
     * 燃料リストの編集（クライアント→サーバー。OP権限を要求しない＝プレイヤー全員が管理可）。
     * {@code add=true} で {@code itemId} を燃料リストに追加、{@code add=false} で削除。
     * 適用後は {@link FuelListSyncPayload} を全接続者へブロードキャストする。
     *
     * <p>追加時はサーバー側で既定燃焼時間 {@code burnTicks > 0} を検証して non-fuel を弾く
     * （不正パケット対策。燃料でないアイテムを燃料リストへ入れさせない）。
     */
    private static void handle(EditFuelListPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }

            // An id that is not in the item registry ends the edit with a message and leaves the
            // fuel list unchanged.
            Item item = BuiltInRegistries.ITEM.getOptional(payload.itemId()).orElse(null);
            if (item == null) {
                serverPlayer.displayClientMessage(
                        Component.literal("[コンパニオン] そのアイテムは見つかりません"), true);
                return;
            }

            FuelListSavedData fuels = FuelListSavedData.get(serverPlayer.server);
            // The display name is worked out once before the branch because both the add and
            // remove messages use it.
            String itemName = new ItemStack(item).getHoverName().getString();

            if (payload.add()) {
                // 不正パケット対策: 既定燃焼時間を持つアイテムだけを燃料として受け付ける。
                int burnTicks = new ItemStack(item).getBurnTime(RecipeType.SMELTING);
                if (burnTicks <= 0) {
                    serverPlayer.displayClientMessage(
                            Component.literal("[コンパニオン] それは燃料として使えません"), true);
                    return;
                }
                // A false result from add is reported to the player as either already registered
                // or at the list's limit, and nothing is broadcast.
                if (!fuels.add(payload.itemId())) {
                    serverPlayer.displayClientMessage(
                            Component.literal("[コンパニオン] 追加できませんでした(登録済みか上限)"), true);
                    return;
                }
                serverPlayer.displayClientMessage(
                        Component.literal("[コンパニオン] 燃料に " + itemName + " を追加しました"), true);
            } else {
                // A false result from remove means the id was not in the list. The early return
                // skips the broadcast.
                if (!fuels.remove(payload.itemId())) {
                    serverPlayer.displayClientMessage(
                            Component.literal("[コンパニオン] そのアイテムは登録されていません"), true);
                    return;
                }
                serverPlayer.displayClientMessage(
                        Component.literal("[コンパニオン] " + itemName + " を燃料から外しました"), true);
            }

            // 編集結果をサーバー全員のクライアントへ即時ブロードキャスト。
            PacketDistributor.sendToAllPlayers(new FuelListSyncPayload(fuels.getFuels()));
        });
    }

    private static void handle(EditActivityLogPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }
            UUID ownerId = serverPlayer.getUUID();
            CompanionRosterSavedData roster = CompanionRosterSavedData.get(serverPlayer.server);
            // A null result is taken to mean the companion is not loaded. The edit then goes to
            // the stored roster instead of the entity.
            CompanionEntity target = CompanionEntity.findOwnedByUuid(serverPlayer, payload.targetId());
            if (target != null) {
                // ロード中: ライブ編集し、変更後をスナップショット化して名簿へ反映
                if (payload.entryId() < 0) {
                    target.clearActivityLog();
                } else {
                    target.removeActivityEntry(payload.entryId());
                }
                // The entity is re-snapshotted after the edit, so the roster stays in step with
                // the live log.
                roster.upsert(ownerId, CompanionRosterSavedData.Snapshot.fromEntity(target));
            } else {
                // 未ロード: 名簿だけ編集
                roster.editActivityLog(ownerId, payload.targetId(), payload.entryId());
            }
        });
    }

    /**
     * Disbanding is checked before the null-target check, so it works for unloaded companions.
     * Every other intent needs a loaded target.
     */
    private static void handle(CompanionManagementCommandPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }
            CommandIntent intent = payload.intent();
            CompanionEntity target = CompanionEntity.findOwnedByUuid(serverPlayer, payload.targetId());

            // 削除だけは未ロードのNPCでも可能（名簿に削除予約を付ける）
            if (intent == CommandIntent.DISBAND) {
                UUID ownerId = serverPlayer.getUUID();
                CompanionRosterSavedData roster = CompanionRosterSavedData.get(serverPlayer.server);
                if (target != null) {
                    // The name is read before discard, and the roster entry is removed as well so
                    // the companion does not appear again in the list.
                    String name = target.getDisplayName().getString();
                    roster.remove(ownerId, payload.targetId());
                    target.discard();
                    serverPlayer.displayClientMessage(
                            Component.literal("[コンパニオン] " + name + " を削除しました"), true);
                } else {
                    // For an unloaded companion, the roster only records a pending disband. The
                    // message tells the player it takes effect the next time the companion loads.
                    roster.markPendingDisband(ownerId, payload.targetId());
                    serverPlayer.displayClientMessage(
                            Component.literal("[コンパニオン] 遠くにいるNPCを削除予約しました(次回読み込み時に離脱します)"), true);
                }
                return;
            }

            if (target == null) {
                serverPlayer.displayClientMessage(
                        Component.literal("[コンパニオン] 対象が見つかりません(遠すぎるか読み込まれていません)"), true);
                return;
            }
            String feedback = CompanionCommandExecutor.execute(target, serverPlayer, intent);
            serverPlayer.displayClientMessage(target.ownerChatComponent(feedback), true);
        });
    }

    private static void handle(SpawnCompanionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }
            // A null result is reported as the ownership limit being reached. The message includes
            // the MAX_OWNED_COMPANIONS value.
            CompanionEntity spawned = CompanionEntity.spawnTamedForOwner(serverPlayer);
            if (spawned == null) {
                serverPlayer.displayClientMessage(
                        Component.literal("[コンパニオン] これ以上追加できません(上限" + CompanionEntity.MAX_OWNED_COMPANIONS + "体)"),
                        true
                );
                return;
            }
            serverPlayer.displayClientMessage(
                    Component.literal("[コンパニオン] " + spawned.getDisplayName().getString() + " を追加しました"),
                    true
            );
        });
    }

    private static void handle(StartMiningWorkPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }
            CompanionEntity target = CompanionEntity.findOwnedByUuid(serverPlayer, payload.targetId());
            if (target == null) {
                serverPlayer.displayClientMessage(
                        Component.literal("[コンパニオン] 対象が見つかりません(遠すぎるか読み込まれていません)"), true);
                return;
            }
            // An empty list starts general ore mining with a null target list. This differs from
            // item search, which rejects an empty list.
            if (payload.entries().isEmpty()) {
                // 対象一覧が無い＝鉱石全般モード
                target.startWorkMode(WorkMode.MINING, null);
                serverPlayer.sendSystemMessage(target.ownerChatComponent("採掘作業を開始します(鉱石全般)"));
                return;
            }
            List<MiningTargetEntry> targets = new ArrayList<>();
            for (StartMiningWorkPayload.Entry e : payload.entries()) {
                Block block = BuiltInRegistries.BLOCK.getOptional(e.blockId()).orElse(null);
                // Entries with an unknown block id or a count below 1 are skipped. For example,
                // (valid, 5), (unknown, 3), (valid, 0) leaves one target.
                if (block == null || e.count() < 1) {
                    continue;
                }
                targets.add(new MiningTargetEntry(block, e.count()));
            }
            if (targets.isEmpty()) {
                // 有効な対象が一つも残らなければ開始しない
                serverPlayer.displayClientMessage(
                        Component.literal("[コンパニオン] 有効な対象ブロックがありません。採掘を開始できません"), true);
                return;
            }
            target.startMiningWork(targets);
            // Successful starts are sent with sendSystemMessage, which puts them in chat, while
            // errors go to the action bar.
            serverPlayer.sendSystemMessage(target.ownerChatComponent(
                    "採掘作業を開始します(" + targets.size() + "件)"));
        });
    }

    private static void handle(StartStorageWorkPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }
            CompanionEntity target = CompanionEntity.findOwnedByUuid(serverPlayer, payload.targetId());
            if (target == null) {
                serverPlayer.displayClientMessage(
                        Component.literal("[コンパニオン] 対象が見つかりません(遠すぎるか読み込まれていません)"), true);
                return;
            }
            // The radius from the payload is set before the mode starts, so storage work begins
            // with this radius already in place.
            target.setStorageRadius(payload.radius());
            target.startWorkMode(WorkMode.STORAGE, null);
            serverPlayer.displayClientMessage(
                    target.ownerChatComponent("収納・整理を開始します"), true);
        });
    }

    private static void handle(StartItemSearchWorkPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }
            CompanionEntity target = CompanionEntity.findOwnedByUuid(serverPlayer, payload.targetId());
            if (target == null) {
                serverPlayer.displayClientMessage(
                        Component.literal("[コンパニオン] 対象が見つかりません(遠すぎるか読み込まれていません)"), true);
                return;
            }
            if (payload.entries().isEmpty()) {
                // 対象アイテムが指定されていなければ開始しない
                serverPlayer.displayClientMessage(
                        Component.literal("[コンパニオン] 対象アイテムが指定されていません。探索を開始できません"), true);
                return;
            }
            List<ItemSearchEntry> targets = new ArrayList<>();
            // The same filtering as in mining applies here: unknown item ids and counts below 1
            // are dropped. Only the number of entries left is reported.
            for (StartItemSearchWorkPayload.Entry e : payload.entries()) {
                Item item = BuiltInRegistries.ITEM.getOptional(e.itemId()).orElse(null);
                if (item == null || e.count() < 1) {
                    continue;
                }
                targets.add(new ItemSearchEntry(item, e.count()));
            }
            if (targets.isEmpty()) {
                serverPlayer.displayClientMessage(
                        Component.literal("[コンパニオン] 有効な対象アイテムがありません。探索を開始できません"), true);
                return;
            }
            target.startItemSearchWork(targets);
            serverPlayer.sendSystemMessage(target.ownerChatComponent(
                    "アイテム探索作業を開始します(" + targets.size() + "件)"));
        });
    }

    private static void handle(SetCompanionSkinPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }

            CompanionEntity target = CompanionEntity.findOwnedByUuid(serverPlayer, payload.targetId());
            if (target == null) {
                serverPlayer.displayClientMessage(
                        Component.literal("[コンパニオン] 対象が見つかりません(遠すぎるか読み込まれていません)"), true);
                return;
            }

            // applySkin receives the sender as well as the skin id, so any further checks or
            // feedback happen there.
            target.applySkin(serverPlayer, payload.skinId());
        });
    }

    private static void handle(SetShieldGuardRatioPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }
            CompanionEntity target = CompanionEntity.findOwnedByUuid(serverPlayer, payload.targetId());
            if (target == null) {
                serverPlayer.displayClientMessage(
                        Component.literal("[コンパニオン] 対象が見つかりません(遠すぎるか読み込まれていません)"), true);
                return;
            }
            // The percent is clamped to 0 through 100, then divided into a fraction. For example,
            // 150 becomes 1.0F, -5 becomes 0.0F and 35 becomes 0.35F.
            int percent = Math.max(0, Math.min(100, payload.percent()));
            target.setShieldGuardHealthRatio(percent / 100.0F);
        });
    }

    private static void handle(CraftOrderPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }
            CompanionEntity target = CompanionEntity.findOwnedByUuid(serverPlayer, payload.targetId());
            if (target == null) {
                // The craft order messages use translation keys, so their text is looked up on the
                // client.
                serverPlayer.displayClientMessage(
                        Component.translatable("aicompanion.craft_order.reject_not_found"), true);
                return;
            }
            // Only companions whose role is BASE accept craft orders. Others are refused with
            // their display name in the message.
            if (target.getRole() != CompanionRole.BASE) {
                serverPlayer.displayClientMessage(
                        Component.translatable("aicompanion.craft_order.reject_not_base",
                                target.getDisplayName().getString()), true);
                return;
            }
            Item item = BuiltInRegistries.ITEM.getOptional(payload.itemId()).orElse(null);
            if (item == null) {
                serverPlayer.displayClientMessage(
                        Component.translatable("aicompanion.craft_order.reject_item"), true);
                return;
            }
            // The count is clamped to the range 1 through MAX_COUNT, so 0 or a negative count
            // becomes 1.
            int count = Math.max(1, Math.min(CraftOrderPayload.MAX_COUNT, payload.count()));
            // A null or blank label falls back to the item's display name. The resulting label is
            // used in the order, the log and the confirmation message.
            String label = (payload.label() == null || payload.label().isBlank())
                    ? new ItemStack(item).getHoverName().getString()
                    : payload.label();
            target.beginCraftOrder(item, count, label);
            // The request is logged with the companion's own level game time, after the order has
            // begun.
            CraftOrderLog.logRequest(
                    target.level().getGameTime(), target, item, count, label);
            serverPlayer.displayClientMessage(target.ownerChatComponent(
                    Component.translatable("aicompanion.craft_order.accepted", label, count)), true);
        });
    }

    /**
     * Lookup happens in two stages. A non-negative id is tried first and must name a tame
     * companion owned by the player within 32 blocks. Otherwise the nearest owned tame companion
     * inside the fallback box is used. If the requested companion is 40 blocks away, 1600 is more
     * than 1024, so the fallback may return a different, nearer companion. When neither stage
     * finds one, the result is null.
     */
    private static CompanionEntity resolveTarget(ServerPlayer player, int requestedEntityId) {
        if (requestedEntityId >= 0) {
            Entity entity = player.level().getEntity(requestedEntityId);
            if (entity instanceof CompanionEntity companion
                    && companion.isTame()
                    && companion.isOwnedBy(player)
                    && companion.distanceToSqr(player) <= MAX_TARGET_DISTANCE * MAX_TARGET_DISTANCE) {
                return companion;
            }
        }

        List<CompanionEntity> nearby = player.level().getEntitiesOfClass(
                CompanionEntity.class,
                player.getBoundingBox().inflate(FALLBACK_SEARCH_RADIUS),
                companion -> companion.isTame() && companion.isOwnedBy(player)
        );
        // Among the companions found, the one with the smallest squared distance to the player is
        // returned. An empty result list gives null.
        return nearby.stream()
                .min(Comparator.comparingDouble(companion -> companion.distanceToSqr(player)))
                .orElse(null);
    }
}
