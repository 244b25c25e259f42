package eu.ixtetro.NativeMedAbbrev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runtime receiver for android.net.conn.CONNECTIVITY_CHANGE. It keeps
 * Storage.internetConnectionStatus up to date. Observers are told when the connection goes from
 * connected to lost, or from lost to connected. A broadcast that leaves the state as it was is
 * ignored.
 */
public class InternetConnectionLostReceiver extends BroadcastReceiver {

    /**
     * Observers by name, so adding the same name again replaces the old observer.
     */
    private final Map<String, NativeMedAbbrevInterface> observers = new LinkedHashMap<>();

    public InternetConnectionLostReceiver() {
    }

    /**
     * A LinkedHashMap keeps the first position of a name when its observer is replaced, so
     * observers are called in the order the names were first added.
     */
    public void addObserver(String name, NativeMedAbbrevInterface observer) {
        observers.put(name, observer);
    }

    /**
     * Uses the same test as BaseBrowserActivity.checkInternetConnection, which also writes
     * Storage.internetConnectionStatus. When the previous status is still unknown, the receiver
     * only records the new status. This covers the broadcast that comes right after
     * registration, before the activity has set up its views.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as not connected.
        NetworkInfo activeNetwork = (connMgr != null) ? connMgr.getActiveNetworkInfo() : null;
        // A network that is still connecting already counts as connected.
        boolean isConnected = (activeNetwork != null) && activeNetwork.isConnectedOrConnecting();

        StorageEnum newStatus = isConnected ? StorageEnum.CONNECTED_TO_INTERNET : StorageEnum.NOT_CONNECTED_TO_INTERNET;
        StorageEnum oldStatus = Storage.getInstance().internetConnectionStatus;
        if (newStatus == oldStatus) {
            return;
        }
        Storage.getInstance().internetConnectionStatus = newStatus;

        // A copy is iterated, so an observer may add another observer from its callback.
        List<NativeMedAbbrevInterface> toNotify = new ArrayList<>(observers.values());
        // An unknown old status matches neither branch, so the first broadcast only records the
        // status.
        if (oldStatus == StorageEnum.CONNECTED_TO_INTERNET && !isConnected) {
            for (NativeMedAbbrevInterface observer : toNotify) {
                observer.onInternetConnectionLost();
            }
        } else if (oldStatus == StorageEnum.NOT_CONNECTED_TO_INTERNET && isConnected) {
            for (NativeMedAbbrevInterface observer : toNotify) {
                observer.onConnectedToInternet();
            }
        }
    }
}
