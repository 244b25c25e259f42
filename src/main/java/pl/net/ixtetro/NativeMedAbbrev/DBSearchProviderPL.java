/*
 * Gives the inherited search content provider an authority string qualified by this package.
 */
package pl.net.ixtetro.NativeMedAbbrev;

import eu.ixtetro.NativeMedAbbrev.DBSearchProvider;

public class DBSearchProviderPL extends DBSearchProvider {

    public static final String AUTHORITY = "pl.net.ixtetro.NativeMedAbbrev.DBSearchProviderPL";

}
