package eu.ixtetro.LocalDB;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import eu.ixtetro.ListItem.AbbrevItem;
import eu.ixtetro.ListItem.BaseItem;
import eu.ixtetro.NativeMedAbbrev.DatabaseAdapterStat;
import eu.ixtetro.NativeMedAbbrev.LangUtils;

/**
 * Loads the dictionary entries that match a search query, with the matched ranges filled in for
 * highlighting. The query is matched anywhere in the abbreviation, or also in the explanation,
 * ignoring case and Polish letters; an empty query lists every entry. Entries come ordered by
 * abbreviation.
 */
public class MyLoader extends AsyncTaskLoader<List<BaseItem>> {

    /** The options[0] value that searches the abbreviations only. */
    public static final String SEARCH_ABBREVS = "abbrevs";

    /** Every dictionary entry; NODE_NAME is "abbreviation|explanation" and URL may be NULL. */
    static final String SELECT_ENTRIES = "SELECT NODE_NAME, URL FROM ICD WHERE NODE_TYPE = 21";

    private final String query;
    private final boolean searchExplanations;
    private List<BaseItem> result;

    /**
     * options[0] SEARCH_ABBREVS searches the abbreviations only; null, a missing option or any
     * other value searches the explanations too. Leading and trailing spaces of the query are
     * ignored, so a query of spaces lists everything.
     */
    public MyLoader(Context context, String query, String[] options) {
        super(context);
        // Null and blank queries both become "", which lists every entry.
        this.query = query == null ? "" : query.trim();
        String option = (options != null && options.length > 0) ? options[0] : null;
        // The constant is the receiver of equals, so a null option is allowed and means searching
        // explanations too.
        searchExplanations = !SEARCH_ABBREVS.equals(option);
    }

    @Override
    public List<BaseItem> loadInBackground() {
        // The needle is folded the same way as each entry, so ranges found in folded text are also
        // valid indexes into the original text.
        String needle = fold(query);
        List<BaseItem> found = new ArrayList<>();
        for (AbbrevItem entry : readEntries()) {
            // On cancellation the loop stops and the partial list is returned.
            if (isLoadInBackgroundCanceled())
                break;
            // An empty needle lists every entry and sets no ranges on it.
            if (needle.isEmpty()) {
                found.add(entry);
                continue;
            }
            List<Pair<Integer, Integer>> abbrevRanges = findRanges(fold(entry.getAbbrev()), needle);
            List<Pair<Integer, Integer>> defRanges = searchExplanations
                    ? findRanges(fold(entry.getExplanation()), needle)
                    : new ArrayList<Pair<Integer, Integer>>();
            // An entry is kept only when it matched in at least one of the two texts.
            if (!abbrevRanges.isEmpty() || !defRanges.isEmpty()) {
                entry.abbrevHighlighList = abbrevRanges;
                entry.defHighlighList = defRanges;
                found.add(entry);
            }
        }
        return found;
    }

    @Override
    public void deliverResult(List<BaseItem> data) {
        // A result that arrives after reset is dropped and not cached.
        if (isReset())
            return;
        // Cached, so onStartLoading can deliver it again without a new load.
        result = data;
        // While stopped, the result is kept but not delivered.
        if (isStarted())
            super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        // A cached result is shown at once; a reload then follows only if content changed or
        // nothing was cached.
        if (result != null)
            deliverResult(result);
        if (takeContentChanged() || result == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        // Cancels a running load; loadInBackground sees it through isLoadInBackgroundCanceled.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // Cleared last, so the next start always loads again.
        result = null;
    }

    /**
     * Reads every entry of the opened dictionary, ordered by abbreviation: case and Polish letters
     * ignored first, then case-insensitively, then by explanation. Returns an empty list when the
     * database has not been initialised or opened.
     */
    public static List<AbbrevItem> readEntries() {
        List<AbbrevItem> entries = new ArrayList<>();
        // The lock keeps Init from replacing the adapter while the cursor is read.
        synchronized (DatabaseAdapterStat.DatabaseAdapterGuard) {
            if (DatabaseAdapterStat.Instance() == null)
                return entries;
            Cursor cursor = DatabaseAdapterStat.getDbHelper().select(SELECT_ENTRIES);
            if (cursor == null)
                return entries;
            try {
                while (cursor.moveToNext()) {
                    // A NULL NODE_NAME is read as "", which gives an entry with an empty
                    // abbreviation.
                    String nodeName = cursor.isNull(0) ? "" : cursor.getString(0);
                    String url = cursor.isNull(1) ? null : cursor.getString(1);
                    // Splits at the first '|': "ABC|x|y" gives abbreviation "ABC" and explanation
                    // "x|y"; with no '|', the whole name is the abbreviation and the explanation
                    // is "".
                    int separator = nodeName.indexOf('|');
                    if (separator < 0)
                        entries.add(new AbbrevItem(nodeName, "", url));
                    else
                        entries.add(new AbbrevItem(nodeName.substring(0, separator), nodeName.substring(separator + 1), url));
                }
            } finally {
                cursor.close();
            }
        }
        // Sorting is done after the lock is released, on the local list only.
        Collections.sort(entries, new Comparator<AbbrevItem>() {
            @Override
            public int compare(AbbrevItem a, AbbrevItem b) {
                // Folding puts Polish letters among their base letters: "ąb" folds to "ab" and
                // comes before "ac", where a plain compare would put 'ą' after every ASCII letter.
                int order = fold(a.getAbbrev()).compareTo(fold(b.getAbbrev()));
                if (order == 0)
                    order = String.CASE_INSENSITIVE_ORDER.compare(a.getAbbrev(), b.getAbbrev());
                if (order == 0)
                    order = String.CASE_INSENSITIVE_ORDER.compare(a.getExplanation(), b.getExplanation());
                return order;
            }
        });
        return entries;
    }

    /**
     * Lower-cases the text and turns Polish letters into their Latin base letters, one character
     * for one, so an index into the result is also an index into the original text. Null gives "".
     */
    public static String fold(String text) {
        if (text == null)
            return "";
        // Character.toLowerCase works one char at a time and does not depend on the locale.
        // String.toLowerCase could change the length, for example with 'İ', which would break the
        // index match with the original.
        String latin = LangUtils.localCharsToLatin(text);
        StringBuilder folded = new StringBuilder(latin.length());
        for (int i = 0; i < latin.length(); i++)
            folded.append(Character.toLowerCase(latin.charAt(i)));
        return folded.toString();
    }

    /**
     * Returns the (start, end exclusive) ranges of the non-overlapping occurrences of needle in
     * text, from left to right. Both are expected to be folded already.
     */
    static List<Pair<Integer, Integer>> findRanges(String text, String needle) {
        List<Pair<Integer, Integer>> ranges = new ArrayList<>();
        // Without this, indexOf("") would return the same index on every pass and the loop would
        // never end.
        if (needle.isEmpty())
            return ranges;
        int from = text.indexOf(needle);
        while (from >= 0) {
            ranges.add(Pair.create(from, from + needle.length()));
            // The search goes on after the end of the match, so the ranges never overlap: "aaaa"
            // with "aa" gives (0,2) and (2,4).
            from = text.indexOf(needle, from + needle.length());
        }
        return ranges;
    }
}
