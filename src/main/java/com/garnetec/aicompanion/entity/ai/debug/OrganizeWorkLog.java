/*
 * Logs each phase change, skip reason and final result of the organize task as tab-separated lines
 * in logs/aicompanion-organize.log. It uses the same lazy-open, flush-per-line, rotate-at-cap and
 * disable-on-error handling as the other debug logs in this package. The three public methods
 * write START, STEP and OUTCOME lines, and each is guarded by ENABLED and by the class lock. The
 * same Reason values serve both as a STEP reason and as the OUTCOME result.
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

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * 開発時限定: 整理作業の各フェーズ遷移＋スキップ理由＋終了状態を logs/aicompanion-organize.log に書き出す。
 * ENABLED の値は DebugLogGate 経由。
 */
public final class OrganizeWorkLog {
    public static final boolean ENABLED = DebugLogGate.DEV;

    private static final String FILE_NAME = "aicompanion-organize.log";
    // 上限 20MB。超えたら1世代ローテーション。
    private static final long MAX_FILE_SIZE_BYTES = 20L * 1024 * 1024;

    /**
     * Shared by write, writer, rotate and the shutdown hook; volatile, so a thread that did not
     * make the last assignment still sees it.
     */
    private static volatile BufferedWriter writer;
    private static long approxBytesWritten;
    private static boolean disabledDueToError;

    private OrganizeWorkLog() {
    }

    /**
     * Printed by name, as reason=NO_AREA in STEP lines or result=DONE in OUTCOME lines.
     */
    public enum Reason {
        /** 整理元のチェストが見つからない。 */
        NO_SOURCE_CHEST,
        /** エリアが登録されていない。 */
        NO_AREA,
        /** エリア内に整理先のコンテナがない。 */
        NO_CONTAINER,
        /** 整理元を開けずスキップ（経路不達・timeout等）。 */
        UNREACHABLE_SOURCE,
        /** 整理先のチェストを開けずスキップ（経路不達・timeout等）。 */
        UNREACHABLE_CHEST,
        /** インベントリが満杯。 */
        SOURCE_INVENTORY_FULL,
        /** 移動先が満杯。 */
        DEST_FULL,
        /** 中断された。 */
        INTERRUPTED,
        /** 正常終了。 */
        DONE
    }

    /** 整理作業の開始を記録する。 */
    public static synchronized void logStart(long tick, CompanionEntity entity) {
        if (!ENABLED) {
            return;
        }
        // The fixed phase=START and step=ENTER fields give START lines the same leading fields as
        // STEP lines.
        write(tick, "START", entity, "phase=START", "step=ENTER");
    }

    public static synchronized void logStep(long tick, CompanionEntity entity, String phase,
                                            String step, String detail, @Nullable Reason reason) {
        if (!ENABLED) {
            return;
        }
        // Null or empty detail and null reason become "-", so every STEP line has four fields;
        // logStep(..., "MOVE", "OPEN", "", null) writes phase=MOVE, step=OPEN, detail=-, reason=-.
        write(tick, "STEP", entity,
                "phase=" + phase,
                "step=" + step,
                "detail=" + (detail == null || detail.isEmpty() ? "-" : detail),
                "reason=" + (reason == null ? "-" : reason));
    }

    public static synchronized void logOutcome(long tick, CompanionEntity entity, Reason outcome, String summary) {
        if (!ENABLED) {
            return;
        }
        // An empty or null summary likewise becomes detail=-, but outcome is printed as given, so
        // a null outcome prints result=null.
        write(tick, "OUTCOME", entity, "result=" + outcome, "detail=" + (summary == null || summary.isEmpty() ? "-" : summary));
    }

    // --- 内部実装 -------------------------------------------------------------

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
            // Counts characters, not encoded bytes, so the 20 MB cap is approximate.
            approxBytesWritten += line.length() + 1;
            if (approxBytesWritten > MAX_FILE_SIZE_BYTES) {
                // rotate closes this file, and the reopen in writer moves it to
                // aicompanion-organize.log.1 and starts an empty one.
                rotate();
            }
        } catch (IOException exception) {
            disabledDueToError = true;
            System.err.println("[aicompanion] OrganizeWorkLog write failed, disabling for this session: " + exception);
        }
    }

    private static String entityLabel(CompanionEntity entity) {
        if (entity.hasCustomName() && entity.getCustomName() != null) {
            return entity.getCustomName().getString();
        }
        // The first eight characters of a UUID string are the hex digits before its first hyphen.
        return entity.getUUID().toString().substring(0, 8);
    }

    private static synchronized BufferedWriter writer() throws IOException {
        if (writer == null) {
            Path logsDir = FMLPaths.GAMEDIR.get().resolve("logs");
            Files.createDirectories(logsDir);
            Path logPath = logsDir.resolve(FILE_NAME);
            rollExistingFile(logPath);
            writer = Files.newBufferedWriter(logPath, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            writer.write("# session start " + Instant.now() + " mod=aicompanion");
            writer.newLine();
            approxBytesWritten = 0L;
        }
        return writer;
    }

    private static void rollExistingFile(Path path) throws IOException {
        if (Files.exists(path)) {
            Path previous = path.resolveSibling(FILE_NAME + ".1");
            // REPLACE_EXISTING lets the move overwrite an older .1 file, so at most one earlier
            // generation is kept.
            Files.move(path, previous, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void rotate() throws IOException {
        // If close throws, the field is not cleared and the exception goes to write's catch, which
        // disables logging.
        writer.close();
        writer = null;
        writer();
    }

    @EventBusSubscriber(modid = "aicompanion")
    static final class ShutdownHook {
        private ShutdownHook() {
        }

        @SubscribeEvent
        static synchronized void onServerStopping(ServerStoppingEvent event) {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException ignored) {
                } finally {
                    // After this, the next logging call, if any, reopens and rolls the file as at
                    // startup.
                    writer = null;
                }
            }
        }
    }
}
