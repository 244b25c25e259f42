// Stand-in for the Firebase interface ValueEventListener, for builds and tests here.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
