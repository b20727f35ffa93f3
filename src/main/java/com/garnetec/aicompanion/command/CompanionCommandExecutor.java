/*
 * Runs one CommandIntent against a single companion on the server and returns the reply text for
 * the owner. Simple intents call one setter or action on the companion, and toggles read the
 * current flag and store its negation. Base work and organizing are gated by role; organizing also
 * goes through a chain of state and configuration checks, each of which returns early with a
 * refusal. Range and role changes go through helpers that reply "already set" when nothing would
 * change, and role changes also count the owner's other companions against the role's cap.
 */
package com.garnetec.aicompanion.command;

import com.garnetec.aicompanion.entity.CombatRangeMode;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.CompanionRole;
import com.garnetec.aicompanion.entity.WorkMode;
import com.garnetec.aicompanion.entity.ai.OrganizeWorkGoal;
import com.garnetec.aicompanion.entity.ai.debug.BaseWorkLog;
import com.garnetec.aicompanion.entity.ai.debug.OrganizeWorkLog;

import net.minecraft.server.level.ServerPlayer;

/**
 * [CommandIntent](純粋なミニアクション)をサーバで実行し、結果の文言を返す。
 *
 * 局所制約はここで強制される:
 *  - 拠点の基本作業/自動整理は役割が拠点の時だけ。
 *  - 整理はクラフト指示の実行中や収納作業(STORAGE)中には開始しない。
 *  - ロールの台数上限を数える。
 *  ここで実行しない指示(解散)は明示的に断る。
 */
public final class CompanionCommandExecutor {

    private CompanionCommandExecutor() {
    }

    /**
     * 1つのミニアクションを実行し、結果の文言を返す(対象1体)。
     */
    public static String execute(CompanionEntity companion, ServerPlayer owner, CommandIntent intent) {
        // The switch expression has no default branch, so it must cover every CommandIntent
        // constant; adding a constant without a matching case here fails to compile.
        return switch (intent) {
            case SIT -> {
                companion.setOrderedToSit(true);
                yield "座って待機します";
            }
            case FOLLOW -> {
                companion.setOrderedToSit(false);
                companion.resumeFollowing();
                yield "ついていきます";
            }
            case RETREAT -> {
                companion.beginTemporaryRetreat();
                yield "離れます";
            }
            case COMBAT_ACTIVE -> {
                companion.setCombatMode(true);
                yield "積極的に戦います";
            }
            case COMBAT_PASSIVE -> {
                companion.setCombatMode(false);
                yield "パッシブモードにします(反撃のみ)";
            }
            case RECALL -> {
                // The boolean from recallToOwner only chooses the reply; on false the failure
                // message is returned and nothing else is done here.
                boolean warped = companion.recallToOwner(owner);
                yield warped ? "帰還します" : "帰還に失敗しました";
            }
            case STOP_WORK_MODE -> {
                companion.stopWorkMode();
                yield "作業を停止しました";
            }
            case TOGGLE_STORAGE_RANGE_VIS -> {
                // The reply is chosen from the new value, not the old one: if visualization was
                // off, on becomes true and the "show range" message is returned.
                boolean on = !companion.isVisualizeStorageRange();
                companion.setVisualizeStorageRange(on);
                yield on ? "収納範囲を表示します" : "収納範囲の表示を止めます";
            }
            case TOGGLE_TELEPORT_FOLLOW -> {
                boolean on = !companion.isTeleportFollowEnabled();
                companion.setTeleportFollowEnabled(on);
                yield on ? "追従時テレポートを有効にします" : "追従時テレポートを無効にします";
            }
            case SET_RANGE_MELEE -> applyCombatRange(companion, owner, CombatRangeMode.MELEE);
            case SET_RANGE_RANGED -> applyCombatRange(companion, owner, CombatRangeMode.RANGED);
            case SET_ROLE_COMBAT -> applyRole(companion, owner, CompanionRole.COMBAT);
            case SET_ROLE_EXPLORER -> applyRole(companion, owner, CompanionRole.EXPLORER);
            case SET_ROLE_BASE -> applyRole(companion, owner, CompanionRole.BASE);
            case TOGGLE_BASE_WORK -> {
                // The role gate comes first, so for a non-BASE companion the flag is left
                // unchanged and no toggle is logged.
                if (companion.getRole() != CompanionRole.BASE) {
                    yield "基本作業は拠点役だけの機能です";
                }
                boolean on = !companion.isBaseWorkEnabled();
                companion.setBaseWorkEnabled(on);
                BaseWorkLog.logToggle(companion.level().getGameTime(), companion, on);
                yield on ? "基本作業を開始します" : "基本作業を停止します";
            }
            case START_ORGANIZE -> {
                // 自動整理: 拠点限定・クラフト指示中/STORAGE中は動かさない・整理先エリアとチェストが必要・仕分け先が実在すること。
                if (companion.getRole() != CompanionRole.BASE) {
                    yield "自動整理は拠点役だけの機能です";
                }
                // The checks run in a fixed order and the first one that fails decides the reply,
                // so a non-base companion with no area set is told about the role, not the area.
                if (companion.isCraftOrderActive()) {
                    yield "クラフト指示の実行中は整理できません";
                }
                if (companion.getWorkMode() == WorkMode.STORAGE) {
                    yield "収納作業中です。停止してから整理を実行してください";
                }
                if (companion.getOrganizeArea() == null) {
                    yield "整理先エリアが未設定です";
                }
                if (companion.getOrganizeSourceChestPos() == null) {
                    yield "入り口チェストが未設定です";
                }
                // This check runs only after the area and the source chest were both confirmed
                // non-null, so neither getter passes null to the container lookup.
                if (!OrganizeWorkGoal.areaHasSortableContainer(owner.serverLevel(),
                        companion.getOrganizeArea(), companion.getOrganizeSourceChestPos())) {
                    yield "整理先エリアにチェスト(仕分け先)がありません";
                }
                // Work starts and the start is logged only after every check above has passed.
                companion.startOrganizeWork();
                // 自動整理の開始を診断ログに残す
                OrganizeWorkLog.logStart(companion.level().getGameTime(), companion);
                yield "整理を始めます";
            }
            // Disband is answered with a refusal and changes nothing on the companion.
            case DISBAND -> "解散処理はここでは行いません";
        };
    }

    /** 近接⇄遠隔: 同じ状態なら何もしない。結果文言を返す。 */
    private static String applyCombatRange(CompanionEntity companion, ServerPlayer owner, CombatRangeMode target) {
        // If the companion is already in the requested mode, the method returns early without
        // calling setCombatRangeMode and replies that the mode is already set.
        if (companion.getCombatRangeMode() == target) {
            return target == CombatRangeMode.RANGED
                    ? "既に遠隔モード(弓)です" : "既に近接モードです";
        }
        companion.setCombatRangeMode(owner, target);
        return target == CombatRangeMode.RANGED
                ? "遠隔モード(弓)にします" : "近接モードにします";
    }

    /**
     * ロール設定と台数上限チェック。同ロールなら何もしない。結果文言を返す。
     * 自分以外の同ロールをオーナーの全ディメンションで数え、上限以上なら拒否。
     */
    private static String applyRole(CompanionEntity companion, ServerPlayer owner, CompanionRole target) {
        if (companion.getRole() == target) {
            return "既に" + target.japaneseName() + "です";
        }
        // Counts the owner's companions with the target role across all levels, excluding this
        // one, and refuses when the count reaches maxCount. For example, with maxCount 2 and two
        // other COMBAT companions, count is 2 and 2 >= 2, so the change is refused; with only one
        // other, 1 < 2 and the role is set.
        int max = target.maxCount();
        long count = CompanionEntity.findOwnedTamedAllLevels(owner).stream()
                .filter(c -> c != companion && c.getRole() == target)
                .count();
        if (count >= max) {
            return target.japaneseName() + "は上限(" + max + "体)に達しています";
        }
        // setRole takes the owner as well as the role, as setCombatRangeMode does.
        companion.setRole(owner, target);
        return target.japaneseName() + "にしました";
    }
}
