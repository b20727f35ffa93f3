/*
 * On each client tick, drains queued presses of the radial menu key and opens the radial menu only
 * while that key is held. It does nothing if there is no player or if another screen is already
 * showing.
 */
package com.garnetec.aicompanion.client;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * {@link RadialMenuKeyBindings#OPEN_RADIAL_MENU} を監視し、押されている間にラジアルメニューを開く。
 * 確定と終了は {@link RadialMenuScreen} 側がキーのリリースを検知して行う。
 */
@EventBusSubscriber(modid = "aicompanion", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class RadialMenuKeyHandler {

    private RadialMenuKeyHandler() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // 溜まったクリック回数は使わないので捨てる。開くかどうかは「今押されているか」だけで決める。
        while (RadialMenuKeyBindings.OPEN_RADIAL_MENU.consumeClick()) {
        }
        // Without a player there is no world to act on. While any screen is showing, including the
        // radial menu itself, it is not replaced every tick by a new menu.
        if (minecraft.player == null || minecraft.screen != null) {
            return;
        }
        if (RadialMenuKeyBindings.OPEN_RADIAL_MENU.isDown()) {
            minecraft.setScreen(new RadialMenuScreen());
        }
    }
}
