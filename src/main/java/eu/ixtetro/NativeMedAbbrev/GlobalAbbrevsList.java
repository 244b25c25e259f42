package eu.ixtetro.NativeMedAbbrev;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eu.ixtetro.ListItem.AbbrevItem;
import eu.ixtetro.ListItem.BaseItem;

/**
 * Process-wide holder of the numbered lists of shown items; list 1 is the one the browser shows.
 * The lists are not synchronized themselves: callers hold ShownListGuard while they use them.
 */
public class GlobalAbbrevsList {

    /**
     * Created when the class loads, so getInstance needs no lock.
     */
    private static final GlobalAbbrevsList instance = new GlobalAbbrevsList();

    /** The lock for every access to the lists. */
    public final Object ShownListGuard = new Object();

    /**
     * A plain HashMap; creating a list in getAbbrevsList changes it too, so even reads need
     * ShownListGuard.
     */
    private final Map<Integer, List<BaseItem>> abbrevsLists = new HashMap<>();

    private GlobalAbbrevsList() {
    }

    public static GlobalAbbrevsList getInstance() {
        return instance;
    }

    /**
     * Returns the list with this number itself, not a copy; a list that was never used is created
     * empty.
     */
    public List<BaseItem> getAbbrevsList(int listNo) {
        List<BaseItem> list = abbrevsLists.get(listNo);
        if (list == null) {
            list = new ArrayList<>();
            abbrevsLists.put(listNo, list);
        }
        return list;
    }

    public void clearAbbrevsList(int listNo) {
        // Cleared in place, so anyone holding this list sees it empty.
        getAbbrevsList(listNo).clear();
    }

    /**
     * Returns (abbreviation, explanation) of the item at index in the list. Both parts are null
     * when the index is outside the list or the item there is not an AbbrevItem.
     */
    public Pair<String, String> getAbbrevByIndex(int listNo, int index) {
        List<BaseItem> list = getAbbrevsList(listNo);
        // Fake rows and other item types at the index also give (null, null), just like an index
        // outside the list.
        if (index >= 0 && index < list.size() && list.get(index) instanceof AbbrevItem) {
            AbbrevItem item = (AbbrevItem) list.get(index);
            return Pair.create(item.getAbbrev(), item.getExplanation());
        }
        // The pair itself is never null; only its two parts are.
        return Pair.create(null, null);
    }
}
