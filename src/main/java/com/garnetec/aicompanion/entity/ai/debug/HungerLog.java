/*
 * Records hunger-system events (eating, regeneration, suppressed regeneration, starvation damage
 * and drain) as tab-separated lines in logs/aicompanion-hunger.log under the game directory. Each
 * public method holds the class lock, returns at once when ENABLED is false, and passes its
 * key=value fields to write. write opens the file through writer on first use, flushes every line,
 * and rotates once the size estimate passes the cap. When ENABLED is false, write is never reached
 * and no file is created. The nested ShutdownHook closes the file when the server stops.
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

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * 開発時限定: 空腹システムの状態遷移を logs/aicompanion-hunger.log に書き出す。
 */
public final class HungerLog {
    public static final boolean ENABLED = DebugLogGate.DEV;

    private static final String FILE_NAME = "aicompanion-hunger.log";
    // 上限 20MB。超えたら1世代ローテーション。
    private static final long MAX_FILE_SIZE_BYTES = 20L * 1024 * 1024;

    /**
     * Null means the next write opens a fresh file; rotate and the shutdown hook set it back to
     * null.
     */
    private static volatile BufferedWriter writer;
    private static long approxBytesWritten;
    /**
     * Set on the first IOException and never cleared, so one failure silences this log for the
     * rest of the process.
     */
    private static boolean disabledDueToError;

    private HungerLog() {
    }

    /**
     * Constants appear in the output by name, for example reason=STARVE_TICK, through string
     * concatenation.
     */
    public enum Reason {
        /** HPが低いため食べる。 */
        EAT_HP_LOW,
        /** hunger が低いため食べる。 */
        EAT_HUNGER_LOW,
        /** 食べたかったが食料が見つからなかった。 */
        EAT_NO_FOOD,
        /** hunger 不足のため自然回復を抑止した。 */
        REGEN_SUPPRESSED_LOW_HUNGER,
        /** 戦闘中のため自然回復しなかった。 */
        REGEN_SUPPRESSED_COMBAT,
        /** 飢餓ダメージが1回発生した。 */
        STARVE_TICK,
        /** 飢餓ダメージが下限に達したため停止した。 */
        STARVE_FLOOR_REACHED
    }

    /** ログの起点となるサーバの game time(tick)と、対象エンティティを渡す。 */
    public static synchronized void logEat(long tick, CompanionEntity entity, Reason reason,
                                           String itemId, int hungerAfter, float healAmount,
                                           int cooldownApplied, String extraHealEffects) {
        if (!ENABLED) {
            return;
        }
        // The %.1f format here uses the default locale, so the decimal separator follows the JVM
        // setting.
        write(tick, "EAT", entity,
                "reason=" + reason,
                "item=" + itemId,
                "hunger=" + hungerAfter,
                "heal=" + String.format("%.1f", healAmount),
                "cooldown=" + cooldownApplied,
                "effects=" + extraHealEffects);
    }

    public static synchronized void logRegen(long tick, CompanionEntity entity, float healedHp, int hunger) {
        if (!ENABLED) {
            return;
        }
        write(tick, "REGEN", entity,
                "hp=" + String.format("%.1f", healedHp),
                "hunger=" + hunger);
    }

    public static synchronized void logRegenSuppressed(long tick, CompanionEntity entity, Reason reason) {
        if (!ENABLED) {
            return;
        }
        write(tick, "REGEN_SUPPRESSED", entity, "reason=" + reason);
    }

    public static synchronized void logStarve(long tick, CompanionEntity entity, Reason reason, float hpAfter) {
        if (!ENABLED) {
            return;
        }
        write(tick, "STARVE", entity, "reason=" + reason, "hp=" + String.format("%.1f", hpAfter));
    }

    public static synchronized void logDrain(long tick, CompanionEntity entity, int drainedTo) {
        if (!ENABLED) {
            return;
        }
        write(tick, "DRAIN", entity, "hunger=" + drainedTo);
    }

    // --- 内部実装 -------------------------------------------------------------

    private static void write(long tick, String eventType, CompanionEntity entity, String... kvPairs) {
        if (disabledDueToError) {
            return;
        }
        StringBuilder line = new StringBuilder();
        // A drain at tick 1200 for an unnamed entity gives 1200, DRAIN, entity=123e4567, hunger=5,
        // with tabs in place of the commas.
        line.append(tick).append('\t').append(eventType).append('\t').append("entity=").append(entityLabel(entity));
        for (String kv : kvPairs) {
            line.append('\t').append(kv);
        }
        try {
            BufferedWriter w = writer();
            w.write(line.toString());
            w.newLine();
            w.flush();
            // Adds the line's character count plus one for the newline; multibyte UTF-8 characters
            // make this lower than the real byte count.
            approxBytesWritten += line.length() + 1;
            // The cap is 20,971,520, and the line that crosses it is already in the old file when
            // rotation starts.
            if (approxBytesWritten > MAX_FILE_SIZE_BYTES) {
                rotate();
            }
        } catch (IOException exception) {
            // 書き込み失敗は一度だけ通知して以降無効化する(ログのせいで本体を止めない)。
            disabledDueToError = true;
            System.err.println("[aicompanion] HungerLog write failed, disabling for this session: " + exception);
        }
    }

    private static String entityLabel(CompanionEntity entity) {
        // カスタム名があればそれを、なければ UUID 先頭8文字を使う。
        if (entity.hasCustomName() && entity.getCustomName() != null) {
            return entity.getCustomName().getString();
        }
        return entity.getUUID().toString().substring(0, 8);
    }

    private static synchronized BufferedWriter writer() throws IOException {
        if (writer == null) {
            Path logsDir = FMLPaths.GAMEDIR.get().resolve("logs");
            Files.createDirectories(logsDir);
            Path logPath = logsDir.resolve(FILE_NAME);
            // The first open in each process, and the first open after a server stop, moves the
            // earlier log to the .1 name before a new one is truncated open.
            rollExistingFile(logPath);
            writer = Files.newBufferedWriter(logPath, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            writer.write("# session start " + Instant.now() + " mod=aicompanion");
            writer.newLine();
            // The header line is written before this reset, so it does not count toward the cap.
            approxBytesWritten = 0L;
        }
        return writer;
    }

    private static void rollExistingFile(Path path) throws IOException {
        // 既存のログがあれば .1 に退避する(既存の .1 は上書き)。
        if (Files.exists(path)) {
            Path previous = path.resolveSibling(FILE_NAME + ".1");
            Files.move(path, previous, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void rotate() throws IOException {
        writer.close();
        // Without clearing the field, writer would return the closed stream instead of opening a
        // new file.
        writer = null;
        // 再オープンで新しい本体ログを開始する(古いファイルは上書きされる)。
        writer();
    }

    @EventBusSubscriber(modid = "aicompanion")
    static final class ShutdownHook {
        private ShutdownHook() {
        }

        @SubscribeEvent
        static synchronized void onServerStopping(ServerStoppingEvent event) {
            // This synchronized method locks ShutdownHook.class, not the HungerLog.class monitor
            // held by the log methods.
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException ignored) {
                } finally {
                    // Cleared even if flush or close throws, so a later write reopens and rolls
                    // the file rather than using this stream.
                    writer = null;
                }
            }
        }
    }
}
