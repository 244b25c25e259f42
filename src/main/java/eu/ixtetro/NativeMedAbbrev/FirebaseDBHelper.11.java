package eu.ixtetro.NativeMedAbbrev;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import eu.ixtetro.UnknownAbbrevs.CheckDataStateCallback;
import eu.ixtetro.UnknownAbbrevs.ContainsSignsCallback;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class FirebaseDBHelper {

    /**
     * Shared by every instance. Any call not made from the constructor waits until this latch
     * reaches zero before starting its own work.
     */
    static CountDownLatch constructWholeMethodLatch;
    /**
     * All checks and waits on constructWholeMethodLatch are done while holding this lock. A waiter
     * keeps holding it until the latch opens.
     */
    static final Object constructWholeMethodLatchGuard = new Object();

    private Map<String, IFirebaseDBHelper> observers;
    private boolean onlyNewStyle = false;
    private final Object OnlyNewStyleGuard = new Object();
    private String languageShortcut = "";
    private String UserID = "";
    private final Object observersGuard = new Object();

    private ValueEventListener loadNewAnsNotifyNodeListener = null;
    private ValueEventListener loadNewAnsAnswerContentListener = null;
    private ValueEventListener loadNewAnsAbbrevKeyMapListener = null;

    private ListenerTimeoutThread loadNewAnsNotifyNodeListenerTimeoutThread = null;
    private ListenerTimeoutThread loadNewAnsAnswerContentListenerTimeoutThread = null;
    private ListenerTimeoutThread loadNewAnsAbbrevKeyMapListenerTimeoutThread = null;

    private String loadNewAnsNotifyNode = null;
    private String loadNewAnsAnswerContent = null;
    private String loadNewAnsAbbrevKey = null;
    private boolean loadNewAnsIsNewStyle = false;
    private boolean loadNewAnsOnlyNewStyle = false;

    private CountDownLatch loadNewAnsWholeMethodLatch = null;
    private CountDownLatch loadNewAnsNotifyNodeLatch = null;
    private CountDownLatch loadNewAnsAnswerContentLatch = null;
    private CountDownLatch loadNewAnsAnswerCheckLatch = null;
    private CountDownLatch loadNewAnsAbbrevKeyMapListenerLatch = null;
    private CountDownLatch loadNewAnsContainsSignsLatch = null;
    private boolean loadNewAnsAnswerContentListenerFired = false;
    private FirebaseDBHelper.ListenerTimeoutFlag loadNewAnsListenersTimeout = null;

    /**
     * A mutable flag shared by every timeout thread of one run. It is read and written only while
     * holding loadNewAnsListenersTimeoutGuard.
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

    private final Object loadNewAnsListenersTimeoutGuard = new Object();
    private final Object loadNewAnsWholeMethodLatchGuard = new Object();
    private final Object loadNewAnsListenersGuard = new Object();

    /**
     * Runs the whole check on a new thread, so the caller returns at once. The result goes to
     * UnknownAbbrevsStorage, and on success the "BaseBrowserActivity" observer is notified. If
     * notifyPresent is true, ownAbbrev is used as the notify value and the Users/<id>/Notify read
     * is skipped.
     */
    public void loadDataForNewAnswerCheck(final boolean notifyPresent, final String ownAbbrev, final boolean callFromConstructor) {
        new Thread(new Runnable() {
            public void run() {
                // Constructor calls skip this wait. The constructor's own run is what the latch is
                // waiting on, so waiting here would never end.
                if(!callFromConstructor) {
                    synchronized (constructWholeMethodLatchGuard) {
                        if (constructWholeMethodLatch != null && constructWholeMethodLatch.getCount() > 0) {
                            try {
                                constructWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Runs are serialized. Each run waits for the previous run's latch to open, then
                // installs a fresh one while still holding the lock. That latch is counted down
                // only at the very end of run(), so two runs never share the loadNewAns fields.
                synchronized (loadNewAnsWholeMethodLatchGuard) {
                    if (loadNewAnsWholeMethodLatch != null && loadNewAnsWholeMethodLatch.getCount() > 0) {
                        try {
                            loadNewAnsWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    loadNewAnsWholeMethodLatch = new CountDownLatch(1);
                }

                //Setup listeners
                loadNewAnsAnswerContentListener = new ValueEventListener() {

                    public void onDataChange(DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            public void run() {
                                synchronized (loadNewAnsListenersGuard) {
                                    // A missing node or null snapshot stores the no-data marker
                                    // instead of null. The reader can then tell "nothing there"
                                    // apart from the error marker written by onCancelled.
                                    if(dataSnapshot != null && dataSnapshot.exists()) {
                                        loadNewAnsAnswerContent = (String) dataSnapshot.getValue();
                                    } else {
                                        loadNewAnsAnswerContent = "efha7^K#cjD$S*6";
                                    }
                                    // This flag is what the result stage checks. If a timeout
                                    // thread opens the latch before either callback runs, the flag
                                    // stays false and storage is not touched.
                                    loadNewAnsAnswerContentListenerFired = true;
                                    // The latch may already have been opened by the timeout
                                    // thread, so it is counted down only while it is still closed.
                                    if(loadNewAnsAnswerContentLatch.getCount()>0) {
                                        loadNewAnsAnswerContentLatch.countDown();
                                    }
                                }
                            }
                        }).start();

                    }

                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            public void run() {
                                synchronized (loadNewAnsListenersGuard) {
                                    // A cancelled read still counts as fired but leaves
                                    // loadNewAnsAnswerContent unchanged, so the result stage sees
                                    // whatever value it already held.
                                    loadNewAnsAnswerContentListenerFired = true;
                                    if(loadNewAnsAnswerContentLatch.getCount()>0) {
                                        loadNewAnsAnswerContentLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                };
                loadNewAnsNotifyNodeListener = new ValueEventListener() {

                    public void onDataChange(DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            public void run() {
                                synchronized (loadNewAnsListenersGuard) {
                                    if(dataSnapshot != null && dataSnapshot.exists()) {
                                        loadNewAnsNotifyNode = (String) dataSnapshot.getValue();
                                        // This sets loadNewAnsIsNewStyle from the node value
                                        // before the notify latch opens. The main thread computes
                                        // it again later for the notifyPresent and
                                        // usedNotifyPresent paths.
                                        loadNewAnsContainsSignsLatch = new CountDownLatch(1);
                                        containsSigns(loadNewAnsNotifyNode, new ContainsSignsCallback() {
                                            @Override
                                            public void onComplete(boolean containsSigns) {
                                                loadNewAnsIsNewStyle = containsSigns;
                                                loadNewAnsContainsSignsLatch.countDown();
                                            }
                                        });

                                        try {
                                            loadNewAnsContainsSignsLatch.await();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                    } else {
                                        // Missing Notify node: the no-data marker makes
                                        // usedNotifyPresent stay false.
                                        loadNewAnsNotifyNode = "efha7^K#cjD$S*6";
                                    }
                                    if(loadNewAnsNotifyNodeLatch.getCount()>0) {
                                        loadNewAnsNotifyNodeLatch.countDown();
                                    }
                                }
                            }
                        }).start();

                    }

                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            public void run() {
                                synchronized (loadNewAnsListenersGuard) {
                                    // Cancelled read: the error marker also makes
                                    // usedNotifyPresent stay false.
                                    loadNewAnsNotifyNode = "qr$we8&83#7@8";
                                    if (loadNewAnsNotifyNodeLatch.getCount() > 0) {
                                        loadNewAnsNotifyNodeLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                };
                loadNewAnsAbbrevKeyMapListener = new ValueEventListener() {

                    public void onDataChange(DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            public void run() {
                                synchronized (loadNewAnsListenersGuard) {
                                    if (dataSnapshot != null && dataSnapshot.exists()) {
                                        // The query result comes back either as a map of key to
                                        // value or, when the matching keys look like array
                                        // indexes, as a list. The cast order decides which branch
                                        // runs.
                                        int whichType = -1;
                                        Map<String, String> value = null;

                                        try {
                                            value = ((HashMap<String, String>) dataSnapshot.getValue());
                                            whichType = 0;
                                        } catch (ClassCastException e1) {
                                            try {
                                                // This cast only tests the type. The list is read
                                                // again in case 1.
                                                List<String> value2 = ((ArrayList<String>) dataSnapshot.getValue());
                                                whichType = 1;
                                            } catch (ClassCastException e2) {
                                                whichType = -1;
                                            }
                                        }

                                        switch (whichType) {
                                            case 0:
                                                if (value != null) {
                                                    if (value.isEmpty() == false) {
                                                        // With several matches, the last entry iterated
                                                        // wins. HashMap order is unspecified, so which key
                                                        // that is is not fixed.
                                                        for (Map.Entry<String, String> entry : value.entrySet()) {
                                                            loadNewAnsAbbrevKey = entry.getKey();
                                                        }
                                                    } else {
                                                        loadNewAnsAbbrevKey = "efha7^K#cjD$S*6";
                                                    }
                                                } else {
                                                    loadNewAnsAbbrevKey = "efha7^K#cjD$S*6";
                                                }
                                                break;
                                            case 1:
                                                // Only list sizes 1 and 2 are mapped, to the last
                                                // index: size 1 gives "0" and size 2 gives "1". Any
                                                // other size leaves loadNewAnsAbbrevKey as it was.
                                                List<String> value2 = ((List<String>) dataSnapshot.getValue());
                                                if (value2 != null) {
                                                    if (value2.size() == 1) {
                                                        loadNewAnsAbbrevKey = "0";
                                                    } else if (value2.size() == 2) {
                                                        loadNewAnsAbbrevKey = "1";
                                                    }
                                                } else {
                                                    loadNewAnsAbbrevKey = "efha7^K#cjD$S*6";
                                                }
                                                break;
                                            default:
                                                // Neither map nor list: the snapshot's own key is
                                                // used.
                                                loadNewAnsAbbrevKey = dataSnapshot.getKey();
                                                break;
                                        }

                                    } else {
                                        loadNewAnsAbbrevKey = "efha7^K#cjD$S*6";
                                    }
                                    if (loadNewAnsAbbrevKeyMapListenerLatch.getCount() > 0) {
                                        loadNewAnsAbbrevKeyMapListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();

                    }

                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            public void run() {
                                synchronized (loadNewAnsListenersGuard) {
                                    // Error marker. At the call site it makes addMap null, so
                                    // nothing is written.
                                    loadNewAnsAbbrevKey = "qr$we8&83#7@8";
                                    if (loadNewAnsAbbrevKeyMapListenerLatch.getCount() > 0) {
                                        loadNewAnsAbbrevKeyMapListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                };

                // The setting is copied once under its lock, so the whole run sees one consistent
                // value even if onlyNewStyle changes meanwhile.
                synchronized (OnlyNewStyleGuard) {
                    loadNewAnsOnlyNewStyle = onlyNewStyle;
                }

                Map<String, Object> addMap = new HashMap<>();

                // A fresh flag for each run is shared by every timeout thread started below. A
                // timeout left over from an earlier run cannot affect this one, because that run
                // holds the old flag object.
                synchronized (loadNewAnsListenersTimeoutGuard) {
                    loadNewAnsListenersTimeout = new ListenerTimeoutFlag();
                }

                // Reset before any read starts. A true value left over from an earlier run would
                // otherwise let stale content be published.
                loadNewAnsAnswerContentListenerFired = false;

                boolean usedNotifyPresent = false;

                // The user's Notify node is read only when the caller did not already supply the
                // abbreviation.
                if(!notifyPresent) {
                    loadNewAnsNotifyNodeLatch = new CountDownLatch(1);
                    loadNewAnsNotifyNodeListenerTimeoutThread = new FirebaseDBHelper.ListenerTimeoutThread(loadNewAnsListenersTimeout,
                                                                                          loadNewAnsListenersTimeoutGuard,
                                                                                          loadNewAnsNotifyNodeLatch);

                    FirebaseDatabase.getInstance().getReference().child(languageShortcut)
                            .child("Users").child(UserID)
                            .child("Notify").addListenerForSingleValueEvent(loadNewAnsNotifyNodeListener);
                    // The timeout thread is started after the listener is registered. Whichever
                    // finishes first opens loadNewAnsNotifyNodeLatch.
                    new Thread(loadNewAnsNotifyNodeListenerTimeoutThread).start();

                    try {
                        loadNewAnsNotifyNodeLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The read value is used only if it is neither marker. A missing or failed
                    // read leaves usedNotifyPresent false, and the run goes straight to the end.
                    if(loadNewAnsNotifyNode != null && !loadNewAnsNotifyNode.equals("efha7^K#cjD$S*6") && !loadNewAnsNotifyNode.equals("qr$we8&83#7@8")) {
                        usedNotifyPresent = true;
                    }
                }

                // One timeout flag covers all reads of the run. Once it is set, every later stage
                // is skipped or discarded.
                boolean timeout;
                synchronized (loadNewAnsListenersTimeoutGuard) {
                    timeout = loadNewAnsListenersTimeout.getFlag();
                }

                if(!timeout) {
                    if((notifyPresent || usedNotifyPresent)) {
                        if (notifyPresent) {
                            // The caller's value replaces whatever was read. On this path the read
                            // was skipped, so the field would otherwise hold the previous run's
                            // value.
                            loadNewAnsNotifyNode = ownAbbrev;
                        }

                        loadNewAnsContainsSignsLatch = new CountDownLatch(1);
                        containsSigns(loadNewAnsNotifyNode, new ContainsSignsCallback() {
                            @Override
                            public void onComplete(boolean containsSigns) {
                                loadNewAnsIsNewStyle = containsSigns;
                                loadNewAnsContainsSignsLatch.countDown();
                            }
                        });

                        try {
                            loadNewAnsContainsSignsLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // New style looks the abbreviation up in AbbrevKeyMap by value and uses
                        // the matching key. Old style uses the name itself as the Abbrevs child.
                        if (loadNewAnsIsNewStyle || loadNewAnsOnlyNewStyle) { //= with new Abbrev style
                            loadNewAnsAbbrevKeyMapListenerLatch = new CountDownLatch(1);
                            loadNewAnsAbbrevKeyMapListenerTimeoutThread = new FirebaseDBHelper.ListenerTimeoutThread(loadNewAnsListenersTimeout,
                                                                                                         loadNewAnsListenersTimeoutGuard,
                                                                                                         loadNewAnsAbbrevKeyMapListenerLatch);

                            FirebaseDatabase.getInstance().getReference().child(languageShortcut)
                                    .child("AbbrevKeyMap").orderByValue().equalTo(loadNewAnsNotifyNode)
                                    .addListenerForSingleValueEvent(loadNewAnsAbbrevKeyMapListener);
                            new Thread(loadNewAnsAbbrevKeyMapListenerTimeoutThread).start();

                            try {
                                loadNewAnsAbbrevKeyMapListenerLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            boolean timeout1;
                            synchronized (loadNewAnsListenersTimeoutGuard) {
                                timeout1 = loadNewAnsListenersTimeout.getFlag();
                            }

                            // Every outcome except a real key sets addMap to null, and then no
                            // NotifyAnswerCheck write and no content read happen. Only the no-data
                            // result also clears the user's Notify node.
                            if (loadNewAnsAbbrevKey != null && !timeout1) {
                                if (!loadNewAnsAbbrevKey.equals("qr$we8&83#7@8")) { //Not error
                                    if (loadNewAnsAbbrevKey.equals("efha7^K#cjD$S*6")) { //No key found
                                        removeNotifyFromUserNode(UserID, callFromConstructor);
                                        addMap = null;
                                    } else {
                                        addMap.put("Users/" + UserID + "/NotifyAnswerCheck/NewStyle/AbbrevName", loadNewAnsAbbrevKey);
                                        // ServerValue.TIMESTAMP is replaced by the server's own
                                        // time when written, so the timestamp does not depend on
                                        // the device clock.
                                        addMap.put("Users/" + UserID + "/NotifyAnswerCheck/NewStyle/Timestamp", ServerValue.TIMESTAMP);
                                    }
                                } else { //Errorcase
                                    addMap = null;
                                }
                            } else {
                                addMap = null;
                            }
                        } else {
                            addMap.put("Users/" + UserID + "/NotifyAnswerCheck/OldStyle/AbbrevName", loadNewAnsNotifyNode);
                            addMap.put("Users/" + UserID + "/NotifyAnswerCheck/OldStyle/Timestamp", ServerValue.TIMESTAMP);
                        }

                        // addMap is filled but not passed on here; it only gates whether
                        // checkDataStateWithHttp is called.
                        if (addMap != null && !addMap.isEmpty()) {
                            loadNewAnsAnswerCheckLatch = new CountDownLatch(1);
                            // The key argument follows the same style rule as above: the notify
                            // name for old style, and the AbbrevKeyMap key for new style or when
                            // only new style is set.
                            checkDataStateWithHttp("NotifyAnswerCheck", (!loadNewAnsIsNewStyle && !loadNewAnsOnlyNewStyle ? loadNewAnsNotifyNode : loadNewAnsAbbrevKey), (loadNewAnsIsNewStyle || loadNewAnsOnlyNewStyle), false, new CheckDataStateCallback() {
                                @Override
                                public void writeSuccess() {
                                    // This latch exists only after a successful write. The wait
                                    // below is skipped when it is null, and then the result stage
                                    // finds loadNewAnsAnswerContentListenerFired false and does
                                    // nothing.
                                    loadNewAnsAnswerContentLatch = new CountDownLatch(1);
                                    if (!loadNewAnsIsNewStyle && !loadNewAnsOnlyNewStyle) {
                                        loadNewAnsAnswerContentListenerTimeoutThread = new FirebaseDBHelper.ListenerTimeoutThread(loadNewAnsListenersTimeout,
                                                                                                          loadNewAnsListenersTimeoutGuard,
                                                                                                          loadNewAnsAnswerContentLatch);

                                        FirebaseDatabase.getInstance().getReference().child(languageShortcut)
                                                .child("Abbrevs").child(loadNewAnsNotifyNode)
                                                .child("AnswerContent").addListenerForSingleValueEvent(loadNewAnsAnswerContentListener);
                                        new Thread(loadNewAnsAnswerContentListenerTimeoutThread).start();
                                    } else {
                                        loadNewAnsAnswerContentListenerTimeoutThread = new FirebaseDBHelper.ListenerTimeoutThread(loadNewAnsListenersTimeout,
                                                                                                          loadNewAnsListenersTimeoutGuard,
                                                                                                          loadNewAnsAnswerContentLatch);

                                        FirebaseDatabase.getInstance().getReference().child(languageShortcut)
                                                .child("Abbrevs").child(loadNewAnsAbbrevKey)
                                                .child("AnswerContent").addListenerForSingleValueEvent(loadNewAnsAnswerContentListener);
                                        new Thread(loadNewAnsAnswerContentListenerTimeoutThread).start();
                                    }
                                    // Counted down only after the content read and its timeout
                                    // thread have both been started. The main thread then moves on
                                    // to wait for the content latch.
                                    loadNewAnsAnswerCheckLatch.countDown();
                                }

                                @Override
                                public void onPermissionDenied() {
                                    // A denied write also removes the Notify entry and marks
                                    // loading as finished with no answer.
                                    removeNotifyFromUserNode(UserID, callFromConstructor);
                                    synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard) {
                                        UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                    }

                                    synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                                        UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = false;
                                    }

                                    loadNewAnsAnswerCheckLatch.countDown();
                                }

                                @Override
                                public void onConnectionProblem() {
                                    synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard) {
                                        UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                    }

                                    synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                                        UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = false;
                                    }

                                    loadNewAnsAnswerCheckLatch.countDown();
                                }
                            });

                            try {
                                loadNewAnsAnswerCheckLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (loadNewAnsAnswerContentLatch != null) {
                        try {
                            loadNewAnsAnswerContentLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    boolean timeout2;
                    synchronized (loadNewAnsListenersTimeoutGuard) {
                        timeout2 = loadNewAnsListenersTimeout.getFlag();
                    }

                    // The content listener must actually have fired. A timeout, or a path that
                    // never started the read, leaves storage untouched at this point.
                    if (loadNewAnsAnswerContentListenerFired) {
                        if (timeout2) {
                            synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard) {
                                UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                            }

                            synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                                UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = false;
                            }
                        } else {
                            // A null value means the content read was cancelled before any value
                            // was stored in this run. It is treated as no answer.
                            if (loadNewAnsAnswerContent == null) {
                                synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard) {
                                    UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                }

                                synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                                    UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = false;
                                }
                            } else {
                                // Both markers publish null to storage, meaning there is no answer
                                // to show.
                                if (loadNewAnsAnswerContent.equals("qr$we8&83#7@8") || loadNewAnsAnswerContent.equals("efha7^K#cjD$S*6")) {
                                    synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard) {
                                        UnknownAbbrevsStorage.getInstance().answerToNotify = null; //Used null to notify for error; loadNewAnsAnswerContent : error code & no content code
                                    }

                                    synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                                        UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = false;
                                    }
                                } else {
                                    // The answer is published before the loading flag is cleared
                                    // and before the observer is called. The observer can
                                    // therefore read answerToNotify straight away.
                                    synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard) {
                                        UnknownAbbrevsStorage.getInstance().answerToNotify = new HashMap<>();
                                        UnknownAbbrevsStorage.getInstance().answerToNotify.put("AbbrevName", loadNewAnsNotifyNode);
                                        UnknownAbbrevsStorage.getInstance().answerToNotify.put("AnswerContent", loadNewAnsAnswerContent);
                                    }

                                    synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                                        UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = false;
                                    }

                                    synchronized (observersGuard) {
                                        if (observers.containsKey("BaseBrowserActivity")) {
                                            (observers.get("BaseBrowserActivity")).onNewAnswerPresent();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Always reached, on every path, and opens the way for the next queued run. The
                // count check is harmless, because countDown at zero does nothing.
                if (loadNewAnsWholeMethodLatch.getCount()>0) {
                    loadNewAnsWholeMethodLatch.countDown();
                }
            }
        }).start();
    }
}
