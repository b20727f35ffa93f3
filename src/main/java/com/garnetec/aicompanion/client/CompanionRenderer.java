/*
 * Draws a companion with the player model, its own skin texture, swimming rotations, and an armor
 * layer that can hide pieces per companion; it also adds a state line to the name tag.
 * shouldShowName lets the tag stage run both when the vanilla name is shown and when only the
 * state line is due. renderNameTag then asks the base check again to decide whether the name
 * itself is drawn. The state line fades linearly with distance, from full at 16 blocks to none at
 * 48, and sits one row above the name, or in the name's row when the name is hidden.
 */
package com.garnetec.aicompanion.client;

import com.garnetec.aicompanion.client.debug.StateTextRenderLog;
import com.garnetec.aicompanion.display.ClientDisplaySettings;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders a companion like a player while showing vanilla name tags plus a dimmed state line.
 * <p>
 * The companion's display skin texture is resolved via {@link #getTextureLocation(CompanionEntity)}
 * and {@link CompanionSkinManager}.
 */
public class CompanionRenderer extends HumanoidMobRenderer<CompanionEntity, HumanoidModel<CompanionEntity>> {
    /** Distance (blocks) at which the state line starts fading. */
    private static final float STATE_FADE_NEAR = 16.0F;
    /** Distance (blocks) at which the state line fades out completely. */
    private static final float STATE_FADE_FAR = 48.0F;
    /**
     * Alpha at or below this counts as faded and skips the state line; with the 32-block fade
     * span, that is any distance past about 47.04 blocks.
     */
    private static final float MIN_VISIBLE_ALPHA = 0.03F;
    /** Vertical offset (blocks) from one name-tag row to the next. */
    private static final float STATE_LINE_OFFSET = 0.3F;

    /**
     * Uses CompanionHumanoidModel baked from the player layer so held-item arm poses apply, with a
     * 0.5-block shadow radius; the armor layer is subclassed to honour the per-companion
     * visibility settings.
     */
    public CompanionRenderer(EntityRendererProvider.Context context) {
        super(context, new CompanionHumanoidModel(context.bakeLayer(ModelLayers.PLAYER)), 0.5F);
        this.addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()) {
            @Override
            public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                               CompanionEntity entity, float limbSwing, float limbSwingAmount,
                               float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
                UUID companionId = entity.getUUID();
                // When every piece is hidden, the whole armor layer is skipped without touching
                // the entity's slots.
                if (!ClientDisplaySettings.isAnyArmorVisible(companionId)) {
                    return;
                }
                // Stores the real stack of each hidden piece by ARMOR_PIECES index; a null entry
                // marks a piece left in place.
                ItemStack[] hidden = new ItemStack[ClientDisplaySettings.ARMOR_PIECES.length];
                boolean changed = false;
                for (int i = 0; i < ClientDisplaySettings.ARMOR_PIECES.length; i++) {
                    EquipmentSlot slot = ClientDisplaySettings.ARMOR_PIECES[i];
                    if (!ClientDisplaySettings.isArmorPieceVisible(companionId, slot)) {
                        hidden[i] = entity.getItemBySlot(slot);
                        // Emptying the slot for the duration of the base render is what hides the
                        // piece, since the base layer draws whatever the slot holds.
                        entity.setItemSlot(slot, ItemStack.EMPTY);
                        changed = true;
                    }
                }
                // The restore sits in finally so a failing render can't leave the companion's
                // equipment slots emptied on the client.
                try {
                    super.render(poseStack, bufferSource, packedLight, entity, limbSwing, limbSwingAmount,
                            partialTicks, ageInTicks, netHeadYaw, headPitch);
                } finally {
                    if (changed) {
                        for (int i = 0; i < ClientDisplaySettings.ARMOR_PIECES.length; i++) {
                            if (hidden[i] != null) {
                                entity.setItemSlot(ClientDisplaySettings.ARMOR_PIECES[i], hidden[i]);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void setupRotations(CompanionEntity entity, PoseStack poseStack, float bob, float yBodyRot,
                                  float partialTick, float scale) {
        // Swim tilt is added after the base rotations. In water the body pitches to -90 minus the
        // view pitch, out of water to a flat -90, blended by the swim amount; for example,
        // swimAmount 0.5 out of water gives -45 degrees.
        super.setupRotations(entity, poseStack, bob, yBodyRot, partialTick, scale);
        float swimAmount = entity.getSwimAmount(partialTick);
        if (swimAmount > 0.0F) {
            float swimPitch = entity.isInWater() ? -90.0F - entity.getXRot() : -90.0F;
            poseStack.mulPose(Axis.XP.rotationDegrees(Mth.lerp(swimAmount, 0.0F, swimPitch)));
            if (entity.isVisuallySwimming()) {
                // While visually swimming, the tilted body is moved down one block and 0.3 along z
                // in its rotated frame.
                poseStack.translate(0.0F, -1.0F, 0.3F);
            }
        }
    }

    @Override
    public ResourceLocation getTextureLocation(CompanionEntity entity) {
        // The texture comes from the companion's skin id through CompanionSkinManager, so each
        // companion can carry its own skin.
        return CompanionSkinManager.resolve(entity.getSkinId());
    }

    @Override
    protected boolean shouldShowName(CompanionEntity entity) {
        // A vanilla-visible name always keeps the tag stage running; the checks below only decide
        // whether a state line alone is worth drawing.
        if (super.shouldShowName(entity)) {
            return true;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (!Minecraft.renderNames() || minecraft.options.hideGui) {
            StateTextRenderLog.logHidden(entity, "renderNames-off-or-hideGui");
            return false;
        }
        if (!entity.isAlive() || (minecraft.player != null && entity.isInvisibleTo(minecraft.player))) {
            StateTextRenderLog.logHidden(entity, "dead-or-invisible");
            return false;
        }
        // No tag is drawn for the entity the camera is attached to.
        if (entity == minecraft.getCameraEntity()) {
            return false;
        }
        // Compared squared to skip a square root: past 48 blocks, or 2304 squared, the state line
        // would be fully transparent.
        double distanceSq = this.entityRenderDispatcher.distanceToSqr(entity);
        if (distanceSq > STATE_FADE_FAR * STATE_FADE_FAR) {
            StateTextRenderLog.logHidden(entity, "beyond-fade-far");
            return false;
        }
        return true;
    }

    @Override
    protected void renderNameTag(CompanionEntity entity, Component displayName, PoseStack poseStack,
                                 MultiBufferSource bufferSource, int packedLight, float partialTick) {
        // The base check is asked again here because shouldShowName above also returns true for
        // the state-line-only case, so it can't say whether the name itself should be drawn.
        boolean showName = super.shouldShowName(entity);
        double distanceSq = this.entityRenderDispatcher.distanceToSqr(entity);
        float distance = (float) Math.sqrt(distanceSq);
        // Linear fade: full alpha up to 16 blocks and zero at 48; for example, at 32 blocks (48 -
        // 32) / (48 - 16) = 0.5.
        float alpha = Mth.clamp((STATE_FADE_FAR - distance) / (STATE_FADE_FAR - STATE_FADE_NEAR), 0.0F, 1.0F);

        Component stateLabel = CompanionStateVisuals.label(entity.getDisplayState());
        String branch;

        if (showName) {
            super.renderNameTag(entity, displayName, poseStack, bufferSource, packedLight, partialTick);
            if (alpha > MIN_VISIBLE_ALPHA) {
                // The state row goes one step above the drawn name.
                drawStateLine(entity, stateLabel, poseStack, bufferSource, packedLight, partialTick, alpha, 1);
                branch = "NAME+STATE";
            } else {
                branch = "NAME-ONLY(faded)";
            }
        } else {
            if (alpha > MIN_VISIBLE_ALPHA) {
                // With no name shown, the state text takes the name's own row.
                drawStateLine(entity, stateLabel, poseStack, bufferSource, packedLight, partialTick, alpha, 0);
                branch = "STATE-ONLY";
            } else {
                branch = "NONE(faded)";
            }
        }

        // The branch string records which of the four cases ran, along with distance and alpha,
        // for the debug log.
        StateTextRenderLog.logRender(entity, distanceSq, alpha, stateLabel.getString(), showName, branch);
    }

    /**
     * Draws a single line of state text as its own name-tag-equivalent row.
     *
     * @param rowsAbove vertical offset in rows above the player's name tag. Pass 0 when the name is
     *                  hidden (state text occupies the player-name row), 1 when the state text needs
     *                  to clear a visible name.
     */
    private void drawStateLine(CompanionEntity entity, Component label, PoseStack poseStack,
                               MultiBufferSource bufferSource, int packedLight, float partialTick,
                               float alpha, int rowsAbove) {
        // Anchors at the same name-tag attachment point the vanilla tag uses; with no such
        // attachment, nothing is drawn.
        Vec3 attachment = entity.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0,
                entity.getViewYRot(partialTick));
        if (attachment == null) {
            return;
        }

        // As with vanilla tags, a discrete (sneaking) companion's text is not drawn through walls.
        boolean seeThroughWalls = !entity.isDiscrete();
        Font font = this.getFont();
        poseStack.pushPose();
        // The 0.5 lifts the text above the attachment point and each row adds 0.3 blocks, so row 1
        // sits 0.8 above it.
        poseStack.translate(attachment.x, attachment.y + 0.5 + rowsAbove * STATE_LINE_OFFSET, attachment.z);
        poseStack.mulPose(this.entityRenderDispatcher.cameraOrientation());
        // Text units become 0.025 blocks, and the negative y scale turns the font's downward y
        // upright.
        poseStack.scale(0.025F, -0.025F, 0.025F);
        Matrix4f matrix = poseStack.last().pose();

        // The background is black, with the player's text-background opacity (defaulting to 0.25)
        // scaled by the fade; at alpha 0.5 and opacity 0.25 the byte is 31.
        int backgroundAlpha = (int) (Minecraft.getInstance().options.getBackgroundOpacity(0.25F) * alpha * 255);
        int backgroundColor = backgroundAlpha << 24;
        // Centers the line on the anchor; the width is halved with integer division, so a 41-pixel
        // label starts at -20.
        float xOffset = -font.width(label) / 2;

        // The font draws an alpha byte below 4 fully opaque, so keep at least 4.
        int primaryColor = Math.max(4, (int) (alpha * 33.0F)) << 24 | 0xFFFFFF;
        // The first pass draws the faint text plus background, through walls when allowed; its
        // alpha byte is 33 at full fade alpha and 16 at half.
        font.drawInBatch(label, xOffset, 0, primaryColor, false, matrix, bufferSource,
                seeThroughWalls ? Font.DisplayMode.SEE_THROUGH : Font.DisplayMode.NORMAL,
                backgroundColor, packedLight);

        if (seeThroughWalls) {
            // The second pass redraws the text in normal mode with alpha scaled to 255 and no
            // background, so the unobstructed view reads clearly over the faint pass.
            int solidColor = (int) (alpha * 255) << 24 | 0xFFFFFF;
            font.drawInBatch(label, xOffset, 0, solidColor, false, matrix, bufferSource,
                    Font.DisplayMode.NORMAL, 0, packedLight);
        }
        // The pop matches the push above, so the caller's pose stack is left unchanged.
        poseStack.popPose();
    }
}
