// Stand-in for Minecraft's net.minecraft.world.level.ItemLike, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Anything that names an item kind (items and blocks). */
public interface ItemLike {
    Item asItem();
}
