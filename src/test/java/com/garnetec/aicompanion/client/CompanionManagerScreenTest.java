/*
 * Drives the companion manager screen the way a player would, by opening it with the manager item,
 * clicking widgets found by their labels, typing into fields and rendering frames, and then checks
 * the companion's state, the messages the player read and the saved HUD settings. Each test builds
 * its own ClientTestWorld and opens the manager before anything else.
 */
package com.garnetec.aicompanion.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.aicompanion.AICompanionMod;
import com.garnetec.aicompanion.ClientTestWorld;
import com.garnetec.aicompanion.entity.ActivityLog;
import com.garnetec.aicompanion.entity.CompanionEntity;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class CompanionManagerScreenTest {

    /** Right-click with the companion manager, then one tick for the list to arrive. */
    private static void openManager(ClientTestWorld w) {
        // Selecting slot 0 makes the manager placed there the main-hand item used below.
        w.player.getInventory().selected = 0;
        w.player.getInventory().setItem(0, new ItemStack(AICompanionMod.COMPANION_MANAGER.get()));
        w.mc.gameMode.useItem(w.mc.player, InteractionHand.MAIN_HAND);
        assertInstanceOf(CompanionManagerScreen.class, w.mc.screen);
        w.tick(1);
    }

    private static String shown(ClientTestWorld w) {
        // Joins every drawn text with "|" so a single contains check can search the whole frame.
        return String.join("|", w.mc.renderFrame(0).texts());
    }

    @Test
    void managerItemOpensTheListAndSitIsOrdered() {
        ClientTestWorld w = new ClientTestWorld();
        CompanionEntity c = w.companion(3, 0);
        openManager(w);
        assertTrue(shown(w).contains("Select a companion"), shown(w));
        // widget() throws AssertionError when a label is missing, so this loop asserts that all
        // six tabs are present.
        for (String tab : new String[] {"Basic", "Work", "Skin", "Smelt", "Display", "Progress"}) {
            w.widget(tab);
        }
        w.click("Companion");
        w.click("Sit");
        assertTrue(c.isOrderedToSit());
        assertTrue(w.read().contains("[コンパニオン] 座って待機します"), w.read());
    }

    @Test
    void tabControlsSendTheirPayloads() {
        ClientTestWorld w = new ClientTestWorld();
        CompanionEntity c = w.companion(3, 0);
        c.recordActivity(ActivityLog.Kind.KILL, "minecraft:zombie", 1);
        openManager(w);
        w.click("Companion");
        w.click("Explorer");
        w.tick(20); // the next list response rebuilds the tabs for the new role
        assertEquals("EXPLORER", c.getRole().name());
        w.click("Skin");
        w.click("Preset 2");
        assertEquals("preset:2", c.getSkinId());
        w.click("Display");
        var guard = w.widget("Shield guard: 35%");
        // The slider track is inset 4 pixels on each side, so this click lands at its midpoint and
        // sets 50 %.
        w.mc.click(guard.getX() + 4 + (guard.getWidth() - 8) * 0.5, guard.getY() + 5);
        assertEquals(0.5f, c.getShieldGuardHealthRatio(), 0.001f);
        // Set directly on the companion so that, had the next click sent 50 % again, the value
        // would go back to 0.5.
        c.setShieldGuardHealthRatio(0.2f);
        w.mc.click(guard.getX() + 4 + (guard.getWidth() - 8) * 0.51, guard.getY() + 5); // still snaps to 50 %
        assertEquals(0.2f, c.getShieldGuardHealthRatio(), 0.001f); // the same percent is not sent again
        w.click("Work");
        w.click("Stop work");
        assertTrue(w.read().contains("作業を停止しました"), w.read());
        w.click("Progress");
        w.clickText("×"); // the kill entry's remove marker
        assertTrue(c.getActivityEntries().isEmpty());
        // Adding from the Basic tab is confirmed only by the message ending seen in the player's
        // read text.
        w.click("Basic");
        w.click("Add");
        assertTrue(w.read().contains("を追加しました"), w.read());
    }

    @Test
    void teleportFollowToggleShowsTheStateTheServerReports() {
        ClientTestWorld w = new ClientTestWorld();
        w.companion(3, 0);
        openManager(w);
        w.click("Companion");
        w.click("Teleport follow: Off");
        w.tick(20); // the next list response carries the new state
        w.widget("Teleport follow: On");
    }

    @Test
    void pendingMiningListKeepsFiveRemovesByCrossAndItemSearchNeedsEntries() {
        ClientTestWorld w = new ClientTestWorld();
        w.companion(3, 0);
        w.companion(4, 0).setCustomName(Component.literal("Scout"));
        openManager(w);
        w.click("Scout");
        w.click("Work");
        // Six block ids are entered, but the list keeps only five: the sixth, sand, is not shown.
        for (String id : new String[] {"minecraft:stone", "minecraft:dirt", "minecraft:iron_ore",
                "minecraft:coal_ore", "minecraft:gold_ore", "minecraft:sand"}) {
            w.click("Block to mine");
            w.mc.typeText(id);
            w.mc.pressKey(GLFW.GLFW_KEY_ENTER);
        }
        String list = shown(w);
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one equals
        // the number of remove markers.
        assertEquals(5, list.split("×", -1).length - 1, list);
        assertTrue(list.contains("Stone x64") && !list.contains("Sand"), list);
        // Clicks the first drawn marker, which belongs to the stone entry; the checks below
        // confirm stone is gone.
        w.clickText("×");
        w.click("Block to mine");
        // An unknown id must not add an entry, so the count stays at 4.
        w.mc.typeText("minecraft:nope");
        w.mc.pressKey(GLFW.GLFW_KEY_ENTER);
        list = shown(w);
        assertEquals(4, list.split("×", -1).length - 1, list);
        assertTrue(!list.contains("Stone x64"), list);
        int before = w.player.messages.size();
        w.click("Start item search");
        // With no item entries, starting an item search must send the player no message at all.
        assertEquals(before, w.player.messages.size());
        w.click("Start mining");
        // The start message reports the four remaining mining entries.
        assertTrue(w.read().contains("採掘作業を開始します(4件)"), w.read());
    }

    @Test
    void hudScaleIsClampedSnappedAndSaved() throws Exception {
        ClientTestWorld w = new ClientTestWorld();
        openManager(w);
        w.click("Display");
        var slider = w.widget("HUD scale: 100%");
        // Clicking the slider's last pixel selects its maximum, 200 %, which is saved to
        // hud.properties as 2.0.
        w.mc.click(slider.getX() + slider.getWidth() - 1, slider.getY() + 5);
        Path file = FMLPaths.GAMEDIR.get().resolve("config/aicompanion/hud.properties");
        assertTrue(Files.readString(file).contains("hudScale=2.0"));
        w.widget("HUD scale: 200%");
        w.click("Reset");
        assertTrue(Files.readString(file).contains("hudScale=1.0"));
        // Out-of-range values clamp to 0.5 and 2.0, and in-range values snap, so 1.03 becomes
        // 1.05.
        HudDisplaySettings.setScale(5f);
        assertEquals(2.0f, HudDisplaySettings.getScale());
        HudDisplaySettings.setScale(0.1f);
        assertEquals(0.5f, HudDisplaySettings.getScale());
        HudDisplaySettings.setScale(1.03f);
        assertEquals(1.05f, HudDisplaySettings.getScale());
        // Reset so later tests see the default scale.
        HudDisplaySettings.reset();
    }

    @Test
    void smeltTabAddsAndRemovesFuel() {
        ClientTestWorld w = new ClientTestWorld();
        openManager(w);
        w.click("Smelt");
        // Removing coal works only because it is on the default fuel list.
        w.click("✖ Coal"); // coal is on the default list
        w.tick(1);
        assertTrue(w.read().contains("Coal を燃料から外しました"), w.read());
        assertTrue(!shown(w).contains("✖ Coal"), shown(w));
        w.click("Fuel item id or name");
        w.mc.typeText("coal");
        // Typing "coal" as a plain name is enough for the fuel to be added back and shown as a
        // removable entry.
        w.click("Add");
        w.tick(1);
        assertTrue(w.read().contains("燃料に Coal を追加しました"), w.read());
        w.widget("✖ Coal");
        w.click("Fuel item id or name");
        // Stone is refused as fuel, and the refusal reaches the player as a message.
        w.mc.typeText("stone");
        w.mc.pressKey(GLFW.GLFW_KEY_ENTER);
        assertTrue(w.read().contains("それは燃料として使えません"), w.read());
    }
}
