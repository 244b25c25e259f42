package eu.ixtetro.FirebaseUtils;

/**
 * Result of ReleaseBusyFlag.execute, called once on the thread that delivers Firebase results
 * (the main thread).
 */
public interface BusyFlagReleaseCallback {
    /**
     * @param isSuccess true if this user held the flag and it was deleted; false if the flag was
     *                  free, held by another user, or could not be read or deleted.
     */
    void busyFlagReleaseFinished(boolean isSuccess);
}
