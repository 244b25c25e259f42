/*
 * Robolectric tests that drive the browser screen through asking other users about an unknown
 * abbreviation and adding an own abbreviation with its explanation, then check the outcome on
 * screen, in the in-memory Firebase tree and in the local SQLite databases. Before every test,
 * freshDevice empties the singletons, the Firebase root and the "options" preferences. A test then
 * calls start, which builds the activity and blocks until the list and the user's credit and
 * question counters are loaded. A test that needs a prepared user writes the preferences and the
 * Firebase data before start, so the app finds them at startup. The fb, ownPairs, icdRows and
 * snackbar helpers read results back only after AppHost.waitFor has seen a condition met.
 */
package pl.net.ixtetro.NativeMedAbbrev;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import eu.ixtetro.NativeMedAbbrev.DatabaseAdapterStat;
import eu.ixtetro.NativeMedAbbrev.FirebaseDBHelper;
import eu.ixtetro.NativeMedAbbrev.GlobalAbbrevsList;
import eu.ixtetro.NativeMedAbbrev.Storage;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Asking and adding run from the browser screen as a user would: asking other users about an
 * abbreviation the dictionary lacks, and adding an own abbreviation/explanation pair, from the
 * pager pages (btnAsk / btnAddOwnExplanation under the no-results text) and from the on-top pages
 * that swiping the fake list items opens. Results are read from the screen, the in-memory
 * Firebase tree and the local databases.
 */
@RunWith(RobolectricTestRunner.class)
public class AskAndAddTest {

    /**
     * start fills the fields below, and they stay null until it runs. This is why leave checks
     * controller before touching the lifecycle.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<BrowserActivity> controller;
    private BrowserActivity activity;
    private RecyclerView list;
    private EditText search;
    private ViewPager pager;

    @Before
    public void freshDevice() {
        AppHost.prepare();
        // Cleared before the helper of an earlier test, so that getInstance starts no answer check.
        UnknownAbbrevsStorage.clearInstance();
        // The helper is fetched and cleared only when an earlier test left one behind.
        if (!FirebaseDBHelper.isInstanceNull())
            FirebaseDBHelper.getInstance("PL", prefs(), app).clearInstance();
        UnknownAbbrevsStorage.clearInstance();
        Storage.getInstance().clearInstance();
        GlobalAbbrevsList.getInstance().clearAbbrevsList(1);
        // Writing null at the root wipes the whole in-memory tree, so every path read by fb starts
        // out null.
        FirebaseDatabase.getInstance().getReference().setValue(null, null);
        // commit writes synchronously, so the cleared preferences, including firebasekey, are in
        // place before start builds the activity.
        prefs().edit().clear().commit();
    }

    @After
    public void leave() {
        // A test may already have destroyed the activity, and the lifecycle must not be driven a
        // second time.
        if (controller != null && !activity.isDestroyed())
            controller.pause().stop().destroy();
    }

    // ------------------------------------------------------------------------------------ jobs

    @Test
    public void askingOtherUsersSendsTheQuestionOnceAndSpendsACredit() {
        start();
        String user = prefs().getString("firebasekey", null);
        // A user created at startup starts with the string "3" as Credits. Firebase values are
        // compared as the strings they are stored as.
        assertEquals("3", fb("PL/Users/" + user + "/Credits"));

        openAskPageFor("QWX");
        EditText abbrev = page(R.id.askUsersIncludeLayoutInViewPager).findViewById(R.id.aulEditText);
        assertEquals("QWX", abbrev.getText().toString());
        page(R.id.askUsersIncludeLayoutInViewPager).findViewById(R.id.aulSendButton).performClick();

        // The reads below are made only after the success snackbar is shown, so they see the
        // finished write and not an earlier state.
        assertTrue(AppHost.waitFor(() -> snackbar(R.string.askingAbbrevAdded)));
        assertEquals(user, fb("PL/Abbrevs/QWX/QueryAuthor"));
        assertEquals("QWX", fb("PL/Users/" + user + "/AbbrevName"));
        // One question costs one credit: 3 becomes 2 in Firebase, and the in-memory count below
        // follows as an int.
        assertEquals("2", fb("PL/Users/" + user + "/Credits"));
        assertEquals("1", fb("PL/Users/" + user + "/HasQuestion"));
        assertEquals(2, UnknownAbbrevsStorage.getInstance().creditsAvailable);
        // After a successful send, the pager goes back from the ask page (2) to page 1 and the
        // query is cleared.
        assertTrue(AppHost.waitFor(() -> pager.getCurrentItem() == 1));
        assertEquals("", search.getText().toString());

        // The same abbreviation asked again is refused, and costs nothing.
        openAskPageFor("QWX");
        page(R.id.askUsersIncludeLayoutInViewPager).findViewById(R.id.aulSendButton).performClick();
        assertTrue(AppHost.waitFor(() -> snackbar(R.string.askingAbbrevAlreadyInDB)));
        assertEquals("2", fb("PL/Users/" + user + "/Credits"));
        // The refused second question leaves the first QueryAuthor in place, as well as the credit
        // count.
        assertEquals(user, fb("PL/Abbrevs/QWX/QueryAuthor"));
    }

    @Test
    public void addingAnOwnPairStoresItLocallyAndInFirebaseAndListsIt() {
        start();
        String user = prefs().getString("firebasekey", null);
        showNoResultsFor("QWX");
        // The add button opens its form on page 0, while the ask button opens page 2. The typed
        // query is copied into the abbreviation field.
        activity.findViewById(R.id.btnAddOwnExplanation).performClick();
        assertEquals(0, pager.getCurrentItem());
        View form = page(R.id.addPairIncludeLayoutInViewPager);
        assertEquals("QWX", ((EditText) form.findViewById(R.id.aoplAbbrevEditText)).getText().toString());

        // Sending without an explanation does nothing.
        form.findViewById(R.id.aoplSendButton).performClick();
        // Gives the background threads real time to act, so that the absence checks below are
        // meaningful and not just early.
        idle(1500);
        assertFalse(snackbar(R.string.askingExplanationAdded));
        assertEquals(0, ownPairs().size());
        assertEquals(0, pager.getCurrentItem());
        assertEquals("QWX", search.getText().toString());

        ((EditText) form.findViewById(R.id.aoplExplanEditText)).setText("Quick walking exam");
        form.findViewById(R.id.aoplSendButton).performClick();

        assertTrue(AppHost.waitFor(() -> snackbar(R.string.askingExplanationAdded)));
        List<String[]> own = ownPairs();
        assertEquals(1, own.size());
        assertEquals("QWX", own.get(0)[0]);
        assertEquals("Quick walking exam", own.get(0)[1]);
        // The third column is the Firebase key saved with the local row. It links the local pair
        // to its node under OwnExplanations.
        String key = own.get(0)[2];
        // The pair is also written once to the ICD table, under a node named
        // "abbreviation|explanation".
        assertEquals(1, icdRows("QWX|Quick walking exam"));
        assertEquals(user, fb("PL/OwnExplanations/" + key + "/Author"));
        assertEquals("QWX", fb("PL/OwnExplanations/" + key + "/AbbrevName"));
        assertEquals("Quick walking exam", fb("PL/OwnExplanations/" + key + "/Explanation"));
        // Ranking is "2" after this single added pair by the new user.
        assertEquals("2", fb("PL/Users/" + user + "/Ranking"));
        assertEquals("", search.getText().toString());
        assertTrue(AppHost.waitFor(() -> pager.getCurrentItem() == 1));

        // The lower-case query still finds the own pair, and its row shows both the abbreviation
        // and the explanation.
        search.setText("qwx");
        assertTrue(AppHost.waitFor(() -> listTexts().contains("Quick walking exam")));
        assertTrue(listTexts().contains("QWX"));
    }

    @Test
    public void swipingTheFakeItemsOpensTheOnTopFormsForAskingAndAdding() {
        // The user already waits for an answer about QWX.
        String user = "u-asker";
        prefs().edit().putString("firebasekey", user).commit();
        // updateChildren with slash-separated keys writes each deep path on its own, creating the
        // nodes in between.
        Map<String, Object> tree = new HashMap<>();
        tree.put("Users/" + user + "/Ranking", "0");
        tree.put("Users/" + user + "/Credits", "2");
        tree.put("Users/" + user + "/HasQuestion", "1");
        tree.put("Users/" + user + "/ServiceAvailable", "1");
        tree.put("Users/" + user + "/AbbrevName", "QWX");
        tree.put("Abbrevs/QWX/QueryAuthor", user);
        tree.put("Abbrevs/QWX/RefusalsCount", "0");
        tree.put("RefusalsCounter/0/0", "QWX");
        tree.put("RefusalsTotalCount/0", "0");
        tree.put("AbbrevKeyMap/k-qwx", "QWX");
        tree.put("AbbrevsTimestamps/k-qwx/AbbrevName", "QWX");
        tree.put("AbbrevsTimestamps/k-qwx/Created", 1L);
        // Written before start, so the app reads the waiting question when it starts up.
        FirebaseDatabase.getInstance().getReference().child("PL").updateChildren(tree, null);
        start();
        View askTop = activity.findViewById(R.id.askUsersIncludeLayoutOnTop);
        View addTop = activity.findViewById(R.id.addPairIncludeLayoutOnTop);
        View browser = activity.findViewById(R.id.browserIncludeLayoutInViewPager);

        // "EE" matches EEG, so the list offers both fake items after it.
        search.setText("EE");
        // Swiping the ask item opens the ask form on top and hides the browser page. It does not
        // switch the pager.
        swipeAway(R.id.abbrevsListAskItemLL);
        assertTrue(AppHost.waitFor(() -> askTop.getVisibility() == View.VISIBLE && browser.getVisibility() == View.GONE));
        assertEquals("EE", ((EditText) askTop.findViewById(R.id.aulEditText)).getText().toString());
        askTop.findViewById(R.id.aulSendButton).performClick();

        assertTrue(AppHost.waitFor(() -> snackbar(R.string.askingAbbrevAdded)));
        assertEquals(user, fb("PL/Abbrevs/EE/QueryAuthor"));
        assertEquals("EE", fb("PL/Users/" + user + "/AbbrevName"));
        assertEquals("1", fb("PL/Users/" + user + "/Credits"));
        // A new question replaces the old one: the QWX node is removed entirely, and the credits
        // fall from 2 to 1.
        assertNull(fb("PL/Abbrevs/QWX"));
        assertTrue(AppHost.waitFor(() -> askTop.getVisibility() == View.GONE && browser.getVisibility() == View.VISIBLE));

        // EE is typed again so the fake items come back into the list before the add item is
        // swiped.
        search.setText("EE");
        swipeAway(R.id.addOwnExplanationLL);
        assertTrue(AppHost.waitFor(() -> addTop.getVisibility() == View.VISIBLE && browser.getVisibility() == View.GONE));
        assertEquals("EE", ((EditText) addTop.findViewById(R.id.aoplAbbrevEditText)).getText().toString());
        ((EditText) addTop.findViewById(R.id.aoplExplanEditText)).setText("Elektroencefalografia");
        addTop.findViewById(R.id.aoplSendButton).performClick();

        assertTrue(AppHost.waitFor(() -> snackbar(R.string.askingExplanationAdded)));
        assertEquals(1, icdRows("EE|Elektroencefalografia"));
        // Each test starts with no own pairs, so the pair added just before is the only row.
        String key = ownPairs().get(0)[2];
        assertEquals("Elektroencefalografia", fb("PL/OwnExplanations/" + key + "/Explanation"));
        assertTrue(AppHost.waitFor(() -> addTop.getVisibility() == View.GONE && browser.getVisibility() == View.VISIBLE));
    }

    // ----------------------------------------------------------------------- rules and errors

    @Test
    public void withoutCreditsTheAdIsAnnouncedButTheQuestionGoesWithoutTheNeverLoadedAd() {
        String user = "u-broke";
        prefs().edit().putString("firebasekey", user).commit();
        Map<String, Object> node = new HashMap<>();
        node.put("Ranking", "0");
        node.put("Credits", "0");
        node.put("HasQuestion", "0");
        node.put("ServiceAvailable", "1");
        // setValue replaces the whole user node with these string fields, Credits "0" among them.
        FirebaseDatabase.getInstance().getReference().child("PL/Users/" + user).setValue(node, null);
        start();
        assertEquals(0, UnknownAbbrevsStorage.getInstance().creditsAvailable);

        openAskPageFor("QWX");
        View form = page(R.id.askUsersIncludeLayoutInViewPager);
        // With no credits left, the ask form shows the ad warning before sending.
        assertEquals(View.VISIBLE, form.findViewById(R.id.aulAdWarning).getVisibility());
        form.findViewById(R.id.aulSendButton).performClick();

        assertTrue(AppHost.waitFor(() -> snackbar(R.string.askingAbbrevAdded)));
        assertEquals(user, fb("PL/Abbrevs/QWX/QueryAuthor"));
        // The question is accepted, but the credit count stays at "0" and does not go negative.
        assertEquals("0", fb("PL/Users/" + user + "/Credits"));
        assertEquals(0, UnknownAbbrevsStorage.getInstance().creditsAvailable);
    }

    @Test
    public void aForbiddenSignOrAnEmptyFieldSendsNothing() {
        start();
        View btnAsk = activity.findViewById(R.id.btnAsk);
        View btnAdd = activity.findViewById(R.id.btnAddOwnExplanation);

        // ':' may not be part of an abbreviation: no results, but nothing is offered.
        search.setText("QW:X");
        // The ':' query shows the no-results text once the search has run, and only after that are
        // both buttons checked as hidden.
        assertTrue(AppHost.waitFor(() -> activity.findViewById(R.id.noResultsTextView1).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, btnAsk.getVisibility());
        assertEquals(View.GONE, btnAdd.getVisibility());

        // A cleared field on the ask page sends no question.
        openAskPageFor("QWX");
        View form = page(R.id.askUsersIncludeLayoutInViewPager);
        ((EditText) form.findViewById(R.id.aulEditText)).setText("  ");
        form.findViewById(R.id.aulSendButton).performClick();
        idle(1500);
        // No Abbrevs node was written at all, the ask page (2) is still shown, and the query is
        // kept.
        assertNull(fb("PL/Abbrevs"));
        assertEquals(2, pager.getCurrentItem());
        assertEquals("QWX", search.getText().toString());
    }

    // --------------------------------------------------------------------------------- helpers

    private SharedPreferences prefs() {
        // The same preferences file the app reads, where the user's firebasekey is kept.
        return app.getSharedPreferences("options", Context.MODE_PRIVATE);
    }

    /** Starts the screen and waits for the list and for the user's Firebase state. */
    private void start() {
        // setup runs the activity through create, start and resume. The views below are found only
        // after that.
        controller = Robolectric.buildActivity(BrowserActivity.class, new Intent()).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.rvItemsGrid);
        search = activity.findViewById(R.id.titleBarSearchET);
        pager = activity.findViewById(R.id.mainViewPager);
        // A negative counter is taken here as not yet loaded, so both must reach zero or more
        // before a test reads them.
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null
                && UnknownAbbrevsStorage.getInstance().creditsAvailable >= 0
                && UnknownAbbrevsStorage.getInstance().hasActiveQuestion >= 0));
    }

    private void showNoResultsFor(String abbrev) {
        search.setText(abbrev);
        View btnAsk = activity.findViewById(R.id.btnAsk);
        // The button must be both shown and enabled before a click can reach it.
        assertTrue(AppHost.waitFor(() -> btnAsk.getVisibility() == View.VISIBLE && btnAsk.isEnabled()));
    }

    private void openAskPageFor(String abbrev) {
        showNoResultsFor(abbrev);
        activity.findViewById(R.id.btnAsk).performClick();
        // The ask form is pager page 2.
        assertEquals(2, pager.getCurrentItem());
    }

    /**
     * The include layouts are looked up by id from the whole activity.
     */
    private View page(int id) {
        return activity.findViewById(id);
    }

    /** Drags the list row holding the view with this id across the screen. */
    private void swipeAway(int rowContentId) {
        // Carries the matched row out of the polling lambda.
        AtomicReference<View> found = new AtomicReference<>();
        assertTrue(AppHost.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View content = list.getChildAt(i).findViewById(rowContentId);
                // isShown also requires every ancestor to be visible, so a row whose item layout
                // is hidden higher up is skipped.
                if (content != null && content.getVisibility() == View.VISIBLE && content.isShown()) {
                    found.set(list.getChildAt(i));
                    return true;
                }
            }
            return false;
        }));
        View row = found.get();
        // The events go straight to the list, so x and y are in the list's own coordinates, and y
        // is the row's vertical middle.
        float y = row.getTop() + row.getHeight() / 2f;
        float width = list.getWidth();
        long t = SystemClock.uptimeMillis();
        // Drag from x = 10 past 20% to 90% of the width, 20 ms apart: for a list 1000 px wide, 10
        // → 200 → 900, then lifted at 900.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, width * 0.2f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, width * 0.9f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, width * 0.9f, y, 0));
    }

    private boolean snackbar(int textId) {
        // The snackbar is found by walking the decor view, and a match needs the exact resource
        // text in a shown snackbar text view.
        return texts(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text)
                .contains(activity.getString(textId));
    }

    private List<String> listTexts() {
        // The id 0 collects every shown text in the list, with no filter by id.
        return texts(list, 0);
    }

    /** Texts of the shown TextViews under root; with an id, only of the views with that id. */
    private static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        // A view must itself be shown to count, but its children are still walked either way.
        if (root instanceof TextView && root.isShown() && (id == 0 || root.getId() == id))
            out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) root).getChildAt(i), id));
        return out;
    }

    /** The value at a Firebase path, read the way the app reads it. */
    private static Object fb(String path) {
        AtomicReference<Object> value = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        // The test does not subscribe; it reads the value once, as the app does.
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(snapshot.getValue());
                done.set(true);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled read also ends the wait, and fb then returns null.
                done.set(true);
            }
        });
        // Blocks until one of the callbacks has run, so the value is final when it is returned.
        assertTrue(AppHost.waitFor(done::get));
        return value.get();
    }

    /** Runs the main looper while other threads get this many real milliseconds to work. */
    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The result of waitFor is ignored: only the elapsed real time matters here.
        AppHost.waitFor(() -> System.currentTimeMillis() >= end);
    }

    /** Rows of OwnAbbrevs: abbreviation, explanation, Firebase key. */
    private List<String[]> ownPairs() {
        List<String[]> rows = new ArrayList<>();
        // When the app has never created the database, an empty list is returned and no file is
        // made.
        if (!app.getDatabasePath("OwnAbbrevsDB.db").exists())
            return rows;
        // Opened read-only, so the app's own connection is not disturbed.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("OwnAbbrevsDB.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT Abbrev, Explanation, FirebaseKey FROM OwnAbbrevs", null);
        while (cursor.moveToNext())
            rows.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
        cursor.close();
        db.close();
        return rows;
    }

    private static int icdRows(String nodeName) {
        // Counts exact NODE_NAME matches among NODE_TYPE 21 rows through the app's own helper, and
        // closes the cursor once the count is taken.
        Cursor cursor = DatabaseAdapterStat.getDbHelper().select("SELECT * FROM ICD WHERE NODE_TYPE = 21 AND NODE_NAME = '" + nodeName + "'");
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
