package eu.ixtetro.BillingTools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's broadcast that the user's purchases have changed (action
 * "com.android.vending.billing.PURCHASES_UPDATED") and tells its listener, which then usually
 * queries the inventory again. The owner registers it for that action.
 */
public class BillingReceiver extends BroadcastReceiver {

    /**
     * Told about every broadcast the receiver gets.
     */
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener listener;

    public BillingReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null listener every broadcast is ignored.
        if (listener != null) {
            // The intent is not read. Every broadcast this receiver gets is reported the same way.
            listener.receivedBroadcast();
        }
    }
}
