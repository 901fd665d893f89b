package com.nortevia.contactexporter.inapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service describes it in its purchase JSON
 * (INAPP_PURCHASE_DATA); only the developer payload is kept.
 */
public class Purchase {

    private String developerPayload;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        developerPayload = o.optString("developerPayload");
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
