// Stand-in for the Play store's billing service, for builds and tests here. It answers as the
// store does for a user who has bought nothing: billing is supported, nothing is owned, the
// ads-free item has a price, and every purchase flow ends with "user cancelled", so no sale is
// ever made. Only a test's own call to addOwnedPurchase makes it report an owned item.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class UnpaidStoreService extends IInAppBillingService.Stub {

    // The store's response codes this stand-in answers with
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String SKU_ADS_FREE = "eu.ixtetro.option.adfree";
    private static final String ADS_FREE_DETAILS = "{\"productId\":\"" + SKU_ADS_FREE + "\","
            + "\"type\":\"inapp\",\"price\":\"9,99 z\u0142\",\"price_amount_micros\":9990000,"
            + "\"price_currency_code\":\"PLN\",\"title\":\"Ads-free version\","
            + "\"description\":\"Removes the ads from the app.\"}";

    // Owned purchases added by a test, as the store keeps them; guarded by "this"
    private final ArrayList<String> ownedData = new ArrayList<String>();
    private final ArrayList<String> ownedSignatures = new ArrayList<String>();
    private final ArrayList<String> ownedTokens = new ArrayList<String>();

    /**
     * For tests only: makes getPurchases report an owned in-app item from now on.
     *
     * @param purchaseJson the store's purchase JSON (productId, purchaseToken, ...)
     * @param signature    the Base64 signature of purchaseJson, as the store would give it
     */
    public synchronized void addOwnedPurchase(String purchaseJson, String signature) {
        String token;
        try {
            token = new JSONObject(purchaseJson).optString("purchaseToken", null);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Unreadable purchase JSON: " + purchaseJson, e);
        }
        ownedData.add(purchaseJson);
        ownedSignatures.add(signature);
        ownedTokens.add(token);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ITEM_TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
        if (skus == null) {
            answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            if (ITEM_TYPE_INAPP.equals(type) && SKU_ADS_FREE.equals(sku)) {
                details.add(ADS_FREE_DETAILS);
            }
        }
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        boolean inapp = ITEM_TYPE_INAPP.equals(type);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        // Everything owned comes in one page: the continuationToken argument is ignored and no
        // INAPP_CONTINUATION_TOKEN is given, whereas the store may split long lists.
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST",
                inapp ? new ArrayList<String>(ownedData) : new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST",
                inapp ? new ArrayList<String>(ownedSignatures) : new ArrayList<String>());
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Only a purchase a test has added can be owned, and so consumed.
        for (int i = 0; i < ownedTokens.size(); i++) {
            String token = ownedTokens.get(i);
            if (token != null && token.equals(purchaseToken)) {
                ownedData.remove(i);
                ownedSignatures.remove(i);
                ownedTokens.remove(i);
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
