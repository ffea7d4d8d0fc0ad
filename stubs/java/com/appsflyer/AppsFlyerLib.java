package com.appsflyer;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Stand-in for the AppsFlyer attribution SDK: logs the install referrer it is handed. */
public class AppsFlyerLib {
    public void onReceive(Context context, Intent intent) {
        Log.d("AppsFlyer", "install referrer " + intent.getStringExtra("referrer"));
    }
}
