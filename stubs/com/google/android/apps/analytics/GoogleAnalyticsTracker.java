/*
 * Stand-in for the analytics service's tracker: the service itself can't be had here. It sends
 * nothing and logs each call.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Starts no dispatch timer and keeps no context, whereas the real tracker sends its queued
     * hits every dispatchPeriod seconds.
     */
    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
        Log.d(TAG, "startNewSession " + accountId + " every " + dispatchPeriod + " s");
    }

    public void trackPageView(String page) {
        Log.d(TAG, "trackPageView " + page);
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.d(TAG, "trackEvent " + category + " " + action + " " + label + " " + value);
    }

    public void setCustomVar(int index, String name, String value, int scope) {
        Log.d(TAG, "setCustomVar " + index + " " + name + "=" + value + " scope " + scope);
    }

    public void stopSession() {
        Log.d(TAG, "stopSession");
    }
}
