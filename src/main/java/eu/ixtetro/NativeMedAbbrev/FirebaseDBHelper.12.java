package eu.ixtetro.NativeMedAbbrev;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import eu.ixtetro.FirebaseUtils.BusyFlagReleaseCallback;
import eu.ixtetro.FirebaseUtils.BusyFlagSetCallback;
import eu.ixtetro.FirebaseUtils.ReleaseBusyFlag;
import eu.ixtetro.FirebaseUtils.SetBusyFlag;
import eu.ixtetro.UnknownAbbrevs.ContainsSignsCallback;
import eu.ixtetro.UnknownAbbrevs.FirebaseLocalDAO;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import eu.ixtetro.UnknownAbbrevs.WriteInFirebaseCallback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class FirebaseDBHelper {

    /**
     * A static latch shared by all instances. Votes wait on it while a construct method from any
     * instance is still running.
     */
    static CountDownLatch constructWholeMethodLatch = null;
    static final Object constructWholeMethodLatchGuard = new Object();
    private boolean onlyNewStyle = false;
    private final Object OnlyNewStyleGuard = new Object();
    private String languageShortcut = "";
    private String UserID = "";
    private Map<String, IFirebaseDBHelper> observers;
    private final Object observersGuard = new Object();
    private FirebaseLocalDAO firebaseLocalDAO = null;
    private final Object firebaseLocalDAOGuard = new Object();
    private int voForBusyFlagTransactionResult = 0;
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
    private String voForVotesFor = null;
    private String voForVotesAgainst = null;
    private String voForQueryAuthor = null;
    private String voForAnswerAuthor = null;
    private String voForCreditsNum = null;
    private String voForRankingNum = null;
    private String voForQueryAuthorAbbrevName = null;
    private String voForAbbrevNodeKey = null;
    private String voForAnswerInAnswersNode = null;
    /**
     * Held by the vote currently running. The next call waits on it.
     */
    private CountDownLatch voForWholeMethodLatch = null;
    private CountDownLatch voForAnswerAuthorListenerLatch = null;
    private CountDownLatch voForQueryAuthorListenerLatch = null;
    private CountDownLatch voForCreditsListenerLatch = null;
    private CountDownLatch voForRankingListenerLatch = null;
    private CountDownLatch voForQueryAuthorAbbrevNameListenerLatch = null;
    private CountDownLatch voForAnswersListenerLatch = null;
    private CountDownLatch voForAnswersTimestampsListenerLatch = null;
    private CountDownLatch voForVotesForListenerLatch = null;
    private CountDownLatch voForVotesAgainstListenerLatch = null;
    private CountDownLatch voForContainsSignsLatch = null;
    private CountDownLatch voForAbbrevKeyMapListenerLatch = null;
    /**
     * Built on the collecting thread under voForListenersGuard. Null values in it mean deletion in
     * the multi-path update.
     */
    private Map<String, Object> voForAddMap = null;
    private boolean voForIsEmptyVoting = false;
    private boolean voForIsNewStyle = false;
    private boolean voForOnlyNewStyle = false;
    /**
     * Replaced at the start of each vote. Listener threads reach it through the field, so they
     * read the current vote's flag.
     */
    private ListenerTimeoutFlag voForListenersTimeout = null;
    private final Object voForListenersTimeoutGuard = new Object();
    /**
     * Guards all voFor result strings and the start of the lookup chain.
     */
    private final Object voForListenersGuard = new Object();
    private final Object voForWholeMethodLatchGuard = new Object();
    private boolean loadNewAnsOnlyNewStyle = false;
    private Map<String, Object> addExplAddMap = null;
    /**
     * Read only for notification votes. Other votes read the flag held in UnknownAbbrevsStorage.
     */
    boolean isIpixUser = false;

    // Shared flag telling the listener chain that one of its lookups timed out
    private static class ListenerTimeoutFlag {
        /**
         * Starts false for each vote, because a new instance is made before the busy flag is
         * taken.
         */
        private boolean flag = false;

        public ListenerTimeoutFlag() {}

        public boolean getFlag() {
            return flag;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }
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
}
