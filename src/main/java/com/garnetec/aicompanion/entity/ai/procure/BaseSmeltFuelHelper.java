package com.garnetec.aicompanion.entity.ai.procure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * Shared static helper for smelt-fuel queries over an inventory and an area-stock map.
 *
 * <p>Self-contained: no entity or level reads, all state is passed in by the caller.
 * {@link ItemStack#getBurnTime} is the burnability probe.
 *
 * <h2>Fuel-item priority</h2>
 * Vanilla furnaces accept all burnable items as fuel; {@link #pickFuelItem} picks in this order:
 * <ol>
 *   <li>Items of the priority list held in the inventory, in list order (default:
 *       {@link Items#CHARCOAL}, then {@link Items#COAL}).</li>
 *   <li>Any other burnable item not in the avoid set.</li>
 *   <li>Burnable items in the avoid set — last resort.</li>
 * </ol>
 */
public final class BaseSmeltFuelHelper {

    private BaseSmeltFuelHelper() {}

    /** Default fuel priority (charcoal preferred). */
    public static final List<Item> DEFAULT_PRIORITY = List.of(Items.CHARCOAL, Items.COAL);

    /** Filter {@code priorityFuels} to the burnable entries, preserving order and dropping
     *  duplicates. */
    public static List<Item> burnableOnly(List<Item> priorityFuels) {
        List<Item> out = new ArrayList<>();
        for (Item it : priorityFuels) {
            // Probed with a one-item stack; non-burnable entries are dropped. The contains check
            // keeps the first occurrence of each duplicate.
            if (burnTicks(new ItemStack(it)) > 0 && !out.contains(it)) out.add(it);
        }
        return out;
    }

    /** Total count of {@code priorityFuels} items across the inventory. */
    public static int countListFuel(SimpleContainer inv, List<Item> priorityFuels) {
        // Summed per slot, so a duplicate list entry does not double-count. Burnability is not
        // checked here; pass a burnableOnly list if that matters.
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && priorityFuels.contains(s.getItem())) n += s.getCount();
        }
        return n;
    }

    /** True iff any {@code priorityFuels} item is held or stocked in the area (distinct from
     *  {@link #hasAnyFuel}, which accepts any burnable). */
    public static boolean hasListFuel(SimpleContainer inv, Map<Item, Integer> areaStock,
                                       List<Item> priorityFuels) {
        for (Item it : priorityFuels) {
            // A missing area key counts as 0, so only positive stock qualifies.
            if (firstSlotOf(inv, it) >= 0 || areaStock.getOrDefault(it, 0) > 0) return true;
        }
        return false;
    }

    /** First {@code priorityFuels} item held in the inventory (priority order wins), or null. */
    @Nullable
    public static Item pickListFuelItem(SimpleContainer inv, List<Item> priorityFuels) {
        for (Item it : priorityFuels) {
            // List order wins over slot order: CHARCOAL in the last slot beats COAL in the first.
            if (firstSlotOf(inv, it) >= 0) return it;
        }
        return null;
    }

    /** Burn ticks per single item, or 0 if not burnable. Single source of truth. */
    public static int burnTicks(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        // Negative burn times are clamped, so callers can rely on "> 0" meaning burnable. Null or
        // empty input yields 0 above.
        return Math.max(0, stack.getBurnTime(RecipeType.SMELTING));
    }

    /** True iff {@code stack} can act as smelt fuel (vanilla burn-time > 0). */
    public static boolean isFuel(ItemStack stack) {
        return burnTicks(stack) > 0;
    }

    /** Total count of burnable items in {@code inv}, excluding {@code avoidItems}. */
    public static int countFuel(SimpleContainer inv, @Nullable Set<Item> avoidItems) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) continue;
            if (!isFuel(s)) continue;
            // A null avoid set means nothing is excluded.
            if (avoidItems != null && avoidItems.contains(s.getItem())) continue;
            n += s.getCount();
        }
        return n;
    }

    /** True iff {@code inv} contains any fuel or the area-stock map has any burnable item as key.
     *  No item-specific knowledge — caller passes the inventory + area-stock map. */
    public static boolean hasAnyFuel(SimpleContainer inv, Map<Item, Integer> areaStock) {
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (isFuel(inv.getItem(i))) return true;
        }
        for (Item it : areaStock.keySet()) {
            // Any burnable key qualifies whatever its count, unlike hasListFuel, which needs a
            // count above 0.
            if (isFuel(new ItemStack(it))) return true;
        }
        return false;
    }

    /**
     * Pick the best fuel item from the inventory using {@link #DEFAULT_PRIORITY}. Tier 1 = a held
     * priority item, Tier 2 = other burnable not in {@code avoidItems}, Tier 3 = burnable in
     * {@code avoidItems}. Null when nothing qualifies.
     */
    @Nullable
    public static Item pickFuelItem(SimpleContainer inv, @Nullable Set<Item> avoidItems) {
        return pickFuelItem(inv, avoidItems, DEFAULT_PRIORITY);
    }

    /**
     * {@code priorityFuels}-aware overload — see the unparameterised version for tier semantics.
     * Used internally by the unparameterised overload with {@link #DEFAULT_PRIORITY}.
     */
    @Nullable
    public static Item pickFuelItem(SimpleContainer inv, @Nullable Set<Item> avoidItems,
            List<Item> priorityFuels) {
        // Tier 1: priority list (list order) — any item held wins.
        for (Item it : priorityFuels) {
            // Tier 1 ignores avoidItems and burnability; a listed item wins even if it is also
            // avoided.
            if (firstSlotOf(inv, it) >= 0) return it;
        }
        // Tier 2: inventory burnable non-avoid.
        int slot = firstBurnableSlot(inv, avoidItems, /*wantNonAvoid*/ true, priorityFuels);
        // The first matching slot in inventory order wins, not the longest-burning item.
        if (slot >= 0) return inv.getItem(slot).getItem();
        // Tier 3: avoided burnable as last resort.
        slot = firstBurnableSlot(inv, avoidItems, /*wantNonAvoid*/ false, priorityFuels);
        // With a null avoid set nothing is avoided, so this pass always finds nothing.
        if (slot >= 0) return inv.getItem(slot).getItem();
        return null;
    }

    // ---- private helpers --------------------------------------

    private static int firstSlotOf(SimpleContainer inv, Item item) {
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && s.is(item)) return i;
        }
        return -1;
    }

    /**
     * First inventory slot holding a burnable item that is not in {@code priorityFuels}. With
     * {@code wantNonAvoid} true only items outside {@code avoidItems} match; with it false only
     * items inside {@code avoidItems} match.
     */
    private static int firstBurnableSlot(SimpleContainer inv, @Nullable Set<Item> avoidItems,
            boolean wantNonAvoid, List<Item> priorityFuels) {
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty() || !isFuel(s)) continue;
            if (priorityFuels.contains(s.getItem())) continue; // already covered by Tier 1
            boolean avoided = avoidItems != null && avoidItems.contains(s.getItem());
            // wantNonAvoid=true skips avoided items; false skips everything not avoided.
            if (wantNonAvoid == avoided) continue;        // skip opposite avoid-group in this pass
            return i;
        }
        return -1;
    }
}
