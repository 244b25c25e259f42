package eu.ixtetro.NativeMedAbbrev;

import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import eu.ixtetro.UnknownAbbrevs.FirebaseLocalDAO;
import eu.ixtetro.UnknownAbbrevs.GetCurrentTimestampCallback;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Only one sync-candidate run per instance proceeds at a time. Each run also waits for the static
 * construction latch, which is shared by all instances.
 */
public class FirebaseDBHelper {
    /**
     * A null or zero-count latch means construction is finished and callers do not wait.
     */
    static CountDownLatch constructWholeMethodLatch = null;
    static final Object constructWholeMethodLatchGuard = new Object();

    private int synLocDBSyncCandCurrentAbbrevsLimit;
    private int synLocDBSyncCandCycles;
    private String languageShortcut = "";

    private FirebaseLocalDAO firebaseLocalDAO = null;
    private final Object firebaseLocalDAOGuard = new Object();

    private final Object synLocDBSyncCandWholeMethodLatchGuard = new Object();
    private CountDownLatch synLocDBSyncCandWholeMethodLatch = null;
    private CountDownLatch synLocDBSyncCandAbbrevListenerLatch = null;
    private CountDownLatch synLocDBSyncCandCurrentTimestampLatch = null;

    private String synLocDBSyncCandNewestTimestamp = null, synLocDBSyncCandOldestTimestamp = null, synLocDBSyncCandAbbrevSyncCounter = null;
    private ValueEventListener synLocDBSyncCandAbbrevListener = null;

    private ListenerTimeoutThread synLocDBSyncCandAbbrevListenerTimeoutThread = null;
    private ListenerTimeoutFlag synLocDBSyncCandListenersTimeout = null;
    private final Object synLocDBSyncCandListenersTimeoutGuard = new Object();
    private final Object synLocDBSyncCandListenersLatchGuard = new Object();

    /**
     * This is a mutable holder, so the timeout thread and the listener thread share one flag
     * object. Read and write it only under synLocDBSyncCandListenersTimeoutGuard.
     */
    private static class ListenerTimeoutFlag {
        private boolean flag = false;

        public ListenerTimeoutFlag() {}

        public boolean getFlag() {
            return flag;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }
    }

    /**
     * This runs on its own thread and returns at once. The worker blocks until the current
     * timestamp arrives and the listener chain releases synLocDBSyncCandAbbrevListenerLatch.
     */
    public void syncLocalDBSyncCand() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // wait until construction of the helper has finished
                synchronized (constructWholeMethodLatchGuard) {
                    // The await happens while holding the guard, so any other thread entering this
                    // block also blocks until construction ends.
                    if (constructWholeMethodLatch != null && constructWholeMethodLatch.getCount() > 0) {
                        try {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException i) {
                            i.printStackTrace();
                        }
                    }
                }

                synchronized (synLocDBSyncCandWholeMethodLatchGuard) {
                    // The await happens under the guard, so a later run queues behind the one in
                    // progress. The new latch is created before the guard is released, so exactly
                    // one run owns it.
                    if(synLocDBSyncCandWholeMethodLatch != null && synLocDBSyncCandWholeMethodLatch.getCount() > 0) {

                        try {
                            synLocDBSyncCandWholeMethodLatch.await();
                        } catch (InterruptedException i) {
                            i.printStackTrace();
                        }
                    }

                    synLocDBSyncCandWholeMethodLatch = new CountDownLatch(1);
                }

                // One listener object is reused for the first query and for every follow-up query
                // it issues itself.
                synLocDBSyncCandAbbrevListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The work moves off the callback thread because it takes locks and may
                        // block on DAO calls.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {


                                boolean timeoutFlag;

                                // turn off timeout checking
                                synchronized (synLocDBSyncCandListenersTimeoutGuard) {
                                    // Timeout checking is switched off before the flag is read, so
                                    // a result that arrives in time cannot also be treated as a
                                    // timeout.
                                    synLocDBSyncCandAbbrevListenerTimeoutThread.turnedOff = true;
                                }

                                synchronized (synLocDBSyncCandListenersTimeoutGuard) {
                                    timeoutFlag = synLocDBSyncCandListenersTimeout.getFlag();
                                }

                                // Once the timeout flag is set, this result is ignored entirely:
                                // nothing is stored and no follow-up query is made.
                                if(!timeoutFlag) {

                                    synchronized (synLocDBSyncCandListenersLatchGuard) {

                                        String tempNewestTSCreated = "", tempOldestTSCreated = "";
                                        Map<String, Map<String, Object>> abbrevsNatural = null;
                                        if (dataSnapshot != null && dataSnapshot.exists()) {
                                            // The query result maps child key to field map.
                                            // Children that lack Created or AbbrevName are
                                            // skipped, but they still count toward the counter.
                                            abbrevsNatural = (Map<String, Map<String, Object>>) dataSnapshot.getValue();

                                            if (abbrevsNatural != null) {
                                                for (Map.Entry<String, Map<String, Object>> entry : abbrevsNatural.entrySet()) {

                                                    Map<String, Object> singleTS = entry.getValue();
                                                    String tsNodeKey = entry.getKey();

                                                    if (singleTS.containsKey("Created") && singleTS.containsKey("AbbrevName")) {


                                                        synchronized (firebaseLocalDAOGuard) {
                                                            firebaseLocalDAO.addNewSyncCand(String.valueOf(singleTS.get("AbbrevName")), String.valueOf(singleTS.get("Created")), tsNodeKey);
                                                        }

                                                        // The comparison is numeric, not textual. For
                                                        // example, "9" against "10" picks 9 as the oldest,
                                                        // whereas string order would pick "10".
                                                        if (tempOldestTSCreated.equals("") ||  Long.valueOf(tempOldestTSCreated) > Long.valueOf(String.valueOf(singleTS.get("Created")))) {
                                                            tempOldestTSCreated = String.valueOf(singleTS.get("Created"));
                                                        }
                                                        if (tempNewestTSCreated.equals("") ||  Long.valueOf(tempNewestTSCreated) < Long.valueOf(String.valueOf(singleTS.get("Created")))) {
                                                            tempNewestTSCreated = String.valueOf(singleTS.get("Created"));
                                                        }
                                                    }
                                                }
                                                // The counter grows by every child returned,
                                                // including skipped ones. It is kept as a decimal
                                                // string.
                                                synLocDBSyncCandAbbrevSyncCounter = String.valueOf(Integer.valueOf(synLocDBSyncCandAbbrevSyncCounter) + abbrevsNatural.size());
                                            }

                                        }

                                        // save the checked area of sync candidates, depending on whether the listener
                                        // returned a full batch and on whether the oldest marker is valid

                                        if (!tempOldestTSCreated.equals("") && !tempNewestTSCreated.equals("")) {

                                            // When the query returned as many children as its
                                            // limit, older matches may still exist unseen. The
                                            // checked area therefore starts only at the oldest one
                                            // actually retrieved.
                                            if (abbrevsNatural.size() >= synLocDBSyncCandCurrentAbbrevsLimit) {

                                                // there are (probably) more unchecked TS older than tempOldestTSCreated
                                                synchronized (firebaseLocalDAOGuard) {
                                                    firebaseLocalDAO.saveSyncCandidatesCheckedArea(tempOldestTSCreated, synLocDBSyncCandNewestTimestamp);
                                                }

                                            } else {

                                                // The sentinel string means the stored oldest marker
                                                // is not valid.
                                                if (!synLocDBSyncCandOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")) {

                                                    // whole requested area was checked
                                                    synchronized (firebaseLocalDAOGuard) {
                                                        firebaseLocalDAO.saveSyncCandidatesCheckedArea(synLocDBSyncCandOldestTimestamp, synLocDBSyncCandNewestTimestamp);
                                                    }

                                                } else {

                                                    // no valid oldest marker; the area starts at the oldest retrieved TS
                                                    synchronized (firebaseLocalDAOGuard) {

                                                        firebaseLocalDAO.saveSyncCandidatesCheckedArea(tempOldestTSCreated, synLocDBSyncCandNewestTimestamp);
                                                    }
                                                }
                                            }

                                        } else {
                                            if (!synLocDBSyncCandOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")) {

                                                // save marker
                                                synchronized (firebaseLocalDAOGuard) {
                                                    firebaseLocalDAO.saveSyncCandidatesCheckedArea(synLocDBSyncCandOldestTimestamp, synLocDBSyncCandNewestTimestamp);
                                                }

                                            } else {

                                                // no valid oldest marker; "0" is used as the oldest one
                                                synchronized (firebaseLocalDAOGuard) {
                                                    firebaseLocalDAO.saveSyncCandidatesCheckedArea("0", synLocDBSyncCandNewestTimestamp);
                                                }

                                            }

                                        }
                                    }

                                    // This caps the whole run at 3 children in total, and cycles
                                    // is capped the same way. Cycles starts at 1, so at most 3
                                    // follow-up queries are made. For example, after 1 child the
                                    // next limit is 3 - 1 = 2.
                                    if (Integer.valueOf(synLocDBSyncCandAbbrevSyncCounter) < 3 && synLocDBSyncCandCycles < 4) {

                                        synchronized (firebaseLocalDAOGuard) {
                                            synLocDBSyncCandOldestTimestamp = firebaseLocalDAO.getOldestTimestampOfNewestUncheckedArea("SyncCandidatesAreas");
                                            synLocDBSyncCandNewestTimestamp = firebaseLocalDAO.getNewestTimestampOfNewestUncheckedArea("SyncCandidatesAreas");
                                        }

                                        // an invalid oldest marker with a valid newest one starts from "0"
                                        if (synLocDBSyncCandOldestTimestamp.equals("kfj&64H83)8&32#*,9*7") && !synLocDBSyncCandNewestTimestamp.equals("kfj&64H83)8&32#*,9*7")) {
                                            synLocDBSyncCandOldestTimestamp = "0";
                                        }

                                        if (!synLocDBSyncCandOldestTimestamp.equals("kfj&64H83)8&32#*,9*7") && !synLocDBSyncCandNewestTimestamp.equals("kfj&64H83)8&32#*,9*7")) {

                                            // When both bounds are "0" there is nothing to query,
                                            // so the waiting thread is released.
                                            if (synLocDBSyncCandOldestTimestamp.equals("0") && synLocDBSyncCandNewestTimestamp.equals("0")) {

                                                // The count is checked before counting down, so
                                                // repeated releases stay harmless.
                                                if (synLocDBSyncCandAbbrevListenerLatch.getCount() > 0) {
                                                    synLocDBSyncCandAbbrevListenerLatch.countDown();
                                                }

                                            } else {

                                                int limit = 3 - Integer.valueOf(synLocDBSyncCandAbbrevSyncCounter);
                                                synLocDBSyncCandCycles++;

                                                // A new timeout thread is created for each query,
                                                // but it shares the same flag and latch.
                                                synLocDBSyncCandAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBSyncCandListenersTimeout, synLocDBSyncCandListenersTimeoutGuard, synLocDBSyncCandAbbrevListenerLatch);

                                                // The limit is stored into the field inside the
                                                // call, so the full-batch check above compares
                                                // against this query's own limit.
                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncCandidatesTimestamps").orderByChild("Created").startAt(Long.valueOf(synLocDBSyncCandOldestTimestamp)).endAt(Long.valueOf(synLocDBSyncCandNewestTimestamp)).limitToLast(synLocDBSyncCandCurrentAbbrevsLimit = limit).addListenerForSingleValueEvent(synLocDBSyncCandAbbrevListener);

                                                new Thread(synLocDBSyncCandAbbrevListenerTimeoutThread).start();
                                            }

                                        } else {

                                            // no valid unchecked area; release the waiting thread
                                            if (synLocDBSyncCandAbbrevListenerLatch.getCount() > 0) {
                                                synLocDBSyncCandAbbrevListenerLatch.countDown();
                                            }
                                        }

                                    } else {

                                        // When the counter or cycle cap is reached, the chain
                                        // stops here and releases the waiter.
                                        if (synLocDBSyncCandAbbrevListenerLatch.getCount() > 0) {
                                            synLocDBSyncCandAbbrevListenerLatch.countDown();
                                        }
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
                                // The release is taken under the same guard as result processing,
                                // so it cannot interleave with an in-progress save.
                                synchronized (synLocDBSyncCandListenersLatchGuard) {
                                    if (synLocDBSyncCandAbbrevListenerLatch.getCount() > 0) {
                                        synLocDBSyncCandAbbrevListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }
                };

                boolean constraintsForSync;

                synchronized (firebaseLocalDAOGuard) {
                    // Syncing only starts when at most 2 candidates are stored locally.
                    if (firebaseLocalDAO.getSyncCandCount() <= 2) {
                        constraintsForSync = true;
                    } else {
                        constraintsForSync = false;
                    }
                }


                boolean serviceAndUserActive;

                // Only an availability value of exactly 1 allows the sync.
                synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                    if(UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability == 1) {
                        serviceAndUserActive = true;
                    } else {
                        serviceAndUserActive = false;
                    }
                }

                if (constraintsForSync && serviceAndUserActive) {

                    // The callback must count this latch down, otherwise the await below never
                    // returns.
                    synLocDBSyncCandCurrentTimestampLatch = new CountDownLatch(1);
                    getCurrentTimestampWithHttp(new GetCurrentTimestampCallback() {
                        @Override
                        public void onTimestampReceived(String timestamp) {
                            synLocDBSyncCandNewestTimestamp = timestamp;
                            synLocDBSyncCandCurrentTimestampLatch.countDown();
                        }
                    }, "SyncCand");
                    try {
                        synLocDBSyncCandCurrentTimestampLatch.await();
                    } catch (InterruptedException i) {
                        i.printStackTrace();
                    }

                    // get the end of the already checked sync cand area
                    synchronized (firebaseLocalDAOGuard) {
                        synLocDBSyncCandOldestTimestamp = firebaseLocalDAO.getEndOfSyncCandCheckedArea();
                    }

                    synchronized (synLocDBSyncCandListenersTimeoutGuard) {
                        synLocDBSyncCandListenersTimeout = new ListenerTimeoutFlag();
                    }

                    // This sentinel string means no current timestamp was obtained, so no query is
                    // made. The whole-method latch is still released at the end.
                    if (!synLocDBSyncCandNewestTimestamp.equals("qr$we8&83#7@8")) {

                        synLocDBSyncCandAbbrevListenerLatch = new CountDownLatch(1);

                        // The counter and cycles are reset for each run because the listener keeps
                        // adding to them across follow-up queries.
                        synLocDBSyncCandAbbrevSyncCounter = "0";
                        synLocDBSyncCandCycles = 1;

                        int limit = 3;

                        if (!synLocDBSyncCandOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")) {

                            synLocDBSyncCandAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBSyncCandListenersTimeout, synLocDBSyncCandListenersTimeoutGuard, synLocDBSyncCandAbbrevListenerLatch);

                            // -1 marks a failed parse. Parse failures are reported to
                            // FirebaseCrash, and the query is skipped.
                            long oldestTimestamp = -1, newestTimestamp = -1;

                            try {
                                oldestTimestamp = Long.valueOf(synLocDBSyncCandOldestTimestamp);
                            } catch (NumberFormatException nfe) {

                                if(synLocDBSyncCandOldestTimestamp != null) {
                                    FirebaseCrash.report(new Exception("FirebaseDBHelper - syncLocalDBSyncCand - problem z oldest: " + nfe.toString() + "; wartosc oldest: " + synLocDBSyncCandOldestTimestamp));
                                } else {
                                    FirebaseCrash.report(new Exception("FirebaseDBHelper - syncLocalDBSyncCand - oldestTimestamp jest nullem"));
                                }

                            }

                            try {
                                newestTimestamp = Long.valueOf(synLocDBSyncCandNewestTimestamp);
                            } catch (NumberFormatException nfe) {

                                if(synLocDBSyncCandNewestTimestamp != null) {
                                    FirebaseCrash.report(new Exception("FirebaseDBHelper - syncLocalDBSyncCand - problem z newest: " + nfe.toString() + "; wartosc newest: " + synLocDBSyncCandNewestTimestamp));
                                } else {
                                    FirebaseCrash.report(new Exception("FirebaseDBHelper - syncLocalDBSyncCand - newestTimestamp jest nullem"));
                                }
                            }

                            if (oldestTimestamp != -1 && newestTimestamp != -1) {

                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncCandidatesTimestamps").orderByChild("Created").startAt(oldestTimestamp).endAt(newestTimestamp).limitToLast(synLocDBSyncCandCurrentAbbrevsLimit = limit).addListenerForSingleValueEvent(synLocDBSyncCandAbbrevListener);
                                new Thread(synLocDBSyncCandAbbrevListenerTimeoutThread).start();

                            } else {
                                // to prevent hanging of the backing thread
                                synLocDBSyncCandAbbrevListenerLatch.countDown();
                            }

                        } else {

                            synLocDBSyncCandAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBSyncCandListenersTimeout, synLocDBSyncCandListenersTimeoutGuard, synLocDBSyncCandAbbrevListenerLatch);
                            // With no valid oldest marker, the query has no lower bound and takes
                            // the newest entries up to the current timestamp.
                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncCandidatesTimestamps").orderByChild("Created").endAt(Long.valueOf(synLocDBSyncCandNewestTimestamp)).limitToLast(synLocDBSyncCandCurrentAbbrevsLimit = limit).addListenerForSingleValueEvent(synLocDBSyncCandAbbrevListener);
                            new Thread(synLocDBSyncCandAbbrevListenerTimeoutThread).start();
                        }

                        try {
                            // This returns after a listener result, a cancellation, a skip path,
                            // or any other party that counts this latch down.
                            synLocDBSyncCandAbbrevListenerLatch.await();
                        } catch (InterruptedException i) {
                            i.printStackTrace();
                        }

                    }

                }

                // This must run on every path, or every later run blocks forever at the
                // whole-method latch.
                synLocDBSyncCandWholeMethodLatch.countDown();

            }

        }).start();

    }




}
