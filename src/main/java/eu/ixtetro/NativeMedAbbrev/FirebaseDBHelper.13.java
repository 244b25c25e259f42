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

    private boolean onlyNewStyle = false;

    private final Object OnlyNewStyleGuard = new Object();

    private String languageShortcut = "";

    private String UserID = "";

    boolean isIpixUser = false;

    private final Object observersGuard = new Object();

    private Map<String, IFirebaseDBHelper> observers;

    private FirebaseLocalDAO firebaseLocalDAO = null;

    private final Object firebaseLocalDAOGuard = new Object();

    /**
     * Static latch shared by all instances. While it is non-null and not at zero, new vote runs
     * wait.
     */
    static CountDownLatch constructWholeMethodLatch;
    static final Object constructWholeMethodLatchGuard;
    static
    {
        constructWholeMethodLatchGuard = new Object();

        constructWholeMethodLatch = null;
    }

    private final Object voForListenersGuard = new Object();

    private final Object voForListenersTimeoutGuard = new Object();

    private final Object voAgWholeMethodLatchGuard = new Object();
    private final Object voAgListenersGuard = new Object();
    private final Object voAgListenersTimeoutGuard = new Object();

    private int voAgBusyFlagTransactionResult = -1;

    private ValueEventListener voAgQueryAuthorAbbrevNameListener;
    private ValueEventListener voAgRefCountListener;
    private ValueEventListener voAgRefTotCountListener;
    private ValueEventListener voAgAnswersTimestampsListener;
    private ValueEventListener voAgAbbrevKeyMapListener;
    private ValueEventListener voAgAnswersListener;
    private ValueEventListener voAgVotesForListener;
    private ValueEventListener voAgVotesAgainstListener;
    private ValueEventListener voAgQueryAuthorListener;
    private ValueEventListener voAgAnswerAuthorListener;

    private ListenerTimeoutThread voAgQueryAuthorAbbrevNameListenerTimeoutThread;
    private ListenerTimeoutThread voAgRefCountListenerTimeoutThread;
    private ListenerTimeoutThread voAgRefTotCountListenerTimeoutThread;
    private ListenerTimeoutThread voAgAnswersTimestampsListenerTimeoutThread;
    private ListenerTimeoutThread voAgAbbrevKeyMapListenerTimeoutThread;
    private ListenerTimeoutThread voAgAnswersListenerTimeoutThread;
    private ListenerTimeoutThread voAgVotesForListenerTimeoutThread;
    private ListenerTimeoutThread voAgVotesAgainstListenerTimeoutThread;
    private ListenerTimeoutThread voAgQueryAuthorListenerTimeoutThread;
    private ListenerTimeoutThread voAgAnswerAuthorListenerTimeoutThread;

    private String voAgVotesFor;
    private String voAgVotesAgainst;
    private String voAgQueryAuthor;
    private String voAgAnswerAuthor;
    private String voAgQueryAuthorAbbrevName;
    private String voAgRefCountLastIndex;
    private String voAgRefTotCountLastIndex;
    private String voAgAbbrevNodeKey;
    private String voAgAnswerInAnswersNode;

    private CountDownLatch voAgWholeMethodLatch;
    private CountDownLatch voAgQueryAuthorAbbrevNameListenerLatch;
    private CountDownLatch voAgRefCountListenerLatch;
    private CountDownLatch voAgRefTotCountListenerLatch;
    private CountDownLatch voAgAnswersTimestampsListenerLatch;
    private CountDownLatch voAgAbbrevKeyMapListenerLatch;
    private CountDownLatch voAgAnswersListenerLatch;
    private CountDownLatch voAgVotesForListenerLatch;
    private CountDownLatch voAgVotesAgainstListenerLatch;
    private CountDownLatch voAgQueryAuthorListenerLatch;
    private CountDownLatch voAgAnswerAuthorListenerLatch;
    private CountDownLatch voAgContainsSignsLatch;

    private Map<String, Object> voAgAddMap;

    private boolean voAgIsEmptyVoting;
    private boolean voAgIsNewStyle;
    private boolean voAgOnlyNewStyle;

    private ListenerTimeoutFlag voAgListenersTimeout;

    /**
     * Mutable flag shared by a run's ListenerTimeoutThreads. Reads and writes go through
     * voAgListenersTimeoutGuard.
     */
    private static class ListenerTimeoutFlag
    {
        private boolean flag;

        public ListenerTimeoutFlag()
        {
            super();

            flag = false;
        }

        public boolean getFlag()
        {
            return flag;
        }

        public void setFlag(boolean flag)
        {
            this.flag = flag;
        }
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
}
