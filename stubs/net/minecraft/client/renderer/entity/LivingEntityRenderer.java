// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer, written for this project (aicompanion); not Mojang's code.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Renders a living entity: rotations, the model posed for the entity (prepareMobModel, setupAnim) with its texture
 * (kept in {@link #lastTexture}), every layer, then the name tag.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();
    /** The texture of the last render. */
    @Nullable
    public ResourceLocation lastTexture;

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        poseStack.pushPose();
        // Takes the current body, head and pitch angles without blending by partialTick, unlike
        // Minecraft, which interpolates from the previous tick's values.
        float bodyRot = entity.yBodyRot;
        float netHeadYaw = entity.getYHeadRot() - bodyRot;
        float headPitch = entity.getXRot();
        float ageInTicks = entity.tickCount + partialTick;
        float scale = entity.getScale();
        poseStack.scale(scale, scale, scale);
        setupRotations(entity, poseStack, ageInTicks, bodyRot, partialTick, scale);
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        // Limb swing and its amount stay 0 here; Minecraft takes them from the entity's walk
        // animation.
        model.prepareMobModel(entity, 0.0F, 0.0F, partialTick);
        model.setupAnim(entity, 0.0F, 0.0F, ageInTicks, netHeadYaw, headPitch);
        lastTexture = getTextureLocation(entity);
        // Only fetches the buffer: the model is never drawn into it, as Minecraft does.
        bufferSource.getBuffer(RenderType.entityCutoutNoCull(lastTexture));
        for (RenderLayer<T, M> layer : layers) {
            layer.render(poseStack, bufferSource, packedLight, entity, 0.0F, 0.0F, partialTick, ageInTicks,
                    netHeadYaw, headPitch);
        }
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    protected void setupRotations(T entity, PoseStack poseStack, float bob, float yBodyRot, float partialTick,
                                  float scale) {
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yBodyRot));
    }

    /** Names show within 64 blocks (32 when sneaking), when names render, not for the camera entity or the unseen. */
    @Override
    protected boolean shouldShowName(T entity) {
        double distanceSq = entityRenderDispatcher.distanceToSqr(entity);
        float range = entity.isDiscrete() ? 32.0F : 64.0F;
        if (distanceSq >= range * range) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        boolean visible = minecraft.player == null || !entity.isInvisibleTo(minecraft.player);
        // Team name-tag visibility rules are not checked here, unlike Minecraft.
        return Minecraft.renderNames() && entity != minecraft.getCameraEntity() && visible && !entity.isVehicle();
    }
}
