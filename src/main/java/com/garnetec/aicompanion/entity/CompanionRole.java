/*
 * Defines the three companion roles. Each role carries a Japanese display name, a per-role count
 * limit and an RGB text color, and TOTAL_LIMIT sums those limits.
 */
package com.garnetec.aicompanion.entity;

import java.util.Locale;

/**
 * コンパニオンの役割。役割ごとの所持上限と表示色を持つ。
 */
public enum CompanionRole {
    COMBAT("戦闘役", 1, 0xFF5555),
    EXPLORER("探索役", 2, 0x55FF55),
    BASE("拠点役", 2, 0x5599FF);

    public static final CompanionRole DEFAULT = COMBAT;
    /**
     * Example: 1 + 2 + 2 = 5. Enum constants are constructed before this static field initializer
     * runs, so maxCount is already set here.
     */
    public static final int TOTAL_LIMIT = COMBAT.maxCount + EXPLORER.maxCount + BASE.maxCount;

    private final String japaneseName;
    private final int maxCount;
    private final int textColorRgb;

    CompanionRole(String japaneseName, int maxCount, int textColorRgb) {
        this.japaneseName = japaneseName;
        this.maxCount = maxCount;
        this.textColorRgb = textColorRgb;
    }

    public int textColorRgb() {
        return textColorRgb;
    }

    public String japaneseName() {
        return japaneseName;
    }

    public int maxCount() {
        return maxCount;
    }

    public String translationKey() {
        return "gui.aicompanion.role." + name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matching uses exact constant names. Null, unknown or lowercase names all give COMBAT.
     */
    public static CompanionRole byName(String name) {
        if (name != null) {
            for (CompanionRole role : values()) {
                if (role.name().equals(name)) {
                    return role;
                }
            }
        }
        return DEFAULT;
    }
}
