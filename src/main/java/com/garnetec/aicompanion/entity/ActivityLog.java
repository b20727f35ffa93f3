/*
 * Holds one companion's activity history as a newest-first list capped at MAX entries, and gives
 * each new entry the next id. record either merges a repeated mergeable event into its existing
 * entry and moves that entry to the front, or prepends a fresh entry and trims the oldest. Entries
 * serialize to compact NBT tags. The static helpers reuse load and toNbt, so saved snapshot lists
 * get the same order and cap as live logs.
 */
package com.garnetec.aicompanion.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * コンパニオンの活動履歴。討伐/採掘/収集/クラフト/精錬/整理と作業完了を記録する。
 *
 * <p>本クラスは1体分のリストだけを扱う。持ち主ごとの保存済み履歴は
 * {@code CompanionRosterSavedData} 側の {@code Snapshot} に保持する。
 */
public final class ActivityLog {
    /** コンパニオンごとの保持件数上限。超えたら古い（末尾側）のを破棄する。 */
    public static final int MAX = 30;

    /**
     * Entry stores and saves a kind as its ordinal, so reordering or inserting constants changes
     * what existing saved kinds mean.
     */
    public enum Kind {
        KILL(true), MINED(true), COLLECTED(true), CRAFTED(true), SMELTED(true), ORGANIZED(true),
        MINE_DONE(false), SEARCH_DONE(false), CRAFT_DONE(false);

        /** 同一ラベルでまとめ、{@code count} を加算して新しい側＝先頭に移動するか。 */
        private final boolean mergeable;

        Kind(boolean mergeable) {
            this.mergeable = mergeable;
        }

        public static Kind byOrdinal(int ordinal) {
            Kind[] all = values();
            // An out-of-range ordinal falls back to KILL instead of throwing, and KILL counts as
            // mergeable.
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : KILL;
        }
    }

    /**
     * 1件の履歴。
     * @param id   連番ID（コンパニオン１体ぶん内で単調増加）
     * @param kind {@link Kind#ordinal()}
     * @param label 対象名などの表示ラベル
     * @param count 数量
     * @param tick 記録時の世界gameTime
     */
    public record Entry(int id, int kind, String label, int count, long tick) {
        CompoundTag toNbt() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("I", id);
            tag.putInt("K", kind);
            tag.putString("L", label);
            tag.putInt("C", count);
            tag.putLong("T", tick);
            return tag;
        }

        /**
         * Missing keys come back as 0 or the empty string from the CompoundTag getters.
         */
        static Entry fromNbt(CompoundTag tag) {
            return new Entry(tag.getInt("I"), tag.getInt("K"), tag.getString("L"), tag.getInt("C"), tag.getLong("T"));
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private int nextId = 1;

    public void record(Kind kind, String label, int count, long now) {
        // Zero or negative counts, and null, empty or over-64-character labels, are dropped
        // without recording anything.
        if (count <= 0 || label == null || label.isEmpty() || label.length() > 64) {
            return;
        }
        if (kind.mergeable) {
            // 先頭に近いほど新しい。先頭から連続する mergeable 種別の中に
            // 同一ラベルがあれば count を加算して先頭へ移す（remove→add で再挿入する）。
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                if (!Kind.byOrdinal(e.kind()).mergeable) {
                    // 完了系など区切りに当たった時点でまとめは打ち切る（時系列に混ぜない）。
                    break;
                }
                // Example: the list is [KILL zombie 1, MINED stone 3] and record(MINED, stone, 2)
                // is called. The scan passes zombie, matches stone, removes it, and reinserts it
                // at index 0 as MINED stone 5 with the same id and tick now. The size is
                // unchanged, so no trim is needed.
                if (e.kind() == kind.ordinal() && e.label().equals(label)) {
                    entries.remove(i);
                    entries.add(0, new Entry(e.id(), e.kind(), e.label(), e.count() + count, now));
                    return;
                }
            }
        }
        // A new entry takes nextId and goes to the front. The loop then drops tail entries, which
        // are the oldest, until at most MAX remain.
        entries.add(0, new Entry(nextId++, kind.ordinal(), label, count, now));
        while (entries.size() > MAX) {
            entries.remove(entries.size() - 1);
        }
    }

    /** 表示順（新しい順）の不変リスト。 */
    public List<Entry> entries() {
        return List.copyOf(entries);
    }

    /** 個別削除。IDが見つかれば true。 */
    public boolean remove(int id) {
        return entries.removeIf(e -> e.id() == id);
    }

    public void clear() {
        entries.clear();
    }

    public ListTag toNbt() {
        ListTag list = new ListTag();
        for (Entry e : entries) {
            list.add(e.toNbt());
        }
        return list;
    }

    /** 保存順＝新しい順のまま最大 MAX 件を読み込む。nextId は既存IDの最大値から復元。 */
    public void load(ListTag list) {
        entries.clear();
        int maxId = 0;
        // Reading stops after MAX entries, so a longer saved list keeps only its head, which holds
        // the newest entries.
        for (int i = 0; i < list.size() && entries.size() < MAX; i++) {
            Entry e = Entry.fromNbt(list.getCompound(i));
            entries.add(e);
            maxId = Math.max(maxId, e.id());
        }
        // An empty list resets nextId to 1.
        nextId = maxId + 1;
    }

    // ========================================================================
    //  以下、保存済みスナップショット（CompanionRosterSavedData.Snapshot.activityLog）の
    //  読み書きを共通化するための static ヘルパ。
    // ========================================================================

    /** ListTag → 表示順（新しい順、末尾ほど古い）のリスト。 */
    public static List<Entry> fromNbtList(ListTag list) {
        // Loading through a throwaway instance gives snapshot lists the same MAX cap that live
        // logs have.
        ActivityLog tmp = new ActivityLog();
        tmp.load(list);
        return tmp.entries();
    }

    /** スナップショット側リスト（新しい順）から指定IDを除いたコピーを返す。 */
    public static List<Entry> without(List<Entry> source, int id) {
        // The list is copied before filtering, so the source list is never modified even if it is
        // immutable.
        List<Entry> out = new ArrayList<>(source);
        out.removeIf(e -> e.id() == id);
        return List.copyOf(out);
    }

    /** スナップショット側リスト（新しい順）をそのまま ListTag へ。 */
    public static ListTag toNbtList(List<Entry> list) {
        ListTag out = new ListTag();
        for (Entry e : list) {
            out.add(e.toNbt());
        }
        return out;
    }
}
