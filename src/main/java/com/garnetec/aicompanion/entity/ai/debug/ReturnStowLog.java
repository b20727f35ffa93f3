/*
 * Writes one tab-separated diagnostic line for each step and each final result of the companion's
 * trip to unload items into a chest, into logs/aicompanion-returnstow.log under the game
 * directory. Both public log methods return at once when ENABLED is false. Otherwise they hand
 * preformatted key=value fields to write, which builds the line and appends it through a writer
 * opened on first use. The writer, the size count and the error flag are static state shared by
 * every call. Opening a file moves the previous one to a .1 sibling, and the server-stopping hook
 * closes the writer so the next call starts a new file.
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

import net.minecraft.core.BlockPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Диагностический логгер шагов и итогов возврата компаньона с разгрузкой вещей в сундук.
 * Завёрнут в {@link DebugLogGate#DEV}.
 */
public final class ReturnStowLog {
    public static final boolean ENABLED = DebugLogGate.DEV;

    private static final String FILE_NAME = "aicompanion-returnstow.log";
    /**
     * The rotation limit is 20 * 1024 * 1024 = 20,971,520. It is compared with the character count
     * in approxBytesWritten, not with the encoded size on disk.
     */
    private static final long MAX_FILE_SIZE_BYTES = 20 * 1024 * 1024;

    public enum Reason {
        DONE_ALL_STOWED,
        DONE_PARTIAL_LEFTOVER,
        SKIPPED_NO_AREA,
        SKIPPED_NO_CHEST,
        SKIPPED_NOTHING_TO_STOW,
        ABORTED_BUDGET,
        ABORTED_EXTERNAL,
        CHEST_FULL,
        CHEST_UNREACHABLE,
        CHEST_CONTAINER_GONE,
        PREEMPTED
    }

    /**
     * writer() opens this on first use, and rotate() and the shutdown hook set it back to null.
     * While it is null, the next write opens the file again and rolls the old one to .1.
     */
    private static volatile BufferedWriter writer;
    /**
     * Counts characters written since the file was opened, with each line counted as its length
     * plus one for the newline. The session header line is not included.
     */
    private static long approxBytesWritten;
    /**
     * Set by the first IOException in write. Nothing in this class clears it, so every later line
     * is dropped.
     */
    private static boolean disabledDueToError;

    private ReturnStowLog() {
    }

    /**
     * A null or empty detail and a null reason are each written as "-". This gives every STEP line
     * the same three fields, so the columns stay aligned when the line is split on tabs.
     */
    public static synchronized void logStep(long tick, CompanionEntity entity, String phase,
                                             String detail, @Nullable Reason reason) {
        if (!ENABLED) {
            return;
        }

        write(tick, "STEP", entity, "phase=" + phase, "detail=" + (detail == null || detail.isEmpty() ? "-" : detail),
                "reason=" + (reason == null ? "-" : reason));
    }

    public static synchronized void logOutcome(long tick, CompanionEntity entity, Reason outcome, String detail) {
        if (!ENABLED) {
            return;
        }

        // OUTCOME lines use result= in place of reason= and apply the same "-" rule to detail.
        write(tick, "OUTCOME", entity, "result=" + outcome, "detail=" + (detail == null || detail.isEmpty() ? "-" : detail));
    }

    /**
     * Formats a block position as x,y,z with no spaces, so (10, 64, -3) becomes "10,64,-3". Detail
     * strings can embed this form without adding tabs.
     */
    public static String posStr(BlockPos pos) {
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    private static void write(long tick, String eventType, CompanionEntity entity, String... fields) {
        if (disabledDueToError) {
            return;
        }

        StringBuilder line = new StringBuilder();
        // Column order is tick, event type, entity label, then the fields in the order passed, all
        // separated by single tabs.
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
            // Flushing after every line pushes each event out of the buffer before the log call
            // returns.
            w.flush();
            approxBytesWritten += line.length() + 1L;
            // The check runs after the line is written, so a file can exceed the limit by one line
            // before rotate() replaces it.
            if (approxBytesWritten > MAX_FILE_SIZE_BYTES) {
                rotate();
            }
        } catch (IOException e) {
            // A failed open, write or rotation turns logging off for this class instead of
            // throwing into the caller.
            disabledDueToError = true;
            System.err.println("[aicompanion] ReturnStowLog write failed, disabling for this session: " + e);
        }
    }

    private static String entityLabel(CompanionEntity entity) {
        if (entity.hasCustomName() && entity.getCustomName() != null) {
            return entity.getCustomName().getString();
        }
        // Without a custom name, the label is the first 8 characters of the UUID string, which is
        // its first hex group.
        return entity.getUUID().toString().substring(0, 8);
    }

    private static synchronized BufferedWriter writer() throws IOException {
        if (writer == null) {
            Path logsDir = FMLPaths.GAMEDIR.get().resolve("logs");
            Files.createDirectories(logsDir);
            Path logPath = logsDir.resolve(FILE_NAME);
            // Only one earlier file is kept. The log from the previous session or the previous
            // rotation becomes .1 and replaces any older .1.
            rollExistingFile(logPath);
            writer = Files.newBufferedWriter(
                    logPath,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
            writer.write("# session start " + Instant.now() + " mod=aicompanion");
            writer.newLine();
            // Reset at each open, so the limit applies per file, both on first use and after
            // rotation.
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
        // Closing the writer and setting it to null forces writer() down its open path. That path
        // rolls the full file to .1 and starts a new file with a fresh session header.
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
            // This leaves writer null, so a log call made later in the same process reopens the
            // file and moves this session's log to .1.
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
