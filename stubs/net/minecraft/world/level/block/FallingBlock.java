// Stand-in for Minecraft's net.minecraft.world.level.block.FallingBlock, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.level.block;

/** A block that would fall when unsupported (sand, gravel, anvils); it does not fall in the stand-in. */
public class FallingBlock extends Block {
    public FallingBlock(Properties properties) {
        super(properties);
    }
}
