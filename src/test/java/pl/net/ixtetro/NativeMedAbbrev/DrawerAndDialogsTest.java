/*
 * Robolectric tests that run the browser activity as a user would and check its drawer, its
 * dialogs, the purchase button, the ad frames and the ask-users page. The checks look at views,
 * started intents, the "options" shared preferences and values in the Firebase database. Each test
 * begins from a reset state: freshDevice clears preferences, the database root and the app
 * singletons, then binds a subclass of UnpaidStoreService that records every requested sku in
 * buyRequests. Tests launch the screen through start or startWithRemoteConfig, which block in
 * ready until the list shows rows, and leave destroys the activity and resets again. Timer-driven
 * behaviour relies on waitReal and waitRealFor, which sleep in real time while idling the main
 * looper; settle steps the drawer's slide.
 */
package pl.net.ixtetro.NativeMedAbbrev;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.UnpaidStoreService;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import eu.ixtetro.NativeMedAbbrev.AdWebViewer;
import eu.ixtetro.NativeMedAbbrev.DisclaimerDialog;
import eu.ixtetro.NativeMedAbbrev.FirebaseDBHelper;
import eu.ixtetro.NativeMedAbbrev.GlobalAbbrevsList;
import eu.ixtetro.NativeMedAbbrev.NewAppVersionDialog;
import eu.ixtetro.NativeMedAbbrev.Storage;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer behind the hamburger, the disclaimer and new-version dialogs, the ads-free purchase
 * and the ads, all run on the browser screen as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerAndDialogsTest {

    /**
     * Supplies the shared preferences and the shadow used to route the billing bind to the test
     * store.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the activity of the current test; start, startWithRemoteConfig, restart and
     * restartWithRemoteConfig each replace it with a newly built one.
     */
    private ActivityController<BrowserActivity> controller;
    /** The sku of every buy intent the store was asked for. */
    private final List<String> buyRequests = new ArrayList<>();

    /**
     * The state is reset before AppHost.prepare runs, so nothing left by an earlier test class is
     * seen during preparation.
     */
    @Before
    public void freshDevice() {
        resetAppState();
        AppHost.prepare();
        // The same unpaid store, which also notes what the app asks it to sell.
        UnpaidStoreService store = new UnpaidStoreService() {
            // The sku is recorded first, then the call is handed to the parent store, so the app's
            // buy flow goes on exactly as it would without the recording.
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                buyRequests.add(sku);
                return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
            }
        };
        // A bindService call with this action and package is answered with the recording store, so
        // the app's billing code talks to it.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
    }

    @After
    public void leave() {
        // Skips teardown when no activity was built or it is already destroyed, so a test that
        // failed early does not fail again here.
        if (controller != null && !controller.get().isDestroyed())
            controller.pause().stop().destroy();
        // A second reset after the test keeps singletons and stored data from reaching the next
        // test.
        resetAppState();
    }

    private void resetAppState() {
        // commit rather than apply, so the cleared preferences are on disk before the next read.
        prefs().edit().clear().commit();
        // Writing null at the root removes the whole database tree; no completion listener is
        // needed.
        FirebaseDatabase.getInstance().getReference().setValue(null, null);
        Storage.getInstance().clearInstance();
        UnknownAbbrevsStorage.getInstance();
        UnknownAbbrevsStorage.clearInstance();
        GlobalAbbrevsList.getInstance().clearAbbrevsList(1);
        // FirebaseDBHelper is cleared only when an instance exists, so the reset goes through
        // getInstance only when there is something to clear.
        if (!FirebaseDBHelper.isInstanceNull())
            FirebaseDBHelper.getInstance("PL", prefs(), app).clearInstance();
    }

    // ---------------------------------------------------------------------------------------- jobs

    @Test
    public void hamburgerOpensAndClosesTheDrawerAndTogglesTheSearchWidgets() {
        BrowserActivity screen = start(true);
        DrawerLayout drawer = screen.findViewById(R.id.browserDrawerLayout);
        EditText search = screen.findViewById(R.id.titleBarSearchET);
        // Typing a query is what makes the query-remove button visible, giving the drawer
        // something to hide.
        search.setText("EKG");
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnQueryRemove).getVisibility());

        screen.findViewById(R.id.ic_hamburger).performClick();
        // The click only starts the slide animation, so the drawer is still closed until settle
        // drives it.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START)); // it slides
        settle(drawer, true);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The query field is made INVISIBLE while its two buttons go GONE.
        assertEquals(View.INVISIBLE, search.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btnQueryRemove).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_SearchMode).getVisibility());

        screen.findViewById(R.id.ic_hamburger).performClick();
        settle(drawer, false);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The DrawerClosed broadcast brings the query field and its buttons back.
        assertEquals(View.VISIBLE, search.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnQueryRemove).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_SearchMode).getVisibility());
        // Closing the drawer brings back the typed text along with the widgets.
        assertEquals("EKG", search.getText().toString());
    }

    @Test
    public void drawerLinksOpenTheirPagesAndReportWritesAnEmail() {
        BrowserActivity screen = start(true);
        openDrawer(screen);
        // Each row pairs a clickable view id with the string resource of the page it should open;
        // the logo and its label share one page.
        int[][] links = {
                {R.id.wikiUrlLabel, R.string.url_wiki},
                {R.id.licenseLabel, R.string.url_licence},
                {R.id.ipixLabel, R.string.url_ipix},
                {R.id.ic_ipix_logo, R.string.url_ipix},
                {R.id.labelPrivacyPolicy, R.string.url_privacy_policy},
                {R.id.labelRecommend, R.string.dialog_userexp_link2}};
        for (int[] link : links) {
            screen.findViewById(link[0]).performClick();
            // getNextStartedActivity removes the intent it returns, so each loop round sees only
            // the intent started by its own click.
            Intent page = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(Uri.parse(screen.getString(link[1])), page.getData());
        }

        // With no e-mail app on the device the report label does nothing.
        screen.findViewById(R.id.labelReport).performClick();
        // Without any activity that resolves a mailto SENDTO, the click starts nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Registers a compose activity with a DEFAULT-category SENDTO filter for the mailto
        // scheme, so the second click on the report label can resolve.
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        mail.addDataScheme("mailto");
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, mail);
        screen.findViewById(R.id.labelReport).performClick();
        Intent email = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        // The recipient comes from the ipixSCEmailAddress resource and is the first entry of the
        // EXTRA_EMAIL array.
        assertEquals(screen.getString(R.string.ipixSCEmailAddress), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Medical Abbreviations PL", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void versionLabelTappedThreeTimesShowsTheStartsAndTheDatabaseVersion() throws Exception {
        BrowserActivity screen = start(true);
        openDrawer(screen);
        TextView version = screen.findViewById(R.id.labelVersion);
        String shown = version.getText().toString();
        // The label starts out showing the installed version.
        assertEquals("v 1.0", shown);

        // Two taps are not enough: the tap window closes and the label stays.
        version.performClick();
        version.performClick();
        // After 2500 ms of real time the window opened by two taps has run out, so the label must
        // still show the version.
        waitReal(2500);
        assertEquals(shown, version.getText().toString());

        version.performClick();
        version.performClick();
        version.performClick();
        // Three taps in quick succession; the label change comes from a timer thread, so up to
        // 5000 ms of real time is polled.
        assertTrue(waitRealFor(() -> version.getText().toString().startsWith("Starts"), 5000));
        // The start count is 1 because resetAppState cleared the preferences before this single
        // start.
        assertEquals("Starts No.: 1 DB version: " + screen.getString(R.string.dbver), version.getText().toString());
        // After a few seconds the version comes back.
        assertTrue(waitRealFor(() -> version.getText().toString().equals(shown), 15000));
    }

    @Test
    public void hiddenButtonHeldSevenSecondsShowsTheUserKey() throws Exception {
        BrowserActivity screen = start(true);
        openDrawer(screen);
        // The app registers this device's user in Firebase and keeps its key.
        assertTrue(AppHost.waitFor(() -> !prefs().getString("firebasekey", "null").equals("null")));
        // The key is read only after the wait above shows that registration stored it, replacing
        // the "null" default.
        String key = prefs().getString("firebasekey", "null");
        // A newly registered user gets a Credits value stored as the string "3", not as a number.
        assertEquals("3", read("PL/Users/" + key + "/Credits"));
        View button = screen.findViewById(R.id.firebaseKeyHiddenBtn);
        TextView keyView = screen.findViewById(R.id.firebaseKeyHiddenTV);

        // A short tap only puts the button back.
        touch(button, MotionEvent.ACTION_DOWN);
        // A 300 ms hold, well short of seven seconds.
        waitReal(300);
        touch(button, MotionEvent.ACTION_UP);
        assertTrue(AppHost.waitFor(() -> button.getVisibility() == View.VISIBLE));
        assertNotEquals(View.VISIBLE, keyView.getVisibility());

        touch(button, MotionEvent.ACTION_DOWN);
        // Holding for 8500 ms leaves 1500 ms of slack over the 7000 ms that 70 ticks need at their
        // minimum length.
        waitReal(8500); // 70 ticks of at least 100 ms each
        touch(button, MotionEvent.ACTION_UP);
        assertTrue(AppHost.waitFor(() -> keyView.getVisibility() == View.VISIBLE));
        assertEquals(key, keyView.getText().toString());
        assertEquals(View.GONE, button.getVisibility());

        // Tapping the shown key hides it and brings the hidden button back, ready for the next
        // long press.
        keyView.performClick();
        assertEquals(View.GONE, keyView.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void disclaimerShowsOnFirstRunUntilAcceptedAndFromTheDrawer() {
        // start(false) leaves WikiDisc unset, so the first-run disclaimer appears.
        BrowserActivity screen = start(false);
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        assertTrue(disclaimer instanceof DisclaimerDialog);
        assertTrue(disclaimer.isShowing());
        assertEquals(screen.getString(R.string.ui_disclaimer_header), ((TextView) disclaimer.findViewById(R.id.wikiDiscHeader)).getText().toString());
        // Reading with a default of 50 passes whether the preference is still absent or holds 50;
        // either way it is not yet the accepted value.
        assertEquals(50, prefs().getInt("WikiDisc", 50));

        // The no-more button closes the dialog and stores 100, the same value start(true) writes
        // ahead of time.
        disclaimer.findViewById(R.id.btnWikiNomore).performClick();
        idle();
        assertFalse(disclaimer.isShowing());
        assertEquals(100, prefs().getInt("WikiDisc", 50));

        // restart keeps the preferences and clears only Storage, so the stored 100 must stop the
        // dialog from appearing on the second start.
        int dialogsShown = ShadowDialog.getShownDialogs().size();
        restart();
        assertEquals(dialogsShown, ShadowDialog.getShownDialogs().size());

        // The drawer's disclaimer label shows it again on demand.
        screen = controller.get();
        // The disclaimer can still be opened from the drawer after it has been accepted.
        openDrawer(screen);
        screen.findViewById(R.id.labelDisclaimer).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again instanceof DisclaimerDialog);
        assertTrue(again.isShowing());
    }

    @Test
    public void newerVersionInRemoteConfigShowsWhatsNewAndTheUpdateOpensTheStore() throws Exception {
        // Only the contentEN array becomes rows; the contentXX entry must not appear.
        String json = "{\"whatsNew\":{\"version\":\"1.2\",\"contentEN\":[\"Faster search\",\"New abbreviations\"],"
                + "\"contentXX\":[\"unused\"]}}";
        BrowserActivity screen = startWithRemoteConfig(json);
        // The dialog appears asynchronously once the remote config has been read.
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewAppVersionDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup rows = dialog.findViewById(R.id.llWhatsNew);
        // Two rows, one for each contentEN entry.
        assertEquals(2, rows.getChildCount());
        // Each row is rendered as "- " plus the entry plus ";".
        assertEquals("- Faster search;", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("- New abbreviations;", ((TextView) rows.getChildAt(1)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.newVersionSubtitle)).getText().toString().contains("1.2"));

        dialog.findViewById(R.id.btnNewVersionUpdate).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // The update button closes the dialog and opens the store page from linkToAppInStore.
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(screen.getString(R.string.linkToAppInStore)), store.getData());
        // The JSON that was shown is stored under rem_con_json, which is compared against on the
        // next start.
        assertEquals(json, prefs().getString("rem_con_json", ""));

        // The same remote JSON is not offered again on the next start.
        int dialogsShown = ShadowDialog.getShownDialogs().size();
        // The same JSON is served again while the stored preferences are kept.
        restartWithRemoteConfig(json);
        // Gives the remote config read 500 ms of real time to show a dialog if it were going to.
        waitReal(500);
        assertEquals(dialogsShown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void newVersionDialogClosesWithOkAndAnOlderVersionShowsNoDialog() throws Exception {
        String json = "{\"whatsNew\":{\"version\":\"2.0\",\"contentEN\":[\"Dark mode\"]}}";
        BrowserActivity screen = startWithRemoteConfig(json);
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewAppVersionDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // One contentEN entry gives one row.
        assertEquals(1, ((ViewGroup) dialog.findViewById(R.id.llWhatsNew)).getChildCount());
        dialog.findViewById(R.id.btnNewVersionOK).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // OK only closes the dialog; unlike update, it starts no activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(json, prefs().getString("rem_con_json", ""));

        // A version that is not newer than the installed 1.0 is ignored.
        controller.pause().stop().destroy();
        // The reset clears rem_con_json and Storage, so whatever happens on the next start depends
        // only on the version served.
        resetAppState();
        int dialogsShown = ShadowDialog.getShownDialogs().size();
        // Version 1.0 equals the installed "v 1.0", so it does not count as newer.
        startWithRemoteConfig("{\"whatsNew\":{\"version\":\"1.0\",\"contentEN\":[\"Old\"]}}");
        waitReal(500);
        assertEquals(dialogsShown, ShadowDialog.getShownDialogs().size());
        // The popup flag in Storage stays false when no dialog was shown.
        assertFalse(Storage.getInstance().wasNewVersionPopupShown);
    }

    @Test
    public void buyingWithTheUnpaidStoreRunsThePurchaseFlowAndKeepsTheAds() {
        BrowserActivity screen = start(true);
        TextView buy = screen.findViewById(R.id.btnBuyPremium);
        // The store's price reaches the button.
        assertTrue(AppHost.waitFor(() -> buy.getText().toString().equals("9,99 z\u0142")));
        openDrawer(screen);

        buy.performClick();
        // The click reaches the store through the bound service, so the test waits until the
        // recording store has seen the request.
        assertTrue(AppHost.waitFor(() -> buyRequests.size() == 1));
        idle();
        // Exactly one request, for the ad-free sku.
        assertEquals(List.of("eu.ixtetro.option.adfree"), buyRequests);
        // The flow stores no Module preference, so the ads and the buy button remain visible.
        assertFalse(prefs().contains("Module"));
        assertAdFrames(screen, View.VISIBLE);
        assertEquals(View.VISIBLE, buy.getVisibility());
    }

    @Test
    public void storedPurchaseHidesTheAdFramesAndTheBuyButtonAndSkipsInterstitials() {
        // The Module value is written before the activity starts, so the app finds it when it
        // starts.
        prefs().edit().putInt("Module", 128).commit();
        BrowserActivity screen = start(true);
        // The buy button disappears asynchronously, after the app has read the stored value.
        assertTrue(AppHost.waitFor(() -> screen.findViewById(R.id.btnBuyPremium).getVisibility() == View.GONE));
        assertAdFrames(screen, View.GONE);
        assertEquals(View.GONE, screen.findViewById(R.id.purchaseLabel).getVisibility());

        // Pages open at once and do not count towards an interstitial.
        openEntry(screen, "EKG");
        // With this value the page is started with a plain startActivity, not for a result.
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(AdWebViewer.class.getName(), page.getComponent().getClassName());
        // The interstitial counter is never written when the value is present.
        assertFalse(prefs().contains("interstitial_counter"));
        // The stored value stays the same after a page has been opened.
        assertEquals(128, prefs().getInt("Module", 0));
    }

    @Test
    public void withNoLoadedInterstitialEveryThirdPageStillOpensDirectly() {
        BrowserActivity screen = start(true);
        assertAdFrames(screen, View.VISIBLE);
        // The counter's default is 1; opening pages moves it from 1 to 2, then to 3, then back to
        // 1. With no interstitial loaded, even the third page opens straight away.
        int[] counterAfter = {2, 3, 1};
        for (int expected : counterAfter) {
            openEntry(screen, "EKG");
            // Without the stored Module value, pages are started for a result.
            Intent page = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(AdWebViewer.class.getName(), page.getComponent().getClassName());
            // The intent carries the page URL and the toolbar label as extras.
            assertEquals("https://pl.wikipedia.org/wiki/Elektrokardiografia", page.getStringExtra("URL"));
            assertEquals("EKG", page.getStringExtra("TOOLBAR_LABEL"));
            assertEquals(expected, prefs().getInt("interstitial_counter", 1));
            // The query is cleared between rounds so that each openEntry types it afresh.
            screen.findViewById(R.id.btnQueryRemove).performClick();
            idle();
        }
    }

    @Test
    public void askingWithNoCreditsSendsTheQuestionWithoutARewardedAd() {
        // Seeds a user record whose fields are all strings, with no credits left.
        FirebaseDatabase.getInstance().getReference().child("PL/Users/u1").setValue(
                Map.of("Credits", "0", "ServiceAvailable", "1", "HasQuestion", "0", "Ranking", "0"), null);
        // Storing the key makes the app use the seeded user u1.
        prefs().edit().putString("firebasekey", "u1").commit();
        BrowserActivity screen = start(true);
        // Waits until the zero credits from the database have reached UnknownAbbrevsStorage.
        assertTrue(AppHost.waitFor(() -> UnknownAbbrevsStorage.getInstance().creditsAvailable == 0));

        EditText search = screen.findViewById(R.id.titleBarSearchET);
        // An abbreviation that is not in the list brings up the Ask button.
        search.setText("QXZ");
        assertTrue(AppHost.waitFor(() -> screen.findViewById(R.id.btnAsk).getVisibility() == View.VISIBLE));
        screen.findViewById(R.id.btnAsk).performClick();
        idle();
        View askPage = screen.findViewById(R.id.askUsersIncludeLayoutInViewPager);
        // The ask page is prefilled with the query that was typed.
        assertEquals("QXZ", ((EditText) askPage.findViewById(R.id.aulEditText)).getText().toString());
        // With no credits the form warns about an ad ...
        assertEquals(View.VISIBLE, askPage.findViewById(R.id.aulAdWarning).getVisibility());

        // Sending makes the app write the question under the user's record, which the next line
        // polls for.
        askPage.findViewById(R.id.aulSendButton).performClick();
        // ... but no rewarded ad loads, so the question goes out at once.
        assertTrue(AppHost.waitFor(() -> "QXZ".equals(read("PL/Users/u1/AbbrevName"))));
        // Credits stay at "0"; sending without an ad does not change them.
        assertEquals("0", read("PL/Users/u1/Credits"));
    }

    // ------------------------------------------------------------------------------------- helpers

    private SharedPreferences prefs() {
        // All app settings checked here are kept in the private "options" preference file.
        return app.getSharedPreferences("options", Context.MODE_PRIVATE);
    }

    /** Starts the screen; an accepted disclaimer keeps the first-run dialog away. */
    private BrowserActivity start(boolean disclaimerAccepted) {
        // WikiDisc set to 100 marks the disclaimer as accepted before the activity reads it.
        if (disclaimerAccepted) prefs().edit().putInt("WikiDisc", 100).commit();
        // setup runs create, start, postCreate, resume and visible in one call.
        controller = Robolectric.buildActivity(BrowserActivity.class, new Intent()).setup();
        return ready();
    }

    /** Starts the screen with the remote config serving this JSON for the Polish app. */
    private BrowserActivity startWithRemoteConfig(String json) {
        // Remote config tests always start with the disclaimer accepted, so its dialog cannot get
        // in the way of the new-version dialog.
        prefs().edit().putInt("WikiDisc", 100).commit();
        // Only create runs here; the remote config defaults are set afterwards and before the
        // remaining lifecycle steps.
        controller = Robolectric.buildActivity(BrowserActivity.class, new Intent()).create();
        serveRemoteConfig(json);
        controller.start().postCreate(null).resume().visible();
        return ready();
    }

    /**
     * Simulates a fresh start with the same stored data: the activity and the Storage singleton
     * are discarded, but preferences and the database are kept.
     */
    private void restart() {
        controller.pause().stop().destroy();
        Storage.getInstance().clearInstance();
        controller = Robolectric.buildActivity(BrowserActivity.class, new Intent()).setup();
        ready();
    }

    /**
     * The same as restart, but the given JSON is served between create and start.
     */
    private void restartWithRemoteConfig(String json) {
        controller.pause().stop().destroy();
        Storage.getInstance().clearInstance();
        controller = Robolectric.buildActivity(BrowserActivity.class, new Intent()).create();
        serveRemoteConfig(json);
        controller.start().postCreate(null).resume().visible();
        ready();
    }

    /** What the Remote Config server would hand out: the app's key for this edition. */
    private static void serveRemoteConfig(String json) {
        // The JSON is served under the key MedAbbrevsPL, and sss is set to an empty string.
        FirebaseRemoteConfig.getInstance().setDefaults(Map.of("MedAbbrevsPL", json, "sss", ""));
    }

    /**
     * Returns only once the list has an adapter and at least one laid-out row, so tests act on a
     * fully loaded screen.
     */
    private BrowserActivity ready() {
        BrowserActivity screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.rvItemsGrid);
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0));
        return screen;
    }

    /**
     * The drawer only counts as open after its slide has been driven to the end.
     */
    private void openDrawer(BrowserActivity screen) {
        screen.findViewById(R.id.ic_hamburger).performClick();
        settle(screen.findViewById(R.id.browserDrawerLayout), true);
    }

    /** Drives the drawer's slide, which advances only on computeScroll, until it settles. */
    private static void settle(DrawerLayout drawer, boolean open) {
        // At most 100 steps of 20 ms, or 2 s of looper time; the loop ends early once the drawer
        // is in the wanted state.
        for (int i = 0; i < 100 && drawer.isDrawerOpen(GravityCompat.START) != open; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Each computeScroll advances the slide by the looper time that has passed since the
            // previous step.
            drawer.computeScroll();
        }
        // A final idle runs the drawer's open or close callbacks, which change the search widgets.
        idle();
    }

    /** Types the abbreviation and taps its entry in the list. */
    private static void openEntry(BrowserActivity screen, String abbrev) {
        ((EditText) screen.findViewById(R.id.titleBarSearchET)).setText(abbrev);
        // Waits until the first row's title is exactly the abbreviation, so the tap does not land
        // on a row left over from an earlier list.
        RecyclerView list = screen.findViewById(R.id.rvItemsGrid);
        assertTrue(AppHost.waitFor(() -> list.getChildCount() > 0
                && ((TextView) list.getChildAt(0).findViewById(R.id.nodeTitle)).getText().toString().equals(abbrev)));
        list.getChildAt(0).performClick();
        idle();
    }

    /**
     * Checks the ad frame on each of the three pages: browser, add-pair and ask-users.
     */
    private static void assertAdFrames(BrowserActivity screen, int visibility) {
        assertEquals(visibility, screen.findViewById(R.id.browserIncludeLayoutInViewPager).findViewById(R.id.frameAd).getVisibility());
        assertEquals(visibility, screen.findViewById(R.id.addPairIncludeLayoutInViewPager).findViewById(R.id.aoplFrameAd).getVisibility());
        assertEquals(visibility, screen.findViewById(R.id.askUsersIncludeLayoutInViewPager).findViewById(R.id.aulFrameAd).getVisibility());
    }

    private static void touch(View view, int action) {
        // Down time and event time are both now, and the touch point is (1, 1) inside the view.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled after dispatch, since obtain takes it from a shared pool.
        event.recycle();
        // Idling afterwards lets any handler work posted by the touch run before the test
        // continues.
        idle();
    }

    /** Lets real time pass for the app's timer threads, running the main looper meanwhile. */
    private static void waitReal(long millis) throws InterruptedException {
        // Uses wall-clock time, not looper time, because the app's timers run on their own
        // threads.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper while real time passes, until the condition holds or millis pass. */
    private static boolean waitRealFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        // Checks the condition first, so it returns at once if it already holds.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The final check lets a condition that becomes true right at the deadline still count.
        return condition.getAsBoolean();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads one database value; returns null if the path is empty, the read is cancelled, or the
     * callback has not run by the time idle returns.
     */
    private static Object read(String path) {
        AtomicReference<Object> value = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The single-value callback is delivered on the main looper, so idling runs it before the
        // value is read.
        idle();
        return value.get();
    }
}
