package com.garnetec.aicompanion.entity;

import net.minecraft.world.item.Item;

/**
 * コンパニオンへのクラフト発注。
 *
 * @param item 作るアイテム（最終生成物）
 * @param requestedCount 要求個数（最終生成物の個数）
 * @param label 表示用ラベル
 */
public record CraftOrder(Item item, int requestedCount, String label) {}
