// Stand-in for Minecraft's net.minecraft.client.Options, written for this project (aicompanion); not Mojang's code.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Arrays;

/** The client options the mod reads, plus the registered key mappings. */
public class Options {
    public boolean hideGui;
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.Type.KEYSYM, 69, "key.categories.inventory");
    /**
     * Starts empty here; Minecraft's holds every built-in mapping, keyInventory among them.
     */
    public KeyMapping[] keyMappings = new KeyMapping[0];
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>(false);
    private final OptionInstance<Boolean> backgroundForChatOnly = new OptionInstance<>(true);
    private final OptionInstance<Double> textBackgroundOpacity = new OptionInstance<>(0.5);

    /** 0 = automatic (the largest scale that fits). */
    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    public OptionInstance<Boolean> forceUnicodeFont() {
        return forceUnicodeFont;
    }

    /** The text background opacity, or the fallback while backgrounds are for chat only. */
    public float getBackgroundOpacity(float fallback) {
        return backgroundForChatOnly.get() ? fallback : textBackgroundOpacity.get().floatValue();
    }

    public void addKeyMapping(KeyMapping mapping) {
        keyMappings = Arrays.copyOf(keyMappings, keyMappings.length + 1);
        keyMappings[keyMappings.length - 1] = mapping;
    }
}
