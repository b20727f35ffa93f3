/*
 * Runs path-planning jobs on a small fixed pool of low-priority daemon threads and returns a
 * Future the caller checks later. When the inline property is set, it instead runs the job at once
 * on the calling thread and returns an already completed Future. The pool is created when the
 * class is first used and is not shut down here.
 */
package com.garnetec.aicompanion.entity.ai.pathfinding;

import com.garnetec.pathengine.core.CompanionPath;
import com.garnetec.pathengine.core.CompanionPathJob;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 経路計画ジョブを走らせるデーモンのワーカープール。ナビゲーションは次の tick 以降に結果を回収する。
 *
 * <p>システムプロパティ {@code aicompanion.pathing.inline=true} のときは呼び出しスレッドでその場で計画する
 * (結果が投入直後に確定するので、tick 単位の動作を決定的に再現したいとき用)。</p>
 */
final class PathingThreadPool {

    private static final String INLINE_PROPERTY = "aicompanion.pathing.inline";
    /**
     * Half the processors, clamped to 1..2: eight processors give 2 threads, three give 1, and one
     * gives 1.
     */
    private static final int THREADS = Math.max(1, Math.min(2, Runtime.getRuntime().availableProcessors() / 2));
    private static final AtomicInteger THREAD_COUNTER = new AtomicInteger();

    private static final ExecutorService POOL = Executors.newFixedThreadPool(THREADS, runnable -> {
        Thread thread = new Thread(runnable, "aicompanion-pathing-" + THREAD_COUNTER.incrementAndGet());
        // サーバー停止を妨げないようデーモンにする
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });

    private PathingThreadPool() {
    }

    static Future<CompanionPath> submit(CompanionPathJob job) {
        // Read on every submit, so it can be switched at runtime. Boolean.getBoolean is true only
        // for the text "true", ignoring case.
        if (Boolean.getBoolean(INLINE_PROPERTY)) {
            FutureTask<CompanionPath> task = new FutureTask<>(job);
            // FutureTask.run captures any exception from the job in the Future instead of throwing
            // it to the caller.
            task.run();
            return task;
        }
        return POOL.submit(job);
    }
}
