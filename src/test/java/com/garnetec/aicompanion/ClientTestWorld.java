package com.garnetec.aicompanion;

import com.garnetec.aicompanion.entity.CompanionEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.StandinModLoader;

/**
 * Client test fixture (run under xvfb-run): a {@link TestWorld} with the mod's client side loaded, a player "Steve"
 * logged in at (0.5, 64, 0.5) and a fresh client joined as that player (a real GLFW window on the X display).
 */
public final class ClientTestWorld {
    public final TestWorld world = new TestWorld();
    public final ServerPlayer player;
    public final Minecraft mc;

    public ClientTestWorld() {
        // The world field is initialised before this body runs, so the server-only load has
        // already happened and this adds the client side.
        StandinModLoader.load(AICompanionMod.class, true);
        // Fetches the client only after the reset, so a client left by an earlier test is never
        // reused.
        Minecraft.resetInstance();
        mc = Minecraft.getInstance();
        // The player must exist on the server before the client joins as it.
        player = world.login("Steve", 0.5, 0.5);
        mc.joinWorld(player);
    }

    public CompanionEntity companion(double x, double z) {
        return world.companion(player, x, z);
    }

    /** Server and client ticks, one after the other. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // The server ticks before the client in each step, so the client sees that tick's
            // server state.
            world.server.tick();
            mc.tick();
        }
    }

    /** The open screen's widget whose label contains the text (the first in order). */
    public AbstractWidget widget(String label) {
        for (GuiEventListener child : mc.screen.children()) {
            // Hidden widgets are skipped, and matching is by substring. The first visible match in
            // children order wins, so a short label can hit a longer one.
            if (child instanceof AbstractWidget w && w.visible && w.getMessage().getString().contains(label)) {
                return w;
            }
        }
        throw new AssertionError("no widget '" + label + "' on " + mc.screen);
    }

    /** Clicks the centre of the widget found by its label. */
    public void click(String label) {
        AbstractWidget w = widget(label);
        // Dividing by 2.0 keeps the half pixel. For example, x 10 and width 151 give 85.5.
        mc.click(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
    }

    /** Renders a frame and clicks the first string drawn with exactly this text. */
    public void clickText(String text) {
        GuiGraphics.Text t = mc.renderFrame(0).strings.stream().filter(s -> s.text().equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError("'" + text + "' not drawn"));
        // The +2 offset lands inside the first glyph instead of on its top-left edge.
        mc.click(t.screenX() + 2, t.screenY() + 2);
    }

    /** What the player read, server and client side. */
    public String read() {
        StringBuilder sb = new StringBuilder(TestWorld.read(player));
        // Server-side messages come first, then those the client received.
        mc.player.messages.forEach(m -> sb.append(m.getString()).append('\n'));
        return sb.toString();
    }
}
