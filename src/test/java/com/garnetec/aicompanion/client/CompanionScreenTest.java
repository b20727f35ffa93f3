/*
 * Drives the companion screen through real client input: a sneaking right-click on a companion
 * opens it, then clicks, typed text, key presses and rendered frames are checked against the
 * companion entity and the per-companion display settings. Panel positions are derived from the
 * screen size, so the fixed click offsets stay valid at any window size.
 */
package com.garnetec.aicompanion.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.aicompanion.ClientTestWorld;
import com.garnetec.aicompanion.display.ClientDisplaySettings;
import com.garnetec.aicompanion.entity.CompanionEntity;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class CompanionScreenTest {

    @Test
    void sneakClickOpensScreenRenamesAndHidesArmour() {
        ClientTestWorld w = new ClientTestWorld();
        CompanionEntity c = w.companion(2, 0);
        w.player.setShiftKeyDown(true);
        w.mc.gameMode.interact(w.mc.player, c, InteractionHand.MAIN_HAND);
        CompanionScreen screen = assertInstanceOf(CompanionScreen.class, w.mc.screen);
        w.click("Name");
        w.mc.typeText("Alice");
        w.mc.pressKey(GLFW.GLFW_KEY_ENTER);
        w.tick(1);
        assertEquals("Alice", c.getCustomName().getString());

        // The panel is 234 by 206 GUI pixels and centred, so a 400-wide screen gives left = (400 -
        // 234) / 2 = 83. Every click offset below is measured from this corner.
        int left = (screen.width - 234) / 2;
        int top = (screen.height - 206) / 2;
        w.mc.click(left + 15, top + 147); // the master armour checkbox
        w.mc.click(left + 28, top + 15);  // the helmet's own checkbox
        // After the master box hides all armour, the helmet box turns only the head piece back on,
        // so HEAD reads visible while FEET stays hidden.
        assertFalse(ClientDisplaySettings.isAllArmorVisible(c.getUUID()));
        assertTrue(ClientDisplaySettings.isArmorPieceVisible(c.getUUID(), EquipmentSlot.HEAD));
        assertFalse(ClientDisplaySettings.isArmorPieceVisible(c.getUUID(), EquipmentSlot.FEET));
        GuiGraphics frame = w.mc.renderFrame(0);
        assertEquals("Helmet : Shown", frame.tooltips.get(0).text()); // the mouse rests on the helmet box
        w.mc.setScreen(null); // unchanged name: nothing more is sent
        assertEquals("Alice", c.getCustomName().getString());
    }

    @Test
    void shiftClickOnTheArmoursSlotEquipsTheCompanion() {
        ClientTestWorld w = new ClientTestWorld();
        CompanionEntity c = w.companion(2, 0);
        w.player.getInventory().setItem(0, new ItemStack(Items.IRON_CHESTPLATE));
        w.player.setShiftKeyDown(true);
        w.mc.gameMode.interact(w.mc.player, c, InteractionHand.MAIN_HAND);
        CompanionScreen screen = assertInstanceOf(CompanionScreen.class, w.mc.screen);
        int left = (screen.width - 234) / 2;
        int top = (screen.height - 206) / 2;
        // Holding left shift across the click makes it a shift-click, which sends the stack to the
        // companion instead of picking it up.
        w.mc.pressKey(GLFW.GLFW_KEY_LEFT_SHIFT);
        // Slots sit at 35, 182 from the panel corner, and the +8 on each axis lands inside the
        // 16-pixel slot rather than on its edge.
        w.mc.click(left + 35 + 8, top + 182 + 8); // the first hotbar slot
        w.mc.releaseKey(GLFW.GLFW_KEY_LEFT_SHIFT);
        w.tick(1);
        // The chestplate must be worn by the companion and gone from the player's first hotbar
        // slot, so it is moved and not copied.
        assertTrue(c.getItemBySlot(EquipmentSlot.CHEST).is(Items.IRON_CHESTPLATE));
        assertTrue(w.mc.player.getInventory().getItem(0).isEmpty());
    }
}
