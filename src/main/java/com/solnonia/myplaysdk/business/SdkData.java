package com.solnonia.myplaysdk.business;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Opens the SDK's preference file; Device keeps its values (deviceId, registered flag) there.
 */
public class SdkData {
    static SharedPreferences prefs;

    public SdkData(Activity activity, String prefName) {
        prefs = activity.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }
}
