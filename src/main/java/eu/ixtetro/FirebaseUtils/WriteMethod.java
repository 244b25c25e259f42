package eu.ixtetro.FirebaseUtils;

/**
 * How WriteToFirebase applies its map at the target node.
 */
public enum WriteMethod {
    /**
     * DatabaseReference.setValue: the node is replaced by the map.
     */
    SET_VALUES,
    /**
     * DatabaseReference.updateChildren: each key is a path relative to the node, and a null value
     * deletes that path; everything else under the node is kept.
     */
    UPDATE_CHILDREN
}
