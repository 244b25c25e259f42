package eu.ixtetro.FirebaseUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

/**
 * Result of ReadFromFirebase.read. Exactly one method is called, on the main thread.
 */
public interface ReadFromFirebaseCallback {
    /**
     * The node was read; the snapshot does not exist() when the node is empty.
     */
    void onReadFinished(DataSnapshot dataSnapshot);

    /**
     * The read was cancelled, e.g. refused by the security rules.
     */
    void onReadFailed(DatabaseError error);

    /**
     * Meant for "no network". ReadFromFirebase never calls it: its builder gets no Context to ask
     * ConnectivityManager, and the Firebase client holds an offline read until it reconnects.
     */
    void onConnectionFailed();
}
