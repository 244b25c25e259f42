package eu.ixtetro.BillingTools;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the user owns, as read by an inventory query. It holds only purchases whose
 * signature has been verified by BillingService.
 */
public class InAppItems {

    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    InAppItems() {
    }

    void addPurchase(Purchase purchase) {
        // Keyed by sku, so a second purchase of the same sku replaces the first, and getPurchase
        // returns the later one.
        purchases.put(purchase.getSku(), purchase);
    }

    /**
     * Returns the owned purchase of the given sku, or null when the user does not own it.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
