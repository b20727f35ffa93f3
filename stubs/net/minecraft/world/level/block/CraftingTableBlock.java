// Stand-in for Minecraft's net.minecraft.world.level.block.CraftingTableBlock, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.level.block;

public class CraftingTableBlock extends Block {
    public CraftingTableBlock(Properties properties) {
        super(properties);
    }
}
