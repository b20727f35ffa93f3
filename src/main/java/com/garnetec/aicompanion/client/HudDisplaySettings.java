package com.garnetec.aicompanion.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Client-only HUD display settings: currently just the HUD's on-screen scale,
 * persisted to the game directory ({@code config/aicompanion/hud.properties})
 * with plain {@code java.util.Properties}.
 */
public final class HudDisplaySettings {

    public static final float MIN_SCALE = 0.50f;
    public static final float MAX_SCALE = 2.00f;
    public static final float DEFAULT_SCALE = 1.00f;
    /** Scale values snap to multiples of this step above {@link #MIN_SCALE}. */
    public static final float STEP = 0.05f;

    private static final String FILE_NAME = "hud.properties";
    private static final String KEY_SCALE = "hudScale";

    /**
     * Volatile so a value set on one thread is seen by readers on another.
     */
    private static volatile float scale = DEFAULT_SCALE;
    /** Guards against re-running disk IO after the first (possibly failed/absent-file) load attempt. */
    private static volatile boolean loaded = false;

    private HudDisplaySettings() {
    }

    public static float getScale() {
        // Unsynchronized fast path: once loaded is set, callers skip the lock.
        if (!loaded) {
            ensureLoaded();
        }
        return scale;
    }

    /** Clamps and snaps {@code value} to the configured range and step, persisting immediately on change. */
    public static void setScale(float value) {
        ensureLoaded();
        float clamped = clampAndSnap(value);
        // Exact float compare holds because both sides are snapped values (or the 1.00 default).
        // An unchanged value never rewrites the file.
        if (clamped == scale) {
            return;
        }
        scale = clamped;
        save();
    }

    public static void reset() {
        setScale(DEFAULT_SCALE);
    }

    private static float clampAndSnap(float value) {
        float clamped = Math.max(MIN_SCALE, Math.min(MAX_SCALE, value));
        // Snap to the nearest STEP so drags and persisted values always land on
        // the same discrete set of sizes.
        int steps = Math.round((clamped - MIN_SCALE) / STEP);
        float snapped = Math.round((MIN_SCALE + steps * STEP) * 100f) / 100f;
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, snapped));
    }

    private static synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        // Set loaded=true up front, not only on success — an absent or unreadable
        // file is not retried this session (the default applies).
        loaded = true;
        Path file = configFile();
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        } catch (IOException ignored) {
            return; // keep DEFAULT_SCALE; never crash on a bad config file
        }
        String raw = props.getProperty(KEY_SCALE);
        if (raw != null) {
            try {
                // Loaded values are clamped and snapped too, so a hand-edited "5" loads as 2.0.
                scale = clampAndSnap(Float.parseFloat(raw.trim()));
            } catch (NumberFormatException ignored) {
                // Keep DEFAULT_SCALE on malformed values.
            }
        }
    }

    private static void save() {
        Path file = configFile();
        if (file == null) {
            return;
        }
        Properties props = new Properties();
        props.setProperty(KEY_SCALE, Float.toString(scale));
        try {
            Files.createDirectories(file.getParent());
            // Overwrites the whole file; only the scale key is written.
            try (OutputStream out = Files.newOutputStream(file)) {
                props.store(out, "AI Companion HUD display settings");
            }
        } catch (IOException ignored) {
            // Best-effort persistence — never let a disk error crash the game.
        }
    }

    /**
     * A null path disables both loading and saving, leaving the default scale.
     */
    private static Path configFile() {
        try {
            return FMLPaths.GAMEDIR.get().resolve("config").resolve("aicompanion").resolve(FILE_NAME);
        } catch (RuntimeException ignored) {
            // Game directory not available; treat as no resolvable path.
            return null;
        }
    }

}
