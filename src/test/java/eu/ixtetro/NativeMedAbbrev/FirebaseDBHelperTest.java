/*
 * Runs FirebaseDBHelper against the in-memory Firebase database with up to three simulated users,
 * each with its own SharedPreferences file. It reads the tree under /PL to check credits, flags,
 * questions, answers, votes and own pairs. A proxy observer records each IFirebaseDBHelper
 * callback as a string such as "onVotedFor[true]". Each action helper clears that log, starts the
 * action, waits for a callback and requires exactly one. switchTo drops the current helper and the
 * shared question storage before starting as another user, and every wait pumps the main looper,
 * where database listeners fire.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import eu.ixtetro.Consts.Callback;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The "ask other users" jobs of FirebaseDBHelper against the in-memory Firebase stand-in: the
 * user node, questions, answers, votes, the key-sign check and own pairs.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseDBHelperTest {
    /**
     * Index 0, 1 and 2 act as users A, B and C, because each prefs file keeps its own firebasekey.
     */
    private static final String[] PREFS = {"options", "options_user_b", "options_user_c"};

    private final Context context = RuntimeEnvironment.getApplication();
    private FirebaseDBHelper current;
    /**
     * A synchronized list lets the observer add entries from whatever thread a callback runs on
     * while the test thread reads them.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final IFirebaseDBHelper observer = (IFirebaseDBHelper) Proxy.newProxyInstance(
            IFirebaseDBHelper.class.getClassLoader(), new Class<?>[]{IFirebaseDBHelper.class},
            (proxy, method, args) -> {
                // Object methods reach the proxy too. Answering equals by identity, a fixed
                // hashCode and a fixed toString keeps them out of the log.
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? 0 : "observer";
                }
                // Logs the name plus Arrays.toString of the arguments, so onVotedFor(true) gives
                // "onVotedFor[true]" and a call without arguments gives just the name.
                calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                return null;
            });

    @Before
    @After
    public void reset() {
        // Runs both before and after each test: it wipes the whole tree, drops the helper and the
        // question storage, and clears all three prefs files so no user ID carries over.
        FirebaseDatabase.getInstance().getReference().setValue(null, null);
        if (current != null) {
            current.clearInstance();
        }
        UnknownAbbrevsStorage.clearInstance();
        for (int i = 0; i < PREFS.length; i++) {
            prefs(i).edit().clear().commit();
        }
    }

    @Test
    public void firstStartCreatesTheUserNodeAndAQuestionIsStoredOnce() {
        FirebaseDBHelper helper = start(0);
        String uid = helper.getUserID();
        assertEquals(uid, prefs(0).getString("firebasekey", null));
        // A new user starts with 3 credits, the service available and no open question.
        assertEquals("3", read("Users/" + uid + "/Credits"));
        assertEquals("1", read("Users/" + uid + "/ServiceAvailable"));
        assertEquals("0", read("Users/" + uid + "/HasQuestion"));

        ask(helper, "HbA1c", "abbrevAddedToDB[true]");
        assertEquals(uid, read("Abbrevs/HbA1c/QueryAuthor"));
        assertEquals("HbA1c", read("Users/" + uid + "/AbbrevName"));
        // Asking costs one credit, so 3 becomes 2.
        assertEquals("2", read("Users/" + uid + "/Credits"));
        assertEquals("1", read("Users/" + uid + "/HasQuestion"));

        // Asking the same abbrev again reports it as already present and leaves the credits at 2.
        ask(helper, "HbA1c", "abbrevAlreadyInDB");
        assertEquals("2", read("Users/" + uid + "/Credits"));

        ask(helper, "i.v.", "abbrevAddedToDB[true]"); // replaces the open question; a name with signs
        // The new question replaces the open one, so the HbA1c node is gone.
        assertNull(read("Abbrevs/HbA1c"));
        // A name with signs is stored under a generated key. AbbrevKeyMap maps that key back to
        // "i.v.", and the third question leaves 1 credit.
        Map<?, ?> keyMap = (Map<?, ?>) read("AbbrevKeyMap");
        assertEquals(Collections.singletonList("i.v."), new ArrayList<>(keyMap.values()));
        String key = (String) keyMap.keySet().iterator().next();
        assertEquals(uid, read("Abbrevs/" + key + "/QueryAuthor"));
        assertEquals("i.v.", read("Abbrevs/" + key + "/AbbrevName"));
        assertEquals("1", read("Users/" + uid + "/Credits"));
    }

    @Test
    public void answersReachTheAskerAndVotesDecideOnThem() {
        String a = ask(start(0), "CRP", "abbrevAddedToDB[true]");
        String b = ask(switchTo(1), "ALT", "abbrevAddedToDB[true]");
        // Unanswered questions are listed under RefusalsCounter/0 in the order they were asked.
        assertEquals(Arrays.asList("CRP", "ALT"), read("RefusalsCounter/0"));

        FirebaseDBHelper answerer = switchTo(2);
        explain(answerer, "CRP", "białko C-reaktywne");
        explain(answerer, "ALT", "aminotransferaza alaninowa");
        String c = answerer.getUserID();
        assertEquals("białko C-reaktywne", read("Abbrevs/CRP/AnswerContent"));
        assertEquals(c, read("Abbrevs/CRP/AnswerAuthor"));
        // A fresh answer starts at a net vote of 0, both in Answers and in the answerer's
        // AnswerName.
        assertEquals("0", read("Answers/CRP"));
        assertEquals("0", read("Users/" + c + "/AnswerName/CRP"));
        // Each asker's Notify is set to its own abbrev. Once both questions have answers, the
        // RefusalsCounter/0 list is gone.
        assertEquals("CRP", read("Users/" + a + "/Notify"));
        assertEquals("ALT", read("Users/" + b + "/Notify"));
        assertNull(read("RefusalsCounter/0"));

        FirebaseDBHelper helperA = switchTo(0); // the asker starts again and hears of the answer
        // The answer notice reaches the observer when user A starts again, and its fields are kept
        // in UnknownAbbrevsStorage.answerToNotify.
        waitUntil("onNewAnswerPresent", () -> calls.contains("onNewAnswerPresent"));
        assertEquals("białko C-reaktywne", UnknownAbbrevsStorage.getInstance().answerToNotify.get("AnswerContent"));
        vote(helperA, "CRP", true, true); // from the new-answer popup
        assertEquals("1", read("Abbrevs/CRP/VotesFor"));
        // Voting from the popup clears A's Notify. One net vote for is not yet enough to make CRP
        // a sync candidate.
        assertNull(read("Users/" + a + "/Notify"));
        assertNull(read("SyncCandidates/CRP"));
        vote(helperA, "ALT", false, false); // rating someone else's answer
        assertEquals("1", read("Abbrevs/ALT/VotesAgainst"));

        FirebaseDBHelper helperB = switchTo(1);
        waitUntil("onNewAnswerPresent", () -> calls.contains("onNewAnswerPresent"));
        assertEquals("ALT", UnknownAbbrevsStorage.getInstance().answerToNotify.get("AbbrevName"));
        vote(helperB, "CRP", true, false); // second net vote for: a sync candidate
        // A net vote of 2 moves CRP to SyncCandidates, removes it from Answers, closes A's
        // question and raises C's Ranking to 2.
        assertEquals("0", read("SyncCandidates/CRP"));
        assertNull(read("Answers/CRP"));
        assertEquals("0", read("Users/" + a + "/HasQuestion"));
        assertEquals("2", read("Users/" + c + "/Ranking"));
        vote(helperB, "ALT", false, true); // second net vote against: rejected
        // The rejected answer loses its content and author. The question goes back to open with
        // QueryAuthor B and RefusalsCount 0, and answerer C loses the service.
        assertNull(read("Abbrevs/ALT/AnswerContent"));
        assertNull(read("Abbrevs/ALT/AnswerAuthor"));
        assertNull(read("Answers/ALT"));
        assertEquals(b, read("Abbrevs/ALT/QueryAuthor"));
        assertEquals("0", read("Abbrevs/ALT/RefusalsCount"));
        assertEquals(Collections.singletonList("ALT"), read("RefusalsCounter/0"));
        assertTrue(((Map<?, ?>) read("AbbrevKeyMap")).containsValue("ALT"));
        assertEquals("0", read("Users/" + c + "/ServiceAvailable"));
    }

    @Test
    public void containsSignsFindsTheFirebaseKeySigns() {
        FirebaseDBHelper helper = start(0);
        // Names containing '.', '#', '$' or '[' are expected to report signs; letters, digits and
        // '-' are not.
        for (String name : new String[]{"i.v.", "a#b", "U$D", "x[1]", "IgG", "5-ASA"}) {
            AtomicReference<Boolean> result = new AtomicReference<>();
            helper.containsSigns(name, result::set);
            waitUntil("containsSigns " + name, () -> result.get() != null);
            // The message is the name, so a failure shows which one.
            assertEquals(name, !name.equals("IgG") && !name.equals("5-ASA"), result.get());
        }
    }

    @Test
    public void ownPairIsStoredInFirebaseAndLocallyWithTheSameKey() {
        DatabaseAdapterStat.Init(context, "pl");
        DatabaseAdapterStat.Instance().Open();
        FirebaseDBHelper helper = start(0);
        // The callback receives the new pair's Firebase key and stores the pair locally with it,
        // holding DatabaseAdapterGuard while it uses the shared adapter.
        helper.addAbbrevExplanationPair("QWZ", "własne wyjaśnienie", null, new Callback<String>() {
            @Override
            public void call(String firebaseKey) {
                synchronized (DatabaseAdapterStat.DatabaseAdapterGuard) {
                    DatabaseAdapterStat.Instance().addAbbrevExplanationPair("QWZ", "własne wyjaśnienie", firebaseKey);
                }
            }
        });
        AtomicReference<String> key = new AtomicReference<>();
        // Polls the local OwnAbbrevs table until the pair appears, which also yields the key for
        // the remote check.
        waitUntil("local own pair", () -> {
            key.set(ownPairKey("QWZ"));
            return key.get() != null;
        });
        Map<?, ?> stored = (Map<?, ?>) read("OwnExplanations/" + key.get());
        assertNotNull(stored);
        assertEquals("QWZ", stored.get("AbbrevName"));
        assertEquals("własne wyjaśnienie", stored.get("Explanation"));
        assertEquals(helper.getUserID(), stored.get("Author"));
        assertEquals("2", read("Users/" + helper.getUserID() + "/Ranking"));
    }

    // ---- helpers

    private SharedPreferences prefs(int user) {
        return context.getSharedPreferences(PREFS[user], Context.MODE_PRIVATE);
    }

    /** getInstance as BaseBrowserActivity calls it, waiting until the start has finished. */
    private FirebaseDBHelper start(int user) {
        // The user's prefs file is handed in, and the saved firebasekey there is compared with
        // getUserID below.
        FirebaseDBHelper helper = FirebaseDBHelper.getInstance("pl", prefs(user), context);
        helper.addObserver(observer, "BaseBrowserActivity");
        current = helper;
        // Start counts as finished only when the construct latch reaches zero and the user ID is
        // saved to prefs.
        waitUntil("start", () -> FirebaseDBHelper.constructWholeMethodLatch.getCount() == 0
                && prefs(user).getString("firebasekey", "").equals(helper.getUserID()));
        return helper;
    }

    private FirebaseDBHelper switchTo(int user) {
        // The log is cleared first so callbacks from the previous user don't count, and
        // clearInstance runs before start so getInstance uses the new prefs.
        calls.clear();
        current.clearInstance();
        UnknownAbbrevsStorage.clearInstance();
        return start(user);
    }

    /** Asks about abbrev as BaseBrowserActivity does (overriding an open question); returns the user's ID. */
    private String ask(FirebaseDBHelper helper, String abbrev, String expectedCall) {
        calls.clear();
        // The override flag is true only while the storage shows an open question
        // (hasActiveQuestion == 1), so a new ask replaces it.
        helper.initializeNewAbbrevAddition(abbrev, UnknownAbbrevsStorage.getInstance().hasActiveQuestion == 1);
        // Waits for the first callback, then requires the log to hold exactly expectedCall and
        // nothing else.
        waitUntil(expectedCall, () -> !calls.isEmpty());
        assertEquals(Collections.singletonList(expectedCall), calls);
        return helper.getUserID();
    }

    private void explain(FirebaseDBHelper helper, String abbrev, String explanation) {
        calls.clear();
        helper.addNewExplanation(abbrev, explanation);
        waitUntil("explanation", () -> !calls.isEmpty());
        assertEquals(Collections.singletonList("onNewExplanationAdded[true]"), calls);
    }

    /** A vote as AskingDialog casts it: from the new-answer popup or when rating answers. */
    private void vote(FirebaseDBHelper helper, String abbrev, boolean isFor, boolean fromPopup) {
        calls.clear();
        if (isFor) {
            // The third argument is false in every vote made here.
            helper.onVotedFor(abbrev, fromPopup, false);
        } else {
            helper.onVotedAgainst(abbrev, fromPopup, false);
        }
        waitUntil("vote", () -> !calls.isEmpty());
        assertEquals(Collections.singletonList((isFor ? "onVotedFor" : "onVotedAgainst") + "[true]"), calls);
    }

    /** The value under /PL/path in the in-memory database (null when missing). */
    private Object read(String path) {
        AtomicReference<DataSnapshot> snapshot = new AtomicReference<>();
        // A single-value listener on /PL/path. getValue gives a Map for a node, a String for a
        // leaf and a List for array-like children such as RefusalsCounter/0.
        FirebaseDatabase.getInstance().getReference().child("PL/" + path)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        snapshot.set(dataSnapshot);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        fail(error.toString());
                    }
                });
        waitUntil("read " + path, () -> snapshot.get() != null);
        return snapshot.get().getValue();
    }

    private String ownPairKey(String abbrev) {
        SQLiteDatabase own = new OwnAbbrevsDBHelper(context).getReadableDatabase();
        // The parameterized query returns the first FirebaseKey for the abbrev, or null when no
        // row exists. The database is closed even on failure.
        try (Cursor cursor = own.rawQuery("SELECT FirebaseKey FROM OwnAbbrevs WHERE Abbrev = ?", new String[]{abbrev})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            own.close();
        }
    }

    /** Runs the main looper (where database listeners fire) until the condition holds, for up to 20 s. */
    private static void waitUntil(String what, BooleanSupplier condition) {
        // Uses a 20-second deadline; fail throws an AssertionError, which ends the loop.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            // idleMainLooper runs the queued main-thread work where listeners fire, and the 5 ms
            // sleep gives other threads time to post.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
