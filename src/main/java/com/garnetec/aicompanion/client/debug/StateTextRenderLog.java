package com.garnetec.aicompanion.client.debug;

import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.ai.debug.DebugLogGate;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Time-series log of state-text render decisions.
 *
 * <p>Writes a tab-separated text log to {@code gameDir/logs/aicompanion-statetext.log}.
 * Output goes through a {@link BufferedWriter} on the calling thread (no separate thread)
 * and is flushed after every line.
 *
 * <p>Throttling: a UUID can write at most once per {@value #THROTTLE_MS}ms
 * across {@link #logRender} and {@link #logHidden}. The throttle map is cleared
 * on server stopping.
 *
 * <p>Column set is fixed per event type:
 * <ul>
 *   <li>{@code RENDER}: timestamp | eventType | entity | distSq | dist | alpha | nameVisible | branch | label</li>
 *   <li>{@code HIDDEN}: timestamp | eventType | entity | reason</li>
 * </ul>
 *
 * <p>Output is controlled by the {@link #ENABLED} flag.
 *
 * <p><b>Robustness:</b> on the first IOException or RuntimeException the log is
 * force-disabled for the rest of the session (no more output, no more retries).
 * The one-time failure is logged to System.err.
 *
 * <p><b>Rotation:</b> when the file exceeds {@link #MAX_FILE_SIZE_BYTES} a
 * single-step rollover renames the current file to {@code .log.1} and opens
 * a fresh file. The previous session's file is rolled the same way on first open.
 */
public final class StateTextRenderLog {

    /** Follows {@link DebugLogGate#DEV}. */
    public static final boolean ENABLED = DebugLogGate.DEV;

    /** Per-companion throttle: log at most one event per 2 seconds. */
    private static final long THROTTLE_MS = 2000L;

    private static final String FILE_NAME = "aicompanion-statetext.log";
    /**
     * Soft cap on the current log file's size (~10MB). Once approximate bytes
     * written exceed this, the log rolls over to {@code .log.1}.
     */
    private static final long MAX_FILE_SIZE_BYTES = 10L * 1024L * 1024L;
    /**
     * shouldWrite runs outside the class lock, so the map needs to be concurrent.
     */
    private static final ConcurrentHashMap<UUID, Long> LAST_LOG_MS = new ConcurrentHashMap<>();

    private static volatile BufferedWriter writer;
    /**
     * Guarded by the class lock, shared by write(), writer() and the shutdown hook.
     */
    private static long approxBytesWritten;
    /**
     * Only ever set to true, and the shutdown hook leaves it alone, so output stays off until the
     * game process restarts.
     */
    private static boolean disabledDueToError;

    private StateTextRenderLog() {
    }

    /**
     * Log a per-frame render decision. Throttled per-entity.
     *
     * @param branch which path of the visibility / nameplate logic ran
     */
    public static void logRender(CompanionEntity entity,
                                 double distSq,
                                 float alpha,
                                 String label,
                                 boolean nameVisible,
                                 String branch) {
        // ENABLED is checked first, so when it is off the throttle map never fills.
        if (!ENABLED || !shouldWrite(entity)) {
            return;
        }
        // dist is derived from distSq, e.g. distSq=25.0 gives dist=5.00. Decimal separators follow
        // the JVM default locale.
        write("RENDER", entity,
                "distSq=" + String.format("%.1f", distSq),
                "dist=" + String.format("%.2f", Math.sqrt(distSq)),
                "alpha=" + String.format("%.3f", alpha),
                "nameVisible=" + nameVisible,
                "branch=" + branch,
                "label=\"" + label + "\"");
    }

    /** Log when a render was suppressed. Throttled per-entity. */
    public static void logHidden(CompanionEntity entity, String reason) {
        if (!ENABLED || !shouldWrite(entity)) {
            return;
        }
        write("HIDDEN", entity, "reason=" + reason);
    }

    /**
     * The throttle is keyed by UUID and shared by RENDER and HIDDEN. The first call for a UUID
     * always passes. After a write at t=1000 ms, a call at 2999 is rejected and one at 3000
     * passes, because 3000-1000 is not below 2000.
     */
    private static boolean shouldWrite(CompanionEntity entity) {
        long now = System.currentTimeMillis();
        Long last = LAST_LOG_MS.get(entity.getUUID());
        if (last != null && now - last < THROTTLE_MS) {
            return false;
        }
        // The slot is claimed before write() runs, so a call that passes here but finds output
        // disabled still blocks that UUID for the next 2 s.
        LAST_LOG_MS.put(entity.getUUID(), now);
        return true;
    }

    /**
     * The class lock serializes line writes, the byte counter and rotation. writer() takes the
     * same reentrant lock.
     */
    private static synchronized void write(String eventType, CompanionEntity entity, String... fields) {
        if (disabledDueToError) {
            return;
        }
        StringBuilder line = new StringBuilder();
        line.append(Instant.now()).append('\t').append(eventType).append('\t');
        line.append("entity=").append(entityLabel(entity));
        for (String field : fields) {
            line.append('\t').append(field);
        }
        try {
            BufferedWriter w = writer();
            w.write(line.toString());
            w.newLine();
            // Flush eagerly: low-volume log, prioritize durability over throughput.
            w.flush();
            // +1 for the newline; counts chars, not bytes, so multi-byte label text
            // is understated, but the soft cap is approximate by design
            approxBytesWritten += line.length() + 1;
            // The check runs after the line is written, so the rolled file ends slightly above the
            // cap.
            if (approxBytesWritten > MAX_FILE_SIZE_BYTES) {
                rotate();
            }
        } catch (IOException | RuntimeException e) {
            // Disable further output rather than throw through render hot-path.
            disabledDueToError = true;
            System.err.println("[aicompanion] StateTextRenderLog write failed, disabling for this session: " + e);
        }
    }

    /**
     * Uses the custom name when present. Otherwise it uses the first 8 characters of the UUID
     * string, the hex group before the first dash.
     */
    private static String entityLabel(CompanionEntity entity) {
        if (entity.hasCustomName() && entity.getCustomName() != null) {
            return entity.getCustomName().getString();
        }
        String uuid = entity.getUUID().toString();
        return uuid.substring(0, 8);
    }

    /**
     * Opens lazily. After the shutdown hook nulls the writer, the next write reopens the file and
     * rolls the previous one again.
     */
    private static synchronized BufferedWriter writer() throws IOException {
        if (writer == null) {
            Path logsDir = FMLPaths.GAMEDIR.get().resolve("logs");
            Files.createDirectories(logsDir);
            Path logPath = logsDir.resolve(FILE_NAME);
            // Rolling before opening keeps the previous file as .log.1; otherwise
            // TRUNCATE_EXISTING would erase it. Only one older generation is kept.
            rollExistingFile(logPath);
            writer = Files.newBufferedWriter(logPath, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
            writer.write("# session start " + Instant.now() + " mod=aicompanion");
            writer.newLine();
            // The counter is reset after the header is written, so the header line is not counted.
            approxBytesWritten = 0;
        }
        return writer;
    }

    /** Move {@code path} → {@code .log.1} (overwriting prior roll). One-step rollover. */
    private static void rollExistingFile(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        Path rolled = path.resolveSibling(FILE_NAME + ".1");
        Files.move(path, rolled, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void rotate() throws IOException {
        writer.close();
        writer = null;
        // Reopening rolls the current file to .log.1 and starts a fresh one.
        writer();
    }

    /**
     * Clears the throttle map and closes the writer on server stop.
     */
    @EventBusSubscriber(modid = "aicompanion")
    static final class ShutdownHook {

        private ShutdownHook() {
        }

        @SubscribeEvent
        static void onServerStopping(ServerStoppingEvent event) {
            // Same lock as write(), so the writer is never closed mid-line.
            synchronized (StateTextRenderLog.class) {
                // Clearing the throttle lets the next server session log each companion
                // immediately.
                LAST_LOG_MS.clear();
                if (writer != null) {
                    try {
                        writer.flush();
                        writer.close();
                    } catch (IOException ignored) {
                        // shutdown path — swallow
                    } finally {
                        // The writer is nulled even if close fails, so a later write opens a fresh
                        // file.
                        writer = null;
                    }
                }
            }
        }
    }
}
