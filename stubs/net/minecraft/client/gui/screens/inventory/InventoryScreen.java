// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen, written for this project (aicompanion); not Mojang's code.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

/** Only the entity preview helper the mod uses. */
public final class InventoryScreen {
    private InventoryScreen() {}

    /** Draws a live entity model in the box (recorded as an entity preview; no model is drawn here). */
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2,
                                                           int scale, float yOffset, float mouseX, float mouseY,
                                                           LivingEntity entity) {
        guiGraphics.recordEntity(entity, x1, y1, x2, y2, scale);
    }
}
