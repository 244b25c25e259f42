/*
 * Drives the app under Robolectric from BrowserActivity, sometimes entered through SplashScreen,
 * and checks its system work: push-message dialogs, the services started at launch and the
 * Firebase download they do, the search content providers, reactions to connectivity broadcasts,
 * pager moves by buttons and swipes, and state kept over rotation. setUp and tearDown both run
 * resetAppState, which wipes the local Firebase tree, the "options" preferences and several
 * singletons. The controller field holds the latest screen started, so tearDown can finish it.
 * Helpers such as start, type and search poll AppHost.waitFor and idle the main looper before
 * reading views.
 */
package pl.net.ixtetro.NativeMedAbbrev;

import android.app.Application;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eu.ixtetro.NativeMedAbbrev.BaseBrowserActivity;
import eu.ixtetro.NativeMedAbbrev.CustomViewPager;
import eu.ixtetro.NativeMedAbbrev.FirebaseDBHelper;
import eu.ixtetro.NativeMedAbbrev.GlobalAbbrevsList;
import eu.ixtetro.NativeMedAbbrev.Storage;
import eu.ixtetro.NativeMedAbbrev.TokenService;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.SnackbarHandling.SnackService;
import eu.ixtetro.UnknownAbbrevs.NewAbbrevsFromFbase;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's system parts, run from the start through BrowserActivity: push messages, the download
 * of new abbreviations, the snackbar queue and the token service; the search providers;
 * connection lost and back, pager pages and rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {

    /**
     * The Robolectric application: preferences, content resolver queries, broadcasts and the
     * recorded activity and service starts all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by each start call, so tearDown only finishes the last screen; tests that start
     * several screens destroy the earlier ones themselves first.
     */
    private ActivityController<BrowserActivity> controller;

    @Before
    public void setUp() {
        AppHost.prepare();
        resetAppState();
    }

    @After
    public void tearDown() {
        // Null when a test started no screen, as the provider tests do.
        if (controller != null) {
            // The search mode is a static of the screen: put it back to its default with its button.
            if (getPrefs().getInt("ad_state", 2) == 1)
                controller.get().findViewById(R.id.btn_SearchMode).performClick();
            // Several tests end by destroying the screen themselves; this check keeps the
            // lifecycle from being driven a second time.
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
        }
        // Reset again afterwards so no database data, preferences or singletons carry over to
        // whatever runs next.
        resetAppState();
    }

    private void resetAppState() {
        // A null value at the root deletes the whole local database tree; the null listener means
        // nothing waits for completion.
        FirebaseDatabase.getInstance().getReference().setValue(null, null);
        // commit, not apply, so the clear is written before the next read of the preferences.
        getPrefs().edit().clear().commit();
        // Checked first so the helper is only cleared when one exists.
        if (!FirebaseDBHelper.isInstanceNull())
            FirebaseDBHelper.getInstance("PL", getPrefs(), app).clearInstance();
        Storage.getInstance().clearInstance();
        UnknownAbbrevsStorage.clearInstance();
        // The list is cleared while holding its ShownListGuard monitor.
        synchronized (GlobalAbbrevsList.getInstance().ShownListGuard) {
            GlobalAbbrevsList.getInstance().clearAbbrevsList(1);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Push messages, new abbreviations, queued snackbars, token service

    @Test
    public void pushMessageOpenedFromItsNotificationShowsTheProductsDialog() {
        // DataPayloadComplete is "true", so everything the dialog shows comes from these extras.
        // Buttons b0 and b1 become the positive and negative buttons; b1's URL is empty.
        Intent push = new Intent()
                .putExtra("eu.ixtetro.NotifID", "Pr-autumn")
                .putExtra("DataPayloadComplete", "true")
                .putExtra("Header", "Nowości")
                .putExtra("Message", "Nowa wersja słownika")
                .putExtra("Buttons", "{\"b0\":{\"Label\":\"Zobacz\",\"URL\":\"https://example.org/nowosci\"},"
                        + "\"b1\":{\"Label\":\"Później\",\"URL\":\"\"}}");
        // Goes through SplashScreen, so the extras have to be passed on to the browser screen.
        BrowserActivity browser = startThroughSplash(push);

        // The dialog is not there when start returns, so the test waits for it.
        AlertDialog dialog = waitForProductsDialog(browser);
        List<String> texts = texts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Nowości"));
        assertTrue(texts.contains("Nowa wersja słownika"));
        assertEquals("Zobacz", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Później", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Only two buttons came, so the neutral one stays hidden.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        // the payload is taken off the screen's intent, so it is not handled twice
        assertFalse(browser.getIntent().hasExtra("eu.ixtetro.NotifID"));
        assertFalse(browser.getIntent().hasExtra("Buttons"));

        // The positive button opens b0's URL as an ACTION_VIEW activity; idling lets the click's
        // work run before the started activity is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.org/nowosci"), opened.getData());
    }

    @Test
    public void pushMessageWithoutFullPayloadIsReadFromFirebaseAndARunningScreenShowsLaterOnes() {
        // Only the id and DataPayloadComplete "false" travel in the intent, so the message and
        // buttons must be read from Notifications/n1 in the database. Buttons a, b and c fill the
        // positive, negative and neutral buttons in that order.
        Map<String, Object> notification = new HashMap<>();
        notification.put("Notifications/n1/NotificationID", "Pr7");
        notification.put("Notifications/n1/Message", "Promocja na wersję bez reklam");
        notification.put("Notifications/n1/Buttons/a/Label", "Kup");
        notification.put("Notifications/n1/Buttons/a/URL", "https://example.org/kup");
        notification.put("Notifications/n1/Buttons/b/Label", "Nie teraz");
        notification.put("Notifications/n1/Buttons/b/URL", "");
        notification.put("Notifications/n1/Buttons/c/Label", "Więcej");
        notification.put("Notifications/n1/Buttons/c/URL", "https://example.org/wiecej");
        // Slash paths in updateChildren write each leaf separately, merging them into the tree.
        FirebaseDatabase.getInstance().getReference().updateChildren(notification, null);

        BrowserActivity browser = startThroughSplash(new Intent()
                .putExtra("eu.ixtetro.NotifID", "Pr7").putExtra("DataPayloadComplete", "false"));

        AlertDialog dialog = waitForProductsDialog(browser);
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Promocja na wersję bez reklam"));
        assertEquals("Kup", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Nie teraz", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Więcej", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        // a message that comes while the screen runs replaces the dialog
        browser.sendBroadcast(new Intent(BaseBrowserActivity.FirebaseMessageReceiver.ACTION)
                .putExtras(productsBundle("Druga wiadomość", "OK", "https://example.org/ok")));
        // The broadcast reaches the receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Read right after idling, with no wait: the replacement must be in place by then.
        AlertDialog second = productsDialog(browser);
        assertTrue(texts(second.getWindow().getDecorView()).contains("Druga wiadomość"));
        assertEquals("OK", second.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void pushMessagesThatAreNotProductsOrLackButtonsOrComeToAPausedScreenShowNothing() {
        // not a products notification
        BrowserActivity browser = startThroughSplash(new Intent().putExtra("eu.ixtetro.NotifID", "Ab1")
                .putExtra("DataPayloadComplete", "true").putExtra("Message", "x")
                .putExtra("Buttons", "{\"b0\":{\"Label\":\"L\",\"URL\":\"u\"}}"));
        // The absence of a dialog cannot be waited for, so the screen gets a fixed four seconds of
        // looper time to show one.
        idleSeconds(4);
        assertNull(productsDialogFragment(browser));
        // Unlike a handled products message, this payload is left on the intent.
        assertTrue(browser.getIntent().hasExtra("eu.ixtetro.NotifID"));
        // Destroyed here because the next start replaces the controller.
        controller.pause().stop().destroy();

        // a button without its URL spoils the payload; one without buttons, or one that is not
        // in Firebase, is not shown
        Intent badButton = new Intent().putExtra("eu.ixtetro.NotifID", "Pr2").putExtra("DataPayloadComplete", "true")
                .putExtra("Message", "x").putExtra("Buttons", "{\"b0\":{\"Label\":\"L\",\"URL\":\"u\"},\"b1\":{\"Label\":\"M\"}}");
        Intent noButtons = new Intent().putExtra("eu.ixtetro.NotifID", "Pr3").putExtra("DataPayloadComplete", "true")
                .putExtra("Message", "x");
        // Its id is not in the database, which resetAppState emptied.
        Intent unknown = new Intent().putExtra("eu.ixtetro.NotifID", "Pr404").putExtra("DataPayloadComplete", "false");
        // These screens are started directly, without the splash.
        for (Intent push : new Intent[]{badButton, noButtons, unknown}) {
            browser = start(push);
            idleSeconds(4);
            assertNull(productsDialogFragment(browser));
            controller.pause().stop().destroy();
        }

        // a message that comes while the screen is paused is dropped
        browser = start(new Intent());
        // Paused before the broadcast, so the message arrives at a paused screen.
        controller.pause();
        browser.sendBroadcast(new Intent(BaseBrowserActivity.FirebaseMessageReceiver.ACTION)
                .putExtras(productsBundle("Za późno", "OK", "u")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(productsDialogFragment(browser));
        // Left destroyed; tearDown's isDestroyed check then skips the lifecycle.
        controller.stop().destroy();
    }

    @Test
    public void abbreviationsAcceptedInFirebaseAreDownloadedAndFoundBySearch() {
        // Five old-style entries under PL/SyncAbbrevs, each with "0" or "1", and one new-style
        // entry under SyncAbbrevsTimestamps. The searches below show which of them reach the list.
        Map<String, Object> accepted = new HashMap<>();
        accepted.put("PL/SyncAbbrevs/QXR", "0");
        accepted.put("PL/Abbrevs/QXR/AnswerContent", "kwasica oddechowa mieszana");
        accepted.put("PL/SyncAbbrevs/QXT", "0");
        accepted.put("PL/Abbrevs/QXT/AnswerContent", "test wysiłkowy");
        // new style: listed by its Abbrevs key, so a name with a dot works too
        accepted.put("PL/SyncAbbrevsTimestamps/-Nk1/AbbrevName", "Q.XS");
        accepted.put("PL/SyncAbbrevsTimestamps/-Nk1/Created", 1700000000000L);
        accepted.put("PL/Abbrevs/-Nk1/AbbrevName", "Q.XS");
        accepted.put("PL/Abbrevs/-Nk1/AnswerContent", "skrót z kropką");
        // already in the dictionary: not added twice
        accepted.put("PL/SyncAbbrevs/EKG", "0");
        accepted.put("PL/Abbrevs/EKG/AnswerContent", "elektrokardiografia, badanie czynności elektrycznej serca");
        // accepted, but its explanation never came: skipped
        accepted.put("PL/SyncAbbrevs/QXN", "0");
        // not yet accepted
        accepted.put("PL/SyncAbbrevs/QXV", "1");
        accepted.put("PL/Abbrevs/QXV/AnswerContent", "kandydat");
        FirebaseDatabase.getInstance().getReference().updateChildren(accepted, null);

        // Starting the screen queues the service starts recorded below.
        BrowserActivity browser = start(new Intent());
        // Drained once, so each service is found in the same list.
        List<Intent> started = startedServices();
        Intent token = find(started, TokenService.InnerTokenService.class);
        assertEquals(1, token.getIntExtra("ServiceOrderKey", 0));
        // Robolectric only records a startService call, so each service is built and started by
        // hand through run.
        ServiceController<TokenService.InnerTokenService> tokenService = run(TokenService.InnerTokenService.class, token);
        // The service stopped itself after its work.
        assertTrue(shadowOf(tokenService.get()).isStoppedBySelf());

        Intent download = find(started, NewAbbrevsFromFbase.class);
        assertEquals("PL", download.getStringExtra("DatabaseLanguage"));
        // Taken before the run, so a recforusservstart value at or after it proves this run wrote
        // the timestamp.
        long before = System.currentTimeMillis();
        ServiceController<NewAbbrevsFromFbase> service = run(NewAbbrevsFromFbase.class, download);
        assertTrue(AppHost.waitFor(() -> getPrefs().getLong("recforusservstart", 0) >= before));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // "QX" gives QXR and QXT in that order. QXN has no explanation and QXV is not yet
        // accepted, so neither appears. Q.XS does not start with "QX", so it is missing too.
        assertEquals(List.of("QXR", "QXT"), search(browser, "QX"));
        assertEquals(List.of("QXR"), search(browser, "QXR"));
        assertTrue(texts(browser.findViewById(R.id.rvItemsGrid)).contains("kwasica oddechowa mieszana"));
        assertEquals(List.of("Q.XS"), search(browser, "Q.X"));
        // EKG was already known and appears once, not twice.
        assertEquals(List.of("EKG"), search(browser, "EKG"));
    }

    @Test
    public void newAbbreviationsAreDownloadedAtMostEveryTwoHours() {
        // One hour ago is 3,600,000 ms, under the two-hour gap, so only the snackbar service
        // starts and the download does not.
        getPrefs().edit().putLong("recforusservstart", System.currentTimeMillis() - 3600 * 1000L).commit();
        start(new Intent());
        List<Intent> started = startedServices();
        assertNull(find(started, NewAbbrevsFromFbase.class));
        assertNotNull(find(started, SnackService.class));
        // The first screen is gone, and its service starts were drained at the line above, so the
        // next check sees only the second start's services.
        controller.pause().stop().destroy();

        // Two hours and a minute ago is 7,260,000 ms, past the gap, so the download starts.
        getPrefs().edit().putLong("recforusservstart", System.currentTimeMillis() - 2 * 3600 * 1000L - 60000).commit();
        start(new Intent());
        assertNotNull(find(startedServices(), NewAbbrevsFromFbase.class));
    }

    // ---------------------------------------------------------------------------------------------
    // Search providers

    @Test
    public void dictionaryProviderGivesNoRowsForAnUnknownOrEmptyTextAndKeepsToTheLimit() {
        // Suggestion URIs to the dictionary provider: an unmatched "qqqx", then no query segment
        // at all; both give zero rows.
        assertEquals(0, countRows(Uri.parse("content://" + DBSearchProviderPL.AUTHORITY + "/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "/qqqx")));
        assertEquals(0, countRows(Uri.parse("content://" + DBSearchProviderPL.AUTHORITY + "/"
                + SearchManager.SUGGEST_URI_PATH_QUERY)));
        // The "h" query is cut to two rows by the limit parameter.
        assertEquals(2, countRows(Uri.parse("content://" + DBSearchProviderPL.AUTHORITY + "/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "/h?" + SearchManager.SUGGEST_PARAMETER_LIMIT + "=2")));
    }

    @Test
    public void recentQueriesProviderAnswersUnderItsAuthority() {
        // Nothing in the app saves recent queries; the provider answers empty under its authority.
        Uri uri = Uri.parse("content://" + MySuggestionProviderPL.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        Cursor cursor = app.getContentResolver().query(uri, null, null, new String[]{"ek"}, null);
        assertNotNull(cursor);
        // The query column is there even when no rows come back.
        assertTrue(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY) >= 0);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    // ---------------------------------------------------------------------------------------------
    // Connection lost and back, pager pages, rotation

    @Test
    public void losingTheConnectionDisablesAskingAndItsReturnEnablesIt() {
        BrowserActivity browser = start(new Intent());
        // QWZ finds nothing, so the screen shows its ask and add buttons instead of results.
        type(browser, "QWZ");
        View ask = browser.findViewById(R.id.btnAsk);
        View add = browser.findViewById(R.id.btnAddOwnExplanation);
        assertEquals(View.VISIBLE, ask.getVisibility());
        assertTrue(ask.isEnabled());
        assertTrue(add.isEnabled());

        // Losing the connection after typing disables adding as well as asking.
        setConnected(false);
        assertFalse(ask.isEnabled());
        assertFalse(add.isEnabled());
        setConnected(true);
        assertTrue(ask.isEnabled());
        assertTrue(add.isEnabled());

        // with results the list carries an "ask other users" row, which goes the same way
        type(browser, "EKG");
        // askRow finds the row again on each call, since the list may rebind its views.
        assertTrue(askRow(browser).isEnabled());
        setConnected(false);
        assertFalse(askRow(browser).isEnabled());
        setConnected(true);
        assertTrue(askRow(browser).isEnabled());
    }

    @Test
    public void offlineSearchKeepsAddingOpenAndARepeatedOfflineBroadcastChangesNothing() {
        BrowserActivity browser = start(new Intent());
        // Here the connection is gone before typing. Asking then comes up disabled while adding
        // stays enabled, unlike in the previous test.
        setConnected(false);
        type(browser, "QWZ");
        View ask = browser.findViewById(R.id.btnAsk);
        View add = browser.findViewById(R.id.btnAddOwnExplanation);
        assertEquals(View.VISIBLE, ask.getVisibility());
        assertFalse(ask.isEnabled());
        assertEquals(View.VISIBLE, add.getVisibility());
        assertTrue(add.isEnabled());

        // still offline: the screen is not told again, so adding stays open
        setConnected(false);
        // A second offline broadcast leaves adding as it was.
        assertTrue(add.isEnabled());
        setConnected(true);
        assertTrue(ask.isEnabled());
    }

    @Test
    public void askAndAddButtonsAndSwipesMoveBetweenThePagesAndBackReturnsToTheBrowser() {
        BrowserActivity browser = start(new Intent());
        // Page 0 is the add page, 1 the browser and 2 the ask page, as the checks below show.
        CustomViewPager pager = browser.findViewById(R.id.mainViewPager);
        type(browser, "QWZ");

        // Asking carries the query to the ask page's field.
        browser.findViewById(R.id.btnAsk).performClick();
        settle(pager);
        assertEquals(2, pager.getCurrentItem());
        View askPage = browser.findViewById(R.id.askUsersIncludeLayoutInViewPager);
        assertEquals("QWZ", ((EditText) askPage.findViewById(R.id.aulEditText)).getText().toString());
        assertEquals(View.GONE, askPage.findViewById(R.id.aulAdWarning).getVisibility());

        // Back from the ask page goes to the browser page, not out of the screen.
        browser.onBackPressed();
        settle(pager);
        assertEquals(1, pager.getCurrentItem());

        // Adding puts the query in as the abbreviation and leaves the explanation empty.
        browser.findViewById(R.id.btnAddOwnExplanation).performClick();
        settle(pager);
        assertEquals(0, pager.getCurrentItem());
        View addPage = browser.findViewById(R.id.addPairIncludeLayoutInViewPager);
        assertEquals("QWZ", ((EditText) addPage.findViewById(R.id.aoplAbbrevEditText)).getText().toString());
        assertEquals("", ((EditText) addPage.findViewById(R.id.aoplExplanEditText)).getText().toString());

        // swiping right to left goes on to the browser, then to the ask page
        swipe(pager, true);
        assertEquals(1, pager.getCurrentItem());
        swipe(pager, true);
        assertEquals(2, pager.getCurrentItem());
        swipe(pager, false);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void swipingIsOffWhileTheListShowsResults() {
        BrowserActivity browser = start(new Intent());
        CustomViewPager pager = browser.findViewById(R.id.mainViewPager);
        // With results in the list, swipes in both directions leave the pager on the browser page.
        type(browser, "EKG");
        swipe(pager, true);
        assertEquals(1, pager.getCurrentItem());
        swipe(pager, false);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void queryPageAndSearchModeAreKeptAcrossRotation() {
        BrowserActivity browser = start(new Intent());
        // The click sets ad_state to 1; tearDown clicks again to put it back.
        browser.findViewById(R.id.btn_SearchMode).performClick();
        assertEquals(1, getPrefs().getInt("ad_state", 0));
        type(browser, "QWZ");
        browser.findViewById(R.id.btnAsk).performClick();
        settle(browser.findViewById(R.id.mainViewPager));

        Configuration landscape = new Configuration(browser.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A new configuration makes Robolectric recreate the screen; assertNotSame shows a new
        // instance came.
        controller.configurationChange(landscape);
        BrowserActivity rotated = controller.get();
        assertNotSame(browser, rotated);
        // Gives the new screen a second of looper time to restore its state.
        idleSeconds(1);

        assertEquals("QWZ", ((EditText) rotated.findViewById(R.id.titleBarSearchET)).getText().toString());
        assertEquals(2, ((CustomViewPager) rotated.findViewById(R.id.mainViewPager)).getCurrentItem());
        assertEquals("QWZ", ((EditText) rotated.findViewById(R.id.askUsersIncludeLayoutInViewPager)
                .findViewById(R.id.aulEditText)).getText().toString());
        assertEquals(1, getPrefs().getInt("ad_state", 0));
        // the rotated screen still searches abbreviations only
        assertEquals(List.of(), search(rotated, "serca"));
    }

    // ---------------------------------------------------------------------------------------------
    // helpers

    private SharedPreferences getPrefs() {
        // All state read here comes from the "options" preferences file.
        return app.getSharedPreferences("options", Context.MODE_PRIVATE);
    }

    private BrowserActivity start(Intent intent) {
        // setup runs create, start and resume and makes the screen visible.
        controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        BrowserActivity browser = controller.get();
        RecyclerView list = browser.findViewById(R.id.rvItemsGrid);
        // the list, and the Firebase helper that makes the user on a first start
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && getPrefs().getInt("unknown_abbrevs_avail", -1) == 1));
        return browser;
    }

    private BrowserActivity startThroughSplash(Intent incoming) {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, incoming).setup().get();
        // Runs the looper clock past SPLASH_TIMEOUT, so the splash's delayed start of the browser
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashScreen.SPLASH_TIMEOUT));
        // The intent the splash started, with the incoming extras passed on, becomes the browser's
        // intent.
        return start(shadowOf(splash).getNextStartedActivity());
    }

    /** Runs the main looper for this long, giving other threads a little real time too. */
    private static void idleSeconds(int seconds) {
        // seconds × 20 steps of 50 ms give that many seconds of looper time. The 5 ms sleeps add
        // real time for other threads; 4 seconds means 80 steps and about 400 ms of sleep.
        for (int i = 0; i < seconds * 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void type(BrowserActivity browser, String query) {
        EditText field = browser.findViewById(R.id.titleBarSearchET);
        // Setting the text sets off the search as typing would.
        field.setText(query);
        RecyclerView list = browser.findViewById(R.id.rvItemsGrid);
        // Done once the screen has taken this query into Storage and no loader is still running.
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null
                && query.equals(Storage.getInstance().searchEditTextContent)
                && !browser.getSupportLoaderManager().hasRunningLoaders()));
        // One more second so the results are bound to the list's views.
        idleSeconds(1);
    }

    /** The image of the list's "ask other users" row. */
    private static View askRow(BrowserActivity browser) {
        // Lets pending list updates lay out before the rows are scanned.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = browser.findViewById(R.id.rvItemsGrid);
        // Only child views that are attached right now are scanned.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.abbrevsListAskItemLL);
            if (row != null && row.getVisibility() == View.VISIBLE)
                return row.findViewById(R.id.abbrevsListAskItemImg);
        }
        // The list's texts go into the failure message.
        throw new AssertionError("no ask row in " + texts(list));
    }

    /** The abbreviations the list shows for a typed query. */
    private List<String> search(BrowserActivity browser, String query) {
        type(browser, query);
        List<String> abbrevs = new ArrayList<>();
        RecyclerView list = browser.findViewById(R.id.rvItemsGrid);
        // A hidden list counts as no results, so its old rows are never read.
        if (list.getVisibility() != View.VISIBLE)
            return abbrevs;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.nodeTitle);
            // Only visible, non-empty titles count, in the order of the child views.
            if (title != null && title.getVisibility() == View.VISIBLE && title.length() > 0)
                abbrevs.add(title.getText().toString());
        }
        return abbrevs;
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Hidden subtrees are skipped whole, so only what is on screen is collected, depth first
        // in child order.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    private static DialogFragment productsDialogFragment(BrowserActivity browser) {
        return (DialogFragment) browser.getSupportFragmentManager().findFragmentByTag("products_dialog_fragment");
    }

    private static AlertDialog productsDialog(BrowserActivity browser) {
        DialogFragment fragment = productsDialogFragment(browser);
        // Either step can be null until the fragment and its dialog exist; waitForProductsDialog
        // polls through that.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private static AlertDialog waitForProductsDialog(BrowserActivity browser) {
        // The dialog must also be showing, not just created.
        assertTrue(AppHost.waitFor(() -> productsDialog(browser) != null && productsDialog(browser).isShowing()));
        return productsDialog(browser);
    }

    /**
     * The shape a running screen receives by broadcast: a Buttons bundle with Button0 holding
     * Label and URL, and an empty Header. It differs from the JSON string extra a launch intent
     * carries.
     */
    private static Bundle productsBundle(String message, String label, String url) {
        Bundle button = new Bundle();
        button.putString("Label", label);
        button.putString("URL", url);
        Bundle buttons = new Bundle();
        buttons.putBundle("Button0", button);
        Bundle bundle = new Bundle();
        bundle.putString("Header", "");
        bundle.putString("Message", message);
        bundle.putBundle("Buttons", buttons);
        return bundle;
    }

    /** Takes every service start the app asked for so far. */
    private List<Intent> startedServices() {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        // Each call removes the start it returns, so a later call sees only newer starts.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            started.add(intent);
        return started;
    }

    private static Intent find(List<Intent> intents, Class<?> service) {
        for (Intent intent : intents)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName()))
                return intent;
        return null;
    }

    private static <T extends android.app.Service> ServiceController<T> run(Class<T> service, Intent intent) {
        // create, then startCommand with flags 0 and start id 1.
        ServiceController<T> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
        // Lets the work the service posted to the main looper run before the controller returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private int countRows(Uri uri) {
        Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
        // The resolver is taken to always return a cursor for these URIs.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network with subtype 0 and availability true; only the connected and
        // disconnected states differ.
        NetworkInfo info = connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        // Setting the network alone changes nothing on screen; the screen is told by this
        // broadcast, which idling then delivers.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags a finger across the pager: right to left moves to the next page. */
    private static void swipe(CustomViewPager pager, boolean toNext) {
        int width = pager.getWidth();
        float y = pager.getHeight() / 2f;
        // From 90% of the width to 10% for the next page, the reverse for the previous one. With a
        // 480-pixel pager, x runs from 432 to 48 in ten moves of 38.4 pixels.
        float from = toNext ? width * 0.9f : width * 0.1f;
        float to = toNext ? width * 0.1f : width * 0.9f;
        long down = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            float x = from + (to - from) * i / 10;
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The ACTION_UP comes 110 ms after the down, ten ms after the last move.
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, to, y, 0));
        settle(pager);
    }

    /** Runs the pager's scroll to its page; it moves on computeScroll, which drawing would call. */
    private static void settle(CustomViewPager pager) {
        // Twenty steps of 50 ms give one second of looper time, and computeScroll is called after
        // each so the pager reaches its page.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pager.computeScroll();
        }
    }
}
