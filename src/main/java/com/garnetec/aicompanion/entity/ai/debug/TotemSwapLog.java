/*
 * Writes one tab-separated line to logs/aicompanion-totem.log under the game directory each time
 * the companion equips a totem, stows it, has it consumed, or abandons a swap. Each line records
 * the entity's tick count and its health as a whole percentage. Every public log method returns at
 * once when ENABLED is false. Otherwise it converts the ratio with pct and passes fields to write,
 * which uses one shared static writer that is opened on first use, flushed per line and rotated
 * after about 20 MiB. The server-stopping hook closes the writer so the next call starts a new
 * file.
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
 * Логгер смены тотема — фиксирует время (в тиках сущности) и HP-процент при каждом
 * из четырёх событий: экипировка, убирание, срабатывание и отмена.
 *
 * Завёрнут в {@link DebugLogGate#DEV}.
 */
public final class TotemSwapLog {
    public static final boolean ENABLED = DebugLogGate.DEV;

    private static final String FILE_NAME = "aicompanion-totem.log";
    /**
     * 20 * 1024 * 1024 = 20,971,520, compared with a count of characters and newlines rather than
     * encoded bytes.
     */
    private static final long MAX_FILE_SIZE_BYTES = 20 * 1024 * 1024;

    /**
     * Opened by writer() on demand and set to null by rotate() and the shutdown hook. A null value
     * means the next write opens the file.
     */
    private static volatile BufferedWriter writer;
    private static long approxBytesWritten;
    /**
     * Set on the first IOException and never cleared here, so every later line is skipped.
     */
    private static boolean disabledDueToError;

    private TotemSwapLog() {
    }

    public static synchronized void logEquip(CompanionEntity entity, float hpRatio) {
        if (!ENABLED) {
            return;
        }
        // hpRatio is expected as a fraction of maximum health, turned into an integer by pct. The
        // other three methods use the same conversion.
        write(entity, "EQUIP", "hp%=" + pct(hpRatio));
    }

    public static synchronized void logStow(CompanionEntity entity, float hpRatio) {
        if (!ENABLED) {
            return;
        }
        write(entity, "STOW", "hp%=" + pct(hpRatio));
    }

    public static synchronized void logConsumed(CompanionEntity entity, float hpRatio) {
        if (!ENABLED) {
            return;
        }
        write(entity, "CONSUMED", "hp%=" + pct(hpRatio));
    }

    public static synchronized void logAbort(CompanionEntity entity, float hpRatio, String reason) {
        if (!ENABLED) {
            return;
        }
        // The reason is concatenated as given, so a null reason is written as "reason=null".
        write(entity, "ABORT", "hp%=" + pct(hpRatio), "reason=" + reason);
    }

    private static int pct(float ratio) {
        // Math.round on ratio times 100: 0.456 gives 46, and 1.0 gives 100. Values outside 0 to 1
        // are not clamped.
        return Math.round(ratio * 100f);
    }

    private static void write(CompanionEntity entity, String eventType, String... fields) {
        if (disabledDueToError) {
            return;
        }

        StringBuilder line = new StringBuilder();
        // Uses the entity's tickCount, so times are its age in ticks, not the world game time.
        line.append(entity.tickCount).append('\t')
                .append(eventType).append('\t')
                .append("entity=").append(entityLabel(entity));
        for (String field : fields) {
            line.append('\t').append(field);
        }

        try {
            BufferedWriter w = writer();
            w.write(line.toString());
            w.newLine();
            // Flushed after every line, so each swap event is in the file before the call returns.
            w.flush();
            approxBytesWritten += line.length() + 1L;
            // Checked after the write, so the file can exceed the limit by the line just written.
            if (approxBytesWritten > MAX_FILE_SIZE_BYTES) {
                rotate();
            }
        } catch (IOException e) {
            // Any IOException switches this logger off instead of propagating into the totem
            // handling.
            disabledDueToError = true;
            System.err.println("[aicompanion] TotemSwapLog write failed, disabling for this session: " + e);
        }
    }

    private static String entityLabel(CompanionEntity entity) {
        if (entity.hasCustomName() && entity.getCustomName() != null) {
            return entity.getCustomName().getString();
        }
        // Without a custom name, the label is the first 8 characters of the UUID string, its first
        // hex group.
        return entity.getUUID().toString().substring(0, 8);
    }

    private static synchronized BufferedWriter writer() throws IOException {
        if (writer == null) {
            Path logsDir = FMLPaths.GAMEDIR.get().resolve("logs");
            Files.createDirectories(logsDir);
            Path logPath = logsDir.resolve(FILE_NAME);
            // The previous log becomes aicompanion-totem.log.1, replacing any older .1, so one
            // earlier file is kept.
            rollExistingFile(logPath);
            writer = Files.newBufferedWriter(
                    logPath,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
            writer.write("# session start " + Instant.now() + " mod=aicompanion");
            writer.newLine();
            // Reset at each open, so the size limit counts from zero for every new file.
            approxBytesWritten = 0;
        }
        return writer;
    }

    private static void rollExistingFile(Path path) throws IOException {
        if (Files.exists(path)) {
            Path previous = path.resolveSibling(FILE_NAME + ".1");
            Files.move(path, previous, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void rotate() throws IOException {
        // Once writer is null, writer() rolls the full file to .1 and starts a new one with its
        // own header.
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
            // Afterwards writer is null, so a later log call in the same process opens the file
            // again and moves this session's log to .1.
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException ignored) {
                } finally {
                    writer = null;
                }
            }
        }
    }
}
