package eu.ixtetro.ListItem;

/**
 * The fake row that offers to ask the other users about the searched abbreviation.
 */
public class AskCommunityItem extends BaseItem {

    /** The searched text to ask about; the row is shown only when it is not empty. */
    public String abbrevsListAskSearchContent;
    public boolean abbrevsListAskItemExpand;
    /** The credits left, or the connection-problem text when asking is not possible now. */
    public String abbrevsListAskCredits;
    /** The abbreviation the user is asking about right now, or null. */
    public String abbrevsListAskCurrentAbbrev;

    public AskCommunityItem() {
    }

    /**
     * Field-by-field copy; a field added to this class must be copied here too, or the clone gets
     * its default.
     */
    private AskCommunityItem(AskCommunityItem other) {
        super(other);
        abbrevsListAskSearchContent = other.abbrevsListAskSearchContent;
        abbrevsListAskItemExpand = other.abbrevsListAskItemExpand;
        abbrevsListAskCredits = other.abbrevsListAskCredits;
        abbrevsListAskCurrentAbbrev = other.abbrevsListAskCurrentAbbrev;
    }

    @Override
    public AskCommunityItem getClonedItem() {
        // Returns AskCommunityItem rather than BaseItem, so callers need no cast.
        return new AskCommunityItem(this);
    }
}
