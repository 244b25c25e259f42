package eu.ixtetro.NativeMedAbbrev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Runtime receiver for the "eu.ixtetro.NativeMedAbbrev.BBAReceiver" action. The list adapter, the
 * drawer toggle, the dialogs and DatabaseAdapter send this action to BaseBrowserActivity. Each
 * intent is passed unchanged to the interface set with setReceiverInterface, which reads its
 * "MethodName" extra. Without an interface the intent is dropped.
 */
public class BBAReceiver extends BroadcastReceiver {

    private ActivityReceiverInterface receiverInterface = null;

    public BBAReceiver() {
    }

    /**
     * Sets the activity that gets the broadcasts. The activities pass null before unregistering,
     * so a late broadcast does not reach a paused activity.
     */
    public void setReceiverInterface(ActivityReceiverInterface receiverInterface) {
        // A null here makes onReceive drop every intent.
        this.receiverInterface = receiverInterface;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The field is read once into a local, so setting it to null between the check and the
        // call cannot cause a NullPointerException.
        ActivityReceiverInterface target = receiverInterface;
        if (target != null) {
            target.onReceivedBroadcast(intent);
        }
    }
}
