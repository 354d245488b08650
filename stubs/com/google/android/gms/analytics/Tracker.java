/*
 * Stand-in for Google Analytics' tracker, written for this project (see GoogleAnalytics): hits
 * are dropped, no report is sent.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker() {
    }

    /** Sets a name sent with later hits (the code passes its package name); nothing is sent. */
    public void setScreenName(String screenName) {
    }

    /** The hit is dropped. */
    public void send(Map<String, String> hit) {
    }
}
