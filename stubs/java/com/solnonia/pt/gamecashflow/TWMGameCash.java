package com.solnonia.pt.gamecashflow;

import android.app.Activity;
import android.util.Log;

import com.solnonia.pt.gamecashflow.model.BillItem;
import com.solnonia.pt.gamecashflow.model.Result;

/**
 * Stand-in for the carrier billing SDK. pay answers unpaid (CANCEL) unless a test's own call to
 * setPaidBill made the next pay go through; logout answers LOGOUT_SUCCESS.
 */
public class TWMGameCash {
    private static TWMGameCash gameCash;
    private boolean staging;
    private String paidUserId;
    private int paidPrice;
    private int transCount;

    public interface GameCashCallback {
        void onComplete(BillItem billItem, Result result);

        void onError(String errCode, String error_description);
    }

    public TWMGameCash(Activity activity) {
    }

    public static void setGameCash(TWMGameCash cash) {
        gameCash = cash;
    }

    public static TWMGameCash getGameCash() {
        return gameCash;
    }

    public void setStaging(boolean staging) {
        this.staging = staging;
    }

    /** For a test only: the next pay is paid by this user at this price. */
    public void setPaidBill(String userId, int price) {
        paidUserId = userId;
        paidPrice = price;
    }

    public void pay(Activity activity, String contentId, String extraInfo, GameCashCallback callback) {
        Log.d("TWMGameCash", "pay " + contentId + " " + extraInfo + (staging ? " (staging)" : ""));
        if (paidUserId == null) {
            callback.onComplete(new BillItem("", contentId, 0, 0, "", "", "CANCEL", extraInfo), Result.CANCEL);
            return;
        }
        BillItem bill = new BillItem(paidUserId, contentId, paidPrice, paidPrice, "TWM" + (++transCount), "TELECOM", "PAID", extraInfo);
        paidUserId = null;
        callback.onComplete(bill, Result.PAY_SUCCESS);
    }

    public void logout(Activity activity, GameCashCallback callback) {
        callback.onComplete(null, Result.LOGOUT_SUCCESS);
    }
}
