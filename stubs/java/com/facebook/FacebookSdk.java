package com.facebook;

import android.content.Context;
import android.util.Log;

/** Stand-in for the Facebook SDK: each call is logged. */
public class FacebookSdk {
    public static void setApplicationId(String applicationId) { Log.d("Facebook", "setApplicationId " + applicationId); }
    public static void sdkInitialize(Context context) { Log.d("Facebook", "sdkInitialize"); }
}
