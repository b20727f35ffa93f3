package com.garnetec.pathengine.core;

/**
 * 経路の実行・計画が打ち切られた理由。
 *
 * <p>前半 4 つは実行器(ノード追従)が、後半 4 つはナビゲーション側の検知器が設定する。
 * 呼び出し側(作業ゴール)はこの値で回復策を選ぶ。</p>
 */
public enum BlockedReason {
    /** 歩行ノードに一定 tick 以内に着けなかった。 */
    STUCK_TIMEOUT,
    /** 水泳ノードに一定 tick 以内に着けなかった。 */
    SWIM_STUCK_TIMEOUT,
    /** 掘削ノードで必要なツールが無かった。 */
    MISSING_TOOL,
    /** 乾いているはずの歩行先が流体で埋まっていた。 */
    WALK_TARGET_SUBMERGED,
    /** 部分経路の終端がゴールへ近づかない状態が続いた。 */
    NO_PROGRESS,
    /** 開始点だけの経路(一歩も進めない)が続いた。 */
    GOAL_UNREACHABLE_STUB,
    /** 長時間ゴールへの実距離が縮まらなかった。 */
    GOAL_NO_NET_PROGRESS,
    /** 挟まり脱出を規定回数試しても抜けられなかった。 */
    WEDGE_ESCAPE_UNRECOVERABLE
}
