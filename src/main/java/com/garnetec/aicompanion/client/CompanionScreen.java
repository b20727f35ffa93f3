/*
 * Draws the companion's inventory screen: a dark panel with slot backdrops for equipment,
 * backpack, food, potion and pouch slots and the player's inventory, a live preview of the
 * companion that turns toward the mouse, heart and food rows, a rename box, and checkboxes for
 * per-companion armor visibility. The checkboxes only change ClientDisplaySettings on this client.
 * render reads those settings for the check marks and tooltips, and mouseClicked flips them before
 * any slot handling. The rename box sends a RenameCompanionPayload to the server on Enter or when
 * the screen is removed, and only when the stripped text differs from the last name sent.
 */
package com.garnetec.aicompanion.client;

import com.garnetec.aicompanion.display.ClientDisplaySettings;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.menu.CompanionMenu;
import com.garnetec.aicompanion.network.RenameCompanionPayload;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class CompanionScreen extends AbstractContainerScreen<CompanionMenu> {
    /**
     * Panel-relative corner of the master toggle's slot backdrop; its 18-pixel hit square starts
     * one pixel up and to the left, matching the backdrop's border.
     */
    private static final int ARMOR_TOGGLE_X = 8;
    private static final int ARMOR_TOGGLE_Y = 140;
    /** Size of the master armor visibility checkbox. */
    private static final int MASTER_CB_SIZE = 12;
    /** Per-piece visibility checkbox, stacked against the right edge of the equipment slots. */
    private static final int PIECE_CB_X = 26;
    /**
     * Piece checkboxes are 7 pixels square, centered in each 18-pixel slot row by a 5-pixel inset.
     */
    private static final int PIECE_CB_SIZE = 7;
    /** Translation key suffix per piece row (aligned with {@code ClientDisplaySettings.ARMOR_PIECES}). */
    private static final String[] PIECE_KEY = {"head", "chest", "legs", "feet"};

    /**
     * Equipment backdrops form one column of six starting here; the first four rows get the piece
     * checkboxes.
     */
    private static final int EQUIP_X = 8;
    private static final int EQUIP_Y = 8;

    /**
     * Corners of the preview box; the rename box, heart row and food row reuse its left edge and
     * 70-pixel width.
     */
    private static final int PREVIEW_X1 = 34;
    private static final int PREVIEW_Y1 = 8;
    private static final int PREVIEW_X2 = 104;
    private static final int PREVIEW_Y2 = 78;

    /** Y position of the integrated rename box under the character model. */
    private static final int NAME_BOX_Y = 82;
    /**
     * Heart and food rows sit under the rename box, ten icons to a row.
     */
    private static final int HP_BAR_Y = 98;
    private static final int HUNGER_ROW_Y = 108;
    private static final int BAR_X = PREVIEW_X1;
    private static final int BAR_WIDTH = PREVIEW_X2 - PREVIEW_X1;
    private static final int STAT_ICONS_PER_ROW = 10;

    /**
     * Backpack grid origin: six columns by three rows, with the food, potion and pouch backdrops
     * below it.
     */
    private static final int BACKPACK_X = 116;
    private static final int BACKPACK_Y = 8;

    /**
     * Player inventory rows start at y 124 and the hotbar at 182, both at x 35, so the hotbar's
     * backdrops end before the 206-pixel panel bottom.
     */
    private static final int PLAYER_INV_Y = 124;
    private static final int HOTBAR_Y = 182;
    private static final int SLOT_SIZE = 18;

    /**
     * These counts only drive the backdrop loops in renderBg.
     */
    private static final int EQUIP_SLOT_COUNT = 6;
    private static final int FOOD_SLOT_COUNT = 2;
    private static final int BACKPACK_SLOT_COUNT = 18;
    private static final int POUCH_SLOT_COUNT = 9;
    private static final int POTION_SLOT_COUNT = 2;

    /**
     * Colours are ARGB; the panel background is slightly translucent (alpha 0xF0), while borders
     * and slots are opaque.
     */
    private static final int PANEL_BG      = 0xF0101010;
    private static final int PANEL_BORDER  = 0xFF3F3F3F;
    private static final int SLOT_BG       = 0xFF8B8B8B;
    private static final int SLOT_BORDER   = 0xFF373737;
    private static final int BAR_EMPTY     = 0xFF2B2B2B;

    private static final int CHECKBOX_BORDER = 0xFF2A2A2A;
    private static final int CHECKBOX_BG     = 0xFF5A5A5A;
    private static final int CHECK_MARK      = 0xFF4CD24C;
    /**
     * Check-mark line thickness in pixels.
     */
    private static final int CHECK_STROKE = 2;

    private final CompanionEntity companion;
    /**
     * Mouse position from the latest render call, read by the preview in renderBg.
     */
    private float xMouse;
    private float yMouse;
    private EditBox nameBox;
    /**
     * Name sent last, or shown at open, used to skip rename packets when nothing changed.
     */
    private String lastSentName;

    /**
     * Panel size is set here so the base init centres the 234 by 206 panel when it computes
     * leftPos and topPos.
     */
    public CompanionScreen(CompanionMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.companion = menu.getCompanion();
        this.imageWidth = 234;
        this.imageHeight = 206;
    }

    @Override
    protected void init() {
        super.init();
        // The box starts with the current custom name, or empty when there is none, and
        // lastSentName matches it, so closing without edits sends nothing.
        String initial = companion.hasCustomName() ? companion.getCustomName().getString() : "";
        this.lastSentName = initial;
        this.nameBox = new EditBox(this.font, leftPos + PREVIEW_X1, topPos + NAME_BOX_Y,
                BAR_WIDTH, 12, Component.translatable("gui.aicompanion.companion.rename"));
        // Names are capped at 32 characters in the box.
        this.nameBox.setMaxLength(32);
        this.nameBox.setValue(initial);
        addRenderableWidget(this.nameBox);
    }

    // While the rename box can take text input it claims typed keys, so other keys (such as the
    // inventory key) only reach the container screen when the box does not claim them.
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape is checked before the box so it closes the screen even while typing.
        if (keyCode == InputConstants.KEY_ESCAPE) {
            onClose();
            return true;
        }
        if (this.nameBox.isFocused()
                && (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER)) {
            // Enter commits the name at once and drops focus, so later keys go back to the
            // container screen.
            sendRenameIfChanged();
            setFocused(null);
            return true;
        }
        if (this.nameBox.keyPressed(keyCode, scanCode, modifiers) || this.nameBox.canConsumeInput()) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void removed() {
        // Every way of closing goes through removed, so an edited name is sent even when Enter was
        // never pressed; the lastSentName check keeps a name committed with Enter from going out
        // twice.
        sendRenameIfChanged();
        super.removed();
    }

    private void sendRenameIfChanged() {
        // Stripping makes " Ann " equal to "Ann", so padding alone sends no packet; an emptied box
        // sends an empty name.
        String value = this.nameBox.getValue().strip();
        if (value.equals(this.lastSentName)) {
            return;
        }
        this.lastSentName = value;
        // The payload carries the entity's numeric id rather than its UUID.
        PacketDistributor.sendToServer(new RenameCompanionPayload(companion.getId(), value));
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int left = this.leftPos;
        int top = this.topPos;
        // Background layers are drawn back to front: panel, slot backdrops and checkboxes, then
        // the preview and stat icons on top.
        guiGraphics.fill(left, top, left + this.imageWidth, top + this.imageHeight, PANEL_BG);
        renderBorder(guiGraphics, left, top, this.imageWidth, this.imageHeight);

        // Equipment backdrops run down x 8 from y 8 to 98, one every 18 pixels.
        for (int s = 0; s < EQUIP_SLOT_COUNT; s++) {
            int slotX = left + EQUIP_X;
            int slotY = top + EQUIP_Y + s * SLOT_SIZE;
            renderSlotBackdrop(guiGraphics, slotX, slotY);
        }
        // Per-piece visibility checkboxes (one row beside each armor slot backdrop).
        UUID companionId = companion.getUUID();
        // One checkbox per armor piece at x 26, just right of the equipment column.
        for (int p = 0; p < ClientDisplaySettings.ARMOR_PIECES.length; p++) {
            drawCheckbox(guiGraphics, left + PIECE_CB_X, top + pieceCbYRel(p), PIECE_CB_SIZE,
                    ClientDisplaySettings.isArmorPieceVisible(companionId, ClientDisplaySettings.ARMOR_PIECES[p]));
        }
        renderSlotBackdrop(guiGraphics, left + ARMOR_TOGGLE_X, top + ARMOR_TOGGLE_Y);
        // The 12-pixel master checkbox is inset 3 pixels inside the 18-pixel backdrop, spanning x
        // 10 to 22 against the backdrop's 7 to 25.
        drawCheckbox(guiGraphics, left + ARMOR_TOGGLE_X - 1 + 3, top + ARMOR_TOGGLE_Y - 1 + 3, MASTER_CB_SIZE,
                ClientDisplaySettings.isAllArmorVisible(companionId));

        for (int s = 0; s < BACKPACK_SLOT_COUNT; s++) {
            // Index s maps to column s % 6 and row s / 6; slot 7 lands at column 1, row 1, that is
            // x 134, y 26.
            int col = s % 6;
            int row = s / 6;
            int slotX = left + BACKPACK_X + col * SLOT_SIZE;
            int slotY = top + BACKPACK_Y + row * SLOT_SIZE;
            renderSlotBackdrop(guiGraphics, slotX, slotY);
        }
        // Lower right section starts one row below the three backpack rows.
        for (int s = 0; s < FOOD_SLOT_COUNT; s++) {
            // Food takes the first column and potions the second, both two rows tall from y 62.
            int slotX = left + BACKPACK_X;
            int slotY = top + BACKPACK_Y + 3 * SLOT_SIZE + s * SLOT_SIZE;
            renderSlotBackdrop(guiGraphics, slotX, slotY);
        }
        for (int s = 0; s < POTION_SLOT_COUNT; s++) {
            int slotX = left + BACKPACK_X + SLOT_SIZE;
            int slotY = top + BACKPACK_Y + 3 * SLOT_SIZE + s * SLOT_SIZE;
            renderSlotBackdrop(guiGraphics, slotX, slotY);
        }
        for (int s = 0; s < POUCH_SLOT_COUNT; s++) {
            int col = s % 3;
            int row = s / 3;
            // The pouch is a 3 by 3 grid beside them starting at x 170, so its rows sit at y 62,
            // 80 and 98.
            int slotX = left + BACKPACK_X + 3 * SLOT_SIZE + col * SLOT_SIZE;
            int slotY = top + BACKPACK_Y + 3 * SLOT_SIZE + row * SLOT_SIZE;
            renderSlotBackdrop(guiGraphics, slotX, slotY);
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player rows use a fixed x of 35, with nine 18-pixel columns.
                int slotX = left + 35 + col * SLOT_SIZE;
                int slotY = top + PLAYER_INV_Y + row * SLOT_SIZE;
                renderSlotBackdrop(guiGraphics, slotX, slotY);
            }
        }
        for (int col = 0; col < 9; col++) {
            int slotX = left + 35 + col * SLOT_SIZE;
            int slotY = top + HOTBAR_Y;
            renderSlotBackdrop(guiGraphics, slotX, slotY);
        }
        // The preview box is filled and framed before the entity is drawn, so the model sits on
        // top.
        guiGraphics.fill(left + PREVIEW_X1, top + PREVIEW_Y1, left + PREVIEW_X2, top + PREVIEW_Y2, BAR_EMPTY);
        renderBorder(guiGraphics, left + PREVIEW_X1, top + PREVIEW_Y1,
                PREVIEW_X2 - PREVIEW_X1, PREVIEW_Y2 - PREVIEW_Y1);
        // The model is drawn at scale 25 with a 0.0625 y offset and turns toward the mouse
        // position captured in render.
        InventoryScreen.renderEntityInInventoryFollowsMouse(guiGraphics,
                left + PREVIEW_X1, top + PREVIEW_Y1,
                left + PREVIEW_X2, top + PREVIEW_Y2,
                25, 0.0625F, this.xMouse, this.yMouse, this.companion);

        // Hearts include the client-side absorption value alongside health.
        CompanionStatIcons.renderHearts(guiGraphics, left + BAR_X, top + HP_BAR_Y,
                companion.getHealth(), companion.getMaxHealth(),
                companion.getClientAbsorption(), STAT_ICONS_PER_ROW);
        CompanionStatIcons.renderFood(guiGraphics, left + BAR_X, top + HUNGER_ROW_Y,
                companion.getHunger(), companion.getMaxHunger(),
                STAT_ICONS_PER_ROW);
    }

    /** Renders a slot's border plus its backdrop at an inventory coordinate. */
    private static void renderSlotBackdrop(GuiGraphics guiGraphics, int x, int y) {
        // The outer fill is the 18-pixel border square starting at x-1 and the inner fill is the
        // 16-pixel face at x; for x 8 they span 7 to 25 and 8 to 24.
        guiGraphics.fill(x - 1, y - 1, x + SLOT_SIZE - 1, y + SLOT_SIZE - 1, SLOT_BORDER);
        guiGraphics.fill(x, y, x + SLOT_SIZE - 2, y + SLOT_SIZE - 2, SLOT_BG);
    }

    /** Panel-relative y of a piece checkbox: centered on its slot row (slot row {@code idx} spans
     *  {@code [8 + 18*idx, 26 + 18*idx)}). */
    private static int pieceCbYRel(int idx) {
        // For idx 2: 8 + 36 + (18 - 7) / 2 = 49, the 5-pixel inset coming from integer division of
        // 11.
        return EQUIP_Y + idx * SLOT_SIZE + (SLOT_SIZE - PIECE_CB_SIZE) / 2;
    }

    /** Checkbox (dark frame + gray fill + thick green check when {@code checked}) at absolute {@code x,y}. */
    private static void drawCheckbox(GuiGraphics guiGraphics, int x, int y, int size, boolean checked) {
        guiGraphics.fill(x, y, x + size, y + size, CHECKBOX_BORDER);
        guiGraphics.fill(x + 1, y + 1, x + size - 1, y + size - 1, CHECKBOX_BG);
        if (checked) {
            // Proportional polyline (short arm → long arm) so the check reads at any size, drawn as
            // CHECK_STROKE-pixel segments with an integer step.
            int vx = x + Math.round(size * 0.40f), vy = y + Math.round(size * 0.70f); // bottom vertex
            int sx = x + Math.round(size * 0.16f), sy = y + Math.round(size * 0.46f); // short-arm end
            int lx = x + Math.round(size * 0.78f), ly = y + Math.round(size * 0.24f); // long-arm end
            // At size 12 the points are short end (2,6), vertex (5,8) and long end (9,3) from the
            // corner, so the strokes run 3 and 5 steps.
            drawCheckStroke(guiGraphics, sx, sy, vx, vy);
            drawCheckStroke(guiGraphics, vx, vy, lx, ly);
        }
    }

    /** Fills a run of {@link #CHECK_STROKE}×{@link #CHECK_STROKE} pixels from {@code (x0,y0)} to
     *  {@code (x1,y1)} with an integer step. */
    private static void drawCheckStroke(GuiGraphics guiGraphics, int x0, int y0, int x1, int y1) {
        // Steps equal the longer axis distance, so consecutive squares move at most one pixel
        // along that axis and the line has no gaps.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        // A zero-length stroke still paints one square, and this guard avoids dividing by zero
        // below.
        if (steps == 0) {
            guiGraphics.fill(x0, y0, x0 + CHECK_STROKE, y0 + CHECK_STROKE, CHECK_MARK);
            return;
        }
        for (int s = 0; s <= steps; s++) {
            // Integer division truncates toward zero, so from (0,0) to (3,2) the squares land at
            // (0,0), (1,0), (2,1) and (3,2).
            int px = x0 + (x1 - x0) * s / steps;
            int py = y0 + (y1 - y0) * s / steps;
            guiGraphics.fill(px, py, px + CHECK_STROKE, py + CHECK_STROKE, CHECK_MARK);
        }
    }

    private boolean isMouseOverArmorToggle(double mouseX, double mouseY) {
        // The hit square covers the whole 18-pixel backdrop including its border, not just the
        // checkbox inside.
        int x = this.leftPos + ARMOR_TOGGLE_X - 1;
        int y = this.topPos + ARMOR_TOGGLE_Y - 1;
        return mouseX >= x && mouseX < x + SLOT_SIZE && mouseY >= y && mouseY < y + SLOT_SIZE;
    }

    /** Index (into {@code ARMOR_PIECES}) of the per-piece checkbox under the mouse, or -1 for none. */
    private int armorPieceCheckboxAt(double mouseX, double mouseY) {
        int x = this.leftPos + PIECE_CB_X;
        // All piece checkboxes share one column, so the x test rejects most positions before the
        // row loop.
        if (mouseX < x || mouseX >= x + PIECE_CB_SIZE) {
            return -1;
        }
        for (int idx = 0; idx < ClientDisplaySettings.ARMOR_PIECES.length; idx++) {
            int y = this.topPos + pieceCbYRel(idx);
            if (mouseY >= y && mouseY < y + PIECE_CB_SIZE) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Draws four 1-pixel strips inside the given rectangle: top, bottom, left and right.
     */
    private static void renderBorder(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        guiGraphics.fill(x, y, x + width, y + 1, PANEL_BORDER);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, PANEL_BORDER);
        guiGraphics.fill(x, y, x + 1, y + height, PANEL_BORDER);
        guiGraphics.fill(x + width - 1, y, x + width, y + height, PANEL_BORDER);
    }

    /**
     * Left empty so the base screen's title and inventory labels are not drawn over the custom
     * layout.
     */
    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button toggles; other buttons fall through to the container handling.
        if (button == 0) {
            UUID companionId = companion.getUUID();
            // Toggles are checked before the base handler and return true, so the click does not
            // reach any slot beneath.
            if (isMouseOverArmorToggle(mouseX, mouseY)) {
                // Master checkbox toggles every armor piece at once (client-side display only).
                ClientDisplaySettings.setAllArmorVisible(companionId,
                        !ClientDisplaySettings.isAllArmorVisible(companionId));
                return true;
            }
            int piece = armorPieceCheckboxAt(mouseX, mouseY);
            if (piece >= 0) {
                ClientDisplaySettings.toggleArmorPiece(companionId, ClientDisplaySettings.ARMOR_PIECES[piece]);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /** "Armor : Off" style tooltip line — untranslated parts (" : ") sit between two translated values. */
    private static Component armorTooltip(String key, boolean visible) {
        // With key "head" and a visible piece, this builds the armor_toggle.head text, then " : ",
        // then the state_on text.
        return Component.translatable("gui.aicompanion.companion.armor_toggle." + key)
                .append(Component.literal(" : "))
                .append(Component.translatable("gui.aicompanion.companion.armor_toggle."
                        + (visible ? "state_on" : "state_off")));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The mouse is stored before super.render because that call runs renderBg, whose preview
        // reads these fields.
        this.xMouse = mouseX;
        this.yMouse = mouseY;
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Slot tooltips are drawn first, and the checkbox tooltips below are drawn after them.
        this.renderTooltip(guiGraphics, mouseX, mouseY);
        UUID companionId = companion.getUUID();
        // At most one armor tooltip shows, and the master toggle takes precedence over the piece
        // checkboxes.
        if (isMouseOverArmorToggle(mouseX, mouseY)) {
            guiGraphics.renderTooltip(this.font,
                    armorTooltip("all", ClientDisplaySettings.isAllArmorVisible(companionId)), mouseX, mouseY);
        } else {
            int piece = armorPieceCheckboxAt(mouseX, mouseY);
            if (piece >= 0) {
                guiGraphics.renderTooltip(this.font, armorTooltip(PIECE_KEY[piece],
                        ClientDisplaySettings.isArmorPieceVisible(companionId, ClientDisplaySettings.ARMOR_PIECES[piece])),
                        mouseX, mouseY);
            }
        }
    }
}
