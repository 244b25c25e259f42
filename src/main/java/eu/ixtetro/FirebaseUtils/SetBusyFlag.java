package eu.ixtetro.FirebaseUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsConsts;
import java.util.HashMap;
import java.util.Map;

/**
 * Takes the flag /<LANG>/BusyFlag = {WriterID: userId, LastChange: server time} that lets one
 * writer at a time change the shared nodes. The holder refreshes LastChange with every multi-path
 * write and deletes the flag with ReleaseBusyFlag.
 */
public class SetBusyFlag {
    /**
     * A flag whose LastChange is older than this many milliseconds was left by a writer that
     * stopped, and may be taken over.
     */
    public static final long BUSY_FLAG_TIMEOUT = 10000;

    /**
     * Attempts in all before busyFlagSetFail is reported.
     */
    public static final int MAX_ATTEMPTS = 5;

    /**
     * Pause between two attempts, in milliseconds; it is spent on a worker thread.
     */
    public static final long RETRY_PAUSE = 700;

    private SetBusyFlag() {
    }

    /**
     * Sets the flag when it is free, already held by userId, or stale; otherwise tries again up to
     * MAX_ATTEMPTS times, RETRY_PAUSE apart, and then fails. Returns at once; the callback comes on
     * the main thread.
     */
    public static void execute(String lang, String userId, BusyFlagSetCallback callback) {
        DatabaseReference flagRef = FirebaseDatabase.getInstance().getReference()
                .child(lang.toUpperCase()).child(UnknownAbbrevsConsts.NODE_BUSY_FLAG);
        // Attempts count from 1, so with MAX_ATTEMPTS 5 there are at most 5 reads and 4 pauses of
        // RETRY_PAUSE, about 2.8 seconds, before busyFlagSetFail.
        attempt(flagRef, userId, callback, 1);
    }

    private static void attempt(final DatabaseReference flagRef, final String userId,
                                final BusyFlagSetCallback callback, final int attemptNo) {
        flagRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!isFreeFor(dataSnapshot, userId)) {
                    retryOrFail(flagRef, userId, callback, attemptNo);
                    return;
                }

                // Written from this callback, right after the check, so no other callback of
                // this process runs in between.
                Map<String, Object> flag = new HashMap<>();
                flag.put(UnknownAbbrevsConsts.NODE_WRITER_ID, userId);
                // Filled in by the server when written; isFreeFor later compares it with the
                // device clock to judge staleness.
                flag.put(UnknownAbbrevsConsts.NODE_LAST_CHANGE, ServerValue.TIMESTAMP);
                flagRef.setValue(flag, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference ref) {
                        if (error == null) {
                            // callback must not be null; neither result here is null-checked.
                            callback.busyFlagSetSuccess();
                        } else {
                            // e.g. security rules that refuse the flag while someone else holds it
                            retryOrFail(flagRef, userId, callback, attemptNo);
                        }
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                retryOrFail(flagRef, userId, callback, attemptNo);
            }
        });
    }

    /**
     * Starts the next attempt after a pause on a worker thread, or reports the failure.
     */
    private static void retryOrFail(final DatabaseReference flagRef, final String userId,
                                    final BusyFlagSetCallback callback, final int attemptNo) {
        // A refused write counts as an attempt, just like a busy flag or a cancelled read.
        if (attemptNo >= MAX_ATTEMPTS) {
            callback.busyFlagSetFail();
            return;
        }
        // The pause runs on a new thread, not on the main thread that delivers this callback, so
        // the UI is not blocked for RETRY_PAUSE.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(RETRY_PAUSE);
                } catch (InterruptedException e) {
                    // An interrupted pause still goes on to the next attempt, only sooner.
                    e.printStackTrace();
                }
                attempt(flagRef, userId, callback, attemptNo + 1);
            }
        }).start();
    }

    /**
     * True when the flag is absent, names userId, has no WriterID or no numeric LastChange, or
     * its LastChange is more than BUSY_FLAG_TIMEOUT before the device clock.
     */
    private static boolean isFreeFor(DataSnapshot dataSnapshot, String userId) {
        if (dataSnapshot == null || !dataSnapshot.exists()) {
            return true;
        }
        Object value = dataSnapshot.getValue();
        if (!(value instanceof Map)) {
            return true;
        }
        Map<?, ?> flag = (Map<?, ?>) value;

        Object writerId = flag.get(UnknownAbbrevsConsts.NODE_WRITER_ID);
        // A flag this user already holds is taken again, which also refreshes its LastChange.
        if (writerId == null || writerId.equals(userId)) {
            return true;
        }

        Object lastChange = flag.get(UnknownAbbrevsConsts.NODE_LAST_CHANGE);
        // A flag without a numeric LastChange cannot be judged stale, so it is treated as free.
        if (!(lastChange instanceof Number)) {
            return true;
        }
        // Example: LastChange 1000 and device clock 11001 give 10001 > 10000, so the flag is
        // stale; at 11000 it is still held.
        return System.currentTimeMillis() - ((Number) lastChange).longValue() > BUSY_FLAG_TIMEOUT;
    }
}
