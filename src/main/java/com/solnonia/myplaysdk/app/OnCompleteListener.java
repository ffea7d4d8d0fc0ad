/*
 * Callback that receives a JSON result object when an operation completes.
 */
package com.solnonia.myplaysdk.app;

import org.json.JSONObject;

public interface OnCompleteListener {
    void onComplete(JSONObject paramJsonObject);
}
