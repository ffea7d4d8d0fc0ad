package com.wellbia.xigncode;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the anti-cheat client. Its initialize checks a licence, and this stand-in has
 * none to grant: it always refuses with a nonzero code.
 */
public class XigncodeClient {
    public static final int LICENSE_REFUSED = 0xE0010002;
    private static final XigncodeClient INSTANCE = new XigncodeClient();

    public static XigncodeClient getInstance() {
        return INSTANCE;
    }

    public int initialize(Activity activity, String license, String param, XigncodeClientSystem.Callback callback) {
        Log.w("Xigncode", "licence refused");
        return LICENSE_REFUSED;
    }

    public void onPause() {
        Log.d("Xigncode", "onPause");
    }

    public void onResume() {
        Log.d("Xigncode", "onResume");
    }

    public void cleanup() {
        Log.d("Xigncode", "cleanup");
    }

    public void setUserInfo(String key) {
        Log.d("Xigncode", "setUserInfo " + key);
    }
}
