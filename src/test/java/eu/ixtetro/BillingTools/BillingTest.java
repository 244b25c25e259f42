/*
 * Drives BillingService's asynchronous setup and inventory query under Robolectric and checks two
 * outcomes. Setup fails when no store service was prepared. An owned purchase whose signature does
 * not verify against the app's key is left out of the inventory even though setup succeeds. Each
 * helper turns a callback into a return value by blocking until the callback fills its slot, so a
 * service must be set up before it is queried.
 */
package eu.ixtetro.BillingTools;

import android.app.Application;

import com.android.vending.billing.UnpaidStoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.net.ixtetro.NativeMedAbbrev.AppHost;
import pl.net.ixtetro.NativeMedAbbrev.BrowserActivity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The billing client against the unpaid store stand-in, with the key the app gives.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    static final String SKU = "eu.ixtetro.option.adfree";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The key comes from BrowserActivity.getPK, so purchases are checked against the same key the
     * app uses.
     */
    private final String appKey = new BrowserActivity().getPK();

    private BillingResult setUp(BillingService billing) {
        // A lambda cannot assign a local, so the callback writes into a one-element array that the
        // wait polls.
        BillingResult[] result = new BillingResult[1];
        billing.startSetup(r -> result[0] = r);
        AppHost.waitFor(() -> result[0] != null);
        return result[0];
    }

    private InAppItems queryInventory(BillingService billing) throws Exception {
        // Slot 0 holds the BillingResult and slot 1 the InAppItems.
        Object[] result = new Object[2];
        billing.queryInventoryAsync((r, items) -> { result[0] = r; result[1] = items; });
        AppHost.waitFor(() -> result[0] != null);
        assertTrue(((BillingResult) result[0]).isSuccess());
        return (InAppItems) result[1];
    }

    @Test
    public void withoutAStoreServiceSetupFails() {
        assertTrue(setUp(new BillingService(app, appKey)).isFailure());
    }

    @Test
    public void purchaseWhoseSignatureDoesNotMatchTheKeyIsRefused() throws Exception {
        // Unlike the first test, the store is prepared before the service is built, and setup is
        // then expected to succeed.
        UnpaidStoreService store = AppHost.prepare();
        store.addOwnedPurchase("{\"productId\":\"" + SKU + "\",\"purchaseToken\":\"t1\",\"developerPayload\":\"\"}",
                "c2lnbmVkIHdpdGggYW5vdGhlciBrZXk=");
        BillingService billing = new BillingService(app, appKey);
        assertTrue(setUp(billing).isSuccess());
        assertNull(queryInventory(billing).getPurchase(SKU));
    }
}
