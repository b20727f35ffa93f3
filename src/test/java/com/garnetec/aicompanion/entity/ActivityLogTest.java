/*
 * Checks the companion activity log: the newest entry sits on top, a repeat of the same kind and
 * label adds to an earlier entry, done entries break merging, ids survive an NBT round trip and
 * the size is capped.
 */
package com.garnetec.aicompanion.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ActivityLogTest {

    /**
     * Each entry is printed as kind, label, count and id, so one list assertion covers order,
     * merging and numbering.
     */
    private static List<String> shown(ActivityLog log) {
        return log.entries().stream()
                .map(e -> ActivityLog.Kind.byOrdinal(e.kind()) + " " + e.label() + " x" + e.count() + " #" + e.id()).toList();
    }

    @Test
    void sameKindAndLabelMergeToTheTopUntilADoneEntry() {
        ActivityLog log = new ActivityLog();
        log.record(ActivityLog.Kind.KILL, "minecraft:zombie", 1, 10);
        log.record(ActivityLog.Kind.MINED, "minecraft:stone", 3, 20);
        // The second zombie kill merges into entry #1 and raises it to x2.
        log.record(ActivityLog.Kind.KILL, "minecraft:zombie", 1, 30);
        log.record(ActivityLog.Kind.MINE_DONE, "minecraft:stone", 3, 40);
        // The MINE_DONE entry keeps this stone record from merging into #2, so it becomes a new
        // entry, #4.
        log.record(ActivityLog.Kind.MINED, "minecraft:stone", 2, 50);
        // A zero count changes nothing, and zombie #1 stays below #3.
        log.record(ActivityLog.Kind.KILL, "minecraft:zombie", 0, 60);
        assertEquals(List.of("MINED minecraft:stone x2 #4", "MINE_DONE minecraft:stone x3 #3",
                "KILL minecraft:zombie x2 #1", "MINED minecraft:stone x3 #2"), shown(log));

        ActivityLog loaded = new ActivityLog();
        loaded.load(log.toNbt());
        loaded.record(ActivityLog.Kind.SMELTED, "minecraft:iron_ingot", 1, 70);
        // The loaded log keeps counting ids, so the next entry is #5, not #1.
        assertEquals("SMELTED minecraft:iron_ingot x1 #5", shown(loaded).get(0));
        for (int i = 0; i < ActivityLog.MAX + 5; i++) {
            loaded.record(ActivityLog.Kind.CRAFTED, "item" + i, 1, 80 + i);
        }
        // Recording MAX + 5 entries leaves exactly MAX entries.
        assertEquals(ActivityLog.MAX, loaded.entries().size());
    }
}
