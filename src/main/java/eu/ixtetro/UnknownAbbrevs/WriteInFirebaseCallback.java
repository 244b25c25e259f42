/*
 * Reports the outcome of a remote write through writeSuccess or writeFail with a reason string.
 * Three reason values are declared here, two of them copied from UnknownAbbrevsConsts.
 */
package eu.ixtetro.UnknownAbbrevs;

public interface WriteInFirebaseCallback
{
    String WRITE_FORBIDDEN = UnknownAbbrevsConsts.WRITE_FORBIDDEN;

    String INTERNET_CONNECTION_ERROR = UnknownAbbrevsConsts.INTERNET_CONNECTION_ERROR;

    String UNKNOWN_ERROR = "unknownErr";

    void writeSuccess();

    void writeFail(String reason);
}
