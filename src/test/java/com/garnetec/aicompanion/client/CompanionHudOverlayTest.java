/*
 * Renders one HUD frame after giving a companion a preset skin and marking a protection area with
 * the wand, then checks the panel's name position, state line, heart and food sprites, the skin
 * texture used, and the area's line box; with hideGui set, a second frame draws nothing.
 */
package com.garnetec.aicompanion.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnetec.aicompanion.AICompanionMod;
import com.garnetec.aicompanion.ClientTestWorld;
import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.network.SetCompanionSkinPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CompanionHudOverlayTest {

    @Test
    void eachFrameDrawsPanelSkinStateLineAndWandArea() {
        ClientTestWorld w = new ClientTestWorld();
        CompanionEntity c = w.companion(3, 0);
        // Sent through the payload's codec to the server handler, so the skin change happens as it
        // would from a real client.
        TestWorld.send(w.player, new SetCompanionSkinPayload(c.getUUID(), "preset:2"));
        w.player.getInventory().setItem(0, new ItemStack(AICompanionMod.PROTECTION_WAND.get()));
        // The two wand clicks on floor blocks at (0, 63, 0) and (3, 63, 3) mark opposite corners
        // of the area.
        for (BlockPos pos : new BlockPos[] {new BlockPos(0, 63, 0), new BlockPos(3, 63, 3)}) {
            w.mc.gameMode.useItemOn(w.mc.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        }
        HudDisplaySettings.setScale(1.5f);
        // Cleared so the box checked below comes from this frame alone.
        LevelRenderer.LINE_BOXES.clear();
        GuiGraphics frame = w.mc.renderFrame(0);
        // Restored right after the frame so other tests render at the default scale.
        HudDisplaySettings.reset();

        GuiGraphics.Text name = frame.strings.get(0);
        assertEquals("Companion", name.text());
        // The name starts after a 4-pixel margin and a 32-pixel skin face scaled by 1.5: 4 + 32 *
        // 1.5 = 52.
        assertEquals(4 + 32 * 1.5f, name.screenX(), 0.01f);
        assertEquals("Following", frame.strings.get(1).text());
        // Ten full hearts and ten full food icons for a companion at 20 health and full hunger.
        assertEquals(10, frame.sprites.stream().filter(s -> s.sprite().getPath().equals("hud/heart/full")).count());
        assertEquals(10, frame.sprites.stream().filter(s -> s.sprite().getPath().equals("hud/food_full")).count());
        assertEquals("aicompanion:textures/entity/skins/preset_2.png", ((LivingEntityRenderer<?, ?>)
                w.mc.getEntityRenderDispatcher().getRenderer(c)).lastTexture.toString());
        assertTrue(w.mc.font.batchDrawn.stream().anyMatch(t -> t.text().equals("Following")));
        LevelRenderer.LineBox area = LevelRenderer.LINE_BOXES.get(0);
        // The box covers blocks 0 to 3 on x and z, so its maximum is 4, and sits one block above
        // the clicked floor at y 63.
        assertEquals(new AABB(0, 64, 0, 4, 65, 4), area.box());
        assertEquals(0.9f, area.blue(), 0.001f);

        // With hideGui set the frame must contain neither strings nor sprites.
        w.mc.options.hideGui = true;
        frame = w.mc.renderFrame(0);
        assertTrue(frame.strings.isEmpty() && frame.sprites.isEmpty());
    }
}
