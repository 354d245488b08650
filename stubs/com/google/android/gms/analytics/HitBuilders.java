/*
 * Stand-in for Google Analytics' hit builders, written for this project (see GoogleAnalytics).
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    private HitBuilders() {
    }

    public static class AppViewBuilder {
        public AppViewBuilder() {
        }

        /** An empty hit, since no report is sent. */
        public Map<String, String> build() {
            return new HashMap<>();
        }
    }
}
