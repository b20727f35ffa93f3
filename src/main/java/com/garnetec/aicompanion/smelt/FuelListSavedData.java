/*
 * Keeps a server-wide, ordered list of item IDs allowed as companion furnace fuel, stored once in
 * the overworld's data storage under a fixed key. get() returns the stored instance, built from
 * the default priority items on first use or from saved NBT otherwise. add and remove mark the
 * data dirty only when the list changes, and save writes it back as ID strings.
 */
package com.garnetec.aicompanion.smelt;

import com.garnetec.aicompanion.entity.ai.procure.BaseSmeltFuelHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

// 存一份"允许用作 companion 熔炉燃料"的物品 ID 列表。默认值跟
// BaseSmeltFuelHelper.DEFAULT_PRIORITY 一致。
//
// 存储位置是 overworld 的 DataStorage，server-wide 共享。
public final class FuelListSavedData extends SavedData {
    private static final String STORAGE_KEY = "aicompanion_fuel_list";

    /**
     * Enforced only by add: once 16 entries are held, every further add returns false.
     */
    public static final int MAX_ENTRIES = 16;

    public static final Factory<FuelListSavedData> FACTORY = new Factory<>(
            FuelListSavedData::new,
            FuelListSavedData::load,
            null
    );

    private final List<ResourceLocation> fuels = new ArrayList<>();

    private FuelListSavedData() {
        // 首次创建时用默认列表
        for (Item item : BaseSmeltFuelHelper.DEFAULT_PRIORITY) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            // Skips items without a registry key and repeats, so the defaults keep first-seen
            // order with no duplicates.
            if (id != null && !fuels.contains(id)) {
                fuels.add(id);
            }
        }
    }

    /**
     * The flag is never read; a separate signature lets load start from an empty list instead of
     * the defaults.
     */
    private FuelListSavedData(boolean fromLoad) {
        // load() 用这个 ctor 创建空实例再填数据
    }

    public static FuelListSavedData get(MinecraftServer server) {
        DimensionDataStorage storage = server.overworld().getDataStorage();
        return storage.computeIfAbsent(FACTORY, STORAGE_KEY);
    }

    public static FuelListSavedData get(ServerLevel level) {
        return get(level.getServer());
    }

    public List<ResourceLocation> getFuels() {
        // Returns an unmodifiable copy, so callers cannot change the list except through
        // add/remove, which call setDirty.
        return List.copyOf(fuels);
    }

    public boolean add(ResourceLocation id) {
        // The duplicate check runs first, so a full list still returns false for an existing ID
        // and the dirty flag stays untouched.
        if (fuels.contains(id)) return false;
        if (fuels.size() >= MAX_ENTRIES) return false;
        fuels.add(id);
        setDirty();
        return true;
    }

    public boolean remove(ResourceLocation id) {
        boolean removed = fuels.remove(id);
        if (removed) setDirty();
        return removed;
    }

    /** 解析 ID 列表为 Item 对象（注册表里查不到的跳过）。 */
    public List<Item> resolveItems() {
        List<Item> out = new ArrayList<>();
        for (ResourceLocation rl : fuels) {
            BuiltInRegistries.ITEM.getOptional(rl).ifPresent(out::add);
        }
        return out;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (ResourceLocation rl : fuels) {
            list.add(StringTag.valueOf(rl.toString()));
        }
        tag.put("Fuels", list);
        return tag;
    }

    private static FuelListSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        FuelListSavedData data = new FuelListSavedData(true);
        // getList gives an empty list if the key is absent or holds another tag type.
        ListTag list = tag.getList("Fuels", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            String s = list.getString(i);
            ResourceLocation rl = ResourceLocation.tryParse(s);
            // Strings that don't parse as resource locations are dropped.
            if (rl != null) data.fuels.add(rl);
        }
        return data;
    }
}
