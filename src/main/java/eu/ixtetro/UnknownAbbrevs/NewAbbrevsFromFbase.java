package eu.ixtetro.UnknownAbbrevs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import eu.ixtetro.Consts.FirebaseConsts;
import eu.ixtetro.NativeMedAbbrev.DatabaseAdapter;
import eu.ixtetro.NativeMedAbbrev.DatabaseAdapterStat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Brings the abbreviations accepted in Firebase into the local dictionary. Under /LANG/ the
 * accepted ones are SyncAbbrevs/name = "0" (old style, the name is also the Abbrevs key) and
 * SyncAbbrevsTimestamps/key/AbbrevName (both styles; for the new style the key is the Abbrevs
 * key). The explanation is Abbrevs/node/AnswerContent. Every pair the dictionary lacks is added to
 * it, but not to OwnAbbrevs, as these are not the user's own pairs.
 * <p>
 * Started by BaseBrowserActivity with the extra "DatabaseLanguage" (e.g. "PL"). A run that got an
 * answer from Firebase stores its time in prefs "options" under "recforusservstart", which
 * BaseBrowserActivity checks so that the service runs at most every 2 hours.
 */
public class NewAbbrevsFromFbase extends Service {

    private static final String TAG = "NewAbbrevsFromFbase";

    /**
     * A run Firebase has not answered by then (e.g. offline) is given up without storing its time,
     * so the next resume tries again.
     */
    private static final long RUN_TIMEOUT = 60 * 1000;

    /**
     * Characters a Firebase key cannot hold; a name with one of them is only reachable by its key.
     */
    private static final String[] FORBIDDEN_KEY_SIGNS = {".", "#", "$", "[", "]", "/"};

    /**
     * Main-looper handler. The timeout and the end of the worker both run here, as the Firebase
     * callbacks do, so SyncRun state needs no locks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The run in progress, or null. Start orders that come during a run are covered by it.
     */
    private SyncRun currentRun = null;
    /**
     * The newest startId. Stopping with it at the end of a run covers the starts that arrived
     * during the run.
     */
    private int lastStartId = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before the busy check, so a start during a run updates the id the run will stop
        // with.
        lastStartId = startId;
        // A run is already going, and its end answers this start too.
        if (currentRun != null) {
            return START_NOT_STICKY;
        }

        String language = (intent != null) ? intent.getStringExtra("DatabaseLanguage") : null;
        if (language == null || language.isEmpty()) {
            Log.d(TAG, "No DatabaseLanguage extra, nothing to do");
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // The Firebase node is upper case (e.g. "pl" becomes "PL"); the dictionary is opened with
        // the lower-case form.
        currentRun = new SyncRun(language.toUpperCase());
        currentRun.start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static boolean isValidKey(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        for (String sign : FORBIDDEN_KEY_SIGNS) {
            if (name.contains(sign)) {
                return false;
            }
        }
        return true;
    }

    /**
     * One sync: reads the accepted names, then the explanation of each, then writes the missing
     * pairs on a worker thread. The Firebase listeners fire on the main thread, so the fields are
     * only touched there; the worker gets its own copy of the pairs.
     */
    private class SyncRun {
        private final String language;
        private final DatabaseReference languageRef;
        /**
         * Abbreviation name -> Abbrevs node keys to try, in order, until one has an AnswerContent.
         */
        private final Map<String, List<String>> candidateNodes = new LinkedHashMap<>();
        /**
         * {abbreviation, explanation} pairs found in Firebase.
         */
        private final List<String[]> acceptedPairs = new ArrayList<>();
        private int pendingReads = 0;
        /**
         * Set once by finish. Every callback checks it first, so nothing runs after a timeout or
         * an end.
         */
        private boolean finished = false;

        private final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Firebase did not answer in time, run given up");
                finish(false);
            }
        };

        SyncRun(String language) {
            this.language = language;
            // All reads of this run are under /LANG/.
            languageRef = FirebaseDatabase.getInstance().getReference().child(language);
        }

        void start() {
            // The timeout is armed before the first read, so a Firebase that never answers still
            // ends the run after 60 s, without storing its time.
            mainHandler.postDelayed(timeoutRunnable, RUN_TIMEOUT);
            languageRef.child(UnknownAbbrevsConsts.NODE_SYNC_ABBREVS).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (finished) {
                        return;
                    }
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        // Only entries with the value "0" are accepted old-style names; their key
                        // is also their Abbrevs key.
                        if ("0".equals(child.getValue()) && isValidKey(child.getKey())) {
                            addCandidate(child.getKey(), child.getKey());
                        }
                    }
                    readSyncAbbrevsTimestamps();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.d(TAG, "SyncAbbrevs read cancelled: " + databaseError);
                    // A cancelled read is still an answer from Firebase, so the run's time is
                    // stored and the 2-hour wait applies.
                    finish(true);
                }
            });
        }

        private void readSyncAbbrevsTimestamps() {
            languageRef.child(UnknownAbbrevsConsts.NODE_SYNC_ABBREVS_TIMESTAMPS).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (finished) {
                        return;
                    }
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        Object name = child.child(UnknownAbbrevsConsts.NODE_ABBREV_NAME).getValue();
                        if (name instanceof String && !((String) name).isEmpty()) {
                            // Added after any SyncAbbrevs entry for the same name, so an old-style
                            // node keyed by the name is tried before this key.
                            addCandidate((String) name, child.getKey());
                            // An old-style entry is keyed by the name in Abbrevs, not by this key.
                            if (isValidKey((String) name)) {
                                addCandidate((String) name, (String) name);
                            }
                        }
                    }
                    readAnswers();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.d(TAG, "SyncAbbrevsTimestamps read cancelled: " + databaseError);
                    finish(true);
                }
            });
        }

        /**
         * Keeps first-seen order and drops duplicate nodes, so each node is read at most once per
         * name.
         */
        private void addCandidate(String name, String node) {
            List<String> nodes = candidateNodes.get(name);
            if (nodes == null) {
                nodes = new ArrayList<>();
                candidateNodes.put(name, nodes);
            }
            if (!nodes.contains(node)) {
                nodes.add(node);
            }
        }

        private void readAnswers() {
            // The count is per name, not per node. A name is done at its first AnswerContent or
            // after its last node.
            pendingReads = candidateNodes.size();
            // With no candidates the run goes straight to the write step, which adds nothing but
            // still stores the time.
            if (pendingReads == 0) {
                readsDone();
                return;
            }
            for (Map.Entry<String, List<String>> entry : candidateNodes.entrySet()) {
                readAnswer(entry.getKey(), entry.getValue(), 0);
            }
        }

        /**
         * Reads Abbrevs/node for nodes[index]; without an AnswerContent there, the next node is
         * tried.
         */
        private void readAnswer(final String name, final List<String> nodes, final int index) {
            languageRef.child(UnknownAbbrevsConsts.NODE_ABBREVS).child(nodes.get(index)).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (finished) {
                        return;
                    }
                    Object content = dataSnapshot.child(UnknownAbbrevsConsts.NODE_ANSWER_CONTENT).getValue();
                    // A blank explanation counts as missing, so the next node is tried.
                    if (content instanceof String && !((String) content).trim().isEmpty()) {
                        Object abbrevName = dataSnapshot.child(UnknownAbbrevsConsts.NODE_ABBREV_NAME).getValue();
                        // The name stored in the node wins; the candidate name is used only when
                        // the node has none.
                        String abbrev = (abbrevName instanceof String) ? (String) abbrevName : name;
                        acceptedPairs.add(new String[]{abbrev, (String) content});
                        readDone();
                    } else if (index + 1 < nodes.size()) {
                        readAnswer(name, nodes, index + 1);
                    } else {
                        Log.d(TAG, "No accepted explanation found for " + name);
                        readDone();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (finished) {
                        return;
                    }
                    Log.d(TAG, "Abbrevs read cancelled for " + name + ": " + databaseError);
                    // A cancelled node read ends this name without trying its remaining nodes.
                    readDone();
                }
            });
        }

        private void readDone() {
            pendingReads--;
            if (pendingReads == 0) {
                readsDone();
            }
        }

        private void readsDone() {
            // Disarmed before the worker starts, so a slow dictionary write is not cut off by the
            // timeout.
            mainHandler.removeCallbacks(timeoutRunnable);
            // A copy for the worker thread; acceptedPairs itself stays on the main thread.
            final List<String[]> pairs = new ArrayList<>(acceptedPairs);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int added = storeMissingPairs(pairs);
                    Log.d(TAG, "Accepted pairs in Firebase: " + pairs.size() + ", added to the dictionary: " + added);
                    // finish runs back on the main thread, where finished and currentRun are used.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            finish(true);
                        }
                    });
                }
            }).start();
        }

        /**
         * Adds each pair the dictionary lacks. Pairs with an empty part or a "|" (the separator of
         * NODE_NAME) are skipped. Returns the number added.
         */
        private int storeMissingPairs(List<String[]> pairs) {
            int added = 0;
            // The shared dictionary adapter is opened and used under its guard, so other users of
            // DatabaseAdapterStat do not interleave with these writes.
            synchronized (DatabaseAdapterStat.DatabaseAdapterGuard) {
                DatabaseAdapterStat.Init(getApplicationContext(), language.toLowerCase());
                DatabaseAdapterStat.Instance().Open();
                DatabaseAdapter dbAdapter = DatabaseAdapterStat.getDbHelper();
                for (String[] pair : pairs) {
                    String abbrev = pair[0].trim();
                    String explanation = pair[1].trim();
                    // A "|" would break the single "abbrev|explanation" NODE_NAME, e.g. "BP|blood
                    // pressure".
                    if (abbrev.isEmpty() || explanation.isEmpty() || abbrev.contains("|") || explanation.contains("|")) {
                        continue;
                    }
                    if (!isInDictionary(dbAdapter, abbrev, explanation)
                            && dbAdapter.addAbbrevExplanationPair(abbrev, explanation, false)) {
                        // Counted only when the adapter reports the pair as added.
                        added++;
                    }
                }
            }
            return added;
        }

        /**
         * True when the dictionary holds the pair (ignoring ASCII case) or cannot be read.
         */
        private boolean isInDictionary(DatabaseAdapter dbAdapter, String abbrev, String explanation) {
            // The pair is matched as one NODE_NAME string. sqlEscapeString quotes it, so a quote
            // in the text cannot end the literal. LIMIT 1 because only presence matters.
            Cursor cursor = dbAdapter.select("SELECT ID2 FROM ICD WHERE NODE_TYPE = 21 AND NODE_NAME = "
                    + DatabaseUtils.sqlEscapeString(abbrev + "|" + explanation) + " COLLATE NOCASE LIMIT 1");
            if (cursor == null) {
                // A dictionary that cannot be read counts as holding the pair, so nothing is
                // written to it.
                return true;
            }
            try {
                return cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }

        /**
         * Ends the run once; with recordTime the run's time is stored for BaseBrowserActivity's
         * 2-hour check.
         */
        private void finish(boolean recordTime) {
            // The timeout, a cancelled read and the worker can each call finish; only the first
            // call counts.
            if (finished) {
                return;
            }
            finished = true;
            mainHandler.removeCallbacks(timeoutRunnable);
            if (recordTime) {
                getSharedPreferences("options", Context.MODE_PRIVATE).edit()
                        .putLong(FirebaseConsts.SHAREDPREFS_RECENT_FOR_USERS_SERVICE_START, System.currentTimeMillis())
                        .apply();
            }
            // Cleared only if this is still the service's current run.
            if (currentRun == this) {
                currentRun = null;
            }
            // lastStartId is the newest start received, so this stops the service for every start
            // the run covered.
            stopSelf(lastStartId);
        }
    }
}
