package eu.ixtetro.NativeMedAbbrev;

/**
 * Network state callbacks that InternetConnectionLostReceiver sends to its observers. Both are
 * called on the main thread, and only when the state changes.
 */
public interface NativeMedAbbrevInterface {

    /**
     * Called after Storage.internetConnectionStatus already holds the new status.
     */
    void onConnectedToInternet();

    /**
     * Called after Storage.internetConnectionStatus already holds the new status.
     */
    void onInternetConnectionLost();
}
