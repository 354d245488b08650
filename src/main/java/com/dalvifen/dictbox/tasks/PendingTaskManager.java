package com.dalvifen.dictbox.tasks;

/**
 * Holds one task left to run later, for example once a full-screen ad is closed.
 */
public class PendingTaskManager {
    private static PendingTaskManager instance;
    private Runnable pendingTask;

    public static synchronized PendingTaskManager getInstance() {
        if (instance == null) {
            instance = new PendingTaskManager();
        }
        return instance;
    }

    public boolean hasPendingTask() {
        return pendingTask != null;
    }

    public void runPendingTask() {
        Runnable task = pendingTask;
        pendingTask = null;
        if (task != null) {
            task.run();
        }
    }
}
