/*
 * While the local player holds a storage or organize area wand, this draws, every frame, the bound
 * companion's synced area as a pulsing line box with corner beams that fade upward. It also blinks
 * a box around the wand's pending first point. The held stack is first turned into a WandContext
 * that carries the stack, the line color and the matching area getter. That context then finds the
 * companion among the client's rendered entities by the UUID stored on the wand. All lines go into
 * one line buffer under a camera-relative pose, which is flushed before the pose is popped.
 */
package com.garnetec.aicompanion.client;

import com.garnetec.aicompanion.AICompanionMod;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.RectArea;
import com.garnetec.aicompanion.item.CompanionAreaSelectWandItem;
import com.garnetec.aicompanion.item.OrganizeAreaWandItem;
import com.garnetec.aicompanion.item.StorageAreaWandItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * 当主手或副手持有区域标记棒且已绑定伙伴时，在世界中以脉冲颜色渲染该伙伴的
 * 储物区域或自动整理区域框。若第一个点已选且等待第二个点，则以闪烁方框标出该点。
 */
@EventBusSubscriber(modid = AICompanionMod.MOD_ID, value = Dist.CLIENT)
public final class CompanionAreaRenderer {
    /**
     * RGB channels in the range 0 to 1 for storage wand lines; the organize wand uses the three
     * values below.
     */
    private static final float STORAGE_RED = 1.0f;
    private static final float STORAGE_GREEN = 0.6f;
    private static final float STORAGE_BLUE = 0.05f;
    private static final float ORGANIZE_RED = 0.55f;
    private static final float ORGANIZE_GREEN = 0.85f;
    private static final float ORGANIZE_BLUE = 1.0f;

    /**
     * 待定点方框的内缩量，使其在视觉上不与方块边缘重合。
     */
    private static final double PENDING_POINT_PADDING = 0.05D;

    /** 角柱光柱高度（方块单位）。 */
    private static final double GLOW_HEIGHT = 4.0D;

    private CompanionAreaRenderer() {
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage in a frame, so drawing only at AFTER_PARTICLES keeps the
        // lines from being drawn several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            return;
        }
        WandContext context = resolveWandContext(player);
        if (context == null) {
            return;
        }

        // The game time plus the partial tick gives a smooth fractional time, so the pulse changes
        // between ticks as well.
        long gameTime = minecraft.level.getGameTime();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        // The phase grows by 0.1 per tick, so one sine period is about 62.8 ticks.
        float phase = (gameTime + partialTick) / 10.0f;
        // The alpha swings between 0.1 and 1.0: a sine of 0 gives 0.55, a sine of 1 gives 1.0 and
        // a sine of -1 gives 0.1.
        float pulseAlpha = 0.55f + 0.45f * Mth.sin(phase);

        PoseStack poseStack = event.getPoseStack();
        Vec3 cam = event.getCamera().getPosition();
        poseStack.pushPose();
        // Moving by the negative camera position lets all later vertices be given in world
        // coordinates.
        poseStack.translate(-cam.x, -cam.y, -cam.z);
        MultiBufferSource.BufferSource buffer = minecraft.renderBuffers().bufferSource();
        // One line consumer is shared by the area box, the beams and the pending box.
        VertexConsumer consumer = buffer.getBuffer(RenderType.lines());

        RectArea area = context.resolveArea(minecraft);
        if (area != null) {
            AABB footprint = area.footprintAabb();
            LevelRenderer.renderLineBox(poseStack, consumer, footprint,
                    context.red, context.green, context.blue, pulseAlpha);
            renderGlowCorners(poseStack, consumer, footprint, context.red, context.green, context.blue, pulseAlpha);
        }

        BlockPos pendingPos = CompanionAreaSelectWandItem.getPendingPos(context.stack);
        if (pendingPos != null) {
            // 闪烁：每半秒显示与隐藏，形成脉冲效果
            boolean visible = ((long) phase) % 2 == 0;
            // The phase is truncated and its parity checked: a phase from 0 to 0.99 is shown, 1 to
            // 1.99 is hidden, and so on.
            if (visible) {
                // A negative inflate shrinks each face by 0.05, turning the 1×1×1 block box into a
                // 0.9 cube.
                AABB pending = new AABB(pendingPos).inflate(-PENDING_POINT_PADDING);
                // 初始点使用满亮度确保可见
                LevelRenderer.renderLineBox(poseStack, consumer, pending,
                        context.red, context.green, context.blue, 1.0f);
            }
        }

        // Flushes the batched lines now, while this pose is still pushed and before later stages
        // draw.
        buffer.endBatch(RenderType.lines());
        poseStack.popPose();
    }

    /**
     * 在轮廓矩形的四个角上绘制向上淡出的光柱线。
     */
    private static void renderGlowCorners(PoseStack poseStack, VertexConsumer consumer, AABB footprint,
                                          float r, float g, float b, float baseAlpha) {
        // The beams start at the top of the footprint and rise GLOW_HEIGHT blocks.
        double topY = footprint.maxY;
        renderFadingVerticalLine(poseStack, consumer, footprint.minX, topY, footprint.minZ, r, g, b, baseAlpha);
        renderFadingVerticalLine(poseStack, consumer, footprint.maxX, topY, footprint.minZ, r, g, b, baseAlpha);
        renderFadingVerticalLine(poseStack, consumer, footprint.minX, topY, footprint.maxZ, r, g, b, baseAlpha);
        renderFadingVerticalLine(poseStack, consumer, footprint.maxX, topY, footprint.maxZ, r, g, b, baseAlpha);
    }

    private static void renderFadingVerticalLine(PoseStack poseStack, VertexConsumer consumer,
                                                 double x, double yBase, double z,
                                                 float r, float g, float b, float baseAlpha) {
        PoseStack.Pose pose = poseStack.last();
        // The bottom vertex has full pulse alpha and the top vertex has zero, so the line fades
        // out as it rises; for the lines render type the normal gives the line direction, which is
        // straight up here.
        consumer.addVertex(pose, (float) x, (float) yBase, (float) z)
                .setColor(r, g, b, baseAlpha)
                .setNormal(pose, 0.0f, 1.0f, 0.0f);
        consumer.addVertex(pose, (float) x, (float) (yBase + GLOW_HEIGHT), (float) z)
                .setColor(r, g, b, 0.0f)
                .setNormal(pose, 0.0f, 1.0f, 0.0f);
    }

    @Nullable
    private static WandContext resolveWandContext(LocalPlayer player) {
        // The main hand wins, so if both hands hold wands the offhand wand is ignored.
        WandContext fromMain = matchWand(player.getMainHandItem());
        if (fromMain != null) {
            return fromMain;
        }
        return matchWand(player.getOffhandItem());
    }

    @Nullable
    private static WandContext matchWand(ItemStack stack) {
        // A stack holding any other item returns null, and then nothing is drawn this frame.
        Item item = stack.getItem();
        if (item instanceof StorageAreaWandItem) {
            return new WandContext(stack, STORAGE_RED, STORAGE_GREEN, STORAGE_BLUE, CompanionEntity::getSyncedStorageArea);
        }
        if (item instanceof OrganizeAreaWandItem) {
            return new WandContext(stack, ORGANIZE_RED, ORGANIZE_GREEN, ORGANIZE_BLUE, CompanionEntity::getSyncedOrganizeArea);
        }
        return null;
    }

    /**
     * Lets each wand kind choose which synced area getter to call; the result is null when that
     * area is not set.
     */
    @FunctionalInterface
    private interface AreaLookup {
        @Nullable
        RectArea apply(CompanionEntity companion);
    }

    private static final class WandContext {
        private final ItemStack stack;
        private final float red;
        private final float green;
        private final float blue;
        private final AreaLookup areaLookup;

        private WandContext(ItemStack stack, float red, float green, float blue, AreaLookup areaLookup) {
            this.stack = stack;
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.areaLookup = areaLookup;
        }

        @Nullable
        private RectArea resolveArea(Minecraft minecraft) {
            // An unbound wand yields no area, though its pending point can still be drawn.
            UUID boundId = CompanionAreaSelectWandItem.getBoundCompanionId(stack);
            if (boundId == null || minecraft.level == null) {
                return null;
            }
            // A linear scan over the entities the client is rendering, so a companion that is not
            // loaded on the client shows no box.
            for (Entity entity : minecraft.level.entitiesForRendering()) {
                if (entity instanceof CompanionEntity companion
                        && companion.getUUID().equals(boundId)) {
                    // The first companion with a matching UUID decides the area.
                    return areaLookup.apply(companion);
                }
            }
            return null;
        }
    }
}
