/*
 * Shows a non-pausing radial menu of five companion commands and sends the chosen one to the
 * server when the open key is released. On init the OS cursor is disabled. Each render reads the
 * raw GLFW cursor position, adds the scaled movement to a virtual cursor held within 130 pixels of
 * the centre, and maps its angle to a sector outside an 18-pixel dead zone. Each tick checks
 * whether the bound key is still held; once it is not, the screen sends a RadialCommandPayload
 * with the hovered command and the companion id captured at construction, then closes, and removed
 * restores the earlier cursor mode.
 */
package com.garnetec.aicompanion.client;

import com.garnetec.aicompanion.command.CommandIntent;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.network.RadialCommandPayload;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.nio.DoubleBuffer;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;

/**
 * コンパニオン用の入力補助ラジアルメニュー。マウスは「仮想カーソル方式」で動かす。
 *
 * <p>操作:</p>
 * <ul>
 *   <li>{@link RadialMenuKeyBindings#OPEN_RADIAL_MENU} を押している間、メニューが開いたままになる</li>
 *   <li>マウス移動で「仮想カーソル」が中心から一定の範囲内を動く
 *     （カーソルは無効化されるため画面端に触れても止まらない）</li>
 *   <li>同キーのリリースを検知すると選択中のセクターで確定する</li>
 * </ul>
 */
public class RadialMenuScreen extends Screen {

    /**
     * The order fixes placement: index 0 is at the top and each later entry follows clockwise, 72
     * degrees apart.
     */
    private static final CommandIntent[] SECTORS = {
        CommandIntent.FOLLOW,
        CommandIntent.COMBAT_ACTIVE,
        CommandIntent.COMBAT_PASSIVE,
        CommandIntent.SIT,
        CommandIntent.RETREAT,
    };

    /**
     * Distance from the centre to each label box's centre, in GUI pixels.
     */
    private static final int RADIUS = 70;
    /** 中心からこの距離未満では「何も選ばれていない」扱い。 */
    private static final int DEADZONE = 18;

    /** 仮想カーソルの感度倍率。マウス移動量に掛ける。 */
    private static final double SENSITIVITY = 1.0;

    /** メニューを開いた瞬間にプレイヤーが視線で捉えていたコンパニオンの ID。無ければ -1。 */
    private final int lookedAtCompanionId;

    /**
     * -1 means nothing is hovered; render recomputes it every frame and confirmSelection reads it.
     */
    private int hoveredIndex = -1;

    // マウス raw 座標の差分から仮想カーソルを積分する。
    private double lastRawCursorX;
    private double lastRawCursorY;
    private double virtualX;
    private double virtualY;
    /**
     * Stays false until the first raw position is read; that first read only sets the baseline, so
     * a jump from wherever the mouse was does not move the virtual cursor.
     */
    private boolean cursorInitialized;
    /** マウスボタン / SCAN_CODE の OPEN_RADIAL_MENU キーのリリースがこの画面に届いたか。 */
    private boolean boundKeyReleased;

    public RadialMenuScreen() {
        super(Component.literal("Companion Radial Menu"));
        // Captured once when the screen is built, so later changes to the crosshair target do not
        // change the payload.
        this.lookedAtCompanionId = captureLookedAtCompanion();
    }

    /** メニュー起動時のプレイヤー視線先のコンパニオンを取得。自分の所有でない場合や未注視は -1。 */
    private static int captureLookedAtCompanion() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.hitResult instanceof EntityHitResult entityHit
            && entityHit.getEntity() instanceof CompanionEntity companion
            && minecraft.player != null
            && companion.isOwnedBy(minecraft.player)) {
            return companion.getId();
        }
        return -1;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** 開く前のカーソルモードを保存して、メニュー終了時に復元する。 */
    private int previousCursorMode = GLFW.GLFW_CURSOR_NORMAL;
    private boolean previousCursorModeCaptured;

    @Override
    protected void init() {
        super.init();
        // 仮想カーソルの初期位置はスクリーン中心。マウスの現在位置は次の描画時に読み取る。
        this.virtualX = this.width / 2.0;
        this.virtualY = this.height / 2.0;
        this.cursorInitialized = false;

        // 通常カーソルは画面端でクランプされ差分計算に使えないため、
        // カーソルを無効化して GLFW の raw 座標の差分を読む。
        if (this.minecraft != null) {
            long windowHandle = this.minecraft.getWindow().getWindow();
            // init can run again, for example after a window resize; this flag stops a second call
            // from saving the already-disabled mode as the one to restore.
            if (!previousCursorModeCaptured) {
                previousCursorMode = GLFW.glfwGetInputMode(windowHandle, GLFW.GLFW_CURSOR);
                previousCursorModeCaptured = true;
            }
            GLFW.glfwSetInputMode(windowHandle, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_DISABLED);
        }
    }

    @Override
    public void removed() {
        super.removed();
        if (this.minecraft != null) {
            long windowHandle = this.minecraft.getWindow().getWindow();
            GLFW.glfwSetInputMode(windowHandle, GLFW.GLFW_CURSOR, previousCursorMode);
        }
        // Reset so that a later init captures the mode afresh.
        previousCursorModeCaptured = false;
    }

    @Override
    public void tick() {
        // OPEN_RADIAL_MENU キーが物理的に離されていたら、選択を確定して画面を閉じる。
        if (!isBoundKeyPhysicallyDown()) {
            // Runs before setScreen(null), so hoveredIndex still holds the value from the last
            // render.
            confirmSelection();
            // Closing the screen leads to removed(), which restores the cursor mode.
            if (this.minecraft != null) this.minecraft.setScreen(null);
        }
    }

    /** 現在割り当てられている OPEN_RADIAL_MENU キーが物理的に押されているか (GUI 状態に依らず)。 */
    private boolean isBoundKeyPhysicallyDown() {
        // Without a client it falls back to the mapping's own pressed state.
        if (this.minecraft == null) return RadialMenuKeyBindings.OPEN_RADIAL_MENU.isDown();
        InputConstants.Key boundKey = RadialMenuKeyBindings.OPEN_RADIAL_MENU.getKey();
        if (boundKey.getType() != InputConstants.Type.KEYSYM) {
            // マウスボタンや SCAN_CODE にバインドされている場合、画面を開いた時点で KeyMapping は全て離された扱いになり
            // 画面表示中は更新されないため、画面に届くリリースで判定する
            return !boundKeyReleased;
        }
        long windowHandle = this.minecraft.getWindow().getWindow();
        // Polls GLFW for the live key state, which does not depend on the mapping being updated
        // while the screen is open.
        return GLFW.glfwGetKey(windowHandle, boundKey.getValue()) == GLFW.GLFW_PRESS;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Records the release for bindings that are not keyboard keys; on the next tick
        // isBoundKeyPhysicallyDown reports the key as up.
        if (RadialMenuKeyBindings.OPEN_RADIAL_MENU.matchesMouse(button)) boundKeyReleased = true;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (RadialMenuKeyBindings.OPEN_RADIAL_MENU.matches(keyCode, scanCode)) boundKeyReleased = true;
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int centerX = this.width / 2;
        int centerY = this.height / 2;

        updateVirtualCursor(centerX, centerY);

        double dx = virtualX - centerX;
        double dy = virtualY - centerY;
        double distance = Math.sqrt(dx * dx + dy * dy);
        // Inside the dead zone nothing is selected, so releasing the key without moving the mouse
        // sends nothing.
        this.hoveredIndex = distance < DEADZONE ? -1 : angleToIndex(Math.atan2(dy, dx));

        graphics.fill(centerX - 2, centerY - 2, centerX + 2, centerY + 2, 0xFFFFFFFF);

        for (int i = 0; i < SECTORS.length; i++) {
            double angle = indexToAngle(i);
            int labelX = centerX + (int) Math.round(Math.cos(angle) * RADIUS);
            int labelY = centerY + (int) Math.round(Math.sin(angle) * RADIUS);
            boolean hovered = i == this.hoveredIndex;
            int background = hovered ? 0xAA_553300 : 0x88_222222;
            int textColor = hovered ? 0xFF_FFD54A : 0xFF_CFCFCF;
            // Each label sits on a 64 by 20 box centred on its sector position.
            graphics.fill(labelX - 32, labelY - 10, labelX + 32, labelY + 10, background);
            graphics.drawCenteredString(this.font, label(SECTORS[i]), labelX, labelY - 4, textColor);
        }

        if (this.hoveredIndex >= 0) {
            // Repeats the hovered label below the ring, 24 pixels beyond the label radius.
            graphics.drawCenteredString(this.font, label(SECTORS[this.hoveredIndex]), centerX, centerY + RADIUS + 24, 0xFFFFFFFF);
        }
    }

    /**
     * GLFW の raw カーソル座標からプレイヤーの移動量を受け取り、仮想カーソルに加算する。
     * 中心からの距離が一定を超えたら頭打ちにする。
     */
    private void updateVirtualCursor(int centerX, int centerY) {
        if (this.minecraft == null) return;

        Window window = this.minecraft.getWindow();
        double rawX;
        double rawY;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            DoubleBuffer xBuf = stack.mallocDouble(1);
            DoubleBuffer yBuf = stack.mallocDouble(1);
            GLFW.glfwGetCursorPos(window.getWindow(), xBuf, yBuf);
            rawX = xBuf.get(0);
            rawY = yBuf.get(0);
        }

        if (!cursorInitialized) {
            lastRawCursorX = rawX;
            lastRawCursorY = rawY;
            cursorInitialized = true;
            return;
        }

        // raw デルタは物理ピクセル単位なので、GUI スケールで割って論理ピクセルに換算する。
        double guiScale = window.getGuiScale();
        // Guards against a zero or negative scale, which would divide to infinity or flip the
        // direction.
        if (guiScale <= 0.0) guiScale = 1.0;
        // Example: at GUI scale 2, a raw move of 40 pixels moves the virtual cursor 20 logical
        // pixels.
        double deltaX = (rawX - lastRawCursorX) / guiScale * SENSITIVITY;
        double deltaY = (rawY - lastRawCursorY) / guiScale * SENSITIVITY;
        lastRawCursorX = rawX;
        lastRawCursorY = rawY;

        virtualX += deltaX;
        virtualY += deltaY;

        // 中心からの距離が大きすぎるとき、最大距離で頭打ちにする。
        double maxDistance = 130.0;
        double vx = virtualX - centerX;
        double vy = virtualY - centerY;
        double dist = Math.sqrt(vx * vx + vy * vy);
        // Scales the offset back onto the circle and keeps its direction: an offset of (200, 0)
        // becomes (130, 0).
        if (dist > maxDistance) {
            double scale = maxDistance / dist;
            virtualX = centerX + vx * scale;
            virtualY = centerY + vy * scale;
        }
    }

    private void confirmSelection() {
        // No packet is sent when the cursor was in the dead zone.
        if (this.hoveredIndex < 0) return;
        CommandIntent intent = SECTORS[this.hoveredIndex];
        PacketDistributor.sendToServer(
            new RadialCommandPayload(this.lookedAtCompanionId, intent)
        );
    }

    private static int angleToIndex(double angleRadians) {
        double sectorSize = 360.0 / SECTORS.length;
        // atan2 works in screen coordinates where y points down, so up is -90 degrees; adding 90
        // makes up 0, and the extra 360 keeps the remainder non-negative.
        double normalizedDegrees = (Math.toDegrees(angleRadians) + 90.0 + 360.0) % 360.0;
        // Rounding picks the nearest sector centre, and the modulo folds angles near 360 back to
        // 0. Example: a cursor straight right gives 0 radians, which becomes 90 degrees, and 90/72
        // = 1.25 gives index 1; straight down gives 180 degrees, and 2.5 rounds to 3.
        return (int) Math.round(normalizedDegrees / sectorSize) % SECTORS.length;
    }

    private static double indexToAngle(int index) {
        double sectorSize = 360.0 / SECTORS.length;
        // Inverse of angleToIndex: index 0 is at -90 degrees (the top), and each next index is 72
        // degrees further clockwise.
        return Math.toRadians(-90.0 + sectorSize * index);
    }

    private static Component label(CommandIntent intent) {
        // The key is built from the lowercased enum name, so FOLLOW maps to
        // aicompanion.radial.follow.
        return Component.translatable("aicompanion.radial." + intent.name().toLowerCase(Locale.ROOT));
    }
}
