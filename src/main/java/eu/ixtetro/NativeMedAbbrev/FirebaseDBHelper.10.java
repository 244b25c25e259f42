package eu.ixtetro.NativeMedAbbrev;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import eu.ixtetro.UnknownAbbrevs.CheckDataStateCallback;
import eu.ixtetro.UnknownAbbrevs.ContainsSignsCallback;
import eu.ixtetro.UnknownAbbrevs.FirebaseLocalDAO;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class FirebaseDBHelper {

    /**
     * This is shared by all instances. It is non-null only while construction is in progress, and
     * every loader thread waits on it before starting.
     */
    static CountDownLatch constructWholeMethodLatch =null;

    static final Object constructWholeMethodLatchGuard = new Object();

    private boolean onlyNewStyle = false;
    private final Object OnlyNewStyleGuard = new Object();
    private String languageShortcut = "";
    private String UserID = "";
    private FirebaseLocalDAO firebaseLocalDAO = null;
    private final Object firebaseLocalDAOGuard = new Object();

    //VAR FOR LOAD ANS
    private ValueEventListener loadAnsAnswerContentListener = null;
    private ListenerTimeoutThread loadAnsAnswerContentListenerTimeoutThread = null;
    /**
     * Set from HTTP and listener callback threads and read by the loader thread's loop condition,
     * hence volatile.
     */
    private volatile boolean loadAnsRepeatAnswerChoose = false;
    private int loadAnsRepeatCounter = 0; //number of attempts to find a valid answer
    private String loadAnsSyncAbbrevName = null;
    private String loadAnsAbbrevName = null;
    private String loadAnsSyncAbbrevAbbrevNodeKey = null;
    private String loadAnsAbbrevNodeKey = null;
    private String loadAnsAnswerContent = null;

    private CountDownLatch loadAnsWholeMethodLatch = null;
    private CountDownLatch loadAnsAnswerContentListenerLatch = null;
    private CountDownLatch loadAnsAnswerCheckLatch = null;
    private CountDownLatch loadAnsContainsSignsLatch = null;

    /**
     * This is a mutable holder, so the timeout thread and the loader can share one flag. Every
     * access goes through loadAnsListenersTimeoutGuard.
     */
    private static class ListenerTimeoutFlag
    {
        private boolean flag =false;

        public ListenerTimeoutFlag()
        {}

        public boolean getFlag()
        {
            return flag;
        }

        public void setFlag(boolean flag_new)
        {
            flag = flag_new;
        }
    }

    private ListenerTimeoutFlag loadAnsListenersTimeout = null;
    private Map<String,Object> loadAnsAddMap = null;
    private volatile boolean loadAnsRepeatExcludeOwn = false;
    private final Object loadAnsListenersTimeoutGuard = new Object();
    private boolean loadAnsAnswerContentListenerFired = false;
    private boolean loadAnsIsNewStyle = false;
    private boolean loadAnsOnlyNewStyle = false;
    private final Object loadAnsSafetyListenerGuard = new Object();
    //END VAR FOR LOAD ANS


    //LOADS DATA FOR ASKING ABOUT AN ANSWER (SYNC CAND OR ASK AN ANSWER), RUNS ON ITS OWN THREAD
    public void loadDataForAnswerRate(final boolean isIpixUser,
                                      final Object nothingToSync
    ) {
        Thread loadAnsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // This waits, while holding the static guard, for any construction still in
                // progress. Because the guard is held during the wait, a second loader thread
                // queues here instead of starting with half-built state.
                synchronized (constructWholeMethodLatchGuard) {
                    if (constructWholeMethodLatch != null && constructWholeMethodLatch.getCount() > 0) {
                        try {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                loadAnsAnswerContentListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Firebase delivers the callback on its own callback thread. The work is
                        // moved to a fresh thread so that taking the guards and counting down the
                        // latch never blocks that thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // Turning the timeout thread off before storing the content keeps
                                // a late timeout from also marking this round as timed out once
                                // the real data has arrived.
                                synchronized (loadAnsListenersTimeoutGuard) {
                                    loadAnsAnswerContentListenerTimeoutThread.turnedOff = true;
                                }

                                synchronized (loadAnsSafetyListenerGuard) {
                                    if (dataSnapshot != null && dataSnapshot.exists() == true) {
                                        loadAnsAnswerContent = (String) dataSnapshot.getValue();
                                    } else {
                                        loadAnsAnswerContent = "efha7^K#cjD$S*6"; //no data on server
                                    }
                                }

                                // The timeout thread may already have counted this latch down. The
                                // count check keeps the second signal from being meaningful;
                                // either path releases the waiter exactly once.
                                if (loadAnsAnswerContentListenerLatch.getCount() > 0) {
                                    loadAnsAnswerContentListenerLatch.countDown();
                                }

                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (loadAnsSafetyListenerGuard) {
                                    loadAnsAnswerContent = "qr$we8&83#7@8"; //listener cancelled
                                }

                                if (loadAnsAnswerContentListenerLatch.getCount() > 0) {
                                    loadAnsAnswerContentListenerLatch.countDown();
                                }

                            }
                        }).start();

                    }
                };

                loadAnsRepeatAnswerChoose = false;
                loadAnsRepeatCounter = 0;
                loadAnsIsNewStyle = false;
                synchronized (OnlyNewStyleGuard) {
                    loadAnsOnlyNewStyle = onlyNewStyle;
                }
                // Each pass picks one candidate, checks its state over HTTP and then loads its
                // AnswerContent. The loop repeats only while loadAnsRepeatAnswerChoose is true,
                // and it stops after 7 passes at most (loadAnsRepeatCounter 0 through 6).
                do {

                    // This is reset on every pass so that only a listener registered in this pass
                    // decides how the result is handled below.
                    loadAnsAnswerContentListenerFired = false;

                    synchronized (firebaseLocalDAOGuard) {
                        // An ipix user is offered a sync candidate first. When the DAO returns the
                        // placeholder name, the code falls back to an ordinary answer candidate,
                        // and the sync fields are nulled so that only one of the two names is ever
                        // non-null.
                        if (isIpixUser == true) {
                            synchronized (firebaseLocalDAOGuard) {
                                loadAnsSyncAbbrevName = firebaseLocalDAO.getSyncCandAskCandidate();
                                loadAnsSyncAbbrevAbbrevNodeKey = firebaseLocalDAO.getSyncCandNodeKey(loadAnsSyncAbbrevName);
                            }
                            // containsSigns reports asynchronously. The latch makes this thread
                            // wait, so loadAnsIsNewStyle is settled before it chooses between the
                            // name and the node key.
                            loadAnsContainsSignsLatch = new CountDownLatch(1);
                            containsSigns(loadAnsSyncAbbrevName, new ContainsSignsCallback() {
                                @Override
                                public void onComplete(boolean containsSigns) {
                                    loadAnsIsNewStyle = containsSigns;
                                    loadAnsContainsSignsLatch.countDown();
                                }
                            });
                            try {
                                loadAnsContainsSignsLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            loadAnsAbbrevName = null;
                            loadAnsAbbrevNodeKey = null;
                            if (loadAnsSyncAbbrevName.equals("kfj&64H83)8&32#*,9*7")) {
                                synchronized (firebaseLocalDAOGuard) {
                                    loadAnsAbbrevName = firebaseLocalDAO.getAnswerAskCandidate();
                                    loadAnsAbbrevNodeKey = firebaseLocalDAO.getAnswerNodeKey(loadAnsAbbrevName);
                                }
                                loadAnsContainsSignsLatch = new CountDownLatch(1);
                                containsSigns(loadAnsAbbrevName, new ContainsSignsCallback() {
                                    @Override
                                    public void onComplete(boolean containsSigns) {
                                        loadAnsIsNewStyle = containsSigns;
                                        loadAnsContainsSignsLatch.countDown();
                                    }
                                });
                                try {
                                    loadAnsContainsSignsLatch.await();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                loadAnsSyncAbbrevName = null;
                                loadAnsSyncAbbrevAbbrevNodeKey = null;
                            }
                        } else {
                            synchronized (firebaseLocalDAOGuard) {
                                loadAnsAbbrevName = firebaseLocalDAO.getAnswerAskCandidate();
                                loadAnsAbbrevNodeKey = firebaseLocalDAO.getAnswerNodeKey(loadAnsAbbrevName);
                            }
                            loadAnsContainsSignsLatch = new CountDownLatch(1);
                            containsSigns(loadAnsAbbrevName, new ContainsSignsCallback() {
                                @Override
                                public void onComplete(boolean containsSigns) {
                                    loadAnsIsNewStyle = containsSigns;
                                    loadAnsContainsSignsLatch.countDown();
                                }
                            });
                            try {
                                loadAnsContainsSignsLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            loadAnsSyncAbbrevName = null;
                            loadAnsSyncAbbrevAbbrevNodeKey = null;
                        }

                    }

                // A fresh flag object each pass keeps a timeout thread from an earlier pass from
                // flagging the current one.
                synchronized (loadAnsListenersTimeoutGuard) {
                    loadAnsListenersTimeout = new ListenerTimeoutFlag();
                }

                loadAnsAddMap = new HashMap<>();

                // Neither name present means there is nothing to ask about. Loading is marked
                // finished and the loop ends without retrying.
                if (loadAnsSyncAbbrevName == null &&
                        loadAnsAbbrevName == null

                ) {

                    synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                        UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk = false;
                    }
                    synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard) {

                        UnknownAbbrevsStorage.getInstance().answerToAskFor = null;

                    }
                    loadAnsRepeatAnswerChoose = false;

                } else if (loadAnsSyncAbbrevName == null &&
                        !loadAnsAbbrevName.equals("kfj&64H83)8&32#*,9*7")
                ) {

                    loadAnsRepeatExcludeOwn = false;

                    // The loop runs a second time only after onPermissionDenied has set
                    // ExcludeOwn. That second request passes excludeOwn=true, and its outcome then
                    // clears the flag, so at most two requests are made per pass.
                    do {

                        loadAnsAnswerCheckLatch = new CountDownLatch(1);
                        // Old-style entries are addressed by abbreviation name and new-style
                        // entries by node key. The same condition picks both the identifier and
                        // the boolean flag, so the two always stay in agreement.
                        checkDataStateWithHttp("AnswerRateCheck",
                                ((loadAnsIsNewStyle == false && loadAnsOnlyNewStyle == false) ? (loadAnsAbbrevName) : (loadAnsAbbrevNodeKey)),
                                (loadAnsIsNewStyle == true || loadAnsOnlyNewStyle == true),
                                loadAnsRepeatExcludeOwn,
                                new CheckDataStateCallback() { //ASK ANS STATE
                                    @Override
                                    public void writeSuccess() {

                                        // A success on the exclude-own retry loads nothing. It
                                        // only asks the outer loop to pick another candidate.
                                        if (loadAnsRepeatExcludeOwn == true) {
                                            loadAnsRepeatExcludeOwn = false;
                                            loadAnsRepeatAnswerChoose = true;
                                        } else {
                                            if (loadAnsIsNewStyle == false && loadAnsOnlyNewStyle == false) {
                                                loadAnsAnswerContentListenerLatch = new CountDownLatch(1);
                                                loadAnsAnswerContentListenerTimeoutThread = new ListenerTimeoutThread(loadAnsListenersTimeout, loadAnsListenersTimeoutGuard, loadAnsAnswerContentListenerLatch);
                                                FirebaseDatabase.getInstance().getReference()
                                                        .child(languageShortcut)
                                                        .child("Abbrevs")
                                                        .child(loadAnsAbbrevName)
                                                        .child("AnswerContent")
                                                        .addListenerForSingleValueEvent(loadAnsAnswerContentListener);
                                                new Thread(loadAnsAnswerContentListenerTimeoutThread).start(); //check if the listener fires..

                                            } else {
                                                loadAnsAnswerContentListenerLatch = new CountDownLatch(1);
                                                loadAnsAnswerContentListenerTimeoutThread = new ListenerTimeoutThread(loadAnsListenersTimeout, loadAnsListenersTimeoutGuard, loadAnsAnswerContentListenerLatch);
                                                FirebaseDatabase.getInstance().getReference()
                                                        .child(languageShortcut)
                                                        .child("Abbrevs")
                                                        .child(loadAnsAbbrevNodeKey)
                                                        .child("AnswerContent")
                                                        .addListenerForSingleValueEvent(loadAnsAnswerContentListener);
                                                new Thread(loadAnsAnswerContentListenerTimeoutThread).start(); //check if the listener fires..

                                            }

                                            // This marks that a listener was registered in this
                                            // pass, so the result handling below runs for this
                                            // pass.
                                            loadAnsAnswerContentListenerFired = true;
                                        }

                                        loadAnsAnswerCheckLatch.countDown();
                                    }

                                    @Override
                                    public void onPermissionDenied() {

                                        // The denied answer is dropped from the local DAO so the
                                        // next pass cannot pick it again.
                                        loadAnsRepeatAnswerChoose = true;
                                        synchronized (firebaseLocalDAOGuard) {
                                            firebaseLocalDAO.deleteAnswer(loadAnsAbbrevName);
                                        }
                                        if (loadAnsRepeatExcludeOwn == true) {
                                            if (loadAnsAbbrevNodeKey != null &&
                                                    !loadAnsAbbrevNodeKey.equals("qr$we8&83#7@8") &&
                                                    !loadAnsAbbrevNodeKey.equals("efha7^K#cjD$S*6"))
                                            {
                                                removeItemFromAnswersTimestamps(loadAnsAbbrevNodeKey);
                                            }
                                            loadAnsRepeatExcludeOwn = false;
                                        } else {
                                            // After the first denial, one more request is made
                                            // with excludeOwn set before the code moves on.
                                            loadAnsRepeatExcludeOwn = true;
                                        }

                                        loadAnsAnswerCheckLatch.countDown();
                                    }

                                    @Override
                                    public void onConnectionProblem() {

                                        loadAnsRepeatAnswerChoose = true; //just repeat the same next time...

                                        loadAnsAnswerCheckLatch.countDown();

                                    }
                                });

                        try {
                            loadAnsAnswerCheckLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while (loadAnsRepeatExcludeOwn == true);


                } else if (loadAnsAbbrevName == null &&
                        !loadAnsSyncAbbrevName.equals("kfj&64H83)8&32#*,9*7")) {
                    loadAnsRepeatExcludeOwn = false;
                    do {

                        loadAnsAnswerCheckLatch = new CountDownLatch(1);

                        // This mirrors the answer branch above for a sync candidate, using the
                        // sync name or its node key.
                        checkDataStateWithHttp("SyncCandRateCheck",
                                ((loadAnsIsNewStyle == false && loadAnsOnlyNewStyle == false) ? (loadAnsSyncAbbrevName) : (loadAnsSyncAbbrevAbbrevNodeKey)),
                                (loadAnsIsNewStyle == true || loadAnsOnlyNewStyle == true),
                                loadAnsRepeatExcludeOwn,
                                new CheckDataStateCallback() {
                                    @Override
                                    public void writeSuccess() {

                                        if (loadAnsRepeatExcludeOwn == true) {
                                            loadAnsRepeatExcludeOwn = false;
                                            loadAnsRepeatAnswerChoose = true;
                                        } else {
                                            if (loadAnsIsNewStyle == false && loadAnsOnlyNewStyle == false) {
                                                loadAnsAnswerContentListenerLatch = new CountDownLatch(1);
                                                loadAnsAnswerContentListenerTimeoutThread = new ListenerTimeoutThread(loadAnsListenersTimeout, loadAnsListenersTimeoutGuard, loadAnsAnswerContentListenerLatch);
                                                FirebaseDatabase.getInstance().getReference()
                                                        .child(languageShortcut)
                                                        .child("Abbrevs")
                                                        .child(loadAnsSyncAbbrevName)
                                                        .child("AnswerContent")
                                                        .addListenerForSingleValueEvent(loadAnsAnswerContentListener);
                                                new Thread(loadAnsAnswerContentListenerTimeoutThread).start(); //check if the listener fires..

                                            } else {
                                                loadAnsAnswerContentListenerLatch = new CountDownLatch(1);
                                                loadAnsAnswerContentListenerTimeoutThread = new ListenerTimeoutThread(loadAnsListenersTimeout, loadAnsListenersTimeoutGuard, loadAnsAnswerContentListenerLatch);
                                                FirebaseDatabase.getInstance().getReference()
                                                        .child(languageShortcut)
                                                        .child("Abbrevs")
                                                        .child(loadAnsSyncAbbrevAbbrevNodeKey)
                                                        .child("AnswerContent")
                                                        .addListenerForSingleValueEvent(loadAnsAnswerContentListener);
                                                new Thread(loadAnsAnswerContentListenerTimeoutThread).start(); //check if the listener fires..

                                            }

                                            loadAnsAnswerContentListenerFired = true;
                                        }

                                        loadAnsAnswerCheckLatch.countDown();

                                    }

                                    @Override
                                    public void onPermissionDenied() {

                                        synchronized (firebaseLocalDAOGuard) {
                                            firebaseLocalDAO.deleteAnswer(loadAnsAbbrevName);
                                        }
                                        loadAnsRepeatAnswerChoose = true;
                                        if (loadAnsRepeatExcludeOwn == true) {
                                            if (loadAnsAbbrevNodeKey != null &&
                                                    !loadAnsAbbrevNodeKey.equals("qr$we8&83#7@8") &&
                                                    !loadAnsAbbrevNodeKey.equals("efha7^K#cjD$S*6"))
                                            {
                                                removeItemFromAnswersTimestamps(loadAnsAbbrevNodeKey);
                                            }
                                            loadAnsRepeatExcludeOwn = false;
                                        } else {
                                            // Unlike the answer branch, the sync branch records
                                            // the excluded abbreviation and a server timestamp in
                                            // loadAnsAddMap under the user's path, split by old
                                            // style and new style.
                                            loadAnsAddMap = new HashMap<>();
                                            if (loadAnsIsNewStyle == false && loadAnsOnlyNewStyle == false) {
                                                loadAnsAddMap.put("Users/" + UserID + "/SyncCandRateCheck/OldStyle/ExcludeOwn/AbbrevName", loadAnsSyncAbbrevName);
                                                loadAnsAddMap.put("Users/" + UserID + "/SyncCandRateCheck/OldStyle/ExcludeOwn/Timestamp", ServerValue.TIMESTAMP);
                                            } else {
                                                loadAnsAddMap.put("Users/" + UserID + "/SyncCandRateCheck/NewStyle/ExcludeOwn/AbbrevName", loadAnsSyncAbbrevAbbrevNodeKey);
                                                loadAnsAddMap.put("Users/" + UserID + "/SyncCandRateCheck/NewStyle/ExcludeOwn/Timestamp", ServerValue.TIMESTAMP);
                                            }
                                            loadAnsRepeatExcludeOwn = true;
                                        }

                                        loadAnsAnswerCheckLatch.countDown();
                                    }

                                    @Override
                                    public void onConnectionProblem() {

                                        loadAnsRepeatAnswerChoose = true; //just repeat the same next time...

                                        loadAnsAnswerCheckLatch.countDown();

                                    }
                                });

                        try {
                            loadAnsAnswerCheckLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while (loadAnsRepeatExcludeOwn == true);

                }

                // This latch stays null until a writeSuccess without ExcludeOwn registers a
                // listener, so the wait is skipped when no listener was attached. The latch is
                // counted down either by the listener callback or by the timeout thread. Without
                // this wait, the checks below would read loadAnsAnswerContent before it is set.
                if (loadAnsAnswerContentListenerLatch != null) {
                    try {
                        loadAnsAnswerContentListenerLatch.await(); //is triggered either by current listener or by the timeout
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }


                // The timeout thread sets this flag under the same guard that the listener uses to
                // turn the timeout thread off, so reading it under that guard tells whether the
                // timeout won the race against the listener callback.
                boolean timeoutFlag;
                synchronized (loadAnsListenersTimeoutGuard) {
                    timeoutFlag = loadAnsListenersTimeout.getFlag();
                }


                if (loadAnsAnswerContentListenerFired == true)
                {
                    // The listener was registered but the timeout fired first. The state is
                    // cleared and the loop ends without retrying.
                    if (timeoutFlag == true ) //listener has not been triggered
                    {
                        synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                            UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk = false;
                        }
                        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard) {
                            UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                        }
                        loadAnsRepeatAnswerChoose = false;
                    } else if (loadAnsAnswerContent == null)
                    {
                        synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                            UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk = false;
                        }
                        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard) {
                            UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                        }
                        loadAnsRepeatAnswerChoose = true;
                    } else if (loadAnsAnswerContent.equals("qr$we8&83#7@8") ||
                            loadAnsAnswerContent.equals("efha7^K#cjD$S*6"))
                    {
                        synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                            UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk = false;
                        }
                        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard) {
                            UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                        }
                        synchronized (firebaseLocalDAOGuard) {
                            firebaseLocalDAO.deleteAnswer(loadAnsAbbrevName);
                        }
                        loadAnsRepeatAnswerChoose = true;
                    } else
                    {
                        // Only one of the two names is non-null at this point. The answer path
                        // publishes name and content, and the sync path adds FromSyncCand as well.
                        // In both cases answerToAskFor is written before the loading flag is
                        // cleared.
                        if (loadAnsSyncAbbrevName == null &&
                                   !loadAnsAbbrevName.equals("kfj&64H83)8&32#*,9*7"))
                        {
                            //update unistorage....
                            synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard) {
                                UnknownAbbrevsStorage.getInstance().answerToAskFor = new HashMap<>();
                                UnknownAbbrevsStorage.getInstance().answerToAskFor.put("AbbrevName", loadAnsAbbrevName);
                                UnknownAbbrevsStorage.getInstance().answerToAskFor.put("AnswerContent", loadAnsAnswerContent);
                            }
                            synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                                UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk = false;
                            }
                            loadAnsRepeatAnswerChoose = false;
                        } else if (loadAnsAbbrevName == null &&
                                   !loadAnsSyncAbbrevName.equals("kfj&64H83)8&32#*,9*7")
                                )
                        {
                            synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard) {
                                UnknownAbbrevsStorage.getInstance().answerToAskFor = new HashMap<>();
                                UnknownAbbrevsStorage.getInstance().answerToAskFor.put("FromSyncCand","0");
                                UnknownAbbrevsStorage.getInstance().answerToAskFor.put("AbbrevName", loadAnsSyncAbbrevName);
                                UnknownAbbrevsStorage.getInstance().answerToAskFor.put("AnswerContent", loadAnsAnswerContent);
                            }
                            synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                                UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk = false;
                            }
                            loadAnsRepeatAnswerChoose = false;
                        }
                    }

                }

                // This counts every pass, including successful ones. The count only matters while
                // a retry is pending.
                loadAnsRepeatCounter++;

            } while (loadAnsRepeatAnswerChoose == true && loadAnsRepeatCounter < 7);

            // Seven failed passes in a row end with the loading flag cleared, so the storage is
            // not left marked as loading forever.
            if (loadAnsRepeatAnswerChoose == true && loadAnsRepeatCounter >= 7) //retry limit reached
            {
                synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                    UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk = false;
                }
            }

                // This releases anyone waiting on the whole load. The count check keeps it at a
                // single release.
                if (loadAnsWholeMethodLatch.getCount() > 0) {
                    loadAnsWholeMethodLatch.countDown();
                }
            }

    });

    loadAnsThread.start();

    }

    /**
     * This passes false for the third argument of the three-argument overload.
     */
    public void loadDataForNewAnswerCheck(final boolean notifyPresent,
                                          final String ownAbbrev)
    {
        loadDataForNewAnswerCheck(notifyPresent, ownAbbrev, false);
    }



}
