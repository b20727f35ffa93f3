/*
 * Logs the companion's bow combat as tab-separated lines in logs/aicompanion-ranged.log: shots,
 * skipped shots, kiting, retreat steps, ammunition and bow availability. Every public method holds
 * the class lock, returns at once when ENABLED is false, and adds the companion's position through
 * posLabel. Numbers go through fmt or posLabel with Locale.ROOT, so the decimal mark is a dot.
 * write shares the lazy-open, flush-per-line, 20 MB rotation and disable-on-error handling used by
 * the other debug logs.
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

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * 開発時限定: コンパニオンの遠距離(弓)戦の発砲・見送り・弾薬・撤退の状況を
 * logs/aicompanion-ranged.log に書き出す。DebugLogGate 経由のゲート配下でのみ書き出す。
 */
public final class RangedCombatLog {
    public static final boolean ENABLED = DebugLogGate.DEV;

    private static final String FILE_NAME = "aicompanion-ranged.log";
    // 上限 20MB。超えたら1世代ローテーション。
    private static final long MAX_FILE_SIZE_BYTES = 20L * 1024 * 1024;

    private static volatile BufferedWriter writer;
    private static long approxBytesWritten;
    private static boolean disabledDueToError;

    private RangedCombatLog() {
    }

    public static synchronized void logShoot(long tick, CompanionEntity entity, Entity target, double distance,
                                             float charge, String ammoSummary, boolean consumed, double effectivePitchDeg) {
        if (!ENABLED) {
            return;
        }
        // The target is given by its entity type, not a name or id, so two mobs of one type print
        // alike.
        write(tick, "SHOOT", entity,
                "target=" + target.getType().toShortString(),
                "pos=" + posLabel(entity),
                "distance=" + fmt(distance),
                "charge=" + fmt(charge),
                "pitch=" + fmt(effectivePitchDeg),
                "ammo=" + ammoSummary,
                "consumed=" + consumed);
    }

    public static synchronized void logKite(long tick, CompanionEntity entity, Entity target, String phase, double distance) {
        if (!ENABLED) {
            return;
        }
        // The event type is built from phase, so a phase of START gives KITE_START; phase values
        // are not checked here.
        write(tick, "KITE_" + phase, entity,
                "target=" + target.getType().toShortString(),
                "pos=" + posLabel(entity),
                "distance=" + fmt(distance));
    }

    public static synchronized void logNoShot(long tick, CompanionEntity entity, Entity target, String reason, double distance) {
        if (!ENABLED) {
            return;
        }
        // reason is free text from the caller, unlike the enum reasons in the other debug logs.
        write(tick, "NO_SHOT", entity,
                "target=" + target.getType().toShortString(),
                "pos=" + posLabel(entity),
                "reason=" + reason,
                "distance=" + fmt(distance));
    }

    public static synchronized void logOutOfAmmo(long tick, CompanionEntity entity, String detail) {
        if (!ENABLED) {
            return;
        }
        write(tick, "OUT_OF_AMMO", entity, "pos=" + posLabel(entity), "reason=" + detail);
    }

    public static synchronized void logBowState(long tick, CompanionEntity entity, boolean hasBow) {
        if (!ENABLED) {
            return;
        }
        // One flag picks both fields: true writes BOW_READY with reason=BOW_AVAILABLE, false
        // writes NO_BOW with reason=NO_BOW_ANYWHERE.
        write(tick, hasBow ? "BOW_READY" : "NO_BOW", entity,
                "pos=" + posLabel(entity),
                "reason=" + (hasBow ? "BOW_AVAILABLE" : "NO_BOW_ANYWHERE"));
    }

    public static synchronized void logRestock(long tick, CompanionEntity entity, String result) {
        if (!ENABLED) {
            return;
        }
        // result is written under the key ammo, the same key logShoot uses for its ammo summary.
        write(tick, "RESTOCK", entity, "pos=" + posLabel(entity), "ammo=" + result);
    }

    /**
     * 撤退処理の各段階を phase ごとに報告する。
     */
    public static synchronized void logRetreat(long tick, CompanionEntity entity, String phase, String detail) {
        if (!ENABLED) {
            return;
        }
        // Uses the same prefixing as logKite, so a phase of ARRIVED would give RETREAT_ARRIVED.
        write(tick, "RETREAT_" + phase, entity, "pos=" + posLabel(entity), "detail=" + detail);
    }

    private static String posLabel(Entity entity) {
        // Locale.ROOT keeps a dot as the decimal mark, so the commas here only separate axes;
        // x=12.34, y=64, z=-3 prints 12.3,64.0,-3.0.
        return String.format(Locale.ROOT, "%.1f,%.1f,%.1f", entity.getX(), entity.getY(), entity.getZ());
    }

    private static String fmt(double value) {
        // Two decimals with HALF_UP rounding: 7.5 prints 7.50, and a float charge of 0.8f, widened
        // to 0.800000011920929, prints 0.80.
        return String.format(Locale.ROOT, "%.2f", value);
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
            // The estimate grows by line length plus one and is zeroed each time writer opens a
            // new file.
            approxBytesWritten += line.length() + 1;
            if (approxBytesWritten > MAX_FILE_SIZE_BYTES) {
                // Crossing 20,971,520 closes this file, moves it to aicompanion-ranged.log.1 and
                // opens an empty one.
                rotate();
            }
        } catch (IOException exception) {
            disabledDueToError = true;
            // After this message, the disabled flag stops all further writes until the class is
            // loaded again.
            System.err.println("[aicompanion] RangedCombatLog write failed, disabling for this session: " + exception);
        }
    }

    private static String entityLabel(CompanionEntity entity) {
        if (entity.hasCustomName() && entity.getCustomName() != null) {
            return entity.getCustomName().getString();
        }
        // An entity with no custom name is labelled by its UUID's first eight characters, for
        // example 123e4567.
        return entity.getUUID().toString().substring(0, 8);
    }

    private static synchronized BufferedWriter writer() throws IOException {
        if (writer == null) {
            Path logsDir = FMLPaths.GAMEDIR.get().resolve("logs");
            Files.createDirectories(logsDir);
            Path logPath = logsDir.resolve(FILE_NAME);
            // Moves a log left from an earlier session aside before the new file is opened with
            // truncation.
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
            Files.move(path, previous, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void rotate() throws IOException {
        writer.close();
        writer = null;
        // Reentering the synchronized writer works here because the caller already holds the class
        // lock.
        writer();
    }

    @EventBusSubscriber(modid = "aicompanion")
    static final class ShutdownHook {
        private ShutdownHook() {
        }

        @SubscribeEvent
        static synchronized void onServerStopping(ServerStoppingEvent event) {
            // Runs under the RangedCombatLog.ShutdownHook.class monitor, a different one from the
            // monitor the log methods hold.
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException ignored) {
                } finally {
                    // Cleared in finally, so the next logging call, if any, starts a new file.
                    writer = null;
                }
            }
        }
    }
}
