package eu.ixtetro.NativeMedAbbrev;

/**
 * One-shot observer of the list search. BaseBrowserActivity keeps these in
 * searchAsyncTaskObservers and calls onSearchFinished once the loader has delivered its results.
 */
public interface SearchAsyncTaskCallback {

    /**
     * No arguments: the call only signals that the search has finished.
     */
    void onSearchFinished();
}
