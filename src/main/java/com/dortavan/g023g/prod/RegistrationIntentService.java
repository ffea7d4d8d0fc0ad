/*
 * Runs on the IntentService's worker thread. It fetches a GCM token for the configured sender id,
 * stores it in Device and records success or failure in the default preferences under
 * SENT_TOKEN_TO_SERVER. It then broadcasts REGISTRATION_COMPLETE within this package, whatever the
 * outcome.
 */
package com.dortavan.g023g.prod;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.solnonia.myplaysdk.business.Device;

/**
 * Gets this app's GCM token and hands it to the myPlay1 SDK, which sends it with the login upload.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
            Log.i(TAG, "GCM Registration Token: " + token);
            Device.setPushToken(token);
            prefs.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            prefs.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE).setPackage(getPackageName()));
    }
}
