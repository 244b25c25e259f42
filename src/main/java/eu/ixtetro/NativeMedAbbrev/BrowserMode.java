package eu.ixtetro.NativeMedAbbrev;

/**
 * The kind of list the browser shows: the normal one, the favourites or search results.
 */
public enum BrowserMode {
    /**
     * Renaming a constant changes its name() and valueOf() string; reordering the constants
     * changes ordinal().
     */
    bmNormal, bmFavourite, bmSearch
}
