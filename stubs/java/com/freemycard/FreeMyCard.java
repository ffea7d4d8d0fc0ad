package com.freemycard;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

/** Stand-in for the FreeMyCard mission SDK: logs; a mission with both keys connects. */
public class FreeMyCard {
    public static void Initialize(Activity activity, boolean enableDebugLog) {
        Log.d("FreeMyCard", "Initialize debug=" + enableDebugLog);
    }

    public static class Connect {
        public static void SubmitMissionComplete(Activity activity, String missionKey, String securityKey, FreeMyCardNotifier notifier) {
            Log.d("FreeMyCard", "SubmitMissionComplete " + missionKey);
            if (TextUtils.isEmpty(missionKey) || TextUtils.isEmpty(securityKey)) notifier.connectFailure();
            else notifier.connectSuccess();
        }
    }
}
