package com.dalvifen.dictbox.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The word overlay the main screen starts when its setting (AppConstants.WORD_OVERLAY_ENABLED_KEY)
 * is on; nothing in the app turns that setting on, so it only runs and binds to nothing.
 */
public class OverlayService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
