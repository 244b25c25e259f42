/*
 * Subclasses the shared suggestion provider only to declare this package's authority constant.
 */
package pl.net.ixtetro.NativeMedAbbrev;

import eu.ixtetro.NativeMedAbbrev.MySuggestionProvider;

public class MySuggestionProviderPL extends MySuggestionProvider {

	public static final String AUTHORITY = "pl.net.ixtetro.NativeMedAbbrev.MySuggestionProviderPL";

}
