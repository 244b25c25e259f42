package eu.ixtetro.NativeMedAbbrev;

import android.content.SharedPreferences;
import com.google.firebase.database.ValueEventListener;
import eu.ixtetro.UnknownAbbrevs.CheckDBService;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Holds the per-operation state for each database operation as a set of fields sharing a prefix
 * (addExpl, synCanAcc, synCanRej, addAbbrExpl, and others), so two operations with different
 * prefixes never share a latch, listener or result field.
 */
public class FirebaseDBHelper {

	/**
	 * Final so that it can serve as a monitor; reassigning a guard object would let two threads
	 * lock different objects and lose mutual exclusion.
	 */
	private final Object loadNewAnsListenersGuard = new Object();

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
	private final Object addAbbrExplListenersGuard = new Object();
	private final Object addAbbrExplListenersTimeoutGuard = new Object();
	
	private CountDownLatch addAbbrExplWholeMethodLatch = null;
	private CountDownLatch addAbbrExplRankingListenerLatch = null;
	
	private String addAbbrExplRanking = null;
	
	private Map<String, Object> addAbbrExplAddMap = null;
	
	private ListenerTimeoutFlag addAbbrExplListenersTimeout = null;
	
	private ListenerTimeoutThread addAbbrExplRankingListenerTimeoutThread = null;
	
	private boolean addAbbrExplShouldTurnOff = false;
	
	private CountDownLatch clAdFrWholeMethodLatch = null;
	private final Object clAdFrWholeMethodLatchGuard = new Object();
	
	private Map<String, Object> clAdFrAddMap = null;
	
	private CountDownLatch relBusyWholeMethodLatch = null;
	private final Object relBusyWholeMethodLatchGuard = new Object();
	
	private CountDownLatch chanAvailWholeMethodLatch = null;
	private final Object chanAvailWholeMethodLatchGuard = new Object();
	
	/**
	 * Unlike the other latch and guard pairs, these two have package access and can be reached
	 * from other classes in this package.
	 */
	CountDownLatch contSignWholeMethodLatch = null;
	final Object contSignWholeMethodLatchGuard = new Object();
	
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
	
	private CountDownLatch chkDatWholeMethodLatch = null;
	
	private CountDownLatch chkDatLatch = null;
	
	private final Object chkDatWholeMethodLatchGuard = new Object();
	
	private String chkDatReturnValue = null;
	private String chkDatDatabaseError = null;
	
	private int chkDatConnectionRetryCounter = 0;
	
	private boolean chkDatConnectionProblem = false;
	private boolean chkDatWriteSuccess = false;
	
	private CountDownLatch chSynDBWholeMethodLatch = null;
	private final Object chSynDBWholeMethodLatchGuard = new Object();

	/**
	 * Public and null until it is set, so callers must check for null before they read it.
	 */
	public Map<String, String> newAnswerInfoPackage = null;

	/**
	 * Package access with no modifier, separate from the private addExplIsIpixUser that the
	 * addExpl operation keeps for itself.
	 */
	boolean isIpixUser = false;
	
	public FirebaseDBHelper(SharedPreferences settings, String psln,
			CheckDBService ser) {
	}

	/**
	 * Wraps the timeout boolean in an object so that one shared reference can be handed around and
	 * changed in place, which a plain boolean field cannot do.
	 */
	private static class ListenerTimeoutFlag {
		
		/**
		 * Has no synchronization of its own, so threads that share one instance must use the guard
		 * that goes with it.
		 */
		private boolean flag = false;
		
		public ListenerTimeoutFlag() {}
		
		public boolean getFlag() {
			return flag;
		}
		
		/**
		 * Does no check, so any caller can set the flag back to false.
		 */
		public void setFlag(boolean flag) {
			this.flag = flag;
		}
	}
}
