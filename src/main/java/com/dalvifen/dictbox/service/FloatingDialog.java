package com.dalvifen.dictbox.service;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;

/**
 * The quick-search window: a dialog that first hands every touch to its listener, which moves
 * the window and hides the lists.
 */
public class FloatingDialog extends Dialog {

    public interface DialogTouchListener {
        void onDialogTouch(MotionEvent event);
    }

    DialogTouchListener touchListener;

    public FloatingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setTouchListener(DialogTouchListener listener) {
        this.touchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onDialogTouch(event);
        }
        return super.dispatchTouchEvent(event);
    }
}
