/*
 * Tests the radial order menu opened by holding the menu key: the real window cursor is moved
 * through GLFW, and the sector label drawn in the rendered frame shows which order is picked.
 * Releasing the key confirms the hovered order on the next client tick, sending it to the
 * companion under the crosshair. A key bound to a mouse button must keep the menu open while held.
 * A cursor in the central dead zone closes the menu with no order.
 */
package com.garnetec.aicompanion.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.aicompanion.ClientTestWorld;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class RadialMenuScreenTest {

    /** Holds R (through its key mapping) for one client tick: the radial menu opens. */
    private static double[] openMenu(ClientTestWorld w) {
        w.mc.pressKey(GLFW.GLFW_KEY_R);
        w.tick(1);
        assertInstanceOf(RadialMenuScreen.class, w.mc.screen);
        // One frame of the open menu is rendered, then the cursor position is read; every later
        // offset is measured from this point.
        w.mc.renderFrame(0);
        double[] x = new double[1];
        double[] y = new double[1];
        // GLFW writes the cursor coordinates, in window pixels, into the one-element arrays.
        GLFW.glfwGetCursorPos(w.mc.getWindow().getWindow(), x, y);
        return new double[] {x[0], y[0]};
    }

    /** Moves the real cursor (window pixels) from where the menu opened and returns the sector label shown. */
    private static String hoverAt(ClientTestWorld w, double[] start, double dx, double dy) {
        GLFW.glfwSetCursorPos(w.mc.getWindow().getWindow(), start[0] + dx, start[1] + dy);
        GuiGraphics frame = w.mc.renderFrame(0);
        // The sector label is drawn 70 + 24 = 94 GUI pixels below the screen centre. Only text on
        // that row counts, and null means no label was drawn.
        int labelY = w.mc.screen.height / 2 + 70 + 24;
        return frame.strings.stream().filter(t -> t.y() == labelY).map(GuiGraphics.Text::text).findFirst().orElse(null);
    }

    @Test
    void holdRMoveUpAndReleaseMakesTheCompanionFollow() {
        ClientTestWorld w = new ClientTestWorld();
        CompanionEntity c = w.companion(3, 0);
        c.setOrderedToSit(true);
        double[] start = openMenu(w);
        // An offset of (0, -80) points straight up, because window y grows downward.
        assertEquals("Follow", hoverAt(w, start, 0, -80));
        w.mc.releaseKey(GLFW.GLFW_KEY_R); // R is not held on the X display: the next tick confirms
        w.tick(1);
        assertNull(w.mc.screen);
        assertFalse(c.isOrderedToSit());
        // The confirmation is read from the client chat.
        assertTrue(w.read().contains("[コンパニオン] ついていきます"), w.read());
    }

    @Test
    void aMenuKeyReboundToAMouseButtonKeepsTheMenuOpenWhileHeld() {
        ClientTestWorld w = new ClientTestWorld();
        CompanionEntity c = w.companion(3, 0);
        c.setOrderedToSit(true);
        KeyMapping menuKey = RadialMenuKeyBindings.OPEN_RADIAL_MENU;
        // The menu mapping is rebound to the middle button, and resetMapping rebuilds the key
        // lookup so the new binding takes effect.
        menuKey.setKey(InputConstants.Type.MOUSE.getOrCreate(GLFW.GLFW_MOUSE_BUTTON_MIDDLE));
        KeyMapping.resetMapping();
        try {
            w.mc.pressMouse(GLFW.GLFW_MOUSE_BUTTON_MIDDLE);
            w.tick(1);
            w.mc.renderFrame(0);
            double[] x = new double[1];
            double[] y = new double[1];
            GLFW.glfwGetCursorPos(w.mc.getWindow().getWindow(), x, y);
            // A second tick with the button still down must not close the menu, unlike the
            // released R key in the first test.
            w.tick(1); // the button is still held
            assertInstanceOf(RadialMenuScreen.class, w.mc.screen);
            assertEquals("Follow", hoverAt(w, new double[] {x[0], y[0]}, 0, -80));
            w.mc.releaseMouse(GLFW.GLFW_MOUSE_BUTTON_MIDDLE);
            w.tick(1);
            assertNull(w.mc.screen);
            assertFalse(c.isOrderedToSit());
        } finally {
            // The mapping is static and shared by every test, so it is put back to R even when an
            // assertion fails.
            menuKey.setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_R));
            KeyMapping.resetMapping();
        }
    }

    @Test
    void theOrderGoesToTheCompanionUnderTheCrosshairNotTheNearest() {
        ClientTestWorld w = new ClientTestWorld();
        CompanionEntity near = w.companion(0.5, -1.5); // 2 blocks north
        CompanionEntity looked = w.companion(3.0, 0.5); // 2.5 blocks east
        near.setOrderedToSit(true);
        looked.setOrderedToSit(true);
        // A yaw of -90 faces +X (east) and a small downward pitch aims at the companion's body.
        // The crosshair target is therefore the farther companion.
        w.player.setYRot(-90); // face east
        w.player.setXRot(10);
        double[] start = openMenu(w);
        assertEquals("Follow", hoverAt(w, start, 0, -80));
        w.mc.releaseKey(GLFW.GLFW_KEY_R);
        w.tick(1);
        assertFalse(looked.isOrderedToSit());
        // The nearer companion keeps sitting, so the order went only to the one looked at.
        assertTrue(near.isOrderedToSit());
    }

    @Test
    void sectorByAngleAndDeadZoneSendsNothing() {
        ClientTestWorld w = new ClientTestWorld();
        CompanionEntity c = w.companion(3, 0);
        c.setOrderedToSit(true);
        double[] start = openMenu(w);
        // Points are placed 100 window pixels out at an angle measured clockwise from straight up:
        // x = r·sin θ, y = -r·cos θ.
        double r = 100;
        assertEquals("Fight", hoverAt(w, start, r, 0));
        // At 144° this gives about (58.8, 80.9), down and to the right, which shows Passive; 216°
        // mirrors it to the left and shows Sit.
        assertEquals("Passive", hoverAt(w, start, r * Math.sin(Math.toRadians(144)), -r * Math.cos(Math.toRadians(144))));
        assertEquals("Sit", hoverAt(w, start, r * Math.sin(Math.toRadians(216)), -r * Math.cos(Math.toRadians(216))));
        // These two points lean off the axes, about 281° and 17°, and still fall in Retreat and
        // Follow.
        assertEquals("Retreat", hoverAt(w, start, -r, -20));
        assertEquals("Follow", hoverAt(w, start, 30, -r));
        assertNull(hoverAt(w, start, 20, 20)); // 14 GUI px from the centre: the dead zone
        int before = w.player.messages.size();
        // The cursor was last left in the dead zone, so the menu closes on this tick without
        // ordering the companion to stand or sending any message.
        w.tick(1);
        assertNull(w.mc.screen);
        assertTrue(c.isOrderedToSit());
        assertEquals(before, w.player.messages.size());
    }
}
