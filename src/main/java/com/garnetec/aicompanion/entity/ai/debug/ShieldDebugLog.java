/*
 * Records the companion's shield use as tab-separated lines in logs/aicompanion-shield.log under
 * the game directory. It logs the start and end of a block, the state read when a hit reaches the
 * shield, calls to take damage, cancelled knockback and the block sound. Each public log method
 * returns at once when ENABLED is false. Otherwise it passes an event name and key=value fields to
 * write. write builds the line, gets the shared static writer (opened on first use, with the
 * previous file moved to .1), flushes it and rotates after about 20 MiB. An IOException stops all
 * further logging, and the server-stopping hook closes the writer.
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
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Диагностический логгер блока щитом — начало и конец блока (BLOCK_START/BLOCK_STOP),
 * проверка входящего удара щитом (DAMAGE_HIT), вызовы получения урона (HURT_CALL),
 * отмена отбрасывания (KB_CANCEL) и звук блока (BLOCK_SOUND).
 *
 * Завёрнут в {@link DebugLogGate#DEV}.
 */
public final class ShieldDebugLog {
    public static final boolean ENABLED = DebugLogGate.DEV;

    private static final String FILE_NAME = "aicompanion-shield.log";
    /**
     * The limit is 20,971,520 and is compared with a character count, so it only approximates the
     * file size in bytes.
     */
    private static final long MAX_FILE_SIZE_BYTES = 20 * 1024 * 1024;

    /**
     * Why a block ended. The constant's name is written into the reason field of BLOCK_STOP lines.
     */
    public enum StopReason {
        TIMEOUT, ATTACKER_DEAD, OUT_OF_RANGE, SHIELD_LOST, INTERRUPTED
    }

    /**
     * Created on first use by writer(). rotate() and the shutdown hook set it to null so that the
     * next write opens a new file.
     */
    private static volatile BufferedWriter writer;
    /**
     * Line length plus one newline per line, reset each time a file is opened. The header line is
     * not counted.
     */
    private static long approxBytesWritten;
    /**
     * Once set by an IOException, nothing here clears it and write drops every later line.
     */
    private static boolean disabledDueToError;

    private ShieldDebugLog() {
    }

    public static synchronized void logStart(long tick, CompanionEntity entity, LivingEntity attacker) {
        if (!ENABLED) {
            return;
        }
        // The entity passed as attacker is read without a null check here, so it must be non-null.
        // distSq is the squared distance, not the distance: two entities 3 blocks apart log 9.0.
        write(tick, "BLOCK_START", entity,
                "attacker=" + attacker.getType().toShortString(),
                "distSq=" + format(entity.distanceToSqr(attacker)));
    }

    public static synchronized void logStop(long tick, CompanionEntity entity, StopReason reason, int blockTicks) {
        if (!ENABLED) {
            return;
        }
        // The tick comes from the caller rather than from the entity, as in BLOCK_START, so both
        // lines share the caller's clock. blockTicks is written exactly as passed.
        write(tick, "BLOCK_STOP", entity, "reason=" + reason, "blockTicks=" + blockTicks);
    }

    /**
     * Снимок состояния блока в момент проверки входящего удара щитом: исходное решение
     * о блоке, использование предмета в левой руке и наличие щита.
     */
    public static synchronized void logDamageHit(long tick, CompanionEntity entity, @Nullable LivingEntity attacker,
                                                  boolean vanillaWouldBlock, boolean isUsingItem,
                                                  int useItemRemainingTicks, boolean holdingShield) {
        if (!ENABLED) {
            return;
        }
        // Unlike logStart, a missing entity is written as attacker=null. The three flags appear as
        // true or false, and the remaining use ticks appear as the raw integer.
        write(tick, "DAMAGE_HIT", entity,
                "attacker=" + (attacker == null ? "null" : attacker.getType().toShortString()),
                "vanillaWouldBlock=" + vanillaWouldBlock,
                "isUsingItem=" + isUsingItem,
                "useItemRemainingTicks=" + useItemRemainingTicks,
                "holdingShield=" + holdingShield);
    }

    public static synchronized void logHurtCall(long tick, CompanionEntity entity,
                                                 @Nullable LivingEntity attacker, float amount,
                                                 int invulnerableTimeBefore, float lastHurtBefore,
                                                 boolean result) {
        if (!ENABLED) {
            return;
        }
        // amount and lastHurtBefore go through format, so 5.67 is written as 5.7. The two "before"
        // values and the result are written exactly as the caller captured them.
        write(tick, "HURT_CALL", entity,
                "attacker=" + (attacker == null ? "null" : attacker.getType().toShortString()),
                "amount=" + format(amount),
                "invulnerableTimeBefore=" + invulnerableTimeBefore,
                "lastHurtBefore=" + format(lastHurtBefore),
                "result=" + result);
    }

    public static synchronized void logKnockbackCancelled(long tick, CompanionEntity entity, float originalStrength) {
        if (!ENABLED) {
            return;
        }
        // The strength passes through format with one decimal, so 0.4 is written as 0.4 and 0.45
        // as roughly 0.5.
        write(tick, "KB_CANCEL", entity, "originalStrength=" + format(originalStrength));
    }

    /**
     * Метка времени звука блока щитом.
     */
    public static synchronized void logBlockSound(long tick, CompanionEntity entity) {
        if (!ENABLED) {
            return;
        }
        // BLOCK_SOUND lines carry only the tick and the entity label, with no extra fields.
        write(tick, "BLOCK_SOUND", entity);
    }

    private static String format(double value) {
        // Locale.ROOT keeps a dot as the decimal separator on every system locale, so 12.34 always
        // becomes "12.3" and never "12,3", and the columns parse the same everywhere.
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static void write(long tick, String eventType, CompanionEntity entity, String... fields) {
        if (disabledDueToError) {
            return;
        }

        StringBuilder line = new StringBuilder();
        // Columns are tick, event type, entity label, then each field, joined by single tabs.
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
            // Every line is flushed as soon as it is written, so the file stays current while
            // blocks are happening.
            w.flush();
            approxBytesWritten += line.length() + 1L;
            // The check runs after the write, so the file may exceed the limit by the last line
            // before it is rotated.
            if (approxBytesWritten > MAX_FILE_SIZE_BYTES) {
                rotate();
            }
        } catch (IOException e) {
            // Any failure to open, write or rotate disables this logger instead of propagating out
            // of combat code.
            disabledDueToError = true;
            System.err.println("[aicompanion] ShieldDebugLog write failed, disabling for this session: " + e);
        }
    }

    private static String entityLabel(CompanionEntity entity) {
        if (entity.hasCustomName() && entity.getCustomName() != null) {
            return entity.getCustomName().getString();
        }
        // With no custom name, the label is the UUID string's first 8 characters, its first hex
        // group.
        return entity.getUUID().toString().substring(0, 8);
    }

    private static synchronized BufferedWriter writer() throws IOException {
        if (writer == null) {
            Path logsDir = FMLPaths.GAMEDIR.get().resolve("logs");
            Files.createDirectories(logsDir);
            Path logPath = logsDir.resolve(FILE_NAME);
            // The old file becomes aicompanion-shield.log.1, replacing any earlier .1, so at most
            // one previous log is kept.
            rollExistingFile(logPath);
            writer = Files.newBufferedWriter(
                    logPath,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
            writer.write("# session start " + Instant.now() + " mod=aicompanion");
            writer.newLine();
            // Reset on every open, so the count starts from zero for each new file.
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
        // With writer set to null, writer() opens a new file, and the full one is moved to .1 on
        // the way.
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
            // After closing, writer is null again, and any later log call in the same process
            // reopens the file and rolls this one to .1.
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
