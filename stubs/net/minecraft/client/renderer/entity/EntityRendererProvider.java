// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRendererProvider, written for this project (aicompanion); not Mojang's code.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /** What a renderer is built with. */
    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final Font font;
        private final ModelManager modelManager;

        public Context(EntityRenderDispatcher entityRenderDispatcher, Font font, ModelManager modelManager) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.font = font;
            this.modelManager = modelManager;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() {
            return entityRenderDispatcher;
        }

        public Font getFont() {
            return font;
        }

        public ModelManager getModelManager() {
            return modelManager;
        }

        /**
         * Bakes a model layer. The layers the mod names (player, inner and outer armour) are humanoid, so each
         * bakes to a root with head, hat, body, right_arm, left_arm, right_leg and left_leg.
         */
        public ModelPart bakeLayer(ModelLayerLocation layer) {
            Map<String, ModelPart> parts = new HashMap<>();
            for (String name : new String[] {"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
                parts.put(name, new ModelPart(Map.of()));
            }
            parts.get("head").setPos(0.0F, 0.0F, 0.0F);
            parts.get("right_arm").setPos(-5.0F, 2.0F, 0.0F);
            parts.get("left_arm").setPos(5.0F, 2.0F, 0.0F);
            parts.get("right_leg").setPos(-1.9F, 12.0F, 0.0F);
            parts.get("left_leg").setPos(1.9F, 12.0F, 0.0F);
            return new ModelPart(parts);
        }
    }
}
