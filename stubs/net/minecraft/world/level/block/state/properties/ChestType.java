// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.ChestType, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.level.block.state.properties;

/** A chest alone, or the left / right half of a double chest (seen from the front). */
public enum ChestType {
    SINGLE,
    LEFT,
    RIGHT;

    public ChestType getOpposite() {
        return switch (this) {
            case SINGLE -> SINGLE;
            case LEFT -> RIGHT;
            case RIGHT -> LEFT;
        };
    }
}
