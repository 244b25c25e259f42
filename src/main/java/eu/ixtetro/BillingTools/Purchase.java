package eu.ixtetro.BillingTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, parsed from the store's purchase JSON and kept together with the signature
 * the store gave for that JSON. Only BillingService creates purchases, and only after the
 * signature has been verified against the app's public key.
 */
public class Purchase {

    private final String json;
    private final String signature;
    private final String sku;
    private final String token;
    private final String developerPayload;

    Purchase(String json, String signature) throws JSONException {
        JSONObject data = new JSONObject(json);
        this.json = json;
        this.signature = signature;
        // getString throws JSONException when productId is missing, so no purchase is ever created
        // without a sku.
        this.sku = data.getString("productId");
        // Checked with has() so that JSON without purchaseToken gives a null token instead of a
        // JSONException.
        this.token = data.has("purchaseToken") ? data.getString("purchaseToken") : null;
        // optString gives "" when the key is missing, so the payload is not null in that case.
        this.developerPayload = data.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    /**
     * Returns the purchase token (needed to consume the item), or null when the JSON has none.
     */
    public String getToken() {
        return token;
    }

    /**
     * Returns the payload given when the purchase flow was launched, or "" when there was none.
     */
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase: " + json;
    }
}
