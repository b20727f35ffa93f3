/*
 * Lists the HUD states a companion can show, each paired with its translation key.
 */
package com.garnetec.aicompanion.entity;

public enum CompanionDisplayState {
    FOLLOWING("hud.aicompanion.state.following"),
    WAITING("hud.aicompanion.state.waiting"),
    MINING("hud.aicompanion.state.mining"),
    STORING("hud.aicompanion.state.storing"),
    SEARCHING("hud.aicompanion.state.searching"),
    SMELTING("hud.aicompanion.state.smelting"),
    ORGANIZING("hud.aicompanion.state.organizing"),
    PROCURING("hud.aicompanion.state.procuring"),
    CRAFTING("hud.aicompanion.state.crafting"),
    FIGHTING("hud.aicompanion.state.fighting"),
    /** 撤退中。 */
    RETREATING("hud.aicompanion.state.retreating");

    private final String translationKey;

    CompanionDisplayState(String translationKey) {
        this.translationKey = translationKey;
    }

    public String translationKey() {
        return translationKey;
    }

    /**
     * Callers pass ordinals, so the declaration order is part of the encoding. Appending new
     * constants keeps existing values valid. Out-of-range values give FOLLOWING.
     */
    public static CompanionDisplayState byOrdinal(int ordinal) {
        CompanionDisplayState[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : FOLLOWING;
    }
}
