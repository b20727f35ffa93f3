/*
 * Draws protection-area outlines in the world on the client, but only while the local player holds
 * a ProtectionWandItem in either hand. At the after-particles stage it shifts the pose by the
 * negative camera position so that world coordinates can be drawn directly. All lines go into one
 * shared lines buffer: a pulsing outline with four fading corner posts for each cached area,
 * blinking boxes for pending flag positions, and a half-transparent white box at the preview
 * position. That batch is flushed and the pose popped before the handler returns.
 */
package com.garnetec.aicompanion.client;

import com.garnetec.aicompanion.item.ProtectionWandItem;
import com.garnetec.aicompanion.protection.ProtectionArea;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * プロテクトエリアの枠線, 登録候補フラグ, プレビューをレベルレンダーイベントで描画する。
 */
@EventBusSubscriber(modid = "aicompanion", value = Dist.CLIENT)
public final class ProtectionAreaRenderer {

    private ProtectionAreaRenderer() {}

    /**
     * RGB components from 0 to 1 for area outlines; their alpha comes from the pulse instead.
     */
    private static final float AREA_RED = 0.25F;
    private static final float AREA_GREEN = 1.0F;
    private static final float AREA_BLUE = 0.9F;

    private static final float PENDING_RED = 1.0F;
    private static final float PENDING_GREEN = 0.85F;
    private static final float PENDING_BLUE = 0.2F;

    private static final float PREVIEW_RED = 1.0F;
    private static final float PREVIEW_GREEN = 1.0F;
    private static final float PREVIEW_BLUE = 1.0F;
    private static final float PREVIEW_ALPHA = 0.5F;

    /**
     * Each pending box shrinks by this amount on every side, so its outline sits just inside the
     * block's faces.
     */
    private static final double PENDING_FLAG_PADDING = 0.05;

    /** 既存プロテクションAABBの角からの縦線の高さ (枠と同じ強度→高い位置で透明になる)。 */
    private static final double GLOW_HEIGHT = 4.0;

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once for each stage, so without this filter everything would be drawn
        // several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || !isHoldingWand(player)) {
            return;
        }

        List<ProtectionArea> areas = ClientProtectionAreaCache.getAreas();
        List<BlockPos> pendingFlags = ClientProtectionAreaCache.getPendingFlags();
        // With no level the time falls back to 0, which freezes the pulse and the blink.
        long gameTime = minecraft.level != null ? minecraft.level.getGameTime() : 0L;
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        // Adding the partial tick makes the animation move smoothly between ticks.
        float animTime = gameTime + partialTick;

        PoseStack poseStack = event.getPoseStack();
        Vec3 camPos = event.getCamera().getPosition();
        // The push here and the pop at the end keep the camera translation from leaking into later
        // rendering.
        poseStack.pushPose();
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z);

        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        RenderType lines = RenderType.lines();
        VertexConsumer lineBuffer = bufferSource.getBuffer(lines);

        // Alpha swings between 0.1 and 1.0; sin(t/10) repeats every 20π, about 63 ticks.
        float pulse = 0.55F + 0.45F * Mth.sin(animTime / 10.0F);
        for (ProtectionArea area : areas) {
            AABB footprint = area.footprintAabb();
            LevelRenderer.renderLineBox(poseStack, lineBuffer, footprint,
                    AREA_RED, AREA_GREEN, AREA_BLUE, pulse);
            // 上端4隅から上方へ透明になっていく縦線を描く
            renderGlowCorners(poseStack, lineBuffer, footprint, AREA_RED, AREA_GREEN, AREA_BLUE, pulse);
        }

        // The whole number of ten-tick steps changes parity every 10 ticks, so flags show for 10
        // ticks and hide for 10; at animTime 25 the value is 2, which is even, so they are drawn.
        if (((long) (animTime / 10.0F)) % 2L == 0L) {
            for (BlockPos pos : pendingFlags) {
                AABB box = new AABB(pos).inflate(-PENDING_FLAG_PADDING);
                LevelRenderer.renderLineBox(poseStack, lineBuffer, box,
                        PENDING_RED, PENDING_GREEN, PENDING_BLUE, 1.0F);
            }
        }

        // プレビュー位置のブロックを白の半透明で表示する
        BlockPos previewPos = computePreviewPos(minecraft, player);
        if (previewPos != null) {
            AABB previewBox = new AABB(previewPos).inflate(-0.05);
            LevelRenderer.renderLineBox(poseStack, lineBuffer, previewBox,
                    PREVIEW_RED, PREVIEW_GREEN, PREVIEW_BLUE, PREVIEW_ALPHA);
        }

        // Ends only the lines batch, so the queued vertices are drawn during this event rather
        // than at a later flush.
        bufferSource.endBatch(lines);
        poseStack.popPose();
    }

    /**
     * プレビューする座標を返す。
     *   - Shift 押下中: 注視ブロック
     *   - Shift 解除中: 注視面の1マス外側
     * ブロックを見ていないなら null。
     */
    private static BlockPos computePreviewPos(Minecraft minecraft, LocalPlayer player) {
        // The type is also checked because a miss is reported as a BlockHitResult whose type is
        // MISS.
        if (!(minecraft.hitResult instanceof BlockHitResult blockHit)) return null;
        if (blockHit.getType() != HitResult.Type.BLOCK) return null;
        BlockPos clickedPos = blockHit.getBlockPos();
        // Example: looking at the top face of the block at (0, 64, 0) previews (0, 65, 0); with
        // Shift held it previews (0, 64, 0) itself.
        return player.isShiftKeyDown() ? clickedPos : clickedPos.relative(blockHit.getDirection());
    }

    /**
     * AABB の上端の4隅から上方へ伸びる縦線を描く。根元を baseAlpha、上端を alpha=0 に
     * フェードさせることで「枠線から柱が立ち上がって透明に消える」印象にする。
     */
    private static void renderGlowCorners(
        PoseStack poseStack,
        VertexConsumer consumer,
        AABB footprint,
        float r, float g, float b,
        float baseAlpha
    ) {
        // Posts start at the top of the box and end GLOW_HEIGHT above it.
        double topY = footprint.maxY;
        // 4隅から上方へ縦線を引く
        renderFadingVerticalLine(poseStack, consumer, footprint.minX, topY, footprint.minZ, r, g, b, baseAlpha);
        renderFadingVerticalLine(poseStack, consumer, footprint.maxX, topY, footprint.minZ, r, g, b, baseAlpha);
        renderFadingVerticalLine(poseStack, consumer, footprint.minX, topY, footprint.maxZ, r, g, b, baseAlpha);
        renderFadingVerticalLine(poseStack, consumer, footprint.maxX, topY, footprint.maxZ, r, g, b, baseAlpha);
    }

    private static void renderFadingVerticalLine(
        PoseStack poseStack, VertexConsumer consumer,
        double x, double yBase, double z,
        float r, float g, float b, float baseAlpha
    ) {
        // Each call adds one segment as two vertices, because the lines render type pairs vertices
        // into segments.
        PoseStack.Pose pose = poseStack.last();
        // The base vertex takes the pulse alpha and the top vertex takes alpha 0, so the colour
        // fades along the 4-block post; the normal points up because the line runs straight up.
        consumer.addVertex(pose, (float) x, (float) yBase, (float) z)
            .setColor(r, g, b, baseAlpha)
            .setNormal(pose, 0.0F, 1.0F, 0.0F);
        consumer.addVertex(pose, (float) x, (float) (yBase + GLOW_HEIGHT), (float) z)
            .setColor(r, g, b, 0.0F)
            .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    private static boolean isHoldingWand(LocalPlayer player) {
        // Either hand counts, so the overlay also shows when the wand is in the off hand.
        return player.getMainHandItem().getItem() instanceof ProtectionWandItem
            || player.getOffhandItem().getItem() instanceof ProtectionWandItem;
    }
}
