package eu.ixtetro.NativeMedAbbrev;

import com.google.firebase.database.ServerValue;

import eu.ixtetro.Consts.Callback;
import eu.ixtetro.FirebaseUtils.BusyFlagReleaseCallback;
import eu.ixtetro.FirebaseUtils.BusyFlagSetCallback;
import eu.ixtetro.FirebaseUtils.ReleaseBusyFlag;
import eu.ixtetro.FirebaseUtils.SetBusyFlag;
import eu.ixtetro.UnknownAbbrevs.FirebaseLocalDAO;
import eu.ixtetro.UnknownAbbrevs.SyncOrder;
import eu.ixtetro.UnknownAbbrevs.WriteInFirebaseCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Helper class for Firebase database.
 */
public class FirebaseDBHelper {
    private static FirebaseDBHelper instance = null;//singleton for this

    /**
     * Static, so one construction latch is shared by every method of the class. It is created and
     * counted down outside the methods here.
     */
    static final Object constructWholeMethodLatchGuard = new Object();
    static CountDownLatch constructWholeMethodLatch = null;

    private String languageShortcut = "";
    private String UserID = "";

    private FirebaseLocalDAO firebaseLocalDAO = null;
    private final Object firebaseLocalDAOGuard = new Object();

    // removeItemFromAbbrevsTimestamps entire method control variables, i.e. waiting for
    // the server to finish the operation before proceeding and not In parallel
    private CountDownLatch remAbbrWholeMethodLatch = null;
    private final Object remAbbrWholeMethodLatchGuard = new Object();
    private Map<String, Object> remAbbrAddMap = null;


    // checkSyncDB entire method control variables, i.e. waiting for
    // the server to finish the operation before proceeding and not In parallel
    private CountDownLatch chSynDBWholeMethodLatch = null;
    private final Object chSynDBWholeMethodLatchGuard = new Object();

    /**
     * Takes the first pending sync order from the local DB and invokes the method it names
     * with the stored arguments; the Firebase key returned in the callback is saved
     * for the matching name-explanation pair in the local DB.
     */
    public void checkSyncDB() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Blocks until whatever counted down constructWholeMethodLatch has finished; the
                // guard is held while waiting, so any other method that needs this guard stalls
                // too. The await is skipped when the latch is null or already at zero.
                synchronized (constructWholeMethodLatchGuard) {
                    if (constructWholeMethodLatch != null &&
                            constructWholeMethodLatch.getCount() > 0) {
                        try {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Gives one checkSyncDB run at a time: the guard is held while waiting for the
                // previous run's latch, then a fresh latch is made for this run. Each run must
                // count the latch down on every path, or every later run waits forever.
                synchronized (chSynDBWholeMethodLatchGuard) {
                    if (chSynDBWholeMethodLatch != null &&
                            chSynDBWholeMethodLatch.getCount() > 0) {
                        try {
                            chSynDBWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    chSynDBWholeMethodLatch = new CountDownLatch(1);
                }


                //fetch the Sync Order from the local DB
                SyncOrder syncOrder = null;
                synchronized (firebaseLocalDAOGuard) {
                    syncOrder = firebaseLocalDAO.getFirstSyncOrder();
                }

                if (syncOrder != null) {
                    //remove the order from the local DB before executing it
                    synchronized (firebaseLocalDAOGuard) {
                        // The order is removed before it is executed, so an order whose invocation
                        // fails is not retried; each run handles at most one order.
                        firebaseLocalDAO.removeSyncOrder(syncOrder.getMethodsRowID());
                    }

                    //call a method to execute the operation now
                    Method method = null;
                    try {
                        // The stored method name has to match a declared method of this class that
                        // takes (String, String, String, Callback). If it doesn't,
                        // NoSuchMethodException is printed and the order is dropped.
                        method = FirebaseDBHelper.class.getDeclaredMethod(syncOrder.getMethodName(),
                                String.class, String.class, String.class, Callback.class);

                        try {
                            Object[] methodArguments = new Object[4];
                            for (int i = 0; i < 4; i++) methodArguments[i] = null;

                            String abbrevName = null, abbrevExplanation = null;

                            for (SyncOrder.Argument argument : syncOrder.getArguments()) {
                                // Places "1" and "2" are also kept as the abbreviation name and
                                // its explanation, so the callback can attach the returned key to
                                // that pair. If an order lacks them, the pair is looked up with
                                // null.
                                if (argument.getPlace().equals("1"))
                                    abbrevName = argument.getValue();
                                if (argument.getPlace().equals("2"))
                                    abbrevExplanation = argument.getValue();
                                // Argument places are one-based: place "1" fills slot 0, and so
                                // on. A place outside 1..4 throws ArrayIndexOutOfBoundsException,
                                // which the catch below does not handle. A non-numeric place
                                // throws NumberFormatException. Slot 3 is always overwritten by
                                // the callback, so anything stored for place "4" is lost.
                                methodArguments[Integer.valueOf(argument.getPlace()) - 1] =
                                        argument.getValue();
                            }

                            final String finalAbbrevName = abbrevName, finalExplanation = abbrevExplanation;

                            // Runs whenever the invoked method reports the Firebase key. The local
                            // write is serialised on DatabaseAdapterStat's guard.
                            methodArguments[3] = new Callback<String>() {
                                @Override
                                public void call(String firebaseKey) {
                                    //this is where we write in the database
                                    synchronized (DatabaseAdapterStat.DatabaseAdapterGuard) {
                                        DatabaseAdapterStat.Instance()
                                                .addFirebaseKeyToAbbrevExplanationPair(finalAbbrevName,
                                                        finalExplanation,
                                                        firebaseKey);
                                    }
                                }
                            };

                            // The method is invoked on the static singleton, not on this object,
                            // so the call depends on instance having been set. With a null
                            // instance the invoke throws NullPointerException, which is caught and
                            // printed.
                            method.invoke(FirebaseDBHelper.instance, methodArguments);

                        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException
                                | NullPointerException e) {
                            e.printStackTrace();
                        }

                    } catch (SecurityException | NoSuchMethodException e) {
                        e.printStackTrace();
                    }

                }

                // This countDown is reached whether or not an order was found and even after a
                // reflection failure, because those exceptions are caught above. A runtime
                // exception that is not caught would skip it and block later runs.
                chSynDBWholeMethodLatch.countDown();
            }
        }).start();

    }

    /**
     * The local refusal counter is changed under the DAO guard, the same lock that orders the
     * sync-order reads and removals.
     */
    public void incrementLocalSyncCandRefuses(String abbrevName){
        synchronized (firebaseLocalDAOGuard) {
            firebaseLocalDAO.incrementSyncCandRefusals(abbrevName);
        }
    }

    // removeNotifyFromUserNode entire method control variables, i.e. waiting for
    // the server to finish the operation before proceeding and not In parallel
    private CountDownLatch relBusyWholeMethodLatch = null;
    private final Object relBusyWholeMethodLatchGuard = new Object();

    public void removeNotifyFromUserNode(final String uID) {
        removeNotifyFromUserNode(uID, false);
    }


    public void removeNotifyFromUserNode(final String uID, final boolean callFromConstructor) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                // When called from the constructor, the construction latch is not awaited. That
                // wait could otherwise block on the very work the constructor is waiting for.
                if (!callFromConstructor) {
                    synchronized (constructWholeMethodLatchGuard) {
                        if (constructWholeMethodLatch != null &&
                                constructWholeMethodLatch.getCount() > 0) {
                            try {
                                constructWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }


                // Only one removeNotifyFromUserNode runs at a time. The latch is counted down only
                // after the busy flag has been released, or after setting the flag failed.
                synchronized (relBusyWholeMethodLatchGuard) {
                    if (relBusyWholeMethodLatch != null &&
                            relBusyWholeMethodLatch.getCount() > 0) {
                        try {
                            relBusyWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    relBusyWholeMethodLatch = new CountDownLatch(1);
                }

                // The write happens only after SetBusyFlag succeeds. Every success path releases
                // the flag again, even when the write fails, and only then counts the latch down.
                SetBusyFlag.execute(languageShortcut, UserID, new BusyFlagSetCallback() {
                    @Override
                    public void busyFlagSetSuccess() {
                        Map<String, Object> map = new HashMap<>();
                        // A null value in a multi-path update deletes that node. The same update
                        // stamps BusyFlag/LastChange with the server time and records this user as
                        // the writer.
                        map.put("Users/" + uID + "/Notify", null);
                        map.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                        map.put("BusyFlag/WriterID", UserID);
                        writeInFirebaseDB(map, new WriteInFirebaseCallback() {
                            @Override
                            public void writeSuccess() {
                                ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                    @Override
                                    public void busyFlagReleaseFinished(boolean isSuccess) {
                                        relBusyWholeMethodLatch.countDown();
                                    }
                                });
                            }

                            @Override
                            public void writeFail(String cause) {
                                ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                    @Override
                                    public void busyFlagReleaseFinished(boolean isSuccess) {
                                        relBusyWholeMethodLatch.countDown();
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void busyFlagSetFail() {
                        relBusyWholeMethodLatch.countDown();
                    }
                });
            }
        }).start();
    }



    // changeServiceAvailability entire method control variables, i.e. waiting for
    // the server to finish the operation before proceeding and not In parallel
    private CountDownLatch chanAvailWholeMethodLatch = null;
    private final Object chanAvailWholeMethodLatchGuard = new Object();

    /**
     * mode is stored as its decimal string, so 1 is written as "1". The locking and busy-flag
     * sequence is the same as in removeNotifyFromUserNode.
     */
    public void changeServiceAvailability(final String uID, final int mode) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                synchronized (constructWholeMethodLatchGuard) {
                    if (constructWholeMethodLatch != null &&
                            constructWholeMethodLatch.getCount() > 0) {
                        try {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }


                synchronized (chanAvailWholeMethodLatchGuard) {
                    if (chanAvailWholeMethodLatch != null &&
                            chanAvailWholeMethodLatch.getCount() > 0) {
                        try {
                            chanAvailWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    chanAvailWholeMethodLatch = new CountDownLatch(1);
                }

                SetBusyFlag.execute(languageShortcut, UserID, new BusyFlagSetCallback() {
                    @Override
                    public void busyFlagSetSuccess() {
                        Map<String, Object> map = new HashMap<>();
                        // The other user's ServiceAvailable node is written together with the
                        // busy-flag stamp in one update.
                        map.put("Users/" + uID + "/ServiceAvailable", String.valueOf(mode));
                        map.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                        map.put("BusyFlag/WriterID", UserID);
                        writeInFirebaseDB(map, new WriteInFirebaseCallback() {
                            @Override
                            public void writeSuccess() {
                                ReleaseBusyFlag.execute(languageShortcut, UserID,
                                        new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                chanAvailWholeMethodLatch.countDown();
                                            }
                                        });
                            }

                            @Override
                            public void writeFail(String cause) {
                                ReleaseBusyFlag.execute(languageShortcut, UserID,
                                        new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                chanAvailWholeMethodLatch.countDown();
                                            }
                                        });
                            }
                        });
                    }

                    @Override
                    public void busyFlagSetFail() {
                        chanAvailWholeMethodLatch.countDown();
                    }
                });
            }
        }).start();
    }



    // clearAdFreq entire method control variables, i.e. waiting for
    // the server to finish the operation before proceeding and not In parallel
    private CountDownLatch clAdFrWholeMethodLatch = null;
    private final Object clAdFrWholeMethodLatchGuard = new Object();
    private Map<String, Object> clAdFrAddMap = null;

    public void clearAdFreq(final String userID) {
        clearAdFreq(userID, false);
    }

    public void clearAdFreq(final String userID, final boolean callFromConstructor) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (!callFromConstructor) {
                    synchronized (constructWholeMethodLatchGuard) {
                        if (constructWholeMethodLatch != null &&
                                constructWholeMethodLatch.getCount() > 0) {
                            try {
                                constructWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                synchronized (clAdFrWholeMethodLatchGuard) {
                    if (clAdFrWholeMethodLatch != null &&
                            clAdFrWholeMethodLatch.getCount() > 0) {
                        try {
                            clAdFrWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    clAdFrWholeMethodLatch = new CountDownLatch(1);
                }

                SetBusyFlag.execute(languageShortcut, UserID, new BusyFlagSetCallback() {
                    @Override
                    public void busyFlagSetSuccess() {
                        boolean mapIsEmpty = false;
                        // The map is stored in a field, so a later call replaces it. The
                        // per-method latch keeps calls from overlapping while it is in use.
                        clAdFrAddMap = new HashMap<String, Object>();

                        // A null value deletes the user's AdFreq node.
                        clAdFrAddMap.put("Users/" + userID + "/AdFreq", null);
                        clAdFrAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                        clAdFrAddMap.put("BusyFlag/WriterID", UserID);

                        // The map has just been given three entries, so this branch is always
                        // taken. The empty-map path below only releases the flag and counts the
                        // latch down.
                        if (clAdFrAddMap != null && !clAdFrAddMap.isEmpty()) {
                            writeInFirebaseDB(clAdFrAddMap, new WriteInFirebaseCallback() {
                                @Override
                                public void writeSuccess() {
                                    ReleaseBusyFlag.execute(languageShortcut, UserID,
                                            new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean isSuccess) {
                                                    clAdFrWholeMethodLatch.countDown();
                                                }
                                            });
                                }

                                @Override
                                public void writeFail(String cause) {
                                    ReleaseBusyFlag.execute(languageShortcut, UserID,
                                            new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean isSuccess) {
                                                    clAdFrWholeMethodLatch.countDown();
                                                }
                                            });
                                }
                            });
                        } else mapIsEmpty = true;


                        if (mapIsEmpty) {
                            ReleaseBusyFlag.execute(languageShortcut, UserID,
                                    new BusyFlagReleaseCallback() {
                                        @Override
                                        public void busyFlagReleaseFinished(boolean isSuccess) {
                                            clAdFrWholeMethodLatch.countDown();
                                        }
                                    });
                        }
                    }

                    @Override
                    public void busyFlagSetFail() {
                        clAdFrWholeMethodLatch.countDown();
                    }
                });
            }
        }).start();
    }



    /**
     * Deletes AbbrevsTimestamps/key under the busy flag. It waits for construction to finish
     * first, then for any earlier call of this method.
     */
    public void removeItemFromAbbrevsTimestamps(final String key){
        new Thread(new Runnable() {
            @Override
            public void run() {

                synchronized (constructWholeMethodLatchGuard) {
                    if (constructWholeMethodLatch != null &&
                            constructWholeMethodLatch.getCount() > 0) {
                        try {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                synchronized (remAbbrWholeMethodLatchGuard) {
                    if (remAbbrWholeMethodLatch != null &&
                            remAbbrWholeMethodLatch.getCount() > 0) {
                        try {
                            remAbbrWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    remAbbrWholeMethodLatch = new CountDownLatch(1);
                }

                SetBusyFlag.execute(languageShortcut, UserID, new BusyFlagSetCallback() {
                    @Override
                    public void busyFlagSetSuccess() {
                        boolean mapIsEmpty = false;

                        remAbbrAddMap = new HashMap<String, Object>();
                        // A null value deletes this timestamp entry in the same update that stamps
                        // the busy flag.
                        remAbbrAddMap.put("AbbrevsTimestamps/" + key, null);
                        remAbbrAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                        remAbbrAddMap.put("BusyFlag/WriterID", UserID);

                        if (remAbbrAddMap != null && !remAbbrAddMap.isEmpty())
                            writeInFirebaseDB(remAbbrAddMap, new WriteInFirebaseCallback() {
                                @Override
                                public void writeSuccess() {
                                    //release the busy flag
                                    ReleaseBusyFlag.execute(languageShortcut, UserID,
                                            new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean isSuccess) {
                                                    remAbbrWholeMethodLatch.countDown();
                                                }
                                            });
                                }

                                @Override
                                public void writeFail(String cause) {
                                    ReleaseBusyFlag.execute(languageShortcut, UserID,
                                            new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean isSuccess) {
                                                    remAbbrWholeMethodLatch.countDown();
                                                }
                                            });
                                }
                            });
                        else mapIsEmpty = true;

                        // Only reached if the map were empty. In that case the flag is still
                        // released so the latch is counted down and later calls are not blocked.
                        if (mapIsEmpty) ReleaseBusyFlag.execute(languageShortcut, UserID,
                                new BusyFlagReleaseCallback() {
                                    @Override
                                    public void busyFlagReleaseFinished(boolean isSuccess) {
                                        remAbbrWholeMethodLatch.countDown();
                                    }
                                });
                    }

                    @Override
                    public void busyFlagSetFail() {
                        remAbbrWholeMethodLatch.countDown();
                    }
                });
            }
        }).start();
    }



}
