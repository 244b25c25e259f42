/*
 * Callback interface through which a request to ask users, carrying one info string, is passed on.
 */
package eu.ixtetro.AskUsers;

public interface IAuOut
{
    void onAskUsersRequest(final String sInfo);
}
