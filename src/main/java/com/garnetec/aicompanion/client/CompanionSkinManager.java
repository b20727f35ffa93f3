package com.garnetec.aicompanion.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Client-only mapping from a companion {@code skinId} to the texture to bind.
 * Custom skins are registered as {@link DynamicTexture}s, so this runs on the
 * client render thread.
 *
 * <p>An empty, non-{@code preset:}/non-{@code custom:} id, or a missing/malformed
 * custom file, falls back to {@link #DEFAULT_TEXTURE} — never throws, so a bad
 * skin id can't crash rendering.
 */
public final class CompanionSkinManager {

    /**
     * The fallback is the same texture as "preset:1", so a bad id and that preset render
     * identically.
     */
    private static final ResourceLocation DEFAULT_TEXTURE = presetTexture(1);

    /** Custom filename -> resolved texture. Cleared only via {@link #invalidateCache()}. */
    private static final Map<String, ResourceLocation> CUSTOM_CACHE = new HashMap<>();

    private CompanionSkinManager() {}

    /**
     * Returns the texture for {@code skinId}, never throwing. Empty, an unknown
     * {@code preset:N}, a non-preset/non-custom string, a missing file, or an
     * IOException all resolve to {@link #DEFAULT_TEXTURE}.
     */
    public static ResourceLocation resolve(String skinId) {
        if (skinId == null || skinId.isEmpty()) return DEFAULT_TEXTURE;
        if (skinId.startsWith("preset:")) {
            int index = parsePresetIndex(skinId);
            return index > 0 ? presetTexture(index) : DEFAULT_TEXTURE;
        }
        if (skinId.startsWith("custom:")) {
            return resolveCustom(skinId.substring("custom:".length()));
        }
        return DEFAULT_TEXTURE;
    }

    /** Parses {@code preset:N}'s N; returns -1 (reject) for non-numeric or out-of-range. */
    private static int parsePresetIndex(String skinId) {
        try {
            int index = Integer.parseInt(skinId.substring("preset:".length()));
            // Only 1 to 4 are accepted; "preset:0", "preset:5" or "preset: 2" (the space makes
            // parsing fail) all yield -1.
            return (index >= 1 && index <= 4) ? index : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static ResourceLocation presetTexture(int index) {
        return ResourceLocation.fromNamespaceAndPath("aicompanion", "textures/entity/skins/preset_" + index + ".png");
    }

    private static ResourceLocation resolveCustom(String filename) {
        // Failed lookups are cached too. A file missing on first use keeps resolving to the
        // default, even after it appears, until invalidateCache() runs. Each filename is read and
        // registered at most once between clears.
        ResourceLocation cached = CUSTOM_CACHE.get(filename);
        if (cached != null) return cached;
        ResourceLocation resolved = loadCustomTexture(filename);
        CUSTOM_CACHE.put(filename, resolved);
        return resolved;
    }

    private static ResourceLocation loadCustomTexture(String filename) {
        Path dir = getSkinsDir();
        // Normalizing first collapses "..", so the prefix check below compares the real target
        // rather than the path as spelled.
        Path file = dir.resolve(filename).normalize();
        // Path-traversal guard: refuse anything that escapes the skins dir (e.g. "../foo.png").
        if (!file.startsWith(dir) || !Files.isRegularFile(file)) return DEFAULT_TEXTURE;
        try (InputStream in = Files.newInputStream(file)) {
            NativeImage image = NativeImage.read(in);
            // Example: "My Skin.png" becomes "dynamic_skin/my_skin.png_" plus the hex of its
            // hashCode. The location depends only on the filename, so reloading a name reuses the
            // same location.
            ResourceLocation location = ResourceLocation.fromNamespaceAndPath(
                    "aicompanion", "dynamic_skin/" + sanitizeForLocation(filename)
                            + "_" + Integer.toHexString(filename.hashCode())); // names that sanitize alike stay apart
            Minecraft.getInstance().getTextureManager().register(location, new DynamicTexture(image));
            return location;
        } catch (IOException e) {
            return DEFAULT_TEXTURE;
        }
    }

    /** Filename-safe location path (resource-location chars only: {@code [a-z0-9_.-]}). */
    private static String sanitizeForLocation(String filename) {
        // Each disallowed char becomes one "_": "Foo Bar!.PNG" -> "foo_bar_.png".
        return filename.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
    }

    public static Path getSkinsDir() {
        Path dir = FMLPaths.GAMEDIR.get().resolve("config").resolve("aicompanion").resolve("skins");
        // A failed create is ignored. The path is still returned, and later reads just find no
        // files.
        try { Files.createDirectories(dir); } catch (IOException ignored) {}
        return dir;
    }

    /** All {@code .png} filenames in {@link #getSkinsDir()}, sorted. Empty (never throws) if the dir can't be read. */
    public static List<String> listCustomSkins() {
        List<String> result = new ArrayList<>();
        try (Stream<Path> entries = Files.list(getSkinsDir())) {
            // The extension check ignores case, so "A.PNG" is listed. Sorting is plain String
            // order, so uppercase names come before lowercase.
            entries.filter(path -> Files.isRegularFile(path))
                    .map(path -> path.getFileName().toString())
                    .filter(name -> name.toLowerCase(Locale.ROOT).endsWith(".png"))
                    .sorted()
                    .forEach(result::add);
        } catch (IOException ignored) {}
        return result;
    }

    /**
     * Forgets every cached custom-texture resolution so the next {@link #resolve}
     * call re-reads the file from disk. The cache is keyed only by filename, so it
     * never notices a file whose contents changed in place.
     */
    public static void invalidateCache() {
        CUSTOM_CACHE.clear();
    }
}
