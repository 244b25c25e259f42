package eu.ixtetro.NativeMedAbbrev;
import android.util.Log;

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
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import eu.ixtetro.UnknownAbbrevs.WriteInFirebaseCallback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class FirebaseDBHelper {

    /**
     * Shared by every instance. When it is set and above zero, a new addition waits on it before
     * it starts its own work.
     */
    static CountDownLatch constructWholeMethodLatch = null;
    static final Object constructWholeMethodLatchGuard = new Object();

    private Map<String, IFirebaseDBHelper> observers;
    private boolean onlyNewStyle = false;
    private final Object OnlyNewStyleGuard = new Object();
    private String languageShortcut = "";
    private String UserID = "";
    private final Object observersGuard = new Object();

    private Map<String, Object> newAbbrevAddMap = null;

    private ValueEventListener newAbbrevRefCountListener = null;
    private ValueEventListener newAbbrevRefTotListener = null;
    private ValueEventListener newAbbrevOldPresenceListener = null;
    private ValueEventListener newAbbrevCreditsListener = null;
    private ValueEventListener newAbbrevRefTotLastListener = null;
    private ValueEventListener newAbbrevAbbrevKeyMapListener = null;

    private ListenerTimeoutThread newAbbrevRefCountListenerTimeoutThread = null;
    private ListenerTimeoutThread newAbbrevRefTotListenerTimeoutThread = null;
    private ListenerTimeoutThread newAbbrevOldPresenceListenerTimeoutThread = null;
    private ListenerTimeoutThread newAbbrevCreditsListenerTimeoutThread = null;
    private ListenerTimeoutThread newAbbrevRefTotLastListenerTimeoutThread = null;
    private ListenerTimeoutThread newAbbrevAbbrevKeyMapListenerTimeoutThread = null;

    /**
     * Holds one count per addition in progress. Every exit path of initializeNewAbbrevAddition
     * counts it down, so the next addition can start.
     */
    private CountDownLatch newAbbrevWholeMethodLatch = null;
    private CountDownLatch newAbbrevPresenceLatch = null;
    private CountDownLatch newAbbrevAbbrevKeyMapListenerLatch = null;
    private CountDownLatch newAbbrevRefCountListenerLatch = null;
    private CountDownLatch newAbbrevRefTotListenerLatch = null;
    private CountDownLatch newAbbrevCreditsListenerLatch = null;
    private CountDownLatch newAbbrevRefTotLastListenerLatch = null;
    private CountDownLatch newAbbrevContainsSignsLatch = null;

    //0 = Abbreviation not in the DB
    //1 = Abbreviation already in the DB
    //-1 = something went wrong with getting this information
    private int newAbbrevPresence = -1;
    private String newAbbrevRefCountLastKey = null;
    private String newAbbrevRefTotCountZeroKey = null;

    private String newAbbrevRefTotCountLastKey = null;

    private String newAbbrevCreditsNum = null;
    private boolean newAbbrevIsAddedAbbrevNewStyle = false;
    private boolean newAbbrevOnlyNewStyle = false;

    /**
     * One flag is shared by all listener timeout threads of an addition. Once it is set, no
     * further queries are chained and the addition ends as failed.
     */
    private ListenerTimeoutFlag newAbbrevListenersTimeout = null;
    private final Object newAbbrevListenersTimeoutGuard = new Object();
    /**
     * Guards the fields the listeners fill in. Each listener writes under this lock and counts
     * down its latch only after the lock is released.
     */
    private final Object newAbbrevListenersGuard = new Object();
    private final Object newAbbrevWholeMethodLatchGuard = new Object();

    private ValueEventListener remOverAbbrevNameListener = null;
    private ValueEventListener remOverRefCountListener = null;
    private ValueEventListener remOverRefCountLastListener = null;
    private ValueEventListener remOverRefTotListener = null;
    private ValueEventListener remOverRefTotLastListener = null;
    private ValueEventListener remOverAnswerAuthorListener = null;
    private ValueEventListener remOverRefusalsNumberListener = null;
    private ValueEventListener remOverAbbrevKeyNodeListener = null;

    private ListenerTimeoutThread remOverAbbrevNameListenerTimeoutThread = null;
    private ListenerTimeoutThread remOverRefCountListenerTimeoutThread = null;
    private ListenerTimeoutThread remOverRefCountLastListenerTimeoutThread = null;
    private ListenerTimeoutThread remOverRefTotListenerTimeoutThread = null;
    private ListenerTimeoutThread remOverRefTotLastListenerTimeoutThread = null;
    private ListenerTimeoutThread remOverAnswerAuthorListenerTimeoutThread = null;
    private ListenerTimeoutThread remOverRefusalsNumberListenerTimeoutThread = null;
    private ListenerTimeoutThread remOverAbbrevKeyNodeListenerTimeoutThread = null;

    private boolean remOverAbbrevSynchro = false;
    private boolean remOverIsRemovedAbbrevNewStyle = false;
    private boolean remOverOnlyNewStyle = false;
    private String remOverAbbrevName = null;
    private String remOverRefusalsNum = null;
    private String remOverAnswerAuthor = null;
    private String remOverRefCountAbbIndex = null;
    private String remOverRefCountLastAbbrev = null;
    private String remOverRefTotAbbIndex = null;
    private String remOverRefTotLastAbbrev = null;
    private String remOverRefCountLastIndex = null;
    private String remOverRefTotLastIndex = null;
    private String remOverAbbrevNodeKey = null;

    private CountDownLatch remOverRefCountListenerLatch = null;
    private CountDownLatch remOverRefCountLastListenerLatch = null;
    private CountDownLatch remOverRefTotListenerLatch = null;
    private CountDownLatch remOverRefTotLastListenerLatch = null;
    private CountDownLatch remOverAbbrevNameListenerLatch = null;
    private CountDownLatch remOverContainsSignsLatch = null;

    /**
     * Runs on its own thread. It reads all the data it needs, sets the busy flag, writes one
     * grouped update and then reports the outcome to the "BaseBrowserActivity" observer. When
     * isOverriding is true, the user's current abbreviation (Users/<id>/AbbrevName) is removed in
     * the same update. Every outcome ends in exactly one countdown of newAbbrevWholeMethodLatch.
     */
    public void initializeNewAbbrevAddition(final String abbrevToAdd, final boolean isOverriding){
        new Thread(new Runnable() {
            @Override
            public void run() {
                //Waits for a running construction and for a previous addition to finish.
                synchronized (constructWholeMethodLatchGuard) {
                    // The guard stays held while this waits, so other additions queue behind it
                    // here as well.
                    if(constructWholeMethodLatch != null){
                        if(constructWholeMethodLatch.getCount() > 0){
                            try{
                                constructWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // The check, the wait and the creation of the new latch all happen under one lock.
                // Two additions therefore cannot both see a finished latch and run at the same
                // time.
                synchronized (newAbbrevWholeMethodLatchGuard){
                    if(newAbbrevWholeMethodLatch != null){
                        if(newAbbrevWholeMethodLatch.getCount() > 0){
                            try{
                                newAbbrevWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Must be created before any listener or callback can count it down. Every
                    // path below counts it down exactly once.
                    newAbbrevWholeMethodLatch = new CountDownLatch(1);
                }
                final String wordToAdd = abbrevToAdd;

                //Listeners used by this method.
                if(isOverriding){
                    // Reads RefusalsCount of the old-style abbreviation being overridden. When it
                    // is found, this listener starts the four queries that locate that
                    // abbreviation in the refusal queues.
                    remOverRefusalsNumberListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    //Turns off the timeout thread of this listener.
                                    synchronized (newAbbrevListenersTimeoutGuard) {
                                        // Turned off before any data is handled, so the timeout
                                        // thread does not fire while the data is processed.
                                        remOverRefusalsNumberListenerTimeoutThread.turnedOff = true;
                                    }
                                    synchronized (newAbbrevListenersGuard) {
                                        if (dataSnapshot != null) {
                                            if (dataSnapshot.exists()) {
                                                remOverRefusalsNum = (String) dataSnapshot.getValue();
                                            } else {
                                                // Marks a missing value. The final checks treat this
                                                // marker differently from the one set in
                                                // onCancelled.
                                                remOverRefusalsNum = "efha7^K#cjD$S*6";
                                            }
                                        } else {
                                            remOverRefusalsNum = "efha7^K#cjD$S*6";
                                        }
                                        boolean timeoutFlag;
                                        synchronized (newAbbrevListenersTimeoutGuard) {
                                            timeoutFlag = newAbbrevListenersTimeout.getFlag();
                                        }
                                        // When another listener has already timed out, no further
                                        // queries are started and the dependent fields stay null.
                                        if (!timeoutFlag) {
                                            // The refusal queues are queried only when a refusal
                                            // count exists. Otherwise the queue fields keep their
                                            // null value, and the overriding checks later reject
                                            // them.
                                            if (!remOverRefusalsNum.equals("efha7^K#cjD$S*6")) {
                                                // Cleared so that values left by an earlier addition
                                                // cannot pass the null checks.
                                                remOverRefCountAbbIndex = null;
                                                remOverRefCountLastAbbrev = null;
                                                remOverRefCountLastIndex = null;
                                                remOverRefTotAbbIndex = null;
                                                remOverRefTotLastIndex = null;
                                                remOverRefTotLastAbbrev = null;
                                                // All four latches are created before the first
                                                // query starts. The wait loop can then find each one
                                                // as soon as it rereads the fields.
                                                remOverRefCountListenerLatch = new CountDownLatch(1);
                                                remOverRefCountLastListenerLatch = new CountDownLatch(1);
                                                remOverRefTotListenerLatch = new CountDownLatch(1);
                                                remOverRefTotLastListenerLatch = new CountDownLatch(1);
                                                remOverRefCountListenerTimeoutThread = new ListenerTimeoutThread(
                                                        newAbbrevListenersTimeout,
                                                        newAbbrevListenersTimeoutGuard,
                                                        remOverRefCountListenerLatch);
                                                // Finds the index of the overridden abbreviation
                                                // inside its refusal bucket
                                                // (RefusalsCounter/<count>/<index> = name).
                                                FirebaseDatabase.getInstance()
                                                        .getReference()
                                                        .child(languageShortcut)
                                                        .child("RefusalsCounter")
                                                        .child(remOverRefusalsNum)
                                                        .orderByValue().equalTo(remOverAbbrevName)
                                                        .addListenerForSingleValueEvent(remOverRefCountListener);
                                                new Thread(remOverRefCountListenerTimeoutThread).start();
                                                remOverRefCountLastListenerTimeoutThread = new ListenerTimeoutThread(
                                                        newAbbrevListenersTimeout,
                                                        newAbbrevListenersTimeoutGuard,
                                                        remOverRefCountLastListenerLatch);
                                                // Reads the last entry of the same bucket. That
                                                // entry is moved into the freed slot.
                                                FirebaseDatabase.getInstance()
                                                        .getReference()
                                                        .child(languageShortcut)
                                                        .child("RefusalsCounter")
                                                        .child(remOverRefusalsNum)
                                                        .orderByKey().limitToLast(1)
                                                        .addListenerForSingleValueEvent(remOverRefCountLastListener);
                                                new Thread(remOverRefCountLastListenerTimeoutThread).start();
                                                remOverRefTotListenerTimeoutThread = new ListenerTimeoutThread(
                                                        newAbbrevListenersTimeout,
                                                        newAbbrevListenersTimeoutGuard,
                                                        remOverRefTotListenerLatch);
                                                // Finds the key under which this refusal count is
                                                // listed in RefusalsTotalCount.
                                                FirebaseDatabase.getInstance()
                                                        .getReference()
                                                        .child(languageShortcut)
                                                        .child("RefusalsTotalCount")
                                                        .orderByValue()
                                                        .equalTo(remOverRefusalsNum)
                                                        .addListenerForSingleValueEvent(remOverRefTotListener);
                                                new Thread(remOverRefTotListenerTimeoutThread).start();
                                                remOverRefTotLastListenerTimeoutThread = new ListenerTimeoutThread(
                                                        newAbbrevListenersTimeout,
                                                        newAbbrevListenersTimeoutGuard,
                                                        remOverRefTotLastListenerLatch);
                                                // Reads the last entry of RefusalsTotalCount. It is
                                                // used to fill the slot that is freed when a bucket
                                                // empties.
                                                FirebaseDatabase.getInstance()
                                                        .getReference()
                                                        .child(languageShortcut)
                                                        .child("RefusalsTotalCount")
                                                        .orderByKey().limitToLast(1)
                                                        .addListenerForSingleValueEvent(remOverRefTotLastListener);
                                                new Thread(remOverRefTotLastListenerTimeoutThread).start();
                                            }
                                        }
                                    }
                                    // Counted down even on timeout or missing data, so the waiting
                                    // thread never blocks on this latch for good.
                                    if(remOverRefusalsNumberListenerLatch.getCount()>0){
                                        remOverRefusalsNumberListenerLatch.countDown();
                                    }
                                }
                            }).start();

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (newAbbrevListenersGuard) {
                                        // Marks a cancelled read. The first validation pass turns
                                        // this marker into an error.
                                        remOverRefusalsNum = "qr$we8&83#7@8";
                                    }
                                    if(remOverRefusalsNumberListenerLatch.getCount()>0){
                                        remOverRefusalsNumberListenerLatch.countDown();
                                    }
                                }
                            }).start();
                        }
                    };

                    // Finds the index of the overridden abbreviation in its RefusalsCounter
                    // bucket.
                    remOverRefCountListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    //Turns off the timeout thread of this listener.
                                    synchronized (newAbbrevListenersTimeoutGuard) {
                                        remOverRefCountListenerTimeoutThread.turnedOff = true;
                                    }
                                    synchronized (newAbbrevListenersGuard) {
                                        //The value can come back either as a map or as a list,
                                        //so its type is checked before it is read.
                                        if (dataSnapshot != null) {
                                            if (dataSnapshot.exists()) {
                                                HashMap<String,String> valOne = null;
                                                ArrayList<String> valTwo = null;
                                                int typeVal = -1;
                                                try {
                                                    // The cast is unchecked. It fails only when
                                                    // getValue() returns something other than a map, for
                                                    // example a List. The Firebase client returns a List
                                                    // when the child keys are small sequential integers.
                                                    valOne = (HashMap<String,String>)dataSnapshot.getValue();
                                                    // This cast catches only a non-map value. A map
                                                    // whose values are not Strings still passes it.
                                                    typeVal = 0;
                                                } catch (ClassCastException e1) {
                                                    try {
                                                        valTwo = (ArrayList<String>)dataSnapshot.getValue();
                                                        typeVal = 1;
                                                    } catch (ClassCastException e2) {
                                                        //typeVal stays -1
                                                    }
                                                }
                                                // Here 0 means a map, 1 means a list, and -1 means a
                                                // single value. For a single value the snapshot's
                                                // own key is used.
                                                switch (typeVal) {
                                                    case 0:
                                                        if(valOne != null){
                                                            if(!valOne.isEmpty()){
                                                                Set<Map.Entry<String, String>> entrySet;
                                                                entrySet = valOne.entrySet();
                                                                // Keeps the key of the last entry that is iterated.
                                                                // The query is expected to match one entry, so any
                                                                // extra entries are ignored.
                                                                for (Map.Entry<String,String> entry : entrySet){
                                                                    remOverRefCountAbbIndex = entry.getKey();
                                                                }
                                                            }
                                                            else{
                                                                //Empty data structure case
                                                                remOverRefCountAbbIndex = "efha7^K#cjD$S*6";
                                                            }
                                                        }
                                                        else{
                                                            //Null data structure case
                                                            remOverRefCountAbbIndex = "efha7^K#cjD$S*6";
                                                        }
                                                        break;
                                                    case 1:
                                                        // Reads the value again. valTwo was already set in
                                                        // the catch block, so this only repeats that read.
                                                        valTwo = (ArrayList<String>)dataSnapshot.getValue();
                                                        if(valTwo != null){
                                                            // A list that holds a single element puts the match
                                                            // at index 0. With two elements the match is taken
                                                            // to be at index 1. Any other size leaves the field
                                                            // unchanged, and it is normally null from the
                                                            // earlier reset.
                                                            if(valTwo.size() == 1){
                                                                remOverRefCountAbbIndex = "0";
                                                            }
                                                            else if(valTwo.size() == 2){
                                                                remOverRefCountAbbIndex = "1";
                                                            }
                                                        }
                                                        else{
                                                            //Null data structure case
                                                            remOverRefCountAbbIndex = "efha7^K#cjD$S*6";
                                                        }
                                                        break;
                                                    default:
                                                        // The value is neither a map nor a list, so the
                                                        // snapshot key is taken as the index.
                                                        remOverRefCountAbbIndex = dataSnapshot.getKey();
                                                }
                                            }
                                            else{
                                                //Empty node case
                                                remOverRefCountAbbIndex = "efha7^K#cjD$S*6";
                                            }
                                        }
                                        else{
                                            //Null node case
                                            remOverRefCountAbbIndex = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    // Counted down outside the listeners guard, so a thread
                                    // waiting on this latch can then take the guard.
                                    if(remOverRefCountListenerLatch.getCount() > 0){
                                        remOverRefCountListenerLatch.countDown();
                                    }
                                }
                            }).start();

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (newAbbrevListenersGuard) {
                                        // Marks a cancelled read. Validation rejects it.
                                        remOverRefCountAbbIndex = "qr$we8&83#7@8";
                                    }
                                    if(remOverRefCountListenerLatch.getCount() > 0){
                                        remOverRefCountListenerLatch.countDown();
                                    }
                                }
                            }).start();
                        }
                    };

                    // Reads the last index of the refusal bucket and the abbreviation stored
                    // there. The same type handling as remOverRefCountListener is used.
                    remOverRefCountLastListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    //Turns off the timeout thread of this listener.
                                    synchronized (newAbbrevListenersTimeoutGuard) {
                                        remOverRefCountLastListenerTimeoutThread.turnedOff = true;
                                    }
                                    synchronized (newAbbrevListenersGuard) {
                                        //See remOverRefCountListener for comments.
                                        if (dataSnapshot != null) {
                                            if (dataSnapshot.exists()) {
                                                HashMap<String,String> valOne = null;
                                                ArrayList<String> valTwo = null;
                                                int typeVal = -1;
                                                try {
                                                    valOne = (HashMap<String,String>)dataSnapshot.getValue();
                                                    typeVal = 0;
                                                } catch (ClassCastException e1) {
                                                    try {
                                                        valTwo = (ArrayList<String>)dataSnapshot.getValue();
                                                        typeVal = 1;
                                                    } catch (ClassCastException e2) {
                                                        //typeVal stays -1
                                                    }
                                                }
                                                switch (typeVal) {
                                                    case 0:
                                                        if(valOne != null){
                                                            if(!valOne.isEmpty()){
                                                                Set<Map.Entry<String, String>> entrySet;
                                                                entrySet = valOne.entrySet();
                                                                for (Map.Entry<String,String> entry : entrySet){
                                                                    // The index and the abbreviation come from the same
                                                                    // entry, so they always stay paired.
                                                                    remOverRefCountLastIndex = entry.getKey();
                                                                    remOverRefCountLastAbbrev = entry.getValue();
                                                                }
                                                            }
                                                            else{
                                                                //Empty data structure case
                                                                remOverRefCountLastIndex = "efha7^K#cjD$S*6";
                                                                remOverRefCountLastAbbrev = "efha7^K#cjD$S*6";
                                                            }
                                                        }
                                                        else{
                                                            //Null data structure case
                                                            remOverRefCountLastIndex = "efha7^K#cjD$S*6";
                                                            remOverRefCountLastAbbrev = "efha7^K#cjD$S*6";
                                                        }
                                                        break;
                                                    case 1:
                                                        valTwo = (ArrayList<String>)dataSnapshot.getValue();
                                                        if(valTwo != null){
                                                            if(valTwo.size() == 1){
                                                                remOverRefCountLastIndex = "0";
                                                                // With a single element the last entry is at 0. With
                                                                // two it is at 1, and the value from that same
                                                                // position is taken.
                                                                remOverRefCountLastAbbrev = valTwo.get(0);
                                                            }
                                                            else if(valTwo.size() == 2){
                                                                remOverRefCountLastIndex = "1";
                                                                remOverRefCountLastAbbrev = valTwo.get(1);
                                                            }
                                                        }
                                                        else{
                                                            //Null data structure case
                                                            remOverRefCountLastIndex = "efha7^K#cjD$S*6";
                                                            remOverRefCountLastAbbrev = "efha7^K#cjD$S*6";
                                                        }
                                                        break;
                                                    default:
                                                        remOverRefCountLastIndex = dataSnapshot.getKey();
                                                        // In this case the snapshot is a single value, so
                                                        // its own key and value are used.
                                                        remOverRefCountLastAbbrev = (String) dataSnapshot.getValue();
                                                }
                                            }
                                            else{
                                                //Empty node case
                                                remOverRefCountLastIndex = "efha7^K#cjD$S*6";
                                                remOverRefCountLastAbbrev = "efha7^K#cjD$S*6";
                                            }
                                        }
                                        else{
                                            //Null node case
                                            remOverRefCountLastIndex = "efha7^K#cjD$S*6";
                                            remOverRefCountLastAbbrev = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    if(remOverRefCountLastListenerLatch.getCount() > 0){
                                        remOverRefCountLastListenerLatch.countDown();
                                    }
                                }
                            }).start();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (newAbbrevListenersGuard) {
                                        remOverRefCountLastIndex = "qr$we8&83#7@8";
                                        remOverRefCountLastAbbrev = "qr$we8&83#7@8";
                                    }
                                    if(remOverRefCountLastListenerLatch.getCount() > 0){
                                        remOverRefCountLastListenerLatch.countDown();
                                    }
                                }
                            }).start();
                        }
                    };

                    // Finds the key in RefusalsTotalCount whose value equals the overridden
                    // refusal count.
                    remOverRefTotListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    //Turns off the timeout thread of this listener.
                                    synchronized (newAbbrevListenersTimeoutGuard) {
                                        remOverRefTotListenerTimeoutThread.turnedOff = true;
                                    }
                                    synchronized (newAbbrevListenersGuard) {
                                        //See remOverRefCountListener for comments.
                                        if (dataSnapshot != null) {
                                            if (dataSnapshot.exists()) {
                                                HashMap<String,String> valOne = null;
                                                ArrayList<String> valTwo = null;
                                                int typeVal = -1;
                                                try {
                                                    valOne = (HashMap<String,String>)dataSnapshot.getValue();
                                                    typeVal = 0;
                                                } catch (ClassCastException e1) {
                                                    try {
                                                        valTwo = (ArrayList<String>)dataSnapshot.getValue();
                                                        typeVal = 1;
                                                    } catch (ClassCastException e2) {
                                                        //typeVal stays -1
                                                    }
                                                }
                                                switch (typeVal) {
                                                    case 0:
                                                        if(valOne != null){
                                                            if(!valOne.isEmpty()){
                                                                Set<Map.Entry<String, String>> entrySet;
                                                                entrySet = valOne.entrySet();
                                                                for (Map.Entry<String,String> entry : entrySet){
                                                                    remOverRefTotAbbIndex = entry.getKey();
                                                                }
                                                            }
                                                            else{
                                                                //Empty data structure case
                                                                remOverRefTotAbbIndex = "efha7^K#cjD$S*6";
                                                            }
                                                        }
                                                        else{
                                                            //Null data structure case
                                                            remOverRefTotAbbIndex = "efha7^K#cjD$S*6";
                                                        }
                                                        break;
                                                    case 1:
                                                        valTwo = (ArrayList<String>)dataSnapshot.getValue();
                                                        if(valTwo != null){
                                                            if(valTwo.size() == 1){
                                                                remOverRefTotAbbIndex = "0";
                                                            }
                                                            else if(valTwo.size() == 2){
                                                                remOverRefTotAbbIndex = "1";
                                                            }
                                                        }
                                                        else{
                                                            //Null data structure case
                                                            remOverRefTotAbbIndex = "efha7^K#cjD$S*6";
                                                        }
                                                        break;
                                                    default:
                                                        remOverRefTotAbbIndex = dataSnapshot.getKey();
                                                }
                                            }
                                            else{
                                                //Empty node case
                                                remOverRefTotAbbIndex = "efha7^K#cjD$S*6";
                                            }
                                        }
                                        else{
                                            //Null node case
                                            remOverRefTotAbbIndex = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    if(remOverRefTotListenerLatch.getCount() > 0){
                                        remOverRefTotListenerLatch.countDown();
                                    }
                                }
                            }).start();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (newAbbrevListenersGuard) {
                                        remOverRefTotAbbIndex = "qr$we8&83#7@8";
                                    }
                                    if(remOverRefTotListenerLatch.getCount() > 0){
                                        remOverRefTotListenerLatch.countDown();
                                    }
                                }
                            }).start();
                        }
                    };

                    // Reads the last key and value of RefusalsTotalCount.
                    remOverRefTotLastListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    //Turns off the timeout thread of this listener.
                                    synchronized (newAbbrevListenersTimeoutGuard) {
                                        remOverRefTotLastListenerTimeoutThread.turnedOff = true;
                                    }
                                    synchronized (newAbbrevListenersGuard) {
                                        //See remOverRefCountListener for comments.
                                        if (dataSnapshot != null) {
                                            if (dataSnapshot.exists()) {
                                                HashMap<String,String> valOne = null;
                                                ArrayList<String> valTwo = null;
                                                int typeVal = -1;
                                                try {
                                                    valOne = (HashMap<String,String>)dataSnapshot.getValue();
                                                    typeVal = 0;
                                                } catch (ClassCastException e1) {
                                                    try {
                                                        valTwo = (ArrayList<String>)dataSnapshot.getValue();
                                                        typeVal = 1;
                                                    } catch (ClassCastException e2) {
                                                        //typeVal stays -1
                                                    }
                                                }
                                                switch (typeVal) {
                                                    case 0:
                                                        if(valOne != null){
                                                            if(!valOne.isEmpty()){
                                                                Set<Map.Entry<String, String>> entrySet;
                                                                entrySet = valOne.entrySet();
                                                                for (Map.Entry<String,String> entry : entrySet){
                                                                    remOverRefTotLastIndex = entry.getKey();
                                                                    remOverRefTotLastAbbrev = entry.getValue();
                                                                }
                                                            }
                                                            else{
                                                                //Empty data structure case
                                                                remOverRefTotLastIndex = "efha7^K#cjD$S*6";
                                                                remOverRefTotLastAbbrev = "efha7^K#cjD$S*6";
                                                            }
                                                        }
                                                        else{
                                                            //Null data structure case
                                                            remOverRefTotLastIndex = "efha7^K#cjD$S*6";
                                                            remOverRefTotLastAbbrev = "efha7^K#cjD$S*6";
                                                        }
                                                        break;
                                                    case 1:
                                                        valTwo = (ArrayList<String>)dataSnapshot.getValue();
                                                        if(valTwo != null){
                                                            if(valTwo.size() == 1){
                                                                remOverRefTotLastIndex = "0";
                                                                remOverRefTotLastAbbrev = valTwo.get(0);
                                                            }
                                                            else if(valTwo.size() == 2){
                                                                remOverRefTotLastIndex = "1";
                                                                remOverRefTotLastAbbrev = valTwo.get(1);
                                                            }
                                                        }
                                                        else{
                                                            //Null data structure case
                                                            remOverRefTotLastIndex = "efha7^K#cjD$S*6";
                                                            remOverRefTotLastAbbrev = "efha7^K#cjD$S*6";
                                                        }
                                                        break;
                                                    default:
                                                        remOverRefTotLastIndex = dataSnapshot.getKey();
                                                        remOverRefTotLastAbbrev = (String) dataSnapshot.getValue();
                                                }
                                            }
                                            else{
                                                //Empty node case
                                                remOverRefTotLastIndex = "efha7^K#cjD$S*6";
                                                remOverRefTotLastAbbrev = "efha7^K#cjD$S*6";
                                            }
                                        }
                                        else{
                                            //Null node case
                                            remOverRefTotLastIndex = "efha7^K#cjD$S*6";
                                            remOverRefTotLastAbbrev = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    if(remOverRefTotLastListenerLatch.getCount() > 0){
                                        remOverRefTotLastListenerLatch.countDown();
                                    }
                                }
                            }).start();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (newAbbrevListenersGuard) {
                                        remOverRefTotLastIndex = "qr$we8&83#7@8";
                                        remOverRefTotLastAbbrev = "qr$we8&83#7@8";
                                    }
                                    if(remOverRefTotLastListenerLatch.getCount() > 0){
                                        remOverRefTotLastListenerLatch.countDown();
                                    }
                                }
                            }).start();
                        }
                    };

                    // Finds the push key in AbbrevKeyMap whose value is the overridden
                    // abbreviation's name. New-style nodes are stored under that key instead of
                    // under the name.
                    remOverAbbrevKeyNodeListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    //Turns off the timeout thread of this listener.
                                    synchronized (newAbbrevListenersTimeoutGuard) {
                                        remOverAbbrevKeyNodeListenerTimeoutThread.turnedOff = true;
                                    }
                                    synchronized (newAbbrevListenersGuard) {
                                        //See remOverRefCountListener for comments.
                                        if (dataSnapshot != null) {
                                            if (dataSnapshot.exists()) {
                                                HashMap<String,String> valOne = null;
                                                ArrayList<String> valTwo = null;
                                                int typeVal = -1;
                                                try {
                                                    valOne = (HashMap<String,String>)dataSnapshot.getValue();
                                                    typeVal = 0;
                                                } catch (ClassCastException e1) {
                                                    try {
                                                        valTwo = (ArrayList<String>)dataSnapshot.getValue();
                                                        typeVal = 1;
                                                    } catch (ClassCastException e2) {
                                                        //typeVal stays -1
                                                    }
                                                }
                                                switch (typeVal) {
                                                    case 0:
                                                        if(valOne != null){
                                                            if(!valOne.isEmpty()){
                                                                Set<Map.Entry<String, String>> entrySet;
                                                                entrySet = valOne.entrySet();
                                                                for (Map.Entry<String,String> entry : entrySet){
                                                                    remOverAbbrevNodeKey = entry.getKey();
                                                                }
                                                            }
                                                            else{
                                                                //Empty data structure case
                                                                remOverAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                            }
                                                        }
                                                        else{
                                                            //Null data structure case
                                                            remOverAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                        }
                                                        break;
                                                    case 1:
                                                        valTwo = (ArrayList<String>)dataSnapshot.getValue();
                                                        if(valTwo != null){
                                                            if(valTwo.size() == 1){
                                                                remOverAbbrevNodeKey = "0";
                                                            }
                                                            else if(valTwo.size() == 2){
                                                                remOverAbbrevNodeKey = "1";
                                                            }
                                                        }
                                                        else{
                                                            //Null data structure case
                                                            remOverAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                        }
                                                        break;
                                                    default:
                                                        remOverAbbrevNodeKey = dataSnapshot.getKey();
                                                }
                                            }
                                            else{
                                                //Empty node case
                                                remOverAbbrevNodeKey = "efha7^K#cjD$S*6";
                                            }
                                        }
                                        else{
                                            //Null node case
                                            remOverAbbrevNodeKey = "efha7^K#cjD$S*6";
                                        }
                                        boolean timeoutFlag;
                                        synchronized (newAbbrevListenersTimeoutGuard) {
                                            timeoutFlag = newAbbrevListenersTimeout.getFlag();
                                        }
                                        // AnswerAuthor of a new-style abbreviation is read from
                                        // Abbrevs/<node key>. This read can only start after the
                                        // key is known, so it is chained here.
                                        if (!timeoutFlag) {
                                            // When no node key is found, AnswerAuthor is never
                                            // queried and its latch stays as it was. The final
                                            // check then fails on the null author.
                                            if ((remOverIsRemovedAbbrevNewStyle || remOverOnlyNewStyle)
                                                    && !remOverAbbrevNodeKey.equals("efha7^K#cjD$S*6")) {
                                                // Created before the query starts, so the wait loop
                                                // can find it when it rereads the fields.
                                                remOverAnswerAuthorListenerLatch = new CountDownLatch(1);
                                                remOverAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout,
                                                        newAbbrevListenersTimeoutGuard,
                                                        remOverAnswerAuthorListenerLatch);
                                                FirebaseDatabase.getInstance().getReference()
                                                        .child(languageShortcut)
                                                        .child("Abbrevs")
                                                        .child(remOverAbbrevNodeKey)
                                                        .child("AnswerAuthor")
                                                        .addListenerForSingleValueEvent(remOverAnswerAuthorListener);
                                                new Thread(remOverAnswerAuthorListenerTimeoutThread).start();
                                            }
                                        }
                                    }
                                    if(remOverAbbrevKeyNodeListenerLatch.getCount() > 0){
                                        remOverAbbrevKeyNodeListenerLatch.countDown();
                                    }
                                }
                            }).start();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (newAbbrevListenersGuard) {
                                        remOverAbbrevNodeKey = "qr$we8&83#7@8";
                                    }
                                    if(remOverAbbrevKeyNodeListenerLatch.getCount() > 0){
                                        remOverAbbrevKeyNodeListenerLatch.countDown();
                                    }
                                }
                            }).start();
                        }
                    };

                        // The entry point for overriding. It reads the user's current abbreviation
                        // name, then starts the other rem-over reads depending on the style of
                        // that name.
                        remOverAbbrevNameListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //Turns off the timeout thread of this listener.
                                        synchronized (newAbbrevListenersTimeoutGuard) {
                                            remOverAbbrevNameListenerTimeoutThread.turnedOff = true;
                                        }
                                        synchronized (newAbbrevListenersGuard) {
                                            if (dataSnapshot != null) {
                                                if (dataSnapshot.exists()) {
                                                    remOverAbbrevName = (String) dataSnapshot.getValue();
                                                } else {
                                                    remOverAbbrevName = "efha7^K#cjD$S*6";
                                                }
                                            } else {
                                                remOverAbbrevName = "efha7^K#cjD$S*6";
                                            }
                                            boolean timeoutFlag;
                                            synchronized (newAbbrevListenersTimeoutGuard) {
                                                timeoutFlag = newAbbrevListenersTimeout.getFlag();
                                            }
                                            if (!timeoutFlag) {
                                                // An empty name means the user has nothing to
                                                // remove. No further reads start, and the write
                                                // later skips the removal (remOverAbbrevSynchro).
                                                if (!remOverAbbrevName.equals("efha7^K#cjD$S*6")) {
                                                    remOverContainsSignsLatch = new CountDownLatch(1);
                                                    // The listeners guard stays held while this waits
                                                    // for containsSigns. Other listener threads cannot
                                                    // store results until the callback arrives.
                                                    containsSigns(remOverAbbrevName, new ContainsSignsCallback() {
                                                        @Override
                                                        public void onComplete(boolean isNew) {
                                                            remOverIsRemovedAbbrevNewStyle = isNew;
                                                            remOverContainsSignsLatch.countDown();
                                                        }
                                                    });
                                                    try {
                                                        remOverContainsSignsLatch.await();
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                    // For a new-style name, only the key lookup is
                                                    // started here. AnswerAuthor follows from the key
                                                    // listener. RefusalsCount is never read in this
                                                    // case.
                                                    if (remOverIsRemovedAbbrevNewStyle || remOverOnlyNewStyle) {
                                                        // Reset before the query so that a value left by an
                                                        // earlier run cannot pass validation.
                                                        remOverAbbrevNodeKey = null;
                                                        remOverAbbrevKeyNodeListenerLatch = new CountDownLatch(1);
                                                        remOverAbbrevKeyNodeListenerTimeoutThread = new ListenerTimeoutThread(
                                                                newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard,
                                                                remOverAbbrevKeyNodeListenerLatch);
                                                        FirebaseDatabase.getInstance().getReference()
                                                                .child(languageShortcut)
                                                                .child("AbbrevKeyMap")
                                                                .orderByValue().equalTo(remOverAbbrevName)
                                                                .addListenerForSingleValueEvent(remOverAbbrevKeyNodeListener);
                                                        new Thread(remOverAbbrevKeyNodeListenerTimeoutThread).start();
                                                    } else {
                                                        remOverAbbrevNodeKey = null;
                                                        remOverAbbrevKeyNodeListenerLatch = new CountDownLatch(1);
                                                        remOverAbbrevKeyNodeListenerTimeoutThread = new ListenerTimeoutThread(
                                                                newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard,
                                                                remOverAbbrevKeyNodeListenerLatch);
                                                        FirebaseDatabase.getInstance().getReference()
                                                                .child(languageShortcut)
                                                                .child("AbbrevKeyMap")
                                                                .orderByValue().equalTo(remOverAbbrevName)
                                                                .addListenerForSingleValueEvent(remOverAbbrevKeyNodeListener);
                                                        new Thread(remOverAbbrevKeyNodeListenerTimeoutThread).start();
                                                        remOverAnswerAuthor = null;
                                                        remOverAnswerAuthorListenerLatch = new CountDownLatch(1);
                                                        remOverAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(
                                                                newAbbrevListenersTimeout,
                                                                newAbbrevListenersTimeoutGuard,
                                                                remOverAnswerAuthorListenerLatch);
                                                        FirebaseDatabase.getInstance().getReference()
                                                                .child(languageShortcut)
                                                                .child("Abbrevs")
                                                                .child(remOverAbbrevName)
                                                                .child("AnswerAuthor")
                                                                .addListenerForSingleValueEvent(remOverAnswerAuthorListener);
                                                        new Thread(remOverAnswerAuthorListenerTimeoutThread).start();
                                                        remOverRefusalsNum = null;
                                                        remOverRefusalsNumberListenerLatch = new CountDownLatch(1);
                                                        remOverRefusalsNumberListenerTimeoutThread = new ListenerTimeoutThread(
                                                                newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard,
                                                                remOverRefusalsNumberListenerLatch);
                                                        FirebaseDatabase.getInstance().getReference()
                                                                .child(languageShortcut)
                                                                .child("Abbrevs")
                                                                .child(remOverAbbrevName)
                                                                .child("RefusalsCount")
                                                                .addListenerForSingleValueEvent(remOverRefusalsNumberListener);
                                                        new Thread(remOverRefusalsNumberListenerTimeoutThread).start();
                                                    }
                                                }
                                            }
                                        }
                                        // Counted down after the follow-up latches are assigned. A
                                        // waiter that rereads the fields after this point sees
                                        // them.
                                        if (remOverAbbrevNameListenerLatch.getCount() > 0) {
                                            remOverAbbrevNameListenerLatch.countDown();
                                        }
                                    }
                                }).start();
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (newAbbrevListenersGuard) {
                                            remOverAbbrevName = "qr$we8&83#7@8";
                                        }
                                        if (remOverAbbrevNameListenerLatch.getCount() > 0) {
                                            remOverAbbrevNameListenerLatch.countDown();
                                        }
                                    }
                                }).start();
                            }
                        };
                    remOverAnswerAuthorListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    //Turns off the timeout thread of this listener.
                                    synchronized (newAbbrevListenersTimeoutGuard) {
                                        remOverAnswerAuthorListenerTimeoutThread.turnedOff = true;
                                    }
                                    synchronized (newAbbrevListenersGuard) {
                                        if (dataSnapshot != null) {
                                            if (dataSnapshot.exists()) {
                                                remOverAnswerAuthor = (String) dataSnapshot.getValue();
                                            } else {
                                                remOverAnswerAuthor = "efha7^K#cjD$S*6";
                                            }
                                        } else {
                                            remOverAnswerAuthor = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    if(remOverAnswerAuthorListenerLatch.getCount() > 0){
                                        remOverAnswerAuthorListenerLatch.countDown();
                                    }
                                }
                            }).start();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (newAbbrevListenersGuard) {
                                        remOverAnswerAuthor = "qr$we8&83#7@8";
                                    }
                                    if(remOverAnswerAuthorListenerLatch.getCount() > 0){
                                        remOverAnswerAuthorListenerLatch.countDown();
                                    }
                                }
                            }).start();
                        }
                    };
                }
                // Reads the user's credits as a String. The value later goes through
                // Integer.valueOf, so a value that is not a number throws at that point.
                newAbbrevCreditsListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                //Turns off the timeout thread of this listener.
                                synchronized (newAbbrevListenersTimeoutGuard) {
                                    newAbbrevCreditsListenerTimeoutThread.turnedOff = true;
                                }
                                synchronized (newAbbrevListenersGuard) {
                                    if (dataSnapshot != null) {
                                        if (dataSnapshot.exists()) {
                                            newAbbrevCreditsNum = (String) dataSnapshot.getValue();
                                        }
                                        else{
                                            //A missing node counts as no credits.
                                            newAbbrevCreditsNum = "0";
                                        }
                                    }
                                    else{
                                        newAbbrevCreditsNum = "0";
                                    }
                                }
                                if(newAbbrevCreditsListenerLatch.getCount() > 0){
                                    newAbbrevCreditsListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (newAbbrevListenersGuard) {
                                    newAbbrevCreditsNum = "qr$we8&83#7@8";
                                    // This cancel path counts down while still holding the guard.
                                    // The data paths count down after releasing it.
                                    if (newAbbrevCreditsListenerLatch.getCount() > 0) {
                                        newAbbrevCreditsListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }
                };

                // Old-style presence check. The abbreviation counts as present when
                // Abbrevs/<name>/QueryAuthor exists.
                newAbbrevOldPresenceListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                //Turns off the timeout thread of this listener.
                                synchronized (newAbbrevListenersTimeoutGuard) {
                                    newAbbrevOldPresenceListenerTimeoutThread.turnedOff = true;
                                }
                                synchronized (newAbbrevListenersGuard) {
                                    if (dataSnapshot != null) {
                                        if (dataSnapshot.exists()) {
                                            newAbbrevPresence = 1;
                                        } else {
                                            // 0 is the only value that lets the addition go on. 1
                                            // and -1 both end in the branch that reports the
                                            // abbreviation as already in the DB.
                                            newAbbrevPresence = 0;
                                        }
                                    } else {
                                        newAbbrevPresence = 0;
                                    }
                                }
                                if(newAbbrevPresenceLatch.getCount() > 0){
                                    newAbbrevPresenceLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (newAbbrevListenersGuard) {
                                    //The presence of the abbreviation could not be read.
                                    newAbbrevPresence = -1;
                                    if(newAbbrevPresenceLatch.getCount() > 0){
                                        newAbbrevPresenceLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }
                };
                //Presence check for new style abbreviations, done through AbbrevKeyMap.
                newAbbrevAbbrevKeyMapListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                //Turns off the timeout thread of this listener.
                                synchronized (newAbbrevListenersTimeoutGuard) {
                                    newAbbrevAbbrevKeyMapListenerTimeoutThread.turnedOff = true;
                                }
                                synchronized (newAbbrevListenersGuard) {
                                    if (dataSnapshot != null) {
                                        if (dataSnapshot.exists()) {
                                            newAbbrevPresence = 1;
                                        } else {
                                            newAbbrevPresence = 0;
                                        }
                                    } else {
                                        newAbbrevPresence = 0;
                                    }
                                }
                                if(newAbbrevAbbrevKeyMapListenerLatch.getCount() > 0){
                                    newAbbrevAbbrevKeyMapListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (newAbbrevListenersGuard) {
                                    //The presence of the abbreviation could not be read.
                                    newAbbrevPresence = -1;
                                    if (newAbbrevAbbrevKeyMapListenerLatch.getCount() > 0) {
                                        newAbbrevAbbrevKeyMapListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }
                };

                // Reads the last index of refusal bucket 0. The new abbreviation is appended after
                // it.
                newAbbrevRefCountListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                //Turns off the timeout thread of this listener.
                                synchronized (newAbbrevListenersTimeoutGuard) {
                                    newAbbrevRefCountListenerTimeoutThread.turnedOff = true;
                                }
                                synchronized (newAbbrevListenersGuard) {
                                    //See remOverRefCountListener for comments.
                                    if (dataSnapshot != null) {
                                        if (dataSnapshot.exists()) {
                                            HashMap<String,String> valOne = null;
                                            ArrayList<String> valTwo = null;
                                            int typeVal = -1;
                                            try {
                                                valOne = (HashMap<String,String>)dataSnapshot.getValue();
                                                typeVal = 0;
                                            } catch (ClassCastException e1) {
                                                try {
                                                    valTwo = (ArrayList<String>)dataSnapshot.getValue();
                                                    typeVal = 1;
                                                } catch (ClassCastException e2) {
                                                    //typeVal stays -1
                                                }
                                            }
                                            switch (typeVal) {
                                                case 0:
                                                    if(valOne != null){
                                                        if(!valOne.isEmpty()){
                                                            Set<Map.Entry<String, String>> entrySet;
                                                            entrySet = valOne.entrySet();
                                                            for (Map.Entry<String,String> entry : entrySet){
                                                                newAbbrevRefCountLastKey = entry.getKey();
                                                            }
                                                        }
                                                        else{
                                                            //Empty data structure case
                                                            newAbbrevRefCountLastKey = "efha7^K#cjD$S*6";
                                                        }
                                                    }
                                                    else{
                                                        //Null data structure case
                                                        newAbbrevRefCountLastKey = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                case 1:
                                                    valTwo = (ArrayList<String>)dataSnapshot.getValue();
                                                    if(valTwo != null){
                                                        if(valTwo.size() == 1){
                                                            newAbbrevRefCountLastKey = "0";
                                                        }
                                                        else if(valTwo.size() == 2){
                                                            newAbbrevRefCountLastKey = "1";
                                                        }
                                                    }
                                                    else{
                                                        //Null data structure case
                                                        newAbbrevRefCountLastKey = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                default:
                                                    newAbbrevRefCountLastKey = dataSnapshot.getKey();
                                            }
                                        }
                                        else{
                                            //Empty node case
                                            newAbbrevRefCountLastKey = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else{
                                        //Null node case
                                        newAbbrevRefCountLastKey = "efha7^K#cjD$S*6";
                                    }
                                }
                                if(newAbbrevRefCountListenerLatch.getCount() > 0){
                                    newAbbrevRefCountListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (newAbbrevListenersGuard) {
                                    newAbbrevRefCountLastKey = "qr$we8&83#7@8";
                                    if(newAbbrevRefCountListenerLatch.getCount() > 0){
                                        newAbbrevRefCountListenerLatch.countDown();
                                    }

                                }
                            }
                        }).start();
                    }
                };

                // Finds the key in RefusalsTotalCount whose value is "0". The marker here means no
                // bucket for zero refusals is listed yet.
                newAbbrevRefTotListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                //Turns off the timeout thread of this listener.
                                synchronized (newAbbrevListenersTimeoutGuard) {
                                    newAbbrevRefTotListenerTimeoutThread.turnedOff = true;
                                }
                                synchronized (newAbbrevListenersGuard) {
                                    //See remOverRefCountListener for comments.
                                    if (dataSnapshot != null) {
                                        if (dataSnapshot.exists()) {
                                            HashMap<String,String> valOne = null;
                                            ArrayList<String> valTwo = null;
                                            int typeVal = -1;
                                            try {
                                                valOne = (HashMap<String,String>)dataSnapshot.getValue();
                                                typeVal = 0;
                                            } catch (ClassCastException e1) {
                                                try {
                                                    valTwo = (ArrayList<String>)dataSnapshot.getValue();
                                                    typeVal = 1;
                                                } catch (ClassCastException e2) {
                                                    //typeVal stays -1
                                                }
                                            }
                                            switch (typeVal) {
                                                case 0:
                                                    if(valOne != null){
                                                        if(!valOne.isEmpty()){
                                                            Set<Map.Entry<String, String>> entrySet;
                                                            entrySet = valOne.entrySet();
                                                            for (Map.Entry<String,String> entry : entrySet){
                                                                newAbbrevRefTotCountZeroKey = entry.getKey();
                                                            }
                                                        }
                                                        else{
                                                            //Empty data structure case
                                                            newAbbrevRefTotCountZeroKey = "efha7^K#cjD$S*6";
                                                        }
                                                    }
                                                    else{
                                                        //Null data structure case
                                                        newAbbrevRefTotCountZeroKey = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                case 1:
                                                    valTwo = (ArrayList<String>)dataSnapshot.getValue();
                                                    if(valTwo != null){
                                                        if(valTwo.size() == 1){
                                                            newAbbrevRefTotCountZeroKey = "0";
                                                        }
                                                        else if(valTwo.size() == 2){
                                                            newAbbrevRefTotCountZeroKey = "1";
                                                        }
                                                    }
                                                    else{
                                                        //Null data structure case
                                                        newAbbrevRefTotCountZeroKey = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                default:
                                                    newAbbrevRefTotCountZeroKey = dataSnapshot.getKey();
                                            }
                                        }
                                        else{
                                            //Empty node case
                                            newAbbrevRefTotCountZeroKey = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else{
                                        //Null node case
                                        newAbbrevRefTotCountZeroKey = "efha7^K#cjD$S*6";
                                    }
                                }
                                if(newAbbrevRefTotListenerLatch.getCount() > 0){
                                    newAbbrevRefTotListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (newAbbrevListenersGuard) {
                                    newAbbrevRefTotCountZeroKey = "qr$we8&83#7@8";
                                    if(newAbbrevRefTotListenerLatch.getCount() > 0){
                                        newAbbrevRefTotListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }
                };

                // Reads the last key of RefusalsTotalCount. It is used to append a "0" entry when
                // none exists.
                newAbbrevRefTotLastListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                //Turns off the timeout thread of this listener.
                                synchronized (newAbbrevListenersTimeoutGuard) {
                                    newAbbrevRefTotLastListenerTimeoutThread.turnedOff = true;
                                }
                                synchronized (newAbbrevListenersGuard) {
                                    //See remOverRefCountListener for comments.
                                    if (dataSnapshot != null) {
                                        if (dataSnapshot.exists()) {
                                            HashMap<String,String> valOne = null;
                                            ArrayList<String> valTwo = null;
                                            int typeVal = -1;
                                            try {
                                                valOne = (HashMap<String,String>)dataSnapshot.getValue();
                                                typeVal = 0;
                                            } catch (ClassCastException e1) {
                                                try {
                                                    valTwo = (ArrayList<String>)dataSnapshot.getValue();
                                                    typeVal = 1;
                                                } catch (ClassCastException e2) {
                                                    //typeVal stays -1
                                                }
                                            }
                                            switch (typeVal) {
                                                case 0:
                                                    if(valOne != null){
                                                        if(!valOne.isEmpty()){
                                                            Set<Map.Entry<String, String>> entrySet;
                                                            entrySet = valOne.entrySet();
                                                            for (Map.Entry<String,String> entry : entrySet){
                                                                newAbbrevRefTotCountLastKey = entry.getKey();
                                                            }
                                                        }
                                                        else{
                                                            //Empty data structure case
                                                            newAbbrevRefTotCountLastKey = "efha7^K#cjD$S*6";
                                                        }
                                                    }
                                                    else{
                                                        //Null data structure case
                                                        newAbbrevRefTotCountLastKey = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                case 1:
                                                    valTwo = (ArrayList<String>)dataSnapshot.getValue();
                                                    if(valTwo != null){
                                                        if(valTwo.size() == 1){
                                                            newAbbrevRefTotCountLastKey = "0";
                                                        }
                                                        else if(valTwo.size() == 2){
                                                            newAbbrevRefTotCountLastKey = "1";
                                                        }
                                                    }
                                                    else{
                                                        //Null data structure case
                                                        newAbbrevRefTotCountLastKey = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                default:
                                                    newAbbrevRefTotCountLastKey = dataSnapshot.getKey();
                                            }
                                        }
                                        else{
                                            //Empty node case
                                            newAbbrevRefTotCountLastKey = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else{
                                        //Null node case
                                        newAbbrevRefTotCountLastKey = "efha7^K#cjD$S*6";
                                    }
                                }
                                if(newAbbrevRefTotLastListenerLatch.getCount() > 0){
                                    newAbbrevRefTotLastListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (newAbbrevListenersGuard) {
                                    newAbbrevRefTotCountLastKey = "qr$we8&83#7@8";
                                    if(newAbbrevRefTotLastListenerLatch.getCount() > 0){
                                        newAbbrevRefTotLastListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }
                };
                // Takes a snapshot of onlyNewStyle, so a change during the addition cannot mix the
                // two styles.
                synchronized (OnlyNewStyleGuard) {
                    newAbbrevOnlyNewStyle = onlyNewStyle;
                    remOverOnlyNewStyle = onlyNewStyle;
                }
                // Created before containsSigns is called, in case the callback runs before the
                // await below.
                newAbbrevContainsSignsLatch = new CountDownLatch(1);
                containsSigns(wordToAdd, new ContainsSignsCallback() {
                    @Override
                    public void onComplete(boolean isNew) {
                        newAbbrevIsAddedAbbrevNewStyle = isNew;
                        newAbbrevContainsSignsLatch.countDown();
                    }
                });
                // A new flag for each addition. It is assigned before any timeout thread is built,
                // so all timeout threads of this run share it.
                synchronized (newAbbrevListenersTimeoutGuard){
                    newAbbrevListenersTimeout = new ListenerTimeoutFlag();
                }

                try {
                    newAbbrevContainsSignsLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                boolean timeoutFlag;
                synchronized (newAbbrevListenersTimeoutGuard) {
                    timeoutFlag = newAbbrevListenersTimeout.getFlag();
                }
                // A timeout here can only come from a flag that was set before the first query of
                // this run. In that case nothing is sent to the DB.
                if(!timeoutFlag){
                    //Sets the busy flag; the DB is read and written only once it is set.
                    SetBusyFlag.execute(languageShortcut, UserID, new BusyFlagSetCallback(){

                        @Override
                        public void busyFlagSetSuccess() {
                            new Thread (new Runnable() {
                                @Override
                                public void run() {
                                    // A single-case switch used only to wrap the block.
                                    switch (0){
                                        default:
                                            synchronized (newAbbrevListenersGuard) {
                                                // Reset so that a result from an earlier addition is
                                                // never read as the current one.
                                                newAbbrevPresence = -1;

                                                // An old-style abbreviation is looked up by name
                                                // under Abbrevs. A new-style one is looked up by
                                                // value in AbbrevKeyMap, because its node key is a
                                                // push key.
                                                if(!newAbbrevIsAddedAbbrevNewStyle && !newAbbrevOnlyNewStyle){
                                                    newAbbrevPresenceLatch = new CountDownLatch(1);
                                                    newAbbrevOldPresenceListenerTimeoutThread = new ListenerTimeoutThread(
                                                            newAbbrevListenersTimeout,
                                                            newAbbrevListenersTimeoutGuard,
                                                            newAbbrevPresenceLatch);
                                                    FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(abbrevToAdd).child("QueryAuthor").addListenerForSingleValueEvent(newAbbrevOldPresenceListener);
                                                    new Thread(newAbbrevOldPresenceListenerTimeoutThread).start();
                                                }
                                                else{
                                                    newAbbrevAbbrevKeyMapListenerLatch = new CountDownLatch(1);
                                                    newAbbrevAbbrevKeyMapListenerTimeoutThread = new ListenerTimeoutThread(
                                                            newAbbrevListenersTimeout,
                                                            newAbbrevListenersTimeoutGuard,
                                                            newAbbrevAbbrevKeyMapListenerLatch);
                                                    FirebaseDatabase.getInstance().getReference()
                                                            .child(languageShortcut)
                                                            .child("AbbrevKeyMap").orderByValue().equalTo(abbrevToAdd)
                                                            .addListenerForSingleValueEvent(newAbbrevAbbrevKeyMapListener);
                                                    new Thread(newAbbrevAbbrevKeyMapListenerTimeoutThread).start();
                                                }
                                            }
                                            // The wait happens outside the listeners guard,
                                            // because the listener needs that guard to store its
                                            // result.
                                            if(!newAbbrevIsAddedAbbrevNewStyle && !newAbbrevOnlyNewStyle){
                                                try {
                                                    newAbbrevPresenceLatch.await();
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            else{
                                                try {
                                                    newAbbrevAbbrevKeyMapListenerLatch.await();
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            boolean timeoutFlag;
                                            synchronized (newAbbrevListenersTimeoutGuard) {
                                                timeoutFlag = newAbbrevListenersTimeout.getFlag();
                                            }
                                            if(!timeoutFlag){
                                                synchronized (newAbbrevListenersGuard) {
                                                    // The other reads start only when the abbreviation
                                                    // is known to be absent. A present one ends at the
                                                    // abbrevAlreadyInDB branch.
                                                    if(newAbbrevPresence == 0){
                                                        //Reads the data of the abbreviation being overridden.
                                                        if(isOverriding){
                                                            remOverAbbrevNameListenerLatch = new CountDownLatch(1);
                                                            remOverAbbrevNameListenerTimeoutThread = new ListenerTimeoutThread(
                                                                    newAbbrevListenersTimeout,
                                                                    newAbbrevListenersTimeoutGuard,
                                                                    remOverAbbrevNameListenerLatch);
                                                            // Reads the abbreviation the user currently holds.
                                                            // Its listener then chains the remaining rem-over
                                                            // reads.
                                                            FirebaseDatabase.getInstance().getReference()
                                                                    .child(languageShortcut)
                                                                    .child("Users").child(UserID)
                                                                    .child("AbbrevName").addListenerForSingleValueEvent(remOverAbbrevNameListener);
                                                            new Thread(remOverAbbrevNameListenerTimeoutThread).start();
                                                        }
                                                        // The refusal queues are only kept for old-style
                                                        // abbreviations, so these three reads are skipped
                                                        // for the new style.
                                                        if(!newAbbrevIsAddedAbbrevNewStyle && !newAbbrevOnlyNewStyle){
                                                            newAbbrevRefCountLastKey = null;
                                                            newAbbrevRefCountListenerLatch = new CountDownLatch(1);
                                                            newAbbrevRefCountListenerTimeoutThread = new ListenerTimeoutThread(
                                                                    newAbbrevListenersTimeout,
                                                                    newAbbrevListenersTimeoutGuard,
                                                                    newAbbrevRefCountListenerLatch);
                                                            // limitToLast(1) on orderByKey gives the highest key
                                                            // of bucket 0. The keys are compared as strings, so
                                                            // for example "10" sorts before "9".
                                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("RefusalsCounter").child("0").orderByKey().limitToLast(1).addListenerForSingleValueEvent(newAbbrevRefCountListener);
                                                            new Thread(newAbbrevRefCountListenerTimeoutThread).start();
                                                            newAbbrevRefTotCountZeroKey = null;
                                                            newAbbrevRefTotListenerLatch = new CountDownLatch(1);
                                                            newAbbrevRefTotListenerTimeoutThread = new ListenerTimeoutThread(
                                                                    newAbbrevListenersTimeout,
                                                                    newAbbrevListenersTimeoutGuard,
                                                                    newAbbrevRefTotListenerLatch);
                                                            FirebaseDatabase.getInstance().getReference()
                                                                    .child(languageShortcut).child("RefusalsTotalCount")
                                                                    .orderByValue().equalTo("0")
                                                                    .addListenerForSingleValueEvent(newAbbrevRefTotListener);
                                                            new Thread(newAbbrevRefTotListenerTimeoutThread).start();
                                                            newAbbrevRefTotCountLastKey = null;
                                                            newAbbrevRefTotLastListenerLatch = new CountDownLatch(1);
                                                            newAbbrevRefTotLastListenerTimeoutThread = new ListenerTimeoutThread(
                                                                    newAbbrevListenersTimeout,
                                                                    newAbbrevListenersTimeoutGuard,
                                                                    newAbbrevRefTotLastListenerLatch);
                                                            FirebaseDatabase.getInstance().getReference()
                                                                    .child(languageShortcut)
                                                                    .child("RefusalsTotalCount").orderByKey().limitToLast(1)
                                                                    .addListenerForSingleValueEvent(newAbbrevRefTotLastListener);
                                                            new Thread(newAbbrevRefTotLastListenerTimeoutThread).start();

                                                        }
                                                        // Credits are read for both styles.
                                                        newAbbrevCreditsNum = null;
                                                        newAbbrevCreditsListenerLatch = new CountDownLatch(1);
                                                        newAbbrevCreditsListenerTimeoutThread = new ListenerTimeoutThread(
                                                                newAbbrevListenersTimeout,
                                                                newAbbrevListenersTimeoutGuard,
                                                                newAbbrevCreditsListenerLatch);
                                                        FirebaseDatabase.getInstance().getReference()
                                                                .child(languageShortcut).child("Users").child(UserID)
                                                                .child("Credits").addListenerForSingleValueEvent(newAbbrevCreditsListener);
                                                        new Thread(newAbbrevCreditsListenerTimeoutThread).start();
                                                    }
                                                }
                                                // Read outside the guard. It was fixed by the
                                                // presence listener, which has already finished.
                                                if(newAbbrevPresence == 0){
                                                    //Waits for all listeners; the list is rebuilt on every step
                                                    //as the listeners may create new latches meanwhile.
                                                    if(isOverriding){
                                                        // Latches that are not used stay null or keep an
                                                        // earlier value, and null entries are skipped. A
                                                        // latch left from an earlier run has already reached
                                                        // zero, so await returns at once.
                                                        List<CountDownLatch> waitLatchesList = Arrays.asList(new CountDownLatch[] {
                                                                remOverAbbrevNameListenerLatch,
                                                                remOverAbbrevKeyNodeListenerLatch,
                                                                remOverAnswerAuthorListenerLatch,
                                                                remOverRefusalsNumberListenerLatch,
                                                                remOverRefCountListenerLatch,
                                                                remOverRefCountLastListenerLatch,
                                                                remOverRefTotListenerLatch,
                                                                remOverRefTotLastListenerLatch
                                                        });

                                                        // The fields are read again on each step because a
                                                        // listener can create a latch (key node,
                                                        // AnswerAuthor, refusal queues) after the loop has
                                                        // started. Going in order, a latch is always created
                                                        // before the listener whose latch comes earlier in
                                                        // the list counts down.
                                                        for(int i = 0; i < waitLatchesList.size(); i++){
                                                            waitLatchesList = Arrays.asList(new CountDownLatch[] {
                                                                    remOverAbbrevNameListenerLatch,
                                                                    remOverAbbrevKeyNodeListenerLatch,
                                                                    remOverAnswerAuthorListenerLatch,
                                                                    remOverRefusalsNumberListenerLatch,
                                                                    remOverRefCountListenerLatch,
                                                                    remOverRefCountLastListenerLatch,
                                                                    remOverRefTotListenerLatch,
                                                                    remOverRefTotLastListenerLatch
                                                            });
                                                            if(waitLatchesList.get(i) != null){
                                                                try {
                                                                    waitLatchesList.get(i).await();
                                                                } catch (InterruptedException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                    }

                                                    // The same waiting scheme is used for the reads
                                                    // about the new abbreviation. The presence latch and
                                                    // the key map latch are included even though they
                                                    // were already awaited.
                                                    List<CountDownLatch> waitLatchesList = Arrays.asList(new CountDownLatch[] {
                                                            newAbbrevPresenceLatch,
                                                            newAbbrevAbbrevKeyMapListenerLatch,
                                                            newAbbrevRefCountListenerLatch,
                                                            newAbbrevRefTotListenerLatch,
                                                            newAbbrevRefTotLastListenerLatch,
                                                            newAbbrevCreditsListenerLatch
                                                    });

                                                    int i;
                                                    for(i = 0; i < waitLatchesList.size(); i++){
                                                        waitLatchesList = Arrays.asList(new CountDownLatch[] {
                                                                newAbbrevPresenceLatch,
                                                                newAbbrevAbbrevKeyMapListenerLatch,
                                                                newAbbrevRefCountListenerLatch,
                                                                newAbbrevRefTotListenerLatch,
                                                                newAbbrevRefTotLastListenerLatch,
                                                                newAbbrevCreditsListenerLatch
                                                        });
                                                        if(waitLatchesList.get(i) != null) {
                                                            try {
                                                                waitLatchesList.get(i).await();
                                                            } catch (InterruptedException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                    synchronized (newAbbrevListenersTimeoutGuard) {
                                                        timeoutFlag = newAbbrevListenersTimeout.getFlag();
                                                    }
                                                    // If any listener timed out, nothing is written. The
                                                    // busy flag is released and failure is reported at
                                                    // the end of this block.
                                                    if(!timeoutFlag){
                                                        //The busy flag is released only once the final outcome,
                                                        //including the DB write, is known.
                                                        boolean errorFound = false;
                                                        // Set to true when the user has no current
                                                        // abbreviation. Overriding then removes nothing.
                                                        remOverAbbrevSynchro = false;
                                                        if(isOverriding){
                                                            if(remOverAbbrevName == null){
                                                                errorFound = true;
                                                            }
                                                            else{
                                                                if(remOverAbbrevName.equals("efha7^K#cjD$S*6")){
                                                                    remOverAbbrevSynchro = true;
                                                                }
                                                                else {
                                                                    // Old-style removal: which fields must be valid
                                                                    // depends on whether the abbreviation already has an
                                                                    // answer author.
                                                                    if(!remOverIsRemovedAbbrevNewStyle && !remOverOnlyNewStyle){
                                                                        if (remOverAnswerAuthor == null) {
                                                                            errorFound = true;
                                                                        } else {
                                                                            List<String> localArrayList = null;
                                                                            // With no answer author, the refusal queue fields
                                                                            // are needed too. With an author, only the name, the
                                                                            // author and the node key are checked.
                                                                            if (remOverAnswerAuthor.equals("efha7^K#cjD$S*6")) {
                                                                                localArrayList = Arrays.asList(
                                                                                        remOverAbbrevName,
                                                                                        remOverRefusalsNum,
                                                                                        remOverRefCountAbbIndex,
                                                                                        remOverRefCountLastAbbrev,
                                                                                        remOverRefCountLastIndex,
                                                                                        remOverRefTotAbbIndex,
                                                                                        remOverRefTotLastAbbrev,
                                                                                        remOverRefTotLastIndex,
                                                                                        remOverAbbrevNodeKey);
                                                                            } else {
                                                                                localArrayList = Arrays.asList(
                                                                                        remOverAbbrevName,
                                                                                        remOverAnswerAuthor,
                                                                                        remOverAbbrevNodeKey);

                                                                            }

                                                                            // First pass: a null or a cancelled-read marker in
                                                                            // any listed field is an error. A not-found marker
                                                                            // is allowed here.
                                                                            for (i = 0; i < localArrayList.size(); i++) {
                                                                                if (localArrayList.get(i) == null) {
                                                                                    errorFound = true;
                                                                                } else if (localArrayList.get(i).equals("qr$we8&83#7@8")) {
                                                                                    errorFound = true;
                                                                                }
                                                                            }
                                                                            // Second pass: the same list without the node key,
                                                                            // this time rejecting the not-found marker. An
                                                                            // old-style abbreviation may have no AbbrevKeyMap
                                                                            // entry, but every other field must have been found.
                                                                            if (remOverAnswerAuthor.equals("efha7^K#cjD$S*6")) {
                                                                                localArrayList = Arrays.asList(
                                                                                        remOverAbbrevName,
                                                                                        remOverRefusalsNum,
                                                                                        remOverRefCountAbbIndex,
                                                                                        remOverRefCountLastAbbrev,
                                                                                        remOverRefCountLastIndex,
                                                                                        remOverRefTotAbbIndex,
                                                                                        remOverRefTotLastAbbrev,
                                                                                        remOverRefTotLastIndex);
                                                                            } else {
                                                                                localArrayList = Arrays.asList(
                                                                                        remOverAbbrevName,
                                                                                        remOverAnswerAuthor);

                                                                            }

                                                                            for (i = 0; i < localArrayList.size(); i++) {
                                                                                if (localArrayList.get(i) == null) {
                                                                                    errorFound = true;
                                                                                } else if (localArrayList.get(i).equals("efha7^K#cjD$S*6")) {
                                                                                    errorFound = true;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                    else{
                                                                        // New-style removal: the name, the author and the
                                                                        // node key must not be null or cancelled. The author
                                                                        // may be missing, but the name and node key must be
                                                                        // found.
                                                                        List<String> localArrayList = Arrays.asList(
                                                                                remOverAbbrevName,
                                                                                remOverAnswerAuthor,
                                                                                remOverAbbrevNodeKey);
                                                                        for (i = 0; i < localArrayList.size(); i++) {
                                                                            if(localArrayList.get(i) == null){
                                                                                errorFound = true;
                                                                            }
                                                                            else if (localArrayList.get(i).equals("qr$we8&83#7@8")) {
                                                                                errorFound = true;
                                                                            }
                                                                        }
                                                                        localArrayList = Arrays.asList(
                                                                                remOverAbbrevName,
                                                                                remOverAbbrevNodeKey);
                                                                        for (i = 0; i < localArrayList.size(); i++) {
                                                                            if(localArrayList.get(i) == null){
                                                                                errorFound = true;
                                                                            }
                                                                            else if (localArrayList.get(i).equals("efha7^K#cjD$S*6")) {
                                                                                errorFound = true;
                                                                            }
                                                                        }
                                                                    }
                                                                }

                                                            }
                                                        }

                                                        // errorFound here covers only the overriding checks.
                                                        // The new abbreviation's own fields are checked
                                                        // further down, inside the guard.
                                                        if(errorFound){
                                                            ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                                @Override
                                                                public void busyFlagReleaseFinished(boolean success) {
                                                                    //The outcome of the release is not checked.
                                                                    newAbbrevWholeMethodLatch.countDown();
                                                                    synchronized (observersGuard) {
                                                                        if (observers.containsKey("BaseBrowserActivity")) {
                                                                            observers.get("BaseBrowserActivity").abbrevAddedToDB(false);
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                        }
                                                        else{
                                                            if(isOverriding){
                                                                if(remOverAbbrevName != null){
                                                                    if(remOverAbbrevName.equals("efha7^K#cjD$S*6")){
                                                                        remOverAbbrevSynchro = true;
                                                                    }
                                                                }
                                                            }
                                                            boolean emptyStructure = false;
                                                            //Collects all writes for one grouped update.
                                                            newAbbrevAddMap = new HashMap<>();
                                                            synchronized (newAbbrevListenersGuard) {
                                                                if (isOverriding && !remOverAbbrevSynchro) {
                                                                    //Removes the overridden abbreviation.
                                                                    if(!remOverIsRemovedAbbrevNewStyle && !remOverOnlyNewStyle) {
                                                                        // An old-style abbreviation is stored under its
                                                                        // name. Its question and answer nodes are removed.
                                                                        newAbbrevAddMap.put("Abbrevs/"+remOverAbbrevName, null);
                                                                        newAbbrevAddMap.put("Answers/"+remOverAbbrevName, null);
                                                                        // Its author's AnswerName entry is removed only when
                                                                        // an answer author was found.
                                                                        if(!remOverAnswerAuthor.equals("efha7^K#cjD$S*6")){
                                                                            newAbbrevAddMap.put("Users/"+remOverAnswerAuthor+"/AnswerName/"+remOverAbbrevName,null);
                                                                        }
                                                                    }
                                                                    else{
                                                                        if(!remOverAbbrevNodeKey.equals("efha7^K#cjD$S*6")){
                                                                            newAbbrevAddMap.put("Abbrevs/"+remOverAbbrevNodeKey, null);
                                                                            if(!remOverAnswerAuthor.equals("efha7^K#cjD$S*6")) {
                                                                                newAbbrevAddMap.put("Users/" + remOverAnswerAuthor + "/AnswerName/" + remOverAbbrevNodeKey, null);
                                                                            }
                                                                        }
                                                                        else{
                                                                            newAbbrevAddMap.put("Abbrevs/"+remOverAbbrevNodeKey, null);
                                                                            if(!remOverAnswerAuthor.equals("efha7^K#cjD$S*6")) {
                                                                                newAbbrevAddMap.put("Users/" + remOverAnswerAuthor + "/AnswerName/" + remOverAbbrevNodeKey, null);
                                                                            }
                                                                        }
                                                                    }
                                                                    // Node key entries are removed only when an
                                                                    // AbbrevKeyMap key was found. An old-style
                                                                    // abbreviation may have none.
                                                                    if(!remOverAbbrevNodeKey.equals("efha7^K#cjD$S*6")){
                                                                        newAbbrevAddMap.put("AbbrevsTimestamps/"+remOverAbbrevNodeKey, null);
                                                                        newAbbrevAddMap.put("AnswersTimestamps/"+remOverAbbrevNodeKey, null);
                                                                        newAbbrevAddMap.put("AbbrevKeyMap/"+remOverAbbrevNodeKey, null);

                                                                    }
                                                                    //Updates the refusal counters of the overridden abbreviation.
                                                                    if(!remOverIsRemovedAbbrevNewStyle && !remOverOnlyNewStyle && remOverAnswerAuthor.equals("efha7^K#cjD$S*6")) {
                                                                        // A new old-style abbreviation appends to bucket 0
                                                                        // further down, so the removal here is arranged so
                                                                        // that the two writes fit together.
                                                                        if(!newAbbrevIsAddedAbbrevNewStyle && !newAbbrevOnlyNewStyle) {
                                                                            // When both are in bucket 0, only the freed slot is
                                                                            // filled. The new abbreviation then takes the old
                                                                            // last slot (see the key reuse below).
                                                                            if (remOverRefusalsNum.equals("0")) {
                                                                                //Moves the last abbreviation of the queue into the freed place.
                                                                                if (Integer.valueOf(remOverRefCountAbbIndex) < Integer.valueOf(remOverRefCountLastIndex)) {
                                                                                    newAbbrevAddMap.put("RefusalsCounter/0/" + remOverRefCountAbbIndex, remOverRefCountLastAbbrev);
                                                                                } else if (remOverRefCountAbbIndex.equals(remOverRefCountLastIndex)){
                                                                                }
                                                                            } else {
                                                                                // A last index of "0" means the bucket held only
                                                                                // this abbreviation, so the whole bucket is removed.
                                                                                if (remOverRefCountLastIndex.equals("0")) {
                                                                                    newAbbrevAddMap.put("RefusalsCounter/" + remOverRefusalsNum, null);
                                                                                    // The RefusalsTotalCount entry for that bucket is
                                                                                    // dealt with unless it sits at key 0.
                                                                                    if (!remOverRefTotLastIndex.equals("0")) {
                                                                                        if (remOverRefTotAbbIndex.equals(remOverRefTotLastIndex)) {
                                                                                            // When no "0" bucket was listed before, the emptied
                                                                                            // entry is removed only if it is the last one.
                                                                                            // Elsewhere the last entry is moved into its place.
                                                                                            if (newAbbrevRefTotCountZeroKey.equals("efha7^K#cjD$S*6")) {
                                                                                                newAbbrevAddMap.put("RefusalsTotalCount/" + remOverRefTotLastIndex, null);
                                                                                            }
                                                                                        } else if (!newAbbrevRefTotCountZeroKey.equals("efha7^K#cjD$S*6")) {
                                                                                            // The last entry moves into the slot of the removed
                                                                                            // count, and the last slot is deleted.
                                                                                            newAbbrevAddMap.put("RefusalsTotalCount/" + remOverRefTotAbbIndex, remOverRefTotLastAbbrev);
                                                                                            newAbbrevAddMap.put("RefusalsTotalCount/" + remOverRefTotLastIndex, null);
                                                                                        } else {
                                                                                            // Here the last slot is not deleted. The new "0"
                                                                                            // listing written later goes into it (see the key
                                                                                            // reuse below).
                                                                                            newAbbrevAddMap.put("RefusalsTotalCount/" + remOverRefTotAbbIndex, remOverRefTotLastAbbrev);
                                                                                        }
                                                                                    }
                                                                                } else {
                                                                                    // Example: the removed one is at index 1 and the
                                                                                    // last at 3 in bucket "2". Slot 1 gets the
                                                                                    // abbreviation from 3, and slot 3 is deleted.
                                                                                    newAbbrevAddMap.put("RefusalsCounter/" + remOverRefusalsNum + "/" + remOverRefCountAbbIndex, remOverRefCountLastAbbrev);
                                                                                    newAbbrevAddMap.put("RefusalsCounter/" + remOverRefusalsNum + "/" + remOverRefCountLastIndex, null);
                                                                                }
                                                                            }
                                                                        }
                                                                        else{
                                                                            // The new abbreviation is new-style and takes no
                                                                            // queue slot, so the last entry is always moved into
                                                                            // the freed slot and its old slot deleted.
                                                                            if(Integer.valueOf(remOverRefCountAbbIndex) < Integer.valueOf(remOverRefCountLastIndex)){
                                                                                newAbbrevAddMap.put("RefusalsCounter/"+remOverRefusalsNum+"/"+remOverRefCountAbbIndex, remOverRefCountLastAbbrev);
                                                                                newAbbrevAddMap.put("RefusalsCounter/"+remOverRefusalsNum+"/"+remOverRefCountLastIndex, null);
                                                                            }
                                                                            else{
                                                                                // Index 0 is not below the last index, so it was the
                                                                                // only entry. The bucket entry is deleted and its
                                                                                // RefusalsTotalCount listing is compacted the same
                                                                                // way.
                                                                                if(remOverRefCountAbbIndex.equals("0")){
                                                                                    newAbbrevAddMap.put("RefusalsCounter/"+remOverRefusalsNum+"/"+remOverRefCountAbbIndex, null);
                                                                                    if(Integer.valueOf(remOverRefTotAbbIndex) < Integer.valueOf(remOverRefTotLastIndex)){
                                                                                        newAbbrevAddMap.put("RefusalsTotalCount/" + remOverRefTotAbbIndex, remOverRefTotLastAbbrev);
                                                                                        newAbbrevAddMap.put("RefusalsTotalCount/" + remOverRefTotLastIndex, null);
                                                                                    }
                                                                                    else{
                                                                                        newAbbrevAddMap.put("RefusalsTotalCount/" + remOverRefTotAbbIndex, null);
                                                                                    }
                                                                                }
                                                                                else{
                                                                                    // The removed one is already the last entry, so only
                                                                                    // that slot is deleted.
                                                                                    newAbbrevAddMap.put("RefusalsCounter/" + remOverRefusalsNum + "/" + remOverRefCountAbbIndex, null);
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                // The first list is checked for cancelled reads and
                                                                // the second for not-found markers. Only Credits
                                                                // must have been found, because an empty queue is a
                                                                // valid state.
                                                                List<String> localArrayList = null;
                                                                List<String> localArrayList2 = null;
                                                                if(!newAbbrevIsAddedAbbrevNewStyle && !newAbbrevOnlyNewStyle) {
                                                                    localArrayList = Arrays.asList(
                                                                            newAbbrevCreditsNum,
                                                                            newAbbrevRefCountLastKey,
                                                                            newAbbrevRefTotCountZeroKey,
                                                                            newAbbrevRefTotCountLastKey
                                                                    );
                                                                    localArrayList2 = Arrays.asList(
                                                                            newAbbrevCreditsNum
                                                                    );

                                                                }
                                                                else{
                                                                    localArrayList = Arrays.asList(
                                                                            newAbbrevCreditsNum
                                                                    );

                                                                    localArrayList2 = Arrays.asList(
                                                                            newAbbrevCreditsNum
                                                                    );
                                                                }
                                                                for(String val : localArrayList){
                                                                    if(val == null){
                                                                        errorFound = true;
                                                                    }
                                                                    else if(val.equals("qr$we8&83#7@8")){
                                                                        errorFound = true;
                                                                    }
                                                                }
                                                                for(String val : localArrayList2){
                                                                    if(val == null){
                                                                        errorFound = true;
                                                                    }
                                                                    else if(val.equals("efha7^K#cjD$S*6")){
                                                                        errorFound = true;
                                                                    }
                                                                }

                                                                // -1 means the presence read was cancelled.
                                                                if(newAbbrevPresence < 0){
                                                                    errorFound = true;
                                                                }

                                                                if(!errorFound){
                                                                    //New key for the abbreviation node.
                                                                    String tmp = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").push().getKey();
                                                                    if(!newAbbrevIsAddedAbbrevNewStyle && !newAbbrevOnlyNewStyle){
                                                                        newAbbrevAddMap.put("Abbrevs/"+abbrevToAdd+"/QueryAuthor", UserID);
                                                                        newAbbrevAddMap.put("Abbrevs/"+abbrevToAdd+"/RefusalsCount", "0");
                                                                        // Bucket 0 is empty, so the abbreviation becomes its
                                                                        // first entry at index 0.
                                                                        if(newAbbrevRefCountLastKey.equals("efha7^K#cjD$S*6")){
                                                                            newAbbrevAddMap.put("RefusalsCounter/"+"0/"+"0", abbrevToAdd);
                                                                        }
                                                                        else if(isOverriding && !remOverAbbrevSynchro && !remOverIsRemovedAbbrevNewStyle && !remOverOnlyNewStyle && remOverRefusalsNum.equals("0")){
                                                                            newAbbrevAddMap.put("RefusalsCounter/"+"0/"+String.valueOf(Integer.valueOf(newAbbrevRefCountLastKey)), abbrevToAdd);
                                                                        }
                                                                        else{
                                                                            //Appends the abbreviation after the last one in the queue.
                                                                            newAbbrevAddMap.put("RefusalsCounter/0/"+String.valueOf(Integer.valueOf(newAbbrevRefCountLastKey)+1), abbrevToAdd);
                                                                        }
                                                                        // No totals are listed yet, so bucket "0" is listed
                                                                        // at key 0.
                                                                        if(newAbbrevRefTotCountLastKey.equals("efha7^K#cjD$S*6")){
                                                                            newAbbrevAddMap.put("RefusalsTotalCount/0", "0");
                                                                        }
                                                                        else{
                                                                            // A listing is added only when no entry with value
                                                                            // "0" exists yet.
                                                                            if(newAbbrevRefTotCountZeroKey.equals("efha7^K#cjD$S*6")){
                                                                                if(isOverriding && !remOverAbbrevSynchro){
                                                                                    // In this branch the removal above left the last
                                                                                    // totals slot in place, so the "0" listing
                                                                                    // overwrites that slot instead of appending.
                                                                                    if(!remOverIsRemovedAbbrevNewStyle && !remOverOnlyNewStyle && remOverRefCountAbbIndex.equals("0")){
                                                                                        newAbbrevAddMap.put("RefusalsTotalCount/"+String.valueOf(Integer.valueOf(newAbbrevRefTotCountLastKey)), "0");
                                                                                    }else{
                                                                                        newAbbrevAddMap.put("RefusalsTotalCount/"+String.valueOf(Integer.valueOf(newAbbrevRefTotCountLastKey)+1), "0");
                                                                                    }
                                                                                }else{
                                                                                    // Example: last key "3" gives a new "0" listing at
                                                                                    // key 4.
                                                                                    newAbbrevAddMap.put("RefusalsTotalCount/"+String.valueOf(Integer.valueOf(newAbbrevRefTotCountLastKey)+1), "0");
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                    else{
                                                                        // A new-style abbreviation lives under the push key
                                                                        // and stores its name as a child.
                                                                        if(tmp != null){
                                                                            if(!tmp.isEmpty()){
                                                                                newAbbrevAddMap.put("Abbrevs/"+tmp+"/QueryAuthor", UserID);
                                                                                newAbbrevAddMap.put("Abbrevs/"+tmp+"/AbbrevName", abbrevToAdd);
                                                                            }
                                                                        }
                                                                    }
                                                                    newAbbrevAddMap.put("Users/"+UserID+"/AbbrevName", abbrevToAdd);
                                                                    // A user with no credits can still add. The stored
                                                                    // count never goes below 0.
                                                                    if(Integer.valueOf(newAbbrevCreditsNum) > 0){
                                                                        newAbbrevAddMap.put("Users/"+UserID+"/Credits", String.valueOf(Integer.valueOf(newAbbrevCreditsNum)-1));
                                                                    }
                                                                    newAbbrevAddMap.put("Users/"+UserID+"/HasQuestion", "1");
                                                                    // A null value removes Notify in the same update.
                                                                    newAbbrevAddMap.put("Users/"+UserID+"/Notify", null);
                                                                    if(tmp != null){
                                                                        if(!tmp.isEmpty()){
                                                                            newAbbrevAddMap.put("AbbrevsTimestamps/"+tmp+"/AbbrevName", abbrevToAdd);
                                                                            newAbbrevAddMap.put("AbbrevKeyMap/"+tmp, abbrevToAdd);
                                                                            newAbbrevAddMap.put("AbbrevsTimestamps/"+tmp+"/Created", ServerValue.TIMESTAMP);
                                                                        }
                                                                    }

                                                                    // Written in the same update as the data, so the
                                                                    // busy flag records this user's write together with
                                                                    // it.
                                                                    newAbbrevAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                                                                    newAbbrevAddMap.put("BusyFlag/WriterID", UserID);



                                                                    // Without a push key the whole update is dropped,
                                                                    // old style included. The empty-map branch below
                                                                    // then reports failure.
                                                                    if(tmp == null){
                                                                        //Drops the map, nothing is written
                                                                        newAbbrevAddMap = null;
                                                                    }else {
                                                                        if(tmp.isEmpty()){
                                                                            //Drops the map, nothing is written
                                                                            newAbbrevAddMap = null;
                                                                        }
                                                                    }
                                                                }else{
                                                                    //Drops the map, nothing is written
                                                                    newAbbrevAddMap = null;
                                                                }
                                                            }
                                                            // A dropped or empty map is never written. The busy
                                                            // flag is still released and failure is reported.
                                                            if(newAbbrevAddMap != null){
                                                                if(!newAbbrevAddMap.isEmpty()){
                                                                    writeInFirebaseDB(newAbbrevAddMap, new WriteInFirebaseCallback() {
                                                                        @Override
                                                                        public void writeSuccess() {
                                                                            // The busy flag is released only after the write has
                                                                            // succeeded. The observer is told only after the
                                                                            // release has finished.
                                                                            ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                                                @Override
                                                                                public void busyFlagReleaseFinished(boolean success) {
                                                                                    //The outcome of the release is not checked.
                                                                                    newAbbrevWholeMethodLatch.countDown();
                                                                                    synchronized (observersGuard) {
                                                                                        if(observers.containsKey("BaseBrowserActivity")){
                                                                                            observers.get("BaseBrowserActivity").abbrevAddedToDB(true);
                                                                                        }
                                                                                    }
                                                                                }
                                                                            });
                                                                            //Decreases the stored number of credits by one:
                                                                            if (Integer.valueOf(newAbbrevCreditsNum) > 0) {
                                                                                UnknownAbbrevsStorage.getInstance().creditsAvailable = Integer.valueOf(newAbbrevCreditsNum) - 1;
                                                                            }
                                                                            UnknownAbbrevsStorage.getInstance().hasActiveQuestion = 1;
                                                                            UnknownAbbrevsStorage.getInstance().myOwnAbbrev = abbrevToAdd;

                                                                        }
                                                                        @Override
                                                                        public void writeFail(String reason) {
                                                                            ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                                                @Override
                                                                                public void busyFlagReleaseFinished(boolean success) {
                                                                                    //The outcome of the release is not checked.
                                                                                    newAbbrevWholeMethodLatch.countDown();

                                                                                    synchronized (observersGuard) {
                                                                                        if(observers.containsKey("BaseBrowserActivity")){
                                                                                            observers.get("BaseBrowserActivity").abbrevAddedToDB(false);
                                                                                        }
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    });
                                                                }
                                                                else{
                                                                    emptyStructure = true;
                                                                }
                                                            }else{
                                                                emptyStructure = true;
                                                            }
                                                            if(emptyStructure){
                                                                // Reached for a failed validation or a missing push
                                                                // key, because both set the map to null.
                                                                Log.d("Problem32", "Empty map");
                                                                ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                                    @Override
                                                                    public void busyFlagReleaseFinished(boolean success) {
                                                                        //The outcome of the release is not checked.
                                                                        newAbbrevWholeMethodLatch.countDown();
                                                                        synchronized (observersGuard) {
                                                                            if(observers.containsKey("BaseBrowserActivity")){
                                                                                observers.get("BaseBrowserActivity").abbrevAddedToDB(false);
                                                                            }
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }else{
                                                        // Reached when a listener timed out during the
                                                        // reads.
                                                        ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean success) {
                                                                //The outcome of the release is not checked.
                                                                newAbbrevWholeMethodLatch.countDown();

                                                                synchronized (observersGuard) {
                                                                    if (observers.containsKey("BaseBrowserActivity")) {
                                                                        observers.get("BaseBrowserActivity").abbrevAddedToDB(false);
                                                                    }
                                                                }
                                                            }
                                                        });
                                                    }
                                                }else{
                                                    // Any presence other than 0, including -1 from a
                                                    // cancelled read, is reported as the abbreviation
                                                    // already being in the DB.
                                                    ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                        @Override
                                                        public void busyFlagReleaseFinished(boolean success) {
                                                            //The outcome of the release is not checked.
                                                            newAbbrevWholeMethodLatch.countDown();

                                                            synchronized (observersGuard) {
                                                                if (observers.containsKey("BaseBrowserActivity")) {
                                                                    observers.get("BaseBrowserActivity").abbrevAlreadyInDB();
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                            }else{
                                                // Reached when the presence read timed out.
                                                ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                    @Override
                                                    public void busyFlagReleaseFinished(boolean success) {
                                                        //The outcome of the release is not checked.
                                                        newAbbrevWholeMethodLatch.countDown();

                                                        synchronized (observersGuard) {
                                                            if (observers.containsKey("BaseBrowserActivity")) {
                                                                observers.get("BaseBrowserActivity").abbrevAddedToDB(false);
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                    }
                                }
                            }).start();
                        }

                        @Override
                        public void busyFlagSetFail() {
                            // The busy flag was never set, so there is nothing to release.
                            newAbbrevWholeMethodLatch.countDown();

                            synchronized (observersGuard) {
                                if(observers.containsKey("BaseBrowserActivity")){
                                    observers.get("BaseBrowserActivity").abbrevAddedToDB(false);
                                }
                            }
                        }
                    });
                }else{
                    //A listener timed out.
                    newAbbrevWholeMethodLatch.countDown();

                    synchronized (observersGuard) {
                        if (observers.containsKey("BaseBrowserActivity")) {
                            observers.get("BaseBrowserActivity").abbrevAddedToDB(false);
                        }
                    }
                }
            }
        }).start();
    }

}
