// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData, written for this project (aicompanion); not Mojang's code.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The synched values of one entity, indexed by accessor id. Ids are handed out per class, after the
 * highest id of its superclasses, as the game does. The stand-in's client shares the server's entities,
 * so values are not packed for the wire.
 */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_REGISTRY = new HashMap<>();
    private static final int MAX_ID_VALUE = 254;

    private final SyncedDataHolder holder;
    private final DataItem<?>[] items;
    private boolean dirty;

    SynchedEntityData(SyncedDataHolder holder, DataItem<?>[] items) {
        this.holder = holder;
        this.items = items;
    }

    public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        synchronized (ID_REGISTRY) {
            int id;
            if (ID_REGISTRY.containsKey(clazz)) {
                id = ID_REGISTRY.get(clazz) + 1;
            } else {
                int parent = 0;
                Class<?> c = clazz;
                while (c != Object.class) {
                    c = c.getSuperclass();
                    if (ID_REGISTRY.containsKey(c)) {
                        parent = ID_REGISTRY.get(c) + 1;
                        break;
                    }
                }
                id = parent;
            }
            if (id > MAX_ID_VALUE) {
                throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + MAX_ID_VALUE + ")");
            }
            ID_REGISTRY.put(clazz, id);
            return serializer.createAccessor(id);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        int id = accessor.id();
        if (id < 0 || id >= items.length || items[id] == null) {
            throw new IllegalArgumentException("Unknown data accessor " + id + " for " + holder.getClass().getName());
        }
        return (DataItem<T>) items[id];
    }

    public boolean hasItem(EntityDataAccessor<?> accessor) {
        int id = accessor.id();
        return id >= 0 && id < items.length && items[id] != null;
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return getItem(accessor).value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = getItem(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            holder.onSyncedDataUpdated(accessor);
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    private static final class DataItem<T> {
        T value;
        boolean dirty;

        DataItem(T value) {
            this.value = value;
        }
    }

    public static class Builder {
        private final SyncedDataHolder holder;
        private final DataItem<?>[] items = new DataItem<?>[MAX_ID_VALUE + 1];

        public Builder(SyncedDataHolder holder) {
            this.holder = holder;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            if (items[id] != null) {
                throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            }
            items[id] = new DataItem<>(accessor.serializer().copy(value));
            return this;
        }

        /**
         * Trims the trailing empty slots and lets gaps through, so an id that was never defined
         * fails only later, in getItem; Minecraft's build throws at once for an id of the class
         * that was left undefined.
         */
        public SynchedEntityData build() {
            int size = 0;
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    size = i + 1;
                }
            }
            DataItem<?>[] used = new DataItem<?>[size];
            System.arraycopy(items, 0, used, 0, size);
            return new SynchedEntityData(holder, used);
        }
    }
}
