// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants, written for this project (aicompanion); not Mojang's code.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public final class InputConstants {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_NUMPADENTER = 335;

    private InputConstants() {}

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            // Gives the type and code, for example KEYSYM:256, where Minecraft's key prints its
            // name.
            return type + ":" + value;
        }
    }
}
