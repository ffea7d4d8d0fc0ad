package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

/** Stand-in for Facebook's app events: each call is logged. */
public class AppEventsLogger {
    public static void activateApp(Context context) { Log.d("Facebook", "activateApp"); }
    public static void deactivateApp(Context context) { Log.d("Facebook", "deactivateApp"); }
}
