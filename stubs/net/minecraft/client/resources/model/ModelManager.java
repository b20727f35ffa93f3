// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager, written for this project (aicompanion); not Mojang's code.
package net.minecraft.client.resources.model;

/** Baked block and item models; none are loaded here. */
public class ModelManager {
}
