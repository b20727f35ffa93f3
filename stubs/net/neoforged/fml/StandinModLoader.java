// Stand-in host part of NeoForge's FML mod loading, written for this project (aicompanion); not NeoForge's code.
package net.neoforged.fml;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Loads one mod the way FML does, plainly: constructs the @Mod class with a fresh mod bus, registers the
 * {@code @EventBusSubscriber} classes found under the mod class's package (routing each {@code @SubscribeEvent} static
 * method by its event type: an IModBusEvent to the mod bus, anything else to NeoForge.EVENT_BUS), then posts the
 * registration events. Dist.CLIENT-only subscribers and the client registration events come only when a client is wanted;
 * asking again with a client later adds them. Loading the same mod class again returns the same loader.
 */
public final class StandinModLoader {
    private static final String[] CLIENT_EVENTS = {
            "net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent",
            "net.neoforged.neoforge.client.event.EntityRenderersEvent$RegisterRenderers",
            "net.neoforged.neoforge.client.event.RegisterMenuScreensEvent",
    };
    private static final Map<Class<?>, StandinModLoader> LOADED = new HashMap<>();

    private final String modId;
    private final Class<?> modClass;
    private final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    private final List<Class<?>> subscribers = new ArrayList<>();
    private final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> creativeTabEntries = new LinkedHashMap<>();
    private final List<TicketController> ticketControllers = new ArrayList<>();
    private Object modInstance;
    private boolean clientLoaded;

    private StandinModLoader(Class<?> modClass) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) {
            throw new IllegalArgumentException(modClass + " has no @Mod annotation");
        }
        this.modClass = modClass;
        this.modId = mod.value();
    }

    public static synchronized StandinModLoader load(Class<?> modClass, boolean client) {
        StandinModLoader loader = LOADED.get(modClass);
        if (loader == null) {
            loader = new StandinModLoader(modClass);
            LOADED.put(modClass, loader);
            loader.loadCommon(client);
        }
        // A client load after a server-only one adds the client-only subscribers on top of the
        // server ones already registered, which FML never does within one run.
        if (client && !loader.clientLoaded) {
            loader.loadClient();
        }
        return loader;
    }

    /**
     * No setup lifecycle events, such as FMLCommonSetupEvent or FMLClientSetupEvent, are posted
     * here.
     */
    private void loadCommon(boolean client) {
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        modInstance = construct();
        List<Class<?>> found = findSubscribers();
        for (Class<?> c : found) {
            List<Dist> dists = Arrays.asList(c.getAnnotation(EventBusSubscriber.class).value());
            boolean common = dists.contains(Dist.CLIENT) && dists.contains(Dist.DEDICATED_SERVER);
            if (common || (!client && dists.contains(Dist.DEDICATED_SERVER))) {
                registerSubscriber(c);
            }
        }

        // Only these four registries get a RegisterEvent; NeoForge posts one for every registry,
        // so registrations into other registries get no callback here.
        for (Registry<?> registry : List.<Registry<?>>of(BuiltInRegistries.BLOCK, BuiltInRegistries.ENTITY_TYPE,
                BuiltInRegistries.ITEM, BuiltInRegistries.MENU)) {
            modBus.post(new RegisterEvent(registry));
        }

        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
        modBus.post(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);

        // Only vanilla tabs get this event here; NeoForge also posts it for tabs that mods
        // register.
        for (ResourceKey<CreativeModeTab> tab : creativeTabKeys()) {
            BuildCreativeModeTabContentsEvent event = modBus.post(new BuildCreativeModeTabContentsEvent(tab));
            creativeTabEntries.put(tab, event.getEntries());
        }

        ticketControllers.addAll(modBus.post(new RegisterTicketControllersEvent()).getControllers());
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    private void loadClient() {
        FMLEnvironment.dist = Dist.CLIENT;
        for (Class<?> c : findSubscribers()) {
            List<Dist> dists = Arrays.asList(c.getAnnotation(EventBusSubscriber.class).value());
            if (dists.contains(Dist.CLIENT) && !dists.contains(Dist.DEDICATED_SERVER)) {
                registerSubscriber(c);
            }
        }
        // Only these three client events are posted, and other client registration events never
        // fire here.
        for (String name : CLIENT_EVENTS) {
            try {
                modBus.post((Event) Class.forName(name).getConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot post client event " + name, e);
            }
        }
        clientLoaded = true;
    }

    /** FML passes what the constructor asks for among IEventBus (the mod bus) and Dist. */
    private Object construct() {
        // A constructor that asks for ModContainer, which FML also supplies, is skipped here.
        for (Constructor<?> ctor : modClass.getDeclaredConstructors()) {
            Class<?>[] types = ctor.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean fits = true;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == IEventBus.class) {
                    args[i] = modBus;
                } else if (types[i] == Dist.class) {
                    args[i] = FMLEnvironment.dist;
                } else {
                    fits = false;
                }
            }
            if (fits) {
                try {
                    ctor.setAccessible(true);
                    return ctor.newInstance(args);
                } catch (InvocationTargetException e) {
                    throw rethrow(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot construct " + modClass, e);
                }
            }
        }
        throw new IllegalStateException(modClass + " has no constructor taking only IEventBus / Dist");
    }

    /** The classes under the mod class's package, on its class path entry (directory or jar), marked for this mod. */
    private List<Class<?>> findSubscribers() {
        // Only the mod class's package is scanned; FML uses the annotation scan of the whole mod
        // file, so a subscriber in another package is missed here.
        String prefix = modClass.getPackageName().replace('.', '/') + "/";
        List<String> names = new ArrayList<>();
        try {
            Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                Path dir = root.resolve(prefix);
                try (Stream<Path> files = Files.walk(dir)) {
                    files.filter(p -> p.toString().endsWith(".class"))
                            .forEach(p -> names.add(root.relativize(p).toString().replace('\\', '/')));
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        if (entry.getName().startsWith(prefix) && entry.getName().endsWith(".class")) {
                            names.add(entry.getName());
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot scan the classes of " + modClass, e);
        }
        names.sort(null);
        List<Class<?>> result = new ArrayList<>();
        for (String file : names) {
            String className = file.substring(0, file.length() - ".class".length()).replace('/', '.');
            if (className.endsWith("package-info") || className.endsWith("module-info")) {
                continue;
            }
            Class<?> c;
            try {
                c = Class.forName(className, false, modClass.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Cannot load " + className, e);
            }
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub != null && (sub.modid().isEmpty() || sub.modid().equals(modId))) {
                result.add(c);
            }
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void registerSubscriber(Class<?> c) {
        for (Method method : c.getDeclaredMethods()) {
            SubscribeEvent sub = method.getAnnotation(SubscribeEvent.class);
            if (sub == null) {
                continue;
            }
            if (!Modifier.isStatic(method.getModifiers())) {
                throw new IllegalStateException("@SubscribeEvent method " + method + " of @EventBusSubscriber class must be static");
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalStateException("@SubscribeEvent method " + method + " must take one Event");
            }
            method.setAccessible(true);
            IEventBus bus = IModBusEvent.class.isAssignableFrom(params[0]) ? modBus : NeoForge.EVENT_BUS;
            bus.addListener(sub.priority(), sub.receiveCanceled(), (Class) params[0], event -> invoke(method, event));
        }
        subscribers.add(c);
    }

    private static void invoke(Method method, Object event) {
        try {
            method.invoke(null, event);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException r) {
            throw r;
        }
        if (t instanceof Error err) {
            throw err;
        }
        throw new IllegalStateException(t);
    }

    /** The creative tabs are the ResourceKey constants of CreativeModeTabs. */
    @SuppressWarnings("unchecked")
    private static List<ResourceKey<CreativeModeTab>> creativeTabKeys() {
        List<ResourceKey<CreativeModeTab>> keys = new ArrayList<>();
        for (Field field : CreativeModeTabs.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == ResourceKey.class) {
                try {
                    field.setAccessible(true);
                    keys.add((ResourceKey<CreativeModeTab>) field.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return keys;
    }

    public String getModId() {
        return modId;
    }

    public Object getModInstance() {
        return modInstance;
    }

    public IEventBus getModBus() {
        return modBus;
    }

    /** The @EventBusSubscriber classes registered so far. */
    public List<Class<?>> getSubscribers() {
        return List.copyOf(subscribers);
    }

    /** What the mod added to each creative tab. */
    public Map<ResourceKey<CreativeModeTab>, List<ItemStack>> getCreativeTabEntries() {
        return Collections.unmodifiableMap(creativeTabEntries);
    }

    public List<TicketController> getTicketControllers() {
        return List.copyOf(ticketControllers);
    }

    public boolean isClientLoaded() {
        return clientLoaded;
    }
}
