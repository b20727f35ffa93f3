/*
 * Stores a companion's melee or ranged combat choice. Each mode's GUI translation key is built
 * from its lowercased name, and byName returns MELEE for null or unknown names.
 */
package com.garnetec.aicompanion.entity;

import java.util.Locale;

public enum CombatRangeMode {
    MELEE,
    RANGED;

    public static final CombatRangeMode DEFAULT = MELEE;

    public String translationKey() {
        return "gui.aicompanion.manager.combat_range." + name().toLowerCase(Locale.ROOT);
    }

    public static CombatRangeMode byName(String name) {
        if (name != null) {
            for (CombatRangeMode mode : values()) {
                if (mode.name().equals(name)) {
                    return mode;
                }
            }
        }
        return DEFAULT;
    }
}
