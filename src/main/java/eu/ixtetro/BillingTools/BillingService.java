package eu.ixtetro.BillingTools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's in-app billing client for the store's billing service (API version 3, in-app
 * items only).
 *
 * startSetup binds the store's service and checks that in-app billing is supported.
 * queryInventoryAsync reads the items the user owns on a background thread and reports on the
 * main thread. launchPurchaseFlow starts the store's purchase screen; its result comes back
 * through the owner's onActivityResult, which passes it to handleActivityResult.
 *
 * Every purchase the client hands out has a signature that verifies against the app's public
 * key ("SHA1withRSA"). A purchase whose signature does not verify, or that comes with no key to
 * check it against, is refused: it is left out of the inventory and a purchase flow that
 * returns it fails.
 *
 * Only one asynchronous operation (an inventory query or a purchase flow) runs at a time.
 * Starting another one meanwhile throws IabAsyncInProgressException.
 */
public class BillingService {

    // Response codes of the store's billing service
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final int RESPONSE_SERVICE_UNAVAILABLE = 2;
    public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    public static final int RESPONSE_ERROR = 6;

    /**
     * Told once when setup has finished, successfully or not.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(BillingResult result);
    }

    /**
     * Told on the main thread when an inventory query has finished. On failure the inventory
     * is null.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, InAppItems inventory);
    }

    /**
     * Told when a purchase flow has finished. On failure the purchase is null.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /**
     * Thrown when an asynchronous operation is started while another one is still running.
     */
    public static class IabAsyncInProgressException extends Exception {
        private static final long serialVersionUID = 1L;

        IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private static final String TAG = "BillingService";

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";

    // Keys of the bundles and the result intent the store answers with
    private static final String KEY_RESPONSE_CODE = "RESPONSE_CODE";
    private static final String KEY_BUY_INTENT = "BUY_INTENT";
    private static final String KEY_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String KEY_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String KEY_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String KEY_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String KEY_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private static final String KEY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    // Names of the asynchronous operations, used in messages
    private static final String OP_INVENTORY_QUERY = "inventory query";
    private static final String OP_PURCHASE_FLOW = "purchase flow";

    private final Context context;
    private final String packageName;
    private final PublicKey publicKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // The state below is guarded by "this": the inventory query reads it from its own thread.
    private ServiceConnection connection;
    private IInAppBillingService service;
    private boolean setupDone;
    private boolean disposed;
    private boolean disposeAfterQuery;
    private final List<OnIabSetupFinishedListener> setupListeners = new ArrayList<OnIabSetupFinishedListener>();
    private String asyncOperation;
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * @param context         the context that binds the store's service
     * @param base64PublicKey the app's public key from the store, Base64 of its X.509 encoding;
     *                        without a valid key no purchase is ever accepted
     */
    public BillingService(Context context, String base64PublicKey) {
        Context appContext = context.getApplicationContext();
        // The application context is used for binding, so the bind does not depend on the activity
        // that created the client. If it is null, the given context is used.
        this.context = appContext != null ? appContext : context;
        this.packageName = context.getPackageName();
        // The key is decoded once. If it is null, verifySignature refuses every purchase for the
        // client's whole life.
        this.publicKey = decodePublicKey(base64PublicKey);
    }

    public synchronized boolean isSetupDone() {
        return setupDone;
    }

    /**
     * Returns the store's billing service the client is bound to, or null before setup has
     * succeeded and after disposal.
     */
    public synchronized IInAppBillingService getMService() {
        return service;
    }

    /**
     * Binds the store's billing service and checks that in-app billing is supported. The
     * listener is told the outcome. If bindService fails, or the store gives no usable service,
     * setup fails. When setup is already done the listener is told of success at once; when a
     * bind is already under way the listener waits for its outcome.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        StoreConnection newConnection;
        synchronized (this) {
            // Disposed or already set up: no new bind. The listener is told the state right away,
            // outside the lock.
            if (!disposed && !setupDone) {
                if (listener != null) {
                    setupListeners.add(listener);
                }
                // A bind is already under way. This call only queues its listener for that bind's
                // outcome.
                if (connection != null) {
                    return;
                }
                newConnection = new StoreConnection();
                // Stored before bindService runs. storeConnected and setupFailed act only for the
                // connection stored here, so callbacks from an older bind are ignored.
                connection = newConnection;
            } else {
                newConnection = null;
            }
        }
        if (newConnection == null) {
            if (listener != null) {
                listener.onIabSetupFinished(isSetupDone()
                        ? new BillingResult(RESPONSE_OK, "Setup was already done.")
                        : new BillingResult(RESPONSE_SERVICE_UNAVAILABLE, "The billing client has been disposed."));
            }
            return;
        }

        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(STORE_PACKAGE);
        // setupFailed clears the connection and tells every queued listener. A later startSetup
        // then binds again.
        if (!context.bindService(intent, newConnection, Context.BIND_AUTO_CREATE)) {
            setupFailed(newConnection, RESPONSE_BILLING_UNAVAILABLE, "The billing service is not available on this device.");
        }
    }

    /**
     * Reads the items the user owns on a background thread; the listener is told the result on
     * the main thread. Purchases whose signature does not verify are left out.
     *
     * @throws IabAsyncInProgressException when another asynchronous operation is running
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        final IInAppBillingService store;
        synchronized (this) {
            // The busy check and the claim on asyncOperation happen under one lock, so two callers
            // can never both start.
            if (asyncOperation != null) {
                throw new IabAsyncInProgressException("Can't start the " + OP_INVENTORY_QUERY
                        + " because the " + asyncOperation + " is in progress.");
            }
            // The operation is claimed only when there is a service. A not-ready call leaves
            // asyncOperation null, so a later call can still start.
            store = setupDone && !disposed ? service : null;
            if (store != null) {
                asyncOperation = OP_INVENTORY_QUERY;
            }
        }
        if (store == null) {
            final BillingResult notReady = new BillingResult(RESPONSE_SERVICE_UNAVAILABLE, "Billing is not set up.");
            // Posted instead of called directly, so the listener always runs on the main thread
            // and only after this method has returned.
            mainHandler.post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onQueryInventoryFinished(notReady, null);
                    }
                }
            });
            return;
        }

        // The remote calls block, so they run on their own thread. That thread keeps the store it
        // captured here even if dispose clears service meanwhile.
        new Thread(new Runnable() {
            public void run() {
                InAppItems inventory = new InAppItems();
                BillingResult result;
                try {
                    int response = readOwnedPurchases(store, inventory);
                    result = new BillingResult(response, response == RESPONSE_OK
                            ? "Inventory query successful." : "Error reading the owned items.");
                } catch (RemoteException e) {
                    Log.w(TAG, "Remote exception while querying the inventory.", e);
                    result = new BillingResult(RESPONSE_ERROR, "Remote exception while querying the inventory.");
                } catch (RuntimeException e) {
                    Log.w(TAG, "The billing service failed while querying the inventory.", e);
                    result = new BillingResult(RESPONSE_ERROR, "The billing service failed while querying the inventory.");
                }
                final BillingResult finalResult = result;
                // Items read before a failure are dropped. On failure the listener gets null,
                // never a partial inventory.
                final InAppItems finalInventory = result.isSuccess() ? inventory : null;
                mainHandler.post(new Runnable() {
                    public void run() {
                        finishInventoryQuery(listener, finalResult, finalInventory);
                    }
                });
            }
        }, "BillingInventoryQuery").start();
    }

    /**
     * Starts the store's purchase screen for the sku. If the store will not sell it (for
     * instance the user cancels or already owns it), or billing is not set up, the listener is
     * told the failure at once. Otherwise the result arrives in the activity's
     * onActivityResult with the given request code and must be passed to handleActivityResult.
     *
     * @throws IabAsyncInProgressException when another asynchronous operation is running
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String developerPayload)
            throws IabAsyncInProgressException {
        IInAppBillingService store;
        synchronized (this) {
            if (asyncOperation != null) {
                throw new IabAsyncInProgressException("Can't start the " + OP_PURCHASE_FLOW
                        + " because the " + asyncOperation + " is in progress.");
            }
            // The store, request code and listener are taken under the same lock that claims the
            // operation. handleActivityResult reads them consistently.
            store = setupDone && !disposed ? service : null;
            if (store != null) {
                asyncOperation = OP_PURCHASE_FLOW;
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
            }
        }
        if (store == null) {
            // Unlike the inventory query, this failure is reported on the caller's thread before
            // the method returns.
            if (listener != null) {
                listener.onIabPurchaseFinished(new BillingResult(RESPONSE_SERVICE_UNAVAILABLE, "Billing is not set up."), null);
            }
            return;
        }

        Bundle buyIntentBundle;
        try {
            buyIntentBundle = store.getBuyIntent(API_VERSION, packageName, sku, ITEM_TYPE_INAPP, developerPayload);
        } catch (RemoteException e) {
            Log.w(TAG, "Remote exception while starting the purchase flow.", e);
            // endPurchaseFlow frees asyncOperation, so every early exit from here on lets a new
            // operation start.
            endPurchaseFlow(new BillingResult(RESPONSE_ERROR, "Remote exception while starting the purchase flow."), null);
            return;
        }
        // A missing RESPONSE_CODE counts as OK. A null bundle counts as RESPONSE_ERROR.
        int response = responseCodeOf(buyIntentBundle);
        if (response != RESPONSE_OK) {
            endPurchaseFlow(new BillingResult(response, "Unable to buy " + sku + "."), null);
            return;
        }
        // The typed getParcelable needs API 33, the app runs from API 21.
        @SuppressWarnings("deprecation")
        PendingIntent buyIntent = buyIntentBundle.getParcelable(KEY_BUY_INTENT);
        if (buyIntent == null) {
            endPurchaseFlow(new BillingResult(RESPONSE_ERROR, "The store gave no purchase intent."), null);
            return;
        }
        try {
            // The purchase screen's result comes back to this activity's onActivityResult with
            // requestCode.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.w(TAG, "Unable to send the purchase intent.", e);
            endPurchaseFlow(new BillingResult(RESPONSE_ERROR, "Unable to send the purchase intent."), null);
        }
    }

    /**
     * Handles the result of the purchase screen. Returns false when the result is not the one
     * of the running purchase flow (other request code, or no flow running), so the caller
     * handles it itself. Otherwise it tells the purchase listener the outcome and returns true.
     * A purchase is reported only when its signature verifies against the app's key.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener;
        synchronized (this) {
            // A result that does not belong to the running flow is neither consumed nor reported.
            if (!OP_PURCHASE_FLOW.equals(asyncOperation) || requestCode != purchaseRequestCode) {
                return false;
            }
            listener = purchaseListener;
        }

        BillingResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new BillingResult(RESPONSE_ERROR, "The purchase screen returned no data.");
        } else {
            // With no extras, responseCodeOf gets null and gives RESPONSE_ERROR. A RESULT_OK then
            // ends as a failed purchase.
            int response = responseCodeOf(data.getExtras());
            if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK) {
                String purchaseData = data.getStringExtra(KEY_PURCHASE_DATA);
                String signature = data.getStringExtra(KEY_DATA_SIGNATURE);
                if (purchaseData == null || signature == null) {
                    result = new BillingResult(RESPONSE_ERROR, "The purchase data or its signature is missing.");
                } else if (!verifySignature(purchaseData, signature)) {
                    Log.w(TAG, "Purchase refused, its signature does not verify: " + purchaseData);
                    result = new BillingResult(RESPONSE_ERROR, "The purchase signature does not verify.");
                } else {
                    try {
                        purchase = new Purchase(purchaseData, signature);
                        result = new BillingResult(RESPONSE_OK, "Purchase successful.");
                    } catch (JSONException e) {
                        Log.w(TAG, "Unreadable purchase data: " + purchaseData, e);
                        result = new BillingResult(RESPONSE_ERROR, "The purchase data can't be read.");
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                result = new BillingResult(response, "The purchase failed.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancel that carries no error code is reported as RESPONSE_USER_CANCELED.
                result = new BillingResult(response != RESPONSE_OK ? response : RESPONSE_USER_CANCELED,
                        "The purchase was cancelled.");
            } else {
                result = new BillingResult(RESPONSE_ERROR, "Unknown result code " + resultCode + " from the purchase screen.");
            }
        }
        // If dispose ran meanwhile, endPurchaseFlow finds no flow and reports nothing, though true
        // is still returned.
        endPurchaseFlow(result, purchase);
        return true;
    }

    /**
     * Releases the store's service. A running inventory query is allowed to finish and report
     * first; a purchase flow waiting for its activity result is dropped, as its result can no
     * longer arrive here. After disposal nothing is reported to setup listeners still waiting.
     */
    public void disposeWhenFinished() {
        synchronized (this) {
            if (disposed) {
                return;
            }
            // Disposal waits for the query. finishInventoryQuery disposes once the query's result
            // is back on the main thread.
            if (OP_INVENTORY_QUERY.equals(asyncOperation)) {
                disposeAfterQuery = true;
                return;
            }
        }
        // A purchase flow still waiting is dropped here. Its activity result then makes
        // handleActivityResult return false.
        dispose();
    }

    private void dispose() {
        ServiceConnection oldConnection;
        synchronized (this) {
            // Disposal is final. A later startSetup reports failure, and later operations find no
            // service.
            disposed = true;
            disposeAfterQuery = false;
            oldConnection = connection;
            connection = null;
            service = null;
            setupDone = false;
            setupListeners.clear();
            asyncOperation = null;
            purchaseListener = null;
        }
        // Unbinding happens outside the lock, after the state is cleared.
        unbind(oldConnection);
    }

    // Called on the main thread when the inventory query's thread has finished
    private void finishInventoryQuery(QueryInventoryFinishedListener listener, BillingResult result, InAppItems inventory) {
        boolean disposeNow;
        synchronized (this) {
            // Only the query's own claim is cleared.
            if (OP_INVENTORY_QUERY.equals(asyncOperation)) {
                asyncOperation = null;
            }
            disposeNow = disposeAfterQuery;
        }
        // Disposal happens before the listener runs. The listener still gets the inventory but
        // finds the client disposed.
        if (disposeNow) {
            dispose();
        }
        if (listener != null) {
            listener.onQueryInventoryFinished(result, inventory);
        }
    }

    private void endPurchaseFlow(BillingResult result, Purchase purchase) {
        OnIabPurchaseFinishedListener listener;
        synchronized (this) {
            // Each flow is reported at most once. A second end, or an end after dispose, does
            // nothing.
            if (!OP_PURCHASE_FLOW.equals(asyncOperation)) {
                return;
            }
            asyncOperation = null;
            listener = purchaseListener;
            purchaseListener = null;
        }
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
    }

    /**
     * Reads all owned in-app purchases, page by page, into the inventory. Returns the store's
     * response code; purchases whose signature does not verify are left out.
     */
    private int readOwnedPurchases(IInAppBillingService store, InAppItems inventory) throws RemoteException {
        String continuationToken = null;
        // The first page is asked for with a null token. Reading stops when the store returns no
        // token or an empty one.
        do {
            Bundle owned = store.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continuationToken);
            int response = responseCodeOf(owned);
            if (response != RESPONSE_OK) {
                return response;
            }
            ArrayList<String> dataList = owned.getStringArrayList(KEY_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(KEY_SIGNATURE_LIST);
            // Data and signatures are paired by index. Lists that are missing or of different
            // lengths fail the whole query.
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                Log.w(TAG, "The store's list of owned items is incomplete.");
                return RESPONSE_ERROR;
            }
            for (int i = 0; i < dataList.size(); i++) {
                String purchaseData = dataList.get(i);
                String signature = signatureList.get(i);
                if (!verifySignature(purchaseData, signature)) {
                    Log.w(TAG, "Owned purchase refused, its signature does not verify: " + purchaseData);
                    // A refused purchase is only left out. The query still ends with RESPONSE_OK.
                    continue;
                }
                try {
                    inventory.addPurchase(new Purchase(purchaseData, signature));
                } catch (JSONException e) {
                    Log.w(TAG, "Unreadable owned purchase left out: " + purchaseData, e);
                }
            }
            continuationToken = owned.getString(KEY_CONTINUATION_TOKEN);
        } while (continuationToken != null && continuationToken.length() > 0);
        return RESPONSE_OK;
    }

    /**
     * Checks the store's signature of the purchase data against the app's public key.
     */
    private boolean verifySignature(String purchaseData, String base64Signature) {
        // A missing key, missing data or empty signature never verifies.
        if (publicKey == null || purchaseData == null || base64Signature == null || base64Signature.length() == 0) {
            return false;
        }
        try {
            byte[] signatureBytes = Base64.decode(base64Signature, Base64.DEFAULT);
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            // The signature covers the purchase JSON string exactly as the store sent it, checked
            // here as UTF-8 bytes.
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(signatureBytes);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "The purchase signature is not Base64.");
            return false;
        } catch (GeneralSecurityException e) {
            Log.w(TAG, "The purchase signature can't be checked.", e);
            return false;
        }
    }

    private static PublicKey decodePublicKey(String base64PublicKey) {
        if (base64PublicKey == null || base64PublicKey.length() == 0) {
            Log.w(TAG, "No public key given, no purchase will be accepted.");
            return null;
        }
        try {
            byte[] encoded = Base64.decode(base64PublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(encoded));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "The public key is not Base64, no purchase will be accepted.");
            return null;
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "The public key is not a valid RSA key, no purchase will be accepted.", e);
            return null;
        }
    }

    /**
     * Returns the RESPONSE_CODE of one of the store's answers. The store leaves the code out
     * when all went well.
     */
    @SuppressWarnings("deprecation")
    private static int responseCodeOf(Bundle answer) {
        if (answer == null) {
            return RESPONSE_ERROR;
        }
        // The untyped get is used so a value of the wrong type is caught instead of being read as
        // 0.
        Object code = answer.get(KEY_RESPONSE_CODE);
        if (code == null) {
            // The store leaves out RESPONSE_CODE on success.
            return RESPONSE_OK;
        }
        if (code instanceof Integer) {
            return (Integer) code;
        }
        // Any type but Integer, Long included, is treated as an error.
        Log.e(TAG, "Unexpected type of the response code: " + code.getClass().getName());
        return RESPONSE_ERROR;
    }

    private void unbind(ServiceConnection oldConnection) {
        if (oldConnection == null) {
            return;
        }
        try {
            context.unbindService(oldConnection);
        } catch (IllegalArgumentException e) {
            // The connection was never registered, which happens when bindService failed.
        }
    }

    // Called on the main thread when the store's service has connected
    private void storeConnected(ServiceConnection from, IBinder binder) {
        synchronized (this) {
            // Callbacks from an older connection, or arriving after disposal, are ignored.
            if (from != connection || disposed) {
                return;
            }
        }
        // A null binder gives a null interface, and setup fails.
        IInAppBillingService store = IInAppBillingService.Stub.asInterface(binder);
        if (store == null) {
            setupFailed(from, RESPONSE_BILLING_UNAVAILABLE, "No billing service answered.");
            return;
        }
        int response;
        try {
            response = store.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
        } catch (RemoteException e) {
            Log.w(TAG, "Remote exception while setting up billing.", e);
            setupFailed(from, RESPONSE_ERROR, "Remote exception while setting up billing.");
            return;
        }
        if (response != RESPONSE_OK) {
            setupFailed(from, response, "In-app billing is not supported.");
            return;
        }

        List<OnIabSetupFinishedListener> listeners;
        synchronized (this) {
            // The lock was released during the remote call, so dispose or a failed setup may have
            // happened. The state is checked again before it is stored.
            if (from != connection || disposed) {
                return;
            }
            service = store;
            setupDone = true;
            // The listeners are copied and called outside the lock, so a listener may call back
            // into the client.
            listeners = new ArrayList<OnIabSetupFinishedListener>(setupListeners);
            setupListeners.clear();
        }
        BillingResult result = new BillingResult(RESPONSE_OK, "Setup successful.");
        for (OnIabSetupFinishedListener listener : listeners) {
            listener.onIabSetupFinished(result);
        }
    }

    // Called when the store's service has gone away; the system binds it again when it restarts,
    // and setup then runs its check again.
    private synchronized void storeDisconnected(ServiceConnection from) {
        // The connection is kept. When the system binds the service again, storeConnected accepts
        // it and runs the check again.
        if (from == connection) {
            service = null;
            setupDone = false;
        }
    }

    private void setupFailed(ServiceConnection from, int response, String message) {
        List<OnIabSetupFinishedListener> listeners;
        synchronized (this) {
            if (from != connection) {
                return;
            }
            // Clearing the connection lets the next startSetup bind again. A failure from an older
            // connection does nothing here.
            connection = null;
            service = null;
            setupDone = false;
            listeners = new ArrayList<OnIabSetupFinishedListener>(setupListeners);
            setupListeners.clear();
        }
        unbind(from);
        Log.w(TAG, "Billing setup failed: " + message);
        BillingResult result = new BillingResult(response, message);
        for (OnIabSetupFinishedListener listener : listeners) {
            listener.onIabSetupFinished(result);
        }
    }

    private class StoreConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            storeConnected(this, binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            storeDisconnected(this);
        }
    }
}
