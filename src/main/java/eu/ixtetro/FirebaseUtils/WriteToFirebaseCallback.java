package eu.ixtetro.FirebaseUtils;

import com.google.firebase.database.DatabaseError;

/**
 * Result of WriteToFirebase.write. Exactly one method is called, on the main thread.
 */
public interface WriteToFirebaseCallback {
    /**
     * The server accepted the write.
     */
    void onWriteSuccess();

    /**
     * The write was refused, e.g. by the security rules (the error's toString() then contains
     * "permission").
     */
    void onWriteFailed(DatabaseError error);

    /**
     * Meant for "no network". WriteToFirebase never calls it: its builder gets no Context to ask
     * ConnectivityManager, and the Firebase client holds an offline write until it reconnects.
     */
    void onConnectionFailed();
}
