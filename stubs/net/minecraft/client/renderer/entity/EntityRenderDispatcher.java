// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher, written for this project (aicompanion); not Mojang's code.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Finds the renderer of an entity and renders it relative to the camera. */
public class EntityRenderDispatcher {
    private final Font font;
    private final ModelManager modelManager = new ModelManager();
    private Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private Vec3 cameraPosition = Vec3.ZERO;
    /**
     * Never updated here, so it stays the identity rotation; Minecraft's prepare copies the
     * camera's rotation into it.
     */
    private final Quaternionf cameraOrientation = new Quaternionf();
    @Nullable
    public Entity crosshairPickEntity;

    public EntityRenderDispatcher(Font font) {
        this.font = font;
    }

    /** Builds a renderer for every registered provider. */
    public void createRenderers() {
        renderers = EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context(this, font, modelManager));
    }

    public void prepare(Camera camera, @Nullable Entity crosshairPickEntity) {
        this.cameraPosition = camera.getPosition();
        this.crosshairPickEntity = crosshairPickEntity;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        // Looks up by entity type alone, where Minecraft picks a player's renderer by skin model.
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public double distanceToSqr(Entity entity) {
        double dx = entity.getX() - cameraPosition.x;
        double dy = entity.getY() - cameraPosition.y;
        double dz = entity.getZ() - cameraPosition.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }

    /** Renders the entity at (x, y, z) relative to the camera, when it has a renderer. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
                                          PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.render(entity, yaw, partialTick, poseStack, buffer, packedLight);
        poseStack.popPose();
    }
}
