/*
 * Callback interface through which a request to add a pair of two strings is passed on.
 */
package eu.ixtetro.AddOwnPair;

public interface IAopOut
{
    void onPairAddRequest(final String sFirst, final String sSecond);
}
