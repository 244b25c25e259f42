package eu.ixtetro.NativeMedAbbrev;
import android.content.SharedPreferences;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import eu.ixtetro.Consts.Callback;
import eu.ixtetro.FirebaseUtils.BusyFlagReleaseCallback;
import eu.ixtetro.FirebaseUtils.BusyFlagSetCallback;
import eu.ixtetro.FirebaseUtils.ReleaseBusyFlag;
import eu.ixtetro.FirebaseUtils.SetBusyFlag;
import eu.ixtetro.UnknownAbbrevs.ContentUtils;
import eu.ixtetro.UnknownAbbrevs.FirebaseLocalDAO;
import eu.ixtetro.UnknownAbbrevs.SyncOrder;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import eu.ixtetro.UnknownAbbrevs.WriteInFirebaseCallback;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Helper that writes abbreviation explanations to the Firebase Realtime Database. Its calls wait
 * on latches so that each one runs after any running construction and after the previous call of
 * the same method.
 */
public class FirebaseDBHelper {
    /**
     * Shared by all instances. While it is non-null with a count above zero,
     * addAbbrevExplanationPair waits before doing anything.
     */
    static CountDownLatch constructWholeMethodLatch = null;
    static final Object constructWholeMethodLatchGuard = new Object();
    // Access to the SharedPreferences is synchronized with prefsGuard.
    private SharedPreferences prefs;
    private String languageShortcut = "";
    private final Object prefsGuard = new Object();
    private String UserID = "";
    private FirebaseLocalDAO firebaseLocalDAO = null;
    private final Object firebaseLocalDAOGuard = new Object();

    /**
     * Mutable holder passed to ListenerTimeoutThread, so the thread and this class see the same
     * flag object. Reads and writes go through addAbbrExplListenersTimeoutGuard.
     */
    private static class ListenerTimeoutFlag {
        private boolean flag = false;

        public ListenerTimeoutFlag() {}

        public boolean getFlag() {return flag;}

        public void setFlag(boolean flag) {this.flag = flag;}
    }

    private ValueEventListener addAbbrExplRankingListener = null;
    private final Object addAbbrExplWholeMethodLatchGuard = new Object();
    private final Object addAbbrExplListenersGuard = new Object();// listener results and the map
    private final Object addAbbrExplListenersTimeoutGuard = new Object();// TimeoutFlag
    private CountDownLatch addAbbrExplWholeMethodLatch = null;
    private CountDownLatch addAbbrExplRankingListenerLatch = null;
    private String addAbbrExplRanking = null;
    private Map<String,Object> addAbbrExplAddMap = null;
    private ListenerTimeoutFlag addAbbrExplListenersTimeout = null;
    private ListenerTimeoutThread addAbbrExplRankingListenerTimeoutThread = null;
    private boolean addAbbrExplShouldTurnOff = false;  // set when the service is to be turned off for the user

    /**
     * This method adds a new entry to the Firebase Realtime Database, consisting of
     *  an abbreviation and its explanation
     * @param abbrNam the abbreviation
     * @param ansCont the explanation
     * @param firebaseKey <b>optional</b> - a key to be used instead of a newly generated one
     * @param callback a callback called after a successful write, receiving the key
     *                    used for the explanation
     */
    public void addAbbrevExplanationPair(
            final String abbrNam,
            final String ansCont,
            final String firebaseKey,
            Callback callback) {
        // All work runs on a new thread, so the caller never blocks on the latches. The result
        // arrives only through the callback, and only after a successful write.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Wait until a running construction has finished.
                synchronized(constructWholeMethodLatchGuard) {
                    // Waiting inside the guard also holds back any other thread that wants to
                    // replace the construction latch until the wait ends.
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

                // Calls of this method are performed one after another
                synchronized(addAbbrExplWholeMethodLatchGuard) {
                    if (addAbbrExplWholeMethodLatch != null) {
                        if (addAbbrExplWholeMethodLatch.getCount() > 0) {
                            try {
                                addAbbrExplWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // A new latch is made for every call. Each exit path must count it down
                    // exactly once, or the next call waits forever.
                    addAbbrExplWholeMethodLatch = new CountDownLatch(1);
                }

                // The method is not performed if the service has become unavailable.
                boolean isServiceAvailable;
                synchronized(UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                    // An availability of 0 means the service is off. Any other value lets the call
                    // go on.
                    isServiceAvailable = (UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability != 0);
                }
                if (!isServiceAvailable) {
                    addAbbrExplWholeMethodLatch.countDown();
                } else {

                    // This is an instance field, not a local, so it must be reset on every call.
                    // Otherwise an earlier call's decision would carry over.
                    addAbbrExplShouldTurnOff = false;
                    // Answers of a wrong format are counted; after more than three of them
                    //  the service gets turned off for the user.
                    boolean addAbbrExplIsAnswerFormCorrect = ContentUtils.isAnswerFormAcceptable(ansCont, abbrNam);
                    // This check runs before any network access. The wrong-format count is updated
                    // even if the later write never happens.
                    if (!addAbbrExplIsAnswerFormCorrect) {
                        int numOfWrongFormatAnswers;
                        synchronized (prefsGuard) {
                            numOfWrongFormatAnswers = prefs.getInt("ownwr_answ_count", 0);
                        }
                        // The stored count is raised only up to 4. Example: after four wrong
                        // answers the count is 4, and the fifth wrong answer sets the turn-off
                        // flag without raising the count further.
                        if (numOfWrongFormatAnswers > 3) {
                            addAbbrExplShouldTurnOff = true;
                        } else {
                            numOfWrongFormatAnswers++;
                            SharedPreferences.Editor editor;
                            synchronized (prefsGuard) {
                                editor = prefs.edit();
                            }
                            editor.putInt("ownwr_answ_count", numOfWrongFormatAnswers);
                            editor.apply();
                        }
                    }

                    // Listener that retrieves the Ranking value from Firebase
                    addAbbrExplRankingListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // The result is handled on its own thread, so the Firebase callback
                            // thread is never blocked by the guard.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized(addAbbrExplListenersGuard) {
                                        if (dataSnapshot != null) {
                                            if (dataSnapshot.exists()) {
                                                addAbbrExplRanking = (String) dataSnapshot.getValue();
                                            } else addAbbrExplRanking = "efha7^K#cjD$S*6";
                                                // marks that no ranking was found
                                        } else addAbbrExplRanking = "efha7^K#cjD$S*6";
                                    }
                                    // The getCount check keeps a late answer that arrives after
                                    // the timeout from counting the latch down a second time.
                                    if (addAbbrExplRankingListenerLatch.getCount() > 0)
                                        addAbbrExplRankingListenerLatch.countDown();
                                }
                            }).start();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized(addAbbrExplListenersGuard) {
                                        addAbbrExplRanking = "qr$we8&83#7@8";
                                        // marks that the read failed
                                        if (addAbbrExplRankingListenerLatch.getCount() > 0)
                                            addAbbrExplRankingListenerLatch.countDown();
                                    }
                                }
                            }).start();
                        }
                    };

                    // A fresh flag is made for every call, so a timeout from an earlier call is
                    // never seen here.
                    synchronized(addAbbrExplListenersTimeoutGuard) {
                        addAbbrExplListenersTimeout = new ListenerTimeoutFlag();
                    }

                    // The busy flag is set before reading and writing and released afterwards
                    SetBusyFlag.execute(languageShortcut, UserID, new BusyFlagSetCallback() {
                        @Override
                        public void busyFlagSetSuccess() {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    // switch(0) with a single case lets each "break" below leave
                                    // the whole sequence early, in the way a return would.
                                    switch (0) {
                                        case 0: {
                                            synchronized(addAbbrExplListenersGuard) {

                                                addAbbrExplRanking = null;

                                                // Fresh latch and timeout thread for this read. Both
                                                // the listener and the timeout thread count down the
                                                // same latch, so whichever comes first ends the
                                                // wait.
                                                addAbbrExplRankingListenerLatch = new CountDownLatch(1);
                                                addAbbrExplRankingListenerTimeoutThread = new ListenerTimeoutThread(
                                                        addAbbrExplListenersTimeout, addAbbrExplListenersTimeoutGuard, addAbbrExplRankingListenerLatch);

                                                // attach the listener and its timeout thread
                                                FirebaseDatabase.getInstance().getReference()
                                                        .child(languageShortcut).child("Users").child(UserID).child("Ranking")
                                                        .addListenerForSingleValueEvent(addAbbrExplRankingListener);

                                                // The timeout thread is started after the listener
                                                // is attached, so it covers the whole time of the
                                                // read.
                                                new Thread(addAbbrExplRankingListenerTimeoutThread).start();

                                            } // synchronized(addAbbrExplListenersGuard)
                                            // wait on each of the latches; the list is rebuilt in case a latch was replaced
                                            List<CountDownLatch> latches = Arrays.asList(addAbbrExplRankingListenerLatch);
                                            // The loop waits on each latch in the list. A null
                                            // latch is skipped, and an interrupt stops all
                                            // waiting.
                                            for (int i=0;i<latches.size();i++) {
                                                // The list is rebuilt from the current field value,
                                                // so if the latch was replaced, the wait uses the
                                                // newer latch.
                                                latches = Arrays.asList(addAbbrExplRankingListenerLatch);
                                                if (latches.get(i) != null) {
                                                    try {
                                                        latches.get(i).await();
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                        break;
                                                    }
                                                }
                                            }
                                            boolean addAbbrExplIsConnOK;
                                            synchronized(addAbbrExplListenersTimeoutGuard) {
                                                // The flag is set only by the timeout thread. A set
                                                // flag means the ranking read did not answer in
                                                // time.
                                                addAbbrExplIsConnOK = !addAbbrExplListenersTimeout.getFlag();
                                            }

                                            // On a timeout only the abbreviation and the
                                            // explanation are queued. The key argument is not
                                            // stored in this path.
                                            if (!addAbbrExplIsConnOK) {
                                                // timed out: queue the call for a later sync
                                                SyncOrder syncOrder = new SyncOrder();
                                                syncOrder.setMethodName("addAbbrevExplanationPair");
                                                syncOrder.addArgument(new SyncOrder.Argument("String", abbrNam, "1"));
                                                syncOrder.addArgument(new SyncOrder.Argument("String", ansCont, "2"));
                                                synchronized(firebaseLocalDAOGuard) {
                                                    firebaseLocalDAO.addSyncOrder(syncOrder);
                                                }
                                                ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                    @Override
                                                    public void busyFlagReleaseFinished(boolean isSuccess) {
                                                        addAbbrExplWholeMethodLatch.countDown();
                                                    }
                                                });
                                                // Leaves the switch. The whole-method latch is
                                                // counted down only after the busy flag has been
                                                // released.
                                                break;
                                            }

                                            boolean skipDBAdditionNonException = false;

                                            // A missing ranking or a failed read stops the addition
                                            if (addAbbrExplRanking == null) {
                                                skipDBAdditionNonException = true;
                                            } else if (addAbbrExplRanking.equals("efha7^K#cjD$S*6")
                                                    || addAbbrExplRanking.equals("qr$we8&83#7@8")) {
                                                skipDBAdditionNonException = true;
                                            }

                                            // No sync order is queued here, so the pair is dropped
                                            // without a retry.
                                            if (skipDBAdditionNonException) {
                                                ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                    @Override
                                                    public void busyFlagReleaseFinished(boolean isSuccess) {
                                                        addAbbrExplWholeMethodLatch.countDown();
                                                    }
                                                });

                                                // no sync order is queued in this case
                                                break;
                                            }

                                            // A key that is null or empty stops the write of the
                                            // explanation entries. The map is then discarded and
                                            // the call is queued instead.
                                            boolean keyProblem = false;

                                            // Prepare the Firebase DB
                                            addAbbrExplAddMap = new HashMap<>();
                                            // the given key is used if there is one, otherwise a newly pushed one
                                            String localKey = FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut).child("OwnExplanations").push().getKey();
                                            // A non-empty caller key replaces the pushed key. A
                                            // key is still pushed every time, even when it is not
                                            // used.
                                            if (firebaseKey != null && !firebaseKey.isEmpty()) {
                                                localKey = firebaseKey;
                                            }
                                            if (localKey == null) {
                                                keyProblem = true;
                                            } else if (localKey.isEmpty()) {
                                                keyProblem = true;
                                            }
                                            final String key = localKey;
                                            synchronized(addAbbrExplListenersGuard) {
                                                if (addAbbrExplIsAnswerFormCorrect) {
                                                    // The ranking is stored as a string and raised by 2
                                                    // for each accepted answer. Example: "5" becomes
                                                    // "7".
                                                    addAbbrExplAddMap.put("Users/" + UserID + "/Ranking", String.valueOf(Integer.valueOf(addAbbrExplRanking) + 2));

                                                    if (!keyProblem) {
                                                        addAbbrExplAddMap.put("OwnExplanations/" + key + "/Author", UserID);
                                                        addAbbrExplAddMap.put("OwnExplanations/" + key + "/AbbrevName", abbrNam);
                                                        addAbbrExplAddMap.put("OwnExplanations/" + key + "/Explanation", ansCont);
                                                        // ServerValue.TIMESTAMP is resolved by the server
                                                        // when the write happens, not taken from the device
                                                        // clock.
                                                        addAbbrExplAddMap.put("OwnExplanations/" + key + "/Created", ServerValue.TIMESTAMP);
                                                    }
                                                } else if (addAbbrExplShouldTurnOff) {
                                                    addAbbrExplAddMap.put("Users/" + UserID + "/ServiceAvailable", "0");
                                                    addAbbrExplAddMap.put("Users/" + UserID + "/AdFreq", "1");

                                                    // turn off local service and SharedPrefs flag
                                                    SharedPreferences.Editor editor;
                                                    synchronized (prefsGuard) {
                                                        editor = prefs.edit();
                                                    }
                                                    editor.putInt("un_ab_ad_freq", 1);
                                                    editor.apply();

                                                    // Turns the service off in memory at once, so later
                                                    // calls see it as unavailable before the preferences
                                                    // are saved.
                                                    UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = 0;

                                                    editor.putInt("unknown_abbrevs_avail", 0);
                                                    editor.apply();
                                                }
                                                // add the last change timestamp and the writer to the BusyFlag
                                                addAbbrExplAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                                                addAbbrExplAddMap.put("BusyFlag/WriterID", UserID);
                                            } // synchronized(addAbbrExplListenersGuard)

                                            // Dropping the whole map also drops the ranking
                                            // update, so the ranking is not raised unless the
                                            // explanation is written too.
                                            if (keyProblem) {
                                                addAbbrExplAddMap = null;
                                            }

                                            // When the map is null or empty, the call is queued
                                            // for a later sync instead of being written.
                                            boolean skipDBAddition = false;
                                            if (addAbbrExplAddMap == null) skipDBAddition = true;
                                            else if (addAbbrExplAddMap.isEmpty()) skipDBAddition = true;

                                            if (!skipDBAddition) {
                                                // All entries go in one multi-path write, so the
                                                // ranking, the explanation and the BusyFlag change
                                                // together.
                                                writeInFirebaseDB(addAbbrExplAddMap, new WriteInFirebaseCallback() {
                                                    @Override
                                                    public void writeSuccess() {
                                                        ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                                addAbbrExplWholeMethodLatch.countDown();
                                                                // The latch is released before the callback runs, so
                                                                // the next queued call may already be starting while
                                                                // the callback is working.
                                                                callback.call(key);
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void writeFail(String cause) {
                                                        // Only a "noInternet" failure is queued for a retry.
                                                        // Any other cause is dropped, but the busy flag is
                                                        // still released.
                                                        if (cause.equals("noInternet")) {
                                                            // proceed with insertion to local sync table

                                                            SyncOrder syncOrder = new SyncOrder();
                                                            syncOrder.setMethodName("addAbbrevExplanationPair");
                                                            syncOrder.addArgument(new SyncOrder.Argument("String", abbrNam, "1"));
                                                            syncOrder.addArgument(new SyncOrder.Argument("String", ansCont, "2"));
                                                            // The key is queued as the third argument, so a
                                                            // retry can use the same key and not create a
                                                            // duplicate entry.
                                                            if (key != null) {
                                                                if (!key.isEmpty()) {
                                                                    syncOrder.addArgument(new SyncOrder.Argument("String", key, "3"));
                                                                }
                                                            }

                                                            synchronized(firebaseLocalDAOGuard) {
                                                                firebaseLocalDAO.addSyncOrder(syncOrder);
                                                            }
                                                        }
                                                        ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                                addAbbrExplWholeMethodLatch.countDown();
                                                            }
                                                        });
                                                    }
                                                });

                                            } else {
                                                // nothing to write: queue the call for a later sync

                                                SyncOrder syncOrder = new SyncOrder();
                                                syncOrder.setMethodName("addAbbrevExplanationPair");
                                                syncOrder.addArgument(new SyncOrder.Argument("String", abbrNam, "1"));
                                                syncOrder.addArgument(new SyncOrder.Argument("String", ansCont, "2"));
                                                if (key != null) {
                                                    if (!key.isEmpty()) {
                                                        syncOrder.addArgument(new SyncOrder.Argument("String", key, "3"));
                                                    }
                                                }

                                                synchronized(firebaseLocalDAOGuard) {
                                                    firebaseLocalDAO.addSyncOrder(syncOrder);
                                                }
                                                ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                    @Override
                                                    public void busyFlagReleaseFinished(boolean isSuccess) {
                                                        addAbbrExplWholeMethodLatch.countDown();
                                                    }
                                                });

                                            }

                                        } // case 0
                                        default:
                                            break;
                                    } // switch(0)
                                } // run()
                            }).start(); // new Thread
                        } // busyFlagSetSuccess()

                        @Override
                        public void busyFlagSetFail() {
                            // When the busy flag cannot be set, nothing has been read or written
                            // yet. The latch is released first, and then the call is queued.
                            addAbbrExplWholeMethodLatch.countDown();

                            // proceed with insertion to local sync table

                            SyncOrder syncOrder = new SyncOrder();
                            syncOrder.setMethodName("addAbbrevExplanationPair");
                            syncOrder.addArgument(new SyncOrder.Argument("String", abbrNam, "1"));
                            syncOrder.addArgument(new SyncOrder.Argument("String", ansCont, "2"));

                            synchronized(firebaseLocalDAOGuard) {
                                firebaseLocalDAO.addSyncOrder(syncOrder);
                            }
                        } // busyFlagSetFail()

                    });

                } // service available
            } // run()
        }).start();
    } // addAbbrevExplanationPair()

}
