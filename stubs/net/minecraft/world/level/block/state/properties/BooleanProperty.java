// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BooleanProperty, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class BooleanProperty extends Property<Boolean> {
    protected BooleanProperty(String name) {
        super(name, Boolean.class, List.of(true, false));
    }

    public static BooleanProperty create(String name) {
        return new BooleanProperty(name);
    }
}
