package eu.ixtetro.NativeMedAbbrev;

import android.content.SharedPreferences;
import com.google.firebase.database.ValueEventListener;
import eu.ixtetro.UnknownAbbrevs.CheckDBService;
import eu.ixtetro.UnknownAbbrevs.FirebaseLocalDAO;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Holds per-operation state for each database workflow in separate prefixed field groups:
 * construct, synLocDB, voAg, voFor, loadAns, loadAbb, remOver, newAbbrev and loadNewAns. Fields
 * from one group should not be reused by another, or two concurrent operations would overwrite
 * each other's results.
 */
public class FirebaseDBHelper {
    private SharedPreferences prefs;
    /**
     * Single shared instance. The field is static, so every caller in the process sees the same
     * helper and the same per-operation state.
     */
    private static FirebaseDBHelper instance = null;

    /**
     * Static, unlike the other whole-method latches, so it is shared by every FirebaseDBHelper
     * object. Reassign it only while holding constructWholeMethodLatchGuard. A CountDownLatch
     * cannot be reset once it reaches zero, so each run needs a fresh one.
     */
    static CountDownLatch constructWholeMethodLatch = null;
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

    private ListenerTimeoutThread constructCreditsListenerTimeoutThread = null;
    private ListenerTimeoutThread constructAbbrevNameListenerTimeoutThread = null;
    private ListenerTimeoutThread constructAvailabilityListenerTimeoutThread = null;
    private ListenerTimeoutThread constructAdFreqListenerTimeoutThread = null;
    private ListenerTimeoutThread constructNotifyListenerTimeoutThread = null;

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



    //CALCULATE VOTING
    // variables for voting for
    private Map<String, Object> voForAddMap = null;
    /**
     * Lock object for voForWholeMethodLatch. The voting-for state is kept apart from the
     * voting-against state so that both can run without sharing fields.
     */
    private final Object voForWholeMethodLatchGuard = new Object();
    private CountDownLatch voForWholeMethodLatch = null;
    private final Object voForListenersTimeoutGuard = new Object();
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



    //LOAD ANSWERS
    //variables for loading answers
    private ValueEventListener loadAnsAnswerContentListener = null;

    /**
     * The only listener in the load-answers group that has its own timeout thread.
     */
    private ListenerTimeoutThread loadAnsAnswerContentListenerTimeoutThread = null;

    /**
     * Volatile so that a change made on one thread is seen by a retry loop running on another
     * without needing a lock.
     */
    private volatile boolean loadAnsRepeatAnswerChoose = false;
    private volatile boolean loadAnsRepeatExcludeOwn = false;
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
     * Read and written under newAbbrevListenersTimeoutGuard.
     */
    private ListenerTimeoutFlag newAbbrevListenersTimeout = null;
    private final Object newAbbrevListenersTimeoutGuard = new Object();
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

}
