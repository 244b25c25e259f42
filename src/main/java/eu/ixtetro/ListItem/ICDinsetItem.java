package eu.ixtetro.ListItem;

/**
 * A row that points to a range of the ICD-10 classification, e.g. "A00-B99" with its chapter
 * title.
 */
public class ICDinsetItem extends BaseItem {

    private final String icdCodeRange;
    private final String description;

    public ICDinsetItem(String icdCodeRange, String description) {
        this.icdCodeRange = icdCodeRange;
        this.description = description;
    }

    private ICDinsetItem(ICDinsetItem other) {
        // The base part copies the highlight lists and the two fake-row positions; the strings
        // below are immutable, so sharing them is enough.
        super(other);
        icdCodeRange = other.icdCodeRange;
        description = other.description;
    }

    public String getICDcodeRange() {
        return icdCodeRange;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public ICDinsetItem getClonedItem() {
        // Returns the subtype, so callers get an ICDinsetItem without a cast.
        return new ICDinsetItem(this);
    }
}
