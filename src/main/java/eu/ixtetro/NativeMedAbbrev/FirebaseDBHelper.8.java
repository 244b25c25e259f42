package eu.ixtetro.NativeMedAbbrev;
import android.content.SharedPreferences;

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
import eu.ixtetro.UnknownAbbrevs.ContentUtils;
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

/**
 * Adds a user's explanation for an abbreviation to the shared database. It reads several nodes
 * first, then writes everything in one multi-path update while holding the server-side busy flag.
 */
public class FirebaseDBHelper {

    /**
     * Static guard, so every instance of this class waits on the same construct latch before
     * starting an add.
     */
    static final Object constructWholeMethodLatchGuard = new Object();
    /**
     * While this latch is non-null and above zero, addNewExplanation blocks at its start until it
     * reaches zero.
     */
    static CountDownLatch constructWholeMethodLatch = null;

    private boolean onlyNewStyle = false;
    private final Object OnlyNewStyleGuard = new Object();
    private String languageShortcut = "";
    private SharedPreferences prefs;
    private final Object prefsGuard = new Object();
    private String UserID = "";
    private Map<String, IFirebaseDBHelper> observers;
    private final Object observersGuard = new Object();
    private FirebaseLocalDAO firebaseLocalDAO = null;
    private final Object firebaseLocalDAOGuard = new Object();

    /**
     * Reset to -1 before each SetBusyFlag call.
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

    private CountDownLatch addExplWholeMethodLatch = null;

    private CountDownLatch addExplRefCountListenerLatch = null;
    private CountDownLatch addExplRefCountLastListenerLatch = null;
    private CountDownLatch addExplRefTotListenerLatch = null;
    private CountDownLatch addExplRefTotLastListenerLatch = null;
    private CountDownLatch addExplQueryAuthorListenerLatch = null;
    private CountDownLatch addExplAnswerAuthorListenerLatch = null;
    private CountDownLatch addExplRefNumListenerLatch = null;
    private CountDownLatch addExplAbbrevKeyMapListenerLatch = null;
    private CountDownLatch addExplContainsSignsLatch = null;

    private Map<String, Object> addExplAddMap = null;

    private boolean addExplIsIpixUser = false;
    private boolean addExplIsNewStyle = false;
    private boolean addExplOnlyNewStyle = false;
    /**
     * Shared by every timeout thread of one add. A set flag means at least one read timed out, and
     * the collected values are not used.
     */
    private ListenerTimeoutFlag addExplListenersTimeout = null;
    private final Object addExplListenersTimeoutGuard = new Object();
    private final Object addExplListenersGuard = new Object();
    private final Object addExplWholeMethodLatchGuard = new Object();

    /**
     * Not read by addNewExplanation, which takes the user kind from UnknownAbbrevsStorage instead.
     */
    boolean isIpixUser = false;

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
     * Shared per add between the timeout threads and the listeners. It is read and set under
     * addExplListenersTimeoutGuard, because the class does no locking itself.
     */
    private static class ListenerTimeoutFlag{

        private boolean flag = false;

        public ListenerTimeoutFlag() {

        }

        public boolean getFlag() {
            return flag;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }
    }
}
