package eu.ixtetro.UnknownAbbrevs;

/**
 * Result of FirebaseDBHelper.getCurrentTimestampWithHttp.
 */
public interface GetCurrentTimestampCallback {
    /**
     * @param timestamp the server time in milliseconds as a decimal string, or
     *                  UnknownAbbrevsConsts.ERROR when it could not be fetched
     */
    void onTimestampReceived(String timestamp);
}
