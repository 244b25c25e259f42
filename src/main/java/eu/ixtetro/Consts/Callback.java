package eu.ixtetro.Consts;

/**
 * Hands one value back to the caller, e.g. the Firebase key of a stored pair.
 */
public interface Callback<T> {
    /**
     * The caller that takes this callback decides when, and on which thread, it runs.
     */
    void call(T value);
}
