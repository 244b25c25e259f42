/*
 * Robolectric tests of the browser screen's searching: typing filters the list and highlights the
 * matches, the search mode button switches what is matched, clearing and the no-results state
 * work, voice search fills the query, and tapping an entry or pressing the search key opens the
 * web viewer. Before each test, resetApp empties the singletons, the Firebase root and the
 * "options" preferences. start builds the activity and waits until the list is shown and the pref
 * unknown_abbrevs_avail has been written. Every action helper ends in settle, which waits for
 * LayoutState.LAYOUT_ACTIVE and a finished layout. Only then do rows and highlights read the
 * screen. leaveApp returns the static search mode to its default and backs out the way a user
 * would.
 */
package pl.net.ixtetro.NativeMedAbbrev;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.ixtetro.NativeMedAbbrev.AdWebViewer;
import eu.ixtetro.NativeMedAbbrev.FirebaseDBHelper;
import eu.ixtetro.NativeMedAbbrev.GlobalAbbrevsList;
import eu.ixtetro.NativeMedAbbrev.LayoutState;
import eu.ixtetro.NativeMedAbbrev.Storage;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browsing and searching the dictionary on the browser screen: typing in the title bar, the
 * search mode button, clearing, no results, the "ask the community" / "add your explanation"
 * items; voice search; opening an entry, and the keyboard's search key. The screen is tall so
 * that every row of a search result is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class BrowseSearchTest {

    /**
     * The first five rows of the full, unfiltered list, which holds 37 items.
     */
    private static final List<String> FIRST_ENTRIES = Arrays.asList("#", "5-FU", "AIDS", "BMI", "BP");

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<BrowserActivity> controller;
    private BrowserActivity activity;
    private RecyclerView list;
    private EditText query;

    @Before
    public void resetApp() {
        AppHost.prepare();
        if (!FirebaseDBHelper.isInstanceNull())
            FirebaseDBHelper.getInstance("PL", options(), app).clearInstance();
        UnknownAbbrevsStorage.clearInstance();
        Storage.getInstance().clearInstance();
        GlobalAbbrevsList.getInstance().clearAbbrevsList(1);
        FirebaseDatabase.getInstance().getReference().setValue(null, null);
        options().edit().clear().commit();
    }

    @After
    public void leaveApp() {
        // A test that never called start has nothing to tear down.
        if (activity == null)
            return;
        // the search mode is kept in a static flag: leave it at its default
        if (options().getInt("ad_state", 2) == 1)
            activity.findViewById(R.id.btn_SearchMode).performClick();
        // the app's own way out: back hides the cursor, clears the query, then clears the
        // Firebase helper and the storages and finishes
        for (int i = 0; i < 4 && !activity.isFinishing(); i++)
            activity.onBackPressed();
        controller.pause().stop().destroy();
    }

    private SharedPreferences options() {
        return app.getSharedPreferences("options", 0);
    }

    private void start() {
        // No intent is passed in; setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.rvItemsGrid);
        query = activity.findViewById(R.id.titleBarSearchET);
        // the list is shown and the Firebase start-up has settled the ask service for this user
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0
                && options().contains("unknown_abbrevs_avail")));
    }

    /** Taps the title bar and types the text key by key. */
    private void type(String text) {
        // The click comes first, as a user's tap on the title bar would. Appending one character
        // at a time fires the text watcher after each key, and settle runs once at the end.
        query.performClick();
        for (char c : text.toCharArray())
            query.append(String.valueOf(c));
        settle();
    }

    /** Taps the screen over the view: the window hands the touch on in screen coordinates. */
    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre of the view in window coordinates. For example, a view at (0, 400) that is
        // 360 × 80 px gives x = 180, y = 440.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        // Sending the touch to the decor view lets normal dispatch find the target, unlike
        // performClick, which skips touch handling.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Waits for the loader's result to be shown. */
    private void settle() {
        // The list is either hidden (no results) or has no layout pending, so its children match
        // the latest query.
        assertTrue(AppHost.waitFor(() -> Storage.getInstance().layoutState == LayoutState.LAYOUT_ACTIVE
                && (list.getVisibility() != View.VISIBLE || !list.isLayoutRequested())));
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** The rows on screen: an entry's abbreviation, or ASK:/ADD: and the question of a fake item. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // With no results the list is hidden, and an empty list of rows is returned.
        if (list.getVisibility() != View.VISIBLE)
            return rows;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The default item layout is checked first, then the ask layout; any other row is
            // counted as the add item.
            if (row.findViewById(R.id.abbrevsListDefaultItemLL).getVisibility() == View.VISIBLE)
                rows.add(text(row, R.id.nodeTitle));
            else if (row.findViewById(R.id.abbrevsListAskItemLL).getVisibility() == View.VISIBLE)
                rows.add("ASK:" + text(row, R.id.abbrevsListAskItemQuestion));
            else
                rows.add("ADD:" + text(row, R.id.addOwnExplanationQuestion));
        }
        return rows;
    }

    private static String ask(String abbrev) {
        // The exact ask-item text for this query, in the form rows reports it.
        return "ASK:Zapytaj innych użytkowników, co oznacza " + abbrev + ".";
    }

    private static String add(String abbrev) {
        // The exact add-item text for this query, in the form rows reports it.
        return "ADD:Zapisz własne objaśnienie skrótu " + abbrev + " w swoim słowniku.";
    }

    private View row(String abbrev) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.nodeTitle).equals(abbrev))
                return list.getChildAt(i);
        // Fails the calling test at once when no row carries this title.
        throw new AssertionError(abbrev + " not shown");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The highlighted ranges of a shown text, as "start-end". */
    private static List<String> highlights(View row, int id) {
        CharSequence shown = ((TextView) row.findViewById(id)).getText();
        List<String> ranges = new ArrayList<>();
        // Plain text without spans gives an empty list, which is how the tests check that a field
        // has no highlight.
        if (shown instanceof Spanned) {
            Spanned spanned = (Spanned) shown;
            for (ForegroundColorSpan span : spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class))
                ranges.add(spanned.getSpanStart(span) + "-" + spanned.getSpanEnd(span));
        }
        return ranges;
    }

    /** The text of the snackbar on screen, or null. */
    private String snackbar() {
        List<String> found = new ArrayList<>();
        collectSnackbars(activity.getWindow().getDecorView(), found);
        // When several snackbars are shown, the last one found in tree order is returned.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private static void collectSnackbars(View view, List<String> found) {
        if (view.getId() == android.support.design.R.id.snackbar_text && view.isShown())
            found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectSnackbars(((ViewGroup) view).getChildAt(i), found);
    }

    private void assertNoResults() {
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, visibility(R.id.noResultsTextView1));
        // The no-results texts are compared with the string resources, not with literal text.
        assertEquals(activity.getString(R.string.noResultsHeader), text(list.getRootView(), R.id.noResultsTextView1));
        assertEquals(activity.getString(R.string.noResultsMainText), text(list.getRootView(), R.id.noResultsTextView2));
    }

    private static void installRecognizer() {
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.voice";
        recognizer.activityInfo.name = "com.example.voice.Recognizer";
        // Registers a made-up activity for the speech-recognition intent, so the app finds a
        // recognizer on the device.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
    }

    /** Leaves the screen for the recognizer and comes back with its answer. */
    private void returnFromRecognizer(Intent sent, int resultCode, String... heard) {
        // The screen is paused and stopped as if the recognizer had covered it, then restarted to
        // receive the result.
        controller.pause().stop();
        // The spoken candidates go in the standard results extra; it is empty when nothing was
        // heard.
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(heard)));
        shadowOf(activity).receiveResult(sent, resultCode, result);
        controller.restart().resume().postResume();
        settle();
    }

    // Browsing and searching, and the browser screen's own case: typing in the title bar.
    @Test
    public void typingInTheTitleBarShowsOnlyTheMatchesHighlighted() {
        start();
        assertEquals(37, list.getAdapter().getItemCount());
        assertEquals(FIRST_ENTRIES, rows().subList(0, 5));
        assertEquals(View.GONE, visibility(R.id.btnQueryRemove));

        type("serca");
        // an emoji typed by mistake is filtered out of the query
        query.append("\uD83D\uDE00");
        settle();

        assertEquals("serca", query.getText().toString());
        // The matching entries come first, followed by the ask item and then the add item for the
        // query.
        assertEquals(Arrays.asList("ChNS", "EKG", "HR", ask("serca"), add("serca")), rows());
        String explanation = text(row("ChNS"), R.id.tvAbbreviation);
        int at = explanation.indexOf("serca");
        // In this mode the match is found in the explanation: one span of five characters where
        // "serca" starts, and none in the title.
        assertEquals(Arrays.asList(at + "-" + (at + 5)), highlights(row("ChNS"), R.id.tvAbbreviation));
        assertTrue(highlights(row("ChNS"), R.id.nodeTitle).isEmpty());
        assertEquals(View.VISIBLE, visibility(R.id.btnQueryRemove));
        assertEquals(View.GONE, visibility(R.id.noResultsTextView1));
    }

    @Test
    public void searchModeButtonSwitchesBetweenAbbreviationsOnlyAndExplanations() {
        start();
        assertEquals(2, options().getInt("ad_state", 0));
        type("serca");

        click(R.id.btn_SearchMode);
        // The first click switches to abbreviations only. "serca" is in no abbreviation, so there
        // are no results.
        assertEquals(activity.getString(R.string.search_only_abbrev), snackbar());
        assertEquals(1, options().getInt("ad_state", 0));
        assertNoResults();

        click(R.id.btnQueryRemove);
        type("eg");
        assertEquals(Arrays.asList("EEG", ask("eg"), add("eg")), rows());
        // In "EEG", "eg" matches characters 1 to 3 of the title and is not highlighted in the
        // explanation.
        assertEquals(Arrays.asList("1-3"), highlights(row("EEG"), R.id.nodeTitle));
        assertTrue(highlights(row("EEG"), R.id.tvAbbreviation).isEmpty());

        click(R.id.btn_SearchMode);
        assertEquals(activity.getString(R.string.search_abbrev_and_name), snackbar());
        assertEquals(2, options().getInt("ad_state", 0));
        // Switching back re-runs the kept query, so entries that match only in their explanation
        // return.
        assertEquals(Arrays.asList("AIDS", "EEG", "GFR", "MRI", "OB", "RR", "ZUM", ask("eg"), add("eg")), rows());
        String explanation = text(row("AIDS"), R.id.tvAbbreviation);
        int at = explanation.indexOf("eg");
        assertEquals(Arrays.asList(at + "-" + (at + 2)), highlights(row("AIDS"), R.id.tvAbbreviation));
    }

    @Test
    public void noMatchShowsTheNoResultsTextsAndClearingOrSpacesListEverything() {
        start();
        type("xyz");
        assertNoResults();
        assertEquals(View.VISIBLE, visibility(R.id.btnAsk));
        assertEquals(View.VISIBLE, visibility(R.id.btnAddOwnExplanation));

        click(R.id.btnQueryRemove);
        assertEquals("", query.getText().toString());
        assertEquals(View.GONE, visibility(R.id.btnQueryRemove));
        assertEquals(View.GONE, visibility(R.id.noResultsTextView1));
        assertEquals(View.GONE, visibility(R.id.btnAsk));
        assertEquals(37, list.getAdapter().getItemCount());
        assertEquals(FIRST_ENTRIES, rows().subList(0, 5));

        // only spaces: no abbreviation, so everything and no ask/add items
        type("   ");
        // A query of spaces holds no abbreviation, so the full list is shown with no ask or add
        // items.
        assertEquals(37, list.getAdapter().getItemCount());
        assertEquals(FIRST_ENTRIES, rows().subList(0, 5));
    }

    // Voice search.
    @Test
    public void voiceSearchResultBecomesTheQuery() {
        installRecognizer();
        start();
        query.performClick();
        activity.findViewById(R.id.btnVoiceSearch).performClick();

        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        // The recognizer is started for result with request code 1121 and asked for a single
        // candidate.
        assertEquals(1121, sent.requestCode);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, sent.intent.getAction());
        assertEquals(1, sent.intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));

        returnFromRecognizer(sent.intent, Activity.RESULT_OK, "hiv");
        // The heard text becomes the query, and the search runs on it.
        assertEquals("hiv", query.getText().toString());
        assertEquals(Arrays.asList("HIV", ask("hiv"), add("hiv")), rows());
        assertEquals(Arrays.asList("0-3"), highlights(row("HIV"), R.id.nodeTitle));
    }

    // Opening an entry with a URL.
    @Test
    public void tappingAnEntryWithALinkOpensItInTheWebViewer() {
        start();
        type("hiv");
        assertEquals(View.VISIBLE, row("HIV").findViewById(R.id.imgTapFinger).getVisibility());
        // A real touch is used, and the main looper is then idled so the click work it posts runs
        // before the checks.
        tap(row("HIV"));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        // The web viewer is started for result with request code 45459, carrying the entry's URL
        // and its abbreviation as the toolbar label.
        assertEquals(45459, page.requestCode);
        assertEquals(AdWebViewer.class.getName(), page.intent.getComponent().getClassName());
        assertEquals("https://pl.wikipedia.org/wiki/HIV", page.intent.getStringExtra("URL"));
        assertEquals("HIV", page.intent.getStringExtra("TOOLBAR_LABEL"));

        // The viewer is built from the very intent the browser sent, so its extras are checked end
        // to end.
        ActivityController<AdWebViewer> viewer = Robolectric.buildActivity(AdWebViewer.class, page.intent).setup();
        View screen = viewer.get().getWindow().getDecorView();
        WebView web = viewer.get().findViewById(R.id.webView);
        assertEquals("https://pl.wikipedia.org/wiki/HIV", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llWikiPreloader).getVisibility());
        assertEquals("HIV", text(screen, R.id.webViewlabel));
        viewer.get().findViewById(R.id.btnWebViewArrowBack).performClick();
        assertTrue(viewer.get().isFinishing());
        viewer.pause().stop().destroy();
    }

    // Opening an entry without a URL.
    @Test
    public void tappingAnEntryWithoutALinkShowsTheNoLinkSnackbar() {
        start();
        type("hgb");
        assertEquals(View.GONE, row("HGB").findViewById(R.id.imgTapFinger).getVisibility());
        // performClick is enough here, since only the no-link snackbar is expected.
        row("HGB").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.noWikiURLAttached), snackbar());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // The keyboard's search key.
    @Test
    public void searchKeyWithNoResultsLooksTheQueryUpOnAcronymFinder() {
        start();
        type("hiv");
        // With results on screen, the search key starts nothing and keeps the query.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("hiv", query.getText().toString());

        click(R.id.btnQueryRemove);
        type("xyz");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        // Without results, the search key opens the web viewer on an address built from the query,
        // and the query is cleared.
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(45459, page.requestCode);
        assertEquals(AdWebViewer.class.getName(), page.intent.getComponent().getClassName());
        assertEquals("https://www.acronymfinder.com/xyz.html", page.intent.getStringExtra("URL"));
        assertEquals("xyz", page.intent.getStringExtra("TOOLBAR_LABEL"));
        assertEquals("", query.getText().toString());
    }

    // Rules: the ask/add items need an abbreviation form, and the ask item needs the service.
    @Test
    public void askAndAddItemsFollowTheTypedFormAndTheUsersService() {
        // Written before start, so the service state is read at startup and stored as
        // unknown_abbrevs_avail 0.
        FirebaseDatabase.getInstance().getReference().child("PL").child("Users").child("u1")
                .child("ServiceAvailable").setValue("0", null);
        options().edit().putString("firebasekey", "u1").commit();
        start();
        assertEquals(0, options().getInt("unknown_abbrevs_avail", -1));

        // the service is off for this user: no ask item, and no add item either
        type("hiv");
        assertEquals(Arrays.asList("HIV"), rows());
        click(R.id.btnQueryRemove);
        type("xyz");
        assertEquals(View.GONE, visibility(R.id.btnAsk));

        // the service is back: both items, but not for a text with a forbidden sign
        options().edit().putInt("unknown_abbrevs_avail", 1).commit();
        click(R.id.btnQueryRemove);
        type("hiv");
        assertEquals(Arrays.asList("HIV", ask("hiv"), add("hiv")), rows());
        // one letter: the items follow the first entry that starts with it
        click(R.id.btnQueryRemove);
        type("h");
        // For the single letter "h", the ask and add items sit in the middle of the results,
        // before HGB, not at the end.
        assertEquals(Arrays.asList("ChNS", "CRP", "HbA1c", ask("h"), add("h"), "HGB"), rows().subList(0, 6));
        click(R.id.btnQueryRemove);
        type("(ang");
        // The forbidden sign still lets matches show, but no ask or add item is offered.
        assertEquals(Arrays.asList("BMI", "BP", "HR"), rows());
    }

    // Error paths of voice search: no recognizer on the device, and a cancelled recognition.
    @Test
    public void voiceSearchWithoutARecognizerOrCancelledKeepsTheQuery() {
        start();
        type("hgb");
        activity.findViewById(R.id.btnVoiceSearch).performClick();
        // With no recognizer installed, the voice button starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        installRecognizer();
        activity.findViewById(R.id.btnVoiceSearch).performClick();
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled recognition returns no text, and the query and its results are left as they
        // were.
        returnFromRecognizer(sent.intent, Activity.RESULT_CANCELED);
        assertEquals("hgb", query.getText().toString());
        assertEquals("HGB", rows().get(0));
    }
}
