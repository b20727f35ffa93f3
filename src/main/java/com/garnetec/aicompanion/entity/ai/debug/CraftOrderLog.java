/*
 * Records each crafting request from acceptance to its final state as tab-separated REQUEST, STEP
 * and OUTCOME lines in a per-session file. Callers pass the tick. Each public method checks the
 * dev gate, turns the item into its registry id and fills in "-" for empty text, then hands the
 * fields to write. write opens the writer on first use, flushes every line and rotates to .1 past
 * 20MB. One IOException turns the log off. The server-stopping hook closes the file.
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

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * 请求工作台结构化日志。每次合成请求从受理到终态的关键分支
 * （{@code REQUEST}/{@code STEP}/{@code OUTCOME}）写入 {@code aicompanion-craftorder.log}。
 * 结构同 BaseWorkLog（开机 truncate、单文件 20MB rotate、服务器关停时 flush+close），独立路径与开关。
 */
public final class CraftOrderLog {

	private CraftOrderLog() {}

	public static final boolean ENABLED = DebugLogGate.DEV;

	private static final String FILE_NAME = "aicompanion-craftorder.log";
	private static final long MAX_FILE_SIZE_BYTES = 20L * 1024 * 1024;

	/**
	 * Serves both as the optional cause on STEP lines and as the final result on OUTCOME lines;
	 * the DONE_ values and the failure values all go through logOutcome.
	 */
	public enum Outcome {
		REQUEST_ACCEPTED,
		NOT_BASE_ROLE,
		RECIPE_NONE,
		RECIPE_AMBIGUOUS_RESOLVED,
		NO_PROTECTION_AREA,
		NO_CHEST_IN_AREA,
		MISSING_MATERIAL_HARD,
		SUBCRAFT_UNAVAILABLE,
		MISSING_MATERIAL_PARTIAL,
		TABLE_NO_SPACE,
		TABLE_NO_MATERIAL,
		EXISTING_SITE_UNREACHABLE,
		CHEST_UNREACHABLE,
		INVENTORY_FULL,
		CRAFT_ASSEMBLE_FAILED,
		SITE_RECOVER_FAILED,
		NO_STORAGE_DESTINATION_DROPPED,
		STORE_OVERFLOW_DROPPED,
		TIMEOUT,
		SUPERSEDED,
		CANCELLED_ROLE_CHANGED,
		DONE_FULL,
		DONE_PARTIAL
	}

	private static volatile BufferedWriter writer = null;
	private static long approxBytesWritten = 0L;
	private static boolean disabledDueToError = false;

	/**
	 * Example output: "900\tREQUEST\tentity=1a2b3c4d\titem=minecraft:stick\tcount=4\tlabel=-" when
	 * label is null or empty.
	 */
	public static synchronized void logRequest(long tick, CompanionEntity entity, Item item, int count, String label) {
		if (!ENABLED) return;
		write(tick, "REQUEST", entity,
			"item=" + itemName(item),
			"count=" + count,
			"label=" + (label == null || label.isEmpty() ? "-" : label));
	}

	/**
	 * Null or empty detail and a null reason both print as "-", which keeps the column count
	 * fixed.
	 */
	public static synchronized void logStep(long tick, CompanionEntity entity,
			String phase, String step, String detail, @Nullable Outcome reason) {
		if (!ENABLED) return;
		write(tick, "STEP", entity,
			"phase=" + phase,
			"step=" + step,
			"detail=" + (detail == null || detail.isEmpty() ? "-" : detail),
			"reason=" + String.valueOf(reason == null ? "-" : reason));
	}

	public static synchronized void logOutcome(long tick, CompanionEntity entity,
			Outcome outcome, String detail) {
		if (!ENABLED) return;
		write(tick, "OUTCOME", entity,
			"result=" + outcome,
			"detail=" + (detail == null || detail.isEmpty() ? "-" : detail));
	}

	/**
	 * Uses the item's built-in registry key, namespace and path joined by a colon, e.g.
	 * "minecraft:stick".
	 */
	private static String itemName(Item item) {
		return BuiltInRegistries.ITEM.getKey(item).toString();
	}

	/**
	 * Builds the whole line before opening the writer, so a line is only written when the writer
	 * opened successfully.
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
			// Adds the char count plus one newline; once the total exceeds 20,971,520 the file is
			// rotated.
			approxBytesWritten += (line.length() + 1);
			if (approxBytesWritten > MAX_FILE_SIZE_BYTES) {
				rotate();
			}
		} catch (IOException e) {
			// From here on, write returns at its first check, so later calls do no string
			// building.
			disabledDueToError = true;
			System.err.println("[aicompanion] CraftOrderLog write failed, disabling for this session: " + e);
		}
	}

	private static String entityLabel(CompanionEntity entity) {
		if (entity.hasCustomName() && entity.getCustomName() != null) {
			return entity.getCustomName().getString();
		}
		return entity.getUUID().toString().substring(0, 8);
	}

	/**
	 * Creates the logs directory if it is absent, moves the current file to .1, opens an empty
	 * file, writes the session header and resets the size estimate.
	 */
	private static synchronized BufferedWriter writer() throws IOException {
		if (writer == null) {
			Path logsDir = FMLPaths.GAMEDIR.get().resolve("logs");
			Files.createDirectories(logsDir);
			Path logPath = logsDir.resolve(FILE_NAME);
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
	 * The reopened file gets its own session header, so a rotated log also starts with a "#" line.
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
			// Clearing writer means a write after shutdown reopens the file and moves the
			// shut-down contents to .1.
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
