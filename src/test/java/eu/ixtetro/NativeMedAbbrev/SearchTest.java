/*
 * Runs the dictionary search against the Polish database opened before each test: MyLoader builds
 * the result list for a query and a mode option, and the suggestion provider is queried through
 * the content resolver. A helper reduces loader results to their abbreviation strings, so whole
 * result lists can be compared in order. Highlight ranges are checked as (start, end) pairs into
 * either the abbreviation or the explanation, with the end exclusive.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import eu.ixtetro.ListItem.AbbrevItem;
import eu.ixtetro.ListItem.BaseItem;
import eu.ixtetro.LocalDB.MyLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Searching the dictionary: the loader behind the list in both search modes, and the search
 * suggestion provider.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void openDictionary() {
        // Every test reads through this static adapter, so it is set up for "pl" and opened before
        // each test rather than inside individual tests.
        DatabaseAdapterStat.Init(context, "pl");
        DatabaseAdapterStat.Instance().Open();
    }

    private List<BaseItem> search(String query, String option) {
        // The one-element option array picks the mode, "abbrevs" or "abbrevs_and_explanations";
        // calling loadInBackground directly returns the list on the test thread with no
        // LoaderManager involved.
        return new MyLoader(context, query, new String[]{option}).loadInBackground();
    }

    private static List<String> abbrevs(List<BaseItem> items) {
        List<String> abbrevs = new ArrayList<>();
        // Every result is cast to AbbrevItem, so a result of another BaseItem type fails the test
        // with a ClassCastException.
        for (BaseItem item : items)
            abbrevs.add(((AbbrevItem) item).getAbbrev());
        return abbrevs;
    }

    @Test
    public void abbreviationModeMatchesAbbreviationsOnlyWithTheirRanges() {
        List<BaseItem> found = search("eg", "abbrevs");

        assertEquals(List.of("EEG"), abbrevs(found));
        AbbrevItem eeg = (AbbrevItem) found.get(0);
        // "eg" sits at index 1 of "EEG", so the range is (1, 1 + 2) = (1, 3), with an exclusive
        // end.
        assertEquals(List.of(Pair.create(1, 3)), eeg.abbrevHighlighList);
        assertTrue(eeg.defHighlighList.isEmpty());
    }

    @Test
    public void explanationModeAlsoMatchesExplanations() {
        List<BaseItem> found = search("serca", "abbrevs_and_explanations");

        assertEquals(List.of("ChNS", "EKG", "HR"), abbrevs(found));
        AbbrevItem chns = (AbbrevItem) found.get(0);
        assertTrue(chns.abbrevHighlighList.isEmpty());
        // The expected range is taken from the first "serca" in the explanation, giving (start,
        // start + 5) for the five-letter query.
        int start = chns.getExplanation().indexOf("serca");
        assertEquals(List.of(Pair.create(start, start + 5)), chns.defHighlighList);
        // The same query in abbreviation-only mode finds nothing, which shows the three hits above
        // came from explanations alone.
        assertTrue(search("serca", "abbrevs").isEmpty());
    }

    @Test
    public void polishLettersAndCaseDoNotMatterAndAnEmptyQueryListsAll() {
        assertEquals(List.of("ŁZS"), abbrevs(search("lzs", "abbrevs")));
        assertEquals(List.of("NZK"), abbrevs(search("NAGŁE", "abbrevs_and_explanations")));

        // The raw count of ICD rows with NODE_TYPE 21 is the expected result size when the query
        // is a single space.
        Cursor all = DatabaseAdapterStat.getDbHelper().select("SELECT * FROM ICD WHERE NODE_TYPE = 21");
        assertEquals(all.getCount(), search(" ", "abbrevs").size());
        all.close();
    }

    @Test
    public void dictionaryProviderSuggestsEntriesForATypedPrefix() {
        // The URI is the provider authority, then SearchManager's suggestion path, then the typed
        // prefix "h"; results come back as rows whose SUGGEST_COLUMN_TEXT_1 is read in cursor
        // order.
        Uri uri = Uri.parse("content://pl.net.ixtetro.NativeMedAbbrev.DBSearchProviderPL/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "/h");
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

        List<String> suggestions = new ArrayList<>();
        while (cursor.moveToNext())
            suggestions.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        cursor.close();
        assertEquals(List.of("HbA1c", "HGB", "HIV", "HR"), suggestions);
    }
}
