package com.myplaysdk.ads;

import android.content.Context;
import android.util.Log;

/** Stand-in for the AppsFlyer event reporting that the myPlay1 SDK uses: each event is logged. */
public class Appsflyer {
    private static void log(String event) {
        Log.d("AppsFlyer", event);
    }

    public static void launchEvent(Context context, String key) { log("launch " + key); }
    public static void registedEvent(Context context, String accountType) { log("registed " + accountType); }
    public static void initedCheckoutEvent(Context context, String productId, String type, int price) { log("initedCheckout " + productId + " " + type + " " + price); }
    public static void purchasedEvent(Context context) { log("purchased"); }
    public static void levelUpEvent(Context context, String level) { log("levelUp " + level); }
    public static void tutorialCompletionEvent(Context context, String contentId) { log("tutorialCompletion " + contentId); }
    public static void spendCreditEvent(Context context, String contentId, String contentType, int price) { log("spendCredit " + contentId + " " + contentType + " " + price); }
    public static void unlockedAchievementAcEvent(Context context, String desc) { log("unlockedAchievement " + desc); }
}
