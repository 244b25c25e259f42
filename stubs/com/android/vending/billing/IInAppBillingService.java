// Stand-in for the Play store's billing service interface (IInAppBillingService, API version 3),
// for builds and tests here. It declares the calls the app's billing client makes. Its Stub works
// in-process only: asInterface finds the service through queryLocalInterface, there is no
// parcelling across processes.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /**
     * Returns 0 when the store supports the item type ("inapp" or "subs") for that API version.
     */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * skusBundle holds the skus under "ITEM_ID_LIST". The answer holds RESPONSE_CODE and, on
     * success, one details JSON per known sku under "DETAILS_LIST".
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /**
     * The answer holds RESPONSE_CODE and, on success, the PendingIntent of the purchase screen
     * under "BUY_INTENT".
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /**
     * The answer holds RESPONSE_CODE and the owned items: "INAPP_PURCHASE_DATA_LIST" (purchase
     * JSON), "INAPP_DATA_SIGNATURE_LIST" (their signatures) and "INAPP_CONTINUATION_TOKEN" when
     * more pages follow.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /**
     * Returns 0 when the purchase with that token was consumed.
     */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /**
     * Base of a service implementation, and the way from a binder to the interface.
     */
    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the service behind the binder, or null when the binder is null or is not an
         * in-process billing service.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            // A binder from another process gives null here; an AIDL-generated Stub would wrap it
            // in a proxy.
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
