package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import eu.ixtetro.FirebaseUtils.BusyFlagReleaseCallback;
import eu.ixtetro.FirebaseUtils.BusyFlagSetCallback;
import eu.ixtetro.FirebaseUtils.ReleaseBusyFlag;
import eu.ixtetro.FirebaseUtils.SetBusyFlag;
import eu.ixtetro.UnknownAbbrevs.FirebaseLocalDAO;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import eu.ixtetro.UnknownAbbrevs.WriteInFirebaseCallback;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class FirebaseDBHelper {

    private boolean onlyNewStyle = false;
    private final Object OnlyNewStyleGuard = new Object();

    private String languageShortcut = "";
    private SharedPreferences prefs;
    private final Object prefsGuard = new Object();

    private String UserID = "";

    private FirebaseLocalDAO firebaseLocalDAO = null;
    private final Object firebaseLocalDAOGuard = new Object();

    // all listeners
    private ValueEventListener constructCreditsListener = null;
    private ValueEventListener constructAbbrevNameListener = null;
    private ValueEventListener constructAvailabilityListener = null;
    private ValueEventListener constructAdFreqListener = null;
    private ValueEventListener constructNotifyListener = null;

    // listener timeout threads
    private ListenerTimeoutThread constructCreditsListenerTimeoutThread = null;
    private ListenerTimeoutThread constructAbbrevNameListenerTimeoutThread = null;
    private ListenerTimeoutThread constructAvailabilityListenerTimeoutThread = null;
    private ListenerTimeoutThread constructAdFreqListenerTimeoutThread = null;
    private ListenerTimeoutThread constructNotifyListenerTimeoutThread = null;

    // temp storage
    private String constructStoredKey = null;
    private String constructCredits = null;
    private String constructServiceAvailability = null;
    private String constructOwnAbbrevName = null;
    private String constructAdFreq = null;
    private String constructNotify = null;


    private ListenerTimeoutFlag constructListenersTimeout = null;
    private final Object constructListenersTimeoutGuard = new Object();

    private int constructBusyFlagTransactionResult = -1;
    private Map<String, Object> constructAddMap = null;

    private CountDownLatch constructCreditsListenerLatch = null;
    private CountDownLatch constructAbbrevNameListenerLatch = null;
    private CountDownLatch constructAvailabilityListenerLatch = null;
    private CountDownLatch constructAdFreqListenerLatch = null;
    private CountDownLatch constructNotifyListenerLatch = null;
    private final Object constructListenersLatchGuard = new Object();

    static CountDownLatch constructWholeMethodLatch = null;

    /**
     * All work runs on a background thread, so the constructor returns at once. Callers must wait
     * on constructWholeMethodLatch, which has to be assigned before construction, because every
     * path counts it down.
     */
    public FirebaseDBHelper(String lang, final SharedPreferences pr, final Context context) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Listeners are created before any query is registered, so the availability
                // listener can attach the others as soon as its data arrives.
                constructCreditsListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (constructListenersLatchGuard) {
                                    if (dataSnapshot != null && dataSnapshot.exists()) {
                                        constructCredits = (String) dataSnapshot.getValue();
                                    } else constructCredits = "efha7^K#cjD$S*6";
                                }
                                // The count is checked first, so a late duplicate callback does
                                // not matter. Every listener hands its work to a new thread, which
                                // keeps blocking work off the callback thread.
                                if (constructCreditsListenerLatch.getCount() > 0) {
                                    constructCreditsListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (constructListenersLatchGuard) {
                                    // Cancellation stores a separate marker, so a failed read is
                                    // never mistaken for a node that simply has no Credits child.
                                    constructCredits = "qr$we8&83#7@8";
                                }
                                if (constructCreditsListenerLatch.getCount() > 0) {
                                    constructCreditsListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                constructAdFreqListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (constructListenersLatchGuard) {
                                    if (dataSnapshot != null && dataSnapshot.exists()) {
                                        constructAdFreq = (String) dataSnapshot.getValue();
                                    } else
                                        constructAdFreq = "efha7^K#cjD$S*6";
                                }
                                if (constructAdFreqListenerLatch.getCount() > 0) {
                                    constructAdFreqListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (constructListenersLatchGuard) {
                                    constructAdFreq = "qr$we8&83#7@8";
                                }
                                if (constructAdFreqListenerLatch.getCount() > 0) {
                                    constructAdFreqListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                constructNotifyListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (constructListenersLatchGuard) {
                                    if (dataSnapshot != null && dataSnapshot.exists()) {
                                        constructNotify = (String) dataSnapshot.getValue();
                                    } else
                                        constructNotify = "efha7^K#cjD$S*6";
                                }
                                if (constructNotifyListenerLatch.getCount() > 0) {
                                    constructNotifyListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (constructListenersLatchGuard) {
                                    constructNotify = "qr$we8&83#7@8";
                                }
                                if (constructNotifyListenerLatch.getCount() > 0) {
                                    constructNotifyListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                constructAvailabilityListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // The availability listener's own timeout thread is marked off as
                                // soon as data arrives. The follow-up queries then get their own
                                // timeout threads, all sharing the same ListenerTimeoutFlag.
                                synchronized (constructListenersTimeoutGuard) {
                                    constructAvailabilityListenerTimeoutThread.turnedOff = true;
                                }

                                synchronized (constructListenersLatchGuard) {
                                    if (dataSnapshot != null && dataSnapshot.exists()) {
                                        constructServiceAvailability = (String) dataSnapshot.getValue();
                                    } else constructServiceAvailability = "efha7^K#cjD$S*6";
                                }

                                // The shared flag is read under its guard. If any timeout has
                                // already fired, no further queries are started, and the result
                                // evaluation below treats the whole load as failed.
                                boolean timeoutFlag;
                                synchronized (constructListenersTimeoutGuard) {
                                    timeoutFlag = constructListenersTimeout.getFlag();
                                }

                                if (!timeoutFlag) {

                                    // Follow-up queries start only when availability holds a real
                                    // value, not the missing-value marker. A cancel marker also
                                    // fails both the "1" test and this guard in a useful way: it
                                    // is neither "1" nor the missing marker, so it falls into the
                                    // else branch and still queries AdFreq.
                                    if (!constructServiceAvailability.equals("efha7^K#cjD$S*6")) {
                                        // A value of "1" needs all four user fields. Any other
                                        // real value, such as "0", needs only AdFreq, which the
                                        // disabled branch below still stores.
                                        if (constructServiceAvailability.equals("1")) {

                                            // Each follow-up latch must be assigned before its
                                            // listener is registered. The listener's worker thread
                                            // counts down that field, and the constructor thread
                                            // may already be iterating the latch list.
                                            constructAbbrevNameListenerLatch = new CountDownLatch(1);
                                            constructAbbrevNameListenerTimeoutThread = new ListenerTimeoutThread(constructListenersTimeout, constructListenersTimeoutGuard, constructAbbrevNameListenerLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Users").child(constructStoredKey).child("AbbrevName").addListenerForSingleValueEvent(constructAbbrevNameListener);
                                            (new Thread(constructAbbrevNameListenerTimeoutThread)).start();

                                            constructCreditsListenerLatch = new CountDownLatch(1);
                                            constructCreditsListenerTimeoutThread = new ListenerTimeoutThread(constructListenersTimeout, constructListenersTimeoutGuard, constructCreditsListenerLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Users").child(constructStoredKey).child("Credits").addListenerForSingleValueEvent(constructCreditsListener);
                                            (new Thread(constructCreditsListenerTimeoutThread)).start();

                                            constructAdFreqListenerLatch = new CountDownLatch(1);
                                            constructAdFreqListenerTimeoutThread = new ListenerTimeoutThread(constructListenersTimeout, constructListenersTimeoutGuard, constructAdFreqListenerLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Users").child(constructStoredKey).child("AdFreq").addListenerForSingleValueEvent(constructAdFreqListener);
                                            (new Thread(constructAdFreqListenerTimeoutThread)).start();

                                            constructNotifyListenerLatch = new CountDownLatch(1);
                                            constructNotifyListenerTimeoutThread = new ListenerTimeoutThread(constructListenersTimeout, constructListenersTimeoutGuard, constructNotifyListenerLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Users").child(constructStoredKey).child("Notify").addListenerForSingleValueEvent(constructNotifyListener);
                                            (new Thread(constructNotifyListenerTimeoutThread)).start();
                                        } else {

                                            constructAdFreqListenerLatch = new CountDownLatch(1);
                                            constructAdFreqListenerTimeoutThread = new ListenerTimeoutThread(constructListenersTimeout, constructListenersTimeoutGuard, constructAdFreqListenerLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Users").child(constructStoredKey).child("AdFreq").addListenerForSingleValueEvent(constructAdFreqListener);
                                            (new Thread(constructAdFreqListenerTimeoutThread)).start();
                                        }
                                    }
                                }



                                if (constructAvailabilityListenerLatch.getCount() > 0) {
                                    constructAvailabilityListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (constructListenersLatchGuard) {
                                    constructServiceAvailability = "qr$we8&83#7@8";
                                }
                                if (constructAvailabilityListenerLatch.getCount() > 0) {
                                    constructAvailabilityListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                constructAbbrevNameListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (constructListenersLatchGuard) {
                                    if (dataSnapshot != null && dataSnapshot.exists()) {
                                        constructOwnAbbrevName = (String) dataSnapshot.getValue();
                                    } else constructOwnAbbrevName = "efha7^K#cjD$S*6";
                                }
                                if (constructAbbrevNameListenerLatch.getCount() > 0) {
                                    constructAbbrevNameListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (constructListenersLatchGuard) {
                                    constructOwnAbbrevName = "qr$we8&83#7@8";
                                }
                                if (constructAbbrevNameListenerLatch.getCount() > 0) {
                                    constructAbbrevNameListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                synchronized (prefsGuard) {
                    prefs = pr;
                }

                // Language codes are upper-cased because they form the top-level node name in
                // every database path.
                languageShortcut = lang.toUpperCase();

                synchronized (OnlyNewStyleGuard) {
                    // Only Italian sets onlyNewStyle. The comparison ignores case, though the
                    // value is already upper case.
                    onlyNewStyle = languageShortcut.equalsIgnoreCase("IT");
                }

                synchronized (firebaseLocalDAOGuard) {
                    // If open fails, the error is printed and firebaseLocalDAO still keeps the
                    // unopened instance.
                    firebaseLocalDAO = new FirebaseLocalDAO(context);
                    try {
                        firebaseLocalDAO.open();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                constructStoredKey = null;
                synchronized (prefsGuard) {
                    // The string "null" is the default for a device with no saved key, and it
                    // selects the new-user path.
                    constructStoredKey = prefs.getString("firebasekey", "null");
                }

                // A new user gets a push-generated key under the language node. That key is saved
                // only after the default node has been written.
                if (constructStoredKey.equals("null")) {
                    UserID = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Users").push().getKey();
                } else {
                    UserID = constructStoredKey;
                }

                // push().getKey() is checked for null, so a missing key skips both the new-user
                // and existing-user paths.
                if (constructStoredKey.equals("null") && UserID != null) {
                    constructBusyFlagTransactionResult = -1;
                    // The new-user node is created only while holding the shared busy flag. The
                    // flag is released on every outcome of the write.
                    SetBusyFlag.execute(languageShortcut, UserID, new BusyFlagSetCallback() {
                        @Override
                        public void busyFlagSetSuccess() {

                            boolean emptyMap = false;
                            // generate defaults for a new user
                            constructAddMap = new HashMap<>();
                            constructAddMap.put("Users/" + UserID + "/Ranking", "0");
                            constructAddMap.put("Users/" + UserID + "/Credits", "3");
                            constructAddMap.put("Users/" + UserID + "/HasQuestion", "0");
                            constructAddMap.put("Users/" + UserID + "/ServiceAvailable", "1");
                            // The busy-flag fields go in the same map, so they are updated in a
                            // single call together with the user node.
                            constructAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                            constructAddMap.put("BusyFlag/WriterID", UserID);

                            if (constructAddMap != null) {
                                if (!constructAddMap.isEmpty()) {
                                    writeInFirebaseDB(constructAddMap, new WriteInFirebaseCallback() {
                                        @Override
                                        public void writeSuccess() {

                                            ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean isSuccess) {

                                                    // The latch is counted down before the key is saved,
                                                    // so a waiter may still find the old "null" key in
                                                    // preferences briefly.
                                                    constructWholeMethodLatch.countDown();

                                                    SharedPreferences.Editor etr;
                                                    synchronized (prefsGuard) {
                                                        etr = prefs.edit();
                                                    }
                                                    // The key is persisted only after a successful
                                                    // write. A failed write leaves "null", so the next
                                                    // start tries to create a user again.
                                                    etr.putString("firebasekey", UserID);
                                                    etr.apply();

                                                    synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                                        UnknownAbbrevsStorage.getInstance().creditsAvailable = 3;
                                                        UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = 1;
                                                        UnknownAbbrevsStorage.getInstance().hasActiveQuestion = 0;
                                                    }

                                                    // This reuses the editor from above. apply() commits
                                                    // both puts made on it.
                                                    etr.putInt("unknown_abbrevs_avail", 1);
                                                    etr.apply();
                                                    checkSyncDB();
                                                }
                                            });
                                        }

                                        @Override
                                        public void writeFail(String cause) {
                                            ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean isSuccess) {
                                                    // On failure, every user-info field is set to -1 and
                                                    // the availability preference to -1, which marks the
                                                    // service state as unknown.
                                                    constructWholeMethodLatch.countDown();

                                                    synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                                        UnknownAbbrevsStorage.getInstance().creditsAvailable = -1;
                                                        UnknownAbbrevsStorage.getInstance().hasActiveQuestion = -1;
                                                        UnknownAbbrevsStorage.getInstance().myOwnAbbrev = "(skrót)";
                                                        UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = -1;
                                                    }

                                                    SharedPreferences.Editor etr;
                                                    synchronized (prefsGuard) {
                                                        etr = prefs.edit();
                                                    }
                                                    etr.putInt("unknown_abbrevs_avail", -1);
                                                    etr.apply();
                                                }
                                            });
                                        }
                                    });
                                } else emptyMap = true;
                            } else emptyMap = true;
                            if (emptyMap) {
                                ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                    @Override
                                    public void busyFlagReleaseFinished(boolean isSuccess) {
                                        constructWholeMethodLatch.countDown();

                                        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                            UnknownAbbrevsStorage.getInstance().creditsAvailable = -1;
                                            UnknownAbbrevsStorage.getInstance().hasActiveQuestion = -1;
                                            UnknownAbbrevsStorage.getInstance().myOwnAbbrev = "(skrót)";
                                            UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = -1;
                                        }

                                        SharedPreferences.Editor etr;
                                        synchronized (prefsGuard) {
                                            etr = prefs.edit();
                                        }
                                        etr.putInt("unknown_abbrevs_avail", -1);
                                        etr.apply();
                                    }
                                });
                            }
                        }

                        @Override
                        public void busyFlagSetFail() {
                            // If the busy flag cannot be taken, no node is written and the state
                            // is marked unknown.
                            constructWholeMethodLatch.countDown();

                            synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                UnknownAbbrevsStorage.getInstance().creditsAvailable = -1;
                                UnknownAbbrevsStorage.getInstance().hasActiveQuestion = -1;
                                UnknownAbbrevsStorage.getInstance().myOwnAbbrev = "(skrót)";
                                UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = -1;
                            }

                            SharedPreferences.Editor etr;
                            synchronized (prefsGuard) {
                                etr = prefs.edit();
                            }
                            etr.putInt("unknown_abbrevs_avail", -1);
                            etr.apply();
                        }
                    });
                } else {

                    // A new flag is created for each load. Every timeout thread for this load
                    // shares it, so one timeout marks the whole load as timed out.
                    synchronized (constructListenersTimeoutGuard) {
                        constructListenersTimeout = new ListenerTimeoutFlag();
                    }

                    // The temporary values are cleared and the availability query is registered
                    // while holding the latch guard. The listener threads write those same fields
                    // under this guard.
                    synchronized (constructListenersLatchGuard) {
                        // reset temp variables
                        constructCredits = null;
                        constructServiceAvailability = null;
                        constructNotify = null;
                        constructAdFreq = null;
                        constructOwnAbbrevName = null;
                        constructNotify = null;

                        constructAvailabilityListenerLatch = new CountDownLatch(1);
                        constructAvailabilityListenerTimeoutThread = new ListenerTimeoutThread(constructListenersTimeout, constructListenersTimeoutGuard, constructAvailabilityListenerLatch);
                        FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Users").child(constructStoredKey).child("ServiceAvailable").addListenerForSingleValueEvent(constructAvailabilityListener);
                        (new Thread(constructAvailabilityListenerTimeoutThread)).start();
                    }

                    // latches are re-read each pass, as the availability listener creates the others
                    List<CountDownLatch> latches = Arrays.asList(constructAvailabilityListenerLatch, constructCreditsListenerLatch, constructAbbrevNameListenerLatch, constructAdFreqListenerLatch, constructNotifyListenerLatch);
                    // The list is rebuilt on every pass because the availability listener assigns
                    // the credits, name, ad-frequency and notify latches only after its own data
                    // arrives. A list built once would hold nulls for those four and skip them.
                    // Index 0 is awaited first, so by index 1 those fields may already be set.
                    for (int i = 0; i < latches.size(); i++) {
                        latches = Arrays.asList(constructAvailabilityListenerLatch, constructCreditsListenerLatch, constructAbbrevNameListenerLatch, constructAdFreqListenerLatch, constructNotifyListenerLatch);
                        // A latch that is still null is skipped. This happens when availability
                        // came back as "0", as missing, or as a cancel, or when only the
                        // ad-frequency query was started. The field result checks below then see
                        // those values as null.
                        if (latches.get(i) != null) {
                            try {
                                latches.get(i).await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    boolean noErrors = true;
                    boolean incompleteNode = false;
                    boolean serviceDisabled = false;
                    boolean timeoutFlag;
                    synchronized (constructListenersTimeoutGuard) {
                        timeoutFlag = constructListenersTimeout.getFlag();
                    }

                    if (!timeoutFlag) {
                        if (constructServiceAvailability == null) {
                            noErrors = false;
                        } else if (constructServiceAvailability.equals("qr$we8&83#7@8")) {
                            noErrors = false;
                        } else if (constructServiceAvailability.equals("1")) {
                            // For an enabled user, all five values must be present and none may
                            // carry the cancel marker. A single null or cancelled read fails the
                            // whole load.
                            List<String> errorCheckList = Arrays.asList(constructCredits, constructServiceAvailability, constructOwnAbbrevName, constructAdFreq, constructNotify);
                            for (int i = 0; i < errorCheckList.size(); i++) {
                                if (errorCheckList.get(i) == null) {
                                    noErrors = false;
                                } else if (errorCheckList.get(i).equals("qr$we8&83#7@8")) {
                                    noErrors = false;
                                }
                            }

                            // Only Credits and ServiceAvailable count toward an incomplete node. A
                            // missing AbbrevName means no active question, and a missing AdFreq or
                            // Notify is tolerated further down.
                            errorCheckList = Arrays.asList(constructCredits, constructServiceAvailability);
                            for (int i = 0; i < errorCheckList.size(); i++) {
                                if (errorCheckList.get(i) == null) {
                                    noErrors = false;
                                } else if (errorCheckList.get(i).equals("efha7^K#cjD$S*6")) {
                                    incompleteNode = true;
                                }
                            }
                        } else if (constructServiceAvailability.equals("0")) {
                            serviceDisabled = true;
                        } else {
                            incompleteNode = true;
                        }
                    }

                    // Every branch below must count down constructWholeMethodLatch exactly once on
                    // each path, since code elsewhere waits on that static latch for construction
                    // to finish.
                    if (serviceDisabled && !timeoutFlag) {

                        SharedPreferences.Editor etr;
                        synchronized (prefsGuard) {
                            etr = prefs.edit();
                        }

                        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                            UnknownAbbrevsStorage.getInstance().creditsAvailable = 0;
                            UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = 0;
                            UnknownAbbrevsStorage.getInstance().hasActiveQuestion = 0;
                        }

                        etr.putInt("unknown_abbrevs_avail", 0);
                        etr.apply();

                        // When the service is disabled, AdFreq may be null because it is queried
                        // only once availability is known. It is also skipped when it holds either
                        // marker. Integer.valueOf throws NumberFormatException on a non-numeric
                        // stored string.
                        if (constructAdFreq != null) {
                            if (!constructAdFreq.equals("efha7^K#cjD$S*6") && !constructAdFreq.equals("qr$we8&83#7@8")) {
                                // The fetched ad frequency is saved locally. clearAdFreq then runs
                                // with this user's ID, after the value has been stored.
                                etr.putInt("un_ab_ad_freq", Integer.valueOf(constructAdFreq));
                                etr.apply();

                                clearAdFreq(UserID);
                            }
                        }

                        constructWholeMethodLatch.countDown();
                    } else if (noErrors && !incompleteNode && !timeoutFlag) {

                        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                            // Credits is parsed as an integer. For example, a stored "3" gives
                            // creditsAvailable 3. The noErrors check above guarantees it is
                            // neither null nor the cancel marker, and incompleteNode rules out the
                            // missing marker.
                            UnknownAbbrevsStorage.getInstance().creditsAvailable = Integer.valueOf(constructCredits);
                            UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = 1;

                            // A missing AbbrevName node means the user has no open question.
                            // Otherwise its text becomes myOwnAbbrev and hasActiveQuestion becomes
                            // 1.
                            if (constructOwnAbbrevName.equals("efha7^K#cjD$S*6")) {
                                UnknownAbbrevsStorage.getInstance().hasActiveQuestion = 0;
                            } else {
                                UnknownAbbrevsStorage.getInstance().hasActiveQuestion = 1;
                                UnknownAbbrevsStorage.getInstance().myOwnAbbrev = constructOwnAbbrevName;
                            }
                        }

                        SharedPreferences.Editor etr;
                        synchronized (prefsGuard) {
                            etr = prefs.edit();
                        }
                        // ServiceAvailable is known to be "1" on this branch, so this writes 1.
                        etr.putInt("unknown_abbrevs_avail", Integer.valueOf(constructServiceAvailability));
                        etr.apply();

                        // AdFreq cannot be null or the cancel marker here, because noErrors
                        // covered all five values. Only the missing marker needs excluding.
                        if (!constructAdFreq.equals("efha7^K#cjD$S*6")) {
                            etr.putInt("un_ab_ad_freq", Integer.valueOf(constructAdFreq));
                            etr.apply();

                            clearAdFreq(UserID);
                        }

                        // A missing Notify node leads to loading answer-check data without a
                        // notify value.
                        if (!constructNotify.equals("efha7^K#cjD$S*6")) {
                            loadDataForNewAnswerCheck(true, constructNotify);
                        } else loadDataForNewAnswerCheck(false, null);

                        // The whole-method latch is released before checkSyncDB, so waiters do not
                        // block on the sync.
                        constructWholeMethodLatch.countDown();
                        checkSyncDB();

                    } else if (incompleteNode && !timeoutFlag) {

                        // An incomplete node is repaired under the shared busy flag, using the
                        // same default map as a new user. It keeps the existing UserID, so
                        // Firebase ends up with one node per stored key.
                        SetBusyFlag.execute(languageShortcut, UserID, new BusyFlagSetCallback() {

                            public void busyFlagSetSuccess() {

                                boolean emptyMap = false;
                                // fill in the user node with defaults
                                constructAddMap = new HashMap<>();
                                // The defaults are 0 ranking, 3 credits, no question and the
                                // service enabled. BusyFlag/LastChange takes the server's
                                // timestamp, not the device clock.
                                constructAddMap.put("Users/" + UserID + "/Ranking", "0");
                                constructAddMap.put("Users/" + UserID + "/Credits", "3");
                                constructAddMap.put("Users/" + UserID + "/HasQuestion", "0");
                                constructAddMap.put("Users/" + UserID + "/ServiceAvailable", "1");
                                constructAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                                constructAddMap.put("BusyFlag/WriterID", UserID);

                                // After the puts above, the map is never null or empty, so the
                                // emptyMap path never runs here.
                                if (constructAddMap != null) {
                                    if (!constructAddMap.isEmpty()) {
                                        writeInFirebaseDB(constructAddMap, new WriteInFirebaseCallback() {
                                            @Override
                                            public void writeSuccess() {

                                                ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                    @Override
                                                    public void busyFlagReleaseFinished(boolean isSuccess) {

                                                        // The latch is released only after the busy flag has
                                                        // been released, whatever the result. isSuccess is
                                                        // not consulted.
                                                        constructWholeMethodLatch.countDown();

                                                        SharedPreferences.Editor etr;
                                                        synchronized (prefsGuard) {
                                                            etr = prefs.edit();
                                                        }
                                                        etr.putInt("unknown_abbrevs_avail", 1);
                                                        etr.apply();

                                                        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                                            UnknownAbbrevsStorage.getInstance().creditsAvailable = 3;
                                                            UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = 1;
                                                            UnknownAbbrevsStorage.getInstance().hasActiveQuestion = 0;
                                                        }

                                                        checkSyncDB();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void writeFail(String cause) {
                                                ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                    @Override
                                                    public void busyFlagReleaseFinished(boolean isSuccess) {
                                                        // On a failed write, -1 marks every user-info field
                                                        // as unknown. Unlike the new-user path, nothing is
                                                        // written to SharedPreferences here.
                                                        constructWholeMethodLatch.countDown();

                                                        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                                            UnknownAbbrevsStorage.getInstance().creditsAvailable = -1;
                                                            UnknownAbbrevsStorage.getInstance().hasActiveQuestion = -1;
                                                            UnknownAbbrevsStorage.getInstance().myOwnAbbrev = "(skrót)";
                                                            UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = -1;
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    } else emptyMap = true;
                                } else emptyMap = true;
                                if (emptyMap) {
                                    ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                        @Override
                                        public void busyFlagReleaseFinished(boolean isSuccess) {
                                            constructWholeMethodLatch.countDown();

                                            synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                                UnknownAbbrevsStorage.getInstance().creditsAvailable = -1;
                                                UnknownAbbrevsStorage.getInstance().hasActiveQuestion = -1;
                                                UnknownAbbrevsStorage.getInstance().myOwnAbbrev = "(skrót)";
                                                UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = -1;
                                            }
                                        }
                                    });
                                }
                            }

                            public void busyFlagSetFail() {
                                constructWholeMethodLatch.countDown();

                                synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                    UnknownAbbrevsStorage.getInstance().creditsAvailable = -1;
                                    UnknownAbbrevsStorage.getInstance().hasActiveQuestion = -1;
                                    UnknownAbbrevsStorage.getInstance().myOwnAbbrev = "(skrót)";
                                    UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = -1;
                                }

                            }
                        });
                    } else {

                        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                            UnknownAbbrevsStorage.getInstance().creditsAvailable = -1;
                            UnknownAbbrevsStorage.getInstance().hasActiveQuestion = -1;
                            UnknownAbbrevsStorage.getInstance().myOwnAbbrev = "(skrót)";
                            UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = -1;
                        }

                        constructWholeMethodLatch.countDown();
                    }
                }
            }
        }).start();
    }

    /**
     * A mutable timeout marker shared by the listener timeout threads. Callers read and write it
     * only while holding constructListenersTimeoutGuard, because the field itself is not volatile.
     */
    private static class ListenerTimeoutFlag {

        private boolean flag;

        public ListenerTimeoutFlag() {
            flag = false;
        }

        public boolean getFlag() {
            return flag;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }
    }

}
