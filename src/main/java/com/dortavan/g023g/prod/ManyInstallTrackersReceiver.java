/*
 * Forwards install broadcasts to AppsFlyerLib and logs when handling starts and ends. Any
 * Exception from the library is caught and logged, so it is not thrown out of onReceive.
 */
package com.dortavan.g023g.prod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

public class ManyInstallTrackersReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Unity", "onReceive - start");
        try {
            Log.d("myPlay1 SDK", "InstallEventReceiver.onReceive()");
            new AppsFlyerLib().onReceive(context, intent);
        } catch (Exception e) {
            Log.e("Myplay", "error=" + e.getMessage());
        }

        Log.d("Unity", "onReceive - end");
    }
}
