package com.garnetec.aicompanion.entity.ai.pathfinding.debug;

import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.ai.debug.DebugLogGate;
import com.garnetec.pathengine.core.BlockedReason;
import com.garnetec.pathengine.core.CompanionPath;
import com.garnetec.pathengine.core.CompanionPathNode;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Single-file debug logger for pathfinding diagnosis.
 *
 * <p>Writes a tab-separated event log to {@code logs/aicompanion-pathfinding.log} in the game
 * directory.
 *
 * <p>Design contract:
 *   <ul>
 *     <li>Gated via {@link #ENABLED} = {@link DebugLogGate#DEV}; when disabled, every public
 *         API returns immediately.</li>
 *     <li>Single shared file across all companions; tab-separated lines; first field is the
 *         tick passed by the caller.</li>
 *     <li>{@link #checkPillarStuck(long, CompanionEntity, CompanionPath)} maintains a tiny
 *         per-entity (lastPos, consecutive) buffer used to fire a {@code PILLAR_STUCK} event
 *         when the planner returns PILLAR_UP as the first move at the same position 3
 *         or more times in a row.</li>
 *     <li>The file is rotated once the approximate written size exceeds
 *         {@link #MAX_FILE_SIZE_BYTES}; a single {@code .log.1} backup is retained and replaced
 *         via {@link Files#move}.</li>
 *   </ul>
 */
public final class PathDebugLog {

    /** Compile-time gate taken from {@link DebugLogGate#DEV}. */
    public static final boolean ENABLED = DebugLogGate.DEV;

    /**
     * The file sits in <game dir>/logs; on the first write of each session the previous file is
     * moved to this name plus ".1".
     */
    private static final String FILE_NAME = "aicompanion-pathfinding.log";
    /**
     * 20 * 1024 * 1024 = 20,971,520. Rotation triggers once the running count passes this.
     */
    private static final long MAX_FILE_SIZE_BYTES = 20L * 1024 * 1024;

    private static volatile BufferedWriter writer;
    private static volatile Path logPath;
    /**
     * Counts UTF-16 chars plus one per line, not encoded bytes. Multi-byte UTF-8 characters and a
     * two-char line separator are undercounted, and the session header is never counted.
     */
    private static long approxBytesWritten;
    /**
     * Streaks are keyed by entity UUID and cleared when the server stops.
     */
    private static final Map<UUID, PillarStuckState> PILLAR_STATE = new ConcurrentHashMap<>();

    /**
     * Once set, nothing shown resets this, so logging stays off for the rest of the process.
     */
    private static boolean disabledDueToError;

    private PathDebugLog() {}

    // ═══════════════════════ Public line builders ═══════════════════════

    /**
     * Emit a REQUEST row for a path request, with horizontal/vertical distance and whether the
     * goal lies inside the cache radii.
     */
    public static synchronized void logRequest(long tick, CompanionEntity entity, BlockPos start, BlockPos goal,
            int cacheHorizontalRadius, int cacheVerticalRadius, boolean hasJunkBlock, boolean walkOnlyMode) {
        if (!ENABLED) return;
        int dx = Math.abs(goal.getX() - start.getX());
        int dz = Math.abs(goal.getZ() - start.getZ());
        int dy = Math.abs(goal.getY() - start.getY());
        // Cast before multiplying so large offsets cannot overflow int. Example: dx=3, dz=4 gives
        // hdist=5.0.
        double hdist = Math.sqrt((double) dx * dx + (double) dz * dz);
        // A per-axis box test, not the Euclidean hdist. With dx=dz=radius the goal is in range
        // although hdist is radius*1.41.
        boolean inCacheRange = dx <= cacheHorizontalRadius && dz <= cacheHorizontalRadius && dy <= cacheVerticalRadius;
        write(tick, "REQUEST", entity,
                "start=" + posString(start),
                "goal=" + posString(goal),
                "hdist=" + format(hdist),
                "vdist=" + dy,
                "inCacheRange=" + inCacheRange,
                "hasJunk=" + hasJunkBlock,
                "walkOnly=" + walkOnlyMode);
    }

    /**
     * Emit a RESULT row after a planner returns. Captures node-type histogram + reachedGoal flag,
     * and runs the pillar-stuck heuristic on first-move type. All in one place so callers only need
     * one logResult call.
     */
    public static synchronized void logResult(long tick, CompanionEntity entity, CompanionPath path) {
        if (!ENABLED) return;
        // Every node type is seeded with 0 so each RESULT row has the same columns. EnumMap
        // iterates them in declaration order.
        Map<CompanionPathNode.NodeType, Integer> counts = new EnumMap<>(CompanionPathNode.NodeType.class);
        for (CompanionPathNode.NodeType t : CompanionPathNode.NodeType.values()) {
            counts.put(t, 0);
        }
        for (CompanionPathNode n : path.nodes()) {
            counts.merge(n.type(), 1, Integer::sum);
        }
        StringBuilder detail = new StringBuilder();
        detail.append("reachedGoal=").append(path.reachedGoal())
              .append('\t').append("nodes=").append(path.nodes().size());
        for (var e : counts.entrySet()) {
            detail.append('\t').append(e.getKey()).append('=').append(e.getValue());
        }
        write(tick, "RESULT", entity, detail.toString());
        // Runs after the RESULT row is written, so any PILLAR_STUCK row follows its RESULT. This
        // is the only caller, and it relies on the ENABLED check above.
        checkPillarStuck(tick, entity, path);
    }

    /** Update the pillar-stuck buffer and emit PILLAR_STUCK if the first move was PILLAR_UP near
     *  the same position 3 or more consecutive times. */
    private static void checkPillarStuck(long tick, CompanionEntity entity, CompanionPath path) {
        // Node 0 is treated as the start, so index 1 is the first move. An empty or single-node
        // path counts as not pillaring and ends the streak.
        boolean firstIsPillar = path.nodes().size() > 1
                && path.nodes().get(1).type() == CompanionPathNode.NodeType.PILLAR_UP;
        UUID id = entity.getUUID();
        if (!firstIsPillar) {
            PILLAR_STATE.remove(id);
            return;
        }
        // The streak tracks node 1's position, not the entity's.
        BlockPos pos = path.nodes().get(1).pos();
        PillarStuckState state = PILLAR_STATE.get(id);
        // Horizontal only, squared: dx=2, dz=0 (4) continues the streak, while dx=2, dz=1 (5)
        // restarts it at 1. Height is ignored, so pillaring straight up keeps counting.
        if (state == null || horizontalDistSq(state.lastPos, pos) > 4) {
            state = new PillarStuckState();
            state.lastPos = pos;
            state.consecutive = 1;
            PILLAR_STATE.put(id, state);
        } else {
            state.consecutive++;
            // lastPos moves with every hit, so small steps can drift the window arbitrarily far.
            state.lastPos = pos;
        }
        // Fires on every call from the third on (3, 4, 5, …), not once per streak.
        if (state.consecutive >= 3) {
            write(tick, "PILLAR_STUCK", entity,
                    "consecutive=" + state.consecutive,
                    "pos=" + posString(pos));
        }
    }

    private static long horizontalDistSq(BlockPos a, BlockPos b) {
        long dx = a.getX() - b.getX();
        long dz = a.getZ() - b.getZ();
        // Squared in long so large offsets cannot overflow int.
        return dx * dx + dz * dz;
    }

    /** Emit a BLOCKED row from a remediation site. */
    public static synchronized void logBlocked(long tick, CompanionEntity entity,
            CompanionPathNode.NodeType nodeType, @Nullable BlockedReason reason, BlockPos pos) {
        if (!ENABLED) return;
        write(tick, "BLOCKED", entity,
                "nodeType=" + nodeType,
                "reason=" + reason,
                "pos=" + posString(pos));
    }

    /** Emit a PIT_ESCAPE row. */
    public static synchronized void logPitEscape(long tick, CompanionEntity entity, String reason, BlockPos pos) {
        if (!ENABLED) return;
        write(tick, "PIT_ESCAPE", entity, "reason=" + reason, "pos=" + posString(pos));
    }

    /** Emit a WEDGE_ESCAPE row. */
    public static synchronized void logWedgeEscape(long tick, CompanionEntity entity, String reason, BlockPos pos) {
        if (!ENABLED) return;
        write(tick, "WEDGE_ESCAPE", entity, "reason=" + reason, "pos=" + posString(pos));
    }

    /** Emit an UNREACHABLE_STUB row with the goal and the streak threshold. */
    public static synchronized void logUnreachableStub(long tick, CompanionEntity entity, BlockPos goal,
            int streakThreshold, boolean hasJunkBlock) {
        if (!ENABLED) return;
        write(tick, "UNREACHABLE_STUB", entity,
                "goal=" + posString(goal),
                "streak=" + streakThreshold,
                "hasJunk=" + hasJunkBlock);
    }

    /** Emit a WANDER_STUCK_OVERRIDE row. */
    public static synchronized void logWanderStuckOverride(long tick, CompanionEntity entity, BlockPos pos) {
        if (!ENABLED) return;
        write(tick, "WANDER_STUCK_OVERRIDE", entity, "pos=" + posString(pos));
    }

    /**
     * Emit a {@code PLACE} record. Captures whether the block being placed followed a
     * {@code DESCEND_SHAFT} / {@code DESCEND_STAIRCASE} node.
     */
    public static synchronized void logPlace(long tick, CompanionEntity entity,
            CompanionPathNode.NodeType nodeType, BlockPos plannedTarget, BlockPos mobPos,
            @Nullable CompanionPathNode.NodeType previousNodeType) {
        if (!ENABLED) return;
        write(tick, "PLACE", entity,
                "nodeType=" + nodeType,
                "plannedTarget=" + posString(plannedTarget),
                "mobPos=" + posString(mobPos),
                "afterDescend=" + (previousNodeType == CompanionPathNode.NodeType.DESCEND_SHAFT
                        || previousNodeType == CompanionPathNode.NodeType.DESCEND_STAIRCASE),
                "previousNodeType=" + previousNodeType);
    }

    /**
     * Emit a {@code CLEANUP} row.
     *
     * @param pos    position of the affected block.
     * @param block  block name as supplied by the caller.
     * @param result outcome as supplied by the caller.
     */
    public static synchronized void logCleanup(long tick, CompanionEntity entity, BlockPos pos,
            String block, String result) {
        if (!ENABLED) return;
        write(tick, "CLEANUP", entity,
                "pos=" + posString(pos),
                "block=" + block,
                "result=" + result);
    }

    /**
     * Emit a WORK_ANCHOR row for a work-mode action.
     *
     * @param tick tick of the emit
     * @param entity companion that fired
     * @param workMode work mode name
     * @param anchor representative BlockPos for the action
     * @param detail short event detail
     */
    public static synchronized void logWorkAnchor(long tick, CompanionEntity entity,
            String workMode, BlockPos anchor, String detail) {
        if (!ENABLED) return;
        write(tick, "WORK_ANCHOR", entity,
                "workMode=" + workMode,
                "anchor=" + posString(anchor),
                "detail=" + detail);
    }

    // ═══════════════════════ Internals ═══════════════════════

    private static String posString(BlockPos pos) {
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    private static String format(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    private static void write(long tick, String eventType, CompanionEntity entity, String... fields) {
        // After the first IO failure, every later event is dropped silently.
        if (disabledDueToError) return;
        StringBuilder line = new StringBuilder();
        line.append(tick).append('\t').append(eventType).append('\t').append("entity=").append(entityLabel(entity));
        for (String f : fields) {
            line.append('\t').append(f);
        }
        try {
            BufferedWriter w = writer();
            w.write(line.toString());
            w.newLine();
            // Flushed per line so the file is current even if the process dies, at the cost of one
            // flush per event.
            w.flush();
            approxBytesWritten += line.length() + 1;
            // Checked after writing, so a file can exceed the limit by the crossing line.
            if (approxBytesWritten > MAX_FILE_SIZE_BYTES) {
                rotate();
            }
        } catch (IOException e) {
            // Disable logging after first IO failure to avoid log-of-log-failure storms.
            disabledDueToError = true;
            System.err.println("[aicompanion] PathDebugLog write failed, disabling for this session: " + e);
        }
    }

    private static String entityLabel(CompanionEntity entity) {
        // A companion without a custom name falls back to the UUID prefix.
        if (entity.hasCustomName() && entity.getCustomName() != null) {
            return entity.getCustomName().getString();
        }
        // First 8 hex chars of the UUID; two companions can share this label.
        return entity.getUUID().toString().substring(0, 8);
    }

    /**
     * Same class monitor as the public methods (reentrant), so lazy init runs once.
     */
    private static synchronized BufferedWriter writer() throws IOException {
        if (writer == null) {
            Path logsDir = FMLPaths.GAMEDIR.get().resolve("logs");
            Files.createDirectories(logsDir);
            logPath = logsDir.resolve(FILE_NAME);
            // Must happen before opening, since the open truncates this path. Only one earlier
            // file (session or rotation) survives as .1.
            rollExistingFile(logPath);
            writer = Files.newBufferedWriter(
                    logPath,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
            // Written at the top of every new file, including after rotation.
            writer.write("# session start " + Instant.now() + " mod=aicompanion");
            writer.newLine();
            // Reset after the header, so the header is excluded from the count.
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
        writer.close();
        // Nulling forces writer() through its init path, which moves the full file to .1 and opens
        // a fresh one.
        writer = null;
        // Re-open immediately; writer() moves the current file to the .1 backup first.
        writer();
    }

    @EventBusSubscriber(modid = "aicompanion")
    static final class ShutdownHook {
        private ShutdownHook() {}

        @SubscribeEvent
        static synchronized void onServerStopping(ServerStoppingEvent event) {
            // After stop, the next write reopens and rolls the file, so the pre-stop log becomes
            // .1. disabledDueToError is not reset here.
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException ignored) {
                } finally {
                    // Nulled even if close fails, so a later write reopens instead of reusing a
                    // closed writer.
                    writer = null;
                }
            }
            PILLAR_STATE.clear();
        }
    }

    /**
     * Mutated in place under the PathDebugLog lock.
     */
    private static final class PillarStuckState {
        BlockPos lastPos;
        int consecutive;
    }
}
