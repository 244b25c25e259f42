package eu.ixtetro.NativeMedAbbrev;

import android.util.Log;

import eu.ixtetro.UnknownAbbrevs.CheckDataStateCallback;
import eu.ixtetro.UnknownAbbrevs.ContainsSignsCallback;
import eu.ixtetro.UnknownAbbrevs.FirebaseLocalDAO;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class FirebaseDBHelper {

    static CountDownLatch constructWholeMethodLatch = null;
    static final Object constructWholeMethodLatchGuard = new Object();

    private Map<String, IFirebaseDBHelper> observers;

    private boolean onlyNewStyle = false;
    private final Object OnlyNewStyleGuard = new Object();

    private FirebaseLocalDAO firebaseLocalDAO = null;
    private final Object firebaseLocalDAOGuard = new Object();

    /**
     * The refusal is always recorded locally. Optionally, the pending question state is cleared
     * and a new load is requested.
     */
    public void incrementLocalRefusalsCounter(String unknownAbbrev, boolean alsoLoadNewSuggestion) {
        synchronized ( firebaseLocalDAOGuard ) {
            firebaseLocalDAO.incrementAbbrevRefusals(unknownAbbrev);
        }

        if (alsoLoadNewSuggestion) {
            synchronized (UnknownAbbrevsStorage.getInstance().abbrevToAskForGuard) {
                UnknownAbbrevsStorage.getInstance().abbrevToAskFor = "";
            }
            synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard) {
                UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
            }
            synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                UnknownAbbrevsStorage.getInstance().wasAskingPopupShown = false;
            }

            // This needs an observer registered under "BaseBrowserActivity". Otherwise get()
            // returns null and the call throws.
            observers.get("BaseBrowserActivity").onAskingDataLoadRequest();
        }
    }

    private String loadAbbAbbrevName = null, loadAbbAbbrevNodeKey = null;
    private CountDownLatch loadAbbWholeMethodLatch = null, loadAbbAbbrevCheckLatch = null, loadAbbContainsSignsLatch = null;
    private volatile boolean loadAbbRepeatAbbrevChoose = false, loadAbbRepeatExcludeOwn = false;
    private int loadAbbRepeatCounter = 0;
    private boolean loadAbbIsNewStyle = false, loadAbbOnlyNewStyle = false;

    final Object loadAbbWholeMethodLatchGuard = new Object();

    public void loadDataForUnknownAbbrevAsk() {
        // Ignore the call while a previous load is still running
        boolean callWholeMethod = true;
        // The check and the latch creation happen under one lock. This way two callers cannot both
        // see no running load and both start one.
        synchronized ( loadAbbWholeMethodLatchGuard ) {
            if (loadAbbWholeMethodLatch != null && loadAbbWholeMethodLatch.getCount() > 0) {
                callWholeMethod = false;
            } else {
                loadAbbWholeMethodLatch = new CountDownLatch(1);
            }
        }

        if (callWholeMethod) {
            loadDataForUnknownAbbrevAsk(null);
        } else {
            Log.d("Problem45", "Zignorowanie");
        }
    }

    /**
     * The whole load runs on a new background thread because it blocks on latches while waiting
     * for callbacks. The argument is unused and only selects this overload.
     */
    public void loadDataForUnknownAbbrevAsk(Object nothing) {
        new Thread( new Runnable() {
            @Override
            public void run() {

                // The guard is held during the wait, so other threads reaching this point also
                // block until the constructor latch is released.
                synchronized ( constructWholeMethodLatchGuard ) {
                    if ( constructWholeMethodLatch != null && constructWholeMethodLatch.getCount() > 0 ) {
                        try {
                            Log.d("Problem45", "Czekam na wykonanie sie konstruktora");
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // These fields are shared across runs, so each run resets them before the loop
                // reads them.
                loadAbbRepeatAbbrevChoose = false;
                loadAbbRepeatCounter = 0;
                loadAbbIsNewStyle = false;
                boolean skipState = false;

                // The setting is copied once so the whole run uses one consistent value even if it
                // changes meanwhile.
                synchronized ( OnlyNewStyleGuard ) {
                    loadAbbOnlyNewStyle = onlyNewStyle;
                }

                // Each pass picks a candidate and checks it. The loop repeats only while a
                // callback asks for a new choice, and stops after seven checked candidates. The
                // marker branch never increments the counter but clears the repeat flag, so it
                // also ends the loop.
                do {
                    synchronized (firebaseLocalDAOGuard) {
                        loadAbbAbbrevName = firebaseLocalDAO.getAbbrevAskCandidate();
                        loadAbbAbbrevNodeKey = firebaseLocalDAO.getAbbrevNodeKey(loadAbbAbbrevName);
                    }

                    // A fresh latch is made on every pass because each one is counted down only
                    // once by its callback.
                    loadAbbContainsSignsLatch = new CountDownLatch(1);
                    containsSigns(loadAbbAbbrevName, new ContainsSignsCallback() {
                        @Override
                        public void onComplete(boolean containsSigns) {
                            loadAbbIsNewStyle = containsSigns;
                            loadAbbContainsSignsLatch.countDown();
                        }
                    });

                    try {
                        loadAbbContainsSignsLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // No abbreviation candidate: switch to loading an answer to rate
                    if ( loadAbbAbbrevName.equals( "kfj&64H83)8&32#*,9*7" ) ) {
                        skipState = true;
                        loadAbbRepeatAbbrevChoose = false;

                        synchronized ( UnknownAbbrevsStorage.getInstance().abbrevToAskForGuard ) {
                            UnknownAbbrevsStorage.getInstance().abbrevToAskFor = "";
                        }

                        boolean userIsIpixLocal;
                        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                            userIsIpixLocal = UnknownAbbrevsStorage.getInstance().isIpixUser == 1;
                        }

                        loadDataForAnswerRate(userIsIpixLocal);
                    } else {
                        loadAbbRepeatExcludeOwn = false;
                        // A permission denial sets loadAbbRepeatExcludeOwn, so the same
                        // abbreviation is checked once more with own entries excluded. A second
                        // denial clears the flag and ends this inner loop.
                        do {
                            loadAbbAbbrevCheckLatch = new CountDownLatch(1);
                            // New-style entries, or any entry when only new style is allowed, are
                            // checked by node key. Others are checked by name.
                            checkDataStateWithHttp(
                                    "UnknownAbbrevCheck",
                                    (loadAbbIsNewStyle || loadAbbOnlyNewStyle) ?
                                            loadAbbAbbrevNodeKey : loadAbbAbbrevName,
                                    (loadAbbIsNewStyle || loadAbbOnlyNewStyle), loadAbbRepeatExcludeOwn,
                                    new CheckDataStateCallback() {
                                        @Override
                                        public void writeSuccess() {
                                            // A success on the exclude-own retry does not accept
                                            // this abbreviation. It makes the outer loop pick
                                            // another candidate.
                                            if ( loadAbbRepeatExcludeOwn ) {
                                                loadAbbRepeatExcludeOwn = false;
                                                loadAbbRepeatAbbrevChoose = true;
                                            } else {
                                                loadAbbRepeatAbbrevChoose = false;
                                                synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                                                    UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk = false;
                                                }
                                                synchronized (UnknownAbbrevsStorage.getInstance().abbrevToAskForGuard) {
                                                    UnknownAbbrevsStorage.getInstance().abbrevToAskFor = loadAbbAbbrevName;
                                                }
                                            }

                                            loadAbbAbbrevCheckLatch.countDown();
                                        }

                                        @Override
                                        public void onPermissionDenied() {
                                            loadAbbRepeatAbbrevChoose = true;
                                            synchronized ( firebaseLocalDAOGuard ) {
                                                firebaseLocalDAO.deleteAbbrev(loadAbbAbbrevName);
                                            }

                                            // First denial retries the check with own entries excluded; the second one drops the timestamp
                                            if ( loadAbbRepeatExcludeOwn ) {
                                                // Only real node keys are removed from the
                                                // timestamps. A null key and the two fixed marker
                                                // keys are skipped.
                                                if (
                                                        loadAbbAbbrevNodeKey != null && !loadAbbAbbrevNodeKey.equals( "qr$we8&83#7@8" ) &&
                                                                !loadAbbAbbrevNodeKey.equals( "efha7^K#cjD$S*6" )
                                                ) {
                                                    removeItemFromAbbrevsTimestamps(loadAbbAbbrevNodeKey);
                                                }

                                                loadAbbRepeatExcludeOwn = false;
                                            } else {
                                                loadAbbRepeatExcludeOwn = true;
                                            }

                                            loadAbbAbbrevCheckLatch.countDown();
                                        }

                                        @Override
                                        public void onConnectionProblem() {
                                            // A connection problem moves on to another candidate
                                            // without removing anything locally.
                                            loadAbbRepeatAbbrevChoose = true;
                                            loadAbbAbbrevCheckLatch.countDown();
                                        }
                                    }
                            );

                            try {
                                loadAbbAbbrevCheckLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } while (loadAbbRepeatExcludeOwn);

                        loadAbbRepeatCounter += 1;
                    }
                } while ( loadAbbRepeatAbbrevChoose && loadAbbRepeatCounter < 7 );

                // After seven failed picks in a row, the loading flag is cleared here because no
                // success callback did it. When the run switched to answer rating, that path owns
                // the flag and it is left alone.
                if ( loadAbbRepeatAbbrevChoose && loadAbbRepeatCounter >= 7 && !skipState ) {
                    synchronized ( UnknownAbbrevsStorage.getInstance().loadingGuard ) {
                        UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk = false;
                    }
                }

                // Releasing the latch lets the next call to loadDataForUnknownAbbrevAsk() start a
                // new run. Without it, every later call would be ignored.
                if ( loadAbbWholeMethodLatch.getCount() > 0 ) {
                    loadAbbWholeMethodLatch.countDown();
                }
            }
        }).start();
    }

    private CountDownLatch loadAnsWholeMethodLatch = null;

    private final Object loadAnsWholeMethodLatchGuard = new Object();

    boolean isIpixUser = false;

    /**
     * A call is ignored while an earlier answer-rate load still holds its latch. The inner call is
     * made while the guard is held, so concurrent callers wait for it to return.
     */
    public void loadDataForAnswerRate( boolean isIpixUser ) {
        boolean callWholeMethod = true;
        synchronized ( loadAnsWholeMethodLatchGuard ) {
            if ( loadAnsWholeMethodLatch != null && loadAnsWholeMethodLatch.getCount() > 0 ) {
                callWholeMethod = false;
            } else {
                loadAnsWholeMethodLatch = new CountDownLatch(1);
            }

            if ( callWholeMethod ) {
                loadDataForAnswerRate(isIpixUser, null);
            }
        }
    }

}
