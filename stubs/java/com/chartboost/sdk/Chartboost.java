package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

/** Stand-in for the Chartboost ad SDK: each call is logged. */
public class Chartboost {
    private static void log(String call) {
        Log.d("Chartboost", call);
    }

    /**
     * In this stub each call only logs, while the Chartboost SDK would start its session and track
     * the activity here.
     */
    public static void startWithAppId(Activity activity, String appId, String appSignature) { log("startWithAppId " + appId); }
    public static void onCreate(Activity activity) { log("onCreate"); }
    public static void onStart(Activity activity) { log("onStart"); }
    public static void onResume(Activity activity) { log("onResume"); }
    public static void onPause(Activity activity) { log("onPause"); }
    public static void onStop(Activity activity) { log("onStop"); }
    public static void onDestroy(Activity activity) { log("onDestroy"); }
}
