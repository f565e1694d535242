/*
 * Wraps FirebaseAnalytics in a lazily created singleton and logs player commands as
 * streaming_player events that carry an action and a location parameter.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {

    private static Analytics instance;

    private final FirebaseAnalytics firebaseAnalytics;

    private Analytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Synchronized so two threads cannot both create the instance; only the first caller's context
     * counts, and its application context is kept rather than a shorter-lived one.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics(context.getApplicationContext());
        }
        return instance;
    }

    // logs a player command with where it came from ("android auto", "lock screen")
    public void trackFirebaseStreamingPlayerEvent(String action, String location, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("location", location);
        firebaseAnalytics.logEvent("streaming_player", params);
    }
}
