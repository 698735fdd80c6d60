// Stand-in for Unity's player (the host engine, not rebuilt): the members that the plug-in calls.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    /** The activity that the Unity player runs in. */
    public static Activity currentActivity;

    /** Every message sent to Unity, as "gameObject|method|message", oldest first. */
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    /** Unity would call method on gameObject with message; here the call is printed and kept. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
        messages.add(gameObject + "|" + method + "|" + message);
    }

    public static void clearMessages() {
        messages.clear();
    }
}
