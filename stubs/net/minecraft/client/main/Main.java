// Stand-in for Minecraft's net.minecraft.client.main.Main, written for this project (aicompanion); not Mojang's code.
// The stand-in host's entry point: the integrated game, as FML starts it, and a print of what the mod registered.
package net.minecraft.client.main;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.StandinModLoader;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Starts the game with the mod found by its META-INF/neoforge.mods.toml: loads it as FML does (with the client),
 * starts the integrated server (overworld and nether, each with a flat stone floor at y=63), joins the client,
 * logs the player in, ticks server and client, prints what the mod registered and what the player read, and
 * stops the server. Arguments: [--gameDir DIR] (default target/run) [--ticks N] (default 100).
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        // The event bus logs through log4j-api; without log4j-core on the class path its simple logger is used.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        Path gameDir = Path.of("target/run");
        int ticks = 100;
        // Only --gameDir and --ticks are read, as name-value pairs, where the game's Main parses
        // its many launch options; any other name is skipped together with the word after it, and
        // a name in last place with no value is ignored.
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
            if (args[i].equals("--ticks")) ticks = Integer.parseInt(args[i + 1]);
        }
        Files.createDirectories(gameDir);
        FMLPaths.GAMEDIR.set(gameDir);

        URL toml = Main.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (toml == null) throw new IllegalStateException("No META-INF/neoforge.mods.toml on the class path");
        String modId = modId(toml);
        StandinModLoader loader = StandinModLoader.load(modClass(toml, modId), true);

        MinecraftServer server = new MinecraftServer();
        for (ServerLevel level : server.getAllLevels()) {
            // In place of generated terrain, each level gets a stone floor at y=63 from -8 to 20
            // on both x and z, inclusive: 29 by 29 = 841 blocks.
            for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-8, 63, -8), new BlockPos(20, 63, 20))) {
                level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
            }
        }
        // A fixed player named Dev with a name-based UUID made from the bytes of that name in the
        // platform charset, where the game takes the player's profile from its launch options.
        ServerPlayer player = new ServerPlayer(server, server.overworld(), UUID.nameUUIDFromBytes("Dev".getBytes()), "Dev");
        player.setPos(0.5, 64, 0.5);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.joinWorld(player);
        server.getPlayerList().placeNewPlayer(player);
        // A fixed number of steps, each one server tick and then one client tick on this thread;
        // the game's client instead loops until its window closes, with the integrated server on
        // its own thread.
        for (int i = 0; i < ticks; i++) {
            server.tick();
            minecraft.tick();
        }

        System.out.println("Loaded mod " + modId + " (" + loader.getModInstance().getClass().getName() + "), "
                + loader.getSubscribers().size() + " event subscriber classes");
        System.out.println("entity types: " + ids(BuiltInRegistries.ENTITY_TYPE, modId));
        System.out.println("items: " + ids(BuiltInRegistries.ITEM, modId));
        System.out.println("menus: " + ids(BuiltInRegistries.MENU, modId));
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (mine(BuiltInRegistries.ENTITY_TYPE, type, modId) && DefaultAttributes.hasSupplier(type)) {
                @SuppressWarnings("unchecked")
                AttributeSupplier supplier = DefaultAttributes.getSupplier((EntityType<? extends LivingEntity>) type);
                List<String> values = new ArrayList<>();
                BuiltInRegistries.ATTRIBUTE.holders().filter(supplier::hasAttribute).forEach(h -> values.add(
                        BuiltInRegistries.ATTRIBUTE.getKey(h.value()).getPath() + "=" + supplier.getBaseValue(h)));
                System.out.println("attributes of " + BuiltInRegistries.ENTITY_TYPE.getKey(type) + ": " + values);
            }
        }
        loader.getCreativeTabEntries().forEach((tab, stacks) -> {
            if (!stacks.isEmpty()) {
                System.out.println("creative tab " + tab.location() + ": " + stacks.stream()
                        .map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString()).toList());
            }
        });
        System.out.println("ticket controllers: " + loader.getTicketControllers().stream().map(c -> c.id().toString()).toList());
        for (boolean toServer : new boolean[] {true, false}) {
            List<String> payloads = NetworkRegistry.getPayloadIds(toServer).stream().map(ResourceLocation::toString).sorted().toList();
            System.out.println("payloads to " + (toServer ? "server" : "client") + " (" + payloads.size() + "): " + payloads);
        }
        List<String> keys = new ArrayList<>();
        for (KeyMapping mapping : minecraft.options.keyMappings) keys.add(mapping.getName() + " (" + mapping.getCategory() + ")");
        System.out.println("key mappings: " + keys);
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(
                minecraft.getEntityRenderDispatcher(), minecraft.font, new ModelManager());
        EntityRenderers.createEntityRenderers(context).forEach((type, renderer) -> System.out.println(
                "renderer of " + BuiltInRegistries.ENTITY_TYPE.getKey(type) + ": " + renderer.getClass().getName()));
        for (ResourceLocation menu : ids(BuiltInRegistries.MENU, modId)) {
            System.out.println("menu screen of " + menu + ": " + (MenuScreens.isRegistered(BuiltInRegistries.MENU.get(menu)) ? "registered" : "none"));
        }
        System.out.println("after " + ticks + " ticks, " + player.getName().getString() + " holds: " + inventory(player));
        for (Component message : player.messages) {
            System.out.println(player.getName().getString() + " read: " + message.getString());
        }
        server.stopServer();
        Minecraft.resetInstance();
    }

    private static <T> List<ResourceLocation> ids(Registry<T> registry, String modId) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(modId))
                .sorted((a, b) -> a.toString().compareTo(b.toString())).toList();
    }

    private static <T> boolean mine(Registry<T> registry, T value, String modId) {
        ResourceLocation id = registry.getKey(value);
        return id != null && id.getNamespace().equals(modId);
    }

    private static List<String> inventory(ServerPlayer player) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (!player.getInventory().getItem(i).isEmpty()) {
                items.add(player.getInventory().getItem(i).getCount() + " " + BuiltInRegistries.ITEM.getKey(player.getInventory().getItem(i).getItem()));
            }
        }
        return items;
    }

    /** The first modId of the mods.toml. */
    private static String modId(URL toml) throws IOException {
        try (InputStream in = toml.openStream()) {
            Matcher m = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!m.find()) throw new IllegalStateException("No modId in " + toml);
            return m.group(1);
        }
    }

    /** The class marked @Mod(modId) in the class path directory of the mods.toml (FML's scan of the mod file). */
    private static Class<?> modClass(URL toml, String modId) throws Exception {
        Path root = Path.of(toml.toURI()).getParent().getParent();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(p -> p.toString().endsWith(".class")).sorted().toList();
        }
        for (Path file : files) {
            String name = root.relativize(file).toString().replace(java.io.File.separatorChar, '.');
            name = name.substring(0, name.length() - ".class".length());
            if (name.startsWith("net.minecraft.") || name.startsWith("net.neoforged.") || name.startsWith("com.mojang.")) continue;
            Class<?> c = Class.forName(name, false, Main.class.getClassLoader());
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) return c;
        }
        throw new IllegalStateException("No @Mod(\"" + modId + "\") class beside " + toml);
    }
}
