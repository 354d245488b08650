/*
 * Runs CallbackTasks one at a time, in the order they were enqueued: enqueue stores each task with
 * its parameters, and startNext launches one only when none is running. CallbackTask's
 * onPostExecute and onCancelled report back through onTaskFinished, which starts the next. The
 * queue and the running task are shared state guarded by the instance lock.
 */
package com.dalvifen.dictbox;

import android.os.AsyncTask;

import java.util.LinkedList;

/**
 * Runs CallbackTasks one at a time, in the order they were enqueued.
 */
public class TaskQueue {
    private static TaskQueue instance;
    private final LinkedList<Object[]> pending = new LinkedList<Object[]>();
    private CallbackTask running;

    public static synchronized TaskQueue getInstance() {
        if (instance == null) {
            instance = new TaskQueue();
        }
        return instance;
    }

    public synchronized void enqueue(CallbackTask task, Object[] params) {
        pending.add(new Object[]{task, params});
        startNext();
    }

    /**
     * Drops the tasks not started yet; the running one finishes.
     */
    public synchronized void clearPending() {
        pending.clear();
    }

    synchronized void onTaskFinished(CallbackTask task) {
        // Only the running task's report moves the queue on; a report from any other task is
        // ignored.
        if (running == task) {
            running = null;
            startNext();
        }
    }

    private void startNext() {
        if (running != null || pending.isEmpty()) {
            return;
        }
        Object[] next = pending.removeFirst();
        running = (CallbackTask) next[0];
        running.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) next[1]);
    }
}
