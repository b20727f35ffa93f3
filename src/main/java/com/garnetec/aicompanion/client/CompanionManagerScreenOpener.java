package com.garnetec.aicompanion.client;

import net.minecraft.client.Minecraft;

/**
 * クライアント専用: コンパニオン管理画面を開く。
 * {@code CompanionManagerItem} から {@code level.isClientSide} のときだけ呼ばれる。
 * 専用サーバーで画面クラスを読み込まないよう、画面の参照はこのクラスに閉じ込める。
 */
public final class CompanionManagerScreenOpener {

    private CompanionManagerScreenOpener() {}

    public static void open() {
        Minecraft.getInstance().setScreen(new CompanionManagerScreen());
    }
}
