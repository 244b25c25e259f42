package eu.ixtetro.SnackbarHandling;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import eu.ixtetro.NativeMedAbbrev.Storage;
import eu.ixtetro.NativeMedAbbrev.StorageEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps snackbars until a screen has shown them. Orders come in the int extra "ServiceOrderKey":
 * <ul>
 * <li>2: a screen has resumed; every queued snackbar is broadcast to the screens that are
 * running.</li>
 * <li>3: a screen has shown the CustomSnackbar in the extra "CustSnackEx"; it leaves the
 * queue.</li>
 * </ul>
 * A snackbar goes out as a broadcast with "MethodName"="ShowSnack" and the Parcelable extra
 * "CustomSnackbar", to the BBAReceiver action while BaseBrowserActivity runs and to the
 * AWVReceiver action while AdWebViewer runs.
 */
public class SnackService extends Service {

    private static final String TAG = "SnackService";

    private static final String ORDER_KEY = "ServiceOrderKey";
    private static final int ORDER_SHOW_PENDING = 2;
    private static final int ORDER_SNACKBAR_SHOWN = 3;

    private static final String BBA_RECEIVER_ACTION = "eu.ixtetro.NativeMedAbbrev.BBAReceiver";
    private static final String AWV_RECEIVER_ACTION = "eu.ixtetro.NativeMedAbbrev.AWVReceiver";

    /**
     * Static, so the queue outlives this service, which stops after every order. It is only
     * touched from onStartCommand, i.e. on the main thread.
     */
    private static final List<CustomSnackbar> pendingSnackbars = new ArrayList<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Read before the switch, but only order 3 uses it, and it may be null.
            CustomSnackbar snackbar = intent.getParcelableExtra("CustSnackEx");
            switch (intent.getIntExtra(ORDER_KEY, 0)) {
                case ORDER_SHOW_PENDING:
                    // Sending leaves the queue unchanged. A snackbar is only removed once a screen
                    // reports it with order 3, so each resume until then sends it again.
                    for (CustomSnackbar pending : pendingSnackbars) {
                        sendToRunningScreens(pending);
                    }
                    break;
                case ORDER_SNACKBAR_SHOWN:
                    if (snackbar != null) {
                        // Removes the first entry equal by value (CustomSnackbar.equals). A
                        // snackbar that is not queued changes nothing.
                        pendingSnackbars.remove(snackbar);
                    }
                    break;
                default:
                    Log.d(TAG, "Unknown order: " + intent.getIntExtra(ORDER_KEY, 0));
                    break;
            }
        }

        // stopSelf(startId) stops only when no newer start is pending, so orders that arrive in
        // quick succession are each handled.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Broadcasts the snackbar to each screen whose status in Storage is ACTIVITY_RUNNING. With no
     * screen running nothing is sent, and the snackbar waits for the next resume.
     */
    private void sendToRunningScreens(CustomSnackbar snackbar) {
        boolean browserRunning;
        boolean webViewerRunning;
        // Each status is read under its own guard, and both locks are released before
        // broadcasting.
        synchronized (Storage.getInstance().BaseBrowserActivityStatusGuard) {
            browserRunning = Storage.getInstance().baseBrowserActivityStatus == StorageEnum.ACTIVITY_RUNNING;
        }
        synchronized (Storage.getInstance().AdWebViewerActivityStatusGuard) {
            webViewerRunning = Storage.getInstance().adWebViewerActivityStatus == StorageEnum.ACTIVITY_RUNNING;
        }

        // Both screens may run at once; then each gets its own broadcast.
        if (browserRunning) {
            sendShowSnack(BBA_RECEIVER_ACTION, snackbar);
        }
        if (webViewerRunning) {
            sendShowSnack(AWV_RECEIVER_ACTION, snackbar);
        }
    }

    private void sendShowSnack(String action, CustomSnackbar snackbar) {
        Intent broadcastIntent = new Intent(action);
        // setPackage limits delivery to receivers in this app.
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra("MethodName", "ShowSnack");
        broadcastIntent.putExtra("CustomSnackbar", snackbar);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
