package com.garnetec.aicompanion.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Health-heart and food-icon rendering with vanilla HUD sprites. Rows wrap after
 * {@code perRow} icons so a high maximum doesn't overflow horizontally.
 */
public final class CompanionStatIcons {

    private CompanionStatIcons() {}

    /** Drawn size of one health/food icon (9x9). */
    public static final int ICON = 9;
    /** Horizontal distance between adjacent icons in a row (1px overlap). */
    public static final int STEP = 8;
    /** Vertical distance from one wrapped row to the next. */
    public static final int ROW_STEP = 10;

    // Vanilla gui-atlas sprite ids under hud/.
    private static final ResourceLocation HEART_CONTAINER =
            ResourceLocation.withDefaultNamespace("hud/heart/container");
    private static final ResourceLocation HEART_FULL =
            ResourceLocation.withDefaultNamespace("hud/heart/full");
    private static final ResourceLocation HEART_HALF =
            ResourceLocation.withDefaultNamespace("hud/heart/half");
    /** Absorption-heart fill sprites, drawn atop the red row. */
    private static final ResourceLocation HEART_ABSORB_FULL =
            ResourceLocation.withDefaultNamespace("hud/heart/absorbing_full");
    private static final ResourceLocation HEART_ABSORB_HALF =
            ResourceLocation.withDefaultNamespace("hud/heart/absorbing_half");
    private static final ResourceLocation FOOD_EMPTY =
            ResourceLocation.withDefaultNamespace("hud/food_empty");
    private static final ResourceLocation FOOD_HALF =
            ResourceLocation.withDefaultNamespace("hud/food_half");
    private static final ResourceLocation FOOD_FULL =
            ResourceLocation.withDefaultNamespace("hud/food_full");

    /** How many icons to show for a maximum (one per 2 points, at least one). */
    public static int iconCount(float max) {
        // Examples: max 20 -> 10, 19 -> 10 (9.5 rounds up), 3 -> 2, 1 -> 1, and 0 or negative ->
        // 1.
        return Math.max(1, Math.round(max / 2.0f));
    }

    /** Pixel width of a row holding up to {@code perRow} icons — what the caller reserves. */
    public static int rowWidth(float max, int perRow) {
        int cols = Math.min(iconCount(max), Math.max(1, perRow));
        // Example: max 20 at perRow 10 gives 9*8+9 = 81px. At perRow 5 the row wraps and is 4*8+9
        // = 41px.
        return (cols - 1) * STEP + ICON;
    }

    /**
     * Renders a wrapping hearts row. {@code value}/{@code max} are HP (20 max
     * = 10 hearts). Up to {@code perRow} icons per line; extra icons wrap below.
     */
    public static void renderHearts(GuiGraphics g, int x, int y, float value, float max, int perRow) {
        renderHearts(g, x, y, value, max, 0f, perRow);
    }

    /**
     * Renders a wrapping hearts row, then overlays absorption hearts when
     * {@code absorption > 0}: one gold heart per 2 points (rounded, at least one,
     * at most as many as red hearts), placed over the red slots starting from the
     * last one and moving backwards. Each gold heart is full when at least 2 points
     * remain for it, half when at least 1 remains.
     */
    public static void renderHearts(GuiGraphics g, int x, int y, float value, float max, float absorption, int perRow) {
        renderRow(g, x, y, value, max, perRow, HEART_CONTAINER, HEART_HALF, HEART_FULL);
        if (absorption <= 0f) {
            return;
        }
        int redIcons = iconCount(max);
        int cols = Math.max(1, perRow);
        // Examples: absorption 4 -> 2 gold; 3 -> 2 (1.5 rounds up), one full and one half; 0.4 ->
        // 1 slot that then draws nothing, since under 1 point remains.
        int goldIcons = Math.min(redIcons, Math.max(1, Math.round(absorption / 2.0f)));
        for (int i = 0; i < goldIcons; i++) {
            // Fill from the last icon of the row backwards.
            int slot = redIcons - 1 - i;
            // Wraps with the same column count as the red row, so each gold heart lands exactly on
            // a red slot.
            int col = slot % cols;
            int row = slot / cols;
            int ix = x + col * STEP;
            int iy = y + row * ROW_STEP;
            float remaining = absorption - 2.0f * i;
            // Slightly under 2 still counts as full, to absorb float error in absorption values.
            if (remaining >= 1.99f) {
                g.blitSprite(HEART_ABSORB_FULL, ix, iy, ICON, ICON);
            } else if (remaining >= 1.0f) {
                g.blitSprite(HEART_ABSORB_HALF, ix, iy, ICON, ICON);
            }
        }
    }

    /**
     * Pixel width of the red hearts row for {@code maxHealth}. Absorption hearts are
     * overlaid inside this strip, so {@code absorption} does not change the width.
     */
    public static int heartsRowWidth(float maxHealth, float absorption, int perRow) {
        int redIcons = iconCount(maxHealth);
        int redCols = Math.min(redIcons, Math.max(1, perRow));
        return (redCols - 1) * STEP + ICON;
    }

    /**
     * Renders a wrapping hunger row. {@code value}/{@code max} are food points (20 max
     * = 10 drumsticks); each empty background is drawn so a low value isn't blank.
     */
    public static void renderFood(GuiGraphics g, int x, int y, float value, float max, int perRow) {
        renderRow(g, x, y, value, max, perRow, FOOD_EMPTY, FOOD_HALF, FOOD_FULL);
    }

    private static void renderRow(GuiGraphics g, int x, int y, float value, float max, int perRow,
                                  ResourceLocation empty, ResourceLocation half, ResourceLocation full) {
        int icons = iconCount(max);
        int cols = Math.max(1, perRow);
        // Points per icon: max 20 -> 2.0, max 19 -> 1.9. Only a non-positive max makes this
        // non-positive.
        float perIcon = icons > 0 ? max / icons : 0f;
        if (perIcon <= 0f) perIcon = 2f; // fallback for a non-positive max
        // With max <= 0 this is 0, so only empty backings are drawn.
        float clamped = Math.max(0f, Math.min(max, value));
        for (int i = 0; i < icons; i++) {
            int col = i % cols;
            int row = i / cols;
            int ix = x + col * STEP;
            int iy = y + row * ROW_STEP;
            g.blitSprite(empty, ix, iy, ICON, ICON); // always show the empty backing
            float remaining = clamped - perIcon * i;
            // The 0.01 slack absorbs float error. Example: value 7 of 20 draws three full, one
            // half (1 left) and six empty.
            if (remaining >= perIcon - 0.01f) {
                g.blitSprite(full, ix, iy, ICON, ICON);
            } else if (remaining >= perIcon / 2f) {
                g.blitSprite(half, ix, iy, ICON, ICON);
            }
        }
    }
}
