package eu.ixtetro.NativeMedAbbrev;

/**
 * Whether the result list can be used (LAYOUT_ACTIVE) or is being reloaded by the loader
 * (LAYOUT_LOCKED).
 */
public enum LayoutState {
    /**
     * Renaming a constant changes its name() and valueOf() string; reordering the constants
     * changes ordinal().
     */
    LAYOUT_ACTIVE, LAYOUT_LOCKED
}
