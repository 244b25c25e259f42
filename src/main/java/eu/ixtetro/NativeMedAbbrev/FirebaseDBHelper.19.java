package eu.ixtetro.NativeMedAbbrev;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import eu.ixtetro.FirebaseUtils.WriteMethod;
import eu.ixtetro.FirebaseUtils.WriteToFirebase;
import eu.ixtetro.FirebaseUtils.WriteToFirebaseCallback;
import eu.ixtetro.UnknownAbbrevs.CheckDataStateCallback;
import eu.ixtetro.UnknownAbbrevs.WriteInFirebaseCallback;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class FirebaseDBHelper {
    private static FirebaseDBHelper instance = null;
    private String languageShortcut = "";
    private String UserID = "";

    //on separate thread
    private CountDownLatch writeInWholeMethodLatch = null;
    private CountDownLatch writeInLatch = null;
    private final Object writeInWholeMethodLatchGuard = new Object();
    private String writeInReturnValue = null;
    private String writeInDatabaseError = null;
    private int writeInConnectionRetryCounter = 0;
    private boolean writeInConnectionProblem = false;
    private boolean writeInWriteSuccess = false;
    public void writeInFirebaseDB(Map<String, Object> writeMap, WriteInFirebaseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //ensuring that only one run of the whole method happens at a time
                synchronized (writeInWholeMethodLatchGuard) {
                    // A waiting caller blocks while holding the guard, so any further callers
                    // queue behind it and runs happen one at a time; an interrupt here lets two
                    // runs overlap on the shared fields.
                    if (writeInWholeMethodLatch != null && writeInWholeMethodLatch.getCount() > 0) {
                        try {
                            writeInWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Set inside the guard so the next caller sees a pending latch before this run
                    // has touched any shared state.
                    writeInWholeMethodLatch = new CountDownLatch(1);
                }

                // The caller thread blocks on this latch until the worker has finished one attempt
                // and set writeInReturnValue.
                writeInLatch = new CountDownLatch(1);

                writeInReturnValue = "";
                writeInConnectionProblem = false;
                writeInConnectionRetryCounter = 0;

                //the thread class for main execution of the writeInFirebaseDB method
                class WriteInMainThread extends Thread {
                    public WriteInMainThread() {}

                    @Override
                    public void run() {
                        // The unknown-error marker makes the worker skip the write and only
                        // release writeInLatch; it is reset to "" before each start, so every run
                        // normally writes.
                        if (!writeInReturnValue.equals("qr$we8&83#7@8")) {
                            CountDownLatch latch = new CountDownLatch(1);
                            writeInConnectionProblem = false;
                            writeInWriteSuccess = false;
                            writeInDatabaseError = "";

                            new WriteToFirebase.Builder(WriteMethod.UPDATE_CHILDREN).language(languageShortcut).writeMap(writeMap).callback(new WriteToFirebaseCallback() {
                                @Override
                                public void onWriteSuccess() {
                                    writeInWriteSuccess = true;
                                    latch.countDown();
                                }

                                @Override
                                public void onWriteFailed(DatabaseError databaseError) {
                                    writeInWriteSuccess = false;
                                    writeInDatabaseError = databaseError.toString();
                                    latch.countDown();
                                }

                                @Override
                                public void onConnectionFailed() {
                                    //the write could not be executed because there is no connection to Firebase servers
                                    writeInConnectionProblem = true;
                                    latch.countDown();
                                }
                            }).build().write();

                            try {
                                // Blocks until exactly one of the three Firebase callbacks fires;
                                // if none fires, this worker and the whole run never finish and
                                // later calls stay queued.
                                latch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (writeInWriteSuccess) {
                                //successful write
                                writeInReturnValue = "";
                            } else {
                                //the write was refused by the security rules
                                if (writeInDatabaseError != null && writeInDatabaseError.contains("permission")) {
                                    writeInReturnValue = "writeForbid";
                                } else if (writeInConnectionProblem) {
                                    //write not possible at all, because there is currently no connection with the Firebase servers
                                    writeInReturnValue = "noInternet";
                                } else {
                                    //unknown error
                                    writeInReturnValue = "qr$we8&83#7@8";
                                }
                            }
                        }

                        //main thread is done and prepared to return the return value
                        writeInLatch.countDown();
                    }
                }

                //main methods executed
                new WriteInMainThread().start();
                try {
                    writeInLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                //method body again
                if (writeInReturnValue.equals("noInternet") && writeInConnectionRetryCounter <= 5) {
                    //retry the write while there is no connection, at most a few times
                    do {
                        writeInConnectionRetryCounter++;

                        try {
                            Thread.sleep(700);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // A fresh latch per attempt, because the previous one is already counted
                        // down and would not block again.
                        writeInLatch = new CountDownLatch(1);

                        writeInReturnValue = "";
                        writeInConnectionProblem = false;

                        new WriteInMainThread().start();

                        try {
                            writeInLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } while (writeInReturnValue.equals("noInternet") && writeInConnectionRetryCounter <= 5);

                    if (writeInReturnValue.equals("noInternet")) {
                        //even the repeated write attempts did not help
                        callback.writeFail("noInternet");
                    } else if (writeInReturnValue.equals("qr$we8&83#7@8")) {
                        callback.writeFail("unknownErr");
                    } else if (writeInReturnValue.equals("writeForbid")) {
                        callback.writeFail("writeForbid");
                    } else if (writeInReturnValue.equals("")) {
                        callback.writeSuccess();
                    }
                } else {
                    //the first attempt already gave the final result
                    if (writeInReturnValue.equals("noInternet")) {
                        callback.writeFail("noInternet");
                    } else if (writeInReturnValue.equals("qr$we8&83#7@8")) {
                        callback.writeFail("unknownErr");
                    } else if (writeInReturnValue.equals("writeForbid")) {
                        callback.writeFail("writeForbid");
                    } else if (writeInReturnValue.equals("")) {
                        callback.writeSuccess();
                    }
                }

                // Releases the next queued caller; this must run on every path or all later writes
                // wait forever.
                writeInWholeMethodLatch.countDown();
            }
        }).start();
    }

    //on separate thread
    //DataCheck is done by the write to Firebase in this method.
    //Then the result is returned in the callback.
    private CountDownLatch chkDatWholeMethodLatch = null;
    private CountDownLatch chkDatLatch = null;
    private final Object chkDatWholeMethodLatchGuard = new Object();
    private String chkDatReturnValue = null;
    private String chkDatDatabaseError = null;
    private int chkDatConnectionRetryCounter = 0;
    private boolean chkDatConnectionProblem = false;
    private boolean chkDatWriteSuccess = false;
    //nodeName selects the DataCheck child node, abbrevNameOrKey is the value written there, newStyle selects the NewStyle or OldStyle timestamp key, callback receives the result of the check
    public void checkDataStateWithHttp(final String nodeName, final String abbrevNameOrKey, final boolean newStyle, final boolean isExcludeOwn, final CheckDataStateCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //ensuring that only one run of the whole method happens at a time
                synchronized (chkDatWholeMethodLatchGuard) {
                    // Same one-run-at-a-time rule as writeInFirebaseDB, with its own guard and
                    // latch, so a check and a plain write can still run at the same time.
                    if (chkDatWholeMethodLatch != null && chkDatWholeMethodLatch.getCount() > 0) {
                        try {
                            chkDatWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    chkDatWholeMethodLatch = new CountDownLatch(1);
                }

                chkDatLatch = new CountDownLatch(1);
                chkDatReturnValue = "";
                chkDatConnectionProblem = false;
                chkDatConnectionRetryCounter = 0;
                //the thread class for main execution of the checkDataStateWithHttp method
                class CheckDataMainThread extends Thread {

                    public CheckDataMainThread() {}

                    @Override
                    public void run() {
                        Map<String, Object> datCheckValue = new HashMap<>();
                        Map<String, Object> datCheckMap = new HashMap<>();

                        // For every node except NotifyAnswerCheck, isExcludeOwn picks the key that
                        // holds abbrevNameOrKey; NotifyAnswerCheck always uses "AbbrevName" and
                        // ignores isExcludeOwn.
                        if (!nodeName.equals("NotifyAnswerCheck")) {
                            if (isExcludeOwn) {
                                datCheckValue.put("ExcludeOwn", abbrevNameOrKey);
                            } else {
                                datCheckValue.put("IncludeOwn", abbrevNameOrKey);
                            }

                            if (newStyle) {
                                datCheckValue.put("NewStyle", ServerValue.TIMESTAMP);
                            } else {
                                datCheckValue.put("OldStyle", ServerValue.TIMESTAMP);
                            }
                        } else {
                            //this is NotifyAnswerCheck node
                            if (newStyle) {
                                datCheckValue.put("AbbrevName", abbrevNameOrKey);
                                datCheckValue.put("NewStyle", ServerValue.TIMESTAMP);
                            } else {
                                datCheckValue.put("AbbrevName", abbrevNameOrKey);
                                datCheckValue.put("OldStyle", ServerValue.TIMESTAMP);
                            }
                        }

                        // A nodeName outside these four leaves datCheckMap empty, and the empty
                        // map is still written.
                        if (nodeName.equals("UnknownAbbrevCheck")) {
                            datCheckMap.put("UnknownAbbrevCheck", datCheckValue);
                        } else if (nodeName.equals("AnswerRateCheck")) {
                            datCheckMap.put("AnswerRateCheck", datCheckValue);
                        } else if (nodeName.equals("SyncCandRateCheck")) {
                            datCheckMap.put("SyncCandRateCheck", datCheckValue);
                        } else if (nodeName.equals("NotifyAnswerCheck")) {
                            datCheckMap.put("NotifyAnswerCheck", datCheckValue);
                        }

                        if (!chkDatReturnValue.equals("qr$we8&83#7@8")) {
                            CountDownLatch latch = new CountDownLatch(1);

                            chkDatConnectionProblem = false;
                            chkDatWriteSuccess = false;
                            chkDatDatabaseError = null;

                            //write in database URL"/Users/UserID/DataCheck/[nodeName]"
                            new WriteToFirebase.Builder(WriteMethod.SET_VALUES).language(languageShortcut).child("Users").child(UserID).child("DataCheck").writeMap(datCheckMap).callback(new WriteToFirebaseCallback() {
                                @Override
                                public void onWriteSuccess() {
                                    chkDatWriteSuccess = true;
                                    latch.countDown();
                                }

                                @Override
                                public void onWriteFailed(DatabaseError databaseError) {
                                    chkDatWriteSuccess = false;
                                    chkDatDatabaseError = databaseError.toString();
                                    latch.countDown();
                                }

                                @Override
                                public void onConnectionFailed() {
                                    //the write could not be executed because there is currently no connection with the Firebase servers
                                    chkDatConnectionProblem = true;
                                    latch.countDown();
                                }
                            }).build().write();

                            try {
                                latch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (chkDatWriteSuccess) {
                                //successful write
                                chkDatReturnValue = "";
                            } else {
                                //the write was refused by the security rules
                                if (chkDatDatabaseError != null && chkDatDatabaseError.contains("permission")) {
                                    chkDatReturnValue = "writeForbid";
                                } else if (chkDatConnectionProblem) {
                                    //write not possible at all, because there is currently no connection with the Firebase servers
                                    chkDatReturnValue = "noInternet";
                                } else {
                                    //unknown error
                                    chkDatReturnValue = "qr$we8&83#7@8";
                                }
                            }
                        }

                        //main thread is done and prepared to return the return value
                        chkDatLatch.countDown();
                    }
                }

                //main methods executed
                new CheckDataMainThread().start();
                try {
                    chkDatLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //method body again
                if (chkDatReturnValue.equals("noInternet") && chkDatConnectionRetryCounter <= 5) {
                    do {
                        chkDatConnectionRetryCounter++;

                        try {
                            Thread.sleep(700);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        chkDatLatch = new CountDownLatch(1);

                        chkDatReturnValue = "";
                        chkDatConnectionProblem = false;

                        //start the thread again
                        new CheckDataMainThread().start();

                        try {
                            chkDatLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } while (chkDatReturnValue.equals("noInternet") && chkDatConnectionRetryCounter <= 5);

                    // After retries an unknown error is reported as a connection problem too, so
                    // this callback has only three outcomes.
                    if (chkDatReturnValue.equals("noInternet") || chkDatReturnValue.equals("qr$we8&83#7@8")) {
                        callback.onConnectionProblem();
                    } else if (chkDatReturnValue.equals("writeForbid")) {
                        callback.onPermissionDenied();
                    } else if (chkDatReturnValue.equals("")) {
                        callback.writeSuccess();
                    }
                } else {
                    //the first attempt already gave the final result
                    if (chkDatReturnValue.equals("")) {
                        callback.writeSuccess();
                    } else if (chkDatReturnValue.equals("writeForbid")) {
                        callback.onPermissionDenied();
                    } else {
                        //no connection or unknown error
                        callback.onConnectionProblem();
                    }
                }

                // Must run on every path, or later checks queue forever behind this one.
                chkDatWholeMethodLatch.countDown();
            }
        }).start();
    }

    /**
     * Only clears the static reference; threads already running keep using this object.
     */
    public void clearInstance() {
        instance = null;
    }

    public static boolean isInstanceNull() {
        return instance == null;
    }

    private static class ListenerTimeoutFlag {
        private boolean flag = false;
        public ListenerTimeoutFlag() {}

        public boolean getFlag() { return flag; }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }
    }

    /**
     * Counts down a timeout in 100 ms steps and, unless turnedOff is set first, sets the shared
     * flag and releases the latch. The checks use the same guard, so the timeout and turning it
     * off cannot both win.
     */
    public class ListenerTimeoutThread implements Runnable {
        private final int BASE_SLEEP_PERIOD = 100;//in milliseconds
        ListenerTimeoutFlag flag2;
        CountDownLatch latch2;
        final Object guard;
        /**
         * Volatile so another thread can shorten or end the countdown by changing the remaining
         * periods while this thread sleeps.
         */
        volatile int numOfBasePeriods = -1;
        long timeout = 10000;//in milliseconds
        public boolean turnedOff;

        public ListenerTimeoutThread(ListenerTimeoutFlag flag, Object guard, CountDownLatch latch) {
            this.flag2 = flag;
            this.latch2 = latch;
            this.guard = guard;

            this.turnedOff = false;

            // 10000 ms / 100 ms = 100 periods, so about 10 s before the flag is set, plus any
            // sleep overrun.
            numOfBasePeriods = (int) (timeout / (long) BASE_SLEEP_PERIOD);
        }

        @Override
        public void run() {
            //sleep in base periods until the remaining number of periods runs out
            while (numOfBasePeriods > 0) {
                try {
                    Thread.sleep(BASE_SLEEP_PERIOD);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                numOfBasePeriods--;
            }

            synchronized (guard) {
                //TimeoutFlag is set to true only if the turnedOff flag was not set to true
                if (!this.turnedOff) {
                    flag2.setFlag(true);

                    //notify the waiting threads that the timeout has passed
                    if (latch2 != null) {
                        latch2.countDown();
                    }
                }
            }
        }
    }
}
