// Stand-in for Minecraft's net.minecraft.util.Unit, written for this project (aicompanion); not Mojang's code.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
