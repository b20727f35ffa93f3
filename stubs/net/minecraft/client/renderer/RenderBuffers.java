// Stand-in for Minecraft's net.minecraft.client.renderer.RenderBuffers, written for this project (aicompanion); not Mojang's code.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
