package eu.ixtetro.NativeMedAbbrev;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import eu.ixtetro.FirebaseUtils.BusyFlagReleaseCallback;
import eu.ixtetro.FirebaseUtils.BusyFlagSetCallback;
import eu.ixtetro.FirebaseUtils.ReleaseBusyFlag;
import eu.ixtetro.FirebaseUtils.SetBusyFlag;
import eu.ixtetro.UnknownAbbrevs.ContainsSignsCallback;
import eu.ixtetro.UnknownAbbrevs.FirebaseLocalDAO;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.WriteInFirebaseCallback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Coordinates Firebase reads and writes for sync candidates. The many asynchronous callbacks are
 * turned into sequential steps with CountDownLatch waits on worker threads. Per-call state lives
 * in the synCanAcc fields, which is why calls to onSyncCandAccept are serialized.
 */
public class FirebaseDBHelper {
    static CountDownLatch constructWholeMethodLatch = null;
    static final Object constructWholeMethodLatchGuard = new Object();

    private Map<String, IFirebaseDBHelper> observers;
    private boolean onlyNewStyle = false;
    private final Object OnlyNewStyleGuard = new Object();
    private String languageShortcut = "";
    private String UserID = "";
    private final Object observersGuard = new Object();
    private FirebaseLocalDAO firebaseLocalDAO = null;
    private final Object firebaseLocalDAOGuard = new Object();
    private Map<String, Object> addExplAddMap = null;
    private int synCanAccBusyFlagTransactionResult = -1;
    private ValueEventListener synCanAccSyncCandTimestampsListener = null;
    private ValueEventListener synCanAccSyncCandidatesListener = null;
    private ValueEventListener synCanAccAbbrevKeyMapListener = null;
    private ListenerTimeoutThread synCanAccSyncCandTimestampsListenerTimeoutThread = null;
    private ListenerTimeoutThread synCanAccSyncCandidatesListenerTimeoutThread = null;
    private ListenerTimeoutThread synCanAccAbbrevKeyMapListenerTimeoutThread = null;
    private String synCanAccAbbrevInSyncCandidates = null;
    private String synCanAccAbbrevNodeKey = null;
    private Map<String, Object> synCanAccAddMap = null;
    private CountDownLatch synCanAccWholeMethodLatch = null;
    private CountDownLatch synCanAccSyncCandTimestampsListenerLatch = null;
    private CountDownLatch synCanAccAbbrevKeyMapListenerLatch = null;
    private CountDownLatch synCanAccSyncCandidatesListenerLatch = null;
    private CountDownLatch synCanAccContainsSignsLatch = null;
    private boolean synCanAccIsNewStyle = false;
    private boolean syncCandOnlyNewStyle = false;
    private ListenerTimeoutFlag synCanAccListenersTimeout = null;
    private final Object synCanAccListenersTimeoutGuard = new Object();
    private final Object synCanAccListenersGuard = new Object();
    private final Object synCanAccWholeMethodLatchGuard = new Object();

    /**
     * A mutable boolean shared between this helper and its ListenerTimeoutThread instances. Reads
     * and writes are made under synCanAccListenersTimeoutGuard.
     */
    private static class ListenerTimeoutFlag {
        private boolean flag = false;

        public ListenerTimeoutFlag() {

        }

        public boolean getFlag() {
            return this.flag;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }
    }

    // Accepts a sync candidate: sets the busy flag, looks up the candidate's keys,
    // writes the accepted abbreviation, releases the busy flag and notifies the observer.
    public void onSyncCandAccept(String abbrevName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Wait until any construction work guarded by constructWholeMethodLatch has
                // finished before starting. The wait happens while holding the static guard, so
                // other callers queue behind it.
                synchronized (constructWholeMethodLatchGuard) {
                    if (constructWholeMethodLatch != null) {
                        if (constructWholeMethodLatch.getCount() > 0) {
                            try {
                                constructWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Only one acceptance runs at a time. A caller waits on the previous call's latch,
                // then installs a fresh latch with count 1. Every final path below (success,
                // failure, timeout, busy flag not set) must count this latch down, or the next
                // call blocks forever.
                synchronized (synCanAccWholeMethodLatchGuard) {
                    if (synCanAccWholeMethodLatch != null) {
                        if (synCanAccWholeMethodLatch.getCount() > 0) {
                            try {
                                synCanAccWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    synCanAccWholeMethodLatch = new CountDownLatch(1);
                }

                synCanAccSyncCandTimestampsListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        // The result is handled on a new thread under synCanAccListenersGuard, so
                        // it cannot interleave with the block that sets up the queries. That block
                        // holds the same guard while it attaches the listeners.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanAccListenersGuard) {
                                    if (dataSnapshot != null) {
                                        if (dataSnapshot.exists()) {
                                            int whichType = -1;
                                            HashMap<String, String> hmap = null;
                                            ArrayList<String> alist = null;
                                            try {
                                                // The snapshot value's type decides how the node key
                                                // is read. A map yields one of its keys, and a list
                                                // yields an index. The unchecked casts fail only
                                                // when the runtime type differs.
                                                hmap = (HashMap<String, String>) dataSnapshot.getValue();
                                                whichType = 0;
                                            } catch (ClassCastException e1) {
                                                try {
                                                    alist = (ArrayList<String>) dataSnapshot.getValue();
                                                    whichType = 1;
                                                } catch (ClassCastException e2) {
                                                    // neither a map nor a list: whichType stays -1
                                                }
                                            }
                                            switch (whichType) {
                                                case 0:
                                                    if (hmap != null) {
                                                        if (!hmap.isEmpty()) {
                                                            // When several entries match, the loop keeps the key
                                                            // of the last entry the iteration visits. Which one
                                                            // that is depends on HashMap order.
                                                            for (Map.Entry<String, String> entry : hmap.entrySet()) {
                                                                synCanAccAbbrevNodeKey = entry.getKey();
                                                            }
                                                        } else {
                                                            synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                        }
                                                    } else {
                                                        synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                case 1:
                                                    List<String> myNewList = (List<String>) dataSnapshot.getValue();
                                                    if (myNewList != null) {
                                                        // A list value is mapped to its last index. One
                                                        // element gives "0", two give "1". Any other size
                                                        // leaves synCanAccAbbrevNodeKey at whatever value it
                                                        // held before.
                                                        if (myNewList.size() == 1) {
                                                            synCanAccAbbrevNodeKey = "0";
                                                        } else if (myNewList.size() == 2) {
                                                            synCanAccAbbrevNodeKey = "1";
                                                        }
                                                    } else {
                                                        synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                default:
                                                    // The value is neither a map nor a list, so the
                                                    // snapshot's own key is used.
                                                    synCanAccAbbrevNodeKey = dataSnapshot.getKey();
                                                    break;
                                            }
                                        } else {
                                            synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                        }
                                    } else {
                                        synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                    }
                                    if (synCanAccSyncCandTimestampsListenerLatch.getCount() > 0) {
                                        synCanAccSyncCandTimestampsListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // On cancellation the error marker is stored. It makes the error
                                // checks below reject the accept. The latch is still counted down,
                                // so the waiter is released.
                                synchronized (synCanAccListenersGuard) {
                                    synCanAccAbbrevNodeKey = "qr$we8&83#7@8";
                                }
                                if (synCanAccSyncCandTimestampsListenerLatch.getCount() > 0) {
                                    synCanAccSyncCandTimestampsListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                synCanAccAbbrevKeyMapListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanAccListenersGuard) {
                                    if (dataSnapshot != null) {
                                        if (dataSnapshot.exists()) {
                                            int whichType = -1;
                                            HashMap<String, String> hmap = null;
                                            ArrayList<String> alist = null;
                                            try {
                                                hmap = (HashMap<String, String>) dataSnapshot.getValue();
                                                whichType = 0;
                                            } catch (ClassCastException e1) {
                                                try {
                                                    alist = (ArrayList<String>) dataSnapshot.getValue();
                                                    whichType = 1;
                                                } catch (ClassCastException e2) {
                                                    // neither a map nor a list: whichType stays -1
                                                }
                                            }
                                            switch (whichType) {
                                                case 0:
                                                    if (hmap != null) {
                                                        if (!hmap.isEmpty()) {
                                                            for (Map.Entry<String, String> entry : hmap.entrySet()) {
                                                                synCanAccAbbrevNodeKey = entry.getKey();
                                                            }
                                                        } else {
                                                            synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                        }
                                                    } else {
                                                        synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                case 1:
                                                    List<String> myNewList = (List<String>) dataSnapshot.getValue();
                                                    if (myNewList != null) {
                                                        if (myNewList.size() == 1) {
                                                            synCanAccAbbrevNodeKey = "0";
                                                        } else if (myNewList.size() == 2) {
                                                            synCanAccAbbrevNodeKey = "1";
                                                        }
                                                    } else {
                                                        synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                default:
                                                    synCanAccAbbrevNodeKey = dataSnapshot.getKey();
                                                    break;
                                            }
                                        } else {
                                            synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                        }
                                    } else {
                                        synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                    }
                                    if (synCanAccAbbrevKeyMapListenerLatch.getCount() > 0) {
                                        synCanAccAbbrevKeyMapListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanAccListenersGuard) {
                                    synCanAccAbbrevNodeKey = "qr$we8&83#7@8";
                                }
                                if (synCanAccAbbrevKeyMapListenerLatch.getCount() > 0) {
                                    synCanAccAbbrevKeyMapListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                synCanAccSyncCandidatesListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanAccListenersGuard) {
                                    if (dataSnapshot != null) {
                                        if (dataSnapshot.exists()) {
                                            // Only existence matters here. The stored value is the
                                            // snapshot key, or the no-data marker when the
                                            // candidate node is absent.
                                            synCanAccAbbrevInSyncCandidates = dataSnapshot.getKey();
                                        } else {
                                            synCanAccAbbrevInSyncCandidates = "efha7^K#cjD$S*6";
                                        }
                                    } else {
                                        synCanAccAbbrevInSyncCandidates = "efha7^K#cjD$S*6";
                                    }

                                    if (synCanAccSyncCandidatesListenerLatch.getCount() > 0) {
                                        synCanAccSyncCandidatesListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanAccListenersGuard) {
                                    synCanAccAbbrevInSyncCandidates = "qr$we8&83#7@8";
                                }
                                if (synCanAccSyncCandidatesListenerLatch.getCount() > 0) {
                                    synCanAccSyncCandidatesListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                // onlyNewStyle is copied once under its guard, so the whole run uses one
                // consistent setting even if it changes meanwhile.
                synchronized (OnlyNewStyleGuard) {
                    syncCandOnlyNewStyle = onlyNewStyle;
                }

                // Block until containsSigns reports whether the name is new style, because the
                // choice of queries below depends on it.
                synCanAccContainsSignsLatch = new CountDownLatch(1);
                containsSigns(abbrevName, new ContainsSignsCallback() {
                    @Override
                    public void onComplete(boolean containsSigns) {
                        synCanAccIsNewStyle = containsSigns;
                        synCanAccContainsSignsLatch.countDown();
                    }
                });
                try {
                    synCanAccContainsSignsLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Per-call state is reset, and a new timeout flag is created for this run. Timeout
                // threads from an earlier call therefore hold the old flag object.
                synCanAccBusyFlagTransactionResult = -1;
                synchronized (synCanAccListenersTimeoutGuard) {
                    synCanAccListenersTimeout = new ListenerTimeoutFlag();
                }
                SetBusyFlag.execute(languageShortcut, UserID, new BusyFlagSetCallback() {
                    @Override
                    public void busyFlagSetSuccess() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The single case with a trailing break runs the body exactly
                                // once.
                                switch (0) {
                                    case 0:
                                        synchronized (synCanAccListenersGuard) {
                                            // Old-style names that are not restricted to new style
                                            // need two lookups: the AbbrevKeyMap entry whose value
                                            // equals the name, and the SyncCandidates child for
                                            // the name. Otherwise only SyncCandidatesTimestamps is
                                            // queried, by its AbbrevName child. Each query gets
                                            // its own latch and timeout thread, created before the
                                            // listener is attached.
                                            if (!synCanAccIsNewStyle && !syncCandOnlyNewStyle) {
                                                synCanAccAbbrevKeyMapListenerLatch = new CountDownLatch(1);
                                                synCanAccAbbrevKeyMapListenerTimeoutThread = new ListenerTimeoutThread(synCanAccListenersTimeout, synCanAccListenersTimeoutGuard, synCanAccAbbrevKeyMapListenerLatch);
                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevKeyMap").orderByValue().equalTo(abbrevName).addListenerForSingleValueEvent(synCanAccAbbrevKeyMapListener);
                                                new Thread(synCanAccAbbrevKeyMapListenerTimeoutThread).start();
                                                synCanAccSyncCandidatesListenerLatch = new CountDownLatch(1);
                                                synCanAccSyncCandidatesListenerTimeoutThread = new ListenerTimeoutThread(synCanAccListenersTimeout, synCanAccListenersTimeoutGuard, synCanAccSyncCandidatesListenerLatch);
                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncCandidates").child(abbrevName).addListenerForSingleValueEvent(synCanAccSyncCandidatesListener);
                                                new Thread(synCanAccSyncCandidatesListenerTimeoutThread).start();
                                            } else {
                                                synCanAccSyncCandTimestampsListenerLatch = new CountDownLatch(1);
                                                synCanAccSyncCandTimestampsListenerTimeoutThread = new ListenerTimeoutThread(synCanAccListenersTimeout, synCanAccListenersTimeoutGuard, synCanAccSyncCandTimestampsListenerLatch);
                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncCandidatesTimestamps").orderByChild("AbbrevName").equalTo(abbrevName).addListenerForSingleValueEvent(synCanAccSyncCandTimestampsListener);
                                                new Thread(synCanAccSyncCandTimestampsListenerTimeoutThread).start();
                                            }
                                        }
                                        // The list is rebuilt on every pass so it always reads the
                                        // current latch fields. A latch left null, because its
                                        // query branch was not taken, is skipped. An interrupt
                                        // stops the waiting early, and the code goes on to the
                                        // timeout check.
                                        List<CountDownLatch> tmpLatchList = Arrays.asList(synCanAccSyncCandTimestampsListenerLatch, synCanAccAbbrevKeyMapListenerLatch, synCanAccSyncCandidatesListenerLatch);
                                        for (int i = 0; i < tmpLatchList.size(); i++) {
                                            tmpLatchList = Arrays.asList(synCanAccSyncCandTimestampsListenerLatch, synCanAccAbbrevKeyMapListenerLatch, synCanAccSyncCandidatesListenerLatch);
                                            if (tmpLatchList.get(i) != null) {
                                                try {
                                                    tmpLatchList.get(i).await();
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                    break;
                                                }
                                            }
                                        }

                                        // The timeout threads share this flag object and guard. If
                                        // any listener timed out, the lookup results are not
                                        // trusted. The flag is released and failure is reported.
                                        boolean tmpTimeout = false;
                                        synchronized (synCanAccListenersTimeoutGuard) {
                                            tmpTimeout = synCanAccListenersTimeout.getFlag();
                                        }


                                        if (!tmpTimeout) {
                                            boolean okToProceed = true;
                                            boolean goToFakeVoting = false;

                                            // Decide whether the abbreviation has no server data
                                            // at all. This is true when every lookup that produced
                                            // a value returned the no-data marker, or when neither
                                            // produced a value. In that case nothing is written:
                                            // the busy flag is released, the observer is told the
                                            // accept succeeded, and only the local copy of the
                                            // candidate is deleted.
                                            if (synCanAccAbbrevInSyncCandidates == null && synCanAccAbbrevNodeKey == null) {
                                                goToFakeVoting = true;
                                            } else if (synCanAccAbbrevInSyncCandidates != null && synCanAccAbbrevNodeKey == null) {
                                                if (synCanAccAbbrevInSyncCandidates.equals("efha7^K#cjD$S*6")) {
                                                    goToFakeVoting = true;
                                                }
                                            } else if (synCanAccAbbrevInSyncCandidates == null && synCanAccAbbrevNodeKey != null) {
                                                if (synCanAccAbbrevNodeKey.equals("efha7^K#cjD$S*6")) {
                                                    goToFakeVoting = true;
                                                }
                                            } else if (synCanAccAbbrevInSyncCandidates != null && synCanAccAbbrevNodeKey != null) {
                                                if (synCanAccAbbrevNodeKey.equals("efha7^K#cjD$S*6") && synCanAccAbbrevInSyncCandidates.equals("efha7^K#cjD$S*6")) {
                                                    goToFakeVoting = true;
                                                }
                                            }

                                            if (!goToFakeVoting && okToProceed) {
                                                List<String> listToCheckForErrors = null;
                                                List<String> listToCheckForNoData = null;
                                                // New-style abbreviations depend only on the
                                                // timestamps lookup key, so that key must be neither
                                                // missing, the error marker, nor the no-data marker.
                                                // Old-style abbreviations must have no error in
                                                // either lookup. The SyncCandidates lookup must also
                                                // have found data, but the key-map lookup may be the
                                                // no-data marker, which is handled by pushing a new
                                                // key below.
                                                if (synCanAccIsNewStyle || syncCandOnlyNewStyle) {
                                                    listToCheckForErrors = Arrays.asList(synCanAccAbbrevNodeKey);
                                                    listToCheckForNoData = Arrays.asList(synCanAccAbbrevNodeKey);
                                                } else {
                                                    listToCheckForErrors = Arrays.asList(synCanAccAbbrevNodeKey, synCanAccAbbrevInSyncCandidates);
                                                    listToCheckForNoData = Arrays.asList(synCanAccAbbrevInSyncCandidates);
                                                }

                                                for (int i = 0; i < listToCheckForErrors.size(); i++) {
                                                    if (listToCheckForErrors.get(i) == null) {
                                                        okToProceed = false;
                                                    } else {
                                                        if (listToCheckForErrors.get(i).equals("qr$we8&83#7@8")) {
                                                            okToProceed = false;
                                                        }
                                                    }
                                                }

                                                for (int i = 0; i < listToCheckForNoData.size(); i++) {
                                                    if (listToCheckForNoData.get(i) == null) {
                                                        okToProceed = false;
                                                    } else {
                                                        if (listToCheckForNoData.get(i).equals("qr$we8&83#7@8")) {
                                                            okToProceed = false;
                                                        } else if (listToCheckForNoData.get(i).equals("efha7^K#cjD$S*6")) {
                                                            okToProceed = false;
                                                        }
                                                    }
                                                }
                                            }

                                            if (goToFakeVoting) {
                                                ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                    @Override
                                                    public void busyFlagReleaseFinished(boolean result) {
                                                        // The whole-method latch is released before the
                                                        // observer is notified, so a queued acceptance may
                                                        // already start while the observer is running.
                                                        synCanAccWholeMethodLatch.countDown();
                                                        synchronized (observersGuard) {
                                                            if (observers.containsKey("BaseBrowserActivity")) {
                                                                observers.get("BaseBrowserActivity").onSyncCandAccepted(true);
                                                            }
                                                        }
                                                        synchronized (firebaseLocalDAOGuard) {
                                                            // Only this path removes the candidate from the
                                                            // local store. The write-success path leaves local
                                                            // removal to others.
                                                            firebaseLocalDAO.deleteSyncCand(abbrevName);
                                                        }
                                                    }
                                                });
                                            } else {
                                                if (!okToProceed) {
                                                    ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                        @Override
                                                        public void busyFlagReleaseFinished(boolean result) {
                                                            synCanAccWholeMethodLatch.countDown();
                                                            synchronized (observersGuard) {
                                                                if (observers.containsKey("BaseBrowserActivity")) {
                                                                    observers.get("BaseBrowserActivity").onSyncCandAccepted(false);
                                                                }
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    boolean releaseProblem = false;
                                                    synCanAccAddMap = new HashMap<>();
                                                    if (synCanAccIsNewStyle || syncCandOnlyNewStyle) {
                                                        String abbrevNodeKey = synCanAccAbbrevNodeKey;
                                                        synCanAccAddMap.put("SyncAbbrevsTimestamps/" + abbrevNodeKey + "/Created", ServerValue.TIMESTAMP);
                                                        synCanAccAddMap.put("SyncAbbrevsTimestamps/" + abbrevNodeKey + "/AbbrevName", abbrevName);
                                                        // The processed timestamps candidate node is named
                                                        // in the same map with a null value, next to the new
                                                        // SyncAbbrevsTimestamps entry.
                                                        synCanAccAddMap.put("SyncCandidatesTimestamps/" + synCanAccAbbrevNodeKey, null);
                                                    } else {
                                                        // Old style marks the name in SyncAbbrevs and nulls
                                                        // its SyncCandidates entry in the same map.
                                                        synCanAccAddMap.put("SyncAbbrevs/" + abbrevName, "0");
                                                        String tempKey = synCanAccAbbrevNodeKey;
                                                        // The no-data marker here means AbbrevKeyMap has no
                                                        // entry for this name. A new push key is generated,
                                                        // and a mapping from that key to the name goes into
                                                        // the same write.
                                                        if (tempKey.equals("efha7^K#cjD$S*6")) {
                                                            tempKey = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevKeyMap").push().getKey();
                                                            synCanAccAddMap.put("AbbrevKeyMap/" + tempKey, abbrevName);
                                                        }
                                                        // A null or empty key would produce malformed paths
                                                        // such as "SyncAbbrevsTimestamps//Created". The
                                                        // whole map is discarded instead, and failure is
                                                        // reported.
                                                        if (tempKey == null) {
                                                            releaseProblem = true;
                                                        } else if (tempKey.isEmpty()) {
                                                            releaseProblem = true;
                                                        } else {
                                                            synCanAccAddMap.put("SyncAbbrevsTimestamps/" + tempKey + "/Created", ServerValue.TIMESTAMP);
                                                            synCanAccAddMap.put("SyncAbbrevsTimestamps/" + tempKey + "/AbbrevName", abbrevName);
                                                        }

                                                        synCanAccAddMap.put("SyncCandidates/" + abbrevName, null);

                                                        // The per-key timestamp nodes are cleared only when
                                                        // an existing key was found. With a freshly pushed
                                                        // key, those nodes cannot exist yet.
                                                        if (!synCanAccAbbrevNodeKey.equals("efha7^K#cjD$S*6")) {
                                                            synCanAccAddMap.put("SyncCandidatesTimestamps/" + synCanAccAbbrevNodeKey, null);
                                                            synCanAccAddMap.put("AnswersTimestamps/" + synCanAccAbbrevNodeKey, null);
                                                            synCanAccAddMap.put("AbbrevsTimestamps/" + synCanAccAbbrevNodeKey, null);
                                                        }
                                                    }
                                                    // The busy flag's LastChange and WriterID go into
                                                    // the same multi-path map, so they are written
                                                    // together with the abbreviation changes.
                                                    synCanAccAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                                                    synCanAccAddMap.put("BusyFlag/WriterID", UserID);

                                                    if (releaseProblem) {
                                                        synCanAccAddMap = null;
                                                    }

                                                    // An empty or discarded map is treated as a failure
                                                    // and goes to the releaseProblem path. In every case
                                                    // exactly one ReleaseBusyFlag call is made.
                                                    if (synCanAccAddMap != null) {
                                                        if (!synCanAccAddMap.isEmpty()) {
                                                            writeInFirebaseDB(synCanAccAddMap, new WriteInFirebaseCallback() {
                                                                @Override
                                                                public void writeSuccess() {
                                                                    // The busy flag is released whether the write
                                                                    // succeeds or fails. Only the boolean passed to the
                                                                    // observer differs.
                                                                    ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                                        @Override
                                                                        public void busyFlagReleaseFinished(boolean result) {
                                                                            synCanAccWholeMethodLatch.countDown();
                                                                            synchronized (observersGuard) {
                                                                                if (observers.containsKey("BaseBrowserActivity")) {
                                                                                    observers.get("BaseBrowserActivity").onSyncCandAccepted(true);
                                                                                }
                                                                            }
                                                                        }
                                                                    });
                                                                }

                                                                @Override
                                                                public void writeFail(String msg) {
                                                                    ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                                        @Override
                                                                        public void busyFlagReleaseFinished(boolean result) {
                                                                            synCanAccWholeMethodLatch.countDown();
                                                                            synchronized (observersGuard) {
                                                                                if (observers.containsKey("BaseBrowserActivity")) {
                                                                                    observers.get("BaseBrowserActivity").onSyncCandAccepted(false);
                                                                                }
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        } else {
                                                            releaseProblem = true;
                                                        }
                                                    } else {
                                                        releaseProblem = true;
                                                    }
                                                    if (releaseProblem) {
                                                        ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean result) {
                                                                synCanAccWholeMethodLatch.countDown();
                                                                synchronized (observersGuard) {
                                                                    if (observers.containsKey("BaseBrowserActivity")) {
                                                                        observers.get("BaseBrowserActivity").onSyncCandAccepted(false);
                                                                    }
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        } else {
                                            ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean result) {
                                                    synCanAccWholeMethodLatch.countDown();
                                                    synchronized (observersGuard) {
                                                        if (observers.containsKey("BaseBrowserActivity")) {
                                                            observers.get("BaseBrowserActivity").onSyncCandAccepted(false);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void busyFlagSetFail() {
                        // The busy flag was not acquired, so nothing is released. The latch is
                        // still counted down, so later calls are not blocked.
                        synCanAccWholeMethodLatch.countDown();
                        synchronized (observersGuard) {
                            if (observers.containsKey("BaseBrowserActivity")) {
                                observers.get("BaseBrowserActivity").onSyncCandAccepted(false);
                            }
                        }
                    }
                });
            }
        }).start();
    }
}
