// Stand-in for Minecraft's net.minecraft.locale.Language, written for this project (aicompanion); not Mojang's code.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * en_us translations: every assets/<namespace>/lang/en_us.json on the class path. Vanilla keys the files
 * lack (block/item/entity/effect.minecraft.<id>) read as the id in title case ("iron_ore" -> "Iron Ore").
 */
public abstract class Language {
    private static volatile Language instance;

    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = loadDefault();
                }
                l = instance;
            }
        }
        return l;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    private static Language loadDefault() {
        Map<String, String> table = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    loadFromDirectory(Paths.get(root.toURI()), table);
                } else if ("jar".equals(root.getProtocol())) {
                    loadFromJar(((JarURLConnection) root.openConnection()).getJarFile(), table);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Couldn't read the lang files", e);
        }
        Map<String, String> frozen = Map.copyOf(table);
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                String value = frozen.get(key);
                if (value != null) {
                    return value;
                }
                // Any block, item, entity or effect key under minecraft gets a title-cased name,
                // even for an id the game lacks. Minecraft answers with the real en_us text, which
                // can differ: "block.minecraft.tnt" reads "Tnt" here but "TNT" in the game.
                String vanilla = vanillaName(key);
                return vanilla != null ? vanilla : fallback;
            }

            @Override
            public boolean has(String key) {
                // This is true for any such key whatever its id, unlike Minecraft, where only keys
                // in the loaded table count.
                return frozen.containsKey(key) || vanillaName(key) != null;
            }
        };
    }

    private static void loadFromDirectory(Path assets, Map<String, String> table) throws IOException {
        try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets)) {
            for (Path ns : namespaces) {
                Path file = ns.resolve("lang").resolve("en_us.json");
                if (Files.isRegularFile(file)) {
                    // Values are stored as written. Minecraft's loader also rewrites %d and %f
                    // specifiers to %s.
                    table.putAll(JsonStrings.parseObject(Files.readString(file, StandardCharsets.UTF_8)));
                }
            }
        }
    }

    private static void loadFromJar(JarFile jar, Map<String, String> table) throws IOException {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String name = entry.getName();
            if (name.startsWith("assets/") && name.endsWith("/lang/en_us.json") && name.split("/").length == 4) {
                try (InputStream in = jar.getInputStream(entry)) {
                    table.putAll(JsonStrings.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                }
            }
        }
    }

    private static String vanillaName(String key) {
        String[] parts = key.split("\\.");
        if (parts.length != 3 || !"minecraft".equals(parts[1])) {
            return null;
        }
        if (!parts[0].equals("block") && !parts[0].equals("item") && !parts[0].equals("entity") && !parts[0].equals("effect")) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String word : parts[2].split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return sb.toString();
    }
}
