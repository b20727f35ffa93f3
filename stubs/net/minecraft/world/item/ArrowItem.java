// Stand-in for Minecraft's net.minecraft.world.item.ArrowItem, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.item;

/** Arrow ammunition (bows look for it in the shooter's inventory). */
public class ArrowItem extends Item {
    public ArrowItem(Item.Properties properties) {
        super(properties);
    }
}
