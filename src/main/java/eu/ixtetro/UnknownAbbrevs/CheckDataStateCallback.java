package eu.ixtetro.UnknownAbbrevs;

/**
 * Result of FirebaseDBHelper.checkDataStateWithHttp; exactly one method is called.
 */
public interface CheckDataStateCallback {
    /**
     * The DataCheck write was accepted, so the checked data is still valid.
     */
    void writeSuccess();

    /**
     * The security rules refused the DataCheck write, so the checked data is no longer valid.
     */
    void onPermissionDenied();

    /**
     * No connection, or another error, even after the retries.
     */
    void onConnectionProblem();
}
