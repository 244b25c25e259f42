package eu.ixtetro.ListItem;

/**
 * A dictionary entry: an abbreviation, its explanation and an optional wiki URL.
 */
public class AbbrevItem extends BaseItem {

    private final String abbrev;
    private final String explanation;
    private final String url;

    /**
     * url may be null or empty when the entry has no wiki page.
     */
    public AbbrevItem(String abbrev, String explanation, String url) {
        this.abbrev = abbrev;
        this.explanation = explanation;
        this.url = url;
    }

    /**
     * Copy constructor for getClonedItem; the fields are immutable Strings, so sharing them keeps
     * the copy independent.
     */
    private AbbrevItem(AbbrevItem other) {
        super(other);
        abbrev = other.abbrev;
        explanation = other.explanation;
        url = other.url;
    }

    public String getAbbrev() {
        return abbrev;
    }

    public String getExplanation() {
        return explanation;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public AbbrevItem getClonedItem() {
        // Returns AbbrevItem rather than BaseItem, so callers need no cast.
        return new AbbrevItem(this);
    }
}
