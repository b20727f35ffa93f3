package com.garnetec.aicompanion.client;

import com.garnetec.aicompanion.entity.CompanionDisplayState;

import net.minecraft.network.chat.Component;

/**
 * Client-side visual mappings for {@link CompanionDisplayState}.
 *
 * <p>The translation key stays with the state so client labels stay consistent
 * wherever the state is shown.
 */
public final class CompanionStateVisuals {
    private CompanionStateVisuals() {}

    /**
     * A key with no translation shows as the raw key text rather than failing.
     */
    public static Component label(CompanionDisplayState state) {
        return Component.translatable(state.translationKey());
    }
}
