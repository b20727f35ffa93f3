// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture, written for this project (aicompanion); not Mojang's code.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
