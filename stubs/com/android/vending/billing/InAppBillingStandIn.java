/*
 * STAND-IN for the in-app billing service, which is not rebuilt here. It sells the donation
 * products of its own price table and answers unpaid: nothing is bought through it, getBuyIntent
 * refuses, and only a test's own call to markBought lists a product as bought. The host (the start
 * and the tests) registers its binder for the BIND intent, so MainActivity's own bind connects it.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    /** Product id to price in micros of a US dollar. */
    private final Map<String, Long> prices = new LinkedHashMap<String, Long>();
    private final ArrayList<String> bought = new ArrayList<String>();
    /** The product of the last purchase asked for, refused or not. */
    public volatile String lastBuyRequest;

    public InAppBillingStandIn() {
        for (int dollars : new int[] {1, 2, 3, 4, 5, 10, 20}) {
            prices.put("donate_" + dollars, dollars * 1000000L);
        }
    }

    /** For a test only: lists the product as bought. */
    public void markBought(String productId) {
        bought.add(productId);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            Long micros = prices.get(sku);
            if (micros == null) continue;
            try {
                details.add(new JSONObject().put("productId", sku).put("type", type)
                        .put("price", String.format("$%.2f", micros / 1e6))
                        .put("price_amount_micros", micros).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        // Only the product ids are returned, unlike the real service, which also returns purchase
        // data and signature lists.
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(bought));
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        lastBuyRequest = sku;
        Bundle result = new Bundle();
        // This always refuses with no BUY_INTENT, whereas the real service returns a PendingIntent
        // for the purchase.
        result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return result;
    }
}
