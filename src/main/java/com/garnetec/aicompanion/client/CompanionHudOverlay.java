/*
 * After the GUI has been drawn, this finds the local player's tamed companions that the client
 * knows about, sorts them by entity id and stacks one panel per companion downward from the
 * top-left corner. Each panel is as wide as the widest of three rows: the name and state line, the
 * heart icons and the food icons. The background, text and icons are drawn under a scaled pose.
 * The live model is drawn afterwards in unscaled screen space, with its bounds scaled by hand, so
 * HudDisplaySettings' scale still resizes it.
 */
package com.garnetec.aicompanion.client;

import com.garnetec.aicompanion.AICompanionMod;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * 在 Gui 上渲染伙伴 HUD 面板。自左上角起纵向排列，每个面板包含活头像
 * （{@link InventoryScreen#renderEntityInInventoryFollowsMouse}）、名称、状态、生命值与饱食度图标。
 * 面板尺寸根据 HUD Scale 缩放。
 */
@EventBusSubscriber(modid = AICompanionMod.MOD_ID, bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class CompanionHudOverlay {

    /** 与每位玩家可拥有的伙伴上限一致。 */
    private static final int MAX_ENTRIES = CompanionEntity.MAX_OWNED_COMPANIONS;
    /** 客户端查找 HUD 伙伴的半径。 */
    private static final double QUERY_RADIUS = 1_000_000.0D;

    /**
     * All panel layout constants are unscaled panel pixels; their size on screen is value × scale.
     */
    private static final int PANEL_X = 4;
    private static final int PANEL_Y = 4;
    private static final int PANEL_HEIGHT = 36;
    private static final int PANEL_GAP = 3;
    private static final int MIN_PANEL_WIDTH = 62;
    private static final int PANEL_PAD_RIGHT = 4;
    private static final int ICON_WIDTH = 26;
    private static final int ICON_HEIGHT = 32;
    private static final int ICON_INSET = 2;
    /**
     * The text column starts 4 pixels to the right of the icon's right edge, which is at 2 + 26.
     */
    private static final int TEXT_LOCAL_X = ICON_WIDTH + ICON_INSET + 4; // 32
    private static final int NAME_STATE_GAP = 6;
    private static final int NAME_ROW_Y = 3;
    /**
     * The rows sit 10 pixels apart (name at 3, hearts at 13, food at 23), which keeps all three
     * inside the 36-pixel panel.
     */
    private static final int HEART_ROW_Y = NAME_ROW_Y + 10;
    private static final int FOOD_ROW_Y = HEART_ROW_Y + 10;
    private static final int ENTITY_BASE_SCALE = 16;
    private static final float ENTITY_Y_OFFSET = 0.0625F;
    private static final int ICONS_PER_ROW = 10;
    private static final int PANEL_BG = 0x90101010;
    private static final int PANEL_BORDER = 0xFF3F3F3F;
    private static final int STATE_TEXT_COLOR = 0xFFFFD54A;
    private static final int NAME_TEXT_COLOR = 0xFFFFFFFF;

    private CompanionHudOverlay() {
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn while the GUI is hidden (F1) or before a world and player exist.
        if (mc.player == null || mc.level == null || mc.options.hideGui) {
            return;
        }
        // The huge inflate makes the box cover every entity the client has loaded; the filter
        // keeps only companions that are present, tamed and owned by this player.
        List<CompanionEntity> owned = mc.level.getEntitiesOfClass(
                CompanionEntity.class,
                mc.player.getBoundingBox().inflate(QUERY_RADIUS),
                c -> !c.isRemoved() && c.isTame() && c.isOwnedBy(mc.player));
        if (owned.isEmpty()) {
            return;
        }
        // getEntitiesOfClass gives no fixed order, so sorting by id keeps each panel in the same
        // slot from frame to frame.
        owned.sort(Comparator.comparingInt(Entity::getId));

        GuiGraphics guiGraphics = event.getGuiGraphics();
        float scale = HudDisplaySettings.getScale();
        // The row step is rounded once in screen pixels and is at least 1: a scale of 1.0 gives
        // 39, and a scale of 0.5 gives round(19.5) = 20.
        int rowAdvance = Math.max(1, Math.round((PANEL_HEIGHT + PANEL_GAP) * scale));
        // At most MAX_ENTRIES panels are drawn, however many companions are found.
        int count = Math.min(owned.size(), MAX_ENTRIES);
        for (int i = 0; i < count; i++) {
            renderEntry(guiGraphics, owned.get(i), PANEL_X, PANEL_Y + i * rowAdvance, scale);
        }
    }

    private static void renderEntry(GuiGraphics guiGraphics, CompanionEntity companion,
                                    int x, int y, float scale) {
        Font font = Minecraft.getInstance().font;
        Component name = companion.getDisplayName();
        Component state = CompanionStateVisuals.label(companion.getDisplayState());

        int nameWidth = font.width(name);
        int stateWidth = font.width(state);
        // For example, a name 40 wide and a state 30 wide give 76; if both icon rows are narrower,
        // the panel width is max(62, 32 + 76 + 4) = 112.
        int textRowWidth = nameWidth + NAME_STATE_GAP + stateWidth;
        float absorption = companion.getClientAbsorption();
        // The heart row width includes absorption, so extra absorption hearts can make the panel
        // wider.
        int heartsWidth = CompanionStatIcons.heartsRowWidth(companion.getMaxHealth(), absorption, ICONS_PER_ROW);
        int foodWidth = CompanionStatIcons.rowWidth(companion.getMaxHunger(), ICONS_PER_ROW);
        int contentWidth = Math.max(textRowWidth, Math.max(heartsWidth, foodWidth));
        int panelWidth = Math.max(MIN_PANEL_WIDTH, TEXT_LOCAL_X + contentWidth + PANEL_PAD_RIGHT);

        PoseStack pose = guiGraphics.pose();
        pose.pushPose();
        pose.translate(x, y, 0.0F);
        // The scale is applied after the translation, so the panel's corner stays at (x, y) on
        // screen and its contents grow from that point.
        pose.scale(scale, scale, 1.0F);

        guiGraphics.fill(0, 0, panelWidth, PANEL_HEIGHT, PANEL_BG);
        renderBorder(guiGraphics, 0, 0, panelWidth, PANEL_HEIGHT);

        guiGraphics.drawString(font, name, TEXT_LOCAL_X, NAME_ROW_Y, NAME_TEXT_COLOR, true);
        // The state starts right after the name plus the gap, on the same row.
        guiGraphics.drawString(font, state, TEXT_LOCAL_X + nameWidth + NAME_STATE_GAP, NAME_ROW_Y, STATE_TEXT_COLOR, true);

        CompanionStatIcons.renderHearts(guiGraphics, TEXT_LOCAL_X, HEART_ROW_Y,
                companion.getHealth(), companion.getMaxHealth(), absorption, ICONS_PER_ROW);
        CompanionStatIcons.renderFood(guiGraphics, TEXT_LOCAL_X, FOOD_ROW_Y,
                companion.getHunger(), companion.getMaxHunger(), ICONS_PER_ROW);
        pose.popPose();

        // 活模型渲染置于缩放后的 pose 之外，以免 {@code renderEntityInInventoryFollowsMouse} 的内部
        // 变换受缩放影响。边界坐标手动缩放至屏幕空间，故 Scale 仍可同时改变模型大小。
        int iconX1 = x + Math.round(ICON_INSET * scale);
        // At a scale of 1 the icon box spans x+2 to x+28 and y+2 to y+34, with an entity scale of
        // 16.
        int iconY1 = y + Math.round(ICON_INSET * scale);
        int iconX2 = x + Math.round((ICON_INSET + ICON_WIDTH) * scale);
        int iconY2 = y + Math.round((ICON_INSET + ICON_HEIGHT) * scale);
        // The minimum of 1 keeps a very small HUD scale from producing a zero model scale.
        int entityScale = Math.max(1, Math.round(ENTITY_BASE_SCALE * scale));
        // Passing the box centre as the mouse position makes the model face straight out instead
        // of tracking the cursor.
        InventoryScreen.renderEntityInInventoryFollowsMouse(
                guiGraphics, iconX1, iconY1, iconX2, iconY2,
                entityScale, ENTITY_Y_OFFSET, (iconX1 + iconX2) / 2.0F, (iconY1 + iconY2) / 2.0F, companion);
    }

    /**
     * Draws the border as four 1-pixel strips (top, bottom, left and right) inside the given
     * rectangle, so the panel's outer size does not change.
     */
    private static void renderBorder(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        guiGraphics.fill(x, y, x + width, y + 1, PANEL_BORDER);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, PANEL_BORDER);
        guiGraphics.fill(x, y, x + 1, y + height, PANEL_BORDER);
        guiGraphics.fill(x + width - 1, y, x + width, y + height, PANEL_BORDER);
    }
}
