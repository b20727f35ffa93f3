// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics, written for this project (aicompanion); not Mojang's code.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/**
 * Records what is drawn (no OpenGL): strings, fills, sprites, tooltips and entity previews, in call order, with
 * the coordinates as given and as placed on the screen by the current pose (screenX/screenY).
 */
public class GuiGraphics {
    public record Text(String text, int x, int y, int color, boolean shadow, float screenX, float screenY) {}

    public record Fill(int x1, int y1, int x2, int y2, int color, float screenX1, float screenY1, float screenX2, float screenY2) {}

    public record Sprite(ResourceLocation sprite, int x, int y, int width, int height, float screenX, float screenY) {}

    public record TooltipText(String text, int x, int y) {}

    public record EntityPreview(LivingEntity entity, int x1, int y1, int x2, int y2, int scale) {}

    public final List<Text> strings = new ArrayList<>();
    public final List<Fill> fills = new ArrayList<>();
    public final List<Sprite> sprites = new ArrayList<>();
    public final List<TooltipText> tooltips = new ArrayList<>();
    public final List<EntityPreview> entities = new ArrayList<>();

    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    /** Nothing is batched here. */
    public void flush() {
    }

    private Vector3f onScreen(int x, int y) {
        return pose.last().transform(x, y, 0);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        Vector3f at = onScreen(x, y);
        strings.add(new Text(text, x, y, color, dropShadow, at.x, at.y));
        // The game's drawString returns one pixel more when dropShadow is true; this stub returns
        // x plus the text width either way.
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, Font.plainText(text), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        String plain = text.getString();
        drawString(font, plain, x - font.width(plain) / 2, y, color, true);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        int minX = Math.min(x1, x2);
        int maxX = Math.max(x1, x2);
        int minY = Math.min(y1, y2);
        int maxY = Math.max(y1, y2);
        Vector3f a = onScreen(minX, minY);
        Vector3f b = onScreen(maxX, maxY);
        fills.add(new Fill(minX, minY, maxX, maxY, color, a.x, a.y, b.x, b.y));
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        Vector3f at = onScreen(x, y);
        sprites.add(new Sprite(sprite, x, y, width, height, at.x, at.y));
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        // Only the plain text and the mouse point are recorded; the game draws a tooltip box
        // placed near the mouse and kept on screen.
        tooltips.add(new TooltipText(text.getString(), mouseX, mouseY));
    }

    /** Recorded by InventoryScreen.renderEntityInInventoryFollowsMouse. */
    public void recordEntity(LivingEntity entity, int x1, int y1, int x2, int y2, int scale) {
        entities.add(new EntityPreview(entity, x1, y1, x2, y2, scale));
    }

    /** Every drawn string, in order (a convenience for reading what a screen shows). */
    public List<String> texts() {
        List<String> result = new ArrayList<>();
        for (Text text : strings) {
            result.add(text.text());
        }
        return result;
    }
}
