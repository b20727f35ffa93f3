package com.garnetec.aicompanion.entity.ai.work;

import net.minecraft.core.BlockPos;

/**
 * コンパニオン毎のタスクキューに積まれる作業項目。
 * FIFOの単位となる1件の作業。
 *
 * @param kind       タスク種別。
 * @param pos        対象ブロック座標(不変)。
 * @param detectedAt 発見時刻(ゲーム時刻)。
 */
public record WorkTask(Kind kind, BlockPos pos, long detectedAt) {

    public enum Kind {
        /** 指定座標のブロックを採掘する。 */
        MINE_BLOCK
    }

    public static WorkTask mineBlock(BlockPos pos, long detectedAt) {
        // Storing pos.immutable() means a mutable BlockPos passed in cannot later change this
        // task's key in WorkQueue.
        return new WorkTask(Kind.MINE_BLOCK, pos.immutable(), detectedAt);
    }
}
