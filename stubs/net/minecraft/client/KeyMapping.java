// Stand-in for Minecraft's net.minecraft.client.KeyMapping, written for this project (aicompanion); not Mojang's code.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named key binding. Its state is set by the host's input (as the game does from the window's key events):
 * {@link #set} presses or releases, {@link #click} counts a press that {@link #consumeClick} takes back.
 */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new HashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> BY_KEY = new HashMap<>();

    private final String name;
    private final String category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(keyCode);
        ALL.put(name, this);
        BY_KEY.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    /** Binds another key (as the controls screen does); {@link #resetMapping} then files it under that key. */
    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    /** Files every mapping under its current key again. */
    public static void resetMapping() {
        BY_KEY.clear();
        for (KeyMapping mapping : ALL.values()) {
            BY_KEY.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping);
        }
    }

    /** Whether a mouse button event of this button is this mapping's key. */
    public boolean matchesMouse(int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    /** Whether a key event of this key code is this mapping's key. */
    public boolean matches(int keyCode, int scanCode) {
        // scanCode is ignored here; Minecraft checks it against a SCANCODE key when the key code
        // is unknown (-1).
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    /** True once per recorded press. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** A press of the key: every mapping bound to it counts a click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : BY_KEY.getOrDefault(key, List.of())) {
            mapping.clickCount++;
        }
    }

    /** The key went down or up: every mapping bound to it follows. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : BY_KEY.getOrDefault(key, List.of())) {
            mapping.setDown(down);
        }
    }

    /** Lets go of every key (the game does this when a screen opens). */
    public static void releaseAll() {
        for (KeyMapping mapping : ALL.values()) {
            // Pending clicks stay counted here; Minecraft's release also clears them.
            mapping.isDown = false;
        }
    }

    @Override
    public String toString() {
        return name + "=" + key;
    }
}
