package eu.ixtetro.FirebaseUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsConsts;
import java.util.Map;

/**
 * Deletes the flag /<LANG>/BusyFlag that SetBusyFlag took, but only while it still names the
 * given user, so a flag another writer has taken over is left alone.
 */
public class ReleaseBusyFlag {

    private ReleaseBusyFlag() {
    }

    /**
     * Reads the flag and deletes it if its WriterID is userId. Returns at once; the callback comes
     * once on the main thread and tells whether the flag was deleted. There is no retry: a flag
     * left behind goes stale after SetBusyFlag.BUSY_FLAG_TIMEOUT.
     */
    public static void execute(String lang, final String userId,
                               final BusyFlagReleaseCallback callback) {
        // Same path as SetBusyFlag; both upper-case lang, so "pl" and "PL" name the same flag.
        final DatabaseReference flagRef = FirebaseDatabase.getInstance().getReference()
                .child(lang.toUpperCase()).child(UnknownAbbrevsConsts.NODE_BUSY_FLAG);

        flagRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only the holder deletes the flag; a free flag or another user's flag reports
                // false without any write.
                if (!isHeldBy(dataSnapshot, userId)) {
                    finish(callback, false);
                    return;
                }
                // null deletes the whole flag node
                flagRef.setValue(null, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference ref) {
                        // False when the delete was refused, e.g. by the security rules.
                        finish(callback, error == null);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                finish(callback, false);
            }
        });
    }

    private static boolean isHeldBy(DataSnapshot dataSnapshot, String userId) {
        // A missing flag or a null userId never counts as held.
        if (dataSnapshot == null || !dataSnapshot.exists() || userId == null) {
            return false;
        }
        Object value = dataSnapshot.getValue();
        // A flag that is not an object, e.g. a bare string, has no WriterID to match.
        if (!(value instanceof Map)) {
            return false;
        }
        // equals is called on userId, so a missing WriterID gives false.
        return userId.equals(((Map<?, ?>) value).get(UnknownAbbrevsConsts.NODE_WRITER_ID));
    }

    private static void finish(BusyFlagReleaseCallback callback, boolean isSuccess) {
        if (callback != null) {
            callback.busyFlagReleaseFinished(isSuccess);
        }
    }
}
