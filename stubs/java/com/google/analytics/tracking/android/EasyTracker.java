package com.google.analytics.tracking.android;

import android.app.Activity;

/** Stand-in for Google Analytics v2's EasyTracker: takes the calls and reports to nobody. */
public class EasyTracker {

    private static final EasyTracker INSTANCE = new EasyTracker();

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public static EasyTracker getTracker() {
        return INSTANCE;
    }

    public void activityStart(Activity activity) {
    }

    public void sendView(String screen) {
    }

    public void sendEvent(String category, String action, String label, Long value) {
    }
}
