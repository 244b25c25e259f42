package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import eu.ixtetro.UnknownAbbrevs.FirebaseLocalDAO;
import eu.ixtetro.UnknownAbbrevs.GetCurrentTimestampCallback;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class FirebaseDBHelper {

    /**
     * This is a mutable flag shared between a listener and its ListenerTimeoutThread. Access to it
     * is synchronized on synLocDBAnsListenersTimeoutGuard.
     */
    private static class ListenerTimeoutFlag{
        public ListenerTimeoutFlag(){
            flag = false;
        }

        private boolean flag;

        public boolean getFlag() {
            return flag;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }
    }

    private static FirebaseDBHelper instance = null;
    static CountDownLatch constructWholeMethodLatch = null;
    static final Object constructWholeMethodLatchGuard = new Object();

    /**
     * On the first call this builds the singleton. A construction latch is set so the sync threads
     * wait for the build to finish. Later calls ignore the arguments and may first start the
     * new-answer check. They then always call checkSyncDB.
     */
    public static FirebaseDBHelper getInstance(String lang, SharedPreferences pr, Context context){

        if(instance != null){

            boolean currentlyLoads = false;

            // The check is decided under loadingGuard. The storage flag is set to true before
            // loading starts, so a second caller sees it as set.
            synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard){
                if(!UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck)
                currentlyLoads = true;
            }

            if(UnknownAbbrevsStorage.getInstance().askingDialogPack != null){

                // Dialog mode 3 suppresses the new-answer load even when the flag allows it.
                if(UnknownAbbrevsStorage.getInstance().askingDialogPack.getDialogMode() == 3){
                    currentlyLoads = false;
                }

            }

            if(currentlyLoads) {

                boolean serviceIsAvailable = false;

                synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard){
                    if(UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability == 1)
                        serviceIsAvailable = true;
                }

                if(serviceIsAvailable){

                    boolean startLoadingData = false;

                    synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard){
                        UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = true;
                        startLoadingData = true;
                    }

                    if(startLoadingData) instance.loadDataForNewAnswerCheck(false, null);
                }
            }

            instance.checkSyncDB();

            return instance;
        }

        synchronized (constructWholeMethodLatchGuard) {

            // A new helper is built only when no construction is pending. A latch with count zero
            // is treated as finished and replaced together with the instance.
            if (constructWholeMethodLatch == null || constructWholeMethodLatch.getCount() == 0) {

                constructWholeMethodLatch = new CountDownLatch(1);
                instance = new FirebaseDBHelper(lang, pr, context);

            }
        }

        return instance;
    }

    private String languageShortcut = "";

    private String UserID = "";

    public FirebaseLocalDAO getFirebaseLocalDAO() {
        return firebaseLocalDAO;
    }

    public String getLanguageShortcut() {
        return languageShortcut;
    }

    public String getUserID() {
        return UserID;
    }

    private Map<String, IFirebaseDBHelper> observers;

    private final Object observersGuard = new Object();

    /**
     * Observers are keyed by name, so adding the same name again replaces the earlier observer.
     * The map is created on first use.
     */
    public void addObserver(IFirebaseDBHelper obs, String obsName){
        synchronized (observersGuard){
            if(observers == null) observers = new HashMap<>();
            observers.put(obsName, obs);
        }
    }

    /**
     * Removing a name that is not present does nothing, even before any observer exists.
     */
    public void removeObserver(String obsName){
        synchronized (observersGuard){
            if(observers != null && observers.containsKey(obsName)) observers.remove(obsName);
        }
    }

    /**
     * This returns false before the first observer has been added.
     */
    public boolean checkObserver(String obsName){
        synchronized (observersGuard){
            if(observers == null){
                return false;
            }
            else return observers.containsKey(obsName);
        }
    }

    private FirebaseLocalDAO firebaseLocalDAO = null;
    private final Object firebaseLocalDAOGuard = new Object();

    /*------------------------------------------------------SYNC LOCAL DB WITH NEW ANSWERS METHOD--------------------------------------- START*/

    private final Object synLocDBAnsWholeMethodLatchGuard = new Object();
    private CountDownLatch synLocDBAnsWholeMethodLatch = null;
    private CountDownLatch synLocDBAnsAbbrevListenerLatch = null;
    private CountDownLatch synLocDBAnsCurrentTimestampLatch = null;
    private String synLocDBAnsNewestTimestamp = null;
    private String synLocDBAnsOldestTimestamp = null;
    private String synLocDBAnsAbbrevSyncCounter = null;
    private int synLocDBAnsCycles;
    private int synLocDBAnsCurrentAbbrevsLimit;
    private ValueEventListener synLocDBAnsAbbrevListener = null;
    private ListenerTimeoutThread synLocDBAnsAbbrevListenerTimeoutThread = null;
    private ListenerTimeoutFlag synLocDBAnsListenersTimeout = null;
    private final Object synLocDBAnsListenersTimeoutGuard = new Object();
    private final Object synLocDBAnsListenersLatchGuard = new Object();

    public void syncLocalDBAnswers() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                // A sync must not start while getInstance is still building the singleton. The
                // latch set there is awaited first.
                synchronized (constructWholeMethodLatchGuard) {
                    if (constructWholeMethodLatch != null){
                        if(constructWholeMethodLatch.getCount() > 0) try {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                       }
                    }
                }

                // Only one sync runs at a time. A new run waits for the previous run's latch, then
                // installs its own latch. That latch is released on the last line of the thread.
                synchronized (synLocDBAnsWholeMethodLatchGuard) {
                    if (synLocDBAnsWholeMethodLatch != null){
                        if(synLocDBAnsWholeMethodLatch.getCount() > 0) try {

                            // wait for a previous run of this method to finish
                            synLocDBAnsWholeMethodLatch.await();

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Every path below must reach the final countDown. Otherwise later calls block
                    // forever at the await above.
                    synLocDBAnsWholeMethodLatch = new CountDownLatch(1);
                }

                synLocDBAnsAbbrevListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // The timeout thread is turned off first so it cannot fire while
                                // this result is processed. If it has already fired, the flag is
                                // set and this late result is dropped.
                                synchronized (synLocDBAnsListenersTimeoutGuard){
                                    synLocDBAnsAbbrevListenerTimeoutThread.turnedOff = true;
                                }

                                boolean timeoutFlag = false;

                                synchronized (synLocDBAnsListenersTimeoutGuard){
                                    timeoutFlag = synLocDBAnsListenersTimeout.getFlag();
                                }

                                if(timeoutFlag) {
                                    return;
                                }


                                // The whole result is handled under the latch guard. Answers are
                                // added, the counters are updated and the checked area is saved as
                                // one step against onCancelled.
                                synchronized (synLocDBAnsListenersLatchGuard) {

                                    Map<String, Map<String, Object>> map = null;

                                    String tempOldestTimestamp = "";

                                    String tempNewestTimestamp = "";

                                    Map<String, Object> map2;

                                    if (dataSnapshot != null && dataSnapshot.exists()) {

                                        String abbrevNodeKey;

                                        map = (Map<String, Map<String, Object>>) dataSnapshot.getValue();

                                        if (map != null) {

                                            for (Map.Entry<String, Map<String, Object>> firstEntry : map.entrySet()) {

                                                map2 = firstEntry.getValue();

                                                abbrevNodeKey = firstEntry.getKey();

                                                if (map2.containsKey("Created") && map2.containsKey("AbbrevName")) {

                                                    synchronized (firebaseLocalDAOGuard) {
                                                        firebaseLocalDAO.addNewAnswer(String.valueOf(map2.get("AbbrevName")),
                                                                String.valueOf(map2.get("Created")), abbrevNodeKey);
                                                    }

                                                    // Timestamps are compared as longs, not strings, so
                                                    // "900" sorts before "1000". The empty string means
                                                    // that no entry has been seen yet.
                                                    if(tempOldestTimestamp.equals("") || (Long.valueOf(tempOldestTimestamp) > Long.valueOf(String.valueOf(map2.get("Created"))))){
                                                        tempOldestTimestamp = String.valueOf(map2.get("Created"));
                                                    }

                                                    if(tempNewestTimestamp.equals("") || (Long.valueOf(tempNewestTimestamp) < Long.valueOf(String.valueOf(map2.get("Created"))))){
                                                        tempNewestTimestamp = String.valueOf(map2.get("Created"));
                                                    }

                                                }
                                            }

                                            // The counter adds the size of the whole snapshot,
                                            // including children that lack "Created" or
                                            // "AbbrevName". It is kept as a String and parsed with
                                            // Integer.valueOf on every use.
                                            synLocDBAnsAbbrevSyncCounter = String.valueOf(Integer.valueOf(synLocDBAnsAbbrevSyncCounter) + map.size());

                                        }

                                    }

                                    if(!tempOldestTimestamp.equals("") && !tempNewestTimestamp.equals("")){

                                        // A full page, with as many children as were requested,
                                        // means older entries may remain in the range. Only the
                                        // span from the oldest received timestamp up to the
                                        // queried newest one is saved as checked.
                                        if(map.size() >= synLocDBAnsCurrentAbbrevsLimit){

                                            synchronized (firebaseLocalDAOGuard) {
                                                firebaseLocalDAO.saveAnswersCheckedArea(tempOldestTimestamp, synLocDBAnsNewestTimestamp);
                                            }

                                        }
                                        else if(!synLocDBAnsOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")){
                                                synchronized (firebaseLocalDAOGuard) {
                                                    firebaseLocalDAO.saveAnswersCheckedArea(synLocDBAnsOldestTimestamp, synLocDBAnsNewestTimestamp);
                                                }
                                        }
                                        else{
                                            synchronized (firebaseLocalDAOGuard) {
                                                firebaseLocalDAO.saveAnswersCheckedArea(tempOldestTimestamp, synLocDBAnsNewestTimestamp);
                                            }
                                        }

                                    }
                                    else{

                                        // If no usable entry arrived, the queried range is still
                                        // saved as checked. When the lower bound is the marker
                                        // string, the area is recorded from "0".
                                        if(!synLocDBAnsOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")){
                                            synchronized (firebaseLocalDAOGuard){
                                                firebaseLocalDAO.saveAnswersCheckedArea(synLocDBAnsOldestTimestamp, synLocDBAnsNewestTimestamp);
                                            }
                                        }
                                        else{
                                            synchronized (firebaseLocalDAOGuard){
                                                firebaseLocalDAO.saveAnswersCheckedArea("0", synLocDBAnsNewestTimestamp);
                                            }
                                        }

                                    }

                                }

                                // The follow-up query runs only while fewer than 3 entries have
                                // been counted and fewer than 4 cycles have run. The counter
                                // starts at "0" and the cycles at 1, so at most three follow-up
                                // queries are made per run.
                                if(Integer.valueOf(synLocDBAnsAbbrevSyncCounter) < 3 && synLocDBAnsCycles < 4){

                                    // continue with the newest area that has not been checked yet
                                    synchronized (firebaseLocalDAOGuard){
                                        synLocDBAnsOldestTimestamp = firebaseLocalDAO.getOldestTimestampOfNewestUncheckedArea("AnswersAreas");
                                        synLocDBAnsNewestTimestamp = firebaseLocalDAO.getNewestTimestampOfNewestUncheckedArea("AnswersAreas");
                                    }

                                    // An unknown oldest bound paired with a known newest bound is
                                    // widened to start at "0". The query then covers everything up
                                    // to the newest timestamp.
                                    if(synLocDBAnsOldestTimestamp.equals("kfj&64H83)8&32#*,9*7") && !synLocDBAnsNewestTimestamp.equals("kfj&64H83)8&32#*,9*7")){
                                        synLocDBAnsOldestTimestamp = "0";
                                    }

                                    // If either bound is still the marker string, or both are "0",
                                    // no further query is made and the waiting sync thread is
                                    // released.
                                    if(synLocDBAnsOldestTimestamp.equals("kfj&64H83)8&32#*,9*7") || synLocDBAnsNewestTimestamp.equals("kfj&64H83)8&32#*,9*7")){

                                        if(synLocDBAnsAbbrevListenerLatch.getCount() > 0)
                                            synLocDBAnsAbbrevListenerLatch.countDown();

                                    }
                                    else if(synLocDBAnsOldestTimestamp.equals("0") && synLocDBAnsNewestTimestamp.equals("0")){

                                        if(synLocDBAnsAbbrevListenerLatch.getCount() > 0)
                                            synLocDBAnsAbbrevListenerLatch.countDown();

                                    }
                                    else {

                                        // The next query asks only for the entries still missing
                                        // up to 3. For example, a counter of 1 gives a limit of 2,
                                        // stored in synLocDBAnsCurrentAbbrevsLimit for the size
                                        // check in the next callback.
                                        int abbrevsLimit = 3 - Integer.valueOf(synLocDBAnsAbbrevSyncCounter);

                                        synLocDBAnsCycles++;

                                        // Each query gets a new timeout thread, sharing the same
                                        // flag, guard and latch. The thread is started only after
                                        // the listener is attached.
                                        synLocDBAnsAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBAnsListenersTimeout,
                                                synLocDBAnsListenersTimeoutGuard, synLocDBAnsAbbrevListenerLatch);

                                        FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AnswersTimestamps")
                                                .orderByChild("Created").startAt(Long.valueOf(synLocDBAnsOldestTimestamp))
                                                .endAt(Long.valueOf(synLocDBAnsNewestTimestamp)).limitToLast(
                                                        synLocDBAnsCurrentAbbrevsLimit = abbrevsLimit).addListenerForSingleValueEvent(synLocDBAnsAbbrevListener);

                                        new Thread(synLocDBAnsAbbrevListenerTimeoutThread).start();

                                    }

                                }
                                else {
                                    if(synLocDBAnsAbbrevListenerLatch.getCount() > 0)
                                        synLocDBAnsAbbrevListenerLatch.countDown();
                                }

                            }

                        }).start();

                    }

                    // A cancelled query releases the waiting sync thread under the same guard that
                    // onDataChange uses.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synLocDBAnsListenersLatchGuard) {
                                    if(synLocDBAnsAbbrevListenerLatch.getCount() > 0)
                                    synLocDBAnsAbbrevListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                boolean checkerVisited = false;

                boolean serviceIsAvailable = false;

                synchronized (firebaseLocalDAOGuard){
                    // The answers fetch runs only when the local store holds at most 2 answers,
                    // and only while service availability equals 1.
                    if(firebaseLocalDAO.getAnswersCount() <= 2) checkerVisited = true;
                }

                synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard){
                    if(UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability == 1)
                        serviceIsAvailable = true;
                }

                if (checkerVisited && serviceIsAvailable) {

                        synLocDBAnsCurrentTimestampLatch = new CountDownLatch(1);

                        // This blocks until the server timestamp arrives. It becomes the newest
                        // bound of every query in this run.
                        getCurrentTimestampWithHttp(new GetCurrentTimestampCallback() {
                            @Override
                            public void onTimestampReceived(String timestamp) {
                                synLocDBAnsNewestTimestamp = timestamp;
                                synLocDBAnsCurrentTimestampLatch.countDown();
                            }
                        }, "Answers");


                        try {
                            synLocDBAnsCurrentTimestampLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        synchronized (firebaseLocalDAOGuard) {
                            synLocDBAnsOldestTimestamp = firebaseLocalDAO.getEndOfAnswersCheckedArea();
                        }

                        // A new timeout flag is made for each run, so a timeout from an earlier
                        // run cannot cancel this one.
                        synchronized (synLocDBAnsListenersTimeoutGuard){
                            synLocDBAnsListenersTimeout = new ListenerTimeoutFlag();
                        }

                        // When the timestamp request returns the failure marker string, no query
                        // is made and the run only releases its whole-method latch.
                        if (!synLocDBAnsNewestTimestamp.equals("qr$we8&83#7@8")) {

                            synLocDBAnsAbbrevListenerLatch = new CountDownLatch(1);

                            synLocDBAnsAbbrevSyncCounter = "0";

                            synLocDBAnsCycles = 1;

                            // With a known end of the checked area, the query covers the range
                            // from that end up to now. Without one, it takes the newest 3 entries
                            // up to now.
                            if (!synLocDBAnsOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")) {

                                synLocDBAnsAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBAnsListenersTimeout,
                                        synLocDBAnsListenersTimeoutGuard, synLocDBAnsAbbrevListenerLatch);

                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AnswersTimestamps")
                                        .orderByChild("Created").startAt(Long.valueOf(synLocDBAnsOldestTimestamp))
                                        .endAt(Long.valueOf(synLocDBAnsNewestTimestamp)).limitToLast(synLocDBAnsCurrentAbbrevsLimit = 3)
                                        .addListenerForSingleValueEvent(synLocDBAnsAbbrevListener);

                                new Thread(synLocDBAnsAbbrevListenerTimeoutThread).start();

                            } else {

                                synLocDBAnsAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBAnsListenersTimeout,
                                        synLocDBAnsListenersTimeoutGuard, synLocDBAnsAbbrevListenerLatch);

                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AnswersTimestamps")
                                        .orderByChild("Created").endAt(Long.valueOf(synLocDBAnsNewestTimestamp))
                                        .limitToLast(synLocDBAnsCurrentAbbrevsLimit = 3)
                                        .addListenerForSingleValueEvent(synLocDBAnsAbbrevListener);

                                new Thread(synLocDBAnsAbbrevListenerTimeoutThread).start();

                            }

                            // This waits until a callback, onCancelled or the timeout thread
                            // counts the listener latch down. It ends the chain of follow-up
                            // queries.
                            try {
                                synLocDBAnsAbbrevListenerLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    synLocDBAnsWholeMethodLatch.countDown();
            }
        }).start();
    }

    /*------------------------------------------------------SYNC LOCAL DB WITH NEW ANSWERS METHOD--------------------------------------- STOP*/

}
