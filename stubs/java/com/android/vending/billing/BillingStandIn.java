package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service, for the device to serve for com.android.vending.
 * It answers unpaid: getBuyIntent gives BILLING_UNAVAILABLE and no BUY_INTENT, and nothing is
 * owned until a test's own call to payLastRequest adds a purchase.
 */
public class BillingStandIn extends IInAppBillingService.Stub {
    public static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_NOT_OWNED = 8;

    private final Map<String, String> owned = new LinkedHashMap<>();
    private String packageName;
    private String lastSku;
    private String lastDeveloperPayload;

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        this.packageName = packageName;
        lastSku = sku;
        lastDeveloperPayload = developerPayload;
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        ArrayList<String> data = new ArrayList<>(owned.values());
        ArrayList<String> signatures = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) signatures.add("");
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : ITEM_NOT_OWNED;
    }

    /** For a test only: the last requested item is paid and owned. Returns its purchase data. */
    public synchronized String payLastRequest() throws JSONException {
        String token = UUID.randomUUID().toString();
        String data = new JSONObject()
                .put("orderId", "GPA." + token.substring(0, 8))
                .put("packageName", packageName)
                .put("productId", lastSku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", lastDeveloperPayload)
                .put("purchaseToken", token)
                .toString();
        owned.put(token, data);
        return data;
    }

    public synchronized boolean isOwned(String purchaseToken) {
        return owned.containsKey(purchaseToken);
    }
}
