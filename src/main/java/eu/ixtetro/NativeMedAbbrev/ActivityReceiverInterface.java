package eu.ixtetro.NativeMedAbbrev;

import android.content.Intent;

/**
 * Implemented by the activities that get broadcasts through BBAReceiver or AWVReceiver. The
 * intent's "MethodName" extra says what to do.
 */
public interface ActivityReceiverInterface {

    /**
     * Gets the intent exactly as it was broadcast.
     */
    void onReceivedBroadcast(Intent intent);
}
