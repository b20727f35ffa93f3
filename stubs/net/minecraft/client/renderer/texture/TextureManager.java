// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager, written for this project (aicompanion); not Mojang's code.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/** The registered textures by location. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = textures.put(location, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    @Nullable
    public AbstractTexture getTexture(ResourceLocation location) {
        return textures.get(location);
    }
}
