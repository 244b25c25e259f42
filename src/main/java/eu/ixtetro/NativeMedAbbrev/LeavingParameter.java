package eu.ixtetro.NativeMedAbbrev;

/**
 * Whether the user was leaving the app (EXIT) or only the screen changed (NO_EXIT) when the
 * screen state was saved; EXIT counts as a new app start on the next resume.
 */
public enum LeavingParameter {
    /**
     * Renaming a constant changes its name() and valueOf() string; reordering the constants
     * changes ordinal().
     */
    EXIT, NO_EXIT
}
