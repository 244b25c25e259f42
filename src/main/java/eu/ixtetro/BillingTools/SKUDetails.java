package eu.ixtetro.BillingTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of one item for sale, parsed from an entry of the DETAILS_LIST the store's
 * getSkuDetails answers with.
 */
public class SKUDetails {

    private final String price;

    /**
     * @param itemType the item type the details were asked for ("inapp")
     * @param json     one entry of DETAILS_LIST
     * @throws JSONException when the entry is not JSON or has no price
     */
    public SKUDetails(String itemType, String json) throws JSONException {
        // getString throws JSONException when price is missing, and the constructor throws the
        // same way for an entry that is not JSON.
        this.price = new JSONObject(json).getString("price");
    }

    /**
     * Returns the price formatted by the store, currency included.
     */
    public String getPrice() {
        return price;
    }
}
