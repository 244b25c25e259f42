package eu.ixtetro.FirebaseUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One single-value read of /<LANG>/child/child/..., built with ReadFromFirebase.Builder. read()
 * returns at once; the result comes to the ReadFromFirebaseCallback on the main thread, so a worker
 * thread may wait for it but the main thread must not.
 */
public class ReadFromFirebase {
    private final String language;
    private final List<String> children;
    private final ReadFromFirebaseCallback callback;

    private ReadFromFirebase(Builder builder) {
        // language must be set before build(); a null language throws NullPointerException here.
        this.language = builder.language.toUpperCase();
        // Copied, so children added to the builder after build() do not change this read's path.
        this.children = Collections.unmodifiableList(new ArrayList<>(builder.children));
        this.callback = builder.callback;
    }

    /**
     * Reads the node once and reports the snapshot or the error.
     */
    public void read() {
        // Each child() adds one step to the path. Example: language "pl" with children "A/B" and
        // "C" reads /PL/A/B/C.
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference().child(language);
        for (String child : children) {
            reference = reference.child(child);
        }

        // A single-value listener fires once and then removes itself, so nothing has to be
        // detached afterwards.
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A null callback just drops the result.
                if (callback != null) {
                    callback.onReadFinished(dataSnapshot);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (callback != null) {
                    callback.onReadFailed(databaseError);
                }
            }
        });
    }

    /**
     * Collects the node path and the callback.
     */
    public static class Builder {
        private String language = null;
        private final List<String> children = new ArrayList<>();
        private ReadFromFirebaseCallback callback = null;

        public Builder() {
        }

        /**
         * The top node, e.g. "PL"; it is upper-cased like every path FirebaseDBHelper reads.
         */
        public Builder language(String language) {
            this.language = language;
            return this;
        }

        /**
         * One more node below the previous one; may itself contain '/'.
         */
        public Builder child(String child) {
            this.children.add(child);
            return this;
        }

        /**
         * Optional; without it the result is not reported.
         */
        public Builder callback(ReadFromFirebaseCallback callback) {
            this.callback = callback;
            return this;
        }

        public ReadFromFirebase build() {
            return new ReadFromFirebase(this);
        }
    }
}
