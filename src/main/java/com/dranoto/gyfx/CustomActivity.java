package com.dranoto.gyfx;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: the Unity player, with the Firebase Analytics events that
 * UnityToAndroid.setFirebaseEvent sends.
 */
public class CustomActivity extends UnityPlayerActivity {
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /** Logs the event name with value under FirebaseAnalytics.Param.VALUE. */
    public void setFireBaseEvent(String name, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VALUE, value);
        mFirebaseAnalytics.logEvent(name, bundle);
    }
}
