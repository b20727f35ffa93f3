/*
 * Defines the key mapping that opens the companion radial menu and registers it on the client's
 * mod event bus.
 */
package com.garnetec.aicompanion.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

/**
 * コンパニオン用ラジアルメニューを開くキーバインドの登録。
 * 既定は {@link GLFW#GLFW_KEY_R}。コントロール画面から任意のキーに変更できる。
 */
@EventBusSubscriber(modid = "aicompanion", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RadialMenuKeyBindings {

    private RadialMenuKeyBindings() {}

    private static final String CATEGORY = "key.categories.aicompanion";

    /**
     * Shared with RadialMenuScreen, which reads its current binding to detect release; the default
     * is R, listed under this mod's controls category.
     */
    public static final KeyMapping OPEN_RADIAL_MENU = new KeyMapping(
        "key.aicompanion.radial_menu",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_R,
        CATEGORY
    );

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(OPEN_RADIAL_MENU);
    }
}
