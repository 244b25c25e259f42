package eu.ixtetro.NativeMedAbbrev;

/**
 * Whether the search field showed its cursor when the screen state was saved.
 */
public enum CursorVisibility {
    /**
     * Renaming a constant changes its name() and valueOf() string; reordering the constants
     * changes ordinal().
     */
    VISIBLE, INVISIBLE
}
