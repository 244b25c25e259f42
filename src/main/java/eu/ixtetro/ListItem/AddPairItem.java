package eu.ixtetro.ListItem;

/**
 * The fake row that offers to add the user's own explanation of the searched abbreviation.
 */
public class AddPairItem extends BaseItem {

    /** The searched text the row offers to explain; the row is shown only when it is not empty. */
    public String addOwnExplanationSearchContent;
    /** True when the row shows its button instead of the image. */
    public boolean addOwnExplanationItemExpand;
    /** Empty, or the connection-problem text when adding is not possible now. */
    public String addOwnExplanationError;

    public AddPairItem() {
    }

    /**
     * Copies all three public fields; later changes to the clone's fields leave this item
     * unchanged.
     */
    private AddPairItem(AddPairItem other) {
        super(other);
        addOwnExplanationSearchContent = other.addOwnExplanationSearchContent;
        addOwnExplanationItemExpand = other.addOwnExplanationItemExpand;
        addOwnExplanationError = other.addOwnExplanationError;
    }

    @Override
    public AddPairItem getClonedItem() {
        // A field added to this class must also be copied in the copy constructor, or clones get
        // its default.
        return new AddPairItem(this);
    }
}
