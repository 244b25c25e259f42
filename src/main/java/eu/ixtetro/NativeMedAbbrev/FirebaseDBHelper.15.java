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
import eu.ixtetro.UnknownAbbrevs.WriteInFirebaseCallback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class FirebaseDBHelper {

    /**
     * Mutable holder for the timeout state shared by one run's timeout threads. Access goes
     * through synCanRejListenersTimeoutGuard.
     */
    private static class ListenerTimeoutFlag{

        private boolean flag;

        public ListenerTimeoutFlag(){
            flag = false;
        }

        public boolean getFlag(){
            return flag;
        }

        public void setFlag(boolean flagValue){
            flag = flagValue;
        }
    }

    private Map<String, IFirebaseDBHelper> observers;
    private boolean onlyNewStyle = false;
    private final Object OnlyNewStyleGuard = new Object();
    private String languageShortcut = "";
    private String UserID = "";
    private final Object observersGuard = new Object();
    private FirebaseLocalDAO firebaseLocalDAO = null;
    private final Object firebaseLocalDAOGuard = new Object();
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
    /**
     * Shared across instances. While it is non-null and above zero, rejections wait for it to
     * reach zero.
     */
    static CountDownLatch constructWholeMethodLatch = null;
    static final Object constructWholeMethodLatchGuard = new Object();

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
}
