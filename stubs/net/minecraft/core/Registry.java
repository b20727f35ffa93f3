// Stand-in for Minecraft's net.minecraft.core.Registry, written for this project (aicompanion); not Mojang's code.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * An id -> value table with tags. Lookups by id, iteration and tag tests first make sure the vanilla
 * content is registered (net.minecraft.server.Bootstrap.bootStrap(), once). Writes and the lookups by
 * value (getKey, getId, wrapAsHolder) never trigger it, so content classes may call them while loading.
 */
public class Registry<T> implements Iterable<T> {
    private static final Map<ResourceLocation, Registry<?>> BY_KEY = new ConcurrentHashMap<>();
    private static boolean bootstrapStarted;

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byLocation = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Holder.Reference<T>> holders = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
        BY_KEY.put(key.location(), this);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    static <T> Registry<T> byKey(ResourceKey<? extends Registry<? extends T>> key) {
        return (Registry<T>) BY_KEY.get(key.location());
    }

    /**
     * Stub-only: Minecraft's registry lookups never start the bootstrap; the game runs
     * Bootstrap.bootStrap() once during startup.
     */
    protected static void ensureBootstrapped() {
        synchronized (Registry.class) {
            if (bootstrapStarted) {
                return;
            }
            bootstrapStarted = true;
        }
        net.minecraft.server.Bootstrap.bootStrap();
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.register(id, value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> id, T value) {
        return register(registry, id.location(), value);
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        registry.register(id, value);
        return registry.holders.get(value);
    }

    public synchronized T register(ResourceLocation id, T value) {
        if (value == null) {
            throw new IllegalArgumentException("Null value for " + id + " in " + key.location());
        }
        // Nothing here ever freezes the registry, so writes are accepted at any time; Minecraft's
        // built-in registries reject new entries once frozen after bootstrap.
        if (byLocation.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Value registered twice: " + value + " as " + byValue.get(value) + " and " + id);
        }
        byLocation.put(id, value);
        byValue.put(value, id);
        byId.add(value);
        holders.put(value, new Holder.Reference<>(ResourceKey.create(key, id), value));
        return value;
    }

    @Nullable
    public T get(@Nullable ResourceLocation id) {
        ensureBootstrapped();
        return id == null ? null : byLocation.get(id);
    }

    @Nullable
    public T get(@Nullable ResourceKey<T> id) {
        return id == null ? null : get(id.location());
    }

    public Optional<T> getOptional(@Nullable ResourceLocation id) {
        ensureBootstrapped();
        return Optional.ofNullable(id == null ? null : byLocation.get(id));
    }

    public Optional<T> getOptional(@Nullable ResourceKey<T> id) {
        return id == null ? Optional.empty() : getOptional(id.location());
    }

    public boolean containsKey(ResourceLocation id) {
        ensureBootstrapped();
        return byLocation.containsKey(id);
    }

    @Nullable
    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        ResourceLocation id = getKey(value);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.create(key, id));
    }

    public int getId(@Nullable T value) {
        return value == null ? -1 : byId.indexOf(value);
    }

    @Nullable
    public T byId(int id) {
        ensureBootstrapped();
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    public int size() {
        ensureBootstrapped();
        return byId.size();
    }

    public Set<ResourceLocation> keySet() {
        ensureBootstrapped();
        return Collections.unmodifiableSet(byLocation.keySet());
    }

    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        ensureBootstrapped();
        Map<ResourceKey<T>, T> out = new LinkedHashMap<>();
        byLocation.forEach((id, v) -> out.put(ResourceKey.create(key, id), v));
        return out.entrySet();
    }

    public Stream<T> stream() {
        ensureBootstrapped();
        return List.copyOf(byId).stream();
    }

    @Override
    public Iterator<T> iterator() {
        ensureBootstrapped();
        return List.copyOf(byId).iterator();
    }

    /** The registry's own holder when the value is registered (one per value), else a direct holder. */
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = holders.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        T value = get(id);
        return Optional.ofNullable(value == null ? null : holders.get(value));
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> id) {
        return getHolder(id.location());
    }

    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> id) {
        return getHolder(id).orElseThrow(() -> new IllegalStateException("Missing key in " + key.location() + ": " + id.location()));
    }

    public Stream<Holder.Reference<T>> holders() {
        ensureBootstrapped();
        return byId.stream().map(holders::get);
    }

    @SafeVarargs
    public final synchronized void bindTag(TagKey<T> tag, T... values) {
        Set<T> set = tags.computeIfAbsent(tag, t -> Collections.newSetFromMap(new IdentityHashMap<>()));
        Collections.addAll(set, values);
    }

    public boolean isInTag(TagKey<T> tag, T value) {
        ensureBootstrapped();
        Set<T> set = tags.get(tag);
        return set != null && set.contains(value);
    }

    /** The tag's values as holders, in registration order. */
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        ensureBootstrapped();
        Set<T> set = tags.getOrDefault(tag, Set.of());
        List<Holder<T>> out = new ArrayList<>();
        for (T value : byId) {
            if (set.contains(value)) {
                out.add(holders.get(value));
            }
        }
        return out;
    }

    public Stream<TagKey<T>> getTagNames() {
        ensureBootstrapped();
        return new LinkedHashSet<>(tags.keySet()).stream();
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
