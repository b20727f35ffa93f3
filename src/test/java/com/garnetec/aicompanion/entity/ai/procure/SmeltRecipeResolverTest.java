/*
 * Tests how SmeltRecipeResolver.buildPlan turns a stock map into smelting entries. It covers which
 * items are planned, their results and available counts, and how the boolean argument decides
 * whether logs become charcoal.
 */
package com.garnetec.aicompanion.entity.ai.procure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.aicompanion.TestWorld;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class SmeltRecipeResolverTest {

    @Test
    void planTakesOresAndLogsOnlyWhenLogsAreIncluded() {
        TestWorld world = new TestWorld();
        // A LinkedHashMap fixes the iteration order, so the expected order of entries stays the
        // same on every run.
        Map<Item, Integer> stock = new LinkedHashMap<>();
        stock.put(Items.RAW_IRON, 8);
        stock.put(Items.OAK_LOG, 5);
        stock.put(Items.COAL, 3);
        // Cobblestone has a furnace recipe, yet it is not planned, since only ores and logs are
        // taken.
        stock.put(Items.COBBLESTONE, 10);
        // Iron ore can be smelted, but its count of zero keeps it out, giving two entries, not
        // three.
        stock.put(Items.IRON_ORE, 0);

        List<SmeltRecipeResolver.PlanEntry> withLogs = SmeltRecipeResolver.buildPlan(world.level, stock, true);
        assertEquals(2, withLogs.size(), withLogs.toString());
        assertEquals(Items.RAW_IRON, withLogs.get(0).input());
        assertTrue(withLogs.get(0).result().is(Items.IRON_INGOT));
        assertEquals(8, withLogs.get(0).available());
        assertEquals(Items.OAK_LOG, withLogs.get(1).input());
        assertTrue(withLogs.get(1).result().is(Items.CHARCOAL));

        List<SmeltRecipeResolver.PlanEntry> withoutLogs = SmeltRecipeResolver.buildPlan(world.level, stock, false);
        assertEquals(List.of(Items.RAW_IRON), withoutLogs.stream().map(SmeltRecipeResolver.PlanEntry::input).toList());
        // Neither coal nor iron ingots are taken as smelting inputs, so the plan is empty.
        assertTrue(SmeltRecipeResolver.buildPlan(world.level, Map.of(Items.COAL, 3, Items.IRON_INGOT, 2), true).isEmpty());
    }
}
