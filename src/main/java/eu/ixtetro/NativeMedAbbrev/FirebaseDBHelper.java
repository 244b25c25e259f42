package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.util.Log;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import eu.ixtetro.Consts.Callback;
import eu.ixtetro.FirebaseUtils.BusyFlagReleaseCallback;
import eu.ixtetro.FirebaseUtils.BusyFlagSetCallback;
import eu.ixtetro.FirebaseUtils.ReadFromFirebase;
import eu.ixtetro.FirebaseUtils.ReadFromFirebaseCallback;
import eu.ixtetro.FirebaseUtils.ReleaseBusyFlag;
import eu.ixtetro.FirebaseUtils.SetBusyFlag;
import eu.ixtetro.FirebaseUtils.WriteMethod;
import eu.ixtetro.FirebaseUtils.WriteToFirebase;
import eu.ixtetro.FirebaseUtils.WriteToFirebaseCallback;
import eu.ixtetro.UnknownAbbrevs.CheckDBService;
import eu.ixtetro.UnknownAbbrevs.CheckDataStateCallback;
import eu.ixtetro.UnknownAbbrevs.ContainsSignsCallback;
import eu.ixtetro.UnknownAbbrevs.ContentUtils;
import eu.ixtetro.UnknownAbbrevs.FirebaseLocalDAO;
import eu.ixtetro.UnknownAbbrevs.GetCurrentTimestampCallback;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.SyncOrder;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsConsts;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import eu.ixtetro.UnknownAbbrevs.WriteInFirebaseCallback;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Holds per-operation state for each database workflow in separate prefixed field groups:
 * construct, synLocDB, voAg, voFor, loadAns, loadAbb, remOver, newAbbrev and loadNewAns. Fields
 * from one group should not be reused by another, or two concurrent operations would overwrite
 * each other's results.
 */
/**
 * Holds the per-operation state for each database operation as a set of fields sharing a prefix
 * (addExpl, synCanAcc, synCanRej, addAbbrExpl, and others), so two operations with different
 * prefixes never share a latch, listener or result field.
 */
/**
 * Runs background synchronisation of abbreviations from the remote Firebase database into the
 * local database. Several latches serialise runs, and the shared fields hold the state of a single
 * run, which can span several chained queries.
 */
/**
 * Only one sync-candidate run per instance proceeds at a time. Each run also waits for the static
 * construction latch, which is shared by all instances.
 */
/**
 * Adds a user's explanation for an abbreviation to the shared database. It reads several nodes
 * first, then writes everything in one multi-path update while holding the server-side busy flag.
 */
/**
 * Coordinates Firebase reads and writes for sync candidates. The many asynchronous callbacks are
 * turned into sequential steps with CountDownLatch waits on worker threads. Per-call state lives
 * in the synCanAcc fields, which is why calls to onSyncCandAccept are serialized.
 */
/**
 * Helper that writes abbreviation explanations to the Firebase Realtime Database. Its calls wait
 * on latches so that each one runs after any running construction and after the previous call of
 * the same method.
 */
/**
 * Helper class for Firebase database.
 */
/**
 * Helper for Firebase writes and reads. Each public method runs on its own new thread and reports
 * back through a callback or a latch, never as a return value. Calls of the same method are
 * serialized: each method has its own latch and guard object.
 */
public class FirebaseDBHelper {
    // Access to the SharedPreferences is synchronized with prefsGuard.
    private SharedPreferences prefs;
    //singleton for this
    /**
     * Single shared instance. The field is static, so every caller in the process sees the same
     * helper and the same per-operation state.
     */
    private static FirebaseDBHelper instance = null;

    /**
     * A null or zero-count latch means construction is finished and callers do not wait.
     */
    /**
     * Shared by every instance. When it is set and above zero, a new addition waits on it before
     * it starts its own work.
     */
    /**
     * While this latch is non-null and above zero, addNewExplanation blocks at its start until it
     * reaches zero.
     */
    /**
     * This is shared by all instances. It is non-null only while construction is in progress, and
     * every loader thread waits on it before starting.
     */
    /**
     * Shared by every instance. Any call not made from the constructor waits until this latch
     * reaches zero before starting its own work.
     */
    /**
     * A static latch shared by all instances. Votes wait on it while a construct method from any
     * instance is still running.
     */
    /**
     * Static latch shared by all instances. While it is non-null and not at zero, new vote runs
     * wait.
     */
    /**
     * Shared across instances. While it is non-null and above zero, rejections wait for it to
     * reach zero.
     */
    /**
     * Shared by all instances. While it is non-null with a count above zero,
     * addAbbrevExplanationPair waits before doing anything.
     */
    /**
     * Static, unlike the other whole-method latches, so it is shared by every FirebaseDBHelper
     * object. Reassign it only while holding constructWholeMethodLatchGuard. A CountDownLatch
     * cannot be reset once it reaches zero, so each run needs a fresh one.
     */
    static CountDownLatch constructWholeMethodLatch = null;
    /**
     * Static guard, so every instance of this class waits on the same construct latch before
     * starting an add.
     */
    /**
     * All checks and waits on constructWholeMethodLatch are done while holding this lock. A waiter
     * keeps holding it until the latch opens.
     */
    /**
     * Static, so one construction latch is shared by every method of the class. It is created and
     * counted down outside the methods here.
     */
    /**
     * Lock object for constructWholeMethodLatch. It is static and final so that all instances
     * synchronize on the same monitor.
     */
    static final Object constructWholeMethodLatchGuard = new Object();
    boolean isNotifyService = false;
    //---------------------------------


    private int synLocDBCurrentAbbrevsLimit;
    /**
     * Same role as synLocDBCurrentAbbrevsLimit, kept separately for the Ans synchronization so the
     * two runs do not share a limit.
     */
    private int synLocDBAnsCurrentAbbrevsLimit;
    private int synLocDBSyncCandCurrentAbbrevsLimit;
    /**
     * One cycle counter per synchronization kind, so progress in one kind does not advance
     * another.
     */
    private int synLocDBCycles;
    private int synLocDBAnsCycles;
    private int synLocDBSyncCandCycles;

    /**
     * Starts null. Code that uses it must handle the case where no service has been attached yet.
     */
    CheckDBService parentService = null;
    /**
     * Plain int with no guard object beside it, so it is not safe to update from several threads
     * at once.
     */
    int parentServiceCounter = 0;

    //flag that informs whether the class should respond only to requests which employ
    //the new style of abbreviation nodes in database
    private boolean onlyNewStyle = false;
    /**
     * Final lock object for onlyNewStyle. Because it is final, the monitor cannot be swapped while
     * another thread holds it.
     */
    private final Object OnlyNewStyleGuard = new Object();

    //language shortcut of the abbreviations version
    private String languageShortcut = "";

    // guard of sharedPrefs' object
    private final Object prefsGuard = new Object();

    //user's ID
    private String UserID = "";

    //container of observers
    private Map<String, IFirebaseDBHelper> observers;
    /**
     * Every read and write of observers should synchronize on this object. A HashMap-style Map is
     * not safe for concurrent modification.
     */
    private final Object observersGuard = new Object();

    private FirebaseLocalDAO firebaseLocalDAO = null;
    /**
     * Lock object for firebaseLocalDAO, which starts null until it is assigned.
     */
    private final Object firebaseLocalDAOGuard = new Object();
    //----------------------------------------------------------------------------------------------

    //DEFAULTS NUMBERS CONSTRUCTOR
    //When new User wants to log in we need to construct a user in database with some basic infos, number of credits included

    // all listeners
    //credits number
    private ValueEventListener constructCreditsListener = null;
    /**
     * The construct listeners and their timeout threads come in parallel sets of five, one per
     * user-node value read. Keep each listener, its timeout thread, its latch and its result
     * string aligned when adding or removing one.
     */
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
    private String constructUserNodeKey = null;
    /**
     * Starts null. A new flag is expected per construct run, and it is read and written under
     * constructListenersTimeoutGuard.
     */
    private ListenerTimeoutFlag constructListenersTimeout = null;
    private final Object constructListenersTimeoutGuard = new Object();

    /**
     * -1 marks the state before any transaction result has been stored.
     */
    private int constructBusyFlagTransactionResult = -1;

    /**
     * Starts null. Check for null before reading it outside a construct run.
     */
    private Map<String, Object> constructAddMap = null;
    private CountDownLatch constructCreditsListenerLatch = null;
    private CountDownLatch constructAbbrevNameListenerLatch = null;
    private CountDownLatch constructAvailabilityListenerLatch = null;
    private CountDownLatch constructAdFreqListenerLatch = null;
    private CountDownLatch constructNotifyListenerLatch = null;
    /**
     * Single lock shared by all five construct listener latches, so replacing several latches
     * under it is atomic with respect to other holders.
     */
    private final Object constructListenersLatchGuard = new Object();
    //----------------------------------------------------------------------------------------------



    //CHECKDBSERVICE
    // variables for local DB synchronization
    private final Object synLocDBWholeMethodLatchGuard = new Object();
    /**
     * Starts null. Waiters must check for null, and each synchronization run must create a new
     * latch, because a CountDownLatch cannot be counted back up.
     */
    private CountDownLatch synLocDBWholeMethodLatch = null;
    private CountDownLatch synLocDBAbbrevListenerLatch = null;
    private CountDownLatch synLocDBCurrentTimestampLatch = null;

    /**
     * Timestamps are kept as strings. Compare them as strings only if they have a fixed width,
     * otherwise parse them first.
     */
    private String synLocDBNewestTimestamp = null;
    private String synLocDBOldestTimestamp = null;
    private String synLocDBAbbrevSyncCounter = null;
    /**
     * Read and written under synLocDBListenersTimeoutGuard, because ListenerTimeoutFlag does no
     * locking of its own.
     */
    private ListenerTimeoutFlag synLocDBListenersTimeout = null;
    private final Object synLocDBListenersTimeoutGuard = new Object();
    private ValueEventListener synLocDBAbbrevListener = null;
    private ListenerTimeoutThread synLocDBAbbrevListenerTimeoutThread = null;
    private final Object synLocDBListenersLatchGuard = new Object();

    /**
     * The Ans group mirrors the synLocDB group field for field, with its own guards. Changes to
     * one group's handling usually need the same change in the other two.
     */
    private final Object synLocDBAnsWholeMethodLatchGuard = new Object();
    private CountDownLatch synLocDBAnsWholeMethodLatch = null;
    private CountDownLatch synLocDBAnsAbbrevListenerLatch = null;
    private CountDownLatch synLocDBAnsCurrentTimestampLatch = null;
    private String synLocDBAnsNewestTimestamp = null;
    private String synLocDBAnsOldestTimestamp = null;
    private String synLocDBAnsAbbrevSyncCounter = null;
    private ValueEventListener synLocDBAnsAbbrevListener = null;
    private ListenerTimeoutThread synLocDBAnsAbbrevListenerTimeoutThread = null;
    private ListenerTimeoutFlag synLocDBAnsListenersTimeout = null;
    private final Object synLocDBAnsListenersTimeoutGuard = new Object();
    private final Object synLocDBAnsListenersLatchGuard = new Object();

    /**
     * The SyncCand group is the third copy of the synLocDB layout, with independent latches and
     * guards.
     */
    private final Object synLocDBSyncCandWholeMethodLatchGuard = new Object();
    private CountDownLatch synLocDBSyncCandWholeMethodLatch = null;
    private CountDownLatch synLocDBSyncCandAbbrevListenerLatch = null;
    private CountDownLatch synLocDBSyncCandCurrentTimestampLatch = null;
    private String synLocDBSyncCandNewestTimestamp = null;
    private String synLocDBSyncCandOldestTimestamp = null;
    private String synLocDBSyncCandAbbrevSyncCounter = null;
    private ValueEventListener synLocDBSyncCandAbbrevListener = null;
    private ListenerTimeoutThread synLocDBSyncCandAbbrevListenerTimeoutThread = null;
    private ListenerTimeoutFlag synLocDBSyncCandListenersTimeout = null;
    private final Object synLocDBSyncCandListenersTimeoutGuard = new Object();
    private final Object synLocDBSyncCandListenersLatchGuard = new Object();
    //----------------------------------------------------------------------------------------------

    // variables for voting against
    private Map<String, Object> voAgAddMap = null;
    /**
     * Lock object for voAgWholeMethodLatch. It keeps a second voting-against run from replacing
     * the latch while the first is still waiting on it.
     */
    private final Object voAgWholeMethodLatchGuard = new Object();
    private CountDownLatch voAgWholeMethodLatch = null;
    private final Object voAgListenersTimeoutGuard = new Object();
    private final Object voAgListenersGuard = new Object();

    /**
     * These three booleans have no guard of their own. Set them before any listener that reads
     * them is registered.
     */
    private boolean voAgIsEmptyVoting = false;
    private boolean voAgIsNewStyle = false;
    private boolean voAgOnlyNewStyle = false;

    private ValueEventListener voAgQueryAuthorAbbrevNameListener = null;
    private ValueEventListener voAgRefCountListener = null;
    private ValueEventListener voAgRefTotCountListener = null;
    private ValueEventListener voAgAnswersTimestampsListener = null;
    private ValueEventListener voAgAbbrevKeyMapListener = null;
    private ValueEventListener voAgAnswersListener = null;
    private ValueEventListener voAgVotesForListener = null;
    private ValueEventListener voAgVotesAgainstListener = null;
    private ValueEventListener voAgQueryAuthorListener = null;
    private ValueEventListener voAgAnswerAuthorListener = null;

    /**
     * One timeout thread per voAg listener, matched by name. Keep the two lists in step.
     */
    private ListenerTimeoutThread voAgQueryAuthorAbbrevNameListenerTimeoutThread = null;
    private ListenerTimeoutThread voAgRefCountListenerTimeoutThread = null;
    private ListenerTimeoutThread voAgRefTotCountListenerTimeoutThread = null;
    private ListenerTimeoutThread voAgAnswersTimestampsListenerTimeoutThread = null;
    private ListenerTimeoutThread voAgAbbrevKeyMapListenerTimeoutThread = null;
    private ListenerTimeoutThread voAgAnswersListenerTimeoutThread = null;
    private ListenerTimeoutThread voAgVotesForListenerTimeoutThread = null;
    private ListenerTimeoutThread voAgVotesAgainstListenerTimeoutThread = null;
    private ListenerTimeoutThread voAgQueryAuthorListenerTimeoutThread = null;
    private ListenerTimeoutThread voAgAnswerAuthorListenerTimeoutThread = null;

    /**
     * Read and written under voAgListenersTimeoutGuard.
     */
    private ListenerTimeoutFlag voAgListenersTimeout = null;

    private String voAgVotesFor = null;
    private String voAgVotesAgainst = null;
    private String voAgQueryAuthor = null;
    private String voAgAnswerAuthor = null;
    private String voAgQueryAuthorAbbrevName = null;
    /**
     * Last indices are held as strings, so any index arithmetic needs parsing first.
     */
    private String voAgRefCountLastIndex = null;
    private String voAgRefTotCountLastIndex =null;
    private String voAgAbbrevNodeKey = null;
    private String voAgAnswerInAnswersNode = null;
    /**
     * -1 is the unset value, before a transaction result has been recorded.
     */
    private int voAgBusyFlagTransactionResult = -1;

    private CountDownLatch voAgQueryAuthorAbbrevNameListenerLatch = null;
    private CountDownLatch voAgRefCountListenerLatch = null;
    private CountDownLatch voAgRefTotCountListenerLatch = null;
    private CountDownLatch voAgAnswersTimestampsListenerLatch = null;
    private CountDownLatch voAgAbbrevKeyMapListenerLatch = null;
    private CountDownLatch voAgAnswersListenerLatch = null;
    private CountDownLatch voAgVotesForListenerLatch = null;
    private CountDownLatch voAgVotesAgainstListenerLatch = null;
    private CountDownLatch voAgQueryAuthorListenerLatch = null;
    private CountDownLatch voAgAnswerAuthorListenerLatch = null;

    /**
     * A separate latch, distinct from the per-listener latches.
     */
    private CountDownLatch voAgContainsSignsLatch = null;
    //----------------------------------------------------------------------------------------------



    /**
     * Built on the collecting thread under voForListenersGuard. Null values in it mean deletion in
     * the multi-path update.
     */
    //CALCULATE VOTING
    // variables for voting for
    private Map<String, Object> voForAddMap = null;
    /**
     * Lock object for voForWholeMethodLatch. The voting-for state is kept apart from the
     * voting-against state so that both can run without sharing fields.
     */
    private final Object voForWholeMethodLatchGuard = new Object();
    /**
     * Held by the vote currently running. The next call waits on it.
     */
    private CountDownLatch voForWholeMethodLatch = null;
    private final Object voForListenersTimeoutGuard = new Object();
    /**
     * Guards all voFor result strings and the start of the lookup chain.
     */
    private final Object voForListenersGuard = new Object();

    /**
     * These flags have no guard. Set them before registering the listeners that read them.
     */
    private boolean voForIsEmptyVoting = false;
    private boolean voForIsNewStyle = false;
    private boolean voForOnlyNewStyle = false;

    private ValueEventListener voForCreditsListener = null;
    private ValueEventListener voForQueryAuthorListener = null;
    private ValueEventListener voForAnswerAuthorListener = null;
    private ValueEventListener voForRankingListener = null;
    private ValueEventListener voForQueryAuthorAbbrevNameListener = null;
    private ValueEventListener voForAnswersListener = null;
    private ValueEventListener voForAnswersTimestampsListener = null;
    private ValueEventListener voForVotesForListener = null;
    private ValueEventListener voForVotesAgainstListener = null;
    private ValueEventListener voForAbbrevKeyMapListener = null;

    /**
     * One timeout thread per voFor listener, paired by name with the listeners above.
     */
    private ListenerTimeoutThread voForCreditsListenerTimeoutThread = null;
    private ListenerTimeoutThread voForQueryAuthorListenerTimeoutThread = null;
    private ListenerTimeoutThread voForAnswerAuthorListenerTimeoutThread = null;
    private ListenerTimeoutThread voForRankingListenerTimeoutThread = null;
    private ListenerTimeoutThread voForQueryAuthorAbbrevNameListenerTimeoutThread = null;
    private ListenerTimeoutThread voForAnswersListenerTimeoutThread = null;
    private ListenerTimeoutThread voForAnswersTimestampsListenerTimeoutThread = null;
    private ListenerTimeoutThread voForVotesForListenerTimeoutThread = null;
    private ListenerTimeoutThread voForVotesAgainstListenerTimeoutThread = null;
    private ListenerTimeoutThread voForAbbrevKeyMapListenerTimeoutThread = null;

    /**
     * Replaced at the start of each vote. Listener threads reach it through the field, so they
     * read the current vote's flag.
     */
    /**
     * Read and written under voForListenersTimeoutGuard.
     */
    private ListenerTimeoutFlag voForListenersTimeout = null;

    private String voForVotesFor = null;
    private String voForVotesAgainst = null;
    private String voForQueryAuthor = null;
    private String voForAnswerAuthor = null;
    /**
     * Credit and ranking values arrive as strings and must be parsed before any arithmetic. A null
     * value means the read has not completed.
     */
    private String voForCreditsNum = null;
    private String voForRankingNum = null;
    private String voForQueryAuthorAbbrevName = null;
    private String voForAbbrevNodeKey = null;
    private String voForAnswerInAnswersNode = null;

    /**
     * Starts at 0, while the comparable voAg and construct fields start at -1. Code that tests for
     * "no result yet" must account for this difference.
     */
    private int voForBusyFlagTransactionResult = 0;

    private CountDownLatch voForAnswerAuthorListenerLatch = null;
    private CountDownLatch voForQueryAuthorListenerLatch = null;
    private CountDownLatch voForCreditsListenerLatch = null;
    private CountDownLatch voForRankingListenerLatch = null;
    private CountDownLatch voForQueryAuthorAbbrevNameListenerLatch = null;
    private CountDownLatch voForAnswersListenerLatch = null;
    private CountDownLatch voForAnswersTimestampsListenerLatch = null;
    private CountDownLatch voForVotesForListenerLatch = null;
    private CountDownLatch voForVotesAgainstListenerLatch = null;
    private CountDownLatch voForAbbrevKeyMapListenerLatch = null;

    private CountDownLatch voForContainsSignsLatch = null;
    //----------------------------------------------------------------------------------------------



    //VAR FOR LOAD ANS
    //LOAD ANSWERS
    //variables for loading answers
    private ValueEventListener loadAnsAnswerContentListener = null;

    /**
     * The only listener in the load-answers group that has its own timeout thread.
     */
    private ListenerTimeoutThread loadAnsAnswerContentListenerTimeoutThread = null;

    /**
     * Set from HTTP and listener callback threads and read by the loader thread's loop condition,
     * hence volatile.
     */
    /**
     * Volatile so that a change made on one thread is seen by a retry loop running on another
     * without needing a lock.
     */
    private volatile boolean loadAnsRepeatAnswerChoose = false;
    private volatile boolean loadAnsRepeatExcludeOwn = false;
    //number of attempts to find a valid answer
    /**
     * Not volatile and not guarded. Update it only from a single thread.
     */
    private int loadAnsRepeatCounter = 0;

    private String loadAnsSyncAbbrevName = null;
    private String loadAnsAbbrevName = null;
    private String loadAnsAnswerAuthor = null;
    private String loadAnsSyncAbbrevAbbrevNodeKey = null;
    private String loadAnsAbbrevNodeKey = null;
    private String loadAnsAnswerContent = null;

    private Map<String, Object> loadAnsAddMap = null;
    private final Object loadAnsWholeMethodLatchGuard = new Object();
    /**
     * Lock object used around the safety listener for load answers, kept separate from the
     * whole-method latch guard.
     */
    private final Object loadAnsSafetyListenerGuard = new Object();
    private CountDownLatch loadAnsWholeMethodLatch = null;
    private CountDownLatch loadAnsAnswerAuthorListenerLatch = null;
    private CountDownLatch loadAnsAnswerContentListenerLatch = null;
    private CountDownLatch loadAnsAnswerCheckLatch = null;

    private CountDownLatch loadAnsContainsSignsLatch = null;

    /**
     * Set once the content listener has delivered a value. It is not volatile, so reads from
     * another thread need the matching lock.
     */
    private boolean loadAnsAnswerContentListenerFired = false;

    private boolean loadAnsIsNewStyle = false;
    private boolean loadAnsOnlyNewStyle = false;

    /**
     * Read and written under loadAnsListenersTimeoutGuard.
     */
    private ListenerTimeoutFlag loadAnsListenersTimeout = null;
    private final Object loadAnsListenersTimeoutGuard = new Object();
    //----------------------------------------------------------------------------------------------



    //LOAD ABBREVIATIONS
    //variables for loading abbreviations
    private volatile boolean loadAbbRepeatAbbrevChoose = false;
    /**
     * Volatile for the same reason as the loadAns repeat flags: they are polled across threads
     * without a lock.
     */
    private volatile boolean loadAbbRepeatExcludeOwn = false;
    /**
     * Plain int. Keep its updates on one thread.
     */
    private int loadAbbRepeatCounter = 0;

    private String loadAbbAbbrevName = null;
    private String loadAbbAbbrevNodeKey = null;

    /**
     * Package-private rather than private, so code elsewhere in this package can synchronize on
     * the same monitor.
     */
    final Object loadAbbSafetyListenerGuard = new Object();
    private boolean loadAbbIsNewStyle = false;
    private boolean loadAbbOnlyNewStyle = false;

    /**
     * Package-private lock object for loadAbbWholeMethodLatch.
     */
    final Object loadAbbWholeMethodLatchGuard = new Object();
    private CountDownLatch loadAbbWholeMethodLatch = null;
    private CountDownLatch loadAbbAbbrevCheckLatch = null;

    private CountDownLatch loadAbbContainsSignsLatch = null;
    //----------------------------------------------------------------------------------------------



    //REMOVE OWN ABBREV
    //variables for removing the own abbreviation
    private ValueEventListener remOverAbbrevNameListener = null;
    /**
     * The remOver listeners, timeout threads, latches and result strings line up one to one by
     * name.
     */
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

    /**
     * Plain booleans with no guard. Set them before registering any listener that reads them.
     */
    private boolean remOverAbbrevSynchro = false;
    private boolean remOverIsRemovedAbbrevNewStyle = false;
    private boolean remOverOnlyNewStyle = false;

    private String remOverAbbrevName = null;
    private String remOverRefusalsNum = null;
    private String remOverAnswerAuthor = null;
    /**
     * Indices and last keys are held as strings, so parse them before doing any index arithmetic.
     */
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
    private CountDownLatch remOverAnswerAuthorListenerLatch = null;
    private CountDownLatch remOverRefusalsNumberListenerLatch = null;
    private CountDownLatch remOverAbbrevKeyNodeListenerLatch = null;

    /**
     * A separate latch, distinct from the per-listener latches.
     */
    private CountDownLatch remOverContainsSignsLatch = null;
    //----------------------------------------------------------------------------------------------



    //ADD NEW ABBREVIATION
    //variables for adding a new abbreviation
    private Map<String, Object> newAbbrevAddMap = null;

    /**
     * The newAbbrev listeners, timeout threads and latches are paired by name. Keep all three in
     * step.
     */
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
    /**
     * Starts null. Waiters must check for null, and a new latch must be made per add, because a
     * CountDownLatch cannot be reset.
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
    /**
     * -1 is the unset value, before the presence check has produced a result.
     */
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
    /**
     * Read and written under newAbbrevListenersTimeoutGuard.
     */
    private ListenerTimeoutFlag newAbbrevListenersTimeout = null;
    private final Object newAbbrevListenersTimeoutGuard = new Object();
    /**
     * Guards the fields the listeners fill in. Each listener writes under this lock and counts
     * down its latch only after the lock is released.
     */
    private final Object newAbbrevListenersGuard = new Object();
    private final Object newAbbrevWholeMethodLatchGuard = new Object();
    //----------------------------------------------------------------------------------------------



    //LOAD ANSWERS NOTIFICATION
    //variables for loading new answers
    private ValueEventListener loadNewAnsNotifyNodeListener = null;
    /**
     * The loadNewAns listener, timeout-thread and latch sets correspond one to one by name.
     */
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

    /**
     * Not volatile. Read it across threads only while holding the same lock as the writer.
     */
    private boolean loadNewAnsAnswerContentListenerFired = false;

    /**
     * Read and written under loadNewAnsListenersTimeoutGuard.
     */
    private ListenerTimeoutFlag loadNewAnsListenersTimeout = null;
    private final Object loadNewAnsListenersTimeoutGuard = new Object();
    private final Object loadNewAnsWholeMethodLatchGuard = new Object();

	/**
	 * Final so that it can serve as a monitor; reassigning a guard object would let two threads
	 * lock different objects and lose mutual exclusion.
	 */
	private final Object loadNewAnsListenersGuard = new Object();

    /**
     * Reset to -1 before each SetBusyFlag call.
     */
	/**
	 * Starts at -1 rather than 0 so that a result that has not been set yet can be told apart from
	 * any value a transaction outcome might store.
	 */
	private int addExplBusyFlagTransactionResult = -1;
	
	private boolean addExplShouldTurnOff = false;
	
	private ValueEventListener addExplRefCountListener = null;
	private ValueEventListener addExplRefCountLastListener = null;
	private ValueEventListener addExplRefTotListener = null;
	private ValueEventListener addExplRefTotLastListener = null;
	private ValueEventListener addExplQueryAuthorListener = null;
	private ValueEventListener addExplAnswerAuthorListener = null;
	private ValueEventListener addExplRefNumListener = null;
	private ValueEventListener addExplAbbrevKeyMapListener = null;

	private ListenerTimeoutThread addExplRefCountListenerTimeoutThread = null;
	private ListenerTimeoutThread addExplRefCountLastListenerTimeoutThread = null;
	private ListenerTimeoutThread addExplRefTotListenerTimeoutThread = null;
	private ListenerTimeoutThread addExplRefTotLastListenerTimeoutThread = null;
	private ListenerTimeoutThread addExplQueryAuthorListenerTimeoutThread = null;
	private ListenerTimeoutThread addExplAnswerAuthorListenerTimeoutThread = null;
	private ListenerTimeoutThread addExplRefNumListenerTimeoutThread = null;
	private ListenerTimeoutThread addExplAbbrevKeyMapListenerTimeoutThread = null;

	private String addExplRefNum = null;
	private String addExplQueryAuthor = null;
	private String addExplRefCountIndex = null;
	private String addExplRefCountLastIndex = null;
	private String addExplRefCountLastName = null;
	private String addExplRefTotIndex = null;
	private String addExplRefTotLastIndex = null;
	private String addExplRefTotLastName = null;
	private String addExplAbbrevNodeKey = null;
	private String addExplAnswerAuthor = null;

	/**
	 * Null until an operation creates it, so code that reads it before the operation runs must
	 * allow for null; access goes through the matching WholeMethodLatchGuard.
	 */
	private CountDownLatch addExplWholeMethodLatch = null;

	/**
	 * One latch per listener, next to the latch for the whole method, so each single read can be
	 * awaited on its own while the whole method is awaited separately.
	 */
	private CountDownLatch addExplRefCountListenerLatch = null;
	private CountDownLatch addExplRefCountLastListenerLatch = null;
	private CountDownLatch addExplRefTotListenerLatch = null;
	private CountDownLatch addExplRefTotLastListenerLatch = null;
	private CountDownLatch addExplQueryAuthorListenerLatch = null;
	private CountDownLatch addExplAnswerAuthorListenerLatch = null;
	private CountDownLatch addExplRefNumListenerLatch = null;
	private CountDownLatch addExplAbbrevKeyMapListenerLatch = null;
	private CountDownLatch addExplContainsSignsLatch = null;

	/**
	 * Collects the values for one operation; it stays null until that operation builds it.
	 */
	private Map<String, Object> addExplAddMap = null;
	
	private boolean addExplIsIpixUser = false;
	private boolean addExplIsNewStyle = false;
	private boolean addExplOnlyNewStyle = false;
	
    /**
     * Shared by every timeout thread of one add. A set flag means at least one read timed out, and
     * the collected values are not used.
     */
	/**
	 * Shared by all listener timeout threads of this operation, so one flag records whether any of
	 * them ran out of time; access goes through addExplListenersTimeoutGuard.
	 */
	private ListenerTimeoutFlag addExplListenersTimeout = null;
	
	/**
	 * Each operation has three locks, one for its timeout flag, one for its listener fields and
	 * one for its whole-method latch, so holding one never blocks work that needs only another.
	 */
	private final Object addExplListenersTimeoutGuard = new Object();
	private final Object addExplListenersGuard = new Object();
	private final Object addExplWholeMethodLatchGuard = new Object();

	private int synCanAccBusyFlagTransactionResult = -1;

	private ValueEventListener synCanAccSyncCandTimestampsListener = null;
	private ValueEventListener synCanAccSyncCandidatesListener = null;
	private ValueEventListener synCanAccAbbrevKeyMapListener = null;

	private ListenerTimeoutThread synCanAccSyncCandTimestampsListenerTimeoutThread = null;
	private ListenerTimeoutThread synCanAccSyncCandidatesListenerTimeoutThread = null;
	private ListenerTimeoutThread synCanAccAbbrevKeyMapListenerTimeoutThread = null;

	private String synCanAccAbbrevInSyncCandidates = null;
	private String synCanAccAbbrevNodeKey = null;

	private Map<String, Object> synCanAccAddMap = null;
	
	private CountDownLatch synCanAccWholeMethodLatch = null;
	
	private CountDownLatch synCanAccSyncCandTimestampsListenerLatch = null;
	private CountDownLatch synCanAccAbbrevKeyMapListenerLatch = null;
	private CountDownLatch synCanAccSyncCandidatesListenerLatch = null;
	private CountDownLatch synCanAccContainsSignsLatch = null;
	
	private boolean synCanAccIsNewStyle = false;
	private boolean syncCandOnlyNewStyle = false;
	
	private ListenerTimeoutFlag synCanAccListenersTimeout = null;
	
	private final Object synCanAccListenersTimeoutGuard = new Object();
	private final Object synCanAccListenersGuard = new Object();
	private final Object synCanAccWholeMethodLatchGuard = new Object();
	
	private int synCanRejBusyFlagTransactionResult = -1;

	private ValueEventListener synCanRejRefCountListener = null;
	private ValueEventListener synCanRejRefTotCountListener = null;
	private ValueEventListener synCanRejSyncCandidatesTimestampsListener = null;
	private ValueEventListener synCanRejSyncCandidatesListener = null;
	private ValueEventListener synCanRejAbbrevKeyMapListener = null;
	private ValueEventListener synCanRejAnswerAuthorListener = null;
	private ValueEventListener synCanRejQueryAuthorListener = null;

	private ListenerTimeoutThread synCanRejRefCountListenerTimeoutThread = null;
	private ListenerTimeoutThread synCanRejRefTotCountListenerTimeoutThread = null;
	private ListenerTimeoutThread synCanRejSyncCandidatesTimestampsListenerTimeoutThread = null;
	private ListenerTimeoutThread synCanRejSyncCandidatesListenerTimeoutThread = null;
	private ListenerTimeoutThread synCanRejAbbrevKeyMapListenerTimeoutThread = null;
	private ListenerTimeoutThread synCanRejAnswerAuthorListenerTimeoutThread = null;
	private ListenerTimeoutThread synCanRejQueryAuthorListenerTimeoutThread = null;

	private String synCanRejQueryAuthor = null;
	private String synCanRejAnswerAuthor = null;
	private String synCanRejRefCountLastIndex = null;
	private String synCanRejRefTotCountLastIndex = null;
	private String synCanRejAbbrevNodeKey = null;
	private String synCanRejAbbrevInSyncCandidates = null;

	private CountDownLatch synCanRejWholeMethodLatch = null;
	
	private CountDownLatch synCanRejRefCountListenerLatch = null;
	private CountDownLatch synCanRejRefTotCountListenerLatch = null;
	private CountDownLatch synCanRejSyncCandidatesTimestampsListenerLatch = null;
	private CountDownLatch synCanRejSyncCandidatesListenerLatch = null;
	private CountDownLatch synCanRejAbbrevKeyMapListenerLatch = null;
	private CountDownLatch synCanRejAnswerAuthorListenerLatch = null;
	private CountDownLatch synCanRejQueryAuthorListenerLatch = null;
	private CountDownLatch synCanRejContainsSignsLatch = null;
	
	private Map<String, Object> synCanRejAddMap = null;
	
	private boolean synCanRejIsNewStyle = false;
	private boolean synCanRejOnlyNewStyle = false;
	
	private ListenerTimeoutFlag synCanRejListenersTimeout = null;
	
	private final Object synCanRejListenersTimeoutGuard = new Object();
	private final Object synCanRejListenersGuard = new Object();
	private final Object synCanRejWholeMethodLatchGuard = new Object();

	private ValueEventListener addAbbrExplRankingListener = null;
	
	private final Object addAbbrExplWholeMethodLatchGuard = new Object();
    // listener results and the map
	private final Object addAbbrExplListenersGuard = new Object();
    // TimeoutFlag
	private final Object addAbbrExplListenersTimeoutGuard = new Object();
	
	private CountDownLatch addAbbrExplWholeMethodLatch = null;
	private CountDownLatch addAbbrExplRankingListenerLatch = null;
	
	private String addAbbrExplRanking = null;
	
	private Map<String, Object> addAbbrExplAddMap = null;
	
	private ListenerTimeoutFlag addAbbrExplListenersTimeout = null;
	
	private ListenerTimeoutThread addAbbrExplRankingListenerTimeoutThread = null;
	
    // set when the service is to be turned off for the user
	private boolean addAbbrExplShouldTurnOff = false;
	
    // clearAdFreq entire method control variables, i.e. waiting for
    // the server to finish the operation before proceeding and not In parallel
	private CountDownLatch clAdFrWholeMethodLatch = null;
	private final Object clAdFrWholeMethodLatchGuard = new Object();
	
	private Map<String, Object> clAdFrAddMap = null;
	
    // removeNotifyFromUserNode entire method control variables, i.e. waiting for
    // the server to finish the operation before proceeding and not In parallel
	private CountDownLatch relBusyWholeMethodLatch = null;
	private final Object relBusyWholeMethodLatchGuard = new Object();
	
    // changeServiceAvailability entire method control variables, i.e. waiting for
    // the server to finish the operation before proceeding and not In parallel
	private CountDownLatch chanAvailWholeMethodLatch = null;
	private final Object chanAvailWholeMethodLatchGuard = new Object();
	
	/**
	 * Unlike the other latch and guard pairs, these two have package access and can be reached
	 * from other classes in this package.
	 */
	CountDownLatch contSignWholeMethodLatch = null;
	final Object contSignWholeMethodLatchGuard = new Object();
	
    // removeItemFromAbbrevsTimestamps entire method control variables, i.e. waiting for
    // the server to finish the operation before proceeding and not In parallel
	private CountDownLatch remAbbrWholeMethodLatch = null;
	private final Object remAbbrWholeMethodLatchGuard = new Object();
	
	private Map<String, Object> remAbbrAddMap = null;
	
	private CountDownLatch remAnsWholeMethodLatch = null;
	private final Object remAnsWholeMethodLatchGuard = new Object();
	
	private Map<String, Object> remAnsAddMap = null;
	
	private CountDownLatch remSynCanWholeMethodLatch = null;
	private final Object remSynCanWholeMethodLatchGuard = new Object();
	
	private Map<String, Object> remSynCanAddMap = null;
	
	private CountDownLatch getTimestampWholeMethodLatch = null;
	private final Object getTimestampWholeMethodLatchGuard = new Object();
	/**
	 * A lock separate from getTimestampWholeMethodLatchGuard, so the timestamp results can be
	 * guarded without holding the latch lock.
	 */
	private final Object getTimestampGuard = new Object();
	
	private String getTimestampReturnValue = null;
	private String getTimestampCurrentTimestamp = null;
	
	private boolean getTimestampConnectionProblem = false;
	private boolean getTimestampWriteSuccess = false;
	private boolean getTimestampReadSuccess = false;
	
	/**
	 * Starts at zero for each new helper; it counts connection retries for the timestamp
	 * operation.
	 */
	private int getTimestampConnectionRetryCounter = 0;
	
	private CountDownLatch getTimestampLatch = null;
	
    //on separate thread
	private CountDownLatch writeInWholeMethodLatch = null;
	
	private CountDownLatch writeInLatch = null;
	
	private final Object writeInWholeMethodLatchGuard = new Object();
	
	private String writeInReturnValue = null;
	private String writeInDatabaseError = null;
	
	private int writeInConnectionRetryCounter = 0;
	
	private boolean writeInConnectionProblem = false;
	private boolean writeInWriteSuccess = false;
	
	private CountDownLatch writeInExtWholeMethodLatch = null;
	
	private CountDownLatch writeInExtLatch = null;
	
	private final Object writeInExtWholeMethodLatchGuard = new Object();
	
	private String writeInExtReturnValue = null;
	
	private int writeInExtConnectionRetryCounter = 0;
	
	private boolean writeInExtConnectionProblem = false;
	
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
	
    // checkSyncDB entire method control variables, i.e. waiting for
    // the server to finish the operation before proceeding and not In parallel
	private CountDownLatch chSynDBWholeMethodLatch = null;
	private final Object chSynDBWholeMethodLatchGuard = new Object();

	/**
	 * Public and null until it is set, so callers must check for null before they read it.
	 */
	public Map<String, String> newAnswerInfoPackage = null;

    /**
     * Not read by addNewExplanation, which takes the user kind from UnknownAbbrevsStorage instead.
     */
    /**
     * Read only for notification votes. Other votes read the flag held in UnknownAbbrevsStorage.
     */
	/**
	 * Package access with no modifier, separate from the private addExplIsIpixUser that the
	 * addExpl operation keeps for itself.
	 */
	boolean isIpixUser = false;

    //---------------------------------------------------------------------------------------------

    //Class used as a signaling flag for timeout of listener: once set, a listener receiving data
    //knows the timeout occurred
    private static class ListenerTimeoutFlag {
        /**
         * Not volatile and not locked inside this class. A value written on one thread is only
         * reliably visible to another if both synchronize on the same external guard object.
         */
        private boolean flag;

        public ListenerTimeoutFlag() {
            // A new flag always starts cleared, so a run begins with no timeout recorded.
            flag = false;
        }

        public boolean getFlag() {
            return this.flag;
        }

        public void setFlag(boolean tmp) {
            this.flag = tmp;
        }

    }
    //--------------------------------------------------------------------------------------------------------------------------


	
	public FirebaseDBHelper(SharedPreferences settings, String psln,
			CheckDBService ser) {
	}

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

    public FirebaseLocalDAO getFirebaseLocalDAO() {
        return firebaseLocalDAO;
    }

    public String getLanguageShortcut() {
        return languageShortcut;
    }

    public String getUserID() {
        return UserID;
    }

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

    /*------------------------------------------------------SYNC LOCAL DB WITH NEW ANSWERS METHOD--------------------------------------- START*/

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


    /**
     * Returns at once, because all work runs on a new thread. Each query result is handled on yet
     * another thread, so the local DAO is never touched on the listener callback thread.
     */
    public void syncLocalDBAbbrevs(final boolean forceSynchro){

        new Thread(new Runnable() {
            @Override
            public void run() {

                // The guard stays held while awaiting, so any other thread entering this block
                // also blocks until the static latch reaches zero.
                synchronized (constructWholeMethodLatchGuard){
                    if(constructWholeMethodLatch != null && constructWholeMethodLatch.getCount() > 0){
                        try {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Wait for a previous synchronisation to finish, then take the lock
                synchronized (synLocDBWholeMethodLatchGuard){
                    if(synLocDBWholeMethodLatch != null && synLocDBWholeMethodLatch.getCount() > 0){
                        try {
                            synLocDBWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    synLocDBWholeMethodLatch = new CountDownLatch(1);
                }

                synLocDBAbbrevListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        // The database client delivers the callback on its own thread, so the DAO
                        // writes and any follow-up query run elsewhere.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // turnedOff is set before the timeout flag is read. If the flag is
                                // already set, the timeout has won the race and this result is
                                // ignored entirely.
                                synchronized (synLocDBListenersTimeoutGuard){
                                    synLocDBAbbrevListenerTimeoutThread.turnedOff = true;
                                }

                                boolean listenerTimeout;
                                synchronized (synLocDBListenersTimeoutGuard){
                                    listenerTimeout = synLocDBListenersTimeout.getFlag();
                                }
                                // On timeout, nothing is stored and the listener latch is left to
                                // the timeout path.
                                if(!listenerTimeout){

                                    // Lock for adding abbrevs
                                    synchronized(synLocDBListenersLatchGuard){
                                        // Oldest and newest timestamps among the retrieved abbreviations
                                        String oldest, newest;
                                        oldest = "";
                                        newest = "";

                                        Map<String,Object> node;
                                        Map<String,Map<String,Object>> mapOfNodes = null;
                                        if(dataSnapshot != null && dataSnapshot.exists()){
                                            mapOfNodes = (Map<String,Map<String,Object>>) dataSnapshot.getValue();
                                            if(mapOfNodes != null){
                                                for(Map.Entry<String,Map<String,Object>> nodeEntry : mapOfNodes.entrySet()){
                                                    node = nodeEntry.getValue();
                                                    if(node.containsKey("Created") && node.containsKey("AbbrevName")){
                                                        String nodeKey = nodeEntry.getKey();
                                                        // Add abbreviation to local DB
                                                        synchronized(firebaseLocalDAOGuard){
                                                            firebaseLocalDAO.addNewAbbrev(String.valueOf(node.get("AbbrevName")),
                                                                    String.valueOf(node.get("Created")), nodeKey);
                                                        }
                                                        // Created values are compared numerically, so a
                                                        // non-numeric value throws NumberFormatException.
                                                        // For example, Created values of 100, 250 and 175
                                                        // give oldest "100" and newest "250".
                                                        if(oldest.equals("") || Long.valueOf(oldest) > Long.valueOf(String.valueOf(node.get("Created")))){
                                                            oldest = String.valueOf(node.get("Created"));
                                                        }
                                                        if(newest.equals("") || Long.valueOf(newest) < Long.valueOf(String.valueOf(node.get("Created")))){
                                                            newest = String.valueOf(node.get("Created"));
                                                        }
                                                    }
                                                }
                                                // The counter is kept as a decimal string. It grows
                                                // by every node returned, including nodes skipped
                                                // because they lack Created or AbbrevName.
                                                synLocDBAbbrevSyncCounter = String.valueOf(Integer.valueOf(synLocDBAbbrevSyncCounter) + mapOfNodes.size());
                                            }
                                        }

                                    /* Record checked time area
                                     * If the number of abbreviations retrieved is equal to or greater than the limit of searched abbreviations,
                                     * the checked area starts at the oldest retrieved timestamp.
                                     */
                                        if(!oldest.equals("") && !newest.equals("")){
                                            // limitToLast keeps the newest N matches. When N were
                                            // returned, older matches may still be unfetched, so
                                            // only the range from the oldest retrieved value up to
                                            // the upper bound counts as checked. For example, a
                                            // limit of 7, seven results whose oldest is 120, and
                                            // an upper bound of 500 record the range 120–500.
                                            if(mapOfNodes.size() >= synLocDBCurrentAbbrevsLimit){
                                                // Limit reached
                                                synchronized(firebaseLocalDAOGuard){
                                                    firebaseLocalDAO.saveAbbrevsCheckedArea(oldest, synLocDBNewestTimestamp);
                                                }
                                            } else {
                                                // Limit not reached
                                                if(!synLocDBOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")){
                                                    synchronized(firebaseLocalDAOGuard){
                                                        firebaseLocalDAO.saveAbbrevsCheckedArea(synLocDBOldestTimestamp, synLocDBNewestTimestamp);
                                                    }
                                                } else {
                                                    // The query had no lower bound, so the checked range
                                                    // starts at the oldest returned value.
                                                    synchronized(firebaseLocalDAOGuard){
                                                        firebaseLocalDAO.saveAbbrevsCheckedArea(oldest, synLocDBNewestTimestamp);
                                                    }
                                                }
                                            }
                                        } else {
                                            // No abbreviations retrieved
                                            if(!synLocDBOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")){
                                                synchronized(firebaseLocalDAOGuard){
                                                    firebaseLocalDAO.saveAbbrevsCheckedArea(synLocDBOldestTimestamp, synLocDBNewestTimestamp);
                                                }
                                            } else {
                                                // All the abbreviations on remote DB are checked
                                                synchronized(firebaseLocalDAOGuard){
                                                    // The query was open-ended downwards and returned
                                                    // nothing, so everything up to the upper bound
                                                    // counts as checked, starting from "0".
                                                    firebaseLocalDAO.saveAbbrevsCheckedArea("0", synLocDBNewestTimestamp);
                                                }
                                            }
                                        }
                                    }

                                    /* Synchronisation cycles:
                                     * A number of cycles is performed until the synchronisation has been completed
                                     * or the limit of synchronisation cycles is reached.
                                     */
                                    if(Integer.valueOf(synLocDBAbbrevSyncCounter) < 7 && synLocDBCycles < 4){
                                        // Check if there is still any abbreviation to be searched in remote Firebase DB
                                        synchronized(firebaseLocalDAOGuard){
                                            // The next query range is re-read from the DAO after
                                            // the checked range was saved above, so each cycle
                                            // asks for the newest range still unchecked.
                                            synLocDBOldestTimestamp = firebaseLocalDAO.getOldestTimestampOfNewestUncheckedArea("AbbrevsAreas");
                                            synLocDBNewestTimestamp = firebaseLocalDAO.getNewestTimestampOfNewestUncheckedArea("AbbrevsAreas");
                                        }
                                        // Control values
                                        if(synLocDBOldestTimestamp.equals("kfj&64H83)8&32#*,9*7") && !synLocDBNewestTimestamp.equals("kfj&64H83)8&32#*,9*7")){
                                            // The DAO marker in the lower bound alone means there
                                            // is no lower limit. "0" lets it go through
                                            // Long.valueOf into startAt.
                                            synLocDBOldestTimestamp = "0"; // default value for 0 timestamp
                                        }
                                        if(synLocDBOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")
                                                || synLocDBNewestTimestamp.equals("kfj&64H83)8&32#*,9*7")){
                                            // Without a usable upper bound no query can be built,
                                            // so the waiting thread is released.
                                            if(synLocDBAbbrevListenerLatch.getCount() > 0){
                                                synLocDBAbbrevListenerLatch.countDown();
                                            }
                                        } else if(synLocDBOldestTimestamp.equals("0") && synLocDBNewestTimestamp.equals("0")){
                                            // Sync finished
                                            if(synLocDBAbbrevListenerLatch.getCount() > 0){
                                                synLocDBAbbrevListenerLatch.countDown();
                                            }
                                        } else {

                                            // It is possible to launch a new query to the DB, now limiting to the remaining number of abbreviations
                                            int remainingAbbrevs = 7 - Integer.valueOf(synLocDBAbbrevSyncCounter);

                                            // Keep control of the number of iterations for this synchronisation
                                            synLocDBCycles += 1;

                                            // Listener timeout control
                                            synLocDBAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBListenersTimeout, synLocDBListenersTimeoutGuard, synLocDBAbbrevListenerLatch);

                                            // Run Abbreviations query
                                            DatabaseReference refAbbrevs;
                                            refAbbrevs = FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("AbbrevsTimestamps");
                                            Query queryAbbrevs = refAbbrevs.orderByChild("Created")
                                                    .startAt(Long.valueOf(synLocDBOldestTimestamp))
                                                    .endAt(Long.valueOf(synLocDBNewestTimestamp))
                                                    .limitToLast(synLocDBCurrentAbbrevsLimit = remainingAbbrevs);
                                            queryAbbrevs.addListenerForSingleValueEvent(synLocDBAbbrevListener);
                                            new Thread(synLocDBAbbrevListenerTimeoutThread).start();
                                        }
                                    } else {
                                        // The number of synchronised abbreviations or cycles has reached the limit
                                        if(synLocDBAbbrevListenerLatch.getCount() > 0){
                                            synLocDBAbbrevListenerLatch.countDown();
                                        }
                                    }
                                }
                            }
                        }).start();
                    }
                    // On cancellation the latch is still counted down, so the waiting sync thread
                    // does not block on this query.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Countdown for synLocDBAbbrevListenerLatch
                                synchronized(synLocDBListenersLatchGuard){
                                    // Counts down only if the latch is still above zero, because
                                    // the timeout or data path may already have released it.
                                    if(synLocDBAbbrevListenerLatch.getCount() > 0){
                                        synLocDBAbbrevListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }
                };

                /* This synchronisation cycle does not take place if more than three
                 * not seen abbreviations are already on the local DB.
                 * Also, the forceSynchro argument allows to set aside this control, thus forcing
                 * the synchronisation.
                 */
                boolean sync;
                // The sync is skipped when more than 3 not-seen abbreviations are stored locally,
                // unless forceSynchro is true.
                synchronized (firebaseLocalDAOGuard){
                    // forceSynchro on true always syncs with remote DB, regardless of the number of not seen
                    // abbrevs already stored
                    sync = (!forceSynchro && firebaseLocalDAO.countNotSeenAbbrevs() > 3) ? false : true;
                }
                
                boolean available;
                synchronized(UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                    // Only an availability value of exactly 1 permits syncing.
                    available = UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability == 1 ? true : false;
                }

                if(sync && available){
                    /* Synchronisation of the local DB along with some timestamp registers Firebase
                     * First, the newest timestamp and the oldest not checked timestamp are sought for
                     */
                    synLocDBCurrentTimestampLatch = new CountDownLatch(1);

                    // Get the current timestamp
                    getCurrentTimestampWithHttp(new GetCurrentTimestampCallback() {
                        @Override
                        public void onTimestampReceived(String newestRemoteTimestamp) {
                            synLocDBNewestTimestamp = newestRemoteTimestamp;
                            synLocDBCurrentTimestampLatch.countDown();
                        }
                    }, "Abbrevs");
                    try {
                        // Blocks until the callback stores the timestamp, because the queries
                        // below need it.
                        synLocDBCurrentTimestampLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    synchronized(firebaseLocalDAOGuard){
                        // The lower bound resumes from where the last checked range ended.
                        synLocDBOldestTimestamp = firebaseLocalDAO.getEndOfAbbrevsCheckedArea();
                    }

                    /* The abbreviations synchronisation takes place based on the oldest and newest
                     * timestamps that have been previously got.
                     */
                    synchronized(synLocDBListenersTimeoutGuard){
                        // A fresh flag per run, so a timeout from an earlier run cannot affect
                        // this one.
                        synLocDBListenersTimeout = new ListenerTimeoutFlag();
                    }
                    // The returned timestamp is compared with a separate marker string. Querying
                    // happens only when it differs.
                    if(!synLocDBNewestTimestamp.equals("qr$we8&83#7@8")){

                        // Latch for abbrevs listener
                        synLocDBAbbrevListenerLatch = new CountDownLatch(1);

                        // Control of iterations of synchronisation cycles
                        synLocDBAbbrevSyncCounter = "0";
                        synLocDBCycles = 1;

                        // When the lower bound is the DAO marker, the query below omits startAt
                        // and reads from the start of the range.
                        if(!synLocDBOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")){

                            // Listener timeout control
                            synLocDBAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBListenersTimeout, synLocDBListenersTimeoutGuard, synLocDBAbbrevListenerLatch);

                            // Run Abbreviations query
                            DatabaseReference refAbbrevs;
                            refAbbrevs = FirebaseDatabase.getInstance().getReference()
                                    .child(languageShortcut)
                                    .child("AbbrevsTimestamps");
                            Query queryAbbrevs = refAbbrevs.orderByChild("Created")
                                    .startAt(Long.valueOf(synLocDBOldestTimestamp))
                                    .endAt(Long.valueOf(synLocDBNewestTimestamp))
                                    .limitToLast(synLocDBCurrentAbbrevsLimit = 7);
                            queryAbbrevs.addListenerForSingleValueEvent(synLocDBAbbrevListener);
                            new Thread(synLocDBAbbrevListenerTimeoutThread).start();

                        } else {

                            // Listener timeout control
                            synLocDBAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBListenersTimeout, synLocDBListenersTimeoutGuard, synLocDBAbbrevListenerLatch);

                            // Run Abbreviations query
                            DatabaseReference refAbbrevs;
                            refAbbrevs = FirebaseDatabase.getInstance().getReference()
                                    .child(languageShortcut)
                                    .child("AbbrevsTimestamps");
                            Query queryAbbrevs = refAbbrevs.orderByChild("Created")
                                    .endAt(Long.valueOf(synLocDBNewestTimestamp))
                                    .limitToLast(synLocDBCurrentAbbrevsLimit = 7);
                            queryAbbrevs.addListenerForSingleValueEvent(synLocDBAbbrevListener);
                            new Thread(synLocDBAbbrevListenerTimeoutThread).start();

                        }
                        try {
                            // Waits until the data, cancel or timeout path counts the latch down,
                            // which ends the whole chain of queries.
                            synLocDBAbbrevListenerLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
                // Reached on every path through run(), which releases the next waiting sync.
                synLocDBWholeMethodLatch.countDown();
            }
        }).start();
    }

    /**
     * This runs on its own thread and returns at once. The worker blocks until the current
     * timestamp arrives and the listener chain releases synLocDBSyncCandAbbrevListenerLatch.
     */
    public void syncLocalDBSyncCand() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // wait until construction of the helper has finished
                synchronized (constructWholeMethodLatchGuard) {
                    // The await happens while holding the guard, so any other thread entering this
                    // block also blocks until construction ends.
                    if (constructWholeMethodLatch != null && constructWholeMethodLatch.getCount() > 0) {
                        try {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException i) {
                            i.printStackTrace();
                        }
                    }
                }

                synchronized (synLocDBSyncCandWholeMethodLatchGuard) {
                    // The await happens under the guard, so a later run queues behind the one in
                    // progress. The new latch is created before the guard is released, so exactly
                    // one run owns it.
                    if(synLocDBSyncCandWholeMethodLatch != null && synLocDBSyncCandWholeMethodLatch.getCount() > 0) {

                        try {
                            synLocDBSyncCandWholeMethodLatch.await();
                        } catch (InterruptedException i) {
                            i.printStackTrace();
                        }
                    }

                    synLocDBSyncCandWholeMethodLatch = new CountDownLatch(1);
                }

                // One listener object is reused for the first query and for every follow-up query
                // it issues itself.
                synLocDBSyncCandAbbrevListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The work moves off the callback thread because it takes locks and may
                        // block on DAO calls.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {


                                boolean timeoutFlag;

                                // turn off timeout checking
                                synchronized (synLocDBSyncCandListenersTimeoutGuard) {
                                    // Timeout checking is switched off before the flag is read, so
                                    // a result that arrives in time cannot also be treated as a
                                    // timeout.
                                    synLocDBSyncCandAbbrevListenerTimeoutThread.turnedOff = true;
                                }

                                synchronized (synLocDBSyncCandListenersTimeoutGuard) {
                                    timeoutFlag = synLocDBSyncCandListenersTimeout.getFlag();
                                }

                                // Once the timeout flag is set, this result is ignored entirely:
                                // nothing is stored and no follow-up query is made.
                                if(!timeoutFlag) {

                                    synchronized (synLocDBSyncCandListenersLatchGuard) {

                                        String tempNewestTSCreated = "", tempOldestTSCreated = "";
                                        Map<String, Map<String, Object>> abbrevsNatural = null;
                                        if (dataSnapshot != null && dataSnapshot.exists()) {
                                            // The query result maps child key to field map.
                                            // Children that lack Created or AbbrevName are
                                            // skipped, but they still count toward the counter.
                                            abbrevsNatural = (Map<String, Map<String, Object>>) dataSnapshot.getValue();

                                            if (abbrevsNatural != null) {
                                                for (Map.Entry<String, Map<String, Object>> entry : abbrevsNatural.entrySet()) {

                                                    Map<String, Object> singleTS = entry.getValue();
                                                    String tsNodeKey = entry.getKey();

                                                    if (singleTS.containsKey("Created") && singleTS.containsKey("AbbrevName")) {


                                                        synchronized (firebaseLocalDAOGuard) {
                                                            firebaseLocalDAO.addNewSyncCand(String.valueOf(singleTS.get("AbbrevName")), String.valueOf(singleTS.get("Created")), tsNodeKey);
                                                        }

                                                        // The comparison is numeric, not textual. For
                                                        // example, "9" against "10" picks 9 as the oldest,
                                                        // whereas string order would pick "10".
                                                        if (tempOldestTSCreated.equals("") ||  Long.valueOf(tempOldestTSCreated) > Long.valueOf(String.valueOf(singleTS.get("Created")))) {
                                                            tempOldestTSCreated = String.valueOf(singleTS.get("Created"));
                                                        }
                                                        if (tempNewestTSCreated.equals("") ||  Long.valueOf(tempNewestTSCreated) < Long.valueOf(String.valueOf(singleTS.get("Created")))) {
                                                            tempNewestTSCreated = String.valueOf(singleTS.get("Created"));
                                                        }
                                                    }
                                                }
                                                // The counter grows by every child returned,
                                                // including skipped ones. It is kept as a decimal
                                                // string.
                                                synLocDBSyncCandAbbrevSyncCounter = String.valueOf(Integer.valueOf(synLocDBSyncCandAbbrevSyncCounter) + abbrevsNatural.size());
                                            }

                                        }

                                        // save the checked area of sync candidates, depending on whether the listener
                                        // returned a full batch and on whether the oldest marker is valid

                                        if (!tempOldestTSCreated.equals("") && !tempNewestTSCreated.equals("")) {

                                            // When the query returned as many children as its
                                            // limit, older matches may still exist unseen. The
                                            // checked area therefore starts only at the oldest one
                                            // actually retrieved.
                                            if (abbrevsNatural.size() >= synLocDBSyncCandCurrentAbbrevsLimit) {

                                                // there are (probably) more unchecked TS older than tempOldestTSCreated
                                                synchronized (firebaseLocalDAOGuard) {
                                                    firebaseLocalDAO.saveSyncCandidatesCheckedArea(tempOldestTSCreated, synLocDBSyncCandNewestTimestamp);
                                                }

                                            } else {

                                                // The sentinel string means the stored oldest marker
                                                // is not valid.
                                                if (!synLocDBSyncCandOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")) {

                                                    // whole requested area was checked
                                                    synchronized (firebaseLocalDAOGuard) {
                                                        firebaseLocalDAO.saveSyncCandidatesCheckedArea(synLocDBSyncCandOldestTimestamp, synLocDBSyncCandNewestTimestamp);
                                                    }

                                                } else {

                                                    // no valid oldest marker; the area starts at the oldest retrieved TS
                                                    synchronized (firebaseLocalDAOGuard) {

                                                        firebaseLocalDAO.saveSyncCandidatesCheckedArea(tempOldestTSCreated, synLocDBSyncCandNewestTimestamp);
                                                    }
                                                }
                                            }

                                        } else {
                                            if (!synLocDBSyncCandOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")) {

                                                // save marker
                                                synchronized (firebaseLocalDAOGuard) {
                                                    firebaseLocalDAO.saveSyncCandidatesCheckedArea(synLocDBSyncCandOldestTimestamp, synLocDBSyncCandNewestTimestamp);
                                                }

                                            } else {

                                                // no valid oldest marker; "0" is used as the oldest one
                                                synchronized (firebaseLocalDAOGuard) {
                                                    firebaseLocalDAO.saveSyncCandidatesCheckedArea("0", synLocDBSyncCandNewestTimestamp);
                                                }

                                            }

                                        }
                                    }

                                    // This caps the whole run at 3 children in total, and cycles
                                    // is capped the same way. Cycles starts at 1, so at most 3
                                    // follow-up queries are made. For example, after 1 child the
                                    // next limit is 3 - 1 = 2.
                                    if (Integer.valueOf(synLocDBSyncCandAbbrevSyncCounter) < 3 && synLocDBSyncCandCycles < 4) {

                                        synchronized (firebaseLocalDAOGuard) {
                                            synLocDBSyncCandOldestTimestamp = firebaseLocalDAO.getOldestTimestampOfNewestUncheckedArea("SyncCandidatesAreas");
                                            synLocDBSyncCandNewestTimestamp = firebaseLocalDAO.getNewestTimestampOfNewestUncheckedArea("SyncCandidatesAreas");
                                        }

                                        // an invalid oldest marker with a valid newest one starts from "0"
                                        if (synLocDBSyncCandOldestTimestamp.equals("kfj&64H83)8&32#*,9*7") && !synLocDBSyncCandNewestTimestamp.equals("kfj&64H83)8&32#*,9*7")) {
                                            synLocDBSyncCandOldestTimestamp = "0";
                                        }

                                        if (!synLocDBSyncCandOldestTimestamp.equals("kfj&64H83)8&32#*,9*7") && !synLocDBSyncCandNewestTimestamp.equals("kfj&64H83)8&32#*,9*7")) {

                                            // When both bounds are "0" there is nothing to query,
                                            // so the waiting thread is released.
                                            if (synLocDBSyncCandOldestTimestamp.equals("0") && synLocDBSyncCandNewestTimestamp.equals("0")) {

                                                // The count is checked before counting down, so
                                                // repeated releases stay harmless.
                                                if (synLocDBSyncCandAbbrevListenerLatch.getCount() > 0) {
                                                    synLocDBSyncCandAbbrevListenerLatch.countDown();
                                                }

                                            } else {

                                                int limit = 3 - Integer.valueOf(synLocDBSyncCandAbbrevSyncCounter);
                                                synLocDBSyncCandCycles++;

                                                // A new timeout thread is created for each query,
                                                // but it shares the same flag and latch.
                                                synLocDBSyncCandAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBSyncCandListenersTimeout, synLocDBSyncCandListenersTimeoutGuard, synLocDBSyncCandAbbrevListenerLatch);

                                                // The limit is stored into the field inside the
                                                // call, so the full-batch check above compares
                                                // against this query's own limit.
                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncCandidatesTimestamps").orderByChild("Created").startAt(Long.valueOf(synLocDBSyncCandOldestTimestamp)).endAt(Long.valueOf(synLocDBSyncCandNewestTimestamp)).limitToLast(synLocDBSyncCandCurrentAbbrevsLimit = limit).addListenerForSingleValueEvent(synLocDBSyncCandAbbrevListener);

                                                new Thread(synLocDBSyncCandAbbrevListenerTimeoutThread).start();
                                            }

                                        } else {

                                            // no valid unchecked area; release the waiting thread
                                            if (synLocDBSyncCandAbbrevListenerLatch.getCount() > 0) {
                                                synLocDBSyncCandAbbrevListenerLatch.countDown();
                                            }
                                        }

                                    } else {

                                        // When the counter or cycle cap is reached, the chain
                                        // stops here and releases the waiter.
                                        if (synLocDBSyncCandAbbrevListenerLatch.getCount() > 0) {
                                            synLocDBSyncCandAbbrevListenerLatch.countDown();
                                        }
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The release is taken under the same guard as result processing,
                                // so it cannot interleave with an in-progress save.
                                synchronized (synLocDBSyncCandListenersLatchGuard) {
                                    if (synLocDBSyncCandAbbrevListenerLatch.getCount() > 0) {
                                        synLocDBSyncCandAbbrevListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }
                };

                boolean constraintsForSync;

                synchronized (firebaseLocalDAOGuard) {
                    // Syncing only starts when at most 2 candidates are stored locally.
                    if (firebaseLocalDAO.getSyncCandCount() <= 2) {
                        constraintsForSync = true;
                    } else {
                        constraintsForSync = false;
                    }
                }


                boolean serviceAndUserActive;

                // Only an availability value of exactly 1 allows the sync.
                synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                    if(UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability == 1) {
                        serviceAndUserActive = true;
                    } else {
                        serviceAndUserActive = false;
                    }
                }

                if (constraintsForSync && serviceAndUserActive) {

                    // The callback must count this latch down, otherwise the await below never
                    // returns.
                    synLocDBSyncCandCurrentTimestampLatch = new CountDownLatch(1);
                    getCurrentTimestampWithHttp(new GetCurrentTimestampCallback() {
                        @Override
                        public void onTimestampReceived(String timestamp) {
                            synLocDBSyncCandNewestTimestamp = timestamp;
                            synLocDBSyncCandCurrentTimestampLatch.countDown();
                        }
                    }, "SyncCand");
                    try {
                        synLocDBSyncCandCurrentTimestampLatch.await();
                    } catch (InterruptedException i) {
                        i.printStackTrace();
                    }

                    // get the end of the already checked sync cand area
                    synchronized (firebaseLocalDAOGuard) {
                        synLocDBSyncCandOldestTimestamp = firebaseLocalDAO.getEndOfSyncCandCheckedArea();
                    }

                    synchronized (synLocDBSyncCandListenersTimeoutGuard) {
                        synLocDBSyncCandListenersTimeout = new ListenerTimeoutFlag();
                    }

                    // This sentinel string means no current timestamp was obtained, so no query is
                    // made. The whole-method latch is still released at the end.
                    if (!synLocDBSyncCandNewestTimestamp.equals("qr$we8&83#7@8")) {

                        synLocDBSyncCandAbbrevListenerLatch = new CountDownLatch(1);

                        // The counter and cycles are reset for each run because the listener keeps
                        // adding to them across follow-up queries.
                        synLocDBSyncCandAbbrevSyncCounter = "0";
                        synLocDBSyncCandCycles = 1;

                        int limit = 3;

                        if (!synLocDBSyncCandOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")) {

                            synLocDBSyncCandAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBSyncCandListenersTimeout, synLocDBSyncCandListenersTimeoutGuard, synLocDBSyncCandAbbrevListenerLatch);

                            // -1 marks a failed parse. Parse failures are reported to
                            // FirebaseCrash, and the query is skipped.
                            long oldestTimestamp = -1, newestTimestamp = -1;

                            try {
                                oldestTimestamp = Long.valueOf(synLocDBSyncCandOldestTimestamp);
                            } catch (NumberFormatException nfe) {

                                if(synLocDBSyncCandOldestTimestamp != null) {
                                    FirebaseCrash.report(new Exception("FirebaseDBHelper - syncLocalDBSyncCand - problem z oldest: " + nfe.toString() + "; wartosc oldest: " + synLocDBSyncCandOldestTimestamp));
                                } else {
                                    FirebaseCrash.report(new Exception("FirebaseDBHelper - syncLocalDBSyncCand - oldestTimestamp jest nullem"));
                                }

                            }

                            try {
                                newestTimestamp = Long.valueOf(synLocDBSyncCandNewestTimestamp);
                            } catch (NumberFormatException nfe) {

                                if(synLocDBSyncCandNewestTimestamp != null) {
                                    FirebaseCrash.report(new Exception("FirebaseDBHelper - syncLocalDBSyncCand - problem z newest: " + nfe.toString() + "; wartosc newest: " + synLocDBSyncCandNewestTimestamp));
                                } else {
                                    FirebaseCrash.report(new Exception("FirebaseDBHelper - syncLocalDBSyncCand - newestTimestamp jest nullem"));
                                }
                            }

                            if (oldestTimestamp != -1 && newestTimestamp != -1) {

                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncCandidatesTimestamps").orderByChild("Created").startAt(oldestTimestamp).endAt(newestTimestamp).limitToLast(synLocDBSyncCandCurrentAbbrevsLimit = limit).addListenerForSingleValueEvent(synLocDBSyncCandAbbrevListener);
                                new Thread(synLocDBSyncCandAbbrevListenerTimeoutThread).start();

                            } else {
                                // to prevent hanging of the backing thread
                                synLocDBSyncCandAbbrevListenerLatch.countDown();
                            }

                        } else {

                            synLocDBSyncCandAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBSyncCandListenersTimeout, synLocDBSyncCandListenersTimeoutGuard, synLocDBSyncCandAbbrevListenerLatch);
                            // With no valid oldest marker, the query has no lower bound and takes
                            // the newest entries up to the current timestamp.
                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncCandidatesTimestamps").orderByChild("Created").endAt(Long.valueOf(synLocDBSyncCandNewestTimestamp)).limitToLast(synLocDBSyncCandCurrentAbbrevsLimit = limit).addListenerForSingleValueEvent(synLocDBSyncCandAbbrevListener);
                            new Thread(synLocDBSyncCandAbbrevListenerTimeoutThread).start();
                        }

                        try {
                            // This returns after a listener result, a cancellation, a skip path,
                            // or any other party that counts this latch down.
                            synLocDBSyncCandAbbrevListenerLatch.await();
                        } catch (InterruptedException i) {
                            i.printStackTrace();
                        }

                    }

                }

                // This must run on every path, or every later run blocks forever at the
                // whole-method latch.
                synLocDBSyncCandWholeMethodLatch.countDown();

            }

        }).start();

    }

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

    /**
     * Returns at once. All work runs on a background thread, and the result reaches the
     * "BaseBrowserActivity" observer through onNewExplanationAdded. Calls are serialized by
     * addExplWholeMethodLatch, because every add shares the addExpl* fields of this instance.
     */
    public void addNewExplanation(final String abbrNam, final String ansCont) {

        // A background thread is used because the method blocks on latches. Blocking the calling
        // thread would freeze it if this is the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Holding the static guard while awaiting makes concurrent adds queue on the guard
                // as well as on the latch.
                synchronized (constructWholeMethodLatchGuard) {
                    if( constructWholeMethodLatch != null && constructWholeMethodLatch.getCount()>0){
                        try {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                synchronized (addExplWholeMethodLatchGuard){

                    // Waits for the previous add to finish. Every exit path counts this latch down
                    // once, after the busy flag is released or after setting it fails.
                    if(addExplWholeMethodLatch != null && addExplWholeMethodLatch.getCount()>0){
                        try {
                            addExplWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // A fresh latch per add. The await above and this assignment share one
                    // synchronized block, so a second caller cannot slip in between them.
                    addExplWholeMethodLatch = new CountDownLatch(1);
                }


                synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard){
                    // isIpixUser is read as a flag equal to 1. Any other value is treated as a
                    // regular user.
                    addExplIsIpixUser = UnknownAbbrevsStorage.getInstance().isIpixUser == 1;
                }
                synchronized (OnlyNewStyleGuard){
                    // Snapshot of onlyNewStyle, so one add uses a single consistent value even if
                    // the field changes meanwhile.
                    addExplOnlyNewStyle = onlyNewStyle;
                }

                // containsSigns reports through a callback. The latch turns that callback into a
                // blocking wait, so addExplIsNewStyle is set before any branch below reads it.
                addExplContainsSignsLatch = new CountDownLatch(1);
                containsSigns(abbrNam, new ContainsSignsCallback() {
                    @Override
                    public void onComplete(boolean containsSigns) {
                        addExplIsNewStyle = containsSigns;
                        addExplContainsSignsLatch.countDown();
                    }
                });

                try {
                    addExplContainsSignsLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Reset on every add, because this field keeps its value from the previous call.
                addExplShouldTurnOff = false;

                // Computed once and made final, so the inner listener threads can read it.
                final boolean addExplIsAnswerFormCorrect = ContentUtils.isAnswerFormAcceptable(ansCont, abbrNam);

                if (!addExplIsAnswerFormCorrect){
                    int numOfWrongFormatAnswers;
                    synchronized (prefsGuard){
                        numOfWrongFormatAnswers = prefs.getInt("wr_answ_count", 0);
                    }

                    // The stored count is checked before it is incremented. With counts 0 to 3 the
                    // count grows to 4. Only a later bad answer, read as 4, sets
                    // addExplShouldTurnOff. So the fifth badly formed answer turns the service
                    // off, and the count stops growing after that.
                    if (numOfWrongFormatAnswers>3){
                        addExplShouldTurnOff = true;
                    }
                    else{
                        numOfWrongFormatAnswers++;

                        SharedPreferences.Editor editor;
                        synchronized (prefsGuard){
                            editor = prefs.edit();
                        }
                        editor.putInt("wr_answ_count",numOfWrongFormatAnswers);
                        editor.apply();
                    }
                }

                ///////////////////////////////////////
                //Request addExplRefCount Listener init
                ///////////////////////////////////////

                addExplRefCountListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        // Each callback hands its work to a new thread. This keeps blocking and
                        // locking off the thread that delivers database callbacks.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // Every listener writes its result fields under
                                // addExplListenersGuard. The final checks read the same fields.
                                synchronized (addExplListenersGuard){
                                    if (dataSnapshot != null){
                                        if (dataSnapshot.exists()){
                                            HashMap value = null;
                                            int mapOrList = -1;
                                            try {
                                                // getValue returns a Map for keyed children and a
                                                // List when the keys are small consecutive integers.
                                                // A ClassCastException is used to find out which
                                                // shape arrived.
                                                value = (HashMap) dataSnapshot.getValue();
                                                mapOrList = 0;
                                            }
                                            catch (ClassCastException ee){
                                                try {
                                                    ArrayList value2 = (ArrayList) dataSnapshot.getValue();
                                                    mapOrList = 1;
                                                }
                                                catch (ClassCastException ee2){
                                                    // Neither a map nor a list, so the snapshot is a
                                                    // single value, and its own key is used below.
                                                    mapOrList = -1;
                                                }
                                            }
                                            switch (mapOrList){
                                                case 0:
                                                    if(value!=null){
                                                        if(!value.isEmpty()){
                                                            // If several children match, the last one iterated
                                                            // wins, and HashMap gives no iteration order.
                                                            for(Object o : ((HashMap<String,String>)value).entrySet()){
                                                                Map.Entry<String, String> entry = (Map.Entry<String, String>)o;
                                                                addExplRefCountIndex = entry.getKey();
                                                            }
                                                        }
                                                        else{
                                                            // Not-found marker. The final checks treat it
                                                            // differently from the cancelled marker.
                                                            addExplRefCountIndex = "efha7^K#cjD$S*6";
                                                        }
                                                    }
                                                    else{
                                                        addExplRefCountIndex = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                case 1:
                                                    List<String> value2 = ( List<String>) dataSnapshot.getValue();
                                                    if(value2!=null){
                                                        // List-shaped data: only sizes 1 and 2 are mapped,
                                                        // to indexes "0" and "1". Any other size leaves the
                                                        // field unchanged, which may still be null from the
                                                        // reset in the RefNum listener.
                                                        if(value2.size()==1){
                                                            addExplRefCountIndex = "0";
                                                        }
                                                        else if(value2.size()==2){
                                                            addExplRefCountIndex = "1";
                                                        }
                                                    }
                                                    else{
                                                        addExplRefCountIndex = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                default:
                                                    addExplRefCountIndex = dataSnapshot.getKey();
                                            }
                                        }
                                        else{
                                            addExplRefCountIndex = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else{
                                        addExplRefCountIndex = "efha7^K#cjD$S*6";
                                    }
                                }

                                // The check keeps a second countdown from the timeout thread or a
                                // repeated callback harmless.
                                if(addExplRefCountListenerLatch.getCount()>0){
                                    addExplRefCountListenerLatch.countDown();
                                }

                            }
                        }).start();

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (addExplListenersGuard){
                                    // Cancelled marker. If any checked field holds it, the final
                                    // check fails the whole add.
                                    addExplRefCountIndex = "qr$we8&83#7@8";
                                }

                                if(addExplRefCountListenerLatch.getCount()>0){
                                    addExplRefCountListenerLatch.countDown();
                                }

                            }
                        }).start();
                    }
                };


                ///////////////////////////////////////
                //Request addExplRefCountLast Listener init
                ///////////////////////////////////////

                addExplRefCountLastListener = new ValueEventListener() {
                    // Reads the last child by key under RefusalsCounter/<refNum>. Both its key and
                    // its value are kept, so the last entry can be moved into the slot of the
                    // removed one.
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (addExplListenersGuard) {
                                    if (dataSnapshot != null){
                                        if (dataSnapshot.exists()){
                                            HashMap value = null;
                                            int mapOrList = -1;
                                            try {
                                                value = (HashMap) dataSnapshot.getValue();
                                                mapOrList = 0;
                                            }
                                            catch (ClassCastException ee){
                                                try {
                                                    ArrayList value2 = (ArrayList) dataSnapshot.getValue();
                                                    mapOrList = 1;
                                                }
                                                catch (ClassCastException ee2){
                                                    mapOrList = -1;
                                                }
                                            }
                                            switch (mapOrList){
                                                case 0:
                                                    if(value!=null){
                                                        if(!value.isEmpty()){
                                                            // With limitToLast(1) there is at most one entry, so
                                                            // this loop sets index and name once.
                                                            for(Object o : ((HashMap<String,String>)value).entrySet()){
                                                                Map.Entry<String, String> entry = (Map.Entry<String, String>)o;
                                                                addExplRefCountLastIndex = entry.getKey();
                                                                addExplRefCountLastName = entry.getValue();
                                                            }
                                                        }
                                                        else{
                                                            addExplRefCountLastIndex = "efha7^K#cjD$S*6";
                                                            addExplRefCountLastName = "efha7^K#cjD$S*6";
                                                        }
                                                    }
                                                    else{
                                                        addExplRefCountLastIndex = "efha7^K#cjD$S*6";
                                                        addExplRefCountLastName = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                case 1:
                                                    List<String> value2 = ( List<String>) dataSnapshot.getValue();
                                                    if(value2!=null){
                                                        if(value2.size()==1){
                                                            addExplRefCountLastIndex = "0";
                                                            // For a list of size 1 the last element is at index
                                                            // 0, and for size 2 it is at index 1.
                                                            addExplRefCountLastName = value2.get(0);
                                                        }
                                                        else if(value2.size()==2){
                                                            addExplRefCountLastIndex = "1";
                                                            addExplRefCountLastName = value2.get(1);
                                                        }
                                                    }
                                                    else{
                                                        addExplRefCountLastIndex = "efha7^K#cjD$S*6";
                                                        addExplRefCountLastName = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                default:
                                                    addExplRefCountLastIndex = dataSnapshot.getKey();
                                                    // A plain single value is cast to String. The stored
                                                    // names are expected to be strings.
                                                    addExplRefCountLastName = (String) dataSnapshot.getValue();
                                            }
                                        }
                                        else{
                                            addExplRefCountLastIndex = "efha7^K#cjD$S*6";
                                            addExplRefCountLastName = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else{
                                        addExplRefCountLastIndex = "efha7^K#cjD$S*6";
                                        addExplRefCountLastName = "efha7^K#cjD$S*6";
                                    }
                                }

                                if(addExplRefCountLastListenerLatch.getCount()>0){
                                    addExplRefCountLastListenerLatch.countDown();
                                }

                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (addExplListenersGuard){
                                    addExplRefCountLastIndex = "qr$we8&83#7@8";
                                    addExplRefCountLastName = "qr$we8&83#7@8";
                                }

                                if(addExplRefCountLastListenerLatch.getCount()>0){
                                    addExplRefCountLastListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                ///////////////////////////////////////
                //Request addExplRefTot Listener init
                ///////////////////////////////////////

                addExplRefTotListener = new ValueEventListener() {
                    // Finds the key under RefusalsTotalCount whose value equals this refusal
                    // number.
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (addExplListenersGuard) {
                                    if (dataSnapshot != null){
                                        if (dataSnapshot.exists()){
                                            HashMap value = null;
                                            int mapOrList = -1;
                                            try {
                                                value = (HashMap) dataSnapshot.getValue();
                                                mapOrList = 0;
                                            }
                                            catch (ClassCastException ee){
                                                try {
                                                    ArrayList value2 = (ArrayList) dataSnapshot.getValue();
                                                    mapOrList = 1;
                                                }
                                                catch (ClassCastException ee2){
                                                    mapOrList = -1;
                                                }
                                            }
                                            switch (mapOrList){
                                                case 0:
                                                    if(value!=null){
                                                        if(!value.isEmpty()){
                                                            for(Object o : ((HashMap<String,String>)value).entrySet()){
                                                                Map.Entry<String, String> entry = (Map.Entry<String, String>)o;
                                                                addExplRefTotIndex = entry.getKey();
                                                            }
                                                        }
                                                        else{
                                                            addExplRefTotIndex = "efha7^K#cjD$S*6";
                                                        }
                                                    }
                                                    else{
                                                        addExplRefTotIndex = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                case 1:
                                                    List<String> value2 = ( List<String>) dataSnapshot.getValue();
                                                    if(value2!=null){
                                                        if(value2.size()==1){
                                                            addExplRefTotIndex = "0";
                                                        }
                                                        else if(value2.size()==2){
                                                            addExplRefTotIndex = "1";
                                                        }
                                                    }
                                                    else{
                                                        addExplRefTotIndex = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                default:
                                                    addExplRefTotIndex = dataSnapshot.getKey();
                                            }
                                        }
                                        else{
                                            addExplRefTotIndex = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else{
                                        addExplRefTotIndex = "efha7^K#cjD$S*6";
                                    }
                                }

                                if(addExplRefTotListenerLatch.getCount()>0){
                                    addExplRefTotListenerLatch.countDown();
                                }

                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (addExplListenersGuard){
                                    addExplRefTotIndex = "qr$we8&83#7@8";
                                }

                                if(addExplRefTotListenerLatch.getCount()>0){
                                    addExplRefTotListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                ///////////////////////////////////////
                //Request addExplRefTotLast Listener init
                ///////////////////////////////////////

                addExplRefTotLastListener = new ValueEventListener() {
                    // Reads the last child of RefusalsTotalCount, so that entry can be moved into
                    // the slot being freed.
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (addExplListenersGuard) {
                                    if (dataSnapshot != null){
                                        if (dataSnapshot.exists()){
                                            HashMap value = null;
                                            int mapOrList = -1;
                                            try {
                                                value = (HashMap) dataSnapshot.getValue();
                                                mapOrList = 0;
                                            }
                                            catch (ClassCastException ee){
                                                try {
                                                    ArrayList value2 = (ArrayList) dataSnapshot.getValue();
                                                    mapOrList = 1;
                                                }
                                                catch (ClassCastException ee2){
                                                    mapOrList = -1;
                                                }
                                            }
                                            switch (mapOrList){
                                                case 0:
                                                    if(value!=null){
                                                        if(!value.isEmpty()){
                                                            for(Object o : ((HashMap<String,String>)value).entrySet()){
                                                                Map.Entry<String, String> entry = (Map.Entry<String, String>)o;
                                                                addExplRefTotLastIndex = entry.getKey();
                                                                addExplRefTotLastName = entry.getValue();
                                                            }
                                                        }
                                                        else{
                                                            addExplRefTotLastIndex = "efha7^K#cjD$S*6";
                                                            addExplRefTotLastName = "efha7^K#cjD$S*6";
                                                        }
                                                    }
                                                    else{
                                                        addExplRefTotLastIndex = "efha7^K#cjD$S*6";
                                                        addExplRefTotLastName = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                case 1:
                                                    List<String> value2 = ( List<String>) dataSnapshot.getValue();
                                                    if(value2!=null){
                                                        if(value2.size()==1){
                                                            addExplRefTotLastIndex = "0";
                                                            addExplRefTotLastName = value2.get(0);
                                                        }
                                                        else if(value2.size()==2){
                                                            addExplRefTotLastIndex = "1";
                                                            addExplRefTotLastName = value2.get(1);
                                                        }
                                                    }
                                                    else{
                                                        addExplRefTotLastIndex = "efha7^K#cjD$S*6";
                                                        addExplRefTotLastName = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                default:
                                                    addExplRefTotLastIndex = dataSnapshot.getKey();
                                                    addExplRefTotLastName = (String) dataSnapshot.getValue();
                                            }
                                        }
                                        else{
                                            addExplRefTotLastIndex = "efha7^K#cjD$S*6";
                                            addExplRefTotLastName = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else{
                                        addExplRefTotLastIndex = "efha7^K#cjD$S*6";
                                        addExplRefTotLastName = "efha7^K#cjD$S*6";
                                    }
                                }

                                if(addExplRefTotLastListenerLatch.getCount()>0){
                                    addExplRefTotLastListenerLatch.countDown();
                                }

                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (addExplListenersGuard){
                                    addExplRefTotLastIndex = "qr$we8&83#7@8";
                                    addExplRefTotLastName = "qr$we8&83#7@8";
                                }

                                if(addExplRefTotLastListenerLatch.getCount()>0){
                                    addExplRefTotLastListenerLatch.countDown();
                                }

                            }
                        }).start();
                    }
                };

                ///////////////////////////////////////
                //Request addExplRefNum Listener init
                ///////////////////////////////////////

                addExplRefNumListener = new ValueEventListener() {
                    // Reads Abbrevs/<abbrNam>/RefusalsCount. This is used only in old-style mode,
                    // and it starts the four refusal reads that depend on its value.
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (addExplListenersTimeoutGuard){
                                    // Marks its own timeout thread as off. It locks the shared
                                    // timeout guard, while the AbbrevKeyMap listener locks the
                                    // thread's own guard.
                                    addExplRefNumListenerTimeoutThread.turnedOff = true;
                                }

                                synchronized (addExplListenersGuard){
                                    if (dataSnapshot != null){
                                        if (dataSnapshot.exists()){
                                            // The value is cast straight to String, so the node is
                                            // expected to hold a string.
                                            addExplRefNum = (String) dataSnapshot.getValue();

                                            boolean onTimeoutFlag;

                                            // The timeout guard is taken while
                                            // addExplListenersGuard is still held. Code that takes
                                            // these two locks in the reverse order can deadlock
                                            // with this block.
                                            synchronized (addExplListenersTimeoutGuard){
                                                onTimeoutFlag = addExplListenersTimeout.getFlag();
                                            }

                                            // After a timeout no further reads are started. The
                                            // dependent latches then stay null and the wait loop
                                            // skips them.
                                            if(!onTimeoutFlag){
                                                String addExplOtherIndex = null;
                                                String addExplOtherName = null;

                                                // The six refusal fields are set to null, so a field
                                                // no listener later fills fails the null check
                                                // instead of keeping a value from the previous add.
                                                addExplRefTotLastName = addExplOtherName;
                                                addExplRefTotLastIndex = addExplOtherIndex;
                                                addExplRefTotIndex = addExplOtherIndex;
                                                addExplRefCountLastName = addExplOtherName;
                                                addExplRefCountLastIndex = addExplOtherIndex;
                                                addExplRefCountIndex = addExplOtherIndex;

                                                ///////////////////////////////////////
                                                //Create RefCount Listener and TO init
                                                ///////////////////////////////////////

                                                addExplRefCountListenerLatch = new CountDownLatch(1);
                                                addExplRefCountListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout,
                                                        addExplListenersTimeoutGuard, addExplRefCountListenerLatch);

                                                // Finds the entry under RefusalsCounter/<refNum>
                                                // whose value is this abbreviation. Its key is the
                                                // slot that gets freed.
                                                FirebaseDatabase.getInstance().getReference()
                                                        .child(languageShortcut)
                                                        .child("RefusalsCounter")
                                                        .child(addExplRefNum)
                                                        .orderByValue()
                                                        .equalTo(abbrNam)
                                                        .addListenerForSingleValueEvent(addExplRefCountListener);

                                                (new Thread(addExplRefCountListenerTimeoutThread)).start();

                                                ///////////////////////////////////////
                                                //Create RefCountLast Listener and TO init
                                                ///////////////////////////////////////

                                                addExplRefCountLastListenerLatch = new CountDownLatch(1);
                                                addExplRefCountLastListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout,
                                                        addExplListenersTimeoutGuard, addExplRefCountLastListenerLatch);

                                                FirebaseDatabase.getInstance().getReference()
                                                        .child(languageShortcut)
                                                        .child("RefusalsCounter")
                                                        .child(addExplRefNum)
                                                        .orderByKey()
                                                        .limitToLast(1)
                                                        .addListenerForSingleValueEvent(addExplRefCountLastListener);

                                                (new Thread(addExplRefCountLastListenerTimeoutThread)).start();

                                                ///////////////////////////////////////
                                                //Create RefTot Listener and TO init
                                                ///////////////////////////////////////

                                                addExplRefTotListenerLatch = new CountDownLatch(1);
                                                addExplRefTotListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout,
                                                        addExplListenersTimeoutGuard, addExplRefTotListenerLatch);

                                                FirebaseDatabase.getInstance().getReference()
                                                        .child(languageShortcut)
                                                        .child("RefusalsTotalCount")
                                                        .orderByValue()
                                                        .equalTo(addExplRefNum)
                                                        .addListenerForSingleValueEvent(addExplRefTotListener);

                                                (new Thread(addExplRefTotListenerTimeoutThread)).start();

                                                ///////////////////////////////////////
                                                //Create RefTotLast Listener and TO init
                                                ///////////////////////////////////////

                                                addExplRefTotLastListenerLatch = new CountDownLatch(1);
                                                addExplRefTotLastListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout,
                                                        addExplListenersTimeoutGuard, addExplRefTotLastListenerLatch);

                                                FirebaseDatabase.getInstance().getReference()
                                                        .child(languageShortcut)
                                                        .child("RefusalsTotalCount")
                                                        .orderByKey()
                                                        .limitToLast(1)
                                                        .addListenerForSingleValueEvent(addExplRefTotLastListener);

                                                (new Thread(addExplRefTotLastListenerTimeoutThread)).start();
                                            }
                                        }
                                        else{
                                            // The node is missing, so none of the four refusal
                                            // reads is started. Their fields keep earlier values
                                            // and are not reset here.
                                            addExplRefNum = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else{
                                        addExplRefNum = "efha7^K#cjD$S*6";
                                    }
                                }

                                // Counted down only after the dependent latches are created. The
                                // wait loop sees them once it moves past this latch.
                                if(addExplRefNumListenerLatch.getCount()>0){
                                    addExplRefNumListenerLatch.countDown();
                                }

                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (addExplListenersGuard){
                                    addExplRefNum = "qr$we8&83#7@8";
                                }

                                if(addExplRefNumListenerLatch.getCount()>0){
                                    addExplRefNumListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                ///////////////////////////////////////
                //Request addExplAbbrevKeyMap Listener init
                ///////////////////////////////////////

                addExplAbbrevKeyMapListener = new ValueEventListener() {
                    // The first read of each add. It looks the abbreviation up in AbbrevKeyMap,
                    // and its result decides which reads follow.
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // Locks the timeout thread's own guard, not the shared one used by
                                // the other listeners.
                                synchronized (addExplAbbrevKeyMapListenerTimeoutThread.guard){
                                    addExplAbbrevKeyMapListenerTimeoutThread.turnedOff = true;
                                }

                                synchronized (addExplListenersGuard){
                                    if (dataSnapshot != null){
                                        if (dataSnapshot.exists()){
                                            HashMap value = null;
                                            int mapOrList = -1;
                                            try {
                                                value = (HashMap) dataSnapshot.getValue();
                                                mapOrList = 0;
                                            }
                                            catch (ClassCastException ee){
                                                try {
                                                    ArrayList value2 = (ArrayList) dataSnapshot.getValue();
                                                    mapOrList = 1;
                                                }
                                                catch (ClassCastException ee2){
                                                    mapOrList = -1;
                                                }
                                            }
                                            switch (mapOrList){
                                                case 0:
                                                    if(value!=null){
                                                        if(!value.isEmpty()){
                                                            for(Object o : ((HashMap<String,String>)value).entrySet()){
                                                                Map.Entry<String, String> entry = (Map.Entry<String, String>)o;
                                                                // The key of the matching AbbrevKeyMap entry is the
                                                                // node key under Abbrevs in new-style mode.
                                                                addExplAbbrevNodeKey = entry.getKey();
                                                            }
                                                        }
                                                        else{
                                                            addExplAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                        }
                                                    }
                                                    else{
                                                        addExplAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                case 1:
                                                    List<String> value2 = ( List<String>) dataSnapshot.getValue();
                                                    if(value2!=null){
                                                        if(value2.size()==1){
                                                            addExplAbbrevNodeKey = "0";
                                                        }
                                                        else if(value2.size()==2){
                                                            addExplAbbrevNodeKey = "1";
                                                        }
                                                    }
                                                    else{
                                                        addExplAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                default:
                                                    addExplAbbrevNodeKey = dataSnapshot.getKey();
                                            }
                                        }
                                        else{
                                            addExplAbbrevNodeKey = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else{
                                        addExplAbbrevNodeKey = "efha7^K#cjD$S*6";
                                    }
                                }

                                boolean onTimeoutFlag;

                                synchronized (addExplListenersTimeoutGuard){
                                    onTimeoutFlag = addExplListenersTimeout.getFlag();
                                }

                                // After a timeout nothing more is requested. The final check then
                                // goes to the timeout branch.
                                if(!onTimeoutFlag){

                                    ///////////////////////////////////////
                                    //Create QueryAuthor Listener and TO init
                                    ///////////////////////////////////////


                                    if(!addExplAbbrevNodeKey.equals("efha7^K#cjD$S*6") &&
                                            (addExplIsNewStyle || addExplOnlyNewStyle)){

                                        addExplQueryAuthorListenerLatch = new CountDownLatch(1);
                                        addExplQueryAuthorListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout,
                                                addExplListenersTimeoutGuard, addExplQueryAuthorListenerLatch);
                                        FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(addExplAbbrevNodeKey).child("QueryAuthor").addListenerForSingleValueEvent(addExplQueryAuthorListener);
                                        (new Thread(addExplQueryAuthorListenerTimeoutThread)).start();

                                        ///////////////////////////////////////
                                        //Create AnswerAuthor Listener and TO init
                                        ///////////////////////////////////////

                                        addExplAnswerAuthorListenerLatch = new CountDownLatch(1);
                                        addExplAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout,
                                                addExplListenersTimeoutGuard, addExplAnswerAuthorListenerLatch);
                                        FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(addExplAbbrevNodeKey).child("AnswerAuthor").addListenerForSingleValueEvent(addExplAnswerAuthorListener);
                                        (new Thread(addExplAnswerAuthorListenerTimeoutThread)).start();
                                    }

                                    // Old style: the abbreviation name itself is the child key
                                    // under Abbrevs, and RefusalsCount is read as well.
                                    if (!addExplIsNewStyle && !addExplOnlyNewStyle) {

                                        ///////////////////////////////////////
                                        //Create QueryAuthor Listener and TO init
                                        ///////////////////////////////////////

                                        addExplQueryAuthorListenerLatch = new CountDownLatch(1);
                                        addExplQueryAuthorListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout,
                                                addExplListenersTimeoutGuard, addExplQueryAuthorListenerLatch);
                                        FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(abbrNam).child("QueryAuthor").addListenerForSingleValueEvent(addExplQueryAuthorListener);
                                        (new Thread(addExplQueryAuthorListenerTimeoutThread)).start();

                                        ///////////////////////////////////////
                                        //Create AnswerAuthor Listener and TO init
                                        ///////////////////////////////////////

                                        addExplAnswerAuthorListenerLatch = new CountDownLatch(1);
                                        addExplAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout,
                                                addExplListenersTimeoutGuard, addExplAnswerAuthorListenerLatch);
                                        FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(abbrNam).child("AnswerAuthor").addListenerForSingleValueEvent(addExplAnswerAuthorListener);
                                        (new Thread(addExplAnswerAuthorListenerTimeoutThread)).start();

                                        ///////////////////////////////////////
                                        //Create RefNum Listener and TO init
                                        ///////////////////////////////////////
                                        addExplRefNumListenerLatch = new CountDownLatch(1);
                                        addExplRefNumListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout,
                                                addExplListenersTimeoutGuard, addExplRefNumListenerLatch);
                                        // The RefNum listener starts the four refusal reads, so
                                        // old style runs a three-level chain of reads.
                                        FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(abbrNam).child("RefusalsCount").addListenerForSingleValueEvent(addExplRefNumListener);
                                        (new Thread(addExplRefNumListenerTimeoutThread)).start();
                                    }
                                }

                                // Counted down last, after every follow-up latch has been
                                // assigned, so the wait loop can see them when it moves on.
                                if(addExplAbbrevKeyMapListenerLatch.getCount()>0){
                                    addExplAbbrevKeyMapListenerLatch.countDown();
                                }

                            }
                        }).start();

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (addExplListenersGuard){
                                    // Cancelled marker. No follow-up reads are started, so their
                                    // latches stay null.
                                    addExplAbbrevNodeKey = "qr$we8&83#7@8";
                                }

                                if(addExplAbbrevKeyMapListenerLatch.getCount()>0){
                                    addExplAbbrevKeyMapListenerLatch.countDown();
                                }

                            }
                        }).start();
                    }
                };

                ///////////////////////////////////////
                //Request addExplQueryAuthor Listener init
                ///////////////////////////////////////

                addExplQueryAuthorListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (addExplListenersGuard) {
                                    if (dataSnapshot != null){
                                        if (dataSnapshot.exists()){
                                            // QueryAuthor is read as the node's string value and
                                            // is later used as a user id in the Notify path.
                                            addExplQueryAuthor = (String) dataSnapshot.getValue();
                                        }
                                        else{
                                            addExplQueryAuthor = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else{
                                        addExplQueryAuthor = "efha7^K#cjD$S*6";
                                    }
                                }

                                if(addExplQueryAuthorListenerLatch.getCount()>0){
                                    addExplQueryAuthorListenerLatch.countDown();
                                }

                            }
                        }).start();

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (addExplListenersGuard) {
                                    addExplQueryAuthor = "qr$we8&83#7@8";
                                }

                                if(addExplQueryAuthorListenerLatch.getCount()>0){
                                    addExplQueryAuthorListenerLatch.countDown();
                                }
                                

                            }
                        }).start();
                    }
                };

                ///////////////////////////////////////
                //Request addExplAnswerAuthor Listener init
                ///////////////////////////////////////

                addExplAnswerAuthorListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (addExplListenersGuard) {
                                    if (dataSnapshot != null){
                                        if (dataSnapshot.exists()){
                                            // The key, not the value, is stored. Only whether the
                                            // node exists matters: the not-found marker means
                                            // there is no answer yet.
                                            addExplAnswerAuthor = dataSnapshot.getKey();
                                        }
                                        else{
                                            addExplAnswerAuthor = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else{
                                        addExplAnswerAuthor = "efha7^K#cjD$S*6";
                                    }
                                }

                                if(addExplAnswerAuthorListenerLatch.getCount()>0){
                                    addExplAnswerAuthorListenerLatch.countDown();
                                }

                            }
                        }).start();

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (addExplListenersGuard){
                                    addExplAnswerAuthor = "qr$we8&83#7@8";
                                }

                                if(addExplAnswerAuthorListenerLatch.getCount()>0){
                                    addExplAnswerAuthorListenerLatch.countDown();
                                }

                            }
                        }).start();
                    }
                };

                ///////////////////////////////////////
                //SetBusyFlag init
                ///////////////////////////////////////

                addExplBusyFlagTransactionResult = -1;

                synchronized (addExplListenersTimeoutGuard){
                    // A fresh flag per add, so a timeout in an earlier add cannot cancel this one.
                    addExplListenersTimeout = new ListenerTimeoutFlag();
                }

                // Every step after this takes place only once the busy flag is set. Every path
                // below releases it before counting down the whole-method latch.
                SetBusyFlag.execute(languageShortcut, UserID, new BusyFlagSetCallback() {
                    @Override
                    public void busyFlagSetSuccess() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // switch (0) always enters case 0. It only exists so that break
                                // can jump to the end of the block.
                                switch (0) {
                                    case 0:
                                        ///////////////////////////////////////
                                        //Initialize variables
                                        ///////////////////////////////////////

                                        synchronized (addExplListenersGuard) {
                                            // Cleared so values from the previous add cannot pass
                                            // the null checks. The author and refusal fields are
                                            // cleared elsewhere or not at all.
                                            addExplRefNum = null;
                                            addExplQueryAuthor = null;
                                            addExplAbbrevNodeKey = null;

                                            // Assigned while holding the listener guard, so the
                                            // listener thread cannot count down a latch it has not
                                            // yet seen assigned.
                                            addExplAbbrevKeyMapListenerLatch = new CountDownLatch(1);
                                            addExplAbbrevKeyMapListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout,
                                                    addExplListenersTimeoutGuard, addExplAbbrevKeyMapListenerLatch);
                                            /////////////////////////////////////////////////////////
                                            //AbbrevKeyMap Listener Attachment
                                            ////////////////////////////////////////////////////////
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevKeyMap").orderByValue().equalTo(abbrNam).addListenerForSingleValueEvent(addExplAbbrevKeyMapListener);

                                            (new Thread(addExplAbbrevKeyMapListenerTimeoutThread)).start();
                                        }

                                        // The order follows the dependency chain. Later latches
                                        // are null until an earlier listener creates them, and the
                                        // loop re-reads them on each pass.
                                        List<CountDownLatch> CountDownLatches = Arrays.asList(addExplAbbrevKeyMapListenerLatch, addExplQueryAuthorListenerLatch,
                                                addExplAnswerAuthorListenerLatch, addExplRefNumListenerLatch,
                                                addExplRefTotLastListenerLatch, addExplRefCountListenerLatch,
                                                addExplRefCountLastListenerLatch, addExplRefTotListenerLatch);

                                        // The list is rebuilt on each pass because later latches are created by earlier listeners
                                        for (int i = 0; i < CountDownLatches.size(); i++) {
                                            CountDownLatches = Arrays.asList(addExplAbbrevKeyMapListenerLatch, addExplQueryAuthorListenerLatch,
                                                    addExplAnswerAuthorListenerLatch, addExplRefNumListenerLatch,
                                                    addExplRefTotLastListenerLatch, addExplRefCountListenerLatch,
                                                    addExplRefCountLastListenerLatch, addExplRefTotListenerLatch);

                                            // A null latch is skipped for good because i only
                                            // moves forward. A read started after the loop passed
                                            // its position is not waited for.
                                            if (CountDownLatches.get(i) != null) {
                                                try {
                                                    CountDownLatches.get(i).await();
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                    // An interrupt stops the waiting, and the checks
                                                    // below run on whatever has arrived by then.
                                                    break;
                                                }
                                            }
                                        }

                                        boolean onTimeoutFlag;

                                        synchronized (addExplListenersTimeoutGuard){
                                            onTimeoutFlag = addExplListenersTimeout.getFlag();
                                        }

                                        if(!onTimeoutFlag) {

                                            boolean piecesOfDataAcquisitionOk = true;

                                            // AnswerAuthor decides first. Null or cancelled fails
                                            // the add. Any existing author means the abbreviation
                                            // already has an answer: the local entry is deleted
                                            // and nothing is written.
                                            if (addExplAnswerAuthor == null) {
                                                piecesOfDataAcquisitionOk = false;
                                            } else if (addExplAnswerAuthor.equals("qr$we8&83#7@8")) {
                                                piecesOfDataAcquisitionOk = false;
                                            } else if (!addExplAnswerAuthor.equals("efha7^K#cjD$S*6")) {
                                                piecesOfDataAcquisitionOk = false;

                                                synchronized (firebaseLocalDAOGuard){
                                                    firebaseLocalDAO.deleteAbbrev(abbrNam);
                                                }

                                            } else {
                                                List<String> valuesToCheckErrorsIn;

                                                // First pass: a cancelled marker or null in any
                                                // needed field fails the add. Old style needs the
                                                // refusal bookkeeping as well as the author data.
                                                if (!addExplIsNewStyle && !addExplOnlyNewStyle) {
                                                    String[] stockArr = new String[]{addExplRefNum, addExplQueryAuthor,
                                                            addExplRefCountIndex, addExplRefCountLastIndex, addExplRefCountLastName,
                                                            addExplRefTotIndex, addExplRefTotLastIndex, addExplRefTotLastName,
                                                            addExplAbbrevNodeKey, addExplAnswerAuthor};
                                                    valuesToCheckErrorsIn = Arrays.asList(stockArr);
                                                } else {
                                                    String[] stockArr = new String[]{addExplQueryAuthor, addExplAbbrevNodeKey, addExplAnswerAuthor};
                                                    valuesToCheckErrorsIn = Arrays.asList(stockArr);
                                                }

                                                for (int i = 0; i < valuesToCheckErrorsIn.size(); i++) {
                                                    if (valuesToCheckErrorsIn.get(i) == null) {
                                                        piecesOfDataAcquisitionOk = false;
                                                    } else if (valuesToCheckErrorsIn.get(i).equals("qr$we8&83#7@8")) {
                                                        piecesOfDataAcquisitionOk = false;
                                                    }
                                                }

                                                // Second pass: not-found fails the add too.
                                                // AnswerAuthor is left out because here it must be
                                                // the not-found marker, and old style leaves out
                                                // AbbrevNodeKey because it may be missing.
                                                if (!addExplIsNewStyle && !addExplOnlyNewStyle) {
                                                    String[] stockArr = new String[]{addExplRefNum, addExplQueryAuthor, addExplRefCountIndex, addExplRefCountLastIndex, addExplRefCountLastName, addExplRefTotIndex, addExplRefTotLastIndex, addExplRefTotLastName};
                                                    valuesToCheckErrorsIn = Arrays.asList(stockArr);
                                                } else {
                                                    String[] stockArr = new String[]{addExplQueryAuthor, addExplAbbrevNodeKey};
                                                    valuesToCheckErrorsIn = Arrays.asList(stockArr);
                                                }

                                                for (int i = 0; i < valuesToCheckErrorsIn.size(); i++) {
                                                    if (valuesToCheckErrorsIn.get(i) == null) {
                                                        piecesOfDataAcquisitionOk = false;
                                                    } else if (valuesToCheckErrorsIn.get(i).equals("efha7^K#cjD$S*6")) {
                                                        piecesOfDataAcquisitionOk = false;
                                                    }
                                                }
                                            }

                                            if (!piecesOfDataAcquisitionOk) {
                                                ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                    @Override
                                                    public void busyFlagReleaseFinished(boolean isSuccess) {

                                                        // The latch is counted down before the observer is
                                                        // told, so the next queued add may start before this
                                                        // observer call returns.
                                                        addExplWholeMethodLatch.countDown();
                                                        synchronized (observersGuard){
                                                            if (observers.containsKey("BaseBrowserActivity")){
                                                                observers.get("BaseBrowserActivity").onNewExplanationAdded(false);
                                                            }
                                                        }

                                                    }
                                                });
                                                // Leaves case 0. The busy flag is released only
                                                // inside the callback.
                                                break;
                                            }
                                            boolean shouldDoNothing = false;
                                            boolean addDataError = false;
                                            // Both separators are "/" and are joined into
                                            // multi-path update keys, for example "Abbrevs/" +
                                            // name + "/AnswerContent".
                                            final String abbrevKeyString = "/";
                                            final String usersString = "/";

                                            // Every change goes into one updateChildren-style map,
                                            // so all paths are written together or not at all.
                                            addExplAddMap = new HashMap<String, Object>();

                                            synchronized (addExplListenersGuard) {
                                                // A badly formed answer writes no content. It writes
                                                // only the busy-flag fields, plus the service
                                                // shut-off when the limit is reached.
                                                if (addExplIsAnswerFormCorrect) {

                                                    // These users write to the Sync* nodes, while other
                                                    // users write to Answers and AnswersTimestamps.
                                                    if (addExplIsIpixUser) {
                                                        if (!addExplIsNewStyle && !addExplOnlyNewStyle) {
                                                            String keyOfInterest = addExplAbbrevNodeKey;

                                                            if (!keyOfInterest.equals("efha7^K#cjD$S*6")) {
                                                                // A null value deletes the path in a multi-path
                                                                // update. An existing timestamp entry for this key
                                                                // is removed before the new ones are added.
                                                                addExplAddMap.put("AbbrevsTimestamps" + abbrevKeyString + keyOfInterest, null);
                                                                addExplAddMap.put("AnswersTimestamps" + abbrevKeyString + keyOfInterest, null);
                                                                addExplAddMap.put("SyncCandidatesTimestamps" + abbrevKeyString + keyOfInterest, null);
                                                            } else {
                                                                // push() creates a key locally, without a network
                                                                // round trip. It is used when the abbreviation has
                                                                // no AbbrevKeyMap entry yet.
                                                                keyOfInterest = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncAbbrevsTimestamps").push().getKey();
                                                            }

                                                            addExplAddMap.put("SyncAbbrevs" + abbrevKeyString + abbrNam, "0");
                                                            // A null or empty key would build a path that points
                                                            // at the parent node, so the whole write is dropped
                                                            // instead.
                                                            if (keyOfInterest == null) {
                                                                addDataError = true;
                                                            } else if (keyOfInterest.isEmpty()) {
                                                                addDataError = true;
                                                            } else {
                                                                addExplAddMap.put("SyncAbbrevsTimestamps" + abbrevKeyString + keyOfInterest + "/Created", ServerValue.TIMESTAMP);
                                                                addExplAddMap.put("SyncAbbrevsTimestamps" +abbrevKeyString + keyOfInterest + "/AbbrevName", abbrNam);
                                                                addExplAddMap.put("AbbrevKeyMap" +abbrevKeyString + keyOfInterest, abbrNam);
                                                            }
                                                        } else {
                                                            String keyOfInterest = addExplAbbrevNodeKey;
                                                            // New-style mode reuses the found node key as is. It
                                                            // passed the not-found check above, so it is an
                                                            // existing key.
                                                            addExplAddMap.put("SyncAbbrevsTimestamps" +abbrevKeyString + keyOfInterest + "/Created", ServerValue.TIMESTAMP);
                                                            addExplAddMap.put("SyncAbbrevsTimestamps" +abbrevKeyString + keyOfInterest + "/AbbrevName", abbrNam);
                                                            addExplAddMap.put("AbbrevsTimestamps" +abbrevKeyString + addExplAbbrevNodeKey, null);
                                                        }

                                                    } else {
                                                        if (!addExplIsNewStyle && !addExplOnlyNewStyle) {
                                                            String keyOfInterest = addExplAbbrevNodeKey;
                                                            if (!keyOfInterest.equals("efha7^K#cjD$S*6")) {
                                                                addExplAddMap.put("AbbrevsTimestamps" +abbrevKeyString + keyOfInterest, null);
                                                                addExplAddMap.put("SyncAbbrevsTimestamps" +abbrevKeyString + keyOfInterest, null);
                                                                addExplAddMap.put("SyncCandidatesTimestamps" +abbrevKeyString + keyOfInterest, null);
                                                            } else {
                                                                keyOfInterest = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncAbbrevsTimestamps").push().getKey();
                                                            }

                                                            addExplAddMap.put("Answers" +abbrevKeyString + abbrNam, "0");
                                                            if (keyOfInterest == null) {
                                                                addDataError = true;
                                                            } else if (keyOfInterest.isEmpty()) {
                                                                addDataError = true;
                                                            } else {
                                                                addExplAddMap.put("AnswersTimestamps" +abbrevKeyString + keyOfInterest + "/Created", ServerValue.TIMESTAMP);
                                                                addExplAddMap.put("AnswersTimestamps" +abbrevKeyString + keyOfInterest + "/AbbrevName", abbrNam);
                                                                addExplAddMap.put("AbbrevKeyMap" +abbrevKeyString + keyOfInterest, abbrNam);
                                                            }
                                                        } else {
                                                            String keyOfInterest = addExplAbbrevNodeKey;
                                                            addExplAddMap.put("AnswersTimestamps" +abbrevKeyString + keyOfInterest + "/Created", ServerValue.TIMESTAMP);
                                                            addExplAddMap.put("AnswersTimestamps" +abbrevKeyString + keyOfInterest + "/AbbrevName", abbrNam);
                                                            addExplAddMap.put("AbbrevsTimestamps" +abbrevKeyString + keyOfInterest, null);
                                                        }
                                                    }

                                                    if (!addExplIsNewStyle && !addExplOnlyNewStyle) {
                                                        addExplAddMap.put("Abbrevs" +abbrevKeyString + abbrNam + "/AnswerAuthor", UserID);
                                                        addExplAddMap.put("Abbrevs" +abbrevKeyString + abbrNam + "/AnswerContent", ansCont);
                                                        addExplAddMap.put("Abbrevs" +abbrevKeyString + abbrNam + "/VotesAgainst", "0");
                                                        addExplAddMap.put("Abbrevs" +abbrevKeyString + abbrNam + "/VotesFor", "0");

                                                        // Index "0" for the last counter entry means it is
                                                        // also the only entry, so the whole
                                                        // RefusalsCounter/<refNum> node is removed. The same
                                                        // rule is applied to RefusalsTotalCount below.
                                                        if (addExplRefCountLastIndex.equals("0")) {
                                                            addExplAddMap.put("RefusalsCounter" +abbrevKeyString + addExplRefNum, null);
                                                            if (addExplRefTotLastIndex.equals("0")) {
                                                                addExplAddMap.put("RefusalsTotalCount" +abbrevKeyString + addExplRefTotIndex, null);
                                                            } else {
                                                                // Removal by swap: the last entry's value is moved
                                                                // into the freed slot and the last slot is deleted.
                                                                // For example, with keys 0, 1, 2 and a match at 0,
                                                                // slot 0 takes the value of slot 2 and slot 2 is
                                                                // removed.
                                                                addExplAddMap.put("RefusalsTotalCount" +abbrevKeyString + addExplRefTotIndex, addExplRefTotLastName);
                                                                addExplAddMap.put("RefusalsTotalCount" +abbrevKeyString + addExplRefTotLastIndex, null);
                                                            }
                                                        } else {

                                                            // The same swap inside RefusalsCounter/<refNum>. If
                                                            // the match is itself the last entry, the delete on
                                                            // the following line takes effect for that key,
                                                            // because both entries use the same path.
                                                            addExplAddMap.put("RefusalsCounter" +abbrevKeyString + addExplRefNum + abbrevKeyString + addExplRefCountIndex, addExplRefCountLastName);
                                                            addExplAddMap.put("RefusalsCounter" +abbrevKeyString + addExplRefNum + abbrevKeyString + addExplRefCountLastIndex, null);
                                                        }

                                                        // The refusal count is cleared from the abbreviation
                                                        // once it has an answer.
                                                        addExplAddMap.put("Abbrevs" +abbrevKeyString + abbrNam + "/RefusalsCount", null);
                                                    } else {

                                                        addExplAddMap.put("Abbrevs" +abbrevKeyString + addExplAbbrevNodeKey + "/AnswerAuthor", UserID);
                                                        addExplAddMap.put("Abbrevs" +abbrevKeyString + addExplAbbrevNodeKey + "/AnswerContent", ansCont);
                                                        addExplAddMap.put("Abbrevs" +abbrevKeyString + addExplAbbrevNodeKey + "/VotesAgainst", "0");
                                                        addExplAddMap.put("Abbrevs" +abbrevKeyString + addExplAbbrevNodeKey + "/VotesFor", "0");
                                                    }

                                                    if (!addExplIsNewStyle && !addExplOnlyNewStyle) {
                                                        addExplAddMap.put("Users" + usersString + UserID + "/AnswerName" + abbrevKeyString + abbrNam, "0");
                                                    } else {
                                                        String otherKeyOfInterest = addExplAbbrevNodeKey;
                                                        if (otherKeyOfInterest == null) {
                                                            addDataError = true;
                                                        } else if (otherKeyOfInterest.isEmpty()) {
                                                            addDataError = true;
                                                        } else {
                                                            addExplAddMap.put("Users" + usersString + UserID + "/AnswerName" + abbrevKeyString + otherKeyOfInterest, abbrNam);
                                                        }
                                                    }
                                                    // Tells the author of the query that an answer has
                                                    // arrived, by writing the abbreviation into their
                                                    // Notify field.
                                                    addExplAddMap.put("Users" + usersString + addExplQueryAuthor + "/Notify", abbrNam);

                                                } else {
                                                    if (addExplShouldTurnOff) {
                                                        addExplAddMap.put("Users" + usersString + UserID + "/ServiceAvailable", "0");
                                                        addExplAddMap.put("Users" + usersString + UserID + "/AdFreq", "1");

                                                        SharedPreferences.Editor editor;
                                                        synchronized (prefsGuard){
                                                            editor = prefs.edit();
                                                        }
                                                        // The same editor is applied twice, once with the ad
                                                        // frequency and once with the availability value.
                                                        // Each apply commits what has been put so far.
                                                        editor.putInt("un_ab_ad_freq",1);
                                                        editor.apply();

                                                        // The in-memory availability is changed without
                                                        // holding userInfoGuard.
                                                        UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = 0;

                                                        editor.putInt("unknown_abbrevs_avail",0);
                                                        editor.apply();
                                                    }
                                                }

                                                // The busy-flag fields are always included. Even for
                                                // a bad answer under the limit the map is never
                                                // empty, so a write always happens.
                                                addExplAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                                                addExplAddMap.put("BusyFlag/WriterID", UserID);
                                            }

                                            if (addDataError){
                                                // One bad key drops the whole batch, so no partial
                                                // update is written.
                                                addExplAddMap = null;
                                            }

                                            if (addExplAddMap != null) {
                                                if (!addExplAddMap.isEmpty()) {
                                                    // The local abbreviation is deleted only after the
                                                    // write succeeds and the busy flag has been
                                                    // released.
                                                    writeInFirebaseDB(addExplAddMap, new WriteInFirebaseCallback() {
                                                        @Override
                                                        public void writeSuccess() {
                                                            ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                                @Override
                                                                public void busyFlagReleaseFinished(boolean isSuccess) {
                                                                    addExplWholeMethodLatch.countDown();
                                                                    synchronized (observersGuard){
                                                                        if (observers.containsKey("BaseBrowserActivity")){
                                                                            observers.get("BaseBrowserActivity").onNewExplanationAdded(true);
                                                                        }
                                                                    }
                                                                    synchronized (firebaseLocalDAOGuard){
                                                                        firebaseLocalDAO.deleteAbbrev(abbrNam);
                                                                    }
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void writeFail(String failRsn) {
                                                            ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                                @Override
                                                                public void busyFlagReleaseFinished(boolean isSuccess) {

                                                                    addExplWholeMethodLatch.countDown();
                                                                    synchronized (observersGuard){
                                                                        if (observers.containsKey("BaseBrowserActivity")){
                                                                            observers.get("BaseBrowserActivity").onNewExplanationAdded(false);
                                                                        }
                                                                    }

                                                                }
                                                            });
                                                        }
                                                    });
                                                } else {
                                                    shouldDoNothing = true;
                                                }
                                            } else {
                                                shouldDoNothing = true;
                                            }
                                            // Reached only when the map is null, after a key
                                            // error. Releasing here keeps the busy flag from
                                            // staying set.
                                            if (shouldDoNothing) {
                                                ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                    @Override
                                                    public void busyFlagReleaseFinished(boolean isSuccess) {

                                                        addExplWholeMethodLatch.countDown();
                                                        synchronized (observersGuard){
                                                            if(observers.containsKey("BaseBrowserActivity")){
                                                                observers.get("BaseBrowserActivity").onNewExplanationAdded(false);
                                                            }
                                                        }

                                                    }
                                                });
                                            }

                                            // The write's own callbacks release the busy flag, so
                                            // the release is not repeated here.
                                            break;

                                        }
                                        else{
                                            // Timeout path: no data is used, the busy flag is
                                            // released, and failure is reported.
                                            ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean isSuccess) {

                                                    addExplWholeMethodLatch.countDown();
                                                    synchronized (observersGuard){
                                                        if(observers.containsKey("BaseBrowserActivity")){
                                                            observers.get("BaseBrowserActivity").onNewExplanationAdded(false);
                                                        }
                                                    }

                                                }
                                            });
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                        }).start();

                    }

                    @Override
                    public void busyFlagSetFail() {
                        // The busy flag was never set, so there is nothing to release. The latch
                        // is still counted down so the next add is not blocked forever.
                        addExplWholeMethodLatch.countDown();
                        synchronized (observersGuard){
                            if(observers.containsKey("BaseBrowserActivity")){
                                observers.get("BaseBrowserActivity").onNewExplanationAdded(false);
                            }
                        }
                    }
                });
            }
        }).start();
    }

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
                                            firebaseLocalDAO.deleteSyncCand(loadAnsSyncAbbrevName);
                                        }
                                        loadAnsRepeatAnswerChoose = true;
                                        if (loadAnsRepeatExcludeOwn == true) {
                                            if (loadAnsSyncAbbrevAbbrevNodeKey != null &&
                                                    !loadAnsSyncAbbrevAbbrevNodeKey.equals("qr$we8&83#7@8") &&
                                                    !loadAnsSyncAbbrevAbbrevNodeKey.equals("efha7^K#cjD$S*6"))
                                            {
                                                removeItemFromSyncCandidatesTimestamps(loadAnsSyncAbbrevAbbrevNodeKey);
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

    /**
     * Records a vote for the current answer to an abbreviation. It takes the global busy flag,
     * loads the answer's counters and its authors through a chain of single-value reads, and then
     * writes one multi-path update. The update may raise votes, grant credits or ranking, or
     * accept the answer. Observers are notified with the outcome and the pending answer held in
     * UnknownAbbrevsStorage is cleared.
     */
    public void onVotedFor(String abbrevName,boolean isNotifyingNewAnswer,boolean voteFromNotification)
    {
        // All the work runs on a background thread because it blocks on latches. The method
        // returns right after starting it.
        final Thread onVotedForThread = new Thread(new Runnable() {
            @Override
            public void run() {
        // Any run of the construct method still in progress must finish first. This latch is
        // static, so the wait covers every instance.
        synchronized (constructWholeMethodLatchGuard)
        {
            if(constructWholeMethodLatch!=null)
            {
                if(constructWholeMethodLatch.getCount()>0)
                {
                    try {
                        constructWholeMethodLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Only one vote runs at a time per helper. A new call waits until the previous call counts
        // down voForWholeMethodLatch, then installs its own latch. The wait happens inside the
        // guard, so later callers queue behind it.
        synchronized (voForWholeMethodLatchGuard)
        {
            if(voForWholeMethodLatch!=null)
            {
                if(voForWholeMethodLatch.getCount()>0)
                {
                    try {
                        voForWholeMethodLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Every exit path below must count this latch down. Otherwise every later vote blocks
            // on the wait above.
            voForWholeMethodLatch = new CountDownLatch(1);
        }
        voForCreditsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Callbacks hand off to new threads. Each thread then takes voForListenersGuard,
                // which the thread that starts the chain holds while registering reads.
                Thread voForCreditsListenerOnDataChangeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (voForListenersGuard)
                        {
                            // A missing snapshot or a missing node becomes the not-found marker,
                            // not null. Null stays reserved for "never loaded".
                            if(dataSnapshot!=null)
                            {
                                if(dataSnapshot.exists())
                                {
                                    // The cast assumes the node holds a string. A numeric value in
                                    // the database would throw ClassCastException on this listener
                                    // thread.
                                    voForCreditsNum = (String) dataSnapshot.getValue();
                                }
                                else
                                {
                                    voForCreditsNum = "efha7^K#cjD$S*6";
                                }
                            }
                            else
                            {
                                voForCreditsNum = "efha7^K#cjD$S*6";
                            }
                            // The latch is counted down at most once. The timeout thread may
                            // already have released it.
                            if(voForCreditsListenerLatch.getCount()>0)
                            {
                                voForCreditsListenerLatch.countDown();
                            }
                        }
                    }
                });
                voForCreditsListenerOnDataChangeThread.start();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Thread voForCreditsListenerOnCancelledThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (voForListenersGuard)
                        {
                            // The cancelled marker is distinct from the not-found marker, and the
                            // final checks reject it for every field.
                            voForCreditsNum = "qr$we8&83#7@8";
                        }
                        if (voForCreditsListenerLatch.getCount() > 0) {
                            voForCreditsListenerLatch.countDown();
                        }
                    }
                });
                voForCreditsListenerOnCancelledThread.start();
            }
        };
        voForRankingListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Thread voForRankingListenerOnDataChangeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (voForListenersGuard)
                        {
                            if(dataSnapshot!=null)
                            {
                                if(dataSnapshot.exists())
                                {
                                    voForRankingNum = (String) dataSnapshot.getValue();
                                }
                                else
                                {
                                    voForRankingNum = "efha7^K#cjD$S*6";
                                }
                            }
                            else
                            {
                                voForRankingNum = "efha7^K#cjD$S*6";
                            }
                            if(voForRankingListenerLatch.getCount()>0)
                            {
                                voForRankingListenerLatch.countDown();
                            }
                        }
                    }
                });
                voForRankingListenerOnDataChangeThread.start();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Thread voForRankingListenerOnCancelledThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (voForListenersGuard)
                        {
                            voForRankingNum = "qr$we8&83#7@8";
                        }
                        if(voForRankingListenerLatch.getCount()>0)
                        {
                            voForRankingListenerLatch.countDown();
                        }
                    }
                });
                voForRankingListenerOnCancelledThread.start();
            }
        };
        voForVotesForListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Thread voForVotesForListenerOnDataChangeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (voForListenersGuard)
                        {
                            if(dataSnapshot!=null)
                            {
                                if(dataSnapshot.exists())
                                {
                                    voForVotesFor = (String) dataSnapshot.getValue();
                                }
                                else
                                {
                                    voForVotesFor = "efha7^K#cjD$S*6";
                                }
                            }
                            else
                            {
                                voForVotesFor = "efha7^K#cjD$S*6";
                            }
                            if(voForVotesForListenerLatch.getCount()>0)
                            {
                                voForVotesForListenerLatch.countDown();
                            }
                        }
                    }
                });
                voForVotesForListenerOnDataChangeThread.start();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Thread voForVotesForListenerOnCancelledThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (voForListenersGuard)
                        {
                            voForVotesFor = "qr$we8&83#7@8";
                        }
                        if(voForVotesForListenerLatch.getCount()>0)
                        {
                            voForVotesForListenerLatch.countDown();
                        }
                    }
                });
                voForVotesForListenerOnCancelledThread.start();
            }
        };
        voForVotesAgainstListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Thread voForVotesAgainstListenerOnDataChangeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (voForListenersGuard)
                        {
                            if(dataSnapshot!=null)
                            {
                                if(dataSnapshot.exists())
                                {
                                    voForVotesAgainst = (String) dataSnapshot.getValue();
                                }
                                else
                                {
                                    voForVotesAgainst = "efha7^K#cjD$S*6";
                                }
                            }
                            else
                            {
                                voForVotesAgainst = "efha7^K#cjD$S*6";
                            }
                            if(voForVotesAgainstListenerLatch.getCount()>0)
                            {
                                voForVotesAgainstListenerLatch.countDown();
                            }
                        }
                    }
                });
                voForVotesAgainstListenerOnDataChangeThread.start();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Thread voForVotesAgainstListenerOnCancelledThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (voForListenersGuard)
                        {
                            voForVotesAgainst = "qr$we8&83#7@8";
                        }
                        if(voForVotesAgainstListenerLatch.getCount()>0)
                        {
                            voForVotesAgainstListenerLatch.countDown();
                        }
                    }
                });
                voForVotesAgainstListenerOnCancelledThread.start();
            }
        };
        voForQueryAuthorListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Thread voForQueryAuthorListenerOnDataChangeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (voForListenersTimeoutGuard)
                        {
                            // Marks the timeout thread as done, so a late timeout does not set the
                            // shared flag after data has arrived.
                            voForQueryAuthorListenerTimeoutThread.turnedOff = true;
                        }
                        synchronized (voForListenersGuard)
                        {
                            if(dataSnapshot!=null)
                            {
                                if(dataSnapshot.exists())
                                {
                                    voForQueryAuthor = (String) dataSnapshot.getValue();
                                }
                                else
                                {
                                    voForQueryAuthor = "efha7^K#cjD$S*6";
                                }
                            }
                            else
                            {
                                voForQueryAuthor = "efha7^K#cjD$S*6";
                            }
                            boolean isTimedOut;
                            synchronized (voForListenersTimeoutGuard)
                            {
                                isTimedOut = voForListenersTimeout.getFlag();
                            }
                            // The next read starts only if no earlier read has timed out. A read
                            // started after a timeout would create a latch that the final check
                            // cannot rely on.
                            if(!isTimedOut)
                            {
                                if(!voForQueryAuthor.equals("efha7^K#cjD$S*6"))
                                {
                                    // The query author's AbbrevName tells an empty vote from a
                                    // real one during notification. It is read only when the
                                    // author exists.
                                    voForQueryAuthorAbbrevNameListenerLatch = new CountDownLatch(1);
                                    voForQueryAuthorAbbrevNameListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,voForListenersTimeoutGuard,voForQueryAuthorAbbrevNameListenerLatch);
                                    FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Users").child(voForQueryAuthor).child("AbbrevName").addListenerForSingleValueEvent(voForQueryAuthorAbbrevNameListener);
                                    Thread listenerTimeoutThread = new Thread(voForQueryAuthorAbbrevNameListenerTimeoutThread);
                                    listenerTimeoutThread.start();
                                }
                            }
                            // The latch is counted down only after any follow-up latch is created.
                            // The waiting loop re-reads the latches after each wait, so it then
                            // sees the new ones.
                            if(voForQueryAuthorListenerLatch.getCount()>0)
                            {
                                voForQueryAuthorListenerLatch.countDown();
                            }
                        }
                    }
                });
                voForQueryAuthorListenerOnDataChangeThread.start();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Thread voForQueryAuthorListenerOnCancelledThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (voForListenersGuard)
                        {
                            voForQueryAuthor = "qr$we8&83#7@8";
                        }
                        if(voForQueryAuthorListenerLatch.getCount()>0)
                        {
                            voForQueryAuthorListenerLatch.countDown();
                        }
                    }
                });
                voForQueryAuthorListenerOnCancelledThread.start();
            }
        };
        voForAnswerAuthorListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Thread voForAnswerAuthorListenerOnDataChangeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (voForListenersTimeoutGuard)
                        {
                            // The credits and ranking reads belong to the answer author, so they
                            // start only after that author is known.
                            voForAnswerAuthorListenerTimeoutThread.turnedOff = true;
                        }
                        synchronized (voForListenersGuard)
                        {
                            if(dataSnapshot!=null)
                            {
                                if(dataSnapshot.exists())
                                {
                                    voForAnswerAuthor = (String) dataSnapshot.getValue();
                                }
                                else
                                {
                                    voForAnswerAuthor = "efha7^K#cjD$S*6";
                                }
                            }
                            else
                            {
                                voForAnswerAuthor = "efha7^K#cjD$S*6";
                            }
                            boolean isTimedOut;
                        synchronized (voForListenersTimeoutGuard)
                        {
                            isTimedOut = voForListenersTimeout.getFlag();
                        }
                        if(!isTimedOut)
                        {
                            if(!voForAnswerAuthor.equals("efha7^K#cjD$S*6"))
                            {
                                // Both latches are created before their reads begin, so the
                                // waiting loop finds them set once this listener's own latch is
                                // released.
                                voForCreditsListenerLatch = new CountDownLatch(1);
                                voForCreditsListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,voForListenersTimeoutGuard,voForCreditsListenerLatch);
                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Users").child(voForAnswerAuthor).child("Credits").addListenerForSingleValueEvent(voForCreditsListener);
                                Thread listenerTimeoutThread = new Thread(voForCreditsListenerTimeoutThread);
                                listenerTimeoutThread.start();
                                voForRankingListenerLatch = new CountDownLatch(1);
                                voForRankingListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,voForListenersTimeoutGuard,voForRankingListenerLatch);
                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Users").child(voForAnswerAuthor).child("Ranking").addListenerForSingleValueEvent(voForRankingListener);
                                Thread listenerRankingTimeoutThread = new Thread(voForRankingListenerTimeoutThread);
                                listenerRankingTimeoutThread.start();
                            }
                        }
                            if(voForAnswerAuthorListenerLatch.getCount()>0)
                            {
                                voForAnswerAuthorListenerLatch.countDown();
                            }
                        }
                    }
                });
                voForAnswerAuthorListenerOnDataChangeThread.start();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Thread voForAnswerAuthorListenerOnCancelledThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (voForListenersGuard)
                        {
                            voForAnswerAuthor = "qr$we8&83#7@8";
                        }
                        if(voForAnswerAuthorListenerLatch.getCount()>0)
                        {
                            voForAnswerAuthorListenerLatch.countDown();
                        }
                    }
                });
                voForAnswerAuthorListenerOnCancelledThread.start();
            }
        };
        voForAnswersTimestampsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Thread voForAnswersTimestampsListenerOnDataChangeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (voForListenersTimeoutGuard)
                        {
                            voForAnswersTimestampsListenerTimeoutThread.turnedOff = true;
                        }
                        synchronized (voForListenersGuard)
                        {
                            if(dataSnapshot!=null)
                            {
                                if(dataSnapshot.exists())
                                {
                                    HashMap<String,String> convertedToHashMap = null;
                                    int castExceptionInt = -1;
                                    // The snapshot value may come back as a map or as a list
                                    try
                                    {
                                        // An unchecked cast. A map with non-string values is
                                        // accepted here, and only its keys are used.
                                        convertedToHashMap = (HashMap<String, String>) dataSnapshot.getValue();
                                        castExceptionInt = 0;
                                    }
                                    catch(ClassCastException e)
                                    {
                                        try
                                        {
                                            // This only tests for a list. The list is read again
                                            // in case 1.
                                            ArrayList<String> convertedToList = (ArrayList<String>) dataSnapshot.getValue();
                                            castExceptionInt = 1;
                                        }
                                        catch(ClassCastException ee)
                                        {
                                            castExceptionInt = -1;
                                        }
                                    }
                                    switch(castExceptionInt)
                                    {
                                        case 0:
                                            if(convertedToHashMap!=null)
                                            {
                                                if(!convertedToHashMap.isEmpty())
                                                {
                                                    // The query filters on one abbreviation name, so the
                                                    // map is expected to hold a single entry. If several
                                                    // match, the last one iterated wins.
                                                    for(Map.Entry<String,String> entry : convertedToHashMap.entrySet())
                                                    {
                                                        voForAbbrevNodeKey = entry.getKey();
                                                    }
                                                }
                                                else
                                                {
                                                    voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                }
                                            }
                                            else
                                            {
                                                voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                                            }
                                            break;
                                        case 1:
                                            List<String> convertedToSmthList = (List<String>) dataSnapshot.getValue();
                                            if(convertedToSmthList!=null)
                                            {
                                                // A snapshot read as a list means the keys were
                                                // small integers. Size 1 points at key "0" and size
                                                // 2 at key "1". Any other size leaves the key null,
                                                // which later rejects the vote.
                                                if(convertedToSmthList.size()==1)
                                                {
                                                    voForAbbrevNodeKey = "0";
                                                }
                                                else
                                                {
                                                    if(convertedToSmthList.size()==2)
                                                    {
                                                        voForAbbrevNodeKey = "1";
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                                            }
                                            break;
                                        // Neither a map nor a list was returned, so the snapshot's
                                        // own key is used.
                                        default:
                                            voForAbbrevNodeKey = dataSnapshot.getKey();
                                            break;
                                    }
                                }
                                else
                                {
                                    voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                                }
                            }
                            else
                            {
                                voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                            }
                            boolean isTimedOut;
                            synchronized (voForListenersTimeoutGuard)
                            {
                                isTimedOut = voForListenersTimeout.getFlag();
                            }
                            if(!isTimedOut)
                            {
                                // The vote counters and authors are loaded only when a node key
                                // was found. The marker for "none" leaves those latches null, and
                                // the final check treats the answer as missing.
                                if(!voForAbbrevNodeKey.equals("efha7^K#cjD$S*6"))
                                {
                                    // This reads loadNewAnsOnlyNewStyle rather than
                                    // voForOnlyNewStyle. With only onlyNewStyle set and a plain
                                    // abbreviation, no follow-up reads start here.
                                    if(voForIsNewStyle || loadNewAnsOnlyNewStyle)
                                    {
                                        voForVotesForListenerLatch = new CountDownLatch(1);
                                        voForVotesForListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,voForListenersTimeoutGuard,voForVotesForListenerLatch);
                                        FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(voForAbbrevNodeKey).child("VotesFor").addListenerForSingleValueEvent(voForVotesForListener);
                                        Thread votesForListenerTimeoutThread = new Thread(voForVotesForListenerTimeoutThread);
                                        votesForListenerTimeoutThread.start();
                                        voForVotesAgainstListenerLatch = new CountDownLatch(1);
                                        voForVotesAgainstListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,voForListenersTimeoutGuard,voForVotesAgainstListenerLatch);
                                        FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(voForAbbrevNodeKey).child("VotesAgainst").addListenerForSingleValueEvent(voForVotesAgainstListener);
                                        Thread votesAgainstListenerTimeoutThread = new Thread(voForVotesAgainstListenerTimeoutThread);
                                        votesAgainstListenerTimeoutThread.start();
                                        voForAnswerAuthorListenerLatch = new CountDownLatch(1);
                                        voForAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,voForListenersTimeoutGuard,voForAnswerAuthorListenerLatch);
                                        FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(voForAbbrevNodeKey).child("AnswerAuthor").addListenerForSingleValueEvent(voForAnswerAuthorListener);
                                        Thread answerAuthorListenerTimeoutThread = new Thread(voForAnswerAuthorListenerTimeoutThread);
                                        answerAuthorListenerTimeoutThread.start();
                                        voForQueryAuthorListenerLatch = new CountDownLatch(1);
                                        voForQueryAuthorListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,voForListenersTimeoutGuard,voForQueryAuthorListenerLatch);
                                        FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(voForAbbrevNodeKey).child("QueryAuthor").addListenerForSingleValueEvent(voForQueryAuthorListener);
                                        Thread queryAuthorListenerTimeoutThread = new Thread(voForQueryAuthorListenerTimeoutThread);
                                        queryAuthorListenerTimeoutThread.start();
                                    }
                                }
                            }
                            // Counted down last, after any follow-up latches are created, so the
                            // collecting loop can see them.
                            if(voForAnswersTimestampsListenerLatch.getCount()>0)
                            {
                                voForAnswersTimestampsListenerLatch.countDown();
                            }
                        }
                    }
                });
                voForAnswersTimestampsListenerOnDataChangeThread.start();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Thread voForAnswersTimestampsListenerOnCancelledThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (voForListenersGuard)
                        {
                            // Cancelling here leaves the node key as the cancelled marker, which
                            // rejects the vote at the final check.
                            voForAbbrevNodeKey = "qr$we8&83#7@8";
                        }
                        if(voForAnswersTimestampsListenerLatch.getCount()>0)
                        {
                            voForAnswersTimestampsListenerLatch.countDown();
                        }
                    }
                });
                voForAnswersTimestampsListenerOnCancelledThread.start();
            }
        };
        voForAnswersListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Thread voForAnswersListenerOnDataChangeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (voForListenersTimeoutGuard)
                        {
                            voForAnswersListenerTimeoutThread.turnedOff = true;
                        }
                        synchronized (voForListenersGuard)
                        {
                            if(dataSnapshot!=null)
                            {
                                if (dataSnapshot.exists()) {
                                    // Only the key is kept. A present key marks that the answer
                                    // exists. The old-style path does not read its contents.
                                    voForAnswerInAnswersNode = dataSnapshot.getKey();
                                }
                                else {
                                    voForAnswerInAnswersNode = "efha7^K#cjD$S*6";
                                }
                            }
                            else
                            {
                                voForAnswerInAnswersNode = "efha7^K#cjD$S*6";
                            }
                            boolean isTimedOut;
                            synchronized (voForListenersTimeoutGuard)
                            {
                                isTimedOut = voForListenersTimeout.getFlag();
                            }
                            if(!isTimedOut)
                            {
                                // The answer exists, so everything the vote needs is read in
                                // parallel. That covers the counters and both authors under
                                // Abbrevs/abbrevName, plus the node key from AbbrevKeyMap whose
                                // value equals abbrevName.
                                if(!voForAnswerInAnswersNode.equals("efha7^K#cjD$S*6"))
                                {
                                    voForVotesForListenerLatch = new CountDownLatch(1);
                                    voForVotesForListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,voForListenersTimeoutGuard,voForVotesForListenerLatch);
                                    FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(abbrevName).child("VotesFor").addListenerForSingleValueEvent(voForVotesForListener);
                                    Thread votesForListenerTimeoutThread = new Thread(voForVotesForListenerTimeoutThread);
                                    votesForListenerTimeoutThread.start();
                                    voForVotesAgainstListenerLatch = new CountDownLatch(1);
                                    voForVotesAgainstListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,voForListenersTimeoutGuard,voForVotesAgainstListenerLatch);
                                    FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(abbrevName).child("VotesAgainst").addListenerForSingleValueEvent(voForVotesAgainstListener);
                                    Thread votesAgainstListenerTimeoutThread = new Thread(voForVotesAgainstListenerTimeoutThread);
                                    votesAgainstListenerTimeoutThread.start();
                                    voForQueryAuthorListenerLatch = new CountDownLatch(1);
                                    voForQueryAuthorListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,voForListenersTimeoutGuard,voForQueryAuthorListenerLatch);
                                    FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(abbrevName).child("QueryAuthor").addListenerForSingleValueEvent(voForQueryAuthorListener);
                                    Thread queryAuthorListenerTimeoutThread = new Thread(voForQueryAuthorListenerTimeoutThread);
                                    queryAuthorListenerTimeoutThread.start();
                                    voForAnswerAuthorListenerLatch = new CountDownLatch(1);
                                    voForAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,voForListenersTimeoutGuard,voForAnswerAuthorListenerLatch);
                                    FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(abbrevName).child("AnswerAuthor").addListenerForSingleValueEvent(voForAnswerAuthorListener);
                                    Thread answerAuthorListenerTimeoutThread = new Thread(voForAnswerAuthorListenerTimeoutThread);
                                    answerAuthorListenerTimeoutThread.start();
                                    voForAbbrevKeyMapListenerLatch = new CountDownLatch(1);
                                    voForAbbrevKeyMapListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,voForListenersTimeoutGuard,voForAbbrevKeyMapListenerLatch);
                                    // orderByValue().equalTo() matches map entries whose value is
                                    // the abbreviation, and the listener takes the matching key.
                                    FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevKeyMap").orderByValue().equalTo(abbrevName).addListenerForSingleValueEvent(voForAbbrevKeyMapListener);
                                    Thread abbrevKeyMapListenerTimeoutThread = new Thread(voForAbbrevKeyMapListenerTimeoutThread);
                                    abbrevKeyMapListenerTimeoutThread.start();
                                }
                            }
                            if(voForAnswersListenerLatch.getCount()>0)
                            {
                                voForAnswersListenerLatch.countDown();
                            }
                        }
                    }
                });
                voForAnswersListenerOnDataChangeThread.start();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Thread voForAnswersListenerOnCancelledThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (voForListenersGuard)
                        {
                            voForAnswerInAnswersNode = "qr$we8&83#7@8";
                        }
                        if(voForAnswersListenerLatch.getCount()>0)
                        {
                            voForAnswersListenerLatch.countDown();
                        }
                    }
                });
                voForAnswersListenerOnCancelledThread.start();
            }
        };
        voForQueryAuthorAbbrevNameListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Thread voForQueryAuthorAbbrevNameListenerOnDataChangeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (voForListenersGuard)
                        {
                            if(dataSnapshot!=null)
                            {
                                if(dataSnapshot.exists())
                                {
                                    voForQueryAuthorAbbrevName = (String) dataSnapshot.getValue();
                                }
                                else
                                {
                                    voForQueryAuthorAbbrevName = "efha7^K#cjD$S*6";
                                }
                            }
                            else
                            {
                                voForQueryAuthorAbbrevName = "efha7^K#cjD$S*6";
                            }
                            if(voForQueryAuthorAbbrevNameListenerLatch.getCount()>0)
                            {
                                voForQueryAuthorAbbrevNameListenerLatch.countDown();
                            }
                        }
                    }
                });
                voForQueryAuthorAbbrevNameListenerOnDataChangeThread.start();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Thread voForQueryAuthorAbbrevNameListenerOnCancelledThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (voForListenersGuard)
                        {
                            voForQueryAuthorAbbrevName = "qr$we8&83#7@8";
                        }
                        if(voForQueryAuthorAbbrevNameListenerLatch.getCount()>0)
                        {
                            voForQueryAuthorAbbrevNameListenerLatch.countDown();
                        }
                    }
                });
                voForQueryAuthorAbbrevNameListenerOnCancelledThread.start();
            }
        };
        voForAbbrevKeyMapListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Thread voForAbbrevKeyMapListenerOnDataChangeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (voForListenersGuard)
                        {
                            if(dataSnapshot!=null) {
                                if (dataSnapshot.exists()) {
                                    HashMap<String,String> convertedToHashMap = null;
                                    // The AbbrevKeyMap query returns entries whose value equals
                                    // the abbreviation. The key decoding matches the
                                    // AnswersTimestamps listener, including the list fallback to
                                    // "0" or "1".
                                    int castExceptionInt = -1;
                                    // The snapshot value may come back as a map or as a list
                                    try
                                    {
                                        convertedToHashMap = (HashMap<String, String>) dataSnapshot.getValue();
                                        castExceptionInt = 0;
                                    }
                                    catch(ClassCastException e)
                                    {
                                        try
                                        {
                                            ArrayList<String> convertedToList = (ArrayList<String>) dataSnapshot.getValue();
                                            castExceptionInt = 1;
                                        }
                                        catch(ClassCastException ee)
                                        {
                                            castExceptionInt = -1;
                                        }
                                    }
                                    switch(castExceptionInt)
                                    {
                                        case 0:
                                            if(convertedToHashMap!=null)
                                            {
                                                if(!convertedToHashMap.isEmpty())
                                                {
                                                    for(Map.Entry<String,String> entry : convertedToHashMap.entrySet())
                                                    {
                                                        // With several mapped keys the last one iterated
                                                        // wins, because HashMap order is not defined.
                                                        voForAbbrevNodeKey = entry.getKey();
                                                    }
                                                }
                                                else
                                                {
                                                    voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                }
                                            }
                                            else
                                            {
                                                voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                                            }
                                            break;
                                        case 1:
                                            List<String> convertedToSmthList = (List<String>) dataSnapshot.getValue();
                                            if(convertedToSmthList!=null)
                                            {
                                                if(convertedToSmthList.size()==1)
                                                {
                                                    voForAbbrevNodeKey = "0";
                                                }
                                                else
                                                {
                                                    if(convertedToSmthList.size()==2)
                                                    {
                                                        voForAbbrevNodeKey = "1";
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                                            }
                                            break;
                                        default:
                                            voForAbbrevNodeKey = dataSnapshot.getKey();
                                            break;
                                    }
                                }
                                else
                                {
                                    voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                                }
                            }
                            else
                            {
                                voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                            }
                            // This listener starts no follow-up reads, so it can count down
                            // straight away.
                            if(voForAbbrevKeyMapListenerLatch.getCount()>0)
                            {
                                voForAbbrevKeyMapListenerLatch.countDown();
                            }
                        }
                    }
                });
                voForAbbrevKeyMapListenerOnDataChangeThread.start();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Thread voForAbbrevKeyMapListenerOnCancelledThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (voForListenersGuard)
                        {
                            voForAbbrevNodeKey = "qr$we8&83#7@8";
                        }
                        if(voForAbbrevKeyMapListenerLatch.getCount()>0)
                        {
                            voForAbbrevKeyMapListenerLatch.countDown();
                        }
                    }
                });
                voForAbbrevKeyMapListenerOnCancelledThread.start();
            }
        };
        synchronized (OnlyNewStyleGuard)
        {
            // The setting is copied once under its guard, so one vote sees one consistent value
            // even if it changes meanwhile.
            voForOnlyNewStyle = onlyNewStyle;
        }
        voForContainsSignsLatch = new CountDownLatch(1);
        // containsSigns reports through a callback, so its result is awaited on a latch before
        // going on.
        containsSigns(abbrevName, new ContainsSignsCallback() {
            @Override
            public void onComplete(boolean signs) {
                // Sets whether the abbreviation counts as new-style. This decides which database
                // layout the lookups use.
                voForIsNewStyle = signs;
                voForContainsSignsLatch.countDown();
            }
        });
        try
        {
            // The new-style test must finish before the busy flag is taken, because the branch at
            // the start of the chain reads voForIsNewStyle.
            voForContainsSignsLatch.await();
        }
        catch(InterruptedException e)
        {
            e.printStackTrace();
        }
        // This result field is set here and not read in this method.
        voForBusyFlagTransactionResult = -1;
        synchronized (voForListenersTimeoutGuard)
        {
            // Each vote gets a new timeout flag that all of its timeout threads share. A timeout
            // from an earlier vote therefore cannot cancel this one.
            voForListenersTimeout = new ListenerTimeoutFlag();
        }
        // The busy flag is taken before any reads, so the values read and written belong to one
        // exclusive update. Every outcome releases it again.
        SetBusyFlag.execute(languageShortcut, UserID, new BusyFlagSetCallback() {
            @Override
            public void busyFlagSetSuccess() {
                Thread onBusyFlagSuccess = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The whole start of the chain runs under voForListenersGuard. Listener
                        // threads need that lock to store results, so they cannot write before the
                        // fields are reset.
                        synchronized (voForListenersGuard)
                        {
                            // Results from an earlier vote are cleared before any listener runs.
                            // Then a null left at the check means the lookup did not complete in
                            // this run.
                            voForVotesFor = null;
                            voForVotesAgainst = null;
                            voForQueryAuthor = null;
                            voForAnswerAuthor = null;
                            voForCreditsNum = null;
                            voForRankingNum = null;
                            voForQueryAuthorAbbrevName = null;
                            voForAbbrevNodeKey = null;
                            voForAnswerInAnswersNode = null;
                            // New-style abbreviations, or the global onlyNewStyle setting, start
                            // the chain from AnswersTimestamps by AbbrevName. Otherwise it starts
                            // from Answers/abbrevName. This same test later decides which fields
                            // must be valid.
                            if(voForIsNewStyle || voForOnlyNewStyle)
                            {
                                voForAnswersTimestampsListenerLatch = new CountDownLatch(1);
                                voForAnswersTimestampsListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,voForListenersTimeoutGuard,voForAnswersTimestampsListenerLatch);
                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AnswersTimestamps").orderByChild("AbbrevName").equalTo(abbrevName).addListenerForSingleValueEvent(voForAnswersTimestampsListener);
                                Thread answersTimestampsListenerTimeoutThread = new Thread(voForAnswersTimestampsListenerTimeoutThread);
                                answersTimestampsListenerTimeoutThread.start();
                            }
                            else
                            {
                                voForAnswersListenerLatch = new CountDownLatch(1);
                                voForAnswersListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,voForListenersTimeoutGuard,voForAnswersListenerLatch);
                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Answers").child(abbrevName).addListenerForSingleValueEvent(voForAnswersListener);
                                Thread answersListenerTimeoutThread = new Thread(voForAnswersListenerTimeoutThread);
                                answersListenerTimeoutThread.start();
                            }
                        }
                        // These latches fill in while the chain runs. Only the first one or two
                        // exist before the initial lookup answers, and later listeners create the
                        // rest. A latch still null when its turn comes is skipped, so its lookup
                        // is not awaited.
                        List<CountDownLatch> countDownLatchList = Arrays.asList(voForAnswersListenerLatch,
                                voForAnswersTimestampsListenerLatch,
                                voForAbbrevKeyMapListenerLatch,
                                voForVotesForListenerLatch,
                                voForVotesAgainstListenerLatch,
                                voForAnswerAuthorListenerLatch,
                                voForQueryAuthorListenerLatch,
                                voForCreditsListenerLatch,
                                voForRankingListenerLatch,
                                voForQueryAuthorAbbrevNameListenerLatch);
                        // Latches are re-read on every pass, since running listeners create the later ones
                        for(int i = 0;i<countDownLatchList.size();i++)
                        {
                            countDownLatchList = Arrays.asList(voForAnswersListenerLatch,
                                    voForAnswersTimestampsListenerLatch,
                                    voForAbbrevKeyMapListenerLatch,
                                    voForVotesForListenerLatch,
                                    voForVotesAgainstListenerLatch,
                                    voForAnswerAuthorListenerLatch,
                                    voForQueryAuthorListenerLatch,
                                    voForCreditsListenerLatch,
                                    voForRankingListenerLatch,
                                    voForQueryAuthorAbbrevNameListenerLatch);
                            if(countDownLatchList.get(i)!=null)
                            {
                                try
                                {
                                    // Each latch is counted down once, by its listener or by its
                                    // ListenerTimeoutThread. So this wait finishes even when the
                                    // database never answers.
                                    countDownLatchList.get(i).await();
                                }
                                catch(InterruptedException e)
                                {
                                    e.printStackTrace();
                                    // An interrupt stops the waiting early. The timeout flag alone
                                    // then decides whether the collected values are used.
                                    break;
                                }
                            }
                        }
                        boolean isTimedOut;
                        synchronized (voForListenersTimeoutGuard)
                        {
                            isTimedOut = voForListenersTimeout.getFlag();
                        }
                        // A timeout in any lookup in the chain skips all writes. The busy flag is
                        // then released with a failure report.
                        if(!isTimedOut)
                        {
                            boolean keyIsValid = true;
                            boolean newUserAnswer = false;
                            if(voForIsNewStyle || voForOnlyNewStyle)
                            {
                                if(voForAbbrevNodeKey!=null)
                                {
                                    if(voForAbbrevNodeKey.equals("qr$we8&83#7@8"))
                                    {
                                        keyIsValid = false;
                                    }
                                    else
                                    {
                                        if(voForAbbrevNodeKey.equals("efha7^K#cjD$S*6"))
                                        {
                                            newUserAnswer = true;
                                        }
                                    }
                                }
                                else
                                {
                                    keyIsValid = false;
                                }
                            }
                            else
                            {
                                if(voForAnswerInAnswersNode!=null)
                                {
                                    if(voForAnswerInAnswersNode.equals("qr$we8&83#7@8"))
                                    {
                                        keyIsValid = false;
                                    }
                                    else
                                    {
                                        if(voForAnswerInAnswersNode.equals("efha7^K#cjD$S*6"))
                                        {
                                            newUserAnswer = true;
                                        }
                                    }
                                }
                                else
                                {
                                    keyIsValid = false;
                                }
                            }
                            // A missing answer (the not-found marker on the key lookup) means the
                            // answer no longer exists. The busy flag is released and observers are
                            // told the vote succeeded. The locally stored answer is also deleted.
                            if(!newUserAnswer)
                            {
                                if(keyIsValid)
                                {
                                    List<String> checkNullValues;
                                    List<String> checkNoDataInFields;
                                    if(voForIsNewStyle || voForOnlyNewStyle)
                                    {
                                        // The new-style path never sets voForAnswerInAnswersNode,
                                        // so it is left out here. In the old-style path it must
                                        // also be present.
                                        checkNullValues = Arrays.asList(voForAbbrevNodeKey,
                                                voForVotesFor,
                                                voForVotesAgainst,
                                                voForQueryAuthor,
                                                voForAnswerAuthor,
                                                voForCreditsNum,
                                                voForRankingNum,
                                                voForQueryAuthorAbbrevName);
                                        // This list omits the node key and the query author's
                                        // AbbrevName. A not-found value there is allowed: the node
                                        // key gets a pushed key later, and a missing AbbrevName
                                        // means an empty vote.
                                        checkNoDataInFields = Arrays.asList(voForVotesFor,
                                                voForVotesAgainst,
                                                voForQueryAuthor,
                                                voForAnswerAuthor,
                                                voForCreditsNum,
                                                voForRankingNum);
                                    }
                                    else
                                    {
                                        checkNullValues = Arrays.asList(voForAnswerInAnswersNode,
                                                voForAbbrevNodeKey,
                                                voForVotesFor,
                                                voForVotesAgainst,
                                                voForQueryAuthor,
                                                voForAnswerAuthor,
                                                voForCreditsNum,
                                                voForRankingNum,
                                                voForQueryAuthorAbbrevName);
                                        checkNoDataInFields = Arrays.asList(voForVotesFor,
                                                voForVotesAgainst,
                                                voForQueryAuthor,
                                                voForAnswerAuthor,
                                                voForCreditsNum,
                                                voForRankingNum);
                                    }
                                    // A null means that lookup never ran or never finished. The
                                    // cancelled marker means it failed. Either one rejects the
                                    // vote.
                                    for(int i = 0;i<checkNullValues.size();i++)
                                    {
                                        if(checkNullValues.get(i)!=null)
                                        {
                                            if(checkNullValues.get(i).equals("qr$we8&83#7@8"))
                                            {
                                                keyIsValid = false;
                                            }
                                        }
                                        else
                                        {
                                            keyIsValid = false;
                                        }
                                    }
                                    // Counters, authors, credits and ranking must all exist.
                                    // Without them the integer parsing and the user paths below
                                    // would have no valid input.
                                    for(int i = 0;i<checkNoDataInFields.size();i++)
                                    {
                                        if(checkNoDataInFields.get(i)!=null)
                                        {
                                            if(checkNoDataInFields.get(i).equals("qr$we8&83#7@8"))
                                            {
                                                keyIsValid = false;
                                            }
                                            else
                                            {
                                                if(checkNoDataInFields.get(i).equals("efha7^K#cjD$S*6"))
                                                {
                                                    keyIsValid = false;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            keyIsValid = false;
                                        }
                                    }
                                }
                                // A rejected vote releases the flag, reports failure and returns
                                // before anything is written.
                                if(!keyIsValid)
                                {
                                    ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                        @Override
                                        public void busyFlagReleaseFinished(boolean success) {
                                            // The whole-method latch is counted down before
                                            // observers are told. A vote started from an observer
                                            // callback can then begin without waiting.
                                            voForWholeMethodLatch.countDown();
                                            // A notification vote clears the pending notification
                                            // answer. Any other vote clears the pending answer
                                            // being asked about.
                                            if(voteFromNotification)
                                            {
                                                synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                                {
                                                    UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                }
                                            }
                                            else
                                            {
                                                synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                                                {
                                                    UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                                }
                                            }
                                            synchronized (observersGuard)
                                            {
                                                // BaseBrowserActivity is told only for votes that
                                                // did not come from a notification. Otherwise
                                                // CheckDBService is told, if registered.
                                                if(observers.containsKey("BaseBrowserActivity") && !voteFromNotification)
                                                {
                                                    observers.get("BaseBrowserActivity").onVotedFor(false);
                                                }
                                                else
                                                {
                                                    if(observers.containsKey("CheckDBService"))
                                                    {
                                                        observers.get("CheckDBService").onVotedFor(false);
                                                    }
                                                }
                                            }
                                        }
                                    });
                                    return;
                                }
                            }
                            else
                            {
                                ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                    @Override
                                    public void busyFlagReleaseFinished(boolean success) {
                                        voForWholeMethodLatch.countDown();
                                        if(voteFromNotification)
                                        {
                                            synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                            {
                                                UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                            }
                                        }
                                        else
                                        {
                                            synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                                            {
                                                UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                            }
                                        }
                                        // Removing the Notify entry happens only here, on the
                                        // missing-answer path. The write path removes it inside
                                        // the multi-path map instead.
                                        if(isNotifyingNewAnswer)
                                        {
                                            removeNotifyFromUserNode(UserID);
                                        }
                                        synchronized (observersGuard)
                                        {
                                            if(observers.containsKey("BaseBrowserActivity") && !voteFromNotification)
                                            {
                                                observers.get("BaseBrowserActivity").onVotedFor(true);
                                            }
                                            else
                                            {
                                                if(observers.containsKey("CheckDBService"))
                                                {
                                                    observers.get("CheckDBService").onVotedFor(true);
                                                }
                                            }
                                        }
                                        // The answer no longer exists remotely, so its local copy
                                        // is removed too.
                                        synchronized (firebaseLocalDAOGuard)
                                        {
                                            // Access to the local DAO is held under its guard
                                            // because other threads share it.
                                            firebaseLocalDAO.deleteAnswer(abbrevName);
                                        }
                                    }
                                });
                                return;
                            }
                            // From here on, every exit path releases the busy flag and counts down
                            // voForWholeMethodLatch. If either step were skipped, the next
                            // onVotedFor call would wait forever at its whole-method latch.
                            boolean voteWithoutWritingInDB = false;
                            boolean keyInWriteException = false;
                            voForAddMap = new HashMap<>();
                            synchronized (voForListenersGuard)
                            {
                                if(isNotifyingNewAnswer)
                                {
                                    // During a new-answer notification, a query author without an
                                    // AbbrevName means there is no open question, so the vote is
                                    // treated as empty.
                                    if(!voForQueryAuthorAbbrevName.equals("efha7^K#cjD$S*6"))
                                    {
                                        voForIsEmptyVoting = false;
                                    }
                                    else
                                    {
                                        voForIsEmptyVoting = true;
                                    }
                                }
                                else
                                {
                                    voForIsEmptyVoting = false;
                                }
                                int votesForInt;
                                int votesAgainstInt;
                                int authorCredits;
                                int authorRanking;
                                // An empty vote only clears the voter's Notify entry. It happens
                                // when notifying of a new answer whose query author has no
                                // AbbrevName. No counters or credits change in that case.
                                if(voForIsEmptyVoting)
                                {
                                    voForAddMap.put("Users/" + UserID + "/Notify",null);
                                    // A notification vote leaves answerToNotify for its release
                                    // callback to clear. A direct vote clears it here.
                                    if(!voteFromNotification)
                                    {
                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                        {
                                            UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                        }
                                    }
                                }
                                else
                                {
                                    // These parses assume every counter holds a decimal string.
                                    // The not-found and cancelled markers were already rejected in
                                    // the validation loops above, but a non-numeric stored value
                                    // would still throw NumberFormatException here.
                                    votesForInt = Integer.valueOf(voForVotesFor);
                                    votesAgainstInt = Integer.valueOf(voForVotesAgainst);
                                    authorCredits = Integer.valueOf(voForCreditsNum);
                                    authorRanking = Integer.valueOf(voForRankingNum);
                                    // The answer author earns a credit only while the vote total
                                    // after this vote is at most 2. For example, 0 or 1 existing
                                    // votes earn a credit, but 2 or more do not. The check runs
                                    // before the ratio branch, so a credit can go together with
                                    // acceptance.
                                    if((votesForInt+1) <= 2) {
                                        authorCredits = authorCredits+1;
                                        voForAddMap.put("Users/" + voForAnswerAuthor + "/Credits", String.valueOf(authorCredits));
                                    }
                                    boolean loadedIsIpixUser;
                                    synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard)
                                    {
                                        if(UnknownAbbrevsStorage.getInstance().isIpixUser==1)
                                        {
                                            loadedIsIpixUser = true;
                                        }
                                        else
                                        {
                                            loadedIsIpixUser = false;
                                        }
                                    }
                                    // A vote coming from a notification is checked against this
                                    // object's isIpixUser field. Any other vote is checked against
                                    // the flag loaded from UnknownAbbrevsStorage. Only when the
                                    // chosen flag is false does the vote go through the counting
                                    // branch. Otherwise the answer is accepted at once.
                                    if(voteFromNotification?!isIpixUser:!loadedIsIpixUser)
                                    {
                                        // Negative counters skip all changes except the credit
                                        // already added and the busy-flag entries.
                                        if(votesForInt>=0 && votesAgainstInt>=0)
                                        {
                                            // The ratio counts the vote being cast now. For
                                            // example, 1 for and 0 against gives 1 + 1 - 0 = 2,
                                            // which accepts the answer. With 1 for and 1 against
                                            // the result is 1, so only VotesFor is raised.
                                            int votesRatioInt = votesForInt+1-votesAgainstInt;
                                            if(votesRatioInt>=2)
                                            {
                                                if(voForIsNewStyle || voForOnlyNewStyle)
                                                {
                                                    String abbrevKey = voForAbbrevNodeKey;
                                                    voForAddMap.put("SyncCandidatesTimestamps/" + abbrevKey + "/" + "Created", ServerValue.TIMESTAMP);
                                                    voForAddMap.put("SyncCandidatesTimestamps/" + abbrevKey + "/"  + "AbbrevName", abbrevName);
                                                    // Setting a map value to null deletes that node in
                                                    // the multi-path write, so the accepted answer
                                                    // leaves AnswersTimestamps.
                                                    voForAddMap.put("AnswersTimestamps/" + voForAbbrevNodeKey, null);
                                                }
                                                else
                                                {
                                                    voForAddMap.put("Answers/" + abbrevName, null);
                                                    voForAddMap.put("SyncCandidates/" + abbrevName,"0");
                                                    String customKey = voForAbbrevNodeKey;
                                                    // In the old-style path the node key can still be
                                                    // the not-found marker, because the AbbrevKeyMap
                                                    // lookup may have found nothing. In that case a
                                                    // fresh push key is made and mapped to the
                                                    // abbreviation, so the SyncCandidatesTimestamps
                                                    // entries always get a real key.
                                                    if(customKey.equals("efha7^K#cjD$S*6"))
                                                    {
                                                        customKey = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevKeyMap").push().getKey();
                                                        voForAddMap.put("AbbrevKeyMap/" + customKey,abbrevName);
                                                    }
                                                    voForAddMap.put("SyncCandidatesTimestamps/" + customKey + "/" + "Created",ServerValue.TIMESTAMP);
                                                    voForAddMap.put("SyncCandidatesTimestamps/" + customKey + "/"  + "AbbrevName",abbrevName);
                                                    // Timestamp nodes are removed only when a real key
                                                    // was found. A freshly pushed key has no old entries
                                                    // to clear.
                                                    if(!voForAbbrevNodeKey.equals("efha7^K#cjD$S*6"))
                                                    {
                                                        voForAddMap.put("AnswersTimestamps/" + voForAbbrevNodeKey, null);
                                                    }
                                                    if(!voForAbbrevNodeKey.equals("efha7^K#cjD$S*6"))
                                                    {
                                                        voForAddMap.put("AbbrevsTimestamps/" + voForAbbrevNodeKey, null);
                                                        voForAddMap.put("SyncAbbrevsTimestamps/" + voForAbbrevNodeKey, null);
                                                    }
                                                }
                                                // Accepting an answer clears the query author's open
                                                // question. HasQuestion becomes "0" and AbbrevName
                                                // is deleted.
                                                voForAddMap.put("Users/" + voForQueryAuthor + "/HasQuestion","0");
                                                voForAddMap.put("Users/" + voForQueryAuthor + "/AbbrevName",null);
                                                // Ranking is parsed again from the stored string, so
                                                // the +2 is counted from the stored value. For
                                                // example, a stored "5" is written back as "7".
                                                authorRanking = Integer.valueOf(voForRankingNum);
                                                authorRanking = authorRanking+2;
                                                voForAddMap.put("Users/"+ voForAnswerAuthor + "/Ranking", String.valueOf(authorRanking));
                                            }
                                            else
                                            {
                                                // Under the acceptance ratio, only VotesFor rises,
                                                // by one, and the local answer copy is deleted.
                                                // VotesAgainst is kept as read.
                                                if(!voForIsNewStyle && !voForOnlyNewStyle)
                                                {
                                                    // The old-style path keys Abbrevs by the
                                                    // abbreviation name, while the new-style path keys
                                                    // it by the node key.
                                                    voForAddMap.put("Abbrevs/" + abbrevName + "/VotesFor",String.valueOf((votesForInt+1)));
                                                    synchronized (firebaseLocalDAOGuard)
                                                    {
                                                        firebaseLocalDAO.deleteAnswer(abbrevName);
                                                    }
                                                }
                                                else
                                                {
                                                    voForAddMap.put("Abbrevs/" + voForAbbrevNodeKey + "/VotesFor",String.valueOf((votesForInt+1)));
                                                    synchronized (firebaseLocalDAOGuard)
                                                    {
                                                        firebaseLocalDAO.deleteAnswer(abbrevName);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Users for whom the chosen flag is set accept the answer
                                        // at once into the SyncAbbrevs nodes, without any vote
                                        // counting.
                                        if(voForIsNewStyle || voForOnlyNewStyle)
                                        {
                                            String abbrevKey = voForAbbrevNodeKey;
                                            voForAddMap.put("SyncAbbrevsTimestamps/" + abbrevKey + "/" + "Created", ServerValue.TIMESTAMP);
                                            voForAddMap.put("SyncAbbrevsTimestamps/" + abbrevKey + "/" + "AbbrevName", abbrevName);
                                            // The new-style acceptance removes the answer
                                            // timestamp under the node key found by the first
                                            // lookup.
                                            voForAddMap.put("AnswersTimestamps/" + voForAbbrevNodeKey,null);
                                        }
                                        else
                                        {
                                            voForAddMap.put("Answers/" + abbrevName, null);
                                            voForAddMap.put("SyncAbbrevs/" + abbrevName, "0");
                                            String customKey = voForAbbrevNodeKey;
                                            // This mirrors the push-key fallback of the candidate
                                            // branch, but the entries go under
                                            // SyncAbbrevsTimestamps.
                                            if(customKey.equals("efha7^K#cjD$S*6"))
                                            {
                                                customKey = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevKeyMap").push().getKey();
                                                voForAddMap.put("AbbrevKeyMap/" + customKey,abbrevName);
                                            }
                                            voForAddMap.put("SyncAbbrevsTimestamps/" + customKey + "/" + "Created",ServerValue.TIMESTAMP);
                                            voForAddMap.put("SyncAbbrevsTimestamps/" + customKey + "/" + "AbbrevName",abbrevName);
                                            if(!voForAbbrevNodeKey.equals("efha7^K#cjD$S*6"))
                                            {
                                                voForAddMap.put("AnswersTimestamps/" + voForAbbrevNodeKey, null);
                                            }
                                            if(!voForAbbrevNodeKey.equals("efha7^K#cjD$S*6"))
                                            {
                                                voForAddMap.put("AbbrevsTimestamps/" + voForAbbrevNodeKey, null);
                                                // The accepted abbreviation is removed from the
                                                // candidate timestamps, since it goes straight into
                                                // the synced set.
                                                voForAddMap.put("SyncCandidatesTimestamps/" + voForAbbrevNodeKey, null);
                                            }
                                        }
                                        voForAddMap.put("Users/" + voForQueryAuthor + "/HasQuestion","0");
                                        voForAddMap.put("Users/" + voForQueryAuthor + "/AbbrevName",null);
                                        authorRanking = Integer.valueOf(voForRankingNum);
                                        authorRanking = (authorRanking+2);
                                        voForAddMap.put("Users/" + voForAnswerAuthor + "/Ranking", String.valueOf(authorRanking));
                                    }
                                    // The Notify entry is removed together with the vote in one
                                    // write. That way the notification and the vote cannot get out
                                    // of step.
                                    if(isNotifyingNewAnswer)
                                    {
                                        voForAddMap.put("Users/" + UserID + "/Notify", null);
                                        if(!voteFromNotification)
                                        {
                                            synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                            {
                                                UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                            }
                                        }
                                    }
                                }
                                // These two BusyFlag entries go into every write map, empty vote
                                // or not. As a result the map is never empty by the time of the
                                // checks below.
                                voForAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                                voForAddMap.put("BusyFlag/WriterID", UserID);
                            }
                            // keyInWriteException is only set to false in this method, so this
                            // branch does not run as shown.
                            if(keyInWriteException)
                            {
                                voForAddMap = null;
                            }
                            if(voForAddMap!=null)
                            {
                                if(!voForAddMap.isEmpty())
                                {
                                    // writeInFirebaseDB applies the map as one update. Both
                                    // success and failure still release the busy flag.
                                    writeInFirebaseDB(voForAddMap, new WriteInFirebaseCallback() {
                                        @Override
                                        public void writeSuccess() {
                                            // The busy flag is released only after the write
                                            // finishes, so no other writer can see a half-applied
                                            // vote.
                                            ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean success) {
                                                    voForWholeMethodLatch.countDown();
                                                    if(voteFromNotification)
                                                    {
                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                                        {
                                                            UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                                                        {
                                                            UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                                        }
                                                    }
                                                    synchronized (observersGuard)
                                                    {
                                                        if(observers.containsKey("BaseBrowserActivity") && !voteFromNotification)
                                                        {
                                                            observers.get("BaseBrowserActivity").onVotedFor(true);
                                                        }
                                                        else
                                                        {
                                                            if(observers.containsKey("CheckDBService"))
                                                            {
                                                                observers.get("CheckDBService").onVotedFor(true);
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void writeFail(String failMessage) {
                                            ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean success) {
                                                    voForWholeMethodLatch.countDown();
                                                    if(voteFromNotification)
                                                    {
                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                                        {
                                                            UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                                                        {
                                                            UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                                        }
                                                    }
                                                    synchronized (observersGuard)
                                                    {
                                                        if(observers.containsKey("BaseBrowserActivity") && !voteFromNotification)
                                                        {
                                                            observers.get("BaseBrowserActivity").onVotedFor(false);
                                                        }
                                                        else
                                                        {
                                                            if(observers.containsKey("CheckDBService"))
                                                            {
                                                                observers.get("CheckDBService").onVotedFor(false);
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                                else
                                {
                                    voteWithoutWritingInDB = true;
                                }
                            }
                            else
                            {
                                voteWithoutWritingInDB = true;
                            }
                            // This branch is reached only when the write map is null or empty. The
                            // busy-flag entries added above make that impossible unless the map is
                            // discarded.
                            if(voteWithoutWritingInDB)
                            {
                                ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                    @Override
                                    public void busyFlagReleaseFinished(boolean success) {
                                        voForWholeMethodLatch.countDown();
                                        if(voteFromNotification)
                                        {
                                            synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                            {
                                                UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                            }
                                        }
                                        else
                                        {
                                            synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                                            {
                                                UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                            }
                                        }
                                        synchronized (observersGuard)
                                        {
                                            if(observers.containsKey("BaseBrowserActivity") && !voteFromNotification)
                                            {
                                                observers.get("BaseBrowserActivity").onVotedFor(false);
                                            }
                                            else
                                            {
                                                if(observers.containsKey("CheckDBService"))
                                                {
                                                    observers.get("CheckDBService").onVotedFor(false);
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }
                        else
                        {
                            // A timed-out chain skips all writes and reports failure. The values
                            // may be partial.
                            ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                @Override
                                public void busyFlagReleaseFinished(boolean success) {
                                    voForWholeMethodLatch.countDown();
                                    if(voteFromNotification)
                                    {
                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                        {
                                            UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                        }
                                    }
                                    else
                                    {
                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                                        {
                                            UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                        }
                                    }
                                    synchronized (observersGuard)
                                    {
                                        if(observers.containsKey("BaseBrowserActivity") && !voteFromNotification)
                                        {
                                            observers.get("BaseBrowserActivity").onVotedFor(false);
                                        }
                                        else
                                        {
                                            if(observers.containsKey("CheckDBService"))
                                            {
                                                observers.get("CheckDBService").onVotedFor(false);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
                onBusyFlagSuccess.start();
            }

            @Override
            public void busyFlagSetFail() {
                // Without the busy flag nothing is read or written. The whole-method latch is
                // still released so later votes are not blocked.
                voForWholeMethodLatch.countDown();
                if(voteFromNotification)
                {
                    synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                    {
                        UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                    }
                }
                else
                {
                    synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                    {
                        UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                    }
                }
                synchronized (observersGuard)
                {
                    if(observers.containsKey("BaseBrowserActivity") && !voteFromNotification)
                    {
                        observers.get("BaseBrowserActivity").onVotedFor(false);
                    }
                    else
                    {
                        if(observers.containsKey("CheckDBService"))
                        {
                            observers.get("CheckDBService").onVotedFor(false);
                        }
                    }
                }
            }
        });
            }
        });
        onVotedForThread.start();
    }

    /**
     * Records a vote against the answer stored for abbrevName. All work runs on a new thread, so
     * the caller never blocks. Every path that gets past the busy flag releases it, counts down
     * voAgWholeMethodLatch, clears the pending answer in UnknownAbbrevsStorage and reports the
     * outcome to one observer. isNotifyingNewAnswer also clears Notify entries.
     * voteFromNotification picks which pending answer is cleared and which observer is told.
     */
    public void onVotedAgainst(String abbrevName, boolean isNotifyingNewAnswer, boolean voteFromNotification)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Waits for any running construction guarded by the static latch. The static guard
                // stays held while waiting, so every instance waiting here queues up behind it.
                synchronized (constructWholeMethodLatchGuard)
                {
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

                // Runs of this method are serialised: a run waits for the previous run's latch,
                // then installs its own. Every exit path counts that latch down once.
                synchronized (voAgWholeMethodLatchGuard) {
                    if (voAgWholeMethodLatch != null)
                    {
                        if (voAgWholeMethodLatch.getCount() > 0)
                        {
                            try {
                                voAgWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Made while voAgWholeMethodLatchGuard is still held, so two runs cannot both
                    // see a finished latch and start at once.
                    voAgWholeMethodLatch = new CountDownLatch(1);
                }

                voAgVotesForListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (voAgListenersGuard) {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                        {
                                            voAgVotesFor = (String) dataSnapshot.getValue();
                                        }
                                        else
                                        {
                                            voAgVotesFor = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else
                                    {
                                        voAgVotesFor = "efha7^K#cjD$S*6";
                                    }

                                    if (voAgVotesForListenerLatch.getCount() > 0) {
                                        voAgVotesForListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (voAgListenersGuard) {
                                    voAgVotesFor = "qr$we8&83#7@8";
                                }

                                if (voAgVotesForListenerLatch.getCount() > 0) {
                                    voAgVotesForListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                voAgVotesAgainstListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (voAgListenersGuard) {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                        {
                                            voAgVotesAgainst = (String) dataSnapshot.getValue();
                                        }
                                        else
                                        {
                                            voAgVotesAgainst = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else
                                    {
                                        voAgVotesAgainst = "efha7^K#cjD$S*6";
                                    }

                                    if (voAgVotesAgainstListenerLatch.getCount() > 0) {
                                        voAgVotesAgainstListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (voAgListenersGuard) {
                                    voAgVotesAgainst = "qr$we8&83#7@8";
                                }

                                if (voAgVotesAgainstListenerLatch.getCount() > 0) {
                                    voAgVotesAgainstListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                voAgQueryAuthorListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (voAgListenersTimeoutGuard) {
                                    // Marks this read's timeout thread as turned off now that data
                                    // has arrived.
                                    voAgQueryAuthorListenerTimeoutThread.turnedOff = true;
                                }

                                synchronized (voAgListenersGuard) {

                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                        {
                                            voAgQueryAuthor = (String) dataSnapshot.getValue();
                                        }
                                        else
                                        {
                                            voAgQueryAuthor = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else
                                    {
                                        voAgQueryAuthor = "efha7^K#cjD$S*6";
                                    }

                                    boolean currentFlag;

                                    synchronized (voAgListenersTimeoutGuard) {
                                        currentFlag = voAgListenersTimeout.getFlag();
                                    }

                                    if (! currentFlag) {
                                        // The author's AbbrevName is read only when the author was
                                        // found and no timeout has fired. The new latch is set
                                        // before the read starts, so the waiting loop sees it.
                                        if (!voAgQueryAuthor.equals("efha7^K#cjD$S*6")) {

                                            voAgQueryAuthorAbbrevNameListenerLatch = new CountDownLatch(1);
                                            voAgQueryAuthorAbbrevNameListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgQueryAuthorAbbrevNameListenerLatch);

                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("Users")
                                                    .child(voAgQueryAuthor)
                                                    .child("AbbrevName")
                                                    .addListenerForSingleValueEvent(voAgQueryAuthorAbbrevNameListener);

                                            new Thread(voAgQueryAuthorAbbrevNameListenerTimeoutThread).start();
                                        }
                                    }

                                    // Counted down after any chained latch is set, so the waiting
                                    // loop rereads the fields and finds the new latch.
                                    if (voAgQueryAuthorListenerLatch.getCount() > 0) {
                                        voAgQueryAuthorListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (voAgListenersGuard) {
                                    voAgQueryAuthor = "qr$we8&83#7@8";
                                }

                                if (voAgQueryAuthorListenerLatch.getCount() > 0) {
                                    voAgQueryAuthorListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                voAgAnswerAuthorListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (voAgListenersGuard) {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                        {
                                            voAgAnswerAuthor = (String) dataSnapshot.getValue();
                                        }
                                        else
                                        {
                                            voAgAnswerAuthor = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else
                                    {
                                        voAgAnswerAuthor = "efha7^K#cjD$S*6";
                                    }

                                    if (! voAgAnswerAuthor.equals("efha7^K#cjD$S*6")) {
                                    }

                                    if (voAgAnswerAuthorListenerLatch.getCount() > 0) {
                                        voAgAnswerAuthorListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (voAgListenersGuard) {
                                    voAgAnswerAuthor = "qr$we8&83#7@8";
                                }

                                if (voAgAnswerAuthorListenerLatch.getCount() > 0) {
                                    voAgAnswerAuthorListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                voAgQueryAuthorAbbrevNameListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (voAgListenersGuard) {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                        {
                                            voAgQueryAuthorAbbrevName = (String) dataSnapshot.getValue();
                                        }
                                        else
                                        {
                                            voAgQueryAuthorAbbrevName = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else
                                    {
                                        voAgQueryAuthorAbbrevName = "efha7^K#cjD$S*6";
                                    }

                                    if (voAgQueryAuthorAbbrevNameListenerLatch.getCount() > 0) {
                                        voAgQueryAuthorAbbrevNameListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (voAgListenersGuard) {
                                    voAgQueryAuthorAbbrevName = "qr$we8&83#7@8";
                                }

                                if (voAgQueryAuthorAbbrevNameListenerLatch.getCount() > 0) {
                                    voAgQueryAuthorAbbrevNameListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                voAgAnswersTimestampsListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (voForListenersTimeoutGuard) {
                                    voAgAnswersTimestampsListenerTimeoutThread.turnedOff = true;
                                }

                                synchronized (voForListenersGuard) {

                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                        {
                                            int whichType = -1;
                                            HashMap<String, String> data = null;

                                            try
                                            {
                                                // The value may arrive as a map or a list. The cast
                                                // result decides which branch reads it. A value that
                                                // is neither falls to default and uses the
                                                // snapshot's own key.
                                                data = (HashMap) dataSnapshot.getValue();

                                                whichType = 0;
                                            }
                                            catch (ClassCastException ignored)
                                            {
                                                try
                                                {
                                                    ArrayList data2 = (ArrayList) dataSnapshot.getValue();

                                                    whichType = 1;
                                                }
                                                catch (ClassCastException ignored2)
                                                {
                                                    whichType = -1;
                                                }
                                            }

                                            switch (whichType)
                                            {
                                                case 0:
                                                {
                                                    if (data != null)
                                                    {
                                                        if (! data.isEmpty())
                                                        {
                                                            // The key left is the one seen last. With a single
                                                            // matching child, that is its key.
                                                            for (Map.Entry<String, String> child : data.entrySet())
                                                            {
                                                                voAgAbbrevNodeKey = child.getKey();
                                                            }
                                                        }
                                                        else
                                                        {
                                                            voAgAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                        }
                                                    }
                                                    else
                                                    {
                                                        voAgAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    }

                                                    break;
                                                }
                                                case 1:
                                                {
                                                    List<String> data2 = (List) dataSnapshot.getValue();

                                                    if (data2 != null)
                                                    {
                                                        // With list data, one element gives key "0" and two
                                                        // give "1". Other sizes leave the field unchanged.
                                                        if (data2.size() == 1)
                                                        {
                                                            voAgAbbrevNodeKey = "0";
                                                        }
                                                        else if (data2.size() == 2)
                                                        {
                                                            voAgAbbrevNodeKey = "1";
                                                        }
                                                    }
                                                    else
                                                    {
                                                        voAgAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    }

                                                    break;
                                                }
                                                default:
                                                {
                                                    voAgAbbrevNodeKey = dataSnapshot.getKey();

                                                    break;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            voAgAbbrevNodeKey = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else
                                    {
                                        voAgAbbrevNodeKey = "efha7^K#cjD$S*6";
                                    }

                                    boolean currentFlag;

                                    synchronized (voAgListenersTimeoutGuard) {
                                        currentFlag = voAgListenersTimeout.getFlag();
                                    }

                                    if (!currentFlag) {
                                        if (!voAgAbbrevNodeKey.equals("efha7^K#cjD$S*6")) {

                                            // The vote and author fields are read under the node
                                            // key found here, and only in new style.
                                            if (voAgIsNewStyle || voAgOnlyNewStyle) {

                                                voAgVotesForListenerLatch = new CountDownLatch(1);
                                                voAgVotesForListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgVotesForListenerLatch);

                                                FirebaseDatabase.getInstance().getReference()
                                                        .child(languageShortcut)
                                                        .child("Abbrevs")
                                                        .child(voAgAbbrevNodeKey)
                                                        .child("VotesFor")
                                                        .addListenerForSingleValueEvent(voAgVotesForListener);

                                                new Thread(voAgVotesForListenerTimeoutThread).start();

                                                voAgVotesAgainstListenerLatch = new CountDownLatch(1);
                                                voAgVotesAgainstListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgVotesAgainstListenerLatch);

                                                FirebaseDatabase.getInstance().getReference()
                                                        .child(languageShortcut)
                                                        .child("Abbrevs")
                                                        .child(voAgAbbrevNodeKey)
                                                        .child("VotesAgainst")
                                                        .addListenerForSingleValueEvent(voAgVotesAgainstListener);

                                                new Thread(voAgVotesAgainstListenerTimeoutThread).start();

                                                voAgAnswerAuthorListenerLatch = new CountDownLatch(1);
                                                voAgAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgAnswerAuthorListenerLatch);

                                                FirebaseDatabase.getInstance().getReference()
                                                        .child(languageShortcut)
                                                        .child("Abbrevs")
                                                        .child(voAgAbbrevNodeKey)
                                                        .child("AnswerAuthor")
                                                        .addListenerForSingleValueEvent(voAgAnswerAuthorListener);

                                                new Thread(voAgAnswerAuthorListenerTimeoutThread).start();

                                                voAgQueryAuthorListenerLatch = new CountDownLatch(1);
                                                voAgQueryAuthorListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgQueryAuthorListenerLatch);

                                                FirebaseDatabase.getInstance().getReference()
                                                        .child(languageShortcut)
                                                        .child("Abbrevs")
                                                        .child(voAgAbbrevNodeKey)
                                                        .child("QueryAuthor")
                                                        .addListenerForSingleValueEvent(voAgQueryAuthorListener);

                                                new Thread(voAgQueryAuthorListenerTimeoutThread).start();
                                            }
                                        }
                                    }

                                    // The latch is counted down last, after any follow-up latches
                                    // exist.
                                    if (voAgAnswersTimestampsListenerLatch.getCount() > 0)
                                    {
                                        voAgAnswersTimestampsListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (voForListenersGuard) {
                                    voAgAbbrevNodeKey = "qr$we8&83#7@8";
                                }

                                if (voAgAnswersTimestampsListenerLatch.getCount() > 0)
                                {
                                    voAgAnswersTimestampsListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                voAgAnswersListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (voAgListenersTimeoutGuard) {
                                    voAgAnswersListenerTimeoutThread.turnedOff = true;
                                }

                                synchronized (voAgListenersGuard) {

                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                        {
                                            voAgAnswerInAnswersNode = dataSnapshot.getKey();
                                        }
                                        else
                                        {
                                            voAgAnswerInAnswersNode = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else
                                    {
                                        voAgAnswerInAnswersNode = "efha7^K#cjD$S*6";
                                    }

                                    boolean currentFlag;

                                    synchronized (voAgListenersTimeoutGuard) {
                                        currentFlag = voAgListenersTimeout.getFlag();
                                    }

                                    if (!currentFlag) {
                                        // Old style reads the vote and author fields, the key map
                                        // entry and both refusal counters under abbrevName, all in
                                        // parallel.
                                        if (!voAgAnswerInAnswersNode.equals("efha7^K#cjD$S*6")) {

                                            voAgVotesForListenerLatch = new CountDownLatch(1);
                                            voAgVotesForListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgVotesForListenerLatch);

                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("Abbrevs")
                                                    .child(abbrevName)
                                                    .child("VotesFor")
                                                    .addListenerForSingleValueEvent(voAgVotesForListener);

                                            new Thread(voAgVotesForListenerTimeoutThread).start();

                                            voAgVotesAgainstListenerLatch = new CountDownLatch(1);
                                            voAgVotesAgainstListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgVotesAgainstListenerLatch);

                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("Abbrevs")
                                                    .child(abbrevName)
                                                    .child("VotesAgainst")
                                                    .addListenerForSingleValueEvent(voAgVotesAgainstListener);

                                            new Thread(voAgVotesAgainstListenerTimeoutThread).start();

                                            voAgQueryAuthorListenerLatch = new CountDownLatch(1);
                                            voAgQueryAuthorListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgQueryAuthorListenerLatch);

                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("Abbrevs")
                                                    .child(abbrevName)
                                                    .child("QueryAuthor")
                                                    .addListenerForSingleValueEvent(voAgQueryAuthorListener);

                                            new Thread(voAgQueryAuthorListenerTimeoutThread).start();

                                            voAgAnswerAuthorListenerLatch = new CountDownLatch(1);
                                            voAgAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgAnswerAuthorListenerLatch);

                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("Abbrevs")
                                                    .child(abbrevName)
                                                    .child("AnswerAuthor")
                                                    .addListenerForSingleValueEvent(voAgAnswerAuthorListener);

                                            new Thread(voAgAnswerAuthorListenerTimeoutThread).start();

                                            voAgAbbrevKeyMapListenerLatch = new CountDownLatch(1);
                                            voAgAbbrevKeyMapListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgAbbrevKeyMapListenerLatch);

                                            // Finds the AbbrevKeyMap entries whose value equals
                                            // abbrevName. The matching child key becomes
                                            // voAgAbbrevNodeKey.
                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("AbbrevKeyMap")
                                                    .orderByValue()
                                                    .equalTo(abbrevName)
                                                    .addListenerForSingleValueEvent(voAgAbbrevKeyMapListener);

                                            new Thread(voAgAbbrevKeyMapListenerTimeoutThread).start();

                                            voAgRefCountListenerLatch = new CountDownLatch(1);
                                            voAgRefCountListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgRefCountListenerLatch);

                                            // orderByKey with limitToLast(1) returns only the
                                            // child with the highest key. That key is the last
                                            // index used.
                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("RefusalsCounter")
                                                    .child("0")
                                                    .orderByKey().limitToLast(1)
                                                    .addListenerForSingleValueEvent(voAgRefCountListener);

                                            new Thread(voAgRefCountListenerTimeoutThread).start();

                                            voAgRefTotCountListenerLatch = new CountDownLatch(1);
                                            voAgRefTotCountListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgRefTotCountListenerLatch);

                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("RefusalsTotalCount")
                                                    .orderByKey().limitToLast(1)
                                                    .addListenerForSingleValueEvent(voAgRefTotCountListener);

                                            new Thread(voAgRefTotCountListenerTimeoutThread).start();
                                        }
                                    }

                                    if (voAgAnswersListenerLatch.getCount() > 0) {
                                        voAgAnswersListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (voAgListenersGuard) {
                                    voAgAnswerInAnswersNode = "qr$we8&83#7@8";
                                }

                                if (voAgAnswersListenerLatch.getCount() > 0) {
                                    voAgAnswersListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                voAgRefCountListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (voAgListenersGuard) {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                        {
                                            int whichType = -1;
                                            HashMap<String, String> data = null;

                                            try
                                            {
                                                data = (HashMap) dataSnapshot.getValue();

                                                whichType = 0;
                                            }
                                            catch (ClassCastException ignored)
                                            {
                                                try
                                                {
                                                    ArrayList data2 = (ArrayList) dataSnapshot.getValue();

                                                    whichType = 1;
                                                }
                                                catch (ClassCastException ignored2)
                                                {
                                                    whichType = -1;
                                                }
                                            }

                                            switch (whichType)
                                            {
                                                case 0:
                                                {
                                                    if (data != null)
                                                    {
                                                        if (! data.isEmpty())
                                                        {
                                                            for (Map.Entry<String, String> child : data.entrySet())
                                                            {
                                                                voAgRefCountLastIndex = child.getKey();
                                                            }
                                                        }
                                                        else
                                                        {
                                                            voAgRefCountLastIndex = "efha7^K#cjD$S*6";
                                                        }
                                                    }
                                                    else
                                                    {
                                                        voAgRefCountLastIndex = "efha7^K#cjD$S*6";
                                                    }

                                                    break;
                                                }
                                                case 1:
                                                {
                                                    List<String> data2 = (List) dataSnapshot.getValue();

                                                    if (data2 != null)
                                                    {
                                                        if (data2.size() == 1)
                                                        {
                                                            voAgRefCountLastIndex = "0";
                                                        }
                                                        else if (data2.size() == 2)
                                                        {
                                                            voAgRefCountLastIndex = "1";
                                                        }
                                                    }
                                                    else
                                                    {
                                                        voAgRefCountLastIndex = "efha7^K#cjD$S*6";
                                                    }

                                                    break;
                                                }
                                                default:
                                                {
                                                    voAgRefCountLastIndex = dataSnapshot.getKey();

                                                    break;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            voAgRefCountLastIndex = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else
                                    {
                                        voAgRefCountLastIndex = "efha7^K#cjD$S*6";
                                    }

                                    if (voAgRefCountListenerLatch.getCount() > 0) {
                                        voAgRefCountListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (voAgListenersGuard) {
                                    voAgRefCountLastIndex = "qr$we8&83#7@8";
                                }

                                if (voAgRefCountListenerLatch.getCount() > 0) {
                                    voAgRefCountListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                voAgRefTotCountListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (voAgListenersGuard) {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                        {
                                            int whichType = -1;
                                            HashMap<String, String> data = null;

                                            try
                                            {
                                                data = (HashMap) dataSnapshot.getValue();

                                                whichType = 0;
                                            }
                                            catch (ClassCastException ignored)
                                            {
                                                try
                                                {
                                                    ArrayList data2 = (ArrayList) dataSnapshot.getValue();

                                                    whichType = 1;
                                                }
                                                catch (ClassCastException ignored2)
                                                {
                                                    whichType = -1;
                                                }
                                            }

                                            switch (whichType)
                                            {
                                                case 0:
                                                {
                                                    if (data != null)
                                                    {
                                                        if (! data.isEmpty())
                                                        {
                                                            for (Map.Entry<String, String> child : data.entrySet())
                                                            {
                                                                voAgRefTotCountLastIndex = child.getKey();
                                                            }
                                                        }
                                                        else
                                                        {
                                                            voAgRefTotCountLastIndex = "efha7^K#cjD$S*6";
                                                        }
                                                    }
                                                    else
                                                    {
                                                        voAgRefTotCountLastIndex = "efha7^K#cjD$S*6";
                                                    }

                                                    break;
                                                }
                                                case 1:
                                                {
                                                    List<String> data2 = (List) dataSnapshot.getValue();

                                                    if (data2 != null)
                                                    {
                                                        if (data2.size() == 1)
                                                        {
                                                            voAgRefTotCountLastIndex = "0";
                                                        }
                                                        else if (data2.size() == 2)
                                                        {
                                                            voAgRefTotCountLastIndex = "1";
                                                        }
                                                    }
                                                    else
                                                    {
                                                        voAgRefTotCountLastIndex = "efha7^K#cjD$S*6";
                                                    }

                                                    break;
                                                }
                                                default:
                                                {
                                                    voAgRefTotCountLastIndex = dataSnapshot.getKey();

                                                    break;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            voAgRefTotCountLastIndex = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else
                                    {
                                        voAgRefTotCountLastIndex = "efha7^K#cjD$S*6";
                                    }

                                    if (voAgRefTotCountListenerLatch.getCount() > 0) {
                                        voAgRefTotCountListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (voAgListenersGuard) {
                                    voAgRefTotCountLastIndex = "qr$we8&83#7@8";
                                }

                                if (voAgRefTotCountListenerLatch.getCount() > 0) {
                                    voAgRefTotCountListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                voAgAbbrevKeyMapListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (voAgListenersGuard) {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                        {
                                            int whichType = -1;
                                            HashMap<String, String> data = null;

                                            try
                                            {
                                                data = (HashMap) dataSnapshot.getValue();

                                                whichType = 0;
                                            }
                                            catch (ClassCastException ignored)
                                            {
                                                try
                                                {
                                                    ArrayList data2 = (ArrayList) dataSnapshot.getValue();

                                                    whichType = 1;
                                                }
                                                catch (ClassCastException ignored2)
                                                {
                                                    whichType = -1;
                                                }
                                            }

                                            switch (whichType)
                                            {
                                                case 0:
                                                {
                                                    if (data != null)
                                                    {
                                                        if (! data.isEmpty())
                                                        {
                                                            for (Map.Entry<String, String> child : data.entrySet())
                                                            {
                                                                voAgAbbrevNodeKey = child.getKey();
                                                            }
                                                        }
                                                        else
                                                        {
                                                            voAgAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                        }
                                                    }
                                                    else
                                                    {
                                                        voAgAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    }

                                                    break;
                                                }
                                                case 1:
                                                {
                                                    List<String> data2 = (List) dataSnapshot.getValue();

                                                    if (data2 != null)
                                                    {
                                                        if (data2.size() == 1)
                                                        {
                                                            voAgAbbrevNodeKey = "0";
                                                        }
                                                        else if (data2.size() == 2)
                                                        {
                                                            voAgAbbrevNodeKey = "1";
                                                        }
                                                    }
                                                    else
                                                    {
                                                        voAgAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    }

                                                    break;
                                                }
                                                default:
                                                {
                                                    voAgAbbrevNodeKey = dataSnapshot.getKey();

                                                    break;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            voAgAbbrevNodeKey = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else
                                    {
                                        voAgAbbrevNodeKey = "efha7^K#cjD$S*6";
                                    }

                                    if (voAgAbbrevKeyMapListenerLatch.getCount() > 0) {
                                        voAgAbbrevKeyMapListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (voAgListenersGuard) {
                                    voAgAbbrevNodeKey = "qr$we8&83#7@8";
                                }

                                if (voAgAbbrevKeyMapListenerLatch.getCount() > 0) {
                                    voAgAbbrevKeyMapListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                synchronized (OnlyNewStyleGuard)
                {
                    // onlyNewStyle is copied once, so the style cannot change partway through a
                    // run.
                    voAgOnlyNewStyle = onlyNewStyle;
                }

                // Blocks until containsSigns reports. voAgIsNewStyle must be known before choosing
                // between the Answers read and the AnswersTimestamps read.
                voAgContainsSignsLatch = new CountDownLatch(1);

                containsSigns(abbrevName, new ContainsSignsCallback()
                {
                    @Override
                    public void onComplete(boolean containsSigns)
                    {
                        // The callback only records the answer. The wait after it gives this value
                        // to the rest of the run.
                        voAgIsNewStyle = containsSigns;

                        voAgContainsSignsLatch.countDown();
                    }
                });

                try
                {
                    voAgContainsSignsLatch.await();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                // Reset for each run, because these fields are shared across runs.
                voAgBusyFlagTransactionResult = -1;

                synchronized (voAgListenersTimeoutGuard)
                {
                    // A fresh timeout flag for each run. Every ListenerTimeoutThread of this run
                    // shares it, and a set flag stops the chained reads and sends the run to the
                    // failure path.
                    voAgListenersTimeout = new ListenerTimeoutFlag();
                }

                SetBusyFlag.execute(languageShortcut, UserID, new BusyFlagSetCallback()
                {
                    @Override
                    public void busyFlagSetSuccess()
                    {
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // switch (0) always takes case 0. Its break ends the run's work.
                                switch (0)
                                {
                                    case 0:
                                    {
                                        synchronized (voAgListenersGuard) {

                                            // Result fields are cleared so values from an earlier
                                            // run cannot count as this run's results. Null stays
                                            // as "not read".
                                            voAgVotesFor = null;
                                            voAgVotesAgainst = null;
                                            voAgQueryAuthor = null;
                                            voAgAnswerAuthor = null;
                                            voAgQueryAuthorAbbrevName = null;
                                            voAgRefCountLastIndex = null;
                                            voAgRefTotCountLastIndex = null;
                                            voAgAbbrevNodeKey = null;
                                            voAgAnswerInAnswersNode = null;

                                            // Old style reads Answers/abbrevName directly. New
                                            // style finds the entry in AnswersTimestamps by its
                                            // AbbrevName child.
                                            if (!voAgIsNewStyle && !voAgOnlyNewStyle) {
                                                voAgAnswersListenerLatch = new CountDownLatch(1);
                                                voAgAnswersListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgAnswersListenerLatch);

                                                FirebaseDatabase.getInstance().getReference()
                                                        .child(languageShortcut)
                                                        .child("Answers")
                                                        .child(abbrevName)
                                                        .addListenerForSingleValueEvent(voAgAnswersListener);

                                                new Thread(voAgAnswersListenerTimeoutThread).start();
                                            } else {
                                                voAgAnswersTimestampsListenerLatch = new CountDownLatch(1);
                                                voAgAnswersTimestampsListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgAnswersTimestampsListenerLatch);

                                                FirebaseDatabase.getInstance().getReference()
                                                        .child(languageShortcut)
                                                        .child("AnswersTimestamps")
                                                        .orderByChild("AbbrevName")
                                                        .equalTo(abbrevName)
                                                        .addListenerForSingleValueEvent(voAgAnswersTimestampsListener);

                                                new Thread(voAgAnswersTimestampsListenerTimeoutThread).start();
                                            }
                                        }

                                        // The order of this list is the order of waiting, and it
                                        // has to follow the chain of listeners. The Answers and
                                        // AnswersTimestamps latches come first, because their
                                        // listeners create the vote, author and counter latches.
                                        // QueryAuthorAbbrevName comes last, because only the
                                        // QueryAuthor listener creates it. A latch that is still
                                        // null at its turn is skipped, so a branch that never ran
                                        // does not block the wait.
                                        List<CountDownLatch> latchesList = Arrays.asList(new CountDownLatch[]{voAgAnswersListenerLatch, voAgAnswersTimestampsListenerLatch, voAgAbbrevKeyMapListenerLatch, voAgRefTotCountListenerLatch, voAgRefCountListenerLatch, voAgVotesForListenerLatch, voAgVotesAgainstListenerLatch, voAgQueryAuthorListenerLatch, voAgAnswerAuthorListenerLatch, voAgQueryAuthorAbbrevNameListenerLatch});

                                        // The latch fields are read again on every pass, since running listeners create further latches
                                        for (int latchIndex = 0; latchIndex < latchesList.size(); latchIndex++) {
                                            List<CountDownLatch> tempList = Arrays.asList(new CountDownLatch[]{voAgAnswersListenerLatch, voAgAnswersTimestampsListenerLatch, voAgAbbrevKeyMapListenerLatch, voAgRefTotCountListenerLatch, voAgRefCountListenerLatch, voAgVotesForListenerLatch, voAgVotesAgainstListenerLatch, voAgQueryAuthorListenerLatch, voAgAnswerAuthorListenerLatch, voAgQueryAuthorAbbrevNameListenerLatch});

                                            if (tempList.get(latchIndex) != null) {
                                                try {
                                                    tempList.get(latchIndex).await();
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();

                                                    break;
                                                }
                                            }
                                        }

                                        boolean currentFlag;

                                        synchronized (voAgListenersTimeoutGuard) {
                                            currentFlag = voAgListenersTimeout.getFlag();
                                        }

                                        // A timed-out listener makes the run release the flag and
                                        // report failure without checking results.
                                        if (!currentFlag) {
                                            boolean okToVote = true;
                                            boolean fakeVoting = false;

                                            // A missing answer node, or a missing abbrev key in
                                            // new style, means there is nothing to vote against.
                                            // That path is fakeVoting: the flag is released and
                                            // the vote is reported as done. Null or cancelled
                                            // means the read failed, so the vote is refused.
                                            if (!voAgIsNewStyle && !voAgOnlyNewStyle) {
                                                if (voAgAnswerInAnswersNode == null) {
                                                    okToVote = false;
                                                } else if (voAgAnswerInAnswersNode.equals("qr$we8&83#7@8")) {
                                                    okToVote = false;
                                                } else if (voAgAnswerInAnswersNode.equals("efha7^K#cjD$S*6")) {
                                                    fakeVoting = true;
                                                }

                                            } else {
                                                if (voAgAbbrevNodeKey == null) {
                                                    okToVote = false;
                                                } else if (voAgAbbrevNodeKey.equals("qr$we8&83#7@8")) {
                                                    okToVote = false;
                                                } else if (voAgAbbrevNodeKey.equals("efha7^K#cjD$S*6")) {
                                                    fakeVoting = true;
                                                }
                                            }

                                            // Each result holds null if its listener never stored
                                            // anything. It holds "qr$we8&83#7@8" if the read was
                                            // cancelled, and "efha7^K#cjD$S*6" if the node was
                                            // missing. Any null or cancelled result blocks the
                                            // vote. A missing vote or author field also blocks it.
                                            if (!fakeVoting && okToVote) {
                                                List<String> mainListenersResultsList;
                                                List<String> dataListenersResultsList;

                                                if (!voAgIsNewStyle && !voAgOnlyNewStyle) {
                                                    mainListenersResultsList = Arrays.asList(new String[]{voAgAnswerInAnswersNode, voAgAbbrevNodeKey, voAgVotesFor, voAgVotesAgainst, voAgQueryAuthor, voAgAnswerAuthor, voAgQueryAuthorAbbrevName, voAgRefCountLastIndex, voAgRefTotCountLastIndex});
                                                    dataListenersResultsList = Arrays.asList(new String[]{voAgVotesFor, voAgVotesAgainst, voAgQueryAuthor, voAgAnswerAuthor});
                                                } else {
                                                    mainListenersResultsList = Arrays.asList(new String[]{voAgAbbrevNodeKey, voAgVotesFor, voAgVotesAgainst, voAgQueryAuthor, voAgAnswerAuthor, voAgQueryAuthorAbbrevName});
                                                    dataListenersResultsList = Arrays.asList(new String[]{voAgVotesFor, voAgVotesAgainst, voAgQueryAuthor, voAgAnswerAuthor});
                                                }

                                                for (int resultsListIndex = 0; resultsListIndex < mainListenersResultsList.size(); resultsListIndex++) {
                                                    if (mainListenersResultsList.get(resultsListIndex) == null) {
                                                        okToVote = false;
                                                    } else if (mainListenersResultsList.get(resultsListIndex).equals("qr$we8&83#7@8")) {
                                                        okToVote = false;
                                                    }
                                                }

                                                for (int dataListenersResultsListIndex = 0; dataListenersResultsListIndex < dataListenersResultsList.size(); dataListenersResultsListIndex++) {
                                                    if (dataListenersResultsList.get(dataListenersResultsListIndex) == null) {
                                                        okToVote = false;
                                                    } else if (dataListenersResultsList.get(dataListenersResultsListIndex).equals("qr$we8&83#7@8")) {
                                                        okToVote = false;
                                                    } else if (dataListenersResultsList.get(dataListenersResultsListIndex).equals("efha7^K#cjD$S*6")) {
                                                        okToVote = false;
                                                    }
                                                }
                                            }

                                            // With no answer found, the local copy is still
                                            // deleted and success is reported, so the UI drops an
                                            // answer that no longer exists on the server.
                                            if (fakeVoting) {
                                                ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                    @Override
                                                    public void busyFlagReleaseFinished(boolean isSuccess) {
                                                        // The whole-method latch is counted down before
                                                        // anything else, so a queued call can start even if
                                                        // a later step in this callback throws.
                                                        voAgWholeMethodLatch.countDown();

                                                        if (voteFromNotification)
                                                        {
                                                            synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard) {
                                                                UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                            }
                                                        }
                                                        else
                                                        {
                                                            synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard) {
                                                                UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                                            }
                                                        }

                                                        if (isNotifyingNewAnswer) {
                                                            removeNotifyFromUserNode(UserID);
                                                        }

                                                        synchronized (observersGuard) {
                                                            // BaseBrowserActivity is told only about votes that
                                                            // did not come from a notification. Otherwise
                                                            // CheckDBService is told, if it is registered. At
                                                            // most one observer hears each outcome.
                                                            if (observers.containsKey("BaseBrowserActivity") && !voteFromNotification) {
                                                                observers.get("BaseBrowserActivity").onVotedAgainst(true);
                                                            } else if (observers.containsKey("CheckDBService")) {
                                                                observers.get("CheckDBService").onVotedAgainst(true);
                                                            }
                                                        }

                                                        synchronized (firebaseLocalDAOGuard) {
                                                            firebaseLocalDAO.deleteAnswer(abbrevName);
                                                        }

                                                        // A vote from a notification also clears the query
                                                        // author's Notify entry, but only when that author
                                                        // was actually read.
                                                        if (voteFromNotification) {
                                                            if (voAgQueryAuthor != null) {
                                                                if ((!voAgQueryAuthor.equals("efha7^K#cjD$S*6")) && (!voAgQueryAuthor.equals("qr$we8&83#7@8"))) {
                                                                    removeNotifyFromUserNode(voAgQueryAuthor);
                                                                }
                                                            }
                                                        }
                                                    }
                                                });
                                            } else {
                                                if (!okToVote) {
                                                    ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                        @Override
                                                        public void busyFlagReleaseFinished(boolean isSuccess) {
                                                            voAgWholeMethodLatch.countDown();

                                                            if (voteFromNotification)
                                                            {
                                                                synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                                                {
                                                                    UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                                }
                                                            }
                                                            else
                                                            {
                                                                synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                                                                {
                                                                    UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                                                }
                                                            }

                                                            synchronized (observersGuard) {
                                                                if (observers.containsKey("BaseBrowserActivity") && !voteFromNotification) {
                                                                    observers.get("BaseBrowserActivity").onVotedAgainst(false);
                                                                } else if (observers.containsKey("CheckDBService")) {
                                                                    observers.get("CheckDBService").onVotedAgainst(false);
                                                                }
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    // Every change is collected into voAgAddMap and
                                                    // handed to writeInFirebaseDB in one call, so all
                                                    // paths are sent together. A null value deletes its
                                                    // path.
                                                    boolean keyProblem = false;

                                                    voAgAddMap = new HashMap<>();

                                                    synchronized (voAgListenersGuard) {
                                                        // When notifying a new answer and the query author
                                                        // has no AbbrevName, this is an empty vote. Only the
                                                        // user's own Notify entry is cleared, and no counts
                                                        // change.
                                                        if (isNotifyingNewAnswer) {
                                                            if (!voAgQueryAuthorAbbrevName.equals("efha7^K#cjD$S*6")) {
                                                                voAgIsEmptyVoting = false;
                                                            } else {
                                                                voAgIsEmptyVoting = true;
                                                            }
                                                        } else {
                                                            voAgIsEmptyVoting = false;
                                                        }

                                                        boolean currentIpixUserFlag;

                                                        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard)
                                                        {
                                                            // A notification vote uses this helper's isIpixUser
                                                            // field. Otherwise the flag comes from
                                                            // UnknownAbbrevsStorage, where only the value 1
                                                            // counts as true.
                                                            if (voteFromNotification)
                                                            {
                                                                currentIpixUserFlag = isIpixUser;
                                                            }
                                                            else
                                                            {
                                                                if (UnknownAbbrevsStorage.getInstance().isIpixUser == 1)
                                                                {
                                                                    currentIpixUserFlag = true;
                                                                }
                                                                else
                                                                {
                                                                    currentIpixUserFlag = false;
                                                                }
                                                            }
                                                        }

                                                        if (voAgIsEmptyVoting) {
                                                            voAgAddMap.put("Users/" + UserID + "/Notify", null);
                                                            UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                        } else {
                                                            // These parses assume both vote fields hold plain
                                                            // integers. The loop over dataListenersResultsList
                                                            // has already sent every null, cancelled or
                                                            // not-found value to the okToVote = false path, so
                                                            // neither marker string reaches this point.
                                                            int voAgVoteForAsNumber = Integer.valueOf(voAgVotesFor);
                                                            int voAgVoteAgAsNumber = Integer.valueOf(voAgVotesAgainst);

                                                            if ((voAgVoteForAsNumber >= 0) && (voAgVoteAgAsNumber >= 0)) {
                                                                // The current vote against is counted before
                                                                // comparing. For example, 3 for and 4 against give 3
                                                                // - (4 + 1) = -2, so the answer is removed. 5 for
                                                                // and 1 against give 5 - 2 = 3, so VotesAgainst only
                                                                // rises to 2.
                                                                int votesRatio = voAgVoteForAsNumber - (voAgVoteAgAsNumber + 1);

                                                                // An ipix user's vote always removes the answer,
                                                                // whatever the counts are.
                                                                if ((votesRatio <= -2) || currentIpixUserFlag) {
                                                                    voAgAddMap.put("Users/" + voAgAnswerAuthor + "/ServiceAvailable", "0");
                                                                    voAgAddMap.put("Users/" + voAgAnswerAuthor + "/AdFreq", "1");

                                                                    // Old style keys the user's AnswerName entry by
                                                                    // abbrevName, and new style keys it by the abbrev
                                                                    // node key.
                                                                    if (!voAgIsNewStyle && !voAgOnlyNewStyle) {
                                                                        voAgAddMap.put("Users/" + voAgAnswerAuthor + "/AnswerName/" + abbrevName, null);
                                                                    } else {
                                                                        voAgAddMap.put("Users/" + voAgAnswerAuthor + "/AnswerName/" + voAgAbbrevNodeKey, null);
                                                                    }

                                                                    voAgAddMap.put("Users/" + voAgQueryAuthor + "/Notify", null);

                                                                    // With no existing abbrev node, push() makes a new
                                                                    // key to re-create the timestamp and key-map
                                                                    // entries. A null or empty key sets keyProblem, and
                                                                    // the whole update is then dropped.
                                                                    if (voAgAbbrevNodeKey.equals("efha7^K#cjD$S*6")) {
                                                                        String nodeKey = FirebaseDatabase.getInstance().getReference()
                                                                                .child(languageShortcut)
                                                                                .child("AbbrevsTimestamps")
                                                                                .push()
                                                                                .getKey();

                                                                        if (nodeKey != null) {
                                                                            if (!nodeKey.isEmpty()) {
                                                                                voAgAddMap.put("AbbrevsTimestamps/" + nodeKey + "/" + "Created", ServerValue.TIMESTAMP);
                                                                                voAgAddMap.put("AbbrevsTimestamps/" + nodeKey + "/" + "AbbrevName", abbrevName);

                                                                                voAgAddMap.put("AbbrevKeyMap/" + nodeKey, abbrevName);
                                                                            } else {
                                                                                keyProblem = true;
                                                                            }
                                                                        } else {
                                                                            keyProblem = true;
                                                                        }
                                                                    } else {
                                                                        voAgAddMap.put("AbbrevsTimestamps/" + voAgAbbrevNodeKey + "/Created", ServerValue.TIMESTAMP);
                                                                        voAgAddMap.put("AbbrevsTimestamps/" + voAgAbbrevNodeKey + "/AbbrevName", abbrevName);

                                                                        voAgAddMap.put("AbbrevKeyMap/" + voAgAbbrevNodeKey, abbrevName);
                                                                    }

                                                                    // Old style clears the answer under
                                                                    // Abbrevs/abbrevName and resets RefusalsCount to
                                                                    // "0". It clears the timestamp and sync nodes only
                                                                    // when a node key is known. New style clears the
                                                                    // same fields under the node key, without a
                                                                    // RefusalsCount.
                                                                    if (!voAgIsNewStyle && !voAgOnlyNewStyle) {
                                                                        voAgAddMap.put("Answers/" + abbrevName, null);
                                                                        if (!voAgAbbrevNodeKey.equals("efha7^K#cjD$S*6")) {
                                                                            voAgAddMap.put("AnswersTimestamps/" + voAgAbbrevNodeKey, null);
                                                                            voAgAddMap.put("SyncCandidatesTimestamps/" + voAgAbbrevNodeKey, null);
                                                                            voAgAddMap.put("SyncAbbrevsTimestamps/" + voAgAbbrevNodeKey, null);
                                                                        }

                                                                        voAgAddMap.put("Abbrevs/" + abbrevName + "/AnswerAuthor", null);
                                                                        voAgAddMap.put("Abbrevs/" + abbrevName + "/AnswerContent", null);
                                                                        voAgAddMap.put("Abbrevs/" + abbrevName + "/VotesFor", null);
                                                                        voAgAddMap.put("Abbrevs/" + abbrevName + "/VotesAgainst", null);
                                                                        voAgAddMap.put("Abbrevs/" + abbrevName + "/RefusalsCount", "0");
                                                                    } else {
                                                                        voAgAddMap.put("AnswersTimestamps/" + voAgAbbrevNodeKey, null);
                                                                        voAgAddMap.put("SyncCandidatesTimestamps/" + voAgAbbrevNodeKey, null);
                                                                        voAgAddMap.put("SyncAbbrevsTimestamps/" + voAgAbbrevNodeKey, null);

                                                                        voAgAddMap.put("Abbrevs/" + voAgAbbrevNodeKey + "/AnswerAuthor", null);
                                                                        voAgAddMap.put("Abbrevs/" + voAgAbbrevNodeKey + "/AnswerContent", null);
                                                                        voAgAddMap.put("Abbrevs/" + voAgAbbrevNodeKey + "/VotesFor", null);
                                                                        voAgAddMap.put("Abbrevs/" + voAgAbbrevNodeKey + "/VotesAgainst", null);
                                                                    }
                                                                } else {
                                                                    if (!voAgIsNewStyle && !voAgOnlyNewStyle) {
                                                                        voAgAddMap.put("Abbrevs/" + abbrevName + "/VotesAgainst", String.valueOf(voAgVoteAgAsNumber + 1));
                                                                    } else {
                                                                        voAgAddMap.put("Abbrevs/" + voAgAbbrevNodeKey + "/VotesAgainst", String.valueOf(voAgVoteAgAsNumber + 1));
                                                                    }

                                                                    // When the answer is kept, only the local copy is
                                                                    // dropped, so this user is not shown it again.
                                                                    synchronized (firebaseLocalDAOGuard) {
                                                                        firebaseLocalDAO.deleteAnswer(abbrevName);
                                                                    }
                                                                }

                                                                if (isNotifyingNewAnswer) {
                                                                    voAgAddMap.put("Users/" + UserID + "/Notify", null);
                                                                }
                                                            }
                                                        }

                                                        // Only the old-style removal branch puts this
                                                        // RefusalsCount key, so the refusal counters are
                                                        // touched only when an old-style answer is removed.
                                                        if (voAgAddMap.containsKey("Abbrevs/" + abbrevName + "/RefusalsCount")) {
                                                            if (!voAgIsNewStyle && !voAgOnlyNewStyle) {
                                                                if (!voAgRefCountLastIndex.equals("efha7^K#cjD$S*6")) {
                                                                    // The next free refusal index is one past the
                                                                    // highest key read. A last index of "7" writes
                                                                    // RefusalsCounter/0/8. Integer.valueOf throws if the
                                                                    // stored key is not numeric.
                                                                    voAgAddMap.put("RefusalsCounter/0/" + String.valueOf(Integer.valueOf(voAgRefCountLastIndex) + 1), abbrevName);
                                                                } else {
                                                                    // With no entries read under RefusalsCounter/0, the
                                                                    // list starts again at index 0. A new
                                                                    // RefusalsTotalCount entry is added one past the
                                                                    // last one, or at 0 if that node is empty too.
                                                                    voAgAddMap.put("RefusalsCounter/0/0", abbrevName);

                                                                    if (!voAgRefTotCountLastIndex.equals("efha7^K#cjD$S*6")) {
                                                                        voAgAddMap.put("RefusalsTotalCount/" + String.valueOf(Integer.valueOf(voAgRefTotCountLastIndex) + 1), "0");
                                                                    } else {
                                                                        voAgAddMap.put("RefusalsTotalCount/0", "0");
                                                                    }
                                                                }
                                                            }
                                                        }

                                                        // The BusyFlag stamp is written in the same update,
                                                        // so it changes together with the vote.
                                                        voAgAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                                                        voAgAddMap.put("BusyFlag/WriterID", UserID);
                                                    }

                                                    // A key problem discards every change collected for
                                                    // this vote. Nothing is written, and the vote is
                                                    // reported as failed.
                                                    if (keyProblem) {
                                                        voAgAddMap = null;
                                                    }

                                                    // An empty map can occur when the vote counts are
                                                    // negative, so nothing is written and the vote is
                                                    // reported as failed.
                                                    if (voAgAddMap != null) {
                                                        if (!voAgAddMap.isEmpty()) {
                                                            writeInFirebaseDB(voAgAddMap, new WriteInFirebaseCallback() {
                                                                @Override
                                                                public void writeSuccess() {
                                                                    ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                                        @Override
                                                                        public void busyFlagReleaseFinished(boolean isSuccess) {
                                                                            voAgWholeMethodLatch.countDown();

                                                                            if (voteFromNotification)
                                                                            {
                                                                                synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                                                                {
                                                                                    UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                                                }
                                                                            }
                                                                            else
                                                                            {
                                                                                synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                                                                                {
                                                                                    UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                                                                }
                                                                            }

                                                                            synchronized (observersGuard) {
                                                                                if (observers.containsKey("BaseBrowserActivity") && !voteFromNotification) {
                                                                                    observers.get("BaseBrowserActivity").onVotedAgainst(true);
                                                                                } else if (observers.containsKey("CheckDBService")) {
                                                                                    observers.get("CheckDBService").onVotedAgainst(true);
                                                                                }
                                                                            }
                                                                        }
                                                                    });
                                                                }

                                                                @Override
                                                                public void writeFail(String whereFail) {
                                                                    ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                                        @Override
                                                                        public void busyFlagReleaseFinished(boolean isSuccess) {
                                                                            voAgWholeMethodLatch.countDown();

                                                                            if (voteFromNotification)
                                                                            {
                                                                                synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                                                                {
                                                                                    UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                                                }
                                                                            }
                                                                            else
                                                                            {
                                                                                synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                                                                                {
                                                                                    UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                                                                }
                                                                            }

                                                                            synchronized (observersGuard) {
                                                                                if (observers.containsKey("BaseBrowserActivity") && !voteFromNotification) {
                                                                                    observers.get("BaseBrowserActivity").onVotedAgainst(false);
                                                                                } else if (observers.containsKey("CheckDBService")) {
                                                                                    observers.get("CheckDBService").onVotedAgainst(false);
                                                                                }
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        } else {
                                                            ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                                @Override
                                                                public void busyFlagReleaseFinished(boolean isSuccess) {
                                                                    voAgWholeMethodLatch.countDown();

                                                                    if (voteFromNotification)
                                                                    {
                                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                                                        {
                                                                            UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                                        }
                                                                    }
                                                                    else
                                                                    {
                                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                                                                        {
                                                                            UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                                                        }
                                                                    }

                                                                    synchronized (observersGuard) {
                                                                        if (observers.containsKey("BaseBrowserActivity") && !voteFromNotification) {
                                                                            observers.get("BaseBrowserActivity").onVotedAgainst(false);
                                                                        } else if (observers.containsKey("CheckDBService")) {
                                                                            observers.get("CheckDBService").onVotedAgainst(false);
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    } else {
                                                        ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                                voAgWholeMethodLatch.countDown();

                                                                if (voteFromNotification)
                                                                {
                                                                    synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                                                    {
                                                                        UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                                    }
                                                                }
                                                                else
                                                                {
                                                                    synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                                                                    {
                                                                        UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                                                    }
                                                                }

                                                                synchronized (observersGuard) {
                                                                    if (observers.containsKey("BaseBrowserActivity") && !voteFromNotification) {
                                                                        observers.get("BaseBrowserActivity").onVotedAgainst(false);
                                                                    } else if (observers.containsKey("CheckDBService")) {
                                                                        observers.get("CheckDBService").onVotedAgainst(false);
                                                                    }
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        } else {
                                            ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean isSuccess) {
                                                    voAgWholeMethodLatch.countDown();

                                                    if (voteFromNotification)
                                                    {
                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                                        {
                                                            UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                                                        {
                                                            UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                                        }
                                                    }

                                                    synchronized (observersGuard) {
                                                        if (observers.containsKey("BaseBrowserActivity") && !voteFromNotification) {
                                                            observers.get("BaseBrowserActivity").onVotedAgainst(false);
                                                        } else if (observers.containsKey("CheckDBService")) {
                                                            observers.get("CheckDBService").onVotedAgainst(false);
                                                        }
                                                    }
                                                }
                                            });
                                        }

                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void busyFlagSetFail()
                    {
                        voAgWholeMethodLatch.countDown();

                        if (voteFromNotification)
                        {
                            synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                            {
                                UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                            }
                        }
                        else
                        {
                            synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                            {
                                UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                            }
                        }

                        synchronized (observersGuard)
                        {
                            if ((observers.containsKey("BaseBrowserActivity")) && (!voteFromNotification))
                            {
                                observers.get("BaseBrowserActivity").onVotedAgainst(false);
                            }
                            else if (observers.containsKey("CheckDBService"))
                            {
                                observers.get("CheckDBService").onVotedAgainst(false);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    // Accepts a sync candidate: sets the busy flag, looks up the candidate's keys,
    // writes the accepted abbreviation, releases the busy flag and notifies the observer.
    public void onSyncCandAccept(String abbrevName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Wait until any construction work guarded by constructWholeMethodLatch has
                // finished before starting. The wait happens while holding the static guard, so
                // other callers queue behind it.
                synchronized (constructWholeMethodLatchGuard) {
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
                // Only one acceptance runs at a time. A caller waits on the previous call's latch,
                // then installs a fresh latch with count 1. Every final path below (success,
                // failure, timeout, busy flag not set) must count this latch down, or the next
                // call blocks forever.
                synchronized (synCanAccWholeMethodLatchGuard) {
                    if (synCanAccWholeMethodLatch != null) {
                        if (synCanAccWholeMethodLatch.getCount() > 0) {
                            try {
                                synCanAccWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    synCanAccWholeMethodLatch = new CountDownLatch(1);
                }

                synCanAccSyncCandTimestampsListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        // The result is handled on a new thread under synCanAccListenersGuard, so
                        // it cannot interleave with the block that sets up the queries. That block
                        // holds the same guard while it attaches the listeners.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanAccListenersGuard) {
                                    if (dataSnapshot != null) {
                                        if (dataSnapshot.exists()) {
                                            int whichType = -1;
                                            HashMap<String, String> hmap = null;
                                            ArrayList<String> alist = null;
                                            try {
                                                // The snapshot value's type decides how the node key
                                                // is read. A map yields one of its keys, and a list
                                                // yields an index. The unchecked casts fail only
                                                // when the runtime type differs.
                                                hmap = (HashMap<String, String>) dataSnapshot.getValue();
                                                whichType = 0;
                                            } catch (ClassCastException e1) {
                                                try {
                                                    alist = (ArrayList<String>) dataSnapshot.getValue();
                                                    whichType = 1;
                                                } catch (ClassCastException e2) {
                                                    // neither a map nor a list: whichType stays -1
                                                }
                                            }
                                            switch (whichType) {
                                                case 0:
                                                    if (hmap != null) {
                                                        if (!hmap.isEmpty()) {
                                                            // When several entries match, the loop keeps the key
                                                            // of the last entry the iteration visits. Which one
                                                            // that is depends on HashMap order.
                                                            for (Map.Entry<String, String> entry : hmap.entrySet()) {
                                                                synCanAccAbbrevNodeKey = entry.getKey();
                                                            }
                                                        } else {
                                                            synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                        }
                                                    } else {
                                                        synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                case 1:
                                                    List<String> myNewList = (List<String>) dataSnapshot.getValue();
                                                    if (myNewList != null) {
                                                        // A list value is mapped to its last index. One
                                                        // element gives "0", two give "1". Any other size
                                                        // leaves synCanAccAbbrevNodeKey at whatever value it
                                                        // held before.
                                                        if (myNewList.size() == 1) {
                                                            synCanAccAbbrevNodeKey = "0";
                                                        } else if (myNewList.size() == 2) {
                                                            synCanAccAbbrevNodeKey = "1";
                                                        }
                                                    } else {
                                                        synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                default:
                                                    // The value is neither a map nor a list, so the
                                                    // snapshot's own key is used.
                                                    synCanAccAbbrevNodeKey = dataSnapshot.getKey();
                                                    break;
                                            }
                                        } else {
                                            synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                        }
                                    } else {
                                        synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                    }
                                    if (synCanAccSyncCandTimestampsListenerLatch.getCount() > 0) {
                                        synCanAccSyncCandTimestampsListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // On cancellation the error marker is stored. It makes the error
                                // checks below reject the accept. The latch is still counted down,
                                // so the waiter is released.
                                synchronized (synCanAccListenersGuard) {
                                    synCanAccAbbrevNodeKey = "qr$we8&83#7@8";
                                }
                                if (synCanAccSyncCandTimestampsListenerLatch.getCount() > 0) {
                                    synCanAccSyncCandTimestampsListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                synCanAccAbbrevKeyMapListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanAccListenersGuard) {
                                    if (dataSnapshot != null) {
                                        if (dataSnapshot.exists()) {
                                            int whichType = -1;
                                            HashMap<String, String> hmap = null;
                                            ArrayList<String> alist = null;
                                            try {
                                                hmap = (HashMap<String, String>) dataSnapshot.getValue();
                                                whichType = 0;
                                            } catch (ClassCastException e1) {
                                                try {
                                                    alist = (ArrayList<String>) dataSnapshot.getValue();
                                                    whichType = 1;
                                                } catch (ClassCastException e2) {
                                                    // neither a map nor a list: whichType stays -1
                                                }
                                            }
                                            switch (whichType) {
                                                case 0:
                                                    if (hmap != null) {
                                                        if (!hmap.isEmpty()) {
                                                            for (Map.Entry<String, String> entry : hmap.entrySet()) {
                                                                synCanAccAbbrevNodeKey = entry.getKey();
                                                            }
                                                        } else {
                                                            synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                        }
                                                    } else {
                                                        synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                case 1:
                                                    List<String> myNewList = (List<String>) dataSnapshot.getValue();
                                                    if (myNewList != null) {
                                                        if (myNewList.size() == 1) {
                                                            synCanAccAbbrevNodeKey = "0";
                                                        } else if (myNewList.size() == 2) {
                                                            synCanAccAbbrevNodeKey = "1";
                                                        }
                                                    } else {
                                                        synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                default:
                                                    synCanAccAbbrevNodeKey = dataSnapshot.getKey();
                                                    break;
                                            }
                                        } else {
                                            synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                        }
                                    } else {
                                        synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                    }
                                    if (synCanAccAbbrevKeyMapListenerLatch.getCount() > 0) {
                                        synCanAccAbbrevKeyMapListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanAccListenersGuard) {
                                    synCanAccAbbrevNodeKey = "qr$we8&83#7@8";
                                }
                                if (synCanAccAbbrevKeyMapListenerLatch.getCount() > 0) {
                                    synCanAccAbbrevKeyMapListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                synCanAccSyncCandidatesListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanAccListenersGuard) {
                                    if (dataSnapshot != null) {
                                        if (dataSnapshot.exists()) {
                                            // Only existence matters here. The stored value is the
                                            // snapshot key, or the no-data marker when the
                                            // candidate node is absent.
                                            synCanAccAbbrevInSyncCandidates = dataSnapshot.getKey();
                                        } else {
                                            synCanAccAbbrevInSyncCandidates = "efha7^K#cjD$S*6";
                                        }
                                    } else {
                                        synCanAccAbbrevInSyncCandidates = "efha7^K#cjD$S*6";
                                    }

                                    if (synCanAccSyncCandidatesListenerLatch.getCount() > 0) {
                                        synCanAccSyncCandidatesListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanAccListenersGuard) {
                                    synCanAccAbbrevInSyncCandidates = "qr$we8&83#7@8";
                                }
                                if (synCanAccSyncCandidatesListenerLatch.getCount() > 0) {
                                    synCanAccSyncCandidatesListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                // onlyNewStyle is copied once under its guard, so the whole run uses one
                // consistent setting even if it changes meanwhile.
                synchronized (OnlyNewStyleGuard) {
                    syncCandOnlyNewStyle = onlyNewStyle;
                }

                // Block until containsSigns reports whether the name is new style, because the
                // choice of queries below depends on it.
                synCanAccContainsSignsLatch = new CountDownLatch(1);
                containsSigns(abbrevName, new ContainsSignsCallback() {
                    @Override
                    public void onComplete(boolean containsSigns) {
                        synCanAccIsNewStyle = containsSigns;
                        synCanAccContainsSignsLatch.countDown();
                    }
                });
                try {
                    synCanAccContainsSignsLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Per-call state is reset, and a new timeout flag is created for this run. Timeout
                // threads from an earlier call therefore hold the old flag object.
                synCanAccBusyFlagTransactionResult = -1;
                synchronized (synCanAccListenersTimeoutGuard) {
                    synCanAccListenersTimeout = new ListenerTimeoutFlag();
                }
                SetBusyFlag.execute(languageShortcut, UserID, new BusyFlagSetCallback() {
                    @Override
                    public void busyFlagSetSuccess() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The single case with a trailing break runs the body exactly
                                // once.
                                switch (0) {
                                    case 0:
                                        synchronized (synCanAccListenersGuard) {
                                            // Old-style names that are not restricted to new style
                                            // need two lookups: the AbbrevKeyMap entry whose value
                                            // equals the name, and the SyncCandidates child for
                                            // the name. Otherwise only SyncCandidatesTimestamps is
                                            // queried, by its AbbrevName child. Each query gets
                                            // its own latch and timeout thread, created before the
                                            // listener is attached.
                                            if (!synCanAccIsNewStyle && !syncCandOnlyNewStyle) {
                                                synCanAccAbbrevKeyMapListenerLatch = new CountDownLatch(1);
                                                synCanAccAbbrevKeyMapListenerTimeoutThread = new ListenerTimeoutThread(synCanAccListenersTimeout, synCanAccListenersTimeoutGuard, synCanAccAbbrevKeyMapListenerLatch);
                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevKeyMap").orderByValue().equalTo(abbrevName).addListenerForSingleValueEvent(synCanAccAbbrevKeyMapListener);
                                                new Thread(synCanAccAbbrevKeyMapListenerTimeoutThread).start();
                                                synCanAccSyncCandidatesListenerLatch = new CountDownLatch(1);
                                                synCanAccSyncCandidatesListenerTimeoutThread = new ListenerTimeoutThread(synCanAccListenersTimeout, synCanAccListenersTimeoutGuard, synCanAccSyncCandidatesListenerLatch);
                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncCandidates").child(abbrevName).addListenerForSingleValueEvent(synCanAccSyncCandidatesListener);
                                                new Thread(synCanAccSyncCandidatesListenerTimeoutThread).start();
                                            } else {
                                                synCanAccSyncCandTimestampsListenerLatch = new CountDownLatch(1);
                                                synCanAccSyncCandTimestampsListenerTimeoutThread = new ListenerTimeoutThread(synCanAccListenersTimeout, synCanAccListenersTimeoutGuard, synCanAccSyncCandTimestampsListenerLatch);
                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncCandidatesTimestamps").orderByChild("AbbrevName").equalTo(abbrevName).addListenerForSingleValueEvent(synCanAccSyncCandTimestampsListener);
                                                new Thread(synCanAccSyncCandTimestampsListenerTimeoutThread).start();
                                            }
                                        }
                                        // The list is rebuilt on every pass so it always reads the
                                        // current latch fields. A latch left null, because its
                                        // query branch was not taken, is skipped. An interrupt
                                        // stops the waiting early, and the code goes on to the
                                        // timeout check.
                                        List<CountDownLatch> tmpLatchList = Arrays.asList(synCanAccSyncCandTimestampsListenerLatch, synCanAccAbbrevKeyMapListenerLatch, synCanAccSyncCandidatesListenerLatch);
                                        for (int i = 0; i < tmpLatchList.size(); i++) {
                                            tmpLatchList = Arrays.asList(synCanAccSyncCandTimestampsListenerLatch, synCanAccAbbrevKeyMapListenerLatch, synCanAccSyncCandidatesListenerLatch);
                                            if (tmpLatchList.get(i) != null) {
                                                try {
                                                    tmpLatchList.get(i).await();
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                    break;
                                                }
                                            }
                                        }

                                        // The timeout threads share this flag object and guard. If
                                        // any listener timed out, the lookup results are not
                                        // trusted. The flag is released and failure is reported.
                                        boolean tmpTimeout = false;
                                        synchronized (synCanAccListenersTimeoutGuard) {
                                            tmpTimeout = synCanAccListenersTimeout.getFlag();
                                        }


                                        if (!tmpTimeout) {
                                            boolean okToProceed = true;
                                            boolean goToFakeVoting = false;

                                            // Decide whether the abbreviation has no server data
                                            // at all. This is true when every lookup that produced
                                            // a value returned the no-data marker, or when neither
                                            // produced a value. In that case nothing is written:
                                            // the busy flag is released, the observer is told the
                                            // accept succeeded, and only the local copy of the
                                            // candidate is deleted.
                                            if (synCanAccAbbrevInSyncCandidates == null && synCanAccAbbrevNodeKey == null) {
                                                goToFakeVoting = true;
                                            } else if (synCanAccAbbrevInSyncCandidates != null && synCanAccAbbrevNodeKey == null) {
                                                if (synCanAccAbbrevInSyncCandidates.equals("efha7^K#cjD$S*6")) {
                                                    goToFakeVoting = true;
                                                }
                                            } else if (synCanAccAbbrevInSyncCandidates == null && synCanAccAbbrevNodeKey != null) {
                                                if (synCanAccAbbrevNodeKey.equals("efha7^K#cjD$S*6")) {
                                                    goToFakeVoting = true;
                                                }
                                            } else if (synCanAccAbbrevInSyncCandidates != null && synCanAccAbbrevNodeKey != null) {
                                                if (synCanAccAbbrevNodeKey.equals("efha7^K#cjD$S*6") && synCanAccAbbrevInSyncCandidates.equals("efha7^K#cjD$S*6")) {
                                                    goToFakeVoting = true;
                                                }
                                            }

                                            if (!goToFakeVoting && okToProceed) {
                                                List<String> listToCheckForErrors = null;
                                                List<String> listToCheckForNoData = null;
                                                // New-style abbreviations depend only on the
                                                // timestamps lookup key, so that key must be neither
                                                // missing, the error marker, nor the no-data marker.
                                                // Old-style abbreviations must have no error in
                                                // either lookup. The SyncCandidates lookup must also
                                                // have found data, but the key-map lookup may be the
                                                // no-data marker, which is handled by pushing a new
                                                // key below.
                                                if (synCanAccIsNewStyle || syncCandOnlyNewStyle) {
                                                    listToCheckForErrors = Arrays.asList(synCanAccAbbrevNodeKey);
                                                    listToCheckForNoData = Arrays.asList(synCanAccAbbrevNodeKey);
                                                } else {
                                                    listToCheckForErrors = Arrays.asList(synCanAccAbbrevNodeKey, synCanAccAbbrevInSyncCandidates);
                                                    listToCheckForNoData = Arrays.asList(synCanAccAbbrevInSyncCandidates);
                                                }

                                                for (int i = 0; i < listToCheckForErrors.size(); i++) {
                                                    if (listToCheckForErrors.get(i) == null) {
                                                        okToProceed = false;
                                                    } else {
                                                        if (listToCheckForErrors.get(i).equals("qr$we8&83#7@8")) {
                                                            okToProceed = false;
                                                        }
                                                    }
                                                }

                                                for (int i = 0; i < listToCheckForNoData.size(); i++) {
                                                    if (listToCheckForNoData.get(i) == null) {
                                                        okToProceed = false;
                                                    } else {
                                                        if (listToCheckForNoData.get(i).equals("qr$we8&83#7@8")) {
                                                            okToProceed = false;
                                                        } else if (listToCheckForNoData.get(i).equals("efha7^K#cjD$S*6")) {
                                                            okToProceed = false;
                                                        }
                                                    }
                                                }
                                            }

                                            if (goToFakeVoting) {
                                                ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                    @Override
                                                    public void busyFlagReleaseFinished(boolean result) {
                                                        // The whole-method latch is released before the
                                                        // observer is notified, so a queued acceptance may
                                                        // already start while the observer is running.
                                                        synCanAccWholeMethodLatch.countDown();
                                                        synchronized (observersGuard) {
                                                            if (observers.containsKey("BaseBrowserActivity")) {
                                                                observers.get("BaseBrowserActivity").onSyncCandAccepted(true);
                                                            }
                                                        }
                                                        synchronized (firebaseLocalDAOGuard) {
                                                            firebaseLocalDAO.deleteSyncCand(abbrevName);
                                                        }
                                                    }
                                                });
                                            } else {
                                                if (!okToProceed) {
                                                    ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                        @Override
                                                        public void busyFlagReleaseFinished(boolean result) {
                                                            synCanAccWholeMethodLatch.countDown();
                                                            synchronized (observersGuard) {
                                                                if (observers.containsKey("BaseBrowserActivity")) {
                                                                    observers.get("BaseBrowserActivity").onSyncCandAccepted(false);
                                                                }
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    boolean releaseProblem = false;
                                                    synCanAccAddMap = new HashMap<>();
                                                    if (synCanAccIsNewStyle || syncCandOnlyNewStyle) {
                                                        String abbrevNodeKey = synCanAccAbbrevNodeKey;
                                                        synCanAccAddMap.put("SyncAbbrevsTimestamps/" + abbrevNodeKey + "/Created", ServerValue.TIMESTAMP);
                                                        synCanAccAddMap.put("SyncAbbrevsTimestamps/" + abbrevNodeKey + "/AbbrevName", abbrevName);
                                                        // The processed timestamps candidate node is named
                                                        // in the same map with a null value, next to the new
                                                        // SyncAbbrevsTimestamps entry.
                                                        synCanAccAddMap.put("SyncCandidatesTimestamps/" + synCanAccAbbrevNodeKey, null);
                                                    } else {
                                                        // Old style marks the name in SyncAbbrevs and nulls
                                                        // its SyncCandidates entry in the same map.
                                                        synCanAccAddMap.put("SyncAbbrevs/" + abbrevName, "0");
                                                        String tempKey = synCanAccAbbrevNodeKey;
                                                        // The no-data marker here means AbbrevKeyMap has no
                                                        // entry for this name. A new push key is generated,
                                                        // and a mapping from that key to the name goes into
                                                        // the same write.
                                                        if (tempKey.equals("efha7^K#cjD$S*6")) {
                                                            tempKey = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevKeyMap").push().getKey();
                                                            synCanAccAddMap.put("AbbrevKeyMap/" + tempKey, abbrevName);
                                                        }
                                                        // A null or empty key would produce malformed paths
                                                        // such as "SyncAbbrevsTimestamps//Created". The
                                                        // whole map is discarded instead, and failure is
                                                        // reported.
                                                        if (tempKey == null) {
                                                            releaseProblem = true;
                                                        } else if (tempKey.isEmpty()) {
                                                            releaseProblem = true;
                                                        } else {
                                                            synCanAccAddMap.put("SyncAbbrevsTimestamps/" + tempKey + "/Created", ServerValue.TIMESTAMP);
                                                            synCanAccAddMap.put("SyncAbbrevsTimestamps/" + tempKey + "/AbbrevName", abbrevName);
                                                        }

                                                        synCanAccAddMap.put("SyncCandidates/" + abbrevName, null);

                                                        // The per-key timestamp nodes are cleared only when
                                                        // an existing key was found. With a freshly pushed
                                                        // key, those nodes cannot exist yet.
                                                        if (!synCanAccAbbrevNodeKey.equals("efha7^K#cjD$S*6")) {
                                                            synCanAccAddMap.put("SyncCandidatesTimestamps/" + synCanAccAbbrevNodeKey, null);
                                                            synCanAccAddMap.put("AnswersTimestamps/" + synCanAccAbbrevNodeKey, null);
                                                            synCanAccAddMap.put("AbbrevsTimestamps/" + synCanAccAbbrevNodeKey, null);
                                                        }
                                                    }
                                                    // The busy flag's LastChange and WriterID go into
                                                    // the same multi-path map, so they are written
                                                    // together with the abbreviation changes.
                                                    synCanAccAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                                                    synCanAccAddMap.put("BusyFlag/WriterID", UserID);

                                                    if (releaseProblem) {
                                                        synCanAccAddMap = null;
                                                    }

                                                    // An empty or discarded map is treated as a failure
                                                    // and goes to the releaseProblem path. In every case
                                                    // exactly one ReleaseBusyFlag call is made.
                                                    if (synCanAccAddMap != null) {
                                                        if (!synCanAccAddMap.isEmpty()) {
                                                            writeInFirebaseDB(synCanAccAddMap, new WriteInFirebaseCallback() {
                                                                @Override
                                                                public void writeSuccess() {
                                                                    // The busy flag is released whether the write
                                                                    // succeeds or fails. Only the boolean passed to the
                                                                    // observer differs.
                                                                    ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                                        @Override
                                                                        public void busyFlagReleaseFinished(boolean result) {
                                                                            synCanAccWholeMethodLatch.countDown();
                                                                            synchronized (observersGuard) {
                                                                                if (observers.containsKey("BaseBrowserActivity")) {
                                                                                    observers.get("BaseBrowserActivity").onSyncCandAccepted(true);
                                                                                }
                                                                            }
                                                                            synchronized (firebaseLocalDAOGuard) {
                                                                                firebaseLocalDAO.deleteSyncCand(abbrevName);
                                                                            }
                                                                        }
                                                                    });
                                                                }

                                                                @Override
                                                                public void writeFail(String msg) {
                                                                    ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                                        @Override
                                                                        public void busyFlagReleaseFinished(boolean result) {
                                                                            synCanAccWholeMethodLatch.countDown();
                                                                            synchronized (observersGuard) {
                                                                                if (observers.containsKey("BaseBrowserActivity")) {
                                                                                    observers.get("BaseBrowserActivity").onSyncCandAccepted(false);
                                                                                }
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        } else {
                                                            releaseProblem = true;
                                                        }
                                                    } else {
                                                        releaseProblem = true;
                                                    }
                                                    if (releaseProblem) {
                                                        ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean result) {
                                                                synCanAccWholeMethodLatch.countDown();
                                                                synchronized (observersGuard) {
                                                                    if (observers.containsKey("BaseBrowserActivity")) {
                                                                        observers.get("BaseBrowserActivity").onSyncCandAccepted(false);
                                                                    }
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        } else {
                                            ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean result) {
                                                    synCanAccWholeMethodLatch.countDown();
                                                    synchronized (observersGuard) {
                                                        if (observers.containsKey("BaseBrowserActivity")) {
                                                            observers.get("BaseBrowserActivity").onSyncCandAccepted(false);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void busyFlagSetFail() {
                        // The busy flag was not acquired, so nothing is released. The latch is
                        // still counted down, so later calls are not blocked.
                        synCanAccWholeMethodLatch.countDown();
                        synchronized (observersGuard) {
                            if (observers.containsKey("BaseBrowserActivity")) {
                                observers.get("BaseBrowserActivity").onSyncCandAccepted(false);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Rejects the sync candidate abbrevName on a background thread. It sets the busy flag, reads
     * the nodes it needs, then writes one combined update and releases the flag. The outcome
     * reaches the "BaseBrowserActivity" observer as onSyncCandRejected(true or false).
     */
    public void onSyncCandReject(final String abbrevName){

        new Thread(new Runnable(){

            @Override
            public void run(){
                // Waits for a pending construction to finish before starting. The guard is held
                // while waiting, so other callers queue behind it.
                synchronized(constructWholeMethodLatchGuard){
                    if(constructWholeMethodLatch != null){
                        if(constructWholeMethodLatch.getCount() > 0){
                            try{
                                constructWholeMethodLatch.await();
                            }catch(InterruptedException ex){
                                ex.printStackTrace();
                            }
                        }
                    }
                }

                // Serialises rejections. This waits for the previous run's latch and installs a
                // fresh one under the same guard. Every exit path below must count it down, or the
                // next call blocks for good.
                synchronized(synCanRejWholeMethodLatchGuard){
                    if(synCanRejWholeMethodLatch != null){
                        if(synCanRejWholeMethodLatch.getCount() > 0){
                            try{
                                synCanRejWholeMethodLatch.await();
                            }catch(InterruptedException ex){
                                ex.printStackTrace();
                            }
                        }
                    }

                    synCanRejWholeMethodLatch = new CountDownLatch(1);
                }

                synCanRejRefCountListener = new ValueEventListener(){

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot){

                        new Thread(new Runnable(){

                            @Override
                            public void run(){
                                synchronized(synCanRejListenersGuard){
                                    if(dataSnapshot != null){
                                        if(dataSnapshot.exists()){
                                            HashMap<String, String> map = null;
                                            List<String> list = null;
                                            int whichType = -1;
                                            try{
                                                // Which shape the value takes depends on the stored
                                                // keys. The map cast is tried first and the list
                                                // cast second. If both fail, whichType stays -1.
                                                map = (HashMap)dataSnapshot.getValue();
                                                whichType = 0;
                                            }catch(ClassCastException ex){
                                                list = null;
                                                try{
                                                    list = (ArrayList)dataSnapshot.getValue();
                                                    whichType = 1;
                                                }catch(ClassCastException ex2){
                                                    whichType = -1;
                                                }
                                            }

                                            switch(whichType){
                                                // The query is limited to the last entry, so the
                                                // loop leaves the only key (or the last one seen) as
                                                // the result.
                                                case 0: 
                                                    if(map != null){
                                                        if(!map.isEmpty()){
                                                            for(Map.Entry<String, String> set : map.entrySet()){
                                                                synCanRejRefCountLastIndex = set.getKey();
                                                            }
                                                        }else
                                                            synCanRejRefCountLastIndex = "efha7^K#cjD$S*6";
                                                    }else
                                                        synCanRejRefCountLastIndex = "efha7^K#cjD$S*6";
                                                    break;
                                                // With integer keys the snapshot can arrive as a
                                                // list, where the index stands in for the key. A
                                                // single key "0" gives size 1, and a key "1" alone
                                                // gives size 2 because index 0 is an empty slot.
                                                // That is why the size maps back to "0" or "1".
                                                case 1:
                                                    list = (List)dataSnapshot.getValue();
                                                    if(list != null){
                                                        if(list.size() == 1)
                                                            synCanRejRefCountLastIndex = "0";
                                                        else{
                                                            if(list.size() == 2)
                                                                synCanRejRefCountLastIndex = "1";
                                                        }
                                                    }else
                                                        synCanRejRefCountLastIndex = "efha7^K#cjD$S*6";
                                                    break;
                                                // The value is neither a map nor a list, so the
                                                // snapshot's own key is used.
                                                default:
                                                    synCanRejRefCountLastIndex = dataSnapshot.getKey();
                                                    break;

                                            }
                                        }else{
                                            synCanRejRefCountLastIndex = "efha7^K#cjD$S*6";
                                        }
                                    }else
                                        synCanRejRefCountLastIndex = "efha7^K#cjD$S*6";

                                    // Counted down inside the listeners guard, so the waiter sees
                                    // the field already set.
                                    if(synCanRejRefCountListenerLatch.getCount() > 0L)
                                        synCanRejRefCountListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError error){

                        new Thread(new Runnable(){

                            @Override
                            public void run(){
                                synchronized(synCanRejListenersGuard){
                                    synCanRejRefCountLastIndex = "qr$we8&83#7@8";
                                }
                                // Cancellation stores the error marker, which the checks below
                                // treat as a failure rather than as missing data.
                                if(synCanRejRefCountListenerLatch.getCount() > 0L)
                                    synCanRejRefCountListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                synCanRejRefTotCountListener = new ValueEventListener(){

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot){

                        new Thread(new Runnable(){

                            @Override
                            public void run(){
                                synchronized(synCanRejListenersGuard){
                                    if(dataSnapshot != null){
                                        if(dataSnapshot.exists()){
                                            HashMap<String, String> map = null;
                                            List<String> list = null;
                                            int whichType = -1;
                                            try{
                                                map = (HashMap)dataSnapshot.getValue();
                                                whichType = 0;
                                            }catch(ClassCastException ex){
                                                list = null;
                                                try{
                                                    list = (ArrayList)dataSnapshot.getValue();
                                                    whichType = 1;
                                                }catch(ClassCastException ex2){
                                                    whichType = -1;
                                                }
                                            }

                                            switch(whichType){
                                                case 0: 
                                                    if(map != null){
                                                        if(!map.isEmpty()){
                                                            for(Map.Entry<String, String> set : map.entrySet()){
                                                                synCanRejRefTotCountLastIndex = set.getKey();
                                                            }
                                                        }else
                                                            synCanRejRefTotCountLastIndex = "efha7^K#cjD$S*6";
                                                    }else
                                                        synCanRejRefTotCountLastIndex = "efha7^K#cjD$S*6";
                                                    break;
                                                case 1: 
                                                    list = (List)dataSnapshot.getValue();
                                                    if(list != null){
                                                        if(list.size() == 1)
                                                            synCanRejRefTotCountLastIndex = "0";
                                                        else{
                                                            if(list.size() == 2)
                                                                synCanRejRefTotCountLastIndex = "1";
                                                        }
                                                    }else
                                                        synCanRejRefTotCountLastIndex = "efha7^K#cjD$S*6";
                                                    break;
                                                default:
                                                    synCanRejRefTotCountLastIndex = dataSnapshot.getKey();
                                                    break;

                                            }
                                        }else{
                                            synCanRejRefTotCountLastIndex = "efha7^K#cjD$S*6";
                                        }
                                    }else
                                        synCanRejRefTotCountLastIndex = "efha7^K#cjD$S*6";

                                    if(synCanRejRefTotCountListenerLatch.getCount() > 0L)
                                        synCanRejRefTotCountListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError error){

                        new Thread(new Runnable(){

                            @Override
                            public void run(){
                                synchronized(synCanRejListenersGuard){
                                    synCanRejRefTotCountLastIndex = "qr$we8&83#7@8";
                                }
                                if(synCanRejRefTotCountListenerLatch.getCount() > 0L)
                                    synCanRejRefTotCountListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                synCanRejAbbrevKeyMapListener = new ValueEventListener(){

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot){

                        new Thread(new Runnable(){

                            @Override
                            public void run(){
                                synchronized(synCanRejListenersGuard){
                                    if(dataSnapshot != null){
                                        if(dataSnapshot.exists()){
                                            HashMap<String, String> map = null;
                                            List<String> list = null;
                                            int whichType = -1;
                                            try{
                                                map = (HashMap)dataSnapshot.getValue();
                                                whichType = 0;
                                            }catch(ClassCastException ex){
                                                list = null;
                                                try{
                                                    list = (ArrayList)dataSnapshot.getValue();
                                                    whichType = 1;
                                                }catch(ClassCastException ex2){
                                                    whichType = -1;
                                                }
                                            }

                                            switch(whichType){
                                                case 0: 
                                                    if(map != null){
                                                        if(!map.isEmpty()){
                                                            for(Map.Entry<String, String> set : map.entrySet()){
                                                                synCanRejAbbrevNodeKey = set.getKey();
                                                            }
                                                        }else
                                                            synCanRejAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    }else
                                                        synCanRejAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    break;
                                                case 1: 
                                                    list = (List)dataSnapshot.getValue();
                                                    if(list != null){
                                                        if(list.size() == 1)
                                                            synCanRejAbbrevNodeKey = "0";
                                                        else{
                                                            if(list.size() == 2)
                                                                synCanRejAbbrevNodeKey = "1";
                                                        }
                                                    }else
                                                        synCanRejAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    break;
                                                default:
                                                    synCanRejAbbrevNodeKey = dataSnapshot.getKey();
                                                    break;
                                            }
                                        }else
                                            synCanRejAbbrevNodeKey = "efha7^K#cjD$S*6";
                                    }else
                                        synCanRejAbbrevNodeKey = "efha7^K#cjD$S*6";

                                    if(synCanRejAbbrevKeyMapListenerLatch.getCount() > 0L)
                                        synCanRejAbbrevKeyMapListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError error){

                        new Thread(new Runnable(){

                            @Override
                            public void run(){
                                synchronized(synCanRejListenersGuard){
                                    synCanRejAbbrevNodeKey = "qr$we8&83#7@8";
                                }
                                if(synCanRejAbbrevKeyMapListenerLatch.getCount() > 0L)
                                    synCanRejAbbrevKeyMapListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                synCanRejSyncCandidatesTimestampsListener = new ValueEventListener(){

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot){

                        new Thread(new Runnable(){

                            @Override
                            public void run(){
                                synchronized(synCanRejListenersTimeoutGuard){
                                    // The reply came in, so the timeout thread for this query is
                                    // disarmed before processing.
                                    synCanRejSyncCandidatesTimestampsListenerTimeoutThread.turnedOff = true;
                                }

                                synchronized(synCanRejListenersGuard){
                                    if(dataSnapshot != null){
                                        if(dataSnapshot.exists()){
                                            HashMap<String, String> map = null;
                                            List<String> list = null;
                                            int whichType = -1;
                                            try{
                                                map = (HashMap)dataSnapshot.getValue();
                                                whichType = 0;
                                            }catch(ClassCastException ex){
                                                list = null;
                                                try{
                                                    list = (ArrayList)dataSnapshot.getValue();
                                                    whichType = 1;
                                                }catch(ClassCastException ex2){
                                                    whichType = -1;
                                                }
                                            }

                                            switch(whichType){
                                                case 0: 
                                                    if(map != null){
                                                        if(!map.isEmpty()){
                                                            for(Map.Entry<String, String> set : map.entrySet()){
                                                                synCanRejAbbrevNodeKey = set.getKey();
                                                            }
                                                        }else
                                                            synCanRejAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    }else
                                                        synCanRejAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    break;
                                                case 1: 
                                                    list = (List)dataSnapshot.getValue();
                                                    if(list != null){
                                                        if(list.size() == 1)
                                                            synCanRejAbbrevNodeKey = "0";
                                                        else{
                                                            if(list.size() == 2)
                                                                synCanRejAbbrevNodeKey = "1";
                                                        }
                                                    }else
                                                        synCanRejAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    break;
                                                default:
                                                    synCanRejAbbrevNodeKey = dataSnapshot.getKey();
                                                    break;
                                            }
                                        }else
                                            synCanRejAbbrevNodeKey = "efha7^K#cjD$S*6";
                                    }else
                                        synCanRejAbbrevNodeKey = "efha7^K#cjD$S*6";

                                    boolean timeoutFlag;
                                    synchronized(synCanRejListenersTimeoutGuard){
                                        timeoutFlag = synCanRejListenersTimeout.getFlag();
                                    }

                                    // Follow-up queries start only if no timeout has fired and the
                                    // node key was found. Otherwise their latches stay as they are
                                    // and the wait loop skips them when they are null.
                                    if(!timeoutFlag){
                                        if(!(synCanRejAbbrevNodeKey.equals("efha7^K#cjD$S*6"))){
                                            // Only the new style reads the authors from the node
                                            // key found here. The old style reads them in the
                                            // SyncCandidates listener.
                                            if(synCanRejIsNewStyle || synCanRejOnlyNewStyle){
                                                synCanRejAnswerAuthorListenerLatch = new CountDownLatch(1);
                                                synCanRejAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout,
                                                                                                                      synCanRejListenersTimeoutGuard,
                                                                                                                      synCanRejAnswerAuthorListenerLatch);
                                                FirebaseDatabase.getInstance().getReference().
                                                                                                             child(languageShortcut).child("Abbrevs").
                                                                                                             child(synCanRejAbbrevNodeKey).child("AnswerAuthor").
                                                                                                             addListenerForSingleValueEvent(synCanRejAnswerAuthorListener);
                                                new Thread(synCanRejAnswerAuthorListenerTimeoutThread).start();

                                                synCanRejQueryAuthorListenerLatch = new CountDownLatch(1);
                                                synCanRejQueryAuthorListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout,
                                                                                                                     synCanRejListenersTimeoutGuard,
                                                                                                                     synCanRejQueryAuthorListenerLatch);
                                                FirebaseDatabase.getInstance().getReference().
                                                                                                             child(languageShortcut).child("Abbrevs").
                                                                                                             child(synCanRejAbbrevNodeKey).child("QueryAuthor").
                                                                                                             addListenerForSingleValueEvent(synCanRejQueryAuthorListener);
                                                new Thread(synCanRejQueryAuthorListenerTimeoutThread).start();
                                            }
                                        }
                                    }

                                    if(synCanRejSyncCandidatesTimestampsListenerLatch.getCount() > 0L)
                                        synCanRejSyncCandidatesTimestampsListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError error){
                        new Thread(new Runnable(){
                            @Override
                            public void run(){
                                synchronized(synCanRejListenersGuard){
                                    synCanRejAbbrevNodeKey = "qr$we8&83#7@8";
                                }
                                // Drains the latch completely, so the waiting thread cannot stay
                                // blocked after a cancellation.
                                while(synCanRejSyncCandidatesTimestampsListenerLatch.getCount() > 0L)
                                    synCanRejSyncCandidatesTimestampsListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                synCanRejSyncCandidatesListener = new ValueEventListener(){

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot){

                        new Thread(new Runnable(){

                            @Override
                            public void run(){
                                synchronized(synCanRejListenersTimeoutGuard){
                                    synCanRejSyncCandidatesListenerTimeoutThread.turnedOff = true;
                                }

                                synchronized(synCanRejListenersGuard){
                                    if(dataSnapshot != null){
                                        if(dataSnapshot.exists())
                                            synCanRejAbbrevInSyncCandidates = dataSnapshot.getKey();
                                        else
                                            synCanRejAbbrevInSyncCandidates = "efha7^K#cjD$S*6";
                                    }else
                                        synCanRejAbbrevInSyncCandidates = "efha7^K#cjD$S*6";

                                    boolean timeoutFlag;
                                    synchronized(synCanRejListenersTimeoutGuard){
                                        timeoutFlag = synCanRejListenersTimeout.getFlag();
                                    }

                                    if(!timeoutFlag){
                                        if(!(synCanRejAbbrevInSyncCandidates.equals("efha7^K#cjD$S*6"))){
                                            // The old style addresses Abbrevs by name and also
                                            // needs both refusal counters and the key map entry.
                                            if(!synCanRejIsNewStyle && !synCanRejOnlyNewStyle){
                                                synCanRejAnswerAuthorListenerLatch = new CountDownLatch(1);
                                                synCanRejAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout,
                                                                                                                      synCanRejListenersTimeoutGuard,
                                                                                                                      synCanRejAnswerAuthorListenerLatch);
                                                FirebaseDatabase.getInstance().getReference().
                                                                                                             child(languageShortcut).child("Abbrevs").
                                                                                                             child(abbrevName).child("AnswerAuthor").
                                                                                                             addListenerForSingleValueEvent(synCanRejAnswerAuthorListener);
                                                new Thread(synCanRejAnswerAuthorListenerTimeoutThread).start();

                                                synCanRejQueryAuthorListenerLatch = new CountDownLatch(1);
                                                synCanRejQueryAuthorListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout,
                                                                                                                     synCanRejListenersTimeoutGuard,
                                                                                                                     synCanRejQueryAuthorListenerLatch);
                                                FirebaseDatabase.getInstance().getReference().
                                                                                                             child(languageShortcut).child("Abbrevs").
                                                                                                             child(abbrevName).child("QueryAuthor").
                                                                                                             addListenerForSingleValueEvent(synCanRejQueryAuthorListener);
                                                new Thread(synCanRejQueryAuthorListenerTimeoutThread).start();

                                                synCanRejRefCountListenerLatch = new CountDownLatch(1);
                                                synCanRejRefCountListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout,
                                                                                                                  synCanRejListenersTimeoutGuard,
                                                                                                                  synCanRejRefCountListenerLatch);
                                                FirebaseDatabase.getInstance().getReference().
                                                                                                             child(languageShortcut).child("RefusalsCounter").
                                                                                                             child("0").orderByKey().limitToLast(1).
                                                                                                             addListenerForSingleValueEvent(synCanRejRefCountListener);
                                                new Thread(synCanRejRefCountListenerTimeoutThread).start();

                                                synCanRejRefTotCountListenerLatch = new CountDownLatch(1);
                                                synCanRejRefTotCountListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout,
                                                                                                                     synCanRejListenersTimeoutGuard,
                                                                                                                     synCanRejRefTotCountListenerLatch);
                                                FirebaseDatabase.getInstance().getReference().
                                                                                                             child(languageShortcut).child("RefusalsTotalCount").
                                                                                                             orderByKey().limitToLast(1).
                                                                                                             addListenerForSingleValueEvent(synCanRejRefTotCountListener);
                                                new Thread(synCanRejRefTotCountListenerTimeoutThread).start();

                                                synCanRejAbbrevKeyMapListenerLatch = new CountDownLatch(1);
                                                synCanRejAbbrevKeyMapListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout,
                                                                                                                      synCanRejListenersTimeoutGuard,
                                                                                                                      synCanRejAbbrevKeyMapListenerLatch);
                                                FirebaseDatabase.getInstance().getReference().
                                                                                                             child(languageShortcut).child("AbbrevKeyMap").
                                                                                                             orderByValue().equalTo(abbrevName).
                                                                                                             addListenerForSingleValueEvent(synCanRejAbbrevKeyMapListener);
                                                new Thread(synCanRejAbbrevKeyMapListenerTimeoutThread).start();
                                            }
                                        }
                                    }

                                    if(synCanRejSyncCandidatesListenerLatch.getCount() > 0L)
                                        synCanRejSyncCandidatesListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError error){
                        new Thread(new Runnable(){
                            @Override
                            public void run(){
                                synchronized(synCanRejListenersGuard){
                                    synCanRejAbbrevInSyncCandidates = "qr$we8&83#7@8";
                                }
                                if(synCanRejSyncCandidatesListenerLatch.getCount() > 0L)
                                    synCanRejSyncCandidatesListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                synCanRejAnswerAuthorListener = new ValueEventListener(){

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot){

                        new Thread(new Runnable(){

                            @Override
                            public void run(){
                                synchronized(synCanRejListenersGuard){
                                    if(dataSnapshot != null){
                                        if(dataSnapshot.exists())
                                            synCanRejAnswerAuthor = (String)dataSnapshot.getValue();
                                        else
                                            synCanRejAnswerAuthor = "efha7^K#cjD$S*6";
                                    }else
                                        synCanRejAnswerAuthor = "efha7^K#cjD$S*6";
                                    if(synCanRejAnswerAuthorListenerLatch.getCount() > 0L)
                                        synCanRejAnswerAuthorListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError error){
                        new Thread(new Runnable(){
                            @Override
                            public void run(){
                                synchronized(synCanRejListenersGuard){
                                    synCanRejAnswerAuthor = "qr$we8&83#7@8";
                                }
                                if(synCanRejAnswerAuthorListenerLatch.getCount() > 0L)
                                    synCanRejAnswerAuthorListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                synCanRejQueryAuthorListener = new ValueEventListener(){
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot){
                        new Thread(new Runnable(){
                            @Override
                            public void run(){
                                synchronized(synCanRejListenersGuard){
                                    if(dataSnapshot != null){
                                        if(dataSnapshot.exists())
                                            synCanRejQueryAuthor = (String)dataSnapshot.getValue();
                                        else
                                            synCanRejQueryAuthor = "efha7^K#cjD$S*6";
                                    }else
                                        synCanRejQueryAuthor = "efha7^K#cjD$S*6";

                                    if(synCanRejQueryAuthorListenerLatch.getCount() > 0L)
                                        synCanRejQueryAuthorListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError error){
                        new Thread(new Runnable(){
                            @Override
                            public void run(){
                                synchronized(synCanRejListenersGuard){
                                    synCanRejQueryAuthor = "qr$we8&83#7@8";
                                }
                                if(synCanRejQueryAuthorListenerLatch.getCount() > 0L)
                                    synCanRejQueryAuthorListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                // Snapshots onlyNewStyle once, so a change mid-run cannot mix the two branches.
                synchronized(OnlyNewStyleGuard){
                    synCanRejOnlyNewStyle = onlyNewStyle;
                }

                // containsSigns decides between the new style (abbreviation node key) and the old
                // style (abbreviation name as key). Nothing else may start until it answers.
                synCanRejContainsSignsLatch = new CountDownLatch(1);

                containsSigns(abbrevName, new ContainsSignsCallback(){
                                                          @Override
                                                          public void onComplete(boolean containsSigns){
                                                              synCanRejIsNewStyle = containsSigns;
                                                              synCanRejContainsSignsLatch.countDown();
                                                          }
                                                      });

                try{
                    synCanRejContainsSignsLatch.await();
                }catch(InterruptedException ex){
                    ex.printStackTrace();
                }

                // Each run gets a fresh timeout flag, shared by all of its timeout threads.
                synCanRejBusyFlagTransactionResult = -1;
                synchronized(synCanRejListenersTimeoutGuard){
                    synCanRejListenersTimeout = new ListenerTimeoutFlag();
                }

                // All reads and the final write happen only while this user holds the busy flag.
                // Each branch must release it again.
                SetBusyFlag.execute(languageShortcut, UserID, new BusyFlagSetCallback(){
                    @Override
                    public void busyFlagSetSuccess(){
                        new Thread(new Runnable(){
                            @Override
                            public void run(){
                                converged:
                                {
                                            // Clears the results of the previous run, so the
                                            // checks below can tell "not answered" (null) from
                                            // real values.
                                            synchronized(synCanRejListenersGuard){
                                                synCanRejAnswerAuthor = null;
                                                synCanRejQueryAuthor = null;
                                                synCanRejRefCountLastIndex = null;
                                                synCanRejRefTotCountLastIndex = null;
                                                synCanRejAbbrevNodeKey = null;
                                                // The old style looks up SyncCandidates/abbrevName.
                                                // The new style searches SyncCandidatesTimestamps by
                                                // AbbrevName. Each listener starts its own follow-up
                                                // queries.
                                                if(!synCanRejIsNewStyle && !synCanRejOnlyNewStyle){
                                                    synCanRejSyncCandidatesListenerLatch = new CountDownLatch(1);
                                                    synCanRejSyncCandidatesListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout,
                                                                                                                            synCanRejListenersTimeoutGuard,
                                                                                                                            synCanRejSyncCandidatesListenerLatch);
                                                    FirebaseDatabase.getInstance().getReference().
                                                                                                                 child(languageShortcut).child("SyncCandidates").
                                                                                                                 child(abbrevName).
                                                                                                                 addListenerForSingleValueEvent(synCanRejSyncCandidatesListener);
                                                    new Thread(synCanRejSyncCandidatesListenerTimeoutThread).start();
                                                }else{
                                                    synCanRejSyncCandidatesTimestampsListenerLatch = new CountDownLatch(1);
                                                    synCanRejSyncCandidatesTimestampsListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout,
                                                                                                                                      synCanRejListenersTimeoutGuard,
                                                                                                                                      synCanRejSyncCandidatesTimestampsListenerLatch);
                                                    FirebaseDatabase.getInstance().getReference().
                                                                                                                 child(languageShortcut).child("SyncCandidatesTimestamps").
                                                                                                                 orderByChild("AbbrevName").equalTo(abbrevName).
                                                                                                                 addListenerForSingleValueEvent(synCanRejSyncCandidatesTimestampsListener);
                                                    new Thread(synCanRejSyncCandidatesTimestampsListenerTimeoutThread).start();
                                                }
                                            }

                                            List<CountDownLatch> latches = Arrays.asList(synCanRejSyncCandidatesTimestampsListenerLatch,
                                                                                        synCanRejSyncCandidatesListenerLatch,
                                                                                        synCanRejAnswerAuthorListenerLatch,
                                                                                        synCanRejQueryAuthorListenerLatch,
                                                                                        synCanRejAbbrevKeyMapListenerLatch,
                                                                                        synCanRejRefCountListenerLatch,
                                                                                        synCanRejRefTotCountListenerLatch);

                                            // The list is rebuilt on each pass, as finished listeners may have started further queries
                                            for(int i = 0; i < latches.size(); i++){
                                                latches = Arrays.asList(synCanRejSyncCandidatesTimestampsListenerLatch,
                                                                            synCanRejSyncCandidatesListenerLatch,
                                                                            synCanRejAnswerAuthorListenerLatch,
                                                                            synCanRejQueryAuthorListenerLatch,
                                                                            synCanRejAbbrevKeyMapListenerLatch,
                                                                            synCanRejRefCountListenerLatch,
                                                                            synCanRejRefTotCountListenerLatch);

                                                if(latches.get(i) == null)
                                                    continue;

                                                try{
                                                    latches.get(i).await();
                                                }catch(InterruptedException ex){
                                                    ex.printStackTrace();
                                                    break;
                                                }
                                            }

                                            boolean timeoutFlag;
                                            synchronized(synCanRejListenersTimeoutGuard){
                                                timeoutFlag = synCanRejListenersTimeout.getFlag();
                                            }
                                            // After a timeout nothing is written. The flag is
                                            // released and the observer is told false.
                                            if(!timeoutFlag){
                                                boolean noErrors = true;
                                                boolean fakeVoting = false;

                                                // If neither lookup found the abbreviation (null
                                                // means that lookup never ran, the no-data marker
                                                // means it ran and found nothing), there is nothing
                                                // to reject remotely. The flag is released, the
                                                // observer is told true and the local candidate is
                                                // deleted.
                                                if(synCanRejAbbrevInSyncCandidates == null && 
                                                                                   synCanRejAbbrevNodeKey == null)
                                                    fakeVoting = true;
                                                else if(synCanRejAbbrevInSyncCandidates != null && 
                                                                                   synCanRejAbbrevNodeKey == null){
                                                    if(synCanRejAbbrevInSyncCandidates.equals("efha7^K#cjD$S*6"))
                                                        fakeVoting = true;
                                                }else if(synCanRejAbbrevInSyncCandidates == null){
                                                    if(synCanRejAbbrevNodeKey.equals("efha7^K#cjD$S*6"))
                                                        fakeVoting = true;
                                                }else if(synCanRejAbbrevNodeKey.equals("efha7^K#cjD$S*6") && 
                                                                                   synCanRejAbbrevInSyncCandidates.equals("efha7^K#cjD$S*6"))
                                                    fakeVoting = true;

                                                if(!fakeVoting){
                                                    if(noErrors){
                                                        List<String> errorNullCheckList;
                                                        List<String> noDataCheckList;

                                                        // The error check rejects nulls and error markers in
                                                        // every field that was queried. The no-data check
                                                        // also requires both authors (and, for the new
                                                        // style, the node key) to actually exist.
                                                        if(synCanRejIsNewStyle || synCanRejOnlyNewStyle){
                                                            errorNullCheckList = Arrays.asList(synCanRejQueryAuthor,
                                                                                                   synCanRejAnswerAuthor,
                                                                                                   synCanRejAbbrevNodeKey);
                                                            noDataCheckList = Arrays.asList(synCanRejQueryAuthor,
                                                                                               synCanRejAnswerAuthor,
                                                                                               synCanRejAbbrevNodeKey);
                                                        }else{
                                                            errorNullCheckList = Arrays.asList(synCanRejQueryAuthor,
                                                                                                   synCanRejAnswerAuthor,
                                                                                                   synCanRejRefCountLastIndex,
                                                                                                   synCanRejRefTotCountLastIndex,
                                                                                                   synCanRejAbbrevNodeKey,
                                                                                                   synCanRejAbbrevInSyncCandidates);
                                                            noDataCheckList = Arrays.asList(synCanRejQueryAuthor,
                                                                                               synCanRejAnswerAuthor);
                                                        }

                                                        for(int i = 0; i < errorNullCheckList.size(); i++){
                                                            if(errorNullCheckList.get(i) == null)
                                                                noErrors = false;
                                                            else if(errorNullCheckList.get(i).equals("qr$we8&83#7@8"))
                                                                noErrors = false;
                                                        }
                                                        for(int i = 0; i < noDataCheckList.size(); i++){
                                                            if(noDataCheckList.get(i) == null)
                                                                noErrors = false;
                                                            else if(noDataCheckList.get(i).equals("qr$we8&83#7@8"))
                                                                noErrors = false;
                                                            else if(noDataCheckList.get(i).equals("efha7^K#cjD$S*6"))
                                                                noErrors = false;
                                                        }
                                                    }
                                                }

                                                if(fakeVoting){
                                                    ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback(){
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean isSuccess){
                                                                synCanRejWholeMethodLatch.countDown();

                                                                synchronized(observersGuard){
                                                                    if(observers.containsKey("BaseBrowserActivity"))
                                                                        observers.get("BaseBrowserActivity").onSyncCandRejected(true);
                                                                }

                                                                synchronized(firebaseLocalDAOGuard){
                                                                    firebaseLocalDAO.deleteSyncCand(abbrevName);
                                                                }
                                                            }
                                                        });

                                                    break converged;
                                                }

                                                if(!noErrors){
                                                    ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback(){
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean isSuccess){
                                                                synCanRejWholeMethodLatch.countDown();

                                                                synchronized(observersGuard){
                                                                    if(observers.containsKey("BaseBrowserActivity"))
                                                                        observers.get("BaseBrowserActivity").onSyncCandRejected(false);
                                                                }
                                                            }
                                                        });
                                                }else{
                                                    boolean emptyMap = false;
                                                    boolean keyProblem = false;

                                                    // All changes go into one path-to-value map written
                                                    // in a single call. Null values are entries meant to
                                                    // clear their path.
                                                    synCanRejAddMap = new HashMap<>();
                                                    synchronized(synCanRejListenersGuard){

                                                        // Resets the answer author's ServiceAvailable to "0"
                                                        // and AdFreq to "1", and removes their AnswerName
                                                        // entry for this abbreviation.
                                                        synCanRejAddMap.put("Users/" + synCanRejAnswerAuthor + "/ServiceAvailable", "0");

                                                        synCanRejAddMap.put("Users/" + synCanRejAnswerAuthor + "/AdFreq", "1");

                                                        if(synCanRejIsNewStyle || synCanRejOnlyNewStyle)
                                                            synCanRejAddMap.put("Users/" + synCanRejAnswerAuthor + "/AnswerName/" + synCanRejAbbrevNodeKey, null);
                                                        else
                                                            synCanRejAddMap.put("Users/" + synCanRejAnswerAuthor + "/AnswerName/" + abbrevName, null);

                                                        // Clears the query author's Notify entry.
                                                        synCanRejAddMap.put("Users/" + synCanRejQueryAuthor + "/Notify", null);

                                                        if(synCanRejIsNewStyle || synCanRejOnlyNewStyle){
                                                            synCanRejAddMap.put("SyncCandidatesTimestamps/" + synCanRejAbbrevNodeKey, null);
                                                            synCanRejAddMap.put("Abbrevs/" + synCanRejAbbrevNodeKey + "/AnswerAuthor", null);
                                                            synCanRejAddMap.put("Abbrevs/" + synCanRejAbbrevNodeKey + "/AnswerContent", null);
                                                            synCanRejAddMap.put("Abbrevs/" + synCanRejAbbrevNodeKey + "/VotesFor", null);
                                                            synCanRejAddMap.put("Abbrevs/" + synCanRejAbbrevNodeKey + "/VotesAgainst", null);
                                                        }else{
                                                            synCanRejAddMap.put("SyncCandidates/" + abbrevName, null);
                                                            // Timestamp nodes are keyed by the node key, so they
                                                            // are touched only when one was found.
                                                            if(!(synCanRejAbbrevNodeKey.equals("efha7^K#cjD$S*6"))){
                                                                synCanRejAddMap.put("SyncCandidatesTimestamps/" + synCanRejAbbrevNodeKey, null);
                                                                synCanRejAddMap.put("SyncAbbrevsTimestamps/" + synCanRejAbbrevNodeKey, null);
                                                                synCanRejAddMap.put("AnswersTimestamps/" + synCanRejAbbrevNodeKey, null);
                                                            }
                                                            synCanRejAddMap.put("Abbrevs/" + abbrevName + "/AnswerAuthor", null);
                                                            synCanRejAddMap.put("Abbrevs/" + abbrevName + "/AnswerContent", null);
                                                            synCanRejAddMap.put("Abbrevs/" + abbrevName + "/VotesFor", null);
                                                            synCanRejAddMap.put("Abbrevs/" + abbrevName + "/VotesAgainst", null);
                                                            synCanRejAddMap.put("Abbrevs/" + abbrevName + "/RefusalsCount", "0");
                                                        }
                                                        // An existing node key is reused. Otherwise a push
                                                        // key is generated locally, and an empty or null key
                                                        // aborts the write through keyProblem.
                                                        if(!(synCanRejAbbrevNodeKey.equals("efha7^K#cjD$S*6"))){
                                                            synCanRejAddMap.put("AbbrevsTimestamps/" + synCanRejAbbrevNodeKey + "/Created", ServerValue.TIMESTAMP);
                                                            synCanRejAddMap.put("AbbrevsTimestamps/" + synCanRejAbbrevNodeKey + "/AbbrevName", abbrevName);
                                                            synCanRejAddMap.put("AbbrevKeyMap/" + synCanRejAbbrevNodeKey, abbrevName);
                                                        }else{
                                                            String key = FirebaseDatabase.getInstance().getReference().
                                                                                                              child(languageShortcut).child("AbbrevsTimestamps").
                                                                                                              push().getKey();
                                                            if(key == null)
                                                                keyProblem = true;
                                                            else if(key.isEmpty())
                                                                keyProblem = true;
                                                            else{
                                                                synCanRejAddMap.put("AbbrevsTimestamps/" + key + "/Created", ServerValue.TIMESTAMP);
                                                                synCanRejAddMap.put("AbbrevsTimestamps/" + key + "/AbbrevName", abbrevName);
                                                                synCanRejAddMap.put("AbbrevKeyMap/" + key, abbrevName);
                                                            }
                                                        }

                                                        if(!synCanRejIsNewStyle && !synCanRejOnlyNewStyle){
                                                            // The next refusal index is the last key plus one.
                                                            // For example, a last key of "4" writes
                                                            // "RefusalsCounter/0/5". With no existing entry the
                                                            // counter starts at "0" and a new RefusalsTotalCount
                                                            // entry is added.
                                                            if(!(synCanRejRefCountLastIndex.equals("efha7^K#cjD$S*6")))
                                                                synCanRejAddMap.put("RefusalsCounter/0/" + String.valueOf(Integer.valueOf(synCanRejRefCountLastIndex) + 1), abbrevName);
                                                            else{
                                                                synCanRejAddMap.put("RefusalsCounter/0/0", abbrevName);
                                                                // RefusalsTotalCount gets a new entry only when the
                                                                // counter restarts at "0". The same last-plus-one
                                                                // rule applies, so a last key of "2" writes
                                                                // "RefusalsTotalCount/3".
                                                                if(!(synCanRejRefTotCountLastIndex.equals("efha7^K#cjD$S*6")))
                                                                    synCanRejAddMap.put("RefusalsTotalCount/" + String.valueOf(Integer.valueOf(synCanRejRefTotCountLastIndex) + 1), "0");
                                                                else
                                                                    synCanRejAddMap.put("RefusalsTotalCount/0", "0");
                                                            }
                                                        }
                                                        // Stamps the busy flag in the same update, so the
                                                        // flag's last change matches this write.
                                                        synCanRejAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                                                        synCanRejAddMap.put("BusyFlag/WriterID", UserID);
                                                    }

                                                    // A null map falls through to the emptyMap path,
                                                    // which releases the flag and reports false.
                                                    if(keyProblem)
                                                        synCanRejAddMap = null;

                                                    if((synCanRejAddMap != null)){
                                                        if(!(synCanRejAddMap.isEmpty()))
                                                            writeInFirebaseDB(synCanRejAddMap, new WriteInFirebaseCallback(){
                                                                    @Override
                                                                    public void writeSuccess(){
                                                                        ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback(){
                                                                            @Override
                                                                            public void busyFlagReleaseFinished(boolean isSuccess){
                                                                                synCanRejWholeMethodLatch.countDown();

                                                                                synchronized(observersGuard){
                                                                                    if(observers.containsKey("BaseBrowserActivity"))
                                                                                        observers.get("BaseBrowserActivity").onSyncCandRejected(true);
                                                                                }
                                                                                synchronized(firebaseLocalDAOGuard){
                                                                                    firebaseLocalDAO.deleteSyncCand(abbrevName);
                                                                                }
                                                                            }
                                                                        });
                                                                    }

                                                                    @Override
                                                                    public void writeFail(String failReason){
                                                                        ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback(){
                                                                            @Override
                                                                            public void busyFlagReleaseFinished(boolean isSuccess){
                                                                                synCanRejWholeMethodLatch.countDown();

                                                                                synchronized(observersGuard){
                                                                                    if(observers.containsKey("BaseBrowserActivity"))
                                                                                        observers.get("BaseBrowserActivity").onSyncCandRejected(false);
                                                                                }
                                                                            }
                                                                        });
                                                                    }
                                                                });
                                                        else
                                                            emptyMap = true;
                                                    }else
                                                        emptyMap = true;

                                                    if(emptyMap){
                                                        ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback(){
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean isSuccess){
                                                                synCanRejWholeMethodLatch.countDown();

                                                                synchronized(observersGuard){
                                                                    if(observers.containsKey("BaseBrowserActivity"))
                                                                        observers.get("BaseBrowserActivity").onSyncCandRejected(false);
                                                                }
                                                            }
                                                        });
                                                    }
                                                }

                                                break converged;
                                            }else{
                                                ReleaseBusyFlag.execute(languageShortcut, UserID, new BusyFlagReleaseCallback(){
                                                    @Override
                                                    public void busyFlagReleaseFinished(boolean isSuccess){
                                                        synCanRejWholeMethodLatch.countDown();

                                                        synchronized(observersGuard){
                                                            if(observers.containsKey("BaseBrowserActivity"))
                                                                observers.get("BaseBrowserActivity").onSyncCandRejected(false);
                                                        }
                                                    }
                                                });

                                                break converged;
                                            }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void busyFlagSetFail(){
                        // The flag was never taken, so only the run latch is released and false is
                        // reported.
                        synCanRejWholeMethodLatch.countDown();

                        synchronized(observersGuard){
                            if(observers.containsKey("BaseBrowserActivity"))
                                observers.get("BaseBrowserActivity").onSyncCandRejected(false);
                        }
                    }
                });
            }
        }).start();
    }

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
        long timeout = UnknownAbbrevsConsts.FIREBASE_LISTENER_TIMEOUT;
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
