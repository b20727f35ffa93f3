/*
 * Logs the tool-procurement chain as tab-separated lines in logs/aicompanion-procurement.log: the
 * request for a tool, each stage's check, and the final outcome. logRequest, logStep and
 * logOutcome each hold the class lock, return when ENABLED is false, and pass key=value fields to
 * write. write opens the file through writer on first use, flushes each line, rotates past the
 * size cap, and turns itself off after the first IOException. Outcome values are printed by name,
 * for example result=TIMEOUT. The nested ShutdownHook closes the file when the server stops.
 */
package com.garnetec.aicompanion.entity.ai.debug;

import com.garnetec.aicompanion.entity.CompanionEntity;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * 開発時限定: 道具調達の各段のチェック結果と進捗を logs/aicompanion-procurement.log に書き出す。
 * DebugLogGate 経由のゲート配下でのみ書き出す。
 */
public final class ProcurementLog {
    public static final boolean ENABLED = DebugLogGate.DEV;

    private static final String FILE_NAME = "aicompanion-procurement.log";
    // 上限 20MB。超えたら1世代ローテーション。
    private static final long MAX_FILE_SIZE_BYTES = 20L * 1024 * 1024;

    /**
     * Null until the first write; volatile, so a thread that did not assign it still sees the last
     * stream set.
     */
    private static volatile BufferedWriter writer;
    private static long approxBytesWritten;
    /**
     * Never cleared once set, so a single failed write ends procurement logging for the process.
     */
    private static boolean disabledDueToError;

    private ProcurementLog() {
    }

    // --- 調達チェーンの段と結果 -------------------------------------------------
    public enum Outcome {
        /** 保護箱から道具を入手できた。 */
        RESUMED_FROM_CHEST,
        /** 保護エリアが一つも登録されていない。 */
        NO_PROTECTION_AREA,
        /** 保護エリア内にチェストがない。 */
        NO_CHEST_IN_AREA,
        /** チェストに目当てのアイテムがない。 */
        NO_MATCHING_ITEM,
        /** チェストまで経路が届かない。 */
        CHEST_UNREACHABLE,
        /** 時間内に到着しなかった。 */
        TIMEOUT,
        /** インベントリが満杯で受け取れない。 */
        INVENTORY_FULL,
        /** 自作で道具を作れた。 */
        RESUMED_FROM_SELFCRAFT,
        /** チェストから素材を入手して再開した。 */
        RESUMED_FROM_CHEST_MATERIAL,
        /** 自作: 必要ティアに対応していない。 */
        SELFCRAFT_UNSUPPORTED_TIER,
        /** 自作: 原木の入手先がない。 */
        SELFCRAFT_NO_LOG_SOURCE,
        /** 自作: 石の入手先がない。 */
        SELFCRAFT_NO_STONE_SOURCE,
        /** 自作: 丸石の採掘に失敗した。 */
        SELFCRAFT_COBBLE_MINING_FAILED,
        /** 自作: 作業台を置く場所がない。 */
        SELFCRAFT_NO_TABLE_SPACE,
        /** 自作: 作業台の材料がない。 */
        SELFCRAFT_NO_TABLE_MATERIAL,
        /** 自作: クラフトに失敗した。 */
        SELFCRAFT_CRAFT_FAILED,
        /** 自作: 作業台の回収に失敗した。 */
        SELFCRAFT_TABLE_RECOVER_FAILED,
        /** 段3: チェストに目的の素材がない。 */
        STAGE3_NO_MATERIAL_IN_CHEST,
        /** 段3: チェストまで経路が届かない。 */
        STAGE3_CHEST_UNREACHABLE,
        /** 鉄の道具を自作できた。 */
        RESUMED_FROM_IRON_SELFCRAFT,
        /** 鉄自作: 鉱石の入手先がない。 */
        IRON_NO_ORE_SOURCE,
        /** 鉄自作: 鉱石の採掘に失敗した。 */
        IRON_ORE_MINING_FAILED,
        /** 鉄自作: 石のツルハシがない。 */
        IRON_NO_STONE_PICKAXE,
        /** 鉄自作: かまどを置く場所がない。 */
        IRON_FURNACE_NO_SPACE,
        /** 鉄自作: かまどの材料がない。 */
        IRON_FURNACE_NO_MATERIAL,
        /** 鉄自作: かまど用の石の入手先がない。 */
        IRON_NO_FURNACE_STONE_SOURCE,
        /** 鉄自作: かまど用の丸石の採掘に失敗した。 */
        IRON_FURNACE_COBBLE_MINING_FAILED,
        /** 鉄自作: 燃料がない。 */
        IRON_NO_FUEL,
        /** 鉄自作: 精錬に失敗した。 */
        IRON_SMELT_FAILED,
        /** 鉄自作: 棒の入手先がない。 */
        IRON_NO_STICK_SOURCE,
        /** 鉄自作: クラフトに失敗した。 */
        IRON_CRAFT_FAILED,
        /** 鉄自作: かまどの回収に失敗した。 */
        IRON_FURNACE_RECOVER_FAILED,
        /** 設置物を回収できずに残した。 */
        FIXTURE_LEFT_BEHIND,
        /** 全段を使い切っても入手できなかった。 */
        ALL_STAGES_EXHAUSTED
    }

    public static synchronized void logRequest(long tick, CompanionEntity entity, BlockState neededFor) {
        if (!ENABLED) {
            return;
        }
        // The REQUEST line names the block the tool is needed for, for example
        // needToolFor=minecraft:stone.
        write(tick, "REQUEST", entity, "needToolFor=" + blockName(neededFor));
    }

    public static synchronized void logStep(long tick, CompanionEntity entity, String stage, String step,
                                            String detail, @Nullable Outcome reason) {
        if (!ENABLED) {
            return;
        }
        // The stage argument is written under the key phase, the same field name OrganizeWorkLog
        // uses; null or empty detail and null reason print as "-".
        write(tick, "STEP", entity,
                "phase=" + stage,
                "step=" + step,
                "detail=" + (detail == null || detail.isEmpty() ? "-" : detail),
                "reason=" + (reason == null ? "-" : reason));
    }

    public static synchronized void logOutcome(long tick, CompanionEntity entity, Outcome outcome, String handoffTo) {
        if (!ENABLED) {
            return;
        }
        // Unlike logStep, handoffTo gets no "-" default, so a null value prints as detail=null.
        write(tick, "OUTCOME", entity, "result=" + outcome, "detail=" + handoffTo);
    }

    // --- 内部実装 -------------------------------------------------------------

    private static String blockName(BlockState state) {
        // Looks up the block's registry id and renders it as namespace:path text.
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    private static void write(long tick, String eventType, CompanionEntity entity, String... kvPairs) {
        if (disabledDueToError) {
            return;
        }
        StringBuilder line = new StringBuilder();
        line.append(tick).append('\t').append(eventType).append('\t').append("entity=").append(entityLabel(entity));
        for (String kv : kvPairs) {
            line.append('\t').append(kv);
        }
        try {
            BufferedWriter w = writer();
            w.write(line.toString());
            w.newLine();
            w.flush();
            // For a 70-character line the estimate grows by 71, so about 295,000 such lines exceed
            // the 20,971,520 cap.
            approxBytesWritten += line.length() + 1;
            if (approxBytesWritten > MAX_FILE_SIZE_BYTES) {
                // rotate runs with the class lock still held, so its call into the synchronized
                // writer reenters that lock.
                rotate();
            }
        } catch (IOException exception) {
            disabledDueToError = true;
            // The IOException's text goes to standard error rather than into the log it concerns.
            System.err.println("[aicompanion] ProcurementLog write failed, disabling for this session: " + exception);
        }
    }

    private static String entityLabel(CompanionEntity entity) {
        // Both checks must pass before the custom name is used; otherwise the label is the UUID
        // prefix.
        if (entity.hasCustomName() && entity.getCustomName() != null) {
            return entity.getCustomName().getString();
        }
        return entity.getUUID().toString().substring(0, 8);
    }

    private static synchronized BufferedWriter writer() throws IOException {
        if (writer == null) {
            Path logsDir = FMLPaths.GAMEDIR.get().resolve("logs");
            // createDirectories does nothing when the logs folder already exists.
            Files.createDirectories(logsDir);
            Path logPath = logsDir.resolve(FILE_NAME);
            rollExistingFile(logPath);
            writer = Files.newBufferedWriter(logPath, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            // Every new file begins with a "# session start" line stamped with the current UTC
            // instant; the leading # sets it apart from event lines, which begin with a tick
            // number.
            writer.write("# session start " + Instant.now() + " mod=aicompanion");
            writer.newLine();
            approxBytesWritten = 0L;
        }
        return writer;
    }

    private static void rollExistingFile(Path path) throws IOException {
        if (Files.exists(path)) {
            Path previous = path.resolveSibling(FILE_NAME + ".1");
            // An older .1 file is overwritten, so only one previous generation remains.
            Files.move(path, previous, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void rotate() throws IOException {
        writer.close();
        // Clearing the field sends writer down its open path, which rolls the full file to .1 and
        // starts a new one.
        writer = null;
        writer();
    }

    /**
     * NeoForge's EventBusSubscriber registers this class for the aicompanion mod, so
     * ServerStoppingEvent reaches onServerStopping without explicit registration.
     */
    @EventBusSubscriber(modid = "aicompanion")
    static final class ShutdownHook {
        private ShutdownHook() {
        }

        @SubscribeEvent
        static synchronized void onServerStopping(ServerStoppingEvent event) {
            if (writer != null) {
                try {
                    writer.flush();
                    // Close errors are swallowed, and the finally block clears the field either
                    // way.
                    writer.close();
                } catch (IOException ignored) {
                } finally {
                    writer = null;
                }
            }
        }
    }
}
