/*
 * Appends one tab-separated line per work queue event (enqueue, dequeue or clear) for a companion
 * to a file in the game directory's logs folder. The file is opened lazily on the first write.
 * Each public log method builds its fields and passes them to write, which gets the shared writer,
 * flushes every line and rotates once the running size count passes the limit. Session start and
 * rotation both move the existing file to a ".1" sibling, so at most one older file is kept. An
 * I/O failure turns logging off for the rest of the process.
 */
package com.garnetec.aicompanion.entity.ai.debug;

import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.ai.work.WorkTask;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

import net.minecraft.core.BlockPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Dev-only logger for companion work queue events.
 *
 * <p>Writes tab-separated lines to {@code logs/aicompanion-workqueue.log}, keeps the
 * previous file as {@code .1} and rotates once the size limit is exceeded.
 * Only active when {@link #ENABLED} is set.
 */
public final class WorkQueueLog {

    /**
     * When this is false, each public log method returns at once, so no file is opened or written.
     */
    public static final boolean ENABLED = DebugLogGate.DEV;

    private static final String FILE_NAME = "aicompanion-workqueue.log";
    /**
     * 20 MiB, i.e. 20 × 1024 × 1024 = 20,971,520.
     */
    private static final long MAX_FILE_SIZE_BYTES = 20L * 1024L * 1024L;

    private static volatile BufferedWriter writer;
    /**
     * Counts characters of the event lines written since the file was opened, plus one per line,
     * and not encoded bytes; the session header is not counted.
     */
    private static long approxBytesWritten;
    /**
     * Once set, this is never cleared in the code here.
     */
    private static boolean disabledDueToError;

    public enum Reason {
        DONE, DROP_STALLED, DROP_UNREACHABLE, DROP_INVALID, DROP_GONE
    }

    private WorkQueueLog() {}

    public static synchronized void logEnqueue(long tick, CompanionEntity entity, WorkTask task, int queueSize) {
        if (!ENABLED) return;
        write(tick, "ENQUEUE", entity,
                "kind=" + task.kind(),
                "pos=" + posStr(task.pos()),
                "detectedAt=" + task.detectedAt(),
                "queueSize=" + queueSize);
    }

    public static synchronized void logDequeue(long tick, CompanionEntity entity, WorkTask task, Reason reason, int queueSize) {
        if (!ENABLED) return;
        write(tick, "DEQUEUE", entity,
                "kind=" + task.kind(),
                "pos=" + posStr(task.pos()),
                "reason=" + reason,
                "queueSize=" + queueSize);
    }

    public static synchronized void logClear(long tick, CompanionEntity entity, String reason, int clearedCount) {
        if (!ENABLED) return;
        write(tick, "CLEAR", entity,
                "reason=" + reason,
                "cleared=" + clearedCount);
    }

    private static String posStr(BlockPos p) {
        return p.getX() + "," + p.getY() + "," + p.getZ();
    }

    /**
     * The line holds the tick, the event type, "entity=label", then each field, joined by tabs,
     * e.g. "120\tCLEAR\tentity=Bob\treason=x\tcleared=3".
     */
    private static void write(long tick, String eventType, CompanionEntity entity, String... fields) {
        if (disabledDueToError) return;
        StringBuilder line = new StringBuilder();
        line.append(tick).append('\t')
                .append(eventType).append('\t')
                .append("entity=").append(entityLabel(entity));
        for (String field : fields) {
            line.append('\t').append(field);
        }
        try {
            BufferedWriter w = writer();
            w.write(line.toString());
            w.newLine();
            // Flushing each line keeps the file current even if the shutdown handler never runs.
            w.flush();
            approxBytesWritten += line.length() + 1;
            // The check runs after the write, so a file can pass the limit by up to one line
            // before it rotates.
            if (approxBytesWritten > MAX_FILE_SIZE_BYTES) {
                rotate();
            }
        } catch (IOException e) {
            disabledDueToError = true;
            System.err.println("[aicompanion] WorkQueueLog write failed, disabling for this session: " + e);
        }
    }

    private static String entityLabel(CompanionEntity entity) {
        if (entity.hasCustomName() && entity.getCustomName() != null) {
            return entity.getCustomName().getString();
        }
        // The first 8 characters of the UUID string are its first hex group, e.g. "1a2b3c4d" from
        // "1a2b3c4d-…".
        return entity.getUUID().toString().substring(0, 8);
    }

    private static synchronized BufferedWriter writer() throws IOException {
        if (writer == null) {
            Path logsDir = FMLPaths.GAMEDIR.get().resolve("logs");
            Files.createDirectories(logsDir);
            Path logPath = logsDir.resolve(FILE_NAME);
            // This must run before opening, because TRUNCATE_EXISTING would otherwise erase the
            // earlier content.
            rollExistingFile(logPath);
            writer = Files.newBufferedWriter(
                    logPath,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            writer.write("# session start " + Instant.now() + " mod=aicompanion");
            writer.newLine();
            // Resetting here means the first open and each rotation both start the count at zero.
            approxBytesWritten = 0L;
        }
        return writer;
    }

    private static void rollExistingFile(Path path) throws IOException {
        if (Files.exists(path)) {
            Path previous = path.resolveSibling(FILE_NAME + ".1");
            // REPLACE_EXISTING discards any older ".1" file.
            Files.move(path, previous, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void rotate() throws IOException {
        // Closing and nulling makes writer() roll the full file to ".1" and open a new one with a
        // fresh header.
        writer.close();
        writer = null;
        writer();
    }

    @EventBusSubscriber(modid = "aicompanion")
    static final class ShutdownHook {
        private ShutdownHook() {}

        @SubscribeEvent
        static synchronized void onServerStopping(ServerStoppingEvent event) {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException ignored) {
                    // closing on shutdown is best effort
                } finally {
                    // Nulling lets a later log call reopen the file, which then rolls this
                    // session's file to ".1".
                    writer = null;
                }
            }
        }
    }
}
