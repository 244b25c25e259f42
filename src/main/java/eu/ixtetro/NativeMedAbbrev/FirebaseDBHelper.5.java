package eu.ixtetro.NativeMedAbbrev;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import eu.ixtetro.UnknownAbbrevs.FirebaseLocalDAO;
import eu.ixtetro.UnknownAbbrevs.GetCurrentTimestampCallback;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Runs background synchronisation of abbreviations from the remote Firebase database into the
 * local database. Several latches serialise runs, and the shared fields hold the state of a single
 * run, which can span several chained queries.
 */
public class FirebaseDBHelper {

    static CountDownLatch constructWholeMethodLatch = null;
    static final Object constructWholeMethodLatchGuard = new Object();
    private String languageShortcut = "";
    private FirebaseLocalDAO firebaseLocalDAO = null;
    private final Object firebaseLocalDAOGuard = new Object();
    private final Object synLocDBWholeMethodLatchGuard = new Object();
    private CountDownLatch synLocDBWholeMethodLatch = null;
    private CountDownLatch synLocDBAbbrevListenerLatch = null;
    private CountDownLatch synLocDBCurrentTimestampLatch = null;
    private String synLocDBNewestTimestamp = null;
    private String synLocDBOldestTimestamp = null;
    private String synLocDBAbbrevSyncCounter = null;
    private int synLocDBCurrentAbbrevsLimit;
    private int synLocDBCycles;
    private ListenerTimeoutFlag synLocDBListenersTimeout = null;
    private final Object synLocDBListenersTimeoutGuard = new Object();
    private ValueEventListener synLocDBAbbrevListener = null;
    private ListenerTimeoutThread synLocDBAbbrevListenerTimeoutThread = null;
    private final Object synLocDBListenersLatchGuard = new Object();

    /**
     * Mutable flag that is shared with the listener timeout thread. It is read and written only
     * while holding synLocDBListenersTimeoutGuard.
     */
    private static class ListenerTimeoutFlag {

        private boolean flag = false;
        public ListenerTimeoutFlag() {
        }
        public boolean getFlag() {
            return flag;
        }
        public void setFlag(boolean flag) {
            this.flag = flag;
        }

    }

    /**
     * Returns at once, because all work runs on a new thread. Each query result is handled on yet
     * another thread, so the local DAO is never touched on the listener callback thread.
     */
    public void syncLocalDBAbbrevs(final boolean forceSynchro){

        new Thread(new Runnable() {
            @Override
            public void run() {

                // The guard stays held while awaiting, so any other thread entering this block
                // also blocks until the static latch reaches zero.
                synchronized (constructWholeMethodLatchGuard){
                    if(constructWholeMethodLatch != null && constructWholeMethodLatch.getCount() > 0){
                        try {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Wait for a previous synchronisation to finish, then take the lock
                synchronized (synLocDBWholeMethodLatchGuard){
                    if(synLocDBWholeMethodLatch != null && synLocDBWholeMethodLatch.getCount() > 0){
                        try {
                            synLocDBWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    synLocDBWholeMethodLatch = new CountDownLatch(1);
                }

                synLocDBAbbrevListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        // The database client delivers the callback on its own thread, so the DAO
                        // writes and any follow-up query run elsewhere.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // turnedOff is set before the timeout flag is read. If the flag is
                                // already set, the timeout has won the race and this result is
                                // ignored entirely.
                                synchronized (synLocDBListenersTimeoutGuard){
                                    synLocDBAbbrevListenerTimeoutThread.turnedOff = true;
                                }

                                boolean listenerTimeout;
                                synchronized (synLocDBListenersTimeoutGuard){
                                    listenerTimeout = synLocDBListenersTimeout.getFlag();
                                }
                                // On timeout, nothing is stored and the listener latch is left to
                                // the timeout path.
                                if(!listenerTimeout){

                                    // Lock for adding abbrevs
                                    synchronized(synLocDBListenersLatchGuard){
                                        // Oldest and newest timestamps among the retrieved abbreviations
                                        String oldest, newest;
                                        oldest = "";
                                        newest = "";

                                        Map<String,Object> node;
                                        Map<String,Map<String,Object>> mapOfNodes = null;
                                        if(dataSnapshot != null && dataSnapshot.exists()){
                                            mapOfNodes = (Map<String,Map<String,Object>>) dataSnapshot.getValue();
                                            if(mapOfNodes != null){
                                                for(Map.Entry<String,Map<String,Object>> nodeEntry : mapOfNodes.entrySet()){
                                                    node = nodeEntry.getValue();
                                                    if(node.containsKey("Created") && node.containsKey("AbbrevName")){
                                                        String nodeKey = nodeEntry.getKey();
                                                        // Add abbreviation to local DB
                                                        synchronized(firebaseLocalDAOGuard){
                                                            firebaseLocalDAO.addNewAbbrev(String.valueOf(node.get("AbbrevName")),
                                                                    String.valueOf(node.get("Created")), nodeKey);
                                                        }
                                                        // Created values are compared numerically, so a
                                                        // non-numeric value throws NumberFormatException.
                                                        // For example, Created values of 100, 250 and 175
                                                        // give oldest "100" and newest "250".
                                                        if(oldest.equals("") || Long.valueOf(oldest) > Long.valueOf(String.valueOf(node.get("Created")))){
                                                            oldest = String.valueOf(node.get("Created"));
                                                        }
                                                        if(newest.equals("") || Long.valueOf(newest) < Long.valueOf(String.valueOf(node.get("Created")))){
                                                            newest = String.valueOf(node.get("Created"));
                                                        }
                                                    }
                                                }
                                                // The counter is kept as a decimal string. It grows
                                                // by every node returned, including nodes skipped
                                                // because they lack Created or AbbrevName.
                                                synLocDBAbbrevSyncCounter = String.valueOf(Integer.valueOf(synLocDBAbbrevSyncCounter) + mapOfNodes.size());
                                            }
                                        }

                                    /* Record checked time area
                                     * If the number of abbreviations retrieved is equal to or greater than the limit of searched abbreviations,
                                     * the checked area starts at the oldest retrieved timestamp.
                                     */
                                        if(!oldest.equals("") && !newest.equals("")){
                                            // limitToLast keeps the newest N matches. When N were
                                            // returned, older matches may still be unfetched, so
                                            // only the range from the oldest retrieved value up to
                                            // the upper bound counts as checked. For example, a
                                            // limit of 7, seven results whose oldest is 120, and
                                            // an upper bound of 500 record the range 120–500.
                                            if(mapOfNodes.size() >= synLocDBCurrentAbbrevsLimit){
                                                // Limit reached
                                                synchronized(firebaseLocalDAOGuard){
                                                    firebaseLocalDAO.saveAbbrevsCheckedArea(oldest, synLocDBNewestTimestamp);
                                                }
                                            } else {
                                                // Limit not reached
                                                if(!synLocDBOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")){
                                                    synchronized(firebaseLocalDAOGuard){
                                                        firebaseLocalDAO.saveAbbrevsCheckedArea(synLocDBOldestTimestamp, synLocDBNewestTimestamp);
                                                    }
                                                } else {
                                                    // The query had no lower bound, so the checked range
                                                    // starts at the oldest returned value.
                                                    synchronized(firebaseLocalDAOGuard){
                                                        firebaseLocalDAO.saveAbbrevsCheckedArea(oldest, synLocDBNewestTimestamp);
                                                    }
                                                }
                                            }
                                        } else {
                                            // No abbreviations retrieved
                                            if(!synLocDBOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")){
                                                synchronized(firebaseLocalDAOGuard){
                                                    firebaseLocalDAO.saveAbbrevsCheckedArea(synLocDBOldestTimestamp, synLocDBNewestTimestamp);
                                                }
                                            } else {
                                                // All the abbreviations on remote DB are checked
                                                synchronized(firebaseLocalDAOGuard){
                                                    // The query was open-ended downwards and returned
                                                    // nothing, so everything up to the upper bound
                                                    // counts as checked, starting from "0".
                                                    firebaseLocalDAO.saveAbbrevsCheckedArea("0", synLocDBNewestTimestamp);
                                                }
                                            }
                                        }
                                    }

                                    /* Synchronisation cycles:
                                     * A number of cycles is performed until the synchronisation has been completed
                                     * or the limit of synchronisation cycles is reached.
                                     */
                                    if(Integer.valueOf(synLocDBAbbrevSyncCounter) < 7 && synLocDBCycles < 4){
                                        // Check if there is still any abbreviation to be searched in remote Firebase DB
                                        synchronized(firebaseLocalDAOGuard){
                                            // The next query range is re-read from the DAO after
                                            // the checked range was saved above, so each cycle
                                            // asks for the newest range still unchecked.
                                            synLocDBOldestTimestamp = firebaseLocalDAO.getOldestTimestampOfNewestUncheckedArea("AbbrevsAreas");
                                            synLocDBNewestTimestamp = firebaseLocalDAO.getNewestTimestampOfNewestUncheckedArea("AbbrevsAreas");
                                        }
                                        // Control values
                                        if(synLocDBOldestTimestamp.equals("kfj&64H83)8&32#*,9*7") && !synLocDBNewestTimestamp.equals("kfj&64H83)8&32#*,9*7")){
                                            // The DAO marker in the lower bound alone means there
                                            // is no lower limit. "0" lets it go through
                                            // Long.valueOf into startAt.
                                            synLocDBOldestTimestamp = "0"; // default value for 0 timestamp
                                        }
                                        if(synLocDBOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")
                                                || synLocDBNewestTimestamp.equals("kfj&64H83)8&32#*,9*7")){
                                            // Without a usable upper bound no query can be built,
                                            // so the waiting thread is released.
                                            if(synLocDBAbbrevListenerLatch.getCount() > 0){
                                                synLocDBAbbrevListenerLatch.countDown();
                                            }
                                        } else if(synLocDBOldestTimestamp.equals("0") && synLocDBNewestTimestamp.equals("0")){
                                            // Sync finished
                                            if(synLocDBAbbrevListenerLatch.getCount() > 0){
                                                synLocDBAbbrevListenerLatch.countDown();
                                            }
                                        } else {

                                            // It is possible to launch a new query to the DB, now limiting to the remaining number of abbreviations
                                            int remainingAbbrevs = 7 - Integer.valueOf(synLocDBAbbrevSyncCounter);

                                            // Keep control of the number of iterations for this synchronisation
                                            synLocDBCycles += 1;

                                            // Listener timeout control
                                            synLocDBAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBListenersTimeout, synLocDBListenersTimeoutGuard, synLocDBAbbrevListenerLatch);

                                            // Run Abbreviations query
                                            DatabaseReference refAbbrevs;
                                            refAbbrevs = FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("AbbrevsTimestamps");
                                            Query queryAbbrevs = refAbbrevs.orderByChild("Created")
                                                    .startAt(Long.valueOf(synLocDBOldestTimestamp))
                                                    .endAt(Long.valueOf(synLocDBNewestTimestamp))
                                                    .limitToLast(synLocDBCurrentAbbrevsLimit = remainingAbbrevs);
                                            queryAbbrevs.addListenerForSingleValueEvent(synLocDBAbbrevListener);
                                            new Thread(synLocDBAbbrevListenerTimeoutThread).start();
                                        }
                                    } else {
                                        // The number of synchronised abbreviations or cycles has reached the limit
                                        if(synLocDBAbbrevListenerLatch.getCount() > 0){
                                            synLocDBAbbrevListenerLatch.countDown();
                                        }
                                    }
                                }
                            }
                        }).start();
                    }
                    // On cancellation the latch is still counted down, so the waiting sync thread
                    // does not block on this query.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Countdown for synLocDBAbbrevListenerLatch
                                synchronized(synLocDBListenersLatchGuard){
                                    // Counts down only if the latch is still above zero, because
                                    // the timeout or data path may already have released it.
                                    if(synLocDBAbbrevListenerLatch.getCount() > 0){
                                        synLocDBAbbrevListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }
                };

                /* This synchronisation cycle does not take place if more than three
                 * not seen abbreviations are already on the local DB.
                 * Also, the forceSynchro argument allows to set aside this control, thus forcing
                 * the synchronisation.
                 */
                boolean sync;
                // The sync is skipped when more than 3 not-seen abbreviations are stored locally,
                // unless forceSynchro is true.
                synchronized (firebaseLocalDAOGuard){
                    // forceSynchro on true always syncs with remote DB, regardless of the number of not seen
                    // abbrevs already stored
                    sync = (!forceSynchro && firebaseLocalDAO.countNotSeenAbbrevs() > 3) ? false : true;
                }
                
                boolean available;
                synchronized(UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                    // Only an availability value of exactly 1 permits syncing.
                    available = UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability == 1 ? true : false;
                }

                if(sync && available){
                    /* Synchronisation of the local DB along with some timestamp registers Firebase
                     * First, the newest timestamp and the oldest not checked timestamp are sought for
                     */
                    synLocDBCurrentTimestampLatch = new CountDownLatch(1);

                    // Get the current timestamp
                    getCurrentTimestampWithHttp(new GetCurrentTimestampCallback() {
                        @Override
                        public void onTimestampReceived(String newestRemoteTimestamp) {
                            synLocDBNewestTimestamp = newestRemoteTimestamp;
                            synLocDBCurrentTimestampLatch.countDown();
                        }
                    }, "Abbrevs");
                    try {
                        // Blocks until the callback stores the timestamp, because the queries
                        // below need it.
                        synLocDBCurrentTimestampLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    synchronized(firebaseLocalDAOGuard){
                        // The lower bound resumes from where the last checked range ended.
                        synLocDBOldestTimestamp = firebaseLocalDAO.getEndOfAbbrevsCheckedArea();
                    }

                    /* The abbreviations synchronisation takes place based on the oldest and newest
                     * timestamps that have been previously got.
                     */
                    synchronized(synLocDBListenersTimeoutGuard){
                        // A fresh flag per run, so a timeout from an earlier run cannot affect
                        // this one.
                        synLocDBListenersTimeout = new ListenerTimeoutFlag();
                    }
                    // The returned timestamp is compared with a separate marker string. Querying
                    // happens only when it differs.
                    if(!synLocDBNewestTimestamp.equals("qr$we8&83#7@8")){

                        // Latch for abbrevs listener
                        synLocDBAbbrevListenerLatch = new CountDownLatch(1);

                        // Control of iterations of synchronisation cycles
                        synLocDBAbbrevSyncCounter = "0";
                        synLocDBCycles = 1;

                        // When the lower bound is the DAO marker, the query below omits startAt
                        // and reads from the start of the range.
                        if(!synLocDBOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")){

                            // Listener timeout control
                            synLocDBAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBListenersTimeout, synLocDBListenersTimeoutGuard, synLocDBAbbrevListenerLatch);

                            // Run Abbreviations query
                            DatabaseReference refAbbrevs;
                            refAbbrevs = FirebaseDatabase.getInstance().getReference()
                                    .child(languageShortcut)
                                    .child("AbbrevsTimestamps");
                            Query queryAbbrevs = refAbbrevs.orderByChild("Created")
                                    .startAt(Long.valueOf(synLocDBOldestTimestamp))
                                    .endAt(Long.valueOf(synLocDBNewestTimestamp))
                                    .limitToLast(synLocDBCurrentAbbrevsLimit = 7);
                            queryAbbrevs.addListenerForSingleValueEvent(synLocDBAbbrevListener);
                            new Thread(synLocDBAbbrevListenerTimeoutThread).start();

                        } else {

                            // Listener timeout control
                            synLocDBAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBListenersTimeout, synLocDBListenersTimeoutGuard, synLocDBAbbrevListenerLatch);

                            // Run Abbreviations query
                            DatabaseReference refAbbrevs;
                            refAbbrevs = FirebaseDatabase.getInstance().getReference()
                                    .child(languageShortcut)
                                    .child("AbbrevsTimestamps");
                            Query queryAbbrevs = refAbbrevs.orderByChild("Created")
                                    .endAt(Long.valueOf(synLocDBNewestTimestamp))
                                    .limitToLast(synLocDBCurrentAbbrevsLimit = 7);
                            queryAbbrevs.addListenerForSingleValueEvent(synLocDBAbbrevListener);
                            new Thread(synLocDBAbbrevListenerTimeoutThread).start();

                        }
                        try {
                            // Waits until the data, cancel or timeout path counts the latch down,
                            // which ends the whole chain of queries.
                            synLocDBAbbrevListenerLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
                // Reached on every path through run(), which releases the next waiting sync.
                synLocDBWholeMethodLatch.countDown();
            }
        }).start();
    }

}
