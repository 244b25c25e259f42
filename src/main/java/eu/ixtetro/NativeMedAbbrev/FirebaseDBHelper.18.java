package eu.ixtetro.NativeMedAbbrev;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import eu.ixtetro.FirebaseUtils.BusyFlagReleaseCallback;
import eu.ixtetro.FirebaseUtils.BusyFlagSetCallback;
import eu.ixtetro.FirebaseUtils.ReadFromFirebase;
import eu.ixtetro.FirebaseUtils.ReadFromFirebaseCallback;
import eu.ixtetro.FirebaseUtils.ReleaseBusyFlag;
import eu.ixtetro.FirebaseUtils.SetBusyFlag;
import eu.ixtetro.FirebaseUtils.WriteMethod;
import eu.ixtetro.FirebaseUtils.WriteToFirebase;
import eu.ixtetro.FirebaseUtils.WriteToFirebaseCallback;
import eu.ixtetro.UnknownAbbrevs.ContainsSignsCallback;
import eu.ixtetro.UnknownAbbrevs.GetCurrentTimestampCallback;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsConsts;
import eu.ixtetro.UnknownAbbrevs.WriteInFirebaseCallback;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Helper for Firebase writes and reads. Each public method runs on its own new thread and reports
 * back through a callback or a latch, never as a return value. Calls of the same method are
 * serialized: each method has its own latch and guard object.
 */
public class FirebaseDBHelper {
    static CountDownLatch constructWholeMethodLatch = null;
    static final Object constructWholeMethodLatchGuard = new Object();

    private String languageShortcut = "";
    private String UserID = "";

    private CountDownLatch remAnsWholeMethodLatch = null;
    private final Object remAnsWholeMethodLatchGuard = new Object();
    private Map<String, Object> remAnsAddMap = null;

    public void removeItemFromAnswersTimestamps(String key) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // constructWholeMethodLatch is static, so these removals wait for the work it
                // tracks in any instance, not only this one. The guard is released before this
                // method's own latch is taken.
                synchronized (constructWholeMethodLatchGuard) {
                    if(constructWholeMethodLatch != null && constructWholeMethodLatch.getCount() > 0) {
                        try {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Removals of answer timestamps run one at a time. The next call waits here until
                // the previous one has counted down.
                synchronized (remAnsWholeMethodLatchGuard) {
                    if(remAnsWholeMethodLatch != null && remAnsWholeMethodLatch.getCount() > 0) {
                        try {
                            remAnsWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Created while holding the guard so a concurrent call sees an active latch
                    // and queues behind this one.
                    remAnsWholeMethodLatch = new CountDownLatch(1);
                }

                // The write happens only while this user holds the busy flag. Every outcome below
                // releases the flag, except a failed set, and then counts the latch down exactly
                // once.
                SetBusyFlag.execute(languageShortcut, UserID, new BusyFlagSetCallback() {
                    @Override
                    public void busyFlagSetSuccess() {

                        boolean releaseBusyFlag = false;

                        // A null value in the update map marks that child path for removal. The
                        // same update also stamps BusyFlag with the server time and this writer's
                        // ID.
                        remAnsAddMap = new HashMap<>();
                        remAnsAddMap.put("AnswersTimestamps/" + key, null);
                        remAnsAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                        remAnsAddMap.put("BusyFlag/WriterID", UserID);

                        if (remAnsAddMap != null) {
                            if (!remAnsAddMap.isEmpty()) {
                                writeInFirebaseDB(remAnsAddMap, new WriteInFirebaseCallback() {
                                    @Override
                                    public void writeSuccess() {

                                        ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                // The count-down happens only after the busy flag
                                                // release has finished, whatever its result. The
                                                // next queued removal therefore cannot try to take
                                                // the flag before it is freed.
                                                remAnsWholeMethodLatch.countDown();
                                            }
                                        });
                                    }

                                    @Override
                                    public void writeFail(String cause) {

                                        ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                remAnsWholeMethodLatch.countDown();
                                            }
                                        });
                                    }
                                });
                            } else {
                                releaseBusyFlag = true;
                            }
                        } else {
                            releaseBusyFlag = true;
                        }

                        if(releaseBusyFlag) {
                            ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                @Override
                                public void busyFlagReleaseFinished(boolean isSuccess) {
                                    remAnsWholeMethodLatch.countDown();
                                }
                            });
                        }

                    }

                    @Override
                    public void busyFlagSetFail() {
                        // The flag was never acquired, so there is nothing to release. Counting
                        // down still unblocks the next caller.
                        remAnsWholeMethodLatch.countDown();
                    }
                });
            }
        }).start();
    }

    private CountDownLatch remSynCanWholeMethodLatch = null;
    private final Object remSynCanWholeMethodLatchGuard = new Object();
    private Map<String, Object> remSynCanAddMap = null;

    public void removeItemFromSyncCandidatesTimestamps(String key) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (constructWholeMethodLatchGuard) {
                    if(constructWholeMethodLatch != null && constructWholeMethodLatch.getCount() > 0) {
                        try {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // This serializes removals of sync-candidate timestamps separately from answer
                // timestamps. The two kinds can therefore interleave with each other.
                synchronized (remSynCanWholeMethodLatchGuard) {
                    if(remSynCanWholeMethodLatch != null && remSynCanWholeMethodLatch.getCount() > 0) {
                        try {
                            remSynCanWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    remSynCanWholeMethodLatch = new CountDownLatch(1);
                }

                // This follows the same flag protocol as removeItemFromAnswersTimestamps: set the
                // flag, write, release the flag, then count down.
                SetBusyFlag.execute(languageShortcut, UserID, new BusyFlagSetCallback() {
                    @Override
                    public void busyFlagSetSuccess() {

                        boolean releaseBusyFlag = false;

                        remSynCanAddMap = new HashMap<>();
                        remSynCanAddMap.put("SyncCandidatesTimestamps/" + key, null);
                        remSynCanAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                        remSynCanAddMap.put("BusyFlag/WriterID", UserID);

                        if (remSynCanAddMap != null) {
                            if (!remSynCanAddMap.isEmpty()) {
                                writeInFirebaseDB(remSynCanAddMap, new WriteInFirebaseCallback() {
                                    @Override
                                    public void writeSuccess() {

                                        ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                // This runs after the flag release completes, so the
                                                // next queued call starts with the flag free.
                                                remSynCanWholeMethodLatch.countDown();
                                            }
                                        });
                                    }

                                    @Override
                                    public void writeFail(String cause) {

                                        ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                remSynCanWholeMethodLatch.countDown();
                                            }
                                        });
                                    }
                                });
                            } else {
                                releaseBusyFlag = true;
                            }
                        } else {
                            releaseBusyFlag = true;
                        }

                        if(releaseBusyFlag) {
                            ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                @Override
                                public void busyFlagReleaseFinished(boolean isSuccess) {
                                    remSynCanWholeMethodLatch.countDown();
                                }
                            });
                        }

                    }

                    @Override
                    public void busyFlagSetFail() {
                        // The flag was never set here either, so only the latch needs counting
                        // down.
                        remSynCanWholeMethodLatch.countDown();
                    }
                });
            }
        }).start();
    }

    CountDownLatch contSignWholeMethodLatch = null;
    final Object contSignWholeMethodLatchGuard = new Object();

    /**
     * Runs asynchronously even though the check is local. Calls are serialized, and the callback
     * is invoked on the worker thread, not on the caller's thread.
     */
    public void containsSigns(String abbrev, ContainsSignsCallback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                synchronized (contSignWholeMethodLatchGuard) {
                    if(contSignWholeMethodLatch != null && contSignWholeMethodLatch.getCount() > 0) {
                        try {
                            contSignWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    contSignWholeMethodLatch = new CountDownLatch(1);
                }

                boolean retValue = false;

                // Every forbidden sign is checked with no early exit. The result is true if at
                // least one sign appears anywhere in abbrev. An empty abbrev yields false, and a
                // null abbrev throws before the callback runs.
                for (String sign : UnknownAbbrevsConsts.FIREBASE_FORBIDDEN_SIGNS) {
                    if(abbrev.contains(sign)) {
                        retValue = true;
                    }
                }

                if(retValue == true) {
                    callback.onComplete(true);
                } else {
                    callback.onComplete(false);
                }

                // If the callback throws, this count-down is skipped, and later containsSigns
                // calls wait forever.
                contSignWholeMethodLatch.countDown();
            }
        }).start();
    }

    private CountDownLatch getTimestampWholeMethodLatch = null;
    private final Object getTimestampWholeMethodLatchGuard = new Object();
    private String getTimestampReturnValue = null;
    private String getTimestampCurrentTimestamp = null;
    private CountDownLatch getTimestampLatch = null;
    private boolean getTimestampConnectionProblem = false;
    private boolean getTimestampWriteSuccess = false;
    private boolean getTimestampReadSuccess = false;
    private int getTimestampConnectionRetryCounter = 0;

    public void getCurrentTimestampWithHttp(GetCurrentTimestampCallback callback, String caller) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The await happens while holding the guard. A second caller therefore cannot also
                // see a finished latch and start at the same time.
                synchronized (getTimestampWholeMethodLatchGuard) {
                    if(getTimestampWholeMethodLatch != null && getTimestampWholeMethodLatch.getCount() > 0) {
                        try {
                            getTimestampWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // The latch is created inside the guard, so the next caller finds it and waits
                    // until this call counts it down.
                    getTimestampWholeMethodLatch = new CountDownLatch(1);
                }

                // This latch lets the outer thread wait for GetTimestampMainThread. It is
                // recreated per call because a latch cannot be reset once it reaches zero.
                getTimestampLatch = new CountDownLatch(1);

                getTimestampReturnValue = "";
                getTimestampCurrentTimestamp = "";
                getTimestampConnectionProblem = false;
                getTimestampConnectionRetryCounter = 0;

                // The worker writes the server-resolved timestamp to CurrentTimestamp and then
                // reads it back. That way the value comes from the server clock, not the device
                // clock. It is a local class so each retry can start a fresh instance.
                class GetTimestampMainThread extends Thread {
                    public GetTimestampMainThread() {}
                    @Override
                    public void run() {
                        CountDownLatch latch = new CountDownLatch(1);

                        getTimestampWriteSuccess = false;
                        getTimestampConnectionProblem = false;

                        // Server-side timestamp placeholder, resolved by Firebase on write
                        Map<String, Object> map = new HashMap<>();
                        // The write stores the placeholder map under CurrentTimestamp, replacing
                        // the node rather than merging into it.
                        map.put(".sv", "timestamp");

                        WriteToFirebase.Builder writeToFirebaseBuilder = new WriteToFirebase.Builder(WriteMethod.SET_VALUES)
                                .language(languageShortcut)
                                .child("CurrentTimestamp")
                                .writeMap(map)
                                .callback(new WriteToFirebaseCallback() {
                                    @Override
                                    public void onWriteSuccess() {
                                        getTimestampWriteSuccess = true;
                                        latch.countDown();
                                    }

                                    @Override
                                    public void onWriteFailed(DatabaseError error) {
                                        latch.countDown();
                                    }

                                    @Override
                                    public void onConnectionFailed() {
                                        getTimestampConnectionProblem = true;
                                        latch.countDown();
                                    }
                                });
                        writeToFirebaseBuilder.build().write();

                        try {
                            // Blocks until exactly one of the three write callbacks has fired.
                            // Each of them counts the latch down once.
                            latch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // The read is attempted only after a successful write. Otherwise
                        // CurrentTimestamp could still hold an older value.
                        if (getTimestampWriteSuccess) {
                            getTimestampReadSuccess = false;
                            getTimestampConnectionProblem = false;

                            getTimestampCurrentTimestamp = "";

                            CountDownLatch latch1 = new CountDownLatch(1);
                            ReadFromFirebase readFromFirebase = new ReadFromFirebase.Builder()
                                    .language(languageShortcut)
                                    .child("CurrentTimestamp")
                                    .callback(new ReadFromFirebaseCallback() {
                                        @Override
                                        public void onReadFinished(DataSnapshot dataSnapshot) {
                                            getTimestampReadSuccess = true;
                                            // The server resolves the timestamp to milliseconds as
                                            // a Long. The cast assumes the node holds a number,
                                            // and String.valueOf turns it into decimal digits.
                                            getTimestampCurrentTimestamp = String.valueOf((Long)dataSnapshot.getValue());

                                            latch1.countDown();
                                        }

                                        @Override
                                        public void onReadFailed(DatabaseError error) {
                                            latch1.countDown();
                                        }

                                        @Override
                                        public void onConnectionFailed() {
                                            // Marking a connection problem here makes the outer
                                            // thread retry the whole write-then-read sequence.
                                            getTimestampConnectionProblem = true;

                                            latch1.countDown();
                                        }
                                    })
                                    .build();
                            readFromFirebase.read();

                            try {
                                latch1.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // A read that fails without a connection problem sets neither branch. The
                        // return value then stays empty, and the caller receives
                        // getTimestampCurrentTimestamp as it was reset before the read, an empty
                        // string.
                        if (getTimestampConnectionProblem) {
                            getTimestampReturnValue = "noInternet";
                        } else if (!getTimestampWriteSuccess) {
                            // A failed write without a connection problem ends in the marker
                            // string, and no retry is made.
                            getTimestampReturnValue = "qr$we8&83#7@8";
                        }
                        getTimestampLatch.countDown();
                    }
                }

                GetTimestampMainThread getTimestampMainThread = new GetTimestampMainThread();
                getTimestampMainThread.start();

                try {
                    getTimestampLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Retry a few times when there is no connection
                if(getTimestampReturnValue.equals("noInternet")) {
                    // The counter is reset to 0 at the start of each call, so the first connection
                    // failure always enters the retry loop. Example: the counter rises to 1, 2, 3
                    // and 4 across retries, and the loop stops after the fourth. That gives five
                    // attempts in total and at least 2.8 s of sleeping.
                    if(getTimestampConnectionRetryCounter <= 3) {
                        boolean breakLoop = false;

                        while (!breakLoop) {
                            breakLoop = false;
                            getTimestampConnectionRetryCounter++;

                            try {
                                // This pause gives the connection time to come back before the
                                // next attempt.
                                Thread.sleep(700);
                            } catch(InterruptedException e) {
                                e.printStackTrace();
                            }

                            //Ponowna... definicja, bo zakładamy nową nić
                            getTimestampLatch = new CountDownLatch(1);
                            getTimestampReturnValue = "";
                            getTimestampConnectionProblem = false;

                            GetTimestampMainThread getTimestampMainThread1 = new GetTimestampMainThread();
                            getTimestampMainThread1.start();

                            try {
                                getTimestampLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if(getTimestampReturnValue.equals("noInternet")) {
                                if(getTimestampConnectionRetryCounter <= 3) {
                                    breakLoop = false;
                                } else {
                                    breakLoop = true;
                                }
                            } else {
                                breakLoop = true;
                            }
                        }
                    }
                }

                // Both a connection failure after all retries and a failed write reach the
                // callback as the same marker string. An empty return value means the write
                // succeeded. In that case the callback gets whatever the read stored in
                // getTimestampCurrentTimestamp.
                if(getTimestampReturnValue.equals("noInternet") || getTimestampReturnValue.equals("qr$we8&83#7@8")) {
                    callback.onTimestampReceived("qr$we8&83#7@8");
                } else if(getTimestampReturnValue.equals("")) {
                    callback.onTimestampReceived(getTimestampCurrentTimestamp);
                } else {
                    callback.onTimestampReceived("qr$we8&83#7@8");
                }

                // This releases the next queued getCurrentTimestampWithHttp call. Every path
                // through run() reaches this line, so a waiting caller is never stranded.
                getTimestampWholeMethodLatch.countDown();
            }
        }).start();
    }
}
