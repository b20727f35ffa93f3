// Stand-in for Minecraft's net.minecraft.world.MenuProvider, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
