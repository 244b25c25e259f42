package eu.ixtetro.ListItem;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the shown abbreviations list. Besides the highlight ranges of a search hit, the first
 * item of the shown list carries the positions of the fake "ask the community" and "add your
 * explanation" rows, -1 meaning there is none.
 */
public abstract class BaseItem {

    /**
     * Matched ranges in the abbreviation, each as (start, end): start inclusive, end exclusive,
     * indexes into the original text. Null or empty means nothing is highlighted.
     */
    public List<Pair<Integer, Integer>> abbrevHighlighList = new ArrayList<>();

    /**
     * Matched ranges in the explanation, in the same form as abbrevHighlighList.
     */
    public List<Pair<Integer, Integer>> defHighlighList = new ArrayList<>();

    /**
     * Index of the AskCommunityItem row in the shown list; only read on the list's first item.
     */
    public int abbrevsListAskItemPosition = -1;

    /**
     * Index of the AddPairItem row in the shown list; only read on the list's first item.
     */
    public int addOwnExplanationItemPosition = -1;

    protected BaseItem() {
    }

    /**
     * Copies the fields of the base part, with new highlight lists, so the copy shares no list
     * with the original.
     */
    protected BaseItem(BaseItem other) {
        // Only the lists are new; the Pair entries are shared, and their fields are final, so a
        // change to the copy's ranges cannot reach the original.
        abbrevHighlighList = copyRanges(other.abbrevHighlighList);
        defHighlighList = copyRanges(other.defHighlighList);
        abbrevsListAskItemPosition = other.abbrevsListAskItemPosition;
        addOwnExplanationItemPosition = other.addOwnExplanationItemPosition;
    }

    /**
     * Returns a copy of this item that can be changed without touching this one.
     */
    public abstract BaseItem getClonedItem();

    private static List<Pair<Integer, Integer>> copyRanges(List<Pair<Integer, Integer>> ranges) {
        // A null list stays null, so "nothing highlighted" carries over as it was.
        return ranges == null ? null : new ArrayList<>(ranges);
    }
}
