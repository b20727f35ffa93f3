package com.garnetec.pathengine.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * 経路の 1 ノード。{@code pos} はその一歩を終えた後の足元セル。
 */
public record CompanionPathNode(BlockPos pos, NodeType type) {

    /** 一歩の種類。歩行以外は実行器が複数 tick かけて地形を加工する。 */
    public enum NodeType {
        /** 歩行(1 段の段差上り、数段の飛び降りを含む)。 */
        WALK,
        /** 水中移動。 */
        SWIM,
        /** 行く手(頭・足の高さ、段上りなら頭上も)を掘って進む。 */
        BREAK,
        /** 足元の穴に手持ちの不要ブロックを置いて渡る。 */
        BRIDGE,
        /** 足元にブロックを置いて 1 段上がる。 */
        PILLAR_UP,
        /** 真下を掘って 1 段下りる。 */
        DESCEND_SHAFT,
        /** 前方の 1 段下まで掘って階段状に下りる。 */
        DESCEND_STAIRCASE
    }

    /**
     * {@code from} から {@code to} へ一歩進むために空いている必要があるセルを、上から順に返す。
     * 行き先の列は足元から「高い方の足元 + 1」(頭)まで、上りなら出発列の頭上も含む。
     * 計画側(空きか掘れるかの判定)と実行側(掘る順番)が同じ形を使う。
     */
    public static List<BlockPos> clearance(BlockPos from, BlockPos to) {
        List<BlockPos> cells = new ArrayList<>(5);
        int top = Math.max(from.getY(), to.getY()) + 1;
        boolean sameColumn = from.getX() == to.getX() && from.getZ() == to.getZ();
        if (!sameColumn) {
            // 上りでは跳ぶ前に頭上が要る
            for (int y = to.getY() + 1; y >= from.getY() + 2; y--) {
                cells.add(new BlockPos(from.getX(), y, from.getZ()));
            }
        }
        for (int y = top; y >= to.getY(); y--) {
            cells.add(new BlockPos(to.getX(), y, to.getZ()));
        }
        return cells;
    }
}
