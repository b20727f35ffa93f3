package com.garnetec.aicompanion.command;

/**
 * コンパニオンへの指示を表す純粋なミニアクション。
 * 実行は CompanionCommandExecutor が行う。
 */
public enum CommandIntent {

    // --- Movement ---
    /** 座る(待機)。 */
    SIT,
    /** 付いてくる(追従の再開)。 */
    FOLLOW,
    /** 離れる(一時撤退)。 */
    RETREAT,

    // --- Combat mode ---
    /** 戦闘モード: 積極的に戦う。 */
    COMBAT_ACTIVE,
    /** 戦闘モード: パッシブ(反撃のみ)。 */
    COMBAT_PASSIVE,

    // --- Recall & cancel ---
    /** 呼び戻し: オーナーのもとへ帰還させる。 */
    RECALL,
    /** 作業停止: 実行中の作業モードを止める。 */
    STOP_WORK_MODE,

    // --- Storage ---
    /** 収納範囲の表示トグル。 */
    TOGGLE_STORAGE_RANGE_VIS,
    /** 追従時テレポートのトグル。 */
    TOGGLE_TELEPORT_FOLLOW,

    // --- Role ---
    /** 役割: 戦闘員へ。 */
    SET_ROLE_COMBAT,
    /** 役割: 探索職員へ。 */
    SET_ROLE_EXPLORER,
    /** 役割: 拠点要員へ。 */
    SET_ROLE_BASE,

    // --- Base ---
    /** 基本作業のトグル(拠点限定)。 */
    TOGGLE_BASE_WORK,
    /** 自動整理の開始(拠点限定)。 */
    START_ORGANIZE,

    // --- Range & discipline ---
    /** 射程: 近接を優先。 */
    SET_RANGE_MELEE,
    /** 射程: 遠隔を優先。 */
    SET_RANGE_RANGED,
    /** 解散(この経路では実行しない)。 */
    DISBAND
}
