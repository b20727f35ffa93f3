// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.item;

/** A creative inventory tab; the stand-in only names tabs by their keys (CreativeModeTabs). */
public class CreativeModeTab {
}
