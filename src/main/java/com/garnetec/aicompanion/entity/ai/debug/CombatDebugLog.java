/*
 * Writes combat events for jump attacks and vetoed ground attacks as tab-separated lines in a
 * per-session file. Each public method checks the dev gate, then formats the target type, the
 * companion's position and event-specific numbers before calling write. write prepends the
 * caller's tick, the event type and the entity label. Then it sends the line to a lazily opened
 * writer, flushing after every line. The writer is rotated to .1 once the size estimate passes
 * 20MB and is closed by the server-stopping hook. After one IOException, write becomes a no-op.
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
 * 战斗调试结构化日志。
 *
 * 记录跳劈相关事件：起跳（{@code JUMP_START}）、暴击（{@code JUMP_CRIT}）、
 * 跳过（{@code JUMP_SKIPPED}）、出手（{@code JUMP_STRIKE}）、结束（{@code JUMP_END}）、
 * 未暴击（{@code NO_CRIT}）与站地出手被否决（{@code GROUND_ATTACK_VETOED}）。
 *
 * 文件策略：
 *   - 路径 {@code <gameDir>/logs/aicompanion-combat.log}，单文件上限 20MB；
 *     超限 rotate 成 .1 后重建。
 *   - 开机时旧文件移为 .1，新文件 truncate。
 *   - tab 分隔；首行是注释（mod=aicompanion）。
 *   - 写入异常 try/catch 内吞，不影响游戏；{@code disabledDueToError} 一次后旁路。
 *
 * 启用开关：沿用 {@link DebugLogGate#DEV}。
 */
public final class CombatDebugLog {

	private CombatDebugLog() {}

	/** 是否启用日志采集（沿用 DEV gate）。 */
	public static final boolean ENABLED = DebugLogGate.DEV;

	private static final String FILE_NAME = "aicompanion-combat.log";
	/**
	 * 20,971,520 characters' worth by the estimate in write, which counts chars plus one per
	 * newline.
	 */
	private static final long MAX_FILE_SIZE_BYTES = 20L * 1024 * 1024;

	private static volatile BufferedWriter writer = null;
	private static long approxBytesWritten = 0L;
	/**
	 * Never reset once set, so after one failed write or open nothing more is logged for the life
	 * of the class.
	 */
	private static boolean disabledDueToError = false;

	/**
	 * Numbers go through format, so fallDistance 1.25 and deltaY -0.0784 print as "1.25" and
	 * "-0.08".
	 */
	public static synchronized void logJumpCrit(long tick, CompanionEntity entity, Entity target,
			float fallDistance, double deltaMovementY, double critBonusDamage) {
		if (!ENABLED) return;
		write(tick, "JUMP_CRIT", entity,
			"target=" + target.getType().toShortString(),
			"pos=" + posLabel(entity),
			"fallDistance=" + format(fallDistance),
			"deltaY=" + format(deltaMovementY),
			"critBonusDamage=" + format(critBonusDamage));
	}

	/** 起跳记录——含判定形式与伴侣当时距目标。 */
	public static synchronized void logJumpStart(long tick, CompanionEntity entity,
			Entity target, String mode, double distance) {
		if (!ENABLED) return;
		write(tick, "JUMP_START", entity,
			"target=" + target.getType().toShortString(),
			"pos=" + posLabel(entity),
			"mode=" + mode,
			"distance=" + format(distance));
	}

	/**
	 * reason is written verbatim, so a null reason prints as "reason=null".
	 */
	public static synchronized void logJumpSkipped(long tick, CompanionEntity entity,
			Entity target, String reason) {
		if (!ENABLED) return;
		write(tick, "JUMP_SKIPPED", entity,
			"target=" + target.getType().toShortString(),
			"pos=" + posLabel(entity),
			"reason=" + reason);
	}

	/** 站地近战出手被否决记录。 */
	public static synchronized void logGroundAttackVetoed(long tick, CompanionEntity entity,
			Entity target, String reason) {
		if (!ENABLED) return;
		write(tick, "GROUND_ATTACK_VETOED", entity,
			"target=" + target.getType().toShortString(),
			"pos=" + posLabel(entity),
			"reason=" + reason);
	}

	/** 跳劈出手判定记录。 */
	public static synchronized void logJumpStrike(long tick, CompanionEntity entity,
			Entity target, boolean critPredicted, float fallDistance, double deltaMovementY) {
		if (!ENABLED) return;
		write(tick, "JUMP_STRIKE", entity,
			"target=" + target.getType().toShortString(),
			"pos=" + posLabel(entity),
			"critPredicted=" + critPredicted,
			"fallDistance=" + format(fallDistance),
			"deltaY=" + format(deltaMovementY));
	}

	/** 一跳结束，含空中总用时。 */
	public static synchronized void logJumpEnd(long tick, CompanionEntity entity,
			Entity target, String reason, int airborneTicks) {
		if (!ENABLED) return;
		write(tick, "JUMP_END", entity,
			"target=" + target.getType().toShortString(),
			"pos=" + posLabel(entity),
			"reason=" + reason,
			"airborneTicks=" + airborneTicks);
	}

	/**
	 * Shares the target, pos and reason columns with JUMP_SKIPPED and GROUND_ATTACK_VETOED, so
	 * these three events parse the same way.
	 */
	public static synchronized void logNoCrit(long tick, CompanionEntity entity,
			Entity target, String reason) {
		if (!ENABLED) return;
		write(tick, "NO_CRIT", entity,
			"target=" + target.getType().toShortString(),
			"pos=" + posLabel(entity),
			"reason=" + reason);
	}

	/**
	 * Locale.ROOT keeps '.' as the decimal mark; a comma decimal mark would clash with the commas
	 * between coordinates. Example: (12.345, 64.0, -3.96) becomes "12.3,64.0,-4.0".
	 */
	private static String posLabel(Entity entity) {
		return String.format(Locale.ROOT, "%.1f,%.1f,%.1f",
			entity.getX(), entity.getY(), entity.getZ());
	}

	/**
	 * Rounds to two places with a '.' decimal mark in every locale, e.g. 3.14159 becomes "3.14".
	 */
	private static String format(double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}

	/**
	 * Line layout: tick, event type, entity=label, then each field, all separated by tabs and
	 * ended by the platform line separator.
	 */
	private static void write(long tick, String eventType, CompanionEntity entity, String... fields) {
		if (disabledDueToError) return;
		StringBuilder line = new StringBuilder();
		line.append(tick)
			.append('\t').append(eventType)
			.append('\t').append("entity=").append(entityLabel(entity));
		for (String field : fields) {
			line.append('\t').append(field);
		}
		try {
			BufferedWriter w = writer();
			w.write(line.toString());
			w.newLine();
			w.flush();
			// The newline is counted as one char even though newLine may write two on some
			// platforms.
			approxBytesWritten += line.length() + 1;
			if (approxBytesWritten > MAX_FILE_SIZE_BYTES) {
				rotate();
			}
		} catch (IOException e) {
			// The message goes to standard error, and the exception is swallowed so combat logic
			// continues.
			disabledDueToError = true;
			System.err.println("[aicompanion] CombatDebugLog write failed, disabling for this session: " + e);
		}
	}

	private static String entityLabel(CompanionEntity entity) {
		if (entity.hasCustomName() && entity.getCustomName() != null) {
			return entity.getCustomName().getString();
		}
		// Without a custom name, the label is the first 8 characters of the UUID string, e.g.
		// "1a2b3c4d".
		return entity.getUUID().toString().substring(0, 8);
	}

	private static synchronized BufferedWriter writer() throws IOException {
		if (writer == null) {
			Path logsDir = FMLPaths.GAMEDIR.get().resolve("logs");
			Files.createDirectories(logsDir);
			Path logPath = logsDir.resolve(FILE_NAME);
			// The existing file is moved to .1 before the new one is opened with
			// TRUNCATE_EXISTING, which leaves exactly one older file per open.
			rollExistingFile(logPath);
			writer = Files.newBufferedWriter(
				logPath,
				StandardCharsets.UTF_8,
				StandardOpenOption.CREATE,
				StandardOpenOption.TRUNCATE_EXISTING,
				StandardOpenOption.WRITE
			);
			// Each new file starts with a "#" line carrying the current instant. Tools reading the
			// file should skip lines starting with '#'.
			writer.write("# session start " + Instant.now() + " mod=aicompanion");
			writer.newLine();
			approxBytesWritten = 0L;
		}
		return writer;
	}

	private static void rollExistingFile(Path path) throws IOException {
		if (java.nio.file.Files.exists(path)) {
			Path previous = path.resolveSibling(FILE_NAME + ".1");
			java.nio.file.Files.move(path, previous, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Order matters: close flushes and releases the file, setting null forces writer() to reopen,
	 * and the reopen moves this file to .1.
	 */
	private static void rotate() throws IOException {
		writer.close();
		writer = null;
		writer();
	}

	@EventBusSubscriber(modid = "aicompanion")
	static final class ShutdownHook {
		private ShutdownHook() {}

		@SubscribeEvent
		static synchronized void onServerStopping(ServerStoppingEvent event) {
			// finally clears the field even if flush or close throws, so a later write always
			// tries a fresh open.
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
