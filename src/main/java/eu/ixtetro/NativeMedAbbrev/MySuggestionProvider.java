package eu.ixtetro.NativeMedAbbrev;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent search queries for the system search UI. It registers the authority of the
 * Polish app's subclass, MySuggestionProviderPL: a constructor cannot read the static field of
 * the subclass being built, so AUTHORITY repeats its value here.
 */
public class MySuggestionProvider extends SearchRecentSuggestionsProvider {

    /** Must equal MySuggestionProviderPL.AUTHORITY, the authority in the manifest. */
    public static final String AUTHORITY = "pl.net.ixtetro.NativeMedAbbrev.MySuggestionProviderPL";
    /**
     * Only the query line is stored, no second line. The mode given to SearchRecentSuggestions
     * when saving must be the same.
     */
    public static final int MODE = DATABASE_MODE_QUERIES;

    public MySuggestionProvider() {
        // setupSuggestions has to run in the constructor, before the provider gets any query.
        setupSuggestions(AUTHORITY, MODE);
    }
}
