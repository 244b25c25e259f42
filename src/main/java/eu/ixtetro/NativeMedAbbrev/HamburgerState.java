package eu.ixtetro.NativeMedAbbrev;

/**
 * Whether the navigation drawer was open when the screen state was saved.
 */
public enum HamburgerState {
    OPEN, CLOSE
}
