/*
 * Keeps one companion's pending work tasks in arrival order. A parallel set of block positions
 * lets each position appear at most once and makes position lookups cheap without scanning the
 * deque. Every method that adds or removes tasks updates both the deque and the set, so the two
 * always describe the same tasks. A caller peeks at the head, works on it, then calls pollHead
 * once the task is finished or dropped.
 */
package com.garnetec.aicompanion.entity.ai.work;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * コンパニオン毎の作業キュー。FIFO・容量上限・重複座標無しの3ルールを
 * 単一のデータ構造で担保するためのラッパ。
 */
public final class WorkQueue {

    /** タスク数上限。 */
    public static final int MAX_TASKS = 32;

    /**
     * Holds the tasks in order. The set below must always contain exactly the positions of these
     * tasks.
     */
    private final Deque<WorkTask> tasks = new ArrayDeque<>();
    private final Set<BlockPos> positions = new HashSet<>();

    /** 末尾へ追加する。座標重複/上限到達時は何もせず false。 */
    public boolean offer(WorkTask task) {
        // A task is refused when it is null, when its position is already queued, or when the
        // queue is full. With 32 tasks queued, a 33rd task is refused even if its position is new.
        if (task == null || positions.contains(task.pos()) || tasks.size() >= MAX_TASKS) {
            return false;
        }
        tasks.addLast(task);
        positions.add(task.pos());
        return true;
    }

    /** 取り掛かる先頭のタスクを参照のみで返す(取り出さない)。空ならnull。 */
    @Nullable
    public WorkTask peek() {
        return tasks.peekFirst();
    }

    /** 完了 or 破棄したタスクを先頭から取り出す。空ならnull。座標集合からも除去する。 */
    @Nullable
    public WorkTask pollHead() {
        WorkTask head = tasks.pollFirst();
        if (head != null) {
            positions.remove(head.pos());
        }
        return head;
    }

    /** 指定座標に対応するタスクを(先頭以外も含めて)削除する。 */
    public boolean removePos(BlockPos pos) {
        // The set answers "not present" without walking the deque. Because positions are unique,
        // the loop stops at the first match.
        if (!positions.remove(pos)) {
            return false;
        }
        Iterator<WorkTask> i = tasks.iterator();
        while (i.hasNext()) {
            if (i.next().pos().equals(pos)) {
                i.remove();
                return true;
            }
        }
        return false;
    }

    public boolean containsPos(BlockPos pos) {
        return positions.contains(pos);
    }

    public int size() {
        return tasks.size();
    }

    public boolean isEmpty() {
        return tasks.isEmpty();
    }

    /** 全タスクを破棄する。 */
    public void clear() {
        tasks.clear();
        positions.clear();
    }

    /** 順序付きスナップショット(不変)。 */
    public List<WorkTask> snapshot() {
        // The copy keeps queue order and does not follow later changes to the queue. It never
        // holds null, because offer rejects null tasks.
        return List.copyOf(tasks);
    }
}
