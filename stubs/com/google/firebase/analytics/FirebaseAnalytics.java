// Stand-in for Firebase Analytics (its client collects nothing without Google Play services): logs each event.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    public static class Param {
        public static final String VALUE = "value";
    }

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * Only writes the event and its parameters to the log, unlike Firebase, which queues them for
     * upload.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) text.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i("FirebaseAnalytics", "logEvent " + name + text);
    }
}
