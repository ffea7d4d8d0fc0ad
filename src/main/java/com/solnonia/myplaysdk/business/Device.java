/*
 * Gathers device, app and network facts through static getters that read the static context, which
 * must be set before any getter that uses it. The device id and the registered flag live in
 * SdkData.prefs, so an SdkData must have been constructed first. Locale, game id and push token
 * are held in memory only.
 */
package com.solnonia.myplaysdk.business;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

/**
 * What the SDK tells the backend about this device and game. The device id and the registered
 * flag are kept in the preference file that SdkData opened.
 */
public class Device {
    public static Context context;
    /**
     * Defaults to Traditional Chinese for Taiwan until setLocale is called.
     */
    private static Locale locale = new Locale("zh", "TW");
    private static String gameId;
    /**
     * Empty rather than null until a token arrives.
     */
    private static String pushToken = "";

    public static void setLocale(Locale locale) { Device.locale = locale; }
    public static Locale getLocale() { return locale; }
    public static void setGameId(String gameId) { Device.gameId = gameId; }
    public static String getGameId() { return gameId; }

    // the GCM token that RegistrationIntentService got
    public static void setPushToken(String token) { pushToken = token; }
    public static String getPushToken() { return pushToken; }

    public static String getDeviceId() {
        // Creates a random UUID on the first call and stores it, so every later call, and later
        // runs of the app, return the same id for as long as the preference file survives.
        String deviceId = SdkData.prefs.getString("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            SdkData.prefs.edit().putString("deviceId", deviceId).apply();
        }
        return deviceId;
    }

    public static boolean isRegisted() { return SdkData.prefs.getBoolean("registed", false); }
    public static void setRegisted(boolean registed) { SdkData.prefs.edit().putBoolean("registed", registed).apply(); }

    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null and thus false; a network that exists but is still
        // connecting also counts as not connected.
        return info != null && info.isConnected();
    }

    public static String getAppVersionCode() {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package reports version "0" instead of failing.
            return "0";
        }
    }

    public static String getPackageName() { return context.getPackageName(); }

    /**
     * Reports "true" as a string when an su binary exists in any of the four directories, and
     * "false" otherwise.
     */
    public static String isRoot() {
        for (String dir : new String[] {"/system/bin/", "/system/xbin/", "/sbin/", "/su/bin/"}) {
            if (new File(dir + "su").exists()) return "true";
        }
        return "false";
    }

    public static String getOsName() { return "Android"; }
    public static String getDeviceModel() { return Build.MODEL; }
    public static String getOsVersion() { return Build.VERSION.RELEASE; }

    public static String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAdvertisingId() {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            return "";
        }
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getSimOperator() { return telephony().getSimOperator(); }
    public static String getCountryCode() { return telephony().getSimCountryIso(); }
}
