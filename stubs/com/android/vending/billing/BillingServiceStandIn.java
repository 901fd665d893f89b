/*
 * Stand-in for the store's billing service (bound with the action
 * "com.android.vending.billing.InAppBillingService.BIND", package com.android.vending), which is not
 * part of this build. It answers as for a user who has paid nothing: no purchases owned, every buy
 * intent refused (RESPONSE_CODE 3, billing unavailable), and details with the given price for each
 * SKU asked about. The run hands its binder to the app with Robolectric's
 * setComponentNameAndServiceForBindServiceForIntent, so it needs no manifest entry.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class BillingServiceStandIn extends Service {

    public static final String DEFAULT_PRICE = "$1.99";

    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private final String price;

    public BillingServiceStandIn() {
        this(DEFAULT_PRICE);
    }

    public BillingServiceStandIn(String price) {
        this.price = price;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new UnpaidBilling(price);
    }

    /** The answers of the stand-in service: nothing owned, nothing can be bought. */
    public static class UnpaidBilling extends IInAppBillingService.Stub {

        private final String price;

        public UnpaidBilling(String price) {
            this.price = price;
        }

        /** One details JSON per SKU in "ITEM_ID_LIST", all at the given price. */
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
            ArrayList<String> details = new ArrayList<String>();
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            try {
                for (String sku : skus) {
                    JSONObject item = new JSONObject();
                    item.put("productId", sku);
                    item.put("type", type);
                    item.put("price", price);
                    item.put("title", sku);
                    item.put("description", sku);
                    details.add(item.toString());
                }
            } catch (JSONException e) {
                throw new RemoteException(e.getMessage());
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        /** Refused: billing unavailable, no BUY_INTENT. */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            return result;
        }

        /** Nothing owned: empty item, data and signature lists, no continuation token. */
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return result;
        }
    }
}
