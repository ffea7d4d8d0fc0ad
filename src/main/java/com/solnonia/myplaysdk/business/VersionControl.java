/*
 * Parses one environment JSON object into read-only fields, all in the constructor; nothing is
 * fetched here.
 */
package com.solnonia.myplaysdk.business;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reads the getGameEnv answer: the hosts to use, the update advice and the ad services' settings.
 */
public class VersionControl {
    private final String host;
    private final String cbsHost;
    private final boolean hasUpdate;
    private final boolean forceUpdate;
    private final String updateReason;
    private final String updateUrl;
    private final Map<String, Map<String, String>> advInfos = new HashMap<>();

    public VersionControl(JSONObject env) {
        // optString yields an empty string for a missing key, so an absent host becomes "" rather
        // than null.
        host = env.optString("HOST");
        cbsHost = env.optString("CBS_HOST");
        JSONObject update = env.optJSONObject("UPDATE");
        // A missing UPDATE block is read as an empty object, so both flags become false and the
        // reason and URL become empty.
        if (update == null) update = new JSONObject();
        hasUpdate = update.optBoolean("HAS_UPDATE");
        forceUpdate = update.optBoolean("FORCE");
        updateReason = update.optString("REASON");
        updateUrl = update.optString("URL");
        // Without ADV_INFO the map stays empty.
        JSONObject adv = env.optJSONObject("ADV_INFO");
        if (adv != null) {
            for (Iterator<String> names = adv.keys(); names.hasNext(); ) {
                String name = names.next();
                JSONObject settings = adv.optJSONObject(name);
                Map<String, String> params = new HashMap<>();
                for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Each value is flattened to its string form; for example
                    // {"x":{"on":true,"id":7}} gives advInfos {"x":{"on":"true","id":"7"}}.
                    params.put(key, settings.optString(key));
                }
                advInfos.put(name, params);
            }
        }
    }

    public String getHost() { return host; }
    public String getCbsHost() { return cbsHost; }
    public boolean hasUpdate() { return hasUpdate; }
    public boolean isForceUpdate() { return forceUpdate; }
    public String getUpdateReason() { return updateReason; }
    public String getUpdateUrl() { return updateUrl; }
    /**
     * Returns the map held by this object, not a copy.
     */
    public Map<String, Map<String, String>> getAdvInfos() { return advInfos; }
}
