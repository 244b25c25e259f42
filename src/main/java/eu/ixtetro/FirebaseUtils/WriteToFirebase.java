package eu.ixtetro.FirebaseUtils;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One write of a map at /<LANG>/child/child/..., built with WriteToFirebase.Builder. write()
 * returns at once; the result comes to the WriteToFirebaseCallback on the main thread, so a worker
 * thread may wait for it but the main thread must not.
 */
public class WriteToFirebase {
    private final WriteMethod writeMethod;
    private final String language;
    private final List<String> children;
    private final Map<String, Object> writeMap;
    private final WriteToFirebaseCallback callback;

    private WriteToFirebase(Builder builder) {
        this.writeMethod = builder.writeMethod;
        // language and writeMap must be set before build(); if either is null, this constructor
        // throws NullPointerException.
        this.language = builder.language.toUpperCase();
        // Copied, so children added to the builder after build() do not change this write's path.
        this.children = Collections.unmodifiableList(new ArrayList<>(builder.children));
        // Copied so that later changes of the caller's map do not alter this write.
        this.writeMap = new HashMap<>(builder.writeMap);
        this.callback = builder.callback;
    }

    /**
     * Sends the write: setValue for SET_VALUES, updateChildren for UPDATE_CHILDREN.
     */
    public void write() {
        // Example: language "pl" with children "A/B" and "C" writes at /PL/A/B/C.
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference().child(language);
        for (String child : children) {
            reference = reference.child(child);
        }

        DatabaseReference.CompletionListener listener = new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                // With no callback the result is dropped; the write itself is still sent.
                if (callback == null) {
                    return;
                }
                if (error == null) {
                    callback.onWriteSuccess();
                } else {
                    callback.onWriteFailed(error);
                }
            }
        };

        // Any writeMethod other than SET_VALUES, null included, goes to updateChildren.
        if (writeMethod == WriteMethod.SET_VALUES) {
            // Every child of the node that is not a key in writeMap is removed.
            reference.setValue(writeMap, listener);
        } else {
            // Keys may be paths such as "A/B"; the server applies all of them together or none.
            reference.updateChildren(writeMap, listener);
        }
    }

    /**
     * Collects the target path, the map and the callback.
     */
    public static class Builder {
        private final WriteMethod writeMethod;
        private String language = null;
        private final List<String> children = new ArrayList<>();
        private Map<String, Object> writeMap = null;
        private WriteToFirebaseCallback callback = null;

        public Builder(WriteMethod writeMethod) {
            this.writeMethod = writeMethod;
        }

        /**
         * The top node, e.g. "PL"; it is upper-cased like every path FirebaseDBHelper writes.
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

        public Builder writeMap(Map<String, Object> writeMap) {
            this.writeMap = writeMap;
            return this;
        }

        /**
         * Optional; without it the result is not reported.
         */
        public Builder callback(WriteToFirebaseCallback callback) {
            this.callback = callback;
            return this;
        }

        public WriteToFirebase build() {
            return new WriteToFirebase(this);
        }
    }
}
