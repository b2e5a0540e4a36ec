/*
 * Stand-in for Firebase Analytics: one instance per process, whose client runs each event task.
 */
package com.google.firebase.analytics;

import android.content.Context;

import unnamed.AnalyticsClient;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public final AnalyticsClient client = new AnalyticsClient();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }
}
