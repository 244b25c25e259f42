/*
 * Drives the browser screen under Robolectric against a Firebase database seeded the way other
 * users' devices would leave it, taps through the AskingDialog, and then checks database paths and
 * local preferences. Before each test the database root and the app's singletons are cleared, and
 * five users are written. The seeding helpers then add questions, answers or sync candidates under
 * the "PL" node, each created a minute after the last. start() waits until the list is filled and
 * the service flag has been read. Actions go through openPageAndComeBack or searchAndClear, which
 * both end on the list where the dialog appears. Asynchronous results are awaited with eventually,
 * read blocks on a single-value listener, and dao opens a fresh FirebaseLocalDAO for each query.
 */
package eu.ixtetro.UnknownAbbrevs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import eu.ixtetro.NativeMedAbbrev.GlobalAbbrevsList;
import eu.ixtetro.NativeMedAbbrev.Storage;
import eu.ixtetro.NativeMedAbbrevLib.R;
import pl.net.ixtetro.NativeMedAbbrev.AppHost;
import pl.net.ixtetro.NativeMedAbbrev.BrowserActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With a second and third user's data in the shared database: answering another user's
 * question, rating another user's answer (and, as an iPix user, a sync candidate), and hearing
 * about a new answer to one's own question, each through the AskingDialog the running browser
 * screen shows. Then the rules those rest on: "no" and "don't ask", a refused answer form, and a
 * rejecting vote.
 */
@RunWith(RobolectricTestRunner.class)
public class AskingDialogTest {

    /**
     * Fixed ids in the shape of Firebase push keys; ME is saved as "firebasekey", so the app acts
     * as that user, while the others exist only as database data.
     */
    static final String ME = "-MeUser0000000000001";
    static final String ASKER = "-Asker00000000000001";
    static final String ASKER2 = "-Asker00000000000002";
    static final String ANSWERER = "-Answerer00000000001";
    static final String ANSWERER2 = "-Answerer00000000002";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * These "options" preferences carry the flags the tests set and check, among them
     * "firebasekey", "ask_dtknow", "wr_answ_count", "secret_search", "unknown_abbrevs_avail" and
     * "abbr_not_show".
     */
    private final SharedPreferences prefs = context.getSharedPreferences("options", Context.MODE_PRIVATE);
    /**
     * Holds the running activity between start and leave; null means no activity is alive, which
     * leaveTheApp relies on.
     */
    private ActivityController<BrowserActivity> controller;
    /** Creation times of the other users' entries, an hour ago and a minute apart, oldest first. */
    private long created = System.currentTimeMillis() - 3600_000;

    @Before
    public void freshDeviceAndDatabase() {
        // Setting the root to null empties the whole database, so no paths written by an earlier
        // test remain.
        FirebaseDatabase.getInstance().getReference().setValue(null, null);
        UnknownAbbrevsStorage.clearInstance();
        Storage.getInstance().clearInstance();
        // Clears global lists 0, 1 and 2, so every test begins with an empty set of lists.
        for (int list = 0; list < 3; list++) GlobalAbbrevsList.getInstance().clearAbbrevsList(list);
        // this device's user is known to the database; the disclaimer was accepted earlier
        prefs.edit().clear().putString("firebasekey", ME).putInt("WikiDisc", 100).commit();
        // ME and both answerers start with Credits "3" and the askers with "2"; the rating tests
        // expect an approved answerer's credits to go from 3 to 4.
        user(ME, "3");
        user(ASKER, "2");
        user(ASKER2, "2");
        user(ANSWERER, "3");
        user(ANSWERER2, "3");
    }

    @After
    public void leaveTheApp() {
        // leave() also sets controller to null, so an activity is torn down only if a test left
        // one running.
        if (controller != null) leave();
        UnknownAbbrevsStorage.clearInstance();
    }

    // ---------------------------------------------------------------------------------------
    // Answer another user's question (ABBREV mode)
    // ---------------------------------------------------------------------------------------

    @Test
    public void answersAnotherUsersQuestionAfterSkippingOne() {
        // QWZ takes refusal-queue slot 0 and is created first; HXL takes slot 1 and is a minute
        // newer, so HXL is the one offered first.
        question(ASKER, "QWZ", 0);
        question(ASKER2, "HXL", 1);
        BrowserActivity activity = start();
        // Waits until the app has copied both questions into its local table as not yet seen,
        // before the user moves anywhere.
        assertTrue(eventually(() -> dao(FirebaseLocalDAO::countNotSeenAbbrevs) == 2));

        // back from a page, the newest question is offered; the user asks for another one
        openPageAndComeBack(activity, "AIDS");
        Dialog dialog = waitForDialog();
        assertEquals("HXL", text(dialog, R.id.askingAbbrevName));
        // The don't-ask box stays hidden because "ask_dtknow" was cleared and no "no" answers have
        // been counted yet.
        assertEquals(View.GONE, dialog.findViewById(R.id.askingCheckBoxLayout).getVisibility());
        dialog.findViewById(R.id.askingAbbrevAnother).performClick();
        assertFalse(dialog.isShowing());
        // "Another" closes the dialog without writing anything, and the local table then yields
        // QWZ as the next candidate.
        assertEquals("QWZ", dao(FirebaseLocalDAO::getAbbrevAskCandidate)); // HXL refused once

        openPageAndComeBack(activity, "BMI");
        dialog = waitForDialog();
        assertEquals("QWZ", text(dialog, R.id.askingAbbrevName));
        // "Yes" swaps in the edit field and appends the explanation prompt to the title; "Cancel"
        // restores the first button row and the plain name.
        dialog.findViewById(R.id.askingAbbrevYes).performClick();
        EditText explanation = dialog.findViewById(R.id.askingAbbrevEditText);
        assertEquals(View.VISIBLE, explanation.getVisibility());
        assertEquals("QWZ - Twoje objaśnienie", text(dialog, R.id.askingAbbrevName));
        dialog.findViewById(R.id.askingAbbrevCancel).performClick();
        assertEquals(View.GONE, explanation.getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.askingAbbrevButtonsLL1).getVisibility());
        assertEquals("QWZ", text(dialog, R.id.askingAbbrevName));
        dialog.findViewById(R.id.askingAbbrevYes).performClick();

        // the mistake: adding nothing keeps the dialog open
        dialog.findViewById(R.id.askingAbbrevAdd).performClick();
        // With an empty explanation, "Add" leaves the dialog open and writes no AnswerContent.
        assertTrue(dialog.isShowing());
        assertNull(read("Abbrevs/QWZ/AnswerContent"));

        explanation.setText("zapalenie wątroby typu W");
        // A non-empty explanation writes the answer with ME as author and VotesFor "0", sets
        // ASKER's Notify to QWZ, records ME's AnswerName and Answers/QWZ, takes QWZ out of the
        // refusal queue, and adds QWZ to the local "abbr_not_show" set.
        dialog.findViewById(R.id.askingAbbrevAdd).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(eventually(() -> snackbarShows(R.string.askingExplanationAdded)));
        assertEquals("zapalenie wątroby typu W", read("Abbrevs/QWZ/AnswerContent"));
        assertEquals(ME, read("Abbrevs/QWZ/AnswerAuthor"));
        assertEquals("0", read("Abbrevs/QWZ/VotesFor"));
        assertEquals("QWZ", read("Users/" + ASKER + "/Notify"));
        assertEquals("0", read("Users/" + ME + "/AnswerName/QWZ"));
        assertEquals("0", read("Answers/QWZ"));
        assertEquals(List.of("HXL"), read("RefusalsCounter/0")); // QWZ left the refusal queue
        assertNull(read("Abbrevs/HXL/AnswerContent"));
        assertTrue(prefs.getStringSet("abbr_not_show", null).contains("QWZ"));
    }

    // ---------------------------------------------------------------------------------------
    // Rate an answer (ANSWER mode), and sync candidates for an iPix user
    // ---------------------------------------------------------------------------------------

    @Test
    public void ratesAnswersUpToTheSyncCandidateThreshold() {
        // QWZ already carries one vote for; HXL has none; MEQ was answered by ME, so it must never
        // be offered to ME.
        answer(ASKER, "QWZ", ANSWERER, "zapalenie wątroby typu W", "1", "0");
        answer(ASKER2, "HXL", ANSWERER2, "hemoksylaza", "0", "0");
        answer(ANSWERER, "MEQ", ME, "moje własne objaśnienie", "0", "0");
        BrowserActivity activity = start();
        assertTrue(eventually(() -> dao(FirebaseLocalDAO::getAnswersCount) == 3));

        // leaving the search with the clear button offers the newest answer not the user's own
        Dialog dialog = searchAndClear(activity, "ekg");
        assertEquals("HXL: czy to objaśnienie skrótu jest poprawne?", text(dialog, R.id.askingAnswerContent));
        assertEquals("hemoksylaza", text(dialog, R.id.askingAnswerExplanation));
        // One "correct" raises HXL's VotesFor from 0 to 1 and ANSWERER2's Credits from 3 to 4,
        // while Answers/HXL stays "0", showing a single vote is below the sync threshold.
        dialog.findViewById(R.id.askingAnswerCorrect).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(eventually(() -> "1".equals(read("Abbrevs/HXL/VotesFor"))));
        assertTrue(eventually(() -> snackbarShows(R.string.askingVoted)));
        assertEquals("4", read("Users/" + ANSWERER2 + "/Credits"));
        assertEquals("0", read("Answers/HXL"));

        // next time the other answer comes; its second vote makes it a sync candidate
        activity = restart();
        dialog = searchAndClear(activity, "crp");
        assertEquals("zapalenie wątroby typu W", text(dialog, R.id.askingAnswerExplanation));
        // QWZ had VotesFor "1", so this is its second vote. It moves from Answers and
        // AnswersTimestamps to SyncCandidates, clears ASKER's open question (HasQuestion "0", no
        // AbbrevName), and sets ANSWERER's Ranking to "2" and Credits from 3 to 4.
        dialog.findViewById(R.id.askingAnswerCorrect).performClick();
        assertTrue(eventually(() -> "0".equals(read("SyncCandidates/QWZ"))));
        assertNull(read("Answers/QWZ"));
        assertEquals("0", read("Users/" + ASKER + "/HasQuestion"));
        assertNull(read("Users/" + ASKER + "/AbbrevName"));
        assertEquals("2", read("Users/" + ANSWERER + "/Ranking"));
        assertEquals("4", read("Users/" + ANSWERER + "/Credits"));
        assertEquals("QWZ", childWith("SyncCandidatesTimestamps", "QWZ").get("AbbrevName"));
        assertNull(childWith("AnswersTimestamps", "QWZ"));
        assertTrue(eventually(() -> snackbarShows(R.string.askingVoted)));
    }

    @Test
    public void iPixUserAcceptsAndRejectsSyncCandidates() {
        // With "secret_search" on, clearing the search offers sync candidates to rate rather than
        // plain answers.
        prefs.edit().putBoolean("secret_search", true).commit();
        syncCandidate(ASKER, "QWZ", ANSWERER, "zapalenie wątroby typu W");
        syncCandidate(ASKER2, "HXL", ANSWERER2, "hemoksylaza");
        // MSQ is ME's own candidate and the newest of the three, so HXL is offered first and QWZ
        // after it.
        syncCandidate(ANSWERER, "MSQ", ME, "moje własne objaśnienie");
        BrowserActivity activity = start();
        assertTrue(eventually(() -> dao(FirebaseLocalDAO::getSyncCandCount) == 3));

        // the user's own candidate is the newest; the newest of the others comes instead
        Dialog dialog = searchAndClear(activity, "ekg");
        assertEquals("hemoksylaza", text(dialog, R.id.askingAnswerExplanation));
        // Accepting a candidate moves it from SyncCandidates and its timestamps node into
        // SyncAbbrevs and SyncAbbrevsTimestamps.
        dialog.findViewById(R.id.askingAnswerCorrect).performClick();
        assertTrue(eventually(() -> "0".equals(read("SyncAbbrevs/HXL"))));
        assertNull(read("SyncCandidates/HXL"));
        assertEquals("HXL", childWith("SyncAbbrevsTimestamps", "HXL").get("AbbrevName"));
        assertNull(childWith("SyncCandidatesTimestamps", "HXL"));
        assertTrue(eventually(() -> snackbarShows(R.string.askingVoted)));
        assertTrue(eventually(() -> dao(FirebaseLocalDAO::getSyncCandCount) == 1)); // not offered again

        activity = restart();
        dialog = searchAndClear(activity, "crp");
        assertEquals("zapalenie wątroby typu W", text(dialog, R.id.askingAnswerExplanation));
        // Rejecting a candidate removes it without adding it to SyncAbbrevs and deletes its answer
        // text. It also sets its author's ServiceAvailable to "0" and puts QWZ back into
        // AbbrevsTimestamps as an open question.
        dialog.findViewById(R.id.askingAnswerIncorrect).performClick();
        assertTrue(eventually(() -> read("SyncCandidates/QWZ") == null));
        assertNull(read("SyncAbbrevs/QWZ"));
        assertNull(read("Abbrevs/QWZ/AnswerContent"));
        assertEquals("0", read("Users/" + ANSWERER + "/ServiceAvailable"));
        assertEquals("QWZ", childWith("AbbrevsTimestamps", "QWZ").get("AbbrevName"));
        assertTrue(eventually(() -> snackbarShows(R.string.askingVoted)));
        assertTrue(eventually(() -> dao(FirebaseLocalDAO::getSyncCandCount) == 0));
    }

    // ---------------------------------------------------------------------------------------
    // A new answer to the user's own question (NOTIFY mode)
    // ---------------------------------------------------------------------------------------

    @Test
    public void notifiesAboutAnAnswerToTheOwnQuestionAndTakesTheVote() {
        // ME asked QWZ, and Notify points at it, so the notify dialog appears right after start
        // with no navigation.
        answer(ME, "QWZ", ANSWERER, "zapalenie wątroby typu W", "0", "0");
        write(Map.of("Users/" + ME + "/Notify", "QWZ"));

        start();
        Dialog dialog = waitForDialog();
        assertEquals("QWZ", text(dialog, R.id.askingNotifyAbbrev));
        assertEquals("zapalenie wątroby typu W", text(dialog, R.id.askingNotifyExplanation));
        assertTrue(text(dialog, R.id.askingNotifyContent).contains("skrót QWZ z Twojego pytania"));
        // The asker's "correct" raises VotesFor from 0 to 1, removes Notify and raises ANSWERER's
        // Credits from 3 to 4.
        dialog.findViewById(R.id.askingNotifyCorrect).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(eventually(() -> "1".equals(read("Abbrevs/QWZ/VotesFor"))));
        assertNull(read("Users/" + ME + "/Notify"));
        assertEquals("4", read("Users/" + ANSWERER + "/Credits"));
        assertTrue(eventually(() -> snackbarShows(R.string.askingVoted)));

        // others turned that answer down and a new one came, which someone already voted
        // against: the asker's own "incorrect" rejects it
        Map<String, Object> another = new HashMap<>();
        // These paths overwrite the answer fields and restore Notify. Because VotesAgainst is
        // already "1", the asker's "incorrect" below is the second vote against.
        another.put("Abbrevs/QWZ/AnswerAuthor", ANSWERER2);
        another.put("Abbrevs/QWZ/AnswerContent", "kwas wolny");
        another.put("Abbrevs/QWZ/VotesFor", "0");
        another.put("Abbrevs/QWZ/VotesAgainst", "1");
        another.put("Users/" + ME + "/Notify", "QWZ");
        write(another);
        restart();
        dialog = waitForDialog();
        assertEquals("kwas wolny", text(dialog, R.id.askingNotifyExplanation));
        // The rejection deletes the answer but keeps ME as QueryAuthor, resets RefusalsCount to
        // "0" and turns off the service of ANSWERER2, the rejected answer's author.
        dialog.findViewById(R.id.askingNotifyIncorrect).performClick();
        assertTrue(eventually(() -> read("Abbrevs/QWZ/AnswerContent") == null));
        assertEquals(ME, read("Abbrevs/QWZ/QueryAuthor"));
        assertEquals("0", read("Abbrevs/QWZ/RefusalsCount"));
        assertNull(read("Users/" + ME + "/Notify"));
        assertEquals("0", read("Users/" + ANSWERER2 + "/ServiceAvailable"));
        assertTrue(eventually(() -> snackbarShows(R.string.askingVoted)));
    }

    // ---------------------------------------------------------------------------------------
    // Rules the jobs rest on
    // ---------------------------------------------------------------------------------------

    @Test
    public void noForgetsTheQuestionAndAfterThreeDontAskTurnsTheServiceOff() {
        // Starting "ask_dtknow" at 2 makes the "no" below the third, the count at which the
        // don't-ask box appears in the next dialog.
        prefs.edit().putInt("ask_dtknow", 2).commit();
        question(ASKER, "QWZ", 0);
        question(ASKER2, "HXL", 1);
        BrowserActivity activity = start();
        assertTrue(eventually(() -> dao(FirebaseLocalDAO::countNotSeenAbbrevs) == 2));

        openPageAndComeBack(activity, "AIDS");
        Dialog dialog = waitForDialog();
        assertEquals("HXL", text(dialog, R.id.askingAbbrevName));
        // "No" closes the dialog, raises "ask_dtknow" from 2 to 3 and drops HXL from the local
        // table only, leaving QWZ as the candidate.
        dialog.findViewById(R.id.askingAbbrevNo).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(3, prefs.getInt("ask_dtknow", 0));
        assertEquals("QWZ", dao(FirebaseLocalDAO::getAbbrevAskCandidate)); // HXL forgotten here

        // the third "no" earned the don't-ask box; ticking it leaves only "no"
        activity = restart();
        openPageAndComeBack(activity, "AIDS");
        dialog = waitForDialog();
        assertEquals("QWZ", text(dialog, R.id.askingAbbrevName));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.askingCheckBoxLayout).getVisibility());
        // Ticking don't-ask disables "Yes" and "Another". The "No" that follows sets the local
        // "unknown_abbrevs_avail" to 0 and ME's database ServiceAvailable to "0", and still writes
        // no answer.
        dialog.findViewById(R.id.askingAbbrevDontAsk).performClick();
        assertTrue(((CheckBox) dialog.findViewById(R.id.askingCheckBox)).isChecked());
        assertFalse(dialog.findViewById(R.id.askingAbbrevYes).isEnabled());
        assertFalse(dialog.findViewById(R.id.askingAbbrevAnother).isEnabled());
        dialog.findViewById(R.id.askingAbbrevNo).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, prefs.getInt("unknown_abbrevs_avail", -1));
        assertTrue(eventually(() -> "0".equals(read("Users/" + ME + "/ServiceAvailable"))));
        assertNull(read("Abbrevs/QWZ/AnswerContent"));
    }

    @Test
    public void theFifthRefusedAnswerFormWritesNoAnswerAndTurnsTheServiceOff() {
        // "wr_answ_count" starts at 4, so the answer submitted below is the fifth.
        prefs.edit().putInt("wr_answ_count", 4).commit();
        question(ASKER, "QWZ", 0);
        BrowserActivity activity = start();
        // Navigation waits until QWZ has reached the local table, or no dialog would come.
        assertTrue(eventually(() -> "QWZ".equals(dao(FirebaseLocalDAO::getAbbrevAskCandidate))));

        openPageAndComeBack(activity, "AIDS");
        Dialog dialog = waitForDialog();
        dialog.findViewById(R.id.askingAbbrevYes).performClick();
        ((EditText) dialog.findViewById(R.id.askingAbbrevEditText)).setText("good");
        dialog.findViewById(R.id.askingAbbrevAdd).performClick();
        // The fifth refused answer writes no answer, author or Notify; instead it turns ME's
        // service off, sets AdFreq to "1" and sets the local availability flag to 0.
        assertTrue(eventually(() -> "0".equals(read("Users/" + ME + "/ServiceAvailable"))));
        assertEquals("1", read("Users/" + ME + "/AdFreq"));
        assertEquals(0, prefs.getInt("unknown_abbrevs_avail", -1));
        assertNull(read("Abbrevs/QWZ/AnswerContent"));
        assertNull(read("Abbrevs/QWZ/AnswerAuthor"));
        assertNull(read("Users/" + ASKER + "/Notify"));
        assertEquals("0", read("Abbrevs/QWZ/RefusalsCount"));
    }

    @Test
    public void dontKnowAndIncorrectOnAnswers() {
        // QWZ already has one vote against; HXL has none and is newer, so HXL is offered first.
        answer(ASKER, "QWZ", ANSWERER, "zapalenie wątroby typu W", "0", "1");
        answer(ASKER2, "HXL", ANSWERER2, "hemoksylaza", "0", "0");
        BrowserActivity activity = start();
        assertTrue(eventually(() -> dao(FirebaseLocalDAO::getAnswersCount) == 2));

        Dialog dialog = searchAndClear(activity, "ekg");
        assertEquals("hemoksylaza", text(dialog, R.id.askingAnswerExplanation));
        // "Don't know" closes the dialog, raises "ask_dtknow" from 0 to 1 and removes HXL locally
        // (2 answers become 1), but leaves HXL's VotesAgainst at "0" in the database.
        dialog.findViewById(R.id.askingAnswerDontKnow).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, prefs.getInt("ask_dtknow", 0));
        assertEquals(1, (int) dao(FirebaseLocalDAO::getAnswersCount));
        assertEquals("0", read("Abbrevs/HXL/VotesAgainst"));

        // a second vote against rejects the answer: the question goes back to the queue
        activity = restart();
        dialog = searchAndClear(activity, "crp");
        assertEquals("zapalenie wątroby typu W", text(dialog, R.id.askingAnswerExplanation));
        // A second vote against deletes the answer and Answers/QWZ, resets RefusalsCount, and
        // keeps ASKER as QueryAuthor. It also puts QWZ back in AbbrevsTimestamps, turns ANSWERER's
        // service off and removes ANSWERER's AnswerName entry.
        dialog.findViewById(R.id.askingAnswerIncorrect).performClick();
        assertTrue(eventually(() -> read("Abbrevs/QWZ/AnswerContent") == null));
        assertNull(read("Answers/QWZ"));
        assertEquals("0", read("Abbrevs/QWZ/RefusalsCount"));
        assertEquals(ASKER, read("Abbrevs/QWZ/QueryAuthor"));
        assertEquals("QWZ", childWith("AbbrevsTimestamps", "QWZ").get("AbbrevName"));
        assertEquals("0", read("Users/" + ANSWERER + "/ServiceAvailable"));
        assertNull(read("Users/" + ANSWERER + "/AnswerName/QWZ"));
        assertTrue(eventually(() -> snackbarShows(R.string.askingVoted)));
    }

    // ---------------------------------------------------------------------------------------
    // Other devices' data, written as FirebaseDBHelper writes it
    // ---------------------------------------------------------------------------------------

    private static DatabaseReference pl() {
        // All of the app's shared data sits under the "PL" child, so every helper reads and writes
        // below it.
        return FirebaseDatabase.getInstance().getReference().child("PL");
    }

    private static void write(Map<String, Object> update) {
        // Slash-separated keys make updateChildren write each path in a single multi-path update
        // without touching sibling values; the null listener means the call does not wait for
        // completion.
        pl().updateChildren(update, null);
    }

    /**
     * Every value is written as a string, the form in which the app's paths hold numbers.
     */
    private static void user(String uid, String credits) {
        Map<String, Object> m = new HashMap<>();
        m.put("Users/" + uid + "/Ranking", "0");
        m.put("Users/" + uid + "/Credits", credits);
        m.put("Users/" + uid + "/HasQuestion", "0");
        m.put("Users/" + uid + "/ServiceAvailable", "1");
        write(m);
    }

    /** An old-style question as initializeNewAbbrevAddition writes it, in refusal-queue slot. */
    private void question(String asker, String abbrev, int slot) {
        // The push key names both the timestamps child and the AbbrevKeyMap entry that maps it
        // back to the abbreviation.
        String key = pl().child("Abbrevs").push().getKey();
        Map<String, Object> m = new HashMap<>();
        m.put("Abbrevs/" + abbrev + "/QueryAuthor", asker);
        m.put("Abbrevs/" + abbrev + "/RefusalsCount", "0");
        m.put("RefusalsCounter/0/" + slot, abbrev);
        m.put("RefusalsTotalCount/0", "0");
        m.put("Users/" + asker + "/AbbrevName", abbrev);
        m.put("Users/" + asker + "/HasQuestion", "1");
        m.put("AbbrevsTimestamps/" + key + "/AbbrevName", abbrev);
        // created grows by a minute before each store, so the first entry is stamped an hour ago
        // plus 60 000 ms and each later one a minute newer.
        m.put("AbbrevsTimestamps/" + key + "/Created", created += 60_000);
        m.put("AbbrevKeyMap/" + key, abbrev);
        write(m);
    }

    /** A question with an answer, as addNewExplanation and the later votes leave it. */
    private void answer(String asker, String abbrev, String author, String content, String votesFor, String votesAgainst) {
        String key = pl().child("Abbrevs").push().getKey();
        Map<String, Object> m = new HashMap<>();
        m.put("Abbrevs/" + abbrev + "/QueryAuthor", asker);
        m.put("Abbrevs/" + abbrev + "/AnswerAuthor", author);
        m.put("Abbrevs/" + abbrev + "/AnswerContent", content);
        m.put("Abbrevs/" + abbrev + "/VotesFor", votesFor);
        m.put("Abbrevs/" + abbrev + "/VotesAgainst", votesAgainst);
        m.put("Users/" + asker + "/AbbrevName", abbrev);
        m.put("Users/" + asker + "/HasQuestion", "1");
        // AnswerName and Answers set to "0" mark the answer as open for voting.
        m.put("Users/" + author + "/AnswerName/" + abbrev, "0");
        m.put("Answers/" + abbrev, "0");
        m.put("AnswersTimestamps/" + key + "/AbbrevName", abbrev);
        m.put("AnswersTimestamps/" + key + "/Created", created += 60_000);
        m.put("AbbrevKeyMap/" + key, abbrev);
        write(m);
    }

    /** An answer that reached the vote threshold, as onVotedFor leaves it. */
    private void syncCandidate(String asker, String abbrev, String author, String content) {
        String key = pl().child("Abbrevs").push().getKey();
        Map<String, Object> m = new HashMap<>();
        m.put("Abbrevs/" + abbrev + "/QueryAuthor", asker);
        m.put("Abbrevs/" + abbrev + "/AnswerAuthor", author);
        m.put("Abbrevs/" + abbrev + "/AnswerContent", content);
        m.put("Abbrevs/" + abbrev + "/VotesFor", "1");
        m.put("Abbrevs/" + abbrev + "/VotesAgainst", "0");
        m.put("Users/" + author + "/AnswerName/" + abbrev, "0");
        // Ranking "2" matches what the author has after an answer's second approving vote in the
        // rating test.
        m.put("Users/" + author + "/Ranking", "2");
        m.put("SyncCandidates/" + abbrev, "0");
        m.put("SyncCandidatesTimestamps/" + key + "/AbbrevName", abbrev);
        m.put("SyncCandidatesTimestamps/" + key + "/Created", created += 60_000);
        m.put("AbbrevKeyMap/" + key, abbrev);
        write(m);
    }

    /**
     * Blocks until one of the two callbacks runs; the result is null when the path is absent or
     * the read is cancelled, and the test fails if neither callback arrives within the waits.
     */
    private static Object read(String path) {
        AtomicReference<Object> value = new AtomicReference<>();
        // The one-element array serves as a mutable flag that the anonymous listener can set.
        boolean[] done = {false};
        pl().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(snapshot.getValue());
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                done[0] = true;
            }
        });
        assertTrue(eventually(() -> done[0]));
        return value.get();
    }

    /** The child of a timestamps node that names the abbreviation, or null. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> childWith(String node, String abbrev) {
        Object all = read(node);
        // A missing node reads as null and fails the Map check, so this returns null; each child
        // found is assumed to be a map and is cast.
        if (!(all instanceof Map)) return null;
        for (Object child : ((Map<String, Object>) all).values()) {
            if (abbrev.equals(((Map<String, Object>) child).get("AbbrevName"))) return (Map<String, Object>) child;
        }
        return null;
    }

    /** Reads the device's local Firebase table of things to ask about. */
    private <T> T dao(Function<FirebaseLocalDAO, T> query) {
        // Each call opens its own DAO and closes it again, so each query sees the local table as
        // the app last wrote it.
        FirebaseLocalDAO dao = new FirebaseLocalDAO(context);
        dao.open();
        T result = query.apply(dao);
        dao.close();
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // The user on the screen
    // ---------------------------------------------------------------------------------------

    private BrowserActivity start() {
        // Binding handlers must be registered before setup(), which runs the activity through
        // create, start and resume.
        AppHost.prepare();
        controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.rvItemsGrid);
        // The list must have items before the tests look for rows or tap search.
        assertTrue(eventually(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        // the app only loads something to ask about once it has read that the user's service is on
        assertTrue(eventually(() -> UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability == 1));
        return controller.get();
    }

    /** Back on the main list with an empty query leaves the app, which clears its state. */
    private void leave() {
        BrowserActivity activity = controller.get();
        // At most three back presses are made, stopping once the activity is finishing; the
        // controller is then driven to destroy whether or not it finished.
        for (int i = 0; i < 3 && !activity.isFinishing(); i++) activity.onBackPressed();
        controller.pause().stop().destroy();
        controller = null;
    }

    private BrowserActivity restart() {
        leave();
        return start();
    }

    /** Taps an entry with a page; while the user reads it the app loads; then back. */
    private void openPageAndComeBack(BrowserActivity activity, String entry) {
        RecyclerView list = activity.findViewById(R.id.rvItemsGrid);
        View row = null;
        // Only rows currently laid out in the RecyclerView are searched, so the entry must be
        // visible on the first screen.
        for (int i = 0; i < list.getChildCount() && row == null; i++) {
            if (hasText(list.getChildAt(i), entry)) row = list.getChildAt(i);
        }
        assertNotNull(entry, row);
        row.performClick();
        // Tapping the row starts the page activity for a result; its intent is kept to return a
        // result for it later.
        assertTrue(eventually(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        Intent page = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Pausing and stopping imitates reading the page, and the wait lets the app finish loading
        // what to ask about before the user comes back.
        controller.pause().stop();
        assertTrue(eventually(() -> !UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk));
        controller.restart().start();
        // Delivering RESULT_OK for the page and then resuming is the return path on which the
        // dialog is expected.
        shadowOf(activity).receiveResult(page, Activity.RESULT_OK, null);
        controller.resume();
    }

    /** Taps the search field, types a query and clears it with the X button. */
    private Dialog searchAndClear(BrowserActivity activity, String query) {
        EditText search = activity.findViewById(R.id.titleBarSearchET);
        // Tapping the field starts loading, so the wait makes sure an answer to ask about exists
        // before the query is typed.
        search.performClick();
        UnknownAbbrevsStorage storage = UnknownAbbrevsStorage.getInstance();
        assertTrue(eventually(() -> !storage.currentlyLoadingForUnknownAbbrevAsk
                && storage.answerToAskFor != null && !storage.answerToAskFor.isEmpty()));
        search.setText(query);
        // Idling the main looper runs the text-change handling before the clear button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btnQueryRemove).performClick();
        return waitForDialog();
    }

    /** Up to four of AppHost's waits, as each gives the app's worker threads only about 4 s of real time. */
    private static boolean eventually(BooleanSupplier condition) {
        // Four rounds of AppHost.waitFor, each allowing up to 400 short idles of the main looper.
        for (int i = 0; i < 4; i++) {
            if (AppHost.waitFor(condition)) return true;
        }
        return false;
    }

    private static Dialog waitForDialog() {
        // The newest dialog must be an AskingDialog and still showing; an older or dismissed
        // dialog does not count.
        assertTrue(eventually(() -> ShadowDialog.getLatestDialog() instanceof AskingDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private boolean snackbarShows(int textId) {
        // The whole window tree is searched, so the snackbar text is found wherever it is
        // attached.
        return hasText(controller.get().getWindow().getDecorView(), context.getString(textId));
    }

    private static boolean hasText(View v, String text) {
        // Depth-first search for a TextView whose text equals the string exactly; partial matches
        // do not count.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
