/*
 * Writes tab-separated swimming diagnostics to logs/aicompanion-swim.log under the game directory:
 * entering and leaving water, the start and end of a break to surface for air, and blocked swim
 * paths. Each public log method returns at once when ENABLED is false. Otherwise it hands
 * key=value fields to write, which stamps the line with the entity's own tick count. Lines go
 * through one shared static writer that is opened on first use (moving the previous file to .1),
 * flushed per line and rotated after about 20 MiB. The server-stopping hook closes the writer.
 */
package com.garnetec.aicompanion.entity.ai.debug;

import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.pathengine.core.BlockedReason;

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
 * Диагностический логгер плавания: вход в воду и выход из неё, всплытие за воздухом
 * и блокировки пути вплавь.
 *
 * Завёрнут в {@link DebugLogGate#DEV}.
 */
public final class SwimLog {
    public static final boolean ENABLED = DebugLogGate.DEV;

    private static final String FILE_NAME = "aicompanion-swim.log";
    /**
     * The limit is 20,971,520, measured as characters plus one per newline rather than encoded
     * bytes.
     */
    private static final long MAX_FILE_SIZE_BYTES = 20 * 1024 * 1024;

    /**
     * Null until the first write and again after rotation or server stop. While null, the next
     * write opens the file.
     */
    private static volatile BufferedWriter writer;
    private static long approxBytesWritten;
    /**
     * Set by the first IOException. Nothing in this class clears it, so all later lines are
     * dropped.
     */
    private static boolean disabledDueToError;

    private SwimLog() {
    }

    public static synchronized void logEnterWater(CompanionEntity entity, BlockPos pos) {
        if (!ENABLED) {
            return;
        }
        // The position comes from the caller, not from the entity. EXIT_WATER uses the same rule.
        write(entity, "ENTER_WATER", "pos=" + posStr(pos));
    }

    public static synchronized void logExitWater(CompanionEntity entity, BlockPos pos) {
        if (!ENABLED) {
            return;
        }
        write(entity, "EXIT_WATER", "pos=" + posStr(pos));
    }

    public static synchronized void logAirBreakStart(CompanionEntity entity, int airPercent) {
        if (!ENABLED) {
            return;
        }
        // air% is written exactly as passed, without rounding or range checks. The position here
        // is read from the entity at the time of the call.
        write(entity, "AIR_BREAK_START", "air%=" + airPercent,
                "pos=" + posStr(entity.blockPosition()));
    }

    public static synchronized void logAirBreakEnd(CompanionEntity entity, int airPercent, int tookTicks) {
        if (!ENABLED) {
            return;
        }
        // tookTicks is written as given, next to the entity's current block position.
        write(entity, "AIR_BREAK_END", "air%=" + airPercent, "tookTicks=" + tookTicks,
                "pos=" + posStr(entity.blockPosition()));
    }

    public static synchronized void logSwimBlocked(CompanionEntity entity, BlockPos pos, BlockedReason reason) {
        if (!ENABLED) {
            return;
        }
        // The reason is written through its string form.
        write(entity, "SWIM_BLOCKED", "pos=" + posStr(pos), "reason=" + reason);
    }

    public static String posStr(BlockPos pos) {
        // Formats as x,y,z with no spaces, so (10, 64, -3) becomes "10,64,-3", which keeps each
        // field free of tabs.
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    private static void write(CompanionEntity entity, String eventType, String... fields) {
        if (disabledDueToError) {
            return;
        }

        StringBuilder line = new StringBuilder();
        // The tick column is entity.tickCount, the entity's own age in ticks, not the world game
        // time passed in by ShieldDebugLog and ReturnStowLog. Ticks from these files therefore
        // count on different clocks.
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
            // Flushed per line, so each event reaches the file before the call returns.
            w.flush();
            approxBytesWritten += line.length() + 1L;
            // The limit is checked after writing, so one line may take the file past it before
            // rotation.
            if (approxBytesWritten > MAX_FILE_SIZE_BYTES) {
                rotate();
            }
        } catch (IOException e) {
            // An open, write or rotate failure disables this logger instead of throwing into the
            // swim logic.
            disabledDueToError = true;
            System.err.println("[aicompanion] SwimLog write failed, disabling for this session: " + e);
        }
    }

    private static String entityLabel(CompanionEntity entity) {
        if (entity.hasCustomName() && entity.getCustomName() != null) {
            return entity.getCustomName().getString();
        }
        // Without a custom name, the label is the first 8 characters of the UUID string.
        return entity.getUUID().toString().substring(0, 8);
    }

    private static synchronized BufferedWriter writer() throws IOException {
        if (writer == null) {
            Path logsDir = FMLPaths.GAMEDIR.get().resolve("logs");
            Files.createDirectories(logsDir);
            Path logPath = logsDir.resolve(FILE_NAME);
            // The earlier log moves to aicompanion-swim.log.1 and replaces any older .1, so only
            // one previous file survives.
            rollExistingFile(logPath);
            writer = Files.newBufferedWriter(
                    logPath,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
            writer.write("# session start " + Instant.now() + " mod=aicompanion");
            writer.newLine();
            // Reset on every open, so the limit applies to each file separately.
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
        // Setting writer to null makes writer() roll the full file to .1 and open a new one with a
        // fresh header.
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
            // Leaves writer null, so a later call in the same process reopens the file and moves
            // this log to .1.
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
