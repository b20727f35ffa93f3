/*
 * Keeps each companion's armor-piece visibility flags in static process memory, keyed by companion
 * UUID, and answers visibility queries and toggles from them. Every accessor goes through
 * pieceMap, which creates a map with all four pieces shown the first time a companion is seen, so
 * even a read-only query adds an entry. Nothing is written to disk; the flags last only as long as
 * the running process.
 */
package com.garnetec.aicompanion.display;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * クライアント側の表示設定（コンパニオンごとの鎧部位の表示）。
 * Minecraft の options.txt ではなくプロセス内メモリに保持する。
 */
public final class ClientDisplaySettings {
    /** 表示を切り替える鎧の部位（表示順）。 */
    public static final EquipmentSlot[] ARMOR_PIECES = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /** コンパニオンごとの部位表示設定。キーはコンパニオンUUID。 */
    private static final Map<UUID, Map<EquipmentSlot, Boolean>> PER_COMPANION = new ConcurrentHashMap<>();

    private ClientDisplaySettings() {}

    /**
     * Returns the live per-companion map, which callers write to directly. On first access it is
     * seeded with HEAD, CHEST, LEGS and FEET all set to true.
     */
    private static Map<EquipmentSlot, Boolean> pieceMap(UUID companionId) {
        return PER_COMPANION.computeIfAbsent(companionId, id -> {
            Map<EquipmentSlot, Boolean> m = new EnumMap<>(EquipmentSlot.class);
            for (EquipmentSlot slot : ARMOR_PIECES) {
                // 初期状態は全部位を表示する。
                m.put(slot, true);
            }
            return m;
        });
    }

    public static boolean isArmorPieceVisible(UUID companionId, EquipmentSlot slot) {
        // Only the four ARMOR_PIECES slots are seeded, so any other slot, such as MAINHAND, falls
        // through getOrDefault and reports visible.
        return pieceMap(companionId).getOrDefault(slot, true);
    }

    public static boolean isAllArmorVisible(UUID companionId) {
        for (EquipmentSlot slot : ARMOR_PIECES) {
            if (!isArmorPieceVisible(companionId, slot)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isAnyArmorVisible(UUID companionId) {
        for (EquipmentSlot slot : ARMOR_PIECES) {
            if (isArmorPieceVisible(companionId, slot)) {
                return true;
            }
        }
        return false;
    }

    public static void toggleArmorPiece(UUID companionId, EquipmentSlot slot) {
        Map<EquipmentSlot, Boolean> m = pieceMap(companionId);
        // Flips the current value. An unseeded slot counts as true, so its first toggle stores
        // false.
        m.put(slot, !m.getOrDefault(slot, true));
    }

    public static void setAllArmorVisible(UUID companionId, boolean visible) {
        Map<EquipmentSlot, Boolean> m = pieceMap(companionId);
        for (EquipmentSlot slot : ARMOR_PIECES) {
            m.put(slot, visible);
        }
    }
}
