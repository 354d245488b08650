/*
 * Stand-in for Crashlytics, written for this project from the calls its code makes. No report
 * is sent.
 */
package com.crashlytics.android;

public class Crashlytics {
    private Crashlytics() {
    }

    public static void logException(Exception exception) {
    }
}
