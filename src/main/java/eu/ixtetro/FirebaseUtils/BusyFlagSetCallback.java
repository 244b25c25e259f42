package eu.ixtetro.FirebaseUtils;

/**
 * Result of SetBusyFlag.execute. Exactly one of the two methods is called, on the thread that
 * delivers Firebase results (the main thread).
 */
public interface BusyFlagSetCallback {
    /**
     * The BusyFlag node now names this user as the writer.
     */
    void busyFlagSetSuccess();

    /**
     * Another user still held the flag after every attempt, or the flag could not be read or
     * written. Nothing was changed, so there is nothing to release.
     */
    void busyFlagSetFail();
}
