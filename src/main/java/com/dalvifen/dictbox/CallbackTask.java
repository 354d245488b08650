package com.dalvifen.dictbox;

import android.os.AsyncTask;

/**
 * A task run by TaskQueue. Subclasses that override onPostExecute call super, which tells the
 * queue to start the next task.
 */
public abstract class CallbackTask extends AsyncTask<Object, Void, Object> {
    @Override
    protected void onPostExecute(Object result) {
        TaskQueue.getInstance().onTaskFinished(this);
    }

    @Override
    protected void onCancelled(Object result) {
        TaskQueue.getInstance().onTaskFinished(this);
    }
}
