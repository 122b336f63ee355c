/*
 * Queues Runnables and runs them first-in-first-out when executeAll drains the queue; clear drops
 * pending tasks without running them.
 */
package com.velnenor.album.cinema.common.util;

import android.support.annotation.NonNull;

import java.util.ArrayDeque;

/**
 * タスクを保持するクラス
 */
public class TaskHolder {
    private final ArrayDeque<Runnable> mTask = new ArrayDeque<>();

    /**
     * タスクを追加する
     * @param task 追加するタスク
     */
    public void add(@NonNull Runnable task) {
        mTask.offer(task);
    }

    /**
     * 保持しているタスクを削除する
     */
    public void clear() {
        mTask.clear();
    }

    /**
     * 保持しているすべてのタスクを実行する
     */
    public void executeAll() {
        // Each task is taken off before it runs, so tasks added during a run also execute before
        // the loop ends.
        while (!mTask.isEmpty()) {
            Runnable task = mTask.poll();
            if (task != null) {
                task.run();
            }
        }
    }
}
