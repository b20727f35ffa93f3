/*
 * Appends one tab-separated line per auto-torch placement or refusal to a per-session text file in
 * the game directory's logs folder. The public log methods return at once unless the dev gate is
 * on. Otherwise they pass a list of fields to write, which adds the companion's own tick count,
 * the event type and a short entity label in front. The file is opened on the first write, moves
 * any previous file aside, and is replaced by a fresh file once the running size estimate passes
 * the cap. The server-stopping hook closes it.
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

import net.minecraft.core.BlockPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * 自动放火把/补光结构化日志。
 *
 * 每条记录含伴侣 tick、事件类型、伴侣标识与字段。
 *
 * 文件策略：
 * - 路径 `<gameDir>/logs/aicompanion-autotorch.log`，单文件上限 20MB；超限 rotate 成 .1 后重建。
 * - 开机时旧文件移为 .1，新文件 truncate。
 * - tab 分隔；首行注释。
 * - 写入异常 try/catch 内吞，disabledDueToError 兜底。
 *
 * 启用开关：沿用 {@link DebugLogGate#DEV}。
 */
public final class AutoTorchLog {

	private AutoTorchLog() {}

	public static final boolean ENABLED = DebugLogGate.DEV;

	private static final String FILE_NAME = "aicompanion-autotorch.log";
	/**
	 * 20 * 1024 * 1024 = 20,971,520; rotation fires only once the estimate is strictly above this
	 * value.
	 */
	private static final long MAX_FILE_SIZE_BYTES = 20L * 1024 * 1024;

	/**
	 * Null until the first write, and null again after rotation or server stop; writer() treats
	 * null as a signal to open a new file.
	 */
	private static volatile BufferedWriter writer = null;
	private static long approxBytesWritten = 0L;
	/**
	 * Set by the first IOException in write and never cleared in this class, so every later write
	 * is skipped.
	 */
	private static boolean disabledDueToError = false;

	public enum Reason {
		TORCH_NEARBY,
		NO_VALID_CELL
	}

	/**
	 * Example output: "1200\tPLACED\tentity=1a2b3c4d\tcell=10,64,-3\tlightBefore=2". Here 1200 is
	 * the entity's tickCount, not a tick value passed in by the caller.
	 */
	public static synchronized void logPlaced(CompanionEntity entity, BlockPos cell, int light) {
		if (!ENABLED) return;
		write(entity, "PLACED",
			"cell=" + posStr(cell),
			"lightBefore=" + light);
	}

	public static synchronized void logBlocked(CompanionEntity entity, BlockPos feet, Reason reason) {
		if (!ENABLED) return;
		write(entity, "BLOCKED",
			"feet=" + posStr(feet),
			"reason=" + reason);
	}

	/**
	 * Plain integer coordinates joined by commas, so (10, 64, -3) becomes "10,64,-3".
	 */
	public static String posStr(BlockPos pos) {
		return pos.getX() + "," + pos.getY() + "," + pos.getZ();
	}

	private static void write(CompanionEntity entity, String eventType, String... fields) {
		if (disabledDueToError) return;
		StringBuilder line = new StringBuilder();
		line.append(entity.tickCount)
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
			// Counts UTF-16 chars plus one for the line break, not encoded bytes, so the size is
			// an estimate. The session header line is not counted.
			approxBytesWritten += line.length() + 1;
			if (approxBytesWritten > MAX_FILE_SIZE_BYTES) {
				rotate();
			}
		} catch (IOException e) {
			disabledDueToError = true;
			System.err.println("[aicompanion] AutoTorchLog write failed, disabling for this session: " + e);
		}
	}

	/**
	 * When no custom name is set, falls back to the first 8 characters of the UUID string, e.g.
	 * "1a2b3c4d" from "1a2b3c4d-...".
	 */
	private static String entityLabel(CompanionEntity entity) {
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
			// The old file is moved before the new one is opened. So each open, at startup or on
			// rotation, keeps exactly one previous file as .1 and overwrites any older .1.
			rollExistingFile(logPath);
			writer = Files.newBufferedWriter(
				logPath,
				StandardCharsets.UTF_8,
				StandardOpenOption.CREATE,
				StandardOpenOption.TRUNCATE_EXISTING,
				StandardOpenOption.WRITE
			);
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

	/**
	 * Closing first puts buffered data on disk before the reopen in writer() moves this file to .1
	 * and starts an empty one.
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
			// After this, a later write would reopen the log and push the current file to .1.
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
