package com.dalvifen.dictbox.manager;

import android.app.Activity;

/**
 * The prompt to rate the app: the rate dialog of the app rater the main screen starts.
 */
public class RatePrompt {
    static RatePrompt instance;

    public static synchronized RatePrompt getInstance() {
        if (instance == null) {
            instance = new RatePrompt();
        }
        return instance;
    }

    public void show(Activity activity, boolean force) {
        org.codechimp.apprater.AppRater.showRateDialog(activity);
    }
}
