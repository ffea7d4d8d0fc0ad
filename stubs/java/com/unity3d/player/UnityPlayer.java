package com.unity3d.player;

import android.util.Log;

/** Stand-in for the Unity engine: each message to a game object is logged and printed, not delivered. */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = "UnitySendMessage " + gameObject + "." + method + " " + message;
        Log.i("Unity", line);
        System.out.println(line);
    }
}
