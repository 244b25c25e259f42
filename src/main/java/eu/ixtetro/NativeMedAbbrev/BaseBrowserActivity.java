/*
 * Runs the abbreviation browser screen. The screen is a three-page ViewPager (add-pair card,
 * search list, ask-users card), on-top copies of the two side cards, a drawer, and a search field.
 * Each edit of the field restarts loader 0, and its result is copied by
 * PopulateItemsRealtimeSearch into shared list 1 of GlobalAbbrevsList, with ask and add items
 * inserted. onCreate builds views, ads, billing and receivers. onResume reopens the database,
 * rebinds listeners and restores what onPause saved in the Storage singleton, and onPostResume
 * replays that state and any pending dialogs. Worker threads, Firebase results and broadcasts
 * reach the UI through runOnUiThread and shared guard objects, and the helper classes hold the
 * activity through a WeakReference.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.widget.LikeView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import eu.ixtetro.AddOwnPair.AopRootRL;
import eu.ixtetro.AddOwnPair.IAopOut;
import eu.ixtetro.Animations.FakeItemSwipeAnimation;
import eu.ixtetro.Animations.OnItemSwipedListener;
import eu.ixtetro.AskUsers.AuRootRL;
import eu.ixtetro.AskUsers.IAuOut;
import eu.ixtetro.BillingTools.BillingReceiver;
import eu.ixtetro.BillingTools.BillingResult;
import eu.ixtetro.BillingTools.BillingService;
import eu.ixtetro.BillingTools.InAppItems;
import eu.ixtetro.BillingTools.Purchase;
import eu.ixtetro.BillingTools.SKUDetails;
import eu.ixtetro.ListItem.AbbrevItem;
import eu.ixtetro.ListItem.AddPairItem;
import eu.ixtetro.ListItem.AskCommunityItem;
import eu.ixtetro.ListItem.BaseItem;
import eu.ixtetro.LocalDB.MyLoader;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.SnackbarHandling.CustomSnackbar;
import eu.ixtetro.SnackbarHandling.SnackService;
import eu.ixtetro.UnknownAbbrevs.AskingDialog;
import eu.ixtetro.UnknownAbbrevs.BtnAskCustomRelativeLayout;
import eu.ixtetro.UnknownAbbrevs.ContentUtils;
import eu.ixtetro.UnknownAbbrevs.CustomBtnAsk;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.NewAbbrevsFromFbase;
import eu.ixtetro.UnknownAbbrevs.NotificationHandleService;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity of the abbreviations browser. Implements some common methods.
 */
public abstract class BaseBrowserActivity extends AppCompatActivity implements IFirebaseDBHelper,
                                            NativeMedAbbrevInterface,  ActivityReceiverInterface,
                                            LoaderManager.LoaderCallbacks<List<BaseItem>>
{
    public static final String TAG = "BrowserActiv";

    /**
     * Request code for the AdWebViewer activity. onActivityResult sees it and sets
     * showAskingPopupWikiReturn, so the next onResume calls showPopup(2) after the user comes back
     * from a wiki or lookup page.
     */
    static final int AD_WEB_VIEWER_REQUEST = 45459;
    /**
     * Request code handed to launchPurchaseFlow from the inventory callback.
     * initiatePremiumPurchaseProcess passes the literal 45454, which is the same value, so both
     * purchase paths end in the same onActivityResult branch.
     */
    static final int RC_REQUEST = 45454;
    // SKU of the ads-free purchase
    static final String SKU_ADS_FREE = "eu.ixtetro.option.adfree";
    /**
     * Display size in pixels, written by onCreate from Display.getSize. The value stays -1 until
     * the first onCreate in the process. The fields are static so getScreenWidth and
     * getScreenHeight serve callers that hold no instance.
     */
    static int screenWidth = -1, screenHeight = -1;

    /**
     * Search mode toggled by btn_SearchMode: true searches abbreviations only, false searches
     * abbreviations and explanations. Being static, it survives activity recreation within the
     * process. setSearchModeState mirrors it into the "ad_state" setting as 1 or 2, and the text
     * watcher reads that setting to choose the SearchOption.
     */
    private static boolean searchAbbrevOnly = false;
    /**
     * Counts onCreate calls in the process. Each new instance stores the incremented value in
     * instanceId, so the first instance gets 1.
     */
    private static int classInstanceCounter = 0;
    RelativeLayout abbrevsListPreloaderRL;
    Snackbar activitySnackbar;
    public View addPairPageView;
    public View addPairViewOnTop;
    FakeItemSwipeAnimation animation;
    IAopOut aopListener;
    RelativeLayout askQuestionLayout;
    ImageView askUnknownBackgroundImage;
    public View askUsersPageView;
    public View askUsersViewOnTop;             ///< widok pytania innych uzytkownikow wyswietlany na wierzchu
    BtnAskCustomRelativeLayout askingButtonsParentLL;
    IAuOut auListener;
    ScrollView backgroundImScroll;
    BillingReceiver.IabBroadcastListener billBroadcastListener;
    BillingReceiver billReceive;
    //Billing
    BillingService billServ;
    //region Fields
    DrawerLayout browserDrawerLayout;
    MyCustomDrawerToggle browserDrawerToggle;
/////////// main views
    public View browserPageView;        ///< macierzysta karta przegladarki skrotow
    CustomBtnAsk btnAddOwnExplanation;
    ImageButton btnArrowBack;
    CustomBtnAsk btnAsk;
    Button btnBuyPremium;
    ImageButton btnHamburger;
    ImageView btnQueryRemove;
    ImageView btnVoiceSearch;
    ImageButton btn_SearchMode;
    int endDlgId;
    LikeView facebookLikeButton;
    RelativeLayout facebookLikeButtonRL;
    View firebaseKeyHiddenBtn;
    TextView firebaseKeyHiddenTV;
    FirebaseRemoteConfig firebaseRemoteConfig;
    ImageView iconDisclaimer;
    ImageView iconEmail;
    ImageView iconGPlus;
    ImageView iconPrivacyPolicy;
    ImageView iconRate;
    TextView ipixLabel;
    ImageView ipixLogo;
    TextView labelDisclaimer;
    TextView labelPrivacyPolicy;
    TextView labelRecommend;
    TextView labelReport;
    TextView labelVersion;
    /**
     * letterSpannable and the two letter-view sizes are copied into the relaunch intent that
     * DrillDown prepares when showItemDetails is false.
     */
    SpannableString letterSpannable;
    int letterViewHeight;
    int letterViewWidth;
    TextView licenseLabel;
    ListArrayMaterialAdapter listArrayMaterialAdapter;
    boolean lvShow;
    //Interstitial ads
    InterstitialAd mInterstitialAd;
    //region Admob Variables
    RewardedVideoAd mRewardedAd;
    TextView noResultsTextView1;
    TextView noResultsTextView2;
    ScreenSlidePagerAdapter pagerAdapter;
    TextView purchaseLabel;
    ImageView queryMic;
    /**
     * Defaults given to Firebase Remote Config in onCreate: an empty string for each language and
     * store key, plus a value for the "sss" key. getString therefore returns something before any
     * fetch has completed.
     */
    Map<String, Object> remoteConfigDefaultValues;
    CustomRewardedAdListener rewardedAdListener;
    RelativeLayout rlBtnBuyPremium;
    RelativeLayout rlPurchaseLabel;
    Random rnd;
    Typeface robotoMediumTypeface;
    public MyRecycler rvItemsGrid;
    float screenDensity;
    /**
     * True while the title-bar search field shows its cursor, which this class treats as editing
     * mode. onPause saves it into Storage.appState so onPostResume can re-enter editing mode.
     * onBackPressed uses it to leave editing mode before it clears the query.
     */
    boolean searchCursorVisible;
    Snackbar searchOptionSnackbar;
    ImageView searchQueryRemove;
    boolean showNoMore;
    EditText titleBarSearchET;          ///< obiekt edit tekstu w ActionBarze do szukania
    public Toolbar toolbar;             ///< pasek narzedzi
    TextView tvHamburgerCreated;
    TextView tvHamburgerLicense1;
    TextView tvHamburgerTitle;
    TextView tvHamburgerWiki3;
    TextView tvhamburgerWiki1;
    Typeface typeface;
    Snackbar unknownAbbrevsSnackbar;
    CustomViewPager viewPager;          ///< obiekt ViewPagera
    TextView wikiUrlLabel;
    /**
     * Filled in onResume from the database helper. showStartCounterValue appends it to the
     * start-counter label, and an empty string leaves the database version out.
     */
    String installedDatabaseVersion = "";
    /**
     * Set by AuSearchAsyncTaskCallback just before a rewarded video is shown. The next onPause
     * then saves a blank, closed browser state on the browser page instead of the current one, and
     * resets the flag at its end.
     */
    boolean rewardedAboutToStart = false;
    //endregion Admob Variables
    Intent postInterstitialIntent = null;
    protected String adUnitID = "";

    /**
     * Language code read from the R.string.language resource. It selects the local database in
     * onResume, the Firebase helper instance (upper-cased), the remote-config key suffix, the
     * email subject, and the extra language for speech recognition.
     */
    public String getLanguageShortcut(){
        String lang = getResources().getString(R.string.language);
        return(lang);
    }

    /**
     * Created and added to the ViewPager on each onResume and removed in onPause, so one page
     * listener is attached per resumed period.
     */
    CustomViewPagerListener customViewPagerListener = null;

    boolean abbrevsShown = false;
    SearchView searchView = null;
    MenuItem searchItem = null;
    /**
     * Both query fields are updated by the text watcher before each search.
     * UpdateGuiRealtimeSearch vibrates on an empty result only when the current query is longer
     * than the previous one. Example: typing "ECGQ" after "ECG" can vibrate, while deleting back
     * to "ECG" cannot.
     */
    String previousSearchQuery = "";
    String currentSearchQuery = "";

    /**
     * isAdsFree holds the outcome of the last inventory query. areAdsDisabled is the flag the rest
     * of the class consults before showing interstitials and the ask-card ad warning, and it is
     * also set when the "Module" preference holds 128.
     */
    boolean isAdsFree = false;
    /**
     * Second step of the buy-button chain. A successful setup started by the button sets it, and
     * the inventory callback clears it and launches the purchase flow. This orders setup,
     * inventory query and purchase.
     */
    boolean buyPremiumButtonClicked = false;
    /**
     * When consumeOrder is true, the next inventory callback consumes the ads-free purchase whose
     * token it stores in tokenToErase, and then resets the flag.
     */
    String tokenToErase = "";
    boolean consumeOrder = false;
    boolean areAdsDisabled = false;          ///< zmienna mowi czy reklamy sa wylaczone

    /**
     * Set by DrillDown before a wiki page opens. onPause or onSaveInstanceState, whichever runs
     * first, clears it and saves a neutral state (no cursor, closed drawer, NO_EXIT) instead of
     * the live one.
     */
    boolean redirectionToWiki = false;
    boolean noResultsVibrationPerformed = false;

    /**
     * Carries the recognized text from the speech activity (request 1121) from onActivityResult to
     * onPostResume. onPostResume puts the text into the search field and sets this field back to
     * null. While it is non-null, onPostResume does not increment the app start counter.
     */
    Bundle queryFromVoiceSearch = null;

    AskingDialog askingDialog = null;
    DisclaimerDialog disclaimerDialog = null;
    NewAppVersionDialog newAppVersionDialog = null;
    ProductsDlg productsDialog = null;

    FirebaseDBHelper firebaseDBHelper = null; // obiekt pomocniczy do komunikacji z firebase
    FirebaseMessageReceiver firebaseMessageReceiver = null;

    CountDownLatch appReadyLatch = null; // latch oczekujacy na odpalenie sie watku odpalajacego aplikacje
    /**
     * JSON string fetched from Remote Config in onPostResume for this language and store. It is
     * compared with the copy saved under "rem_con_json" and passed to the what's-new dialog built
     * in onReceivedBroadcast.
     */
    String remoteJSONString = "";
    RemoteConfigJSONAsyncTask remoteConfigJSONAsyncTask = null;

    /**
     * Every onActivityResult call is passed to this manager first, so the Facebook SDK can finish
     * its own flows before this class handles its request codes.
     */
    CallbackManager fbCallbackManager = null;

    boolean showAskingPopupWikiReturn = false;

    /**
     * Created in onResume and removed in onPause. It keeps Storage.listOfShownAbbrevs (the
     * attached rows) and Storage.abbrevShownOnTop (the first visible abbreviation row) in step
     * with the recycler.
     */
    RecyclerView.OnChildAttachStateChangeListener childAttachListener = null;

    InternetConnectionLostReceiver internetConnectionLostReceiver = null;
    BBAReceiver bbaReceiver = null;

    /**
     * Worker threads for the triple tap on the version label and the long press on the hidden key
     * button. onDestroy stops them by clearing their isThreadRunning flags rather than
     * interrupting them.
     */
    ShowStartsCounterThread showStartsCounterThread = null;
    ShowFirebaseKeyThread showFirebaseKeyThread = null;

    /**
     * One-shot callbacks run by searchAsyncTaskInformObservers after the next list refresh. Each
     * callback removes itself from this list when it runs. The list is created lazily by the
     * request threads.
     */
    List<SearchAsyncTaskCallback> searchAsyncTaskObservers = null;

    int statusBarHeight = 0;
    int contentViewTop = 0;
    int titleBarHeight = 0;
    int layoutHeight = 0;
    /**
     * adjustHamburgerHeight compares this height in dp with 490 to choose between a wrapping
     * drawer scroll view and a fixed-height one.
     */
    int layoutHeightDp = 0;

    /**
     * False during configuration changes and in-app navigation such as opening the ad browser, and
     * set back to true at the end of onCreate and onPostResume. onPause saves it as the
     * EXIT/NO_EXIT leaving parameter, and onPostResume increments the app start counter after an
     * EXIT.
     */
    boolean isAppLeaving = false;
    /**
     * True from onCreate until the next onPause. onResume uses it to tell a fresh creation, where
     * the saved search text is set unconditionally, from a plain resume, where the text is set
     * only when it differs.
     */
    boolean onCreateWasCalled = false;

    /**
     * One wrapper per ad frame: the browser card, the add-pair card in the pager and on top, and
     * the ask-users card in the pager and on top. onResume creates any that are null, and the
     * purchase handlers hide their layouts.
     */
    public AdWrapper    adWrapper = null;
    public AdWrapper    askUsersAdWrapper = null;
    public AdWrapper    addPairAdWrapper = null;
    public AdWrapper    addPairOnTopAdWrapper = null;
    public AdWrapper    askUsersOnTopAdWrapper = null;

    /*
        Google IAB (in app billing) support
    //Billing
     */
    // Has Google in-app billing features enabled
    protected boolean GOOGLE_IAB_ENABLED = false;
    /**
     * setGoogleIabEnabled is called in both onCreate and onResume, so after the first lifecycle
     * call every branch guarded by GOOGLE_IAB_ENABLED runs.
     */
    public boolean getGoogleIabEnabled() { return GOOGLE_IAB_ENABLED; }
    public void setGoogleIabEnabled() { GOOGLE_IAB_ENABLED = true; }

    private int instanceId = -1;
    private boolean debugInfo = false;

    public EditText getTitleBarSearchET(){ return(titleBarSearchET);}
    public static int getScreenWidth() { return(screenWidth); }
    public static int getScreenHeight() { return(screenHeight); }

    /**
     * Single click handler for the drawer labels, the logo and the buy button. It compares the
     * clicked view with each field in turn, so a view that matches none of them does nothing.
     */
    public View.OnClickListener HamburgerLabelsListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            if(view == wikiUrlLabel){
                OpenAppPage(R.string.url_wiki);
            }
            if(view == licenseLabel){
                OpenAppPage(R.string.url_licence);
            }
            if(view== ipixLabel || view == ipixLogo) {
                OpenAppPage(R.string.url_ipix);
            }
            if(view == labelPrivacyPolicy) {
                OpenAppPage(R.string.url_privacy_policy);
            }

            if(view == labelRecommend) {
                urlResId = R.string.dialog_userexp_link2;
                OpenAppPage(urlResId);
            }

            if(view == labelDisclaimer){
                int disclaimerFinalVersion = getSharedPreferences("options", 0).getInt("WikiDisc", 50);
                if( disclaimerFinalVersion == 100){
                }
                showDisclaimerDialog();
            }

            if(view == labelReport){
                // ACTION_SENDTO with a bare "mailto:" URI limits the choice to mail apps.
                // resolveActivity skips the launch on devices without one, where startActivity
                // would throw ActivityNotFoundException.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
                String addressList[] = {getResources().getString(R.string.ipixSCEmailAddress)};
                emailIntent.putExtra(Intent.EXTRA_EMAIL, addressList);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Medical Abbreviations " + getLanguageShortcut().toUpperCase());
                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(emailIntent);
                }
            }

            // The purchase starts only when billing is enabled. initiatePremiumPurchaseProcess
            // either launches the flow directly or runs setup first and continues through the
            // inventory callback.
            if(view == btnBuyPremium){
                if(GOOGLE_IAB_ENABLED) {
                    Log.d("Labele","Zakup premium");
                    initiatePremiumPurchaseProcess();
                }
            }

            // Version-label taps feed ShowStartsCounterThread. The first tap, or a tap after the
            // previous thread ended, starts a new thread with one tap counted. Later taps while
            // the thread is still tap-sensitive add one and restart its 1.5 s window, so three
            // taps in quick succession show the start counter.
            if(view == labelVersion){
                if (showStartsCounterThread == null){
                    showStartsCounterThread = new ShowStartsCounterThread(getThisActivity());
                    showStartsCounterThread.start();
                    showStartsCounterThread.tapNumber++;
                }else{
                    if(!showStartsCounterThread.isThreadRunning){
                        showStartsCounterThread = new ShowStartsCounterThread(getThisActivity());
                        showStartsCounterThread.start();
                        showStartsCounterThread.tapNumber++;
                    }else{
                        if(showStartsCounterThread.tapSensitive){
                            showStartsCounterThread.tapNumber++;
                            showStartsCounterThread.resetDownCounterValue();
                        }
                    }
                }
            }
        }
    };

    Cursor cursor = null;
    AlertDialog dlg = null;
    int urlResId = 0;

    // Listener that's called when we finish querying the items and subscriptions we own
    BillingService.QueryInventoryFinishedListener mGotInventoryListener = new BillingService.QueryInventoryFinishedListener() {
        // Inventory callback used by the billing broadcast listener, by
        // checkPremiumOptionInSharedPrefs and by the buy-button chain. It returns early if
        // billServ was disposed or the query failed. When the ads-free SKU is owned it hides every
        // ad and buy control and writes "Module" = 128, so later starts hide ads from preferences
        // without a query.
        public void onQueryInventoryFinished(BillingResult result, InAppItems inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (billServ == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            /*
             * Check for items we own. Notice that for each purchase, we check
             * the developer payload to see if it's correct! See
             * verifyDeveloperPayload().
             */

            // Do we have the premium upgrade?
            Purchase premiumPurchase = null;
            // A non-null purchase for SKU_ADS_FREE means it is owned. Its token is kept, and if
            // consumeOrder is set the purchase is consumed through the billing service with API
            // version 3; the code logs a response of 0 as success.
            if(inventory.getPurchase(SKU_ADS_FREE) != null){
                premiumPurchase = inventory.getPurchase(SKU_ADS_FREE);
                Log.d("zakupy","Get purchase zwrocilo wartosc niepusta");
                if(inventory.getPurchase(SKU_ADS_FREE).getToken() !=null ) {
                    tokenToErase = inventory.getPurchase(SKU_ADS_FREE).getToken();
                    if (consumeOrder) {
                        consumeOrder = false;
                        int response = 0;
                        try {
                            response = billServ.getMService().consumePurchase(3, getPackageName(), tokenToErase);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        if (response == 0) {
                            Log.d(TAG, "Successfully consumed sku: ");
                        } else {
                            Log.d(TAG, "Error consuming consuming sku ");
                        }
                    }
                }
            }else{
                Log.d("zakupy","Get purchase zwrocilo wartosc pusta");
            }

            isAdsFree = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
            if(isAdsFree) {

                Log.d(TAG, "Wylaczenie reklam na podstawie informacji z google play");
                findViewById(R.id.frameAd).setVisibility(View.GONE);
                // "Module" = 128 is the value checkPremiumOptionInSharedPrefs reads on later
                // starts to hide ads without asking Google Play.
                SharedPreferences prefs = getSharedPreferences("options", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("Module", 128);
                editor.apply();
                areAdsDisabled = true;

                // The per-wrapper hideAdFrame calls are null-checked, but the layout calls further
                // down use adWrapper, addPairAdWrapper and askUsersAdWrapper directly. This branch
                // therefore expects onResume to have created those three wrappers.
                if(adWrapper != null)
                    adWrapper.hideAdFrame(R.id.browserIncludeLayoutInViewPager, R.id.frameAd);
                if(addPairAdWrapper != null)
                    addPairAdWrapper.hideAdFrame(R.id.addPairIncludeLayoutInViewPager, R.id.aoplFrameAd);
                if(addPairOnTopAdWrapper != null)
                    addPairOnTopAdWrapper.hideAdFrame(R.id.addPairIncludeLayoutOnTop, R.id.aoplFrameAd);
                if(askUsersAdWrapper != null)
                    askUsersAdWrapper.hideAdFrame(R.id.askUsersIncludeLayoutInViewPager, R.id.aulFrameAd);
                if(askUsersOnTopAdWrapper != null)
                    askUsersOnTopAdWrapper.hideAdFrame(R.id.askUsersIncludeLayoutOnTop, R.id.aulFrameAd);


                // The purchase views may not have been looked up yet when this callback runs, so
                // each one is fetched before it is hidden.
                if (purchaseLabel == null) {
                    purchaseLabel = (TextView) findViewById(R.id.purchaseLabel);
                }
                if (btnBuyPremium == null) {
                    btnBuyPremium = (Button) findViewById(R.id.btnBuyPremium);
                }
                purchaseLabel.setVisibility(View.GONE);
                btnBuyPremium.setVisibility(View.GONE);

                if (rlBtnBuyPremium == null) {
                    rlBtnBuyPremium = (RelativeLayout) findViewById(R.id.rlBtnBuyPremium);
                }
                if (rlPurchaseLabel == null) {
                    rlPurchaseLabel = (RelativeLayout) findViewById(R.id.rlPurchaseLabel);
                }
                rlBtnBuyPremium.setVisibility(View.GONE);
                rlPurchaseLabel.setVisibility(View.GONE);

                // Storage.isAdHidden is passed to every AdWrapper created later, so activities
                // created after this point start with their ad frames hidden.
                Storage.getInstance().isAdHidden = true;
                adWrapper.layout.setVisibility(View.GONE);
                addPairAdWrapper.layout.setVisibility(View.GONE);
                askUsersAdWrapper.layout.setVisibility(View.GONE);
            }

            Log.d(TAG, "App is " + (isAdsFree ? "ADS FREE" : "NOT ADS FREE"));

            // Last step of the buy-button chain. With inventory known, the purchase flow is
            // launched with an empty developer payload and RC_REQUEST. Its result comes back
            // through onActivityResult, then billServ.handleActivityResult, then
            // purchaseFinishedListener. An IabAsyncInProgressException is only logged.
            if(buyPremiumButtonClicked) {
                buyPremiumButtonClicked = false;

                String safetyPayload = "";
                try {
                    billServ.launchPurchaseFlow(getThisActivity(), SKU_ADS_FREE, RC_REQUEST,
                                                purchaseFinishedListener, safetyPayload);
                } catch (BillingService.IabAsyncInProgressException e) {
                    Log.d(TAG, "Error launching purchase flow. Another async operation in progress.");
                }
            }
        }
    };

    // Callback for when a purchase is finished
    BillingService.OnIabPurchaseFinishedListener purchaseFinishedListener = new BillingService.OnIabPurchaseFinishedListener() {
        // Called when the purchase flow ends. If billServ was disposed, the result failed or
        // verification failed, it only logs and the buy controls stay. On a successful ads-free
        // purchase it applies the same hiding and "Module" = 128 as the inventory path.
        public void onIabPurchaseFinished(BillingResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase + "blblblb");

            // if we were disposed of in the meantime, quit.
            if (billServ == null) return;

            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                Log.d(TAG, "Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TAG, "Purchase successful.");
            if(purchase.getSku().equals(SKU_ADS_FREE)){
                // bought the premium upgrade!
                Log.d(TAG, "Wylaczenie reklam po sfinalizowaniu transakcji");
                findViewById(R.id.frameAd).setVisibility(View.GONE);
                SharedPreferences prefs = getSharedPreferences("options", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("Module", 128);
                editor.apply();
                areAdsDisabled = true;

                Storage.getInstance().isAdHidden = true;
                adWrapper.layout.setVisibility(View.GONE);
                askUsersAdWrapper.layout.setVisibility(View.GONE);
                addPairAdWrapper.layout.setVisibility(View.GONE);

                if (purchaseLabel == null) {
                    purchaseLabel = (TextView) findViewById(R.id.purchaseLabel);
                }
                if (btnBuyPremium == null) {
                    btnBuyPremium = (Button) findViewById(R.id.btnBuyPremium);
                }
                purchaseLabel.setVisibility(View.GONE);
                btnBuyPremium.setVisibility(View.GONE);

                if (rlBtnBuyPremium == null) {
                    rlBtnBuyPremium = (RelativeLayout) findViewById(R.id.rlBtnBuyPremium);
                }
                if (rlPurchaseLabel == null) {
                    rlPurchaseLabel = (RelativeLayout) findViewById(R.id.rlPurchaseLabel);
                }
                rlBtnBuyPremium.setVisibility(View.GONE);
                rlPurchaseLabel.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Reopens shared resources and redoes the per-resume wiring: the local database, the search
     * (fresh or restored), view lookups and listeners, missing ad wrappers, the page listener, the
     * child-attach listener, the on-top card saved by onPause, the BBA receiver and the Firebase
     * sync. All of this sits in the switch's default branch, whose orientation checks have empty
     * bodies, so it runs for any rotation value.
     */
    @Override
    public void onResume() {
        Log.d("Problem14", "Poczatek onResume");

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int orientation = display.getRotation();

        switch(orientation) {
            default:
                if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {

                }else if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {

                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (isChangingConfigurations()) {

                    }
                }

                super.onResume();

                setGoogleIabEnabled();

                // Init and Open run under DatabaseAdapterGuard, the same lock
                // OnPairAddRequestContinueThread takes when it writes a pair. Reopening the
                // adapter therefore cannot interleave with that write.
                synchronized (DatabaseAdapterStat.DatabaseAdapterGuard)
                {
                    DatabaseAdapterStat.Init(this.getApplicationContext(), getLanguageShortcut());
                    DatabaseAdapterStat.Instance().Open();
                    installedDatabaseVersion = String.valueOf(DatabaseAdapterStat.getDbHelper().getInstalledDatabaseVersion());
                }



                // A null Firebase helper instance means it was cleared (onBackPressed does this on
                // exit). The unknown-abbreviation cache and the dialog reference from the previous
                // session are dropped with it.
                if (FirebaseDBHelper.isInstanceNull()) {
                    UnknownAbbrevsStorage.clearInstance();
                    askingDialog = null;
                }


                // Copies the row that was at the top of the list before the reload into
                // itemToFocusOnBeforeQueryRemove. PopulateItemsRealtimeSearch falls back to that
                // row as its scroll target when the query is empty and abbrevShownOnTop has been
                // cleared.
                synchronized (Storage.getInstance().abbrevShownOnTopGuard){
                    if(Storage.getInstance().abbrevShownOnTop!=null) {
                        Storage.getInstance().itemToFocusOnBeforeQueryRemove = Pair.create(Storage.getInstance().abbrevShownOnTop.first, Storage.getInstance().abbrevShownOnTop.second);
                    }   
                }
                
                
                // No saved appState means a first start, or a state that onPostResume has already
                // replayed, so the full list is loaded with an empty query. Otherwise the saved
                // search text is put back into the field, and the text watcher restarts the loader
                // with it.
                if(Storage.getInstance().appState==null){
                    Bundle args = new Bundle();
                    args.putString("query", "");
                    args.putString("SearchOption", "abbrevs_and_explanations");
                    // Loader 0 is the single search loader. It is destroyed before restartLoader,
                    // so onCreateLoader builds a new MyLoader from these args and no earlier
                    // result is redelivered.
                    Loader loader = getSupportLoaderManager().getLoader(0);
                    if (loader != null) {
                        getSupportLoaderManager().destroyLoader(0);
                    }
                    getSupportLoaderManager().restartLoader(0, args, getThisActivity());
            }else{
                String previousSearch = Storage.getInstance().appState.getSearchETContent();
                // After a fresh onCreate the field is still empty, so the saved text is set
                // unconditionally. On a plain resume it is set only when it differs, which avoids
                // an extra loader restart through the watcher.
                if(onCreateWasCalled){
                    if(previousSearch!=null && previousSearch.length()>0){
                        titleBarSearchET.setText(previousSearch);
                        titleBarSearchET.setSelection(previousSearch.length());
                        btn_SearchMode.setVisibility(View.VISIBLE);
                    }else{
                        titleBarSearchET.setText("");
                        btn_SearchMode.setVisibility(View.GONE);
                        btnQueryRemove.setVisibility(View.GONE);
                        btnVoiceSearch.setVisibility(View.GONE);
                    }
                }else{
                        if(previousSearch!=null && previousSearch.length()>0){
                            if(titleBarSearchET.getText()==null || !titleBarSearchET.getText().toString().equals(previousSearch)) {
                                titleBarSearchET.setText(previousSearch);
                                titleBarSearchET.setSelection(previousSearch.length());
                                btn_SearchMode.setVisibility(View.VISIBLE);
                            }
                        }else{
                            titleBarSearchET.setText("");
                            btn_SearchMode.setVisibility(View.GONE);
                            btnQueryRemove.setVisibility(View.GONE);
                            btnVoiceSearch.setVisibility(View.GONE);
                        }
                }

            }

                askQuestionLayout=(RelativeLayout)findViewById(R.id.askQuestionLayout);
                backgroundImScroll=(ScrollView)findViewById(R.id.backgroundImScroll);
                askUnknownBackgroundImage =(ImageView)findViewById(R.id.askUnknownBackgroundImage);
                noResultsTextView1= (TextView)findViewById(R.id.noResultsTextView1);
                noResultsTextView1.setVisibility(View.GONE);
                noResultsTextView2= (TextView)findViewById(R.id.noResultsTextView2);
                noResultsTextView2.setVisibility(View.GONE);
                askingButtonsParentLL = (BtnAskCustomRelativeLayout) findViewById(R.id.askingButtonsParentLL);
                // btnAsk pages to the ask-users card (page 2) and btnAddOwnExplanation to the
                // add-pair card (page 0). Both start hidden, and showAskOffer decides when they
                // appear and whether they are enabled.
                btnAsk = (CustomBtnAsk) findViewById(R.id.btnAsk);
                btnAddOwnExplanation = (CustomBtnAsk) findViewById(R.id.btnAddOwnExplanation);
                btnAsk.setVisibility(View.GONE);
                btnAddOwnExplanation.setVisibility(View.GONE);
                btnAsk.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        viewPager.setCurrentItem(2, true);
                    }
                });

                btnAddOwnExplanation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        viewPager.setCurrentItem(0, true);
                    }
                });

                wikiUrlLabel = (TextView) findViewById(R.id.wikiUrlLabel);

                licenseLabel = (TextView) findViewById(R.id.licenseLabel);
                ipixLabel = (TextView) findViewById(R.id.ipixLabel);
                ipixLogo = (ImageView) findViewById(R.id.ic_ipix_logo);
                labelDisclaimer = (TextView) findViewById(R.id.labelDisclaimer);
                labelRecommend = (TextView) findViewById(R.id.labelRecommend);
                labelReport = (TextView) findViewById(R.id.labelReport);
                labelPrivacyPolicy = (TextView) findViewById(R.id.labelPrivacyPolicy);
                labelVersion = (TextView) findViewById(R.id.labelVersion);
                purchaseLabel = (TextView) findViewById(R.id.purchaseLabel);
                facebookLikeButtonRL = (RelativeLayout) findViewById(R.id.facebookLikeButtonRL);

                abbrevsListPreloaderRL = (RelativeLayout) findViewById(R.id.abbrevsListPreloaderRL);

                // Requests from both copies of each card (pager and on top) hide the keyboard and
                // continue on a worker thread that waits 500 to 550 ms before touching the UI.
                // onPause detaches these observers by setting them to null.
                auListener = new IAuOut() {
                    @Override
                    public void onAskUsersRequest(String abbrev) {
                        View v = getCurrentFocus();
                        if (v != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        new Thread(new OnAskUsersRequestContinueThread(getThisActivity(), abbrev)).start();
                    }
                };
                aopListener = new IAopOut() {
                    @Override
                    public void onPairAddRequest(String abbrev, String explan) {
                        View v = getCurrentFocus();
                        if (v != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        new Thread(new OnPairAddRequestContinueThread(getThisActivity(), abbrev, explan)).start();
                    }
                };

                ((AuRootRL)findViewById(R.id.askUsersIncludeLayoutInViewPager)).setObserver(auListener);
                ((AuRootRL)findViewById(R.id.askUsersIncludeLayoutOnTop)).setObserver(auListener);
                ((AopRootRL)findViewById(R.id.addPairIncludeLayoutOnTop)).setObserver(aopListener);
                ((AopRootRL)findViewById(R.id.addPairIncludeLayoutInViewPager)).setObserver(aopListener);

                tvHamburgerTitle = (TextView) findViewById(R.id.tvHamburgerTitle);
                tvhamburgerWiki1 = (TextView) findViewById(R.id.tvhamburgerWiki1);
                tvHamburgerWiki3 = (TextView) findViewById(R.id.tvHamburgerWiki3);
                tvHamburgerLicense1 = (TextView) findViewById(R.id.tvHamburgerLicense1);
                tvHamburgerCreated = (TextView) findViewById(R.id.tvHamburgerCreated);
                wikiUrlLabel.setOnClickListener(HamburgerLabelsListener);
                licenseLabel.setOnClickListener(HamburgerLabelsListener);
                ipixLabel.setOnClickListener(HamburgerLabelsListener);
                ipixLogo.setOnClickListener(HamburgerLabelsListener);

                labelDisclaimer.setOnClickListener(HamburgerLabelsListener);
                labelRecommend.setOnClickListener(HamburgerLabelsListener);
                labelReport.setOnClickListener(HamburgerLabelsListener);

                labelPrivacyPolicy.setOnClickListener(HamburgerLabelsListener);
                btnBuyPremium.setOnClickListener(HamburgerLabelsListener);
                labelVersion.setOnClickListener(HamburgerLabelsListener);
                labelReport.setTypeface(robotoMediumTypeface);
                labelRecommend.setTypeface(robotoMediumTypeface);
                labelDisclaimer.setTypeface(robotoMediumTypeface);
                labelPrivacyPolicy.setTypeface(robotoMediumTypeface);
                tvHamburgerTitle.setTypeface(robotoMediumTypeface);
                labelVersion.setTypeface(robotoMediumTypeface);
                purchaseLabel.setTypeface(robotoMediumTypeface);
                tvhamburgerWiki1.setTypeface(robotoMediumTypeface);
                wikiUrlLabel.setTypeface(robotoMediumTypeface);
                tvHamburgerWiki3.setTypeface(robotoMediumTypeface);
                tvHamburgerLicense1.setTypeface(robotoMediumTypeface);
                licenseLabel.setTypeface(robotoMediumTypeface);
                tvHamburgerCreated.setTypeface(robotoMediumTypeface);
                ipixLabel.setTypeface(robotoMediumTypeface);
                noResultsTextView1.setTypeface(robotoMediumTypeface);
                noResultsTextView2.setTypeface(robotoMediumTypeface);

                btnAsk.setTypeface(robotoMediumTypeface);
                btnAddOwnExplanation.setTypeface(robotoMediumTypeface);

                if(rlBtnBuyPremium==null){
                    rlBtnBuyPremium= (RelativeLayout) findViewById(R.id.rlBtnBuyPremium);
                }
                if(rlPurchaseLabel==null){
                    rlPurchaseLabel= (RelativeLayout) findViewById(R.id.rlPurchaseLabel);
                }
                if(!GOOGLE_IAB_ENABLED){
                    btnBuyPremium.setVisibility(View.GONE);
                    purchaseLabel.setVisibility(View.GONE);
                    rlBtnBuyPremium.setVisibility(View.GONE);
                    rlPurchaseLabel.setVisibility(View.GONE);

                }

                // "like_btn_clicked" becomes 1 once onActivityResult sees a Facebook like, and
                // from then on the like button is hidden on every resume.
                final SharedPreferences prefsVote = getSharedPreferences("options", MODE_PRIVATE);
                int likeButtonClicked = prefsVote.getInt("like_btn_clicked", -1);
                if (likeButtonClicked == 1) {
                    facebookLikeButtonRL.setVisibility(View.GONE);
                }

                // The version label shows "v " plus versionName. ShowStartsCounterThread replaces
                // it with the start counter for a while and hideStartsCounterValue restores it. A
                // missing package info leaves the label empty.
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String version = pInfo.versionName;

                    labelVersion.setText("v " + version);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    labelVersion.setText("");
                }

                // Refreshes Storage.internetConnectionStatus before the views below are
                // configured. showAskOffer reads it to decide whether the ask controls are
                // enabled.
                checkInternetConnection();

                rnd = new Random();

                // Paired with mRewardedAd.pause in onPause. mRewardedAd is null when onCreate
                // skipped ad creation.
                if (mRewardedAd != null) {
                    mRewardedAd.resume(this);
                }

                // Each wrapper is created once per instance. It receives the billing flag, its
                // include layout and ad frame ids, the AdMob app id from the subclass, and the
                // shared isAdHidden flag, so ads stay hidden after a purchase.
                if(adWrapper==null) {  //ADS
                    adWrapper = new AdWrapper(this, getGoogleIabEnabled(), R.id.browserIncludeLayoutInViewPager, R.id.frameAd, getAdNetworkAppId(AdNetworkType.antAdmob), Storage.getInstance().isAdHidden);
                }
                if(addPairAdWrapper==null) {
                    addPairAdWrapper = new AdWrapper(this, getGoogleIabEnabled(), R.id.addPairIncludeLayoutInViewPager, R.id.aoplFrameAd, getAdNetworkAppId(AdNetworkType.antAdmob), Storage.getInstance().isAdHidden);
                }
                if(addPairOnTopAdWrapper==null) {
                    addPairOnTopAdWrapper = new AdWrapper(this, getGoogleIabEnabled(), R.id.addPairIncludeLayoutOnTop, R.id.aoplFrameAd, getAdNetworkAppId(AdNetworkType.antAdmob), Storage.getInstance().isAdHidden);
                }
                if(askUsersAdWrapper==null) {
                    askUsersAdWrapper = new AdWrapper(this, getGoogleIabEnabled(), R.id.askUsersIncludeLayoutInViewPager, R.id.aulFrameAd, getAdNetworkAppId(AdNetworkType.antAdmob), Storage.getInstance().isAdHidden);
                }
                if(askUsersOnTopAdWrapper==null) {
                    askUsersOnTopAdWrapper = new AdWrapper(this, getGoogleIabEnabled(), R.id.askUsersIncludeLayoutOnTop, R.id.aulFrameAd, getAdNetworkAppId(AdNetworkType.antAdmob), Storage.getInstance().isAdHidden);
                }
                // A new page listener is added on each resume and removed in onPause, so exactly
                // one is attached while the activity is resumed.
                customViewPagerListener = new CustomViewPagerListener(getThisActivity());
                viewPager.addOnPageChangeListener(customViewPagerListener);

                Tracker t = Analytics.getTracker(this);

                t.setScreenName("Home screen");
                t.send(new HitBuilders.AppViewBuilder().build());

                // A resume starts with the search field out of editing mode. onPostResume
                // re-enters editing mode when the saved appState says the cursor was visible.
                titleBarSearchET.setCursorVisible(false);
                titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));
                searchCursorVisible=false;


                if (titleBarSearchET.getText().toString().length()<=0) {
                    btnQueryRemove.setVisibility(View.GONE);
                }else{
                    btnQueryRemove.setVisibility(View.VISIBLE);
                }
                // Set by onActivityResult when the ad browser returns. showPopup(2) then offers
                // the asking dialog unless an interstitial came before the wiki page.
                if(showAskingPopupWikiReturn){
                    showAskingPopupWikiReturn = false;
                    showPopup(2);
                }
                // ACTIVITY_RUNNING tells background callbacks (onNewAnswerPresent,
                // abbrevAddedToDB, FirebaseMessageReceiver) that dialogs and snackbars can be
                // shown now rather than left pending. onPause sets ACTIVITY_PAUSED under the same
                // guard.
                synchronized (Storage.getInstance().BaseBrowserActivityStatusGuard){
                    Storage.getInstance().baseBrowserActivityStatus = StorageEnum.ACTIVITY_RUNNING;
                }


                // Tracks which abbreviations are visible and which one is shown at the top of the list
                childAttachListener = new RecyclerView.OnChildAttachStateChangeListener() {
                    @Override
                    public void onChildViewAttachedToWindow(View view) {
                        // A row counts as an abbreviation row only when it has both the title and
                        // the explanation view. Its text pair is appended to the shared list of
                        // shown rows under abbrevShownOnTopGuard.
                        if(view!=null) {
                            TextView abbrev = (TextView) view.findViewById(R.id.nodeTitle);
                            if(abbrev!=null) {
                                TextView explan = (TextView) view.findViewById(R.id.tvAbbreviation);
                                if (explan != null) {
                                    synchronized (Storage.getInstance().abbrevShownOnTopGuard) {
                                        if (Storage.getInstance().listOfShownAbbrevs == null) {
                                            Storage.getInstance().listOfShownAbbrevs = new ArrayList<>();
                                        }
                                        Storage.getInstance().listOfShownAbbrevs.add(Pair.create(abbrev.getText().toString(), explan.getText().toString()));
                                    }
                                }
                            }
                        }
                        
                        
                        // Walks the recycler's children from index 0. A child whose adapter item
                        // is the ask-community item is skipped. The first child whose pair is in
                        // the shown list becomes abbrevShownOnTop. The walk stops past the list
                        // size, at a missing child, or at a child without the two text views.
                        // Example: children [ask item, "ABC"/"x"] with "ABC"/"x" shown gives it =
                        // 1 and top = that pair.
                        boolean repeat;
                        if(rvItemsGrid!=null) {
                            int it = 0;
                            do {
                                repeat = false;

                                if (rvItemsGrid.getChildAt(it) != null) {
                                    int pos = rvItemsGrid.getChildAdapterPosition(rvItemsGrid.getChildAt(it));
                                    boolean skipAskCommListItem = false;

                                    // A position of -1 (child not yet bound to an adapter
                                    // position) skips the list lookup, so the child is treated as
                                    // a normal row.
                                    if (pos >= 0) {
                                        synchronized (GlobalAbbrevsList.getInstance().ShownListGuard){
                                            if(GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(pos) instanceof AskCommunityItem){
                                                skipAskCommListItem = true;
                                            }
                                        }
                                    }


                                    if(skipAskCommListItem){
                                        ++it;

                                        synchronized (Storage.getInstance().abbrevShownOnTopGuard) {
                                            if (it <= Storage.getInstance().listOfShownAbbrevs.size()) {
                                                repeat = true;
                                            }
                                        }

                                    }else{
                                        if (rvItemsGrid.getChildAt(it).findViewById(R.id.nodeTitle) != null && rvItemsGrid.getChildAt(it).findViewById(R.id.tvAbbreviation)!=null) {
                                            final TextView abbrev = (TextView) rvItemsGrid.getChildAt(it).findViewById(R.id.nodeTitle);
                                            final TextView explan = (TextView) rvItemsGrid.getChildAt(it).findViewById(R.id.tvAbbreviation);

                                            synchronized (Storage.getInstance().abbrevShownOnTopGuard) {
                                                if (Storage.getInstance().listOfShownAbbrevs.contains(Pair.create(abbrev.getText().toString(), explan.getText().toString()))) {
                                                    Storage.getInstance().abbrevShownOnTop = Pair.create((abbrev.getText().toString()), explan.getText().toString());
                                                } else {
                                                    ++it;
                                                    synchronized (Storage.getInstance().abbrevShownOnTopGuard) {
                                                        if (it <= Storage.getInstance().listOfShownAbbrevs.size()) {
                                                            repeat = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                            } while (repeat);
                        }
                    }

                    @Override
                    public void onChildViewDetachedFromWindow(View view) {
                        // Removes the first entry equal to the detached row's pair, then repeats
                        // the same top-row search as the attach path. An empty or missing shown
                        // list sets abbrevShownOnTop to null.
                        if(view!=null) {
                            TextView abbrev = (TextView) view.findViewById(R.id.nodeTitle);
                            if(abbrev!=null) {
                                TextView explan = (TextView) view.findViewById(R.id.tvAbbreviation);
                                if (explan != null) {
                                    synchronized (Storage.getInstance().abbrevShownOnTopGuard) {
                                        if (Storage.getInstance().listOfShownAbbrevs != null) {
                                            for(int i=0; i<Storage.getInstance().listOfShownAbbrevs.size(); i++){
                                                if(Storage.getInstance().listOfShownAbbrevs.get(i).first.equals(abbrev.getText().toString()) && Storage.getInstance().listOfShownAbbrevs.get(i).second.equals(explan.getText().toString())){
                                                    Storage.getInstance().listOfShownAbbrevs.remove(i);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        
                        
                        boolean repeat;
                        if(rvItemsGrid!=null) {
                            int it = 0;
                            do {
                                repeat = false;

                                if (rvItemsGrid.getChildAt(it) != null) {
                                    int pos = rvItemsGrid.getChildAdapterPosition(rvItemsGrid.getChildAt(it));
                                    boolean skipAskCommListItem = false;

                                    // Unlike the attach path, this one checks shown list 1 for
                                    // emptiness before get(pos), so detaches that happen after the
                                    // list was cleared do not index into it.
                                    if (pos >= 0) {
                                        synchronized (GlobalAbbrevsList.getInstance().ShownListGuard){
                                            if(!GlobalAbbrevsList.getInstance().getAbbrevsList(1).isEmpty()){
                                                if(GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(pos) instanceof AskCommunityItem){
                                                    skipAskCommListItem = true;
                                                }
                                            }
                                        }
                                    }



                                    if(skipAskCommListItem){
                                        ++it;

                                        synchronized (Storage.getInstance().abbrevShownOnTopGuard) {
                                            if (it <= Storage.getInstance().listOfShownAbbrevs.size()) {
                                                repeat = true;
                                            }
                                        }

                                    }else{
                                        if (rvItemsGrid.getChildAt(it).findViewById(R.id.nodeTitle) != null && rvItemsGrid.getChildAt(it).findViewById(R.id.tvAbbreviation)!=null) {
                                            final TextView abbrev = (TextView) rvItemsGrid.getChildAt(it).findViewById(R.id.nodeTitle);
                                            final TextView explan = (TextView) rvItemsGrid.getChildAt(it).findViewById(R.id.tvAbbreviation);

                                            synchronized (Storage.getInstance().abbrevShownOnTopGuard) {
                                                if (Storage.getInstance().listOfShownAbbrevs!=null) {
                                                    if(!Storage.getInstance().listOfShownAbbrevs.isEmpty()) {
                                                        if (Storage.getInstance().listOfShownAbbrevs.contains(Pair.create(abbrev.getText().toString(), explan.getText().toString()))) {
                                                            Storage.getInstance().abbrevShownOnTop = Pair.create((abbrev.getText().toString()), explan.getText().toString());
                                                        } else {
                                                            ++it;
                                                            synchronized (Storage.getInstance().abbrevShownOnTopGuard) {
                                                                if (it <= Storage.getInstance().listOfShownAbbrevs.size()) {
                                                                    repeat = true;
                                                                }
                                                            }
                                                        }
                                                    }else{
                                                        Storage.getInstance().abbrevShownOnTop = null;
                                                    }
                                                }else{
                                                    Storage.getInstance().abbrevShownOnTop = null;
                                                }
                                            }
                                        }
                                    }
                                }

                            } while (repeat);
                        }
                    }
                };


                // The listener is added on each resume and removed in onPause, keeping the
                // shown-row bookkeeping to one listener.
                rvItemsGrid.addOnChildAttachStateChangeListener(childAttachListener);

                // onCreate builds a new rewarded listener with empty fields. onPause saved the
                // previous listener's start side and abbreviation in Storage, so a reward earned
                // after recreation still submits the right abbreviation.
                if(Storage.getInstance().rewardedListenerViewType != null && rewardedAdListener!=null){
                    rewardedAdListener.setViewType(Storage.getInstance().rewardedListenerViewType);
                }

                if(Storage.getInstance().rewardedListenerAbbrev!=null && rewardedAdListener!=null){
                    rewardedAdListener.setAbbrevToSend(Storage.getInstance().rewardedListenerAbbrev);
                }

                // viewShown was written by onPause. ADD_PAIR_VIEW or ASK_USERS_VIEW means that
                // card was on top, so it is shown with the browser hidden and its saved texts and
                // cursor restored. Any other value shows the browser and refills the pager card
                // that held text.
                if(Storage.getInstance().viewShown == StorageEnum.ADD_PAIR_VIEW){
                    addPairViewOnTop.setVisibility(View.VISIBLE);
                    askUsersViewOnTop.setVisibility(View.GONE);
                    browserPageView.setVisibility(View.GONE);

                    if(Storage.getInstance().layoutAbbrevET!=null && !Storage.getInstance().layoutAbbrevET.isEmpty()){
                        EditText abbrevET = (EditText)findViewById(R.id.addPairIncludeLayoutOnTop).findViewById(R.id.aoplAbbrevEditText);
                        abbrevET.setText(Storage.getInstance().layoutAbbrevET);
                        // onPause stores -1 for an empty field. A positive index puts the cursor
                        // back, and 0 leaves the position that setText gives.
                        if(Storage.getInstance().layoutAbbrevETCursorIndex>0){
                            ((EditText)findViewById(R.id.addPairIncludeLayoutOnTop).findViewById(R.id.aoplAbbrevEditText)).setSelection(Storage.getInstance().layoutAbbrevETCursorIndex);
                        }
                        if(Storage.getInstance().layoutExplanET!=null && !Storage.getInstance().layoutExplanET.isEmpty()){
                            EditText explanET = (EditText)findViewById(R.id.addPairIncludeLayoutOnTop).findViewById(R.id.aoplExplanEditText);
                            explanET.setText(Storage.getInstance().layoutExplanET);
                            int cursorPos = Storage.getInstance().layoutExplanET.length();
                            ((EditText)findViewById(R.id.addPairIncludeLayoutOnTop).findViewById(R.id.aoplExplanEditText)).setSelection(cursorPos);
                        }else{
                            ((EditText)findViewById(R.id.addPairIncludeLayoutOnTop).findViewById(R.id.aoplExplanEditText)).setText("");
                        }
                    }else{
                        ((EditText)findViewById(R.id.addPairIncludeLayoutOnTop).findViewById(R.id.aoplAbbrevEditText)).setText("");
                        ((EditText)findViewById(R.id.addPairIncludeLayoutOnTop).findViewById(R.id.aoplExplanEditText)).setText("");
                    }
                }else if(Storage.getInstance().viewShown == StorageEnum.ASK_USERS_VIEW){
                    addPairViewOnTop.setVisibility(View.GONE);
                    askUsersViewOnTop.setVisibility(View.VISIBLE);
                    browserPageView.setVisibility(View.GONE);

                    int creditsAvailable;

                    synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                        creditsAvailable = UnknownAbbrevsStorage.getInstance().creditsAvailable;
                    }

                    if(Storage.getInstance().layoutAbbrevET!=null && !Storage.getInstance().layoutAbbrevET.isEmpty()){
                        EditText abbrevET = (EditText)findViewById(R.id.askUsersIncludeLayoutOnTop).findViewById(R.id.aulEditText);
                        abbrevET.setText(Storage.getInstance().layoutAbbrevET);
                        if(Storage.getInstance().layoutAbbrevETCursorIndex>0){
                            ((EditText)findViewById(R.id.askUsersIncludeLayoutOnTop).findViewById(R.id.aulEditText)).setSelection(Storage.getInstance().layoutAbbrevETCursorIndex);
                        }
                        
                    }else{
                        ((EditText)findViewById(R.id.askUsersIncludeLayoutOnTop).findViewById(R.id.aulEditText)).setText("");
                    }

                    // The ad warning is shown when there are no credits (0 or less) and ads are
                    // on. This matches OnAskUsersRequestContinueThread, which sends the request
                    // through a rewarded video in that case when one is loaded.
                    if(creditsAvailable<=0 && !areAdsDisabled){
                        findViewById(R.id.askUsersIncludeLayoutOnTop).findViewById(R.id.aulAdWarning).setVisibility(View.VISIBLE);
                    }else{
                        findViewById(R.id.askUsersIncludeLayoutOnTop).findViewById(R.id.aulAdWarning).setVisibility(View.GONE);
                    }
                }else{
                    addPairViewOnTop.setVisibility(View.GONE);
                    askUsersViewOnTop.setVisibility(View.GONE);
                    browserPageView.setVisibility(View.VISIBLE);

                    int creditsAvailable;
                    synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                        creditsAvailable = UnknownAbbrevsStorage.getInstance().creditsAvailable;
                    }

                    // Both texts saved points to the add-pair card in the pager (onPause case 0
                    // saves both), and only the abbreviation points to the ask-users card (case
                    // 2). Example: "ECG" and "electrocardiogram" are both restored into the
                    // add-pair card, with the cursor restored only if the saved index is positive.
                    String firstET = null;
                    String secondET = null;

                    if(Storage.getInstance().layoutAbbrevET!=null && !Storage.getInstance().layoutAbbrevET.isEmpty()){
                        firstET = Storage.getInstance().layoutAbbrevET;
                    }

                    if(Storage.getInstance().layoutExplanET!=null && !Storage.getInstance().layoutExplanET.isEmpty()){
                        secondET = Storage.getInstance().layoutExplanET;
                    }

                    if(firstET!=null && secondET!=null){
                        ((EditText)findViewById(R.id.addPairIncludeLayoutInViewPager).findViewById(R.id.aoplAbbrevEditText)).setText(firstET);
                        ((EditText)findViewById(R.id.addPairIncludeLayoutInViewPager).findViewById(R.id.aoplExplanEditText)).setText(secondET);
                        if(Storage.getInstance().layoutAbbrevETCursorIndex>0){

                            ((EditText)findViewById(R.id.addPairIncludeLayoutInViewPager).findViewById(R.id.aoplAbbrevEditText)).setSelection(Storage.getInstance().layoutAbbrevETCursorIndex);
                            int cursroPos = secondET.length();
                            ((EditText)findViewById(R.id.addPairIncludeLayoutInViewPager).findViewById(R.id.aoplExplanEditText)).setSelection(cursroPos);
                        }

                    }else if(firstET!=null){
                        ((EditText)findViewById(R.id.askUsersIncludeLayoutInViewPager).findViewById(R.id.aulEditText)).setText(firstET);
                        if(Storage.getInstance().layoutAbbrevETCursorIndex>0){
                            ((EditText)findViewById(R.id.askUsersIncludeLayoutInViewPager).findViewById(R.id.aulEditText)).setSelection(Storage.getInstance().layoutAbbrevETCursorIndex);
                        }
                        if(creditsAvailable<=0 && !areAdsDisabled){
                            findViewById(R.id.askUsersIncludeLayoutInViewPager).findViewById(R.id.aulAdWarning).setVisibility(View.VISIBLE);
                        }else{
                            findViewById(R.id.askUsersIncludeLayoutInViewPager).findViewById(R.id.aulAdWarning).setVisibility(View.GONE);
                        }
                    }
                }

                // The cursor index is consumed here. Resetting it to -1 stops a later resume from
                // applying it again.
                Storage.getInstance().layoutAbbrevETCursorIndex = -1;

                // The receiver listens for the BBAReceiver action and is given this activity as
                // its interface, whose onReceivedBroadcast handles the MethodName extras. It is
                // registered here and unregistered in onPause, so it receives broadcasts only
                // while the activity is resumed.
                bbaReceiver = new BBAReceiver();
                IntentFilter filterBBA = new IntentFilter("eu.ixtetro.NativeMedAbbrev.BBAReceiver");
                registerReceiver(bbaReceiver, filterBBA);
                bbaReceiver.setReceiverInterface(this);

                // Each resume asks the Firebase helper to sync local abbreviations, answers and
                // candidates. The helper was created in onCreate, which comes before this call.
                firebaseDBHelper.syncLocalDBAbbrevs(false);
                firebaseDBHelper.syncLocalDBAnswers();
                firebaseDBHelper.syncLocalDBSyncCand();


        }

        Log.d("Problem14", "Koniec onResume");
    }

    public enum AdNetworkType {
        antAdmob
        ,antTapForTap
        ,antAdWhirl
    }

    /**
     * Applies a finished search. The adapter is detached while PopulateItemsRealtimeSearch
     * rebuilds shared list 1, the list or the no-results texts are shown, the adapter is
     * reattached, the scroll to the remembered row is scheduled, the layout is unlocked and the
     * one-shot search observers run.
     */
    private void UpdateGuiRealtimeSearch(List<BaseItem> data) {
        // Detaching the adapter first keeps the recycler from binding rows while shared list 1 is
        // cleared and refilled.
        rvItemsGrid.setAdapter(null);
        int indexToScroll = PopulateItemsRealtimeSearch(data);

        if(rvItemsGrid == null)
            rvItemsGrid =  (MyRecycler) findViewById(R.id.rvItemsGrid);

        if(noResultsTextView1 == null)
            noResultsTextView1 = (TextView) findViewById(R.id.noResultsTextView1);

        if(noResultsTextView2 == null)
            noResultsTextView2 = (TextView) findViewById(R.id.noResultsTextView2);

        // showAskOffer(false) hides the ask buttons and returns GONE, which hides the second text
        // line as well. The NullPointerException catch covers views that have not been inflated
        // yet.
        if(GlobalAbbrevsList.getInstance().getAbbrevsList(1).size() > 0){
            try {
                rvItemsGrid.setVisibility(View.VISIBLE);
                noResultsTextView1.setVisibility(View.GONE);
                noResultsTextView2.setVisibility(showAskOffer(false)); //hide "ask users" offer
            }catch (NullPointerException ex){
                //views not inflated yet
            }

            noResultsVibrationPerformed = false;
        }
        else {
            //compare lengths to prevent from vibration while pressing backspace key
            if(currentSearchQuery.length() > previousSearchQuery.length() && noResultsVibrationPerformed == false) {
                noResultsVibrationPerformed = true;
                Vibrator vibr = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibr.vibrate(350);
            }

            // With no results the list is hidden and the texts are shown. showAskOffer(true)
            // returns VISIBLE or GONE depending on whether the query qualifies as an abbreviation.
            try {
                rvItemsGrid.setVisibility(View.GONE);
                noResultsTextView1.setText(getResources().getString(R.string.noResultsHeader));
                noResultsTextView2.setText(getResources().getString(R.string.noResultsMainText));
                noResultsTextView1.setVisibility(View.VISIBLE);
                noResultsTextView2.setVisibility(showAskOffer(true)); //show "ask users" offer
            }catch (NullPointerException ex) {
                //views not inflated yet
            }
            }

        // The adapter is created once and reused, and setAdapter makes the recycler rebind from
        // the refreshed shared list.
        if(listArrayMaterialAdapter == null)
            listArrayMaterialAdapter = new ListArrayMaterialAdapter(getApplicationContext());

        rvItemsGrid.setAdapter(listArrayMaterialAdapter);

        // indexToScroll comes from PopulateItemsRealtimeSearch: -1 when no target was found, and 0
        // is skipped too because a fresh list already starts at the top.
        if(indexToScroll > 0)
            ((MyRecyclerLayoutManager)rvItemsGrid.getLayoutManager()).setPendingScroll(indexToScroll, 0);

        if(rvItemsGrid != null)
            rvItemsGrid.setClickable(true);

        if(findViewById(R.id.abbrevsListPreloaderRL) != null)
            findViewById(R.id.abbrevsListPreloaderRL).setVisibility(View.GONE);

        // Unlocks the touch handling that onCreateLoader locked. The recycler's touch listener
        // consumes events while the state is LAYOUT_LOCKED.
        Storage.getInstance().layoutState = LayoutState.LAYOUT_ACTIVE;

        searchAsyncTaskInformObservers();
    }

    /**
     * Saves what onResume and onPostResume restore. It marks the activity paused and detaches
     * listeners, records orientation data, and writes search, drawer and leaving state into
     * Storage.appState. It also stores the current page or on-top card with its field texts, and
     * the rewarded-ad target. Open dialogs are dismissed and a running remote-config task is
     * cancelled.
     */
    @Override
    public void onPause() {
        Log.d("Problem14", "Poczatek onPause");
        super.onPause();

        FlushCursor();

        synchronized (Storage.getInstance().BaseBrowserActivityStatusGuard) {
            Storage.getInstance().baseBrowserActivityStatus = StorageEnum.ACTIVITY_PAUSED;
        }

        rvItemsGrid.removeOnChildAttachStateChangeListener(childAttachListener);

        // Rotation and orientation are saved as text in lastOnPauseParams. onDestroy compares them
        // with the onSaveInstanceState values to decide excludeSoonestOnPause.
        String orient = "none";
        String rotat = "none";
        String configChanged = "noChange";

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        switch(display.getRotation()) {
            case Surface.ROTATION_0:
                rotat = "portrait";
                break;
            case Surface.ROTATION_90:
                rotat = "landscape";
                break;
            case Surface.ROTATION_180:
                rotat = "portrait";
                break;
            case Surface.ROTATION_270:
                rotat = "landscape";
                break;
            default:
                rotat = "none";
                break;
        }

        //get current screen orientation
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            orient = "portrait";
        else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            orient = "landscape";

        // isChangingConfigurations needs API 11. During a configuration change the app is not
        // leaving, so the saved leaving parameter becomes NO_EXIT and the next start is not
        // counted.
        if (Build.VERSION.SDK_INT >= 11) {
            if (isChangingConfigurations()) {
                configChanged = "Change";
                isAppLeaving = false;
            } else {
                configChanged = "noChange";
            }
        }

        onCreateWasCalled = false;
        Storage.getInstance().lastOnPauseParams[0] = orient;
        Storage.getInstance().lastOnPauseParams[1] = rotat;
        Storage.getInstance().lastOnPauseParams[2] = configChanged;

        // Stops the layout manager's pending-scroll thread if it is still waiting, so it does not
        // act on the recycler after the pause.
        if(((MyRecyclerLayoutManager)rvItemsGrid.getLayoutManager()).getScrollWaitingThread() != null
                && ((MyRecyclerLayoutManager)rvItemsGrid.getLayoutManager()).getScrollWaitingThread().isThreadRunning())
            ((MyRecyclerLayoutManager)rvItemsGrid.getLayoutManager()).getScrollWaitingThread().stopThread();

        ((AuRootRL)findViewById(R.id.askUsersIncludeLayoutInViewPager)).setObserver(null);
        ((AuRootRL)findViewById(R.id.askUsersIncludeLayoutOnTop)).setObserver(null);
        ((AopRootRL)findViewById(R.id.addPairIncludeLayoutOnTop)).setObserver(null);
        ((AopRootRL)findViewById(R.id.addPairIncludeLayoutInViewPager)).setObserver(null);

        viewPager.removeOnPageChangeListener(customViewPagerListener);

        if(mRewardedAd != null)
            mRewardedAd.pause(this);

        // After a wiki redirection the saved state is neutral: hidden cursor, closed drawer and
        // NO_EXIT, so onPostResume does not count a new start. The query text is kept unless a
        // rewarded video is about to start.
        if(redirectionToWiki == true) {
            redirectionToWiki = false;
            if (Storage.getInstance().appState == null)
                Storage.getInstance().appState = new Storage.AppState();

            Storage.getInstance().appState.setCursorVisibility(CursorVisibility.INVISIBLE);
            Storage.getInstance().appState.setSearchETContent(currentSearchQuery);
            Storage.getInstance().appState.setHamburgerState(HamburgerState.CLOSE);
            Storage.getInstance().appState.setLeavingParameter(LeavingParameter.NO_EXIT);

            if(rewardedAboutToStart)
                Storage.getInstance().appState.setSearchETContent("");
        }
        else {
            // On a normal pause the live cursor, query, drawer and leaving flag are saved. An
            // imminent rewarded video replaces them with the neutral state, so the browser reopens
            // clean after the video.
            if (Storage.getInstance().appState == null)
                Storage.getInstance().appState = new Storage.AppState();

            Storage.getInstance().appState.setCursorVisibility(searchCursorVisible ? CursorVisibility.VISIBLE : CursorVisibility.INVISIBLE);
            Storage.getInstance().appState.setSearchETContent(currentSearchQuery);
            Storage.getInstance().appState.setHamburgerState(browserDrawerLayout.isDrawerOpen(Gravity.LEFT) ? HamburgerState.OPEN : HamburgerState.CLOSE); //state of drawer
            Storage.getInstance().appState.setLeavingParameter(isAppLeaving ? LeavingParameter.EXIT : LeavingParameter.NO_EXIT);

            if(rewardedAboutToStart) {
                Storage.getInstance().appState.setCursorVisibility(CursorVisibility.INVISIBLE);
                Storage.getInstance().appState.setSearchETContent("");
                Storage.getInstance().appState.setHamburgerState(HamburgerState.CLOSE);
                Storage.getInstance().appState.setLeavingParameter(LeavingParameter.NO_EXIT);
            }
        }

        if(Storage.getInstance().excludeSoonestOnPause)
            Storage.getInstance().excludeSoonestOnPause = false;

        // customDismiss(true) closes dialogs that are still showing. onPostResume's delayed task
        // rebuilds the asking, disclaimer and new-version dialogs from their Storage packs when
        // those are set.
        if(disclaimerDialog != null) {
            if(disclaimerDialog.isShowing())
                disclaimerDialog.customDismiss(true);
        }

        if(askingDialog != null) {
            if(askingDialog.isShowing())
                askingDialog.customDismiss(true);
        }

        if(newAppVersionDialog != null) {
            if(newAppVersionDialog.isShowing())
                newAppVersionDialog.customDismiss(true);
        }

        // A running remote-config task is cancelled with interruption. Its onPostExecute, which
        // would broadcast the what's-new request, is not called after cancellation.
        if(remoteConfigJSONAsyncTask != null){
            if(remoteConfigJSONAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                remoteConfigJSONAsyncTask.cancel(true);
            }
        }

        // Pages 0 and 2 save their card's texts and mark BROWSER_VIEW as the on-top view. Page 1
        // checks the on-top cards, ask-users first, and breaks out if it is visible. The cursor
        // index is the selection end, or -1 for an empty field.
        switch (viewPager.getCurrentItem()){
            case 0: //add pair view in ViewPager
                Storage.getInstance().pageShown = StorageEnum.ADD_PAIR_VIEW;
                Storage.getInstance().viewShown = StorageEnum.BROWSER_VIEW;

                Storage.getInstance().layoutAbbrevET = ((EditText)findViewById(R.id.addPairIncludeLayoutInViewPager).findViewById(R.id.aoplAbbrevEditText)).getText().toString();
                Storage.getInstance().layoutExplanET = ((EditText)findViewById(R.id.addPairIncludeLayoutInViewPager).findViewById(R.id.aoplExplanEditText)).getText().toString();

                if(Storage.getInstance().layoutAbbrevET == null || Storage.getInstance().layoutAbbrevET.isEmpty())
                    Storage.getInstance().layoutAbbrevETCursorIndex = -1;
                else
                    Storage.getInstance().layoutAbbrevETCursorIndex = ((EditText)findViewById(R.id.addPairIncludeLayoutInViewPager).findViewById(R.id.aoplAbbrevEditText)).getSelectionEnd();
                break;
            case 1: //browser's main view
                Storage.getInstance().pageShown = StorageEnum.BROWSER_VIEW;
                Storage.getInstance().viewShown = StorageEnum.BROWSER_VIEW;

                if(askUsersViewOnTop != null) { //ask users view on top
                    if(askUsersViewOnTop.getVisibility() == View.VISIBLE) {
                        Storage.getInstance().viewShown = StorageEnum.ASK_USERS_VIEW;
                        Storage.getInstance().layoutAbbrevET = ((EditText)findViewById(R.id.askUsersIncludeLayoutOnTop).findViewById(R.id.aulEditText)).getText().toString();

                        if(Storage.getInstance().layoutAbbrevET == null || Storage.getInstance().layoutAbbrevET.isEmpty())
                            Storage.getInstance().layoutAbbrevETCursorIndex = -1;
                        else
                            Storage.getInstance().layoutAbbrevETCursorIndex = ((EditText)findViewById(R.id.askUsersIncludeLayoutOnTop).findViewById(R.id.aulEditText)).getSelectionEnd();
                        break;
                    }
                }
                if(addPairViewOnTop != null) { //add pair view on top
                    if(addPairViewOnTop.getVisibility() == View.VISIBLE) {
                        Storage.getInstance().viewShown = StorageEnum.ADD_PAIR_VIEW;
                        Storage.getInstance().layoutAbbrevET = ((EditText)findViewById(R.id.addPairIncludeLayoutOnTop).findViewById(R.id.aoplAbbrevEditText)).getText().toString();
                        Storage.getInstance().layoutExplanET = ((EditText)findViewById(R.id.addPairIncludeLayoutOnTop).findViewById(R.id.aoplExplanEditText)).getText().toString();

                        if(Storage.getInstance().layoutAbbrevET == null || Storage.getInstance().layoutAbbrevET.isEmpty())
                            Storage.getInstance().layoutAbbrevETCursorIndex = -1;
                        else
                            Storage.getInstance().layoutAbbrevETCursorIndex = ((EditText)findViewById(R.id.addPairIncludeLayoutOnTop).findViewById(R.id.aoplAbbrevEditText)).getSelectionEnd();
                    }
                }
                break;

            case 2: //ask users view in ViewPager
                Storage.getInstance().pageShown = StorageEnum.ASK_USERS_VIEW;
                Storage.getInstance().viewShown = StorageEnum.BROWSER_VIEW;

                Storage.getInstance().layoutAbbrevET = ((EditText)findViewById(R.id.askUsersIncludeLayoutInViewPager).findViewById(R.id.aulEditText)).getText().toString();

                if(Storage.getInstance().layoutAbbrevET == null || Storage.getInstance().layoutAbbrevET.isEmpty())
                    Storage.getInstance().layoutAbbrevETCursorIndex = -1;
                else
                    Storage.getInstance().layoutAbbrevETCursorIndex = ((EditText)findViewById(R.id.askUsersIncludeLayoutInViewPager).findViewById(R.id.aulEditText)).getSelectionEnd();
                break;
        }

        // A rewarded video about to start resets the saved page, on-top view and texts, so the
        // activity comes back to the plain browser.
        if(rewardedAboutToStart) {
            Storage.getInstance().pageShown = StorageEnum.BROWSER_VIEW;
            Storage.getInstance().viewShown = StorageEnum.BROWSER_VIEW;
            Storage.getInstance().layoutAbbrevET = null;
            Storage.getInstance().layoutExplanET = null;
        }

        // The rewarded listener's start side and abbreviation are copied into Storage, and
        // onResume writes them into the listener that onCreate builds after recreation.
        if(rewardedAdListener != null) {
            if (rewardedAdListener.getViewType() != null)
                Storage.getInstance().rewardedListenerViewType =  rewardedAdListener.getViewType();
            else
                Storage.getInstance().rewardedListenerViewType =  null;

            if (rewardedAdListener.getAbbrevToSend() != null)
                Storage.getInstance().rewardedListenerAbbrev =  rewardedAdListener.getAbbrevToSend();
            else
                Storage.getInstance().rewardedListenerAbbrev =  null;
        }
        else {
            Storage.getInstance().rewardedListenerViewType =  null;
            Storage.getInstance().rewardedListenerAbbrev =  null;
        }

        // The receiver's interface is cleared before unregistering. An IllegalArgumentException
        // from a receiver that is not registered is caught and printed.
        if(bbaReceiver != null) {
            bbaReceiver.setReceiverInterface(null);
            try { unregisterReceiver(bbaReceiver); } catch (IllegalArgumentException e) {e.printStackTrace(); }
        }

        // The flag covers this one pause. AuSearchAsyncTaskCallback sets it again for the next
        // video.
        rewardedAboutToStart = false;
        Log.d("Problem14", "Koniec onPause");
    }

    /**
     * Empty body: an intent delivered to an existing instance is not processed, and notification
     * extras are read only in onCreate.
     */
    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * Loads another interstitial only when none is loading or loaded. onAdClosed also calls this,
     * so the next ad is prepared. Requires mInterstitialAd, which onCreate creates only when ads
     * are on.
     */
    public void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        if(!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded())
            mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Loads a rewarded video under the rewarded ad unit when none is loaded.
     * onRewardedVideoAdClosed calls it to prepare the next one.
     */
    public void requestNewRewardedAd() {
        if(!mRewardedAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mRewardedAd.loadAd(getString(R.string.adUnitIdRewarded), adRequest);
        }
    }

    /**
     * Builds the screen once per instance: display size, Facebook SDK, layout and ViewPager
     * (browser page selected), search field, drawer, recycler with swipe, scroll and touch
     * handling, push-notification handling, receivers, remote-config defaults, ads unless
     * disabled, and billing setup. It ends by setting isAppLeaving to true.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_90:
            case Surface.ROTATION_180:
            case Surface.ROTATION_270:
            default:
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                }
                else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && isChangingConfigurations())
                {
                    isAppLeaving = false;
                }
                Point size = new Point();
                display.getSize(size);
                BaseBrowserActivity.screenWidth = size.x;
                BaseBrowserActivity.screenHeight = size.y;
                onCreateWasCalled = true;
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                setGoogleIabEnabled();
                instanceId = ++classInstanceCounter;
                // Facebook initialisation runs before super.onCreate and setContentView, so the
                // SDK is ready when the layout's LikeView is inflated.
                FacebookSdk.sdkInitialize(this);
                FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
                fbCallbackManager = CallbackManager.Factory.create();
                AppEventsLogger.activateApp(this);
                super.onCreate(savedInstanceState);
                setContentView(R.layout.browser);

                viewPager = (CustomViewPager)findViewById(R.id.mainViewPager);
                viewPager.setChildrenDrawingOrderEnabled(true);

                pagerAdapter = new ScreenSlidePagerAdapter(getThisActivity());
                // DepthPageTransformer animates the side cards only. An offscreen limit of 3 keeps
                // all three pages attached, which matches instantiateItem returning views already
                // in the layout instead of inflating them.
                viewPager.setPageTransformer(true, new DepthPageTransformer(this));
                viewPager.setOffscreenPageLimit(3);
                browserPageView = findViewById(R.id.browserIncludeLayoutInViewPager);
                addPairViewOnTop = findViewById(R.id.addPairIncludeLayoutOnTop);
                addPairPageView = findViewById(R.id.addPairIncludeLayoutInViewPager);
                askUsersPageView = findViewById(R.id.askUsersIncludeLayoutInViewPager);
                askUsersViewOnTop = findViewById(R.id.askUsersIncludeLayoutOnTop);

                viewPager.setAdapter(pagerAdapter);
                // Page indexes used throughout the class: 0 is add-pair, 1 the browser, 2
                // ask-users. The pager starts on the browser.
                viewPager.setCurrentItem(1, true);

                titleBarSearchET = (EditText)findViewById(R.id.titleBarSearchET);
                btnQueryRemove = (ImageView)findViewById(R.id.btnQueryRemove);
                btnVoiceSearch = (ImageView)findViewById(R.id.btnVoiceSearch);
                btnVoiceSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startVoiceRecognition(); //Actual voice recognition function
                    }
                });
                toolbar = (Toolbar)findViewById(R.id.toolbar);
                toolbar.setTitle(null);
                toolbar.setNavigationIcon(null);

                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setTitle(null);
                actionBar.setIcon(null);

                btn_SearchMode = (ImageButton)findViewById(R.id.btn_SearchMode);
                // The button icon follows the static searchAbbrevOnly, so a recreated activity
                // shows the mode chosen earlier in the process.
                setSearchModeState((ImageButton)findViewById(R.id.btn_SearchMode), searchAbbrevOnly);

                browserDrawerLayout = (DrawerLayout)findViewById(R.id.browserDrawerLayout);
                browserDrawerToggle = new MyCustomDrawerToggle(this);
                browserDrawerLayout.addDrawerListener((DrawerLayout.DrawerListener) browserDrawerToggle);

                Intent incomingIntent = getIntent();
                // Launch from a push notification. An ID starting with "Pr" is copied into a new
                // intent for FirebaseMessageHandleRunnable, and the notification extras are
                // stripped from the launch intent. appReadyLatch (count 1) lets the runnable wait
                // until onPostResume's delayed task has run before it broadcasts.
                if(incomingIntent != null && incomingIntent.hasExtra("eu.ixtetro.NotifID")){ // case when user clicked on push notification
                    String notifID = incomingIntent.getStringExtra("eu.ixtetro.NotifID");
                    if(notifID != null && Pattern.matches("^Pr.*$", notifID)) {
                        Intent intentToPass = new Intent(incomingIntent);
                        if(incomingIntent.hasExtra("Message"))
                            incomingIntent.removeExtra("Message");
                        if(incomingIntent.hasExtra("Header"))
                            incomingIntent.removeExtra("Header");
                        if(incomingIntent.hasExtra("eu.ixtetro.NotifID"))
                            incomingIntent.removeExtra("eu.ixtetro.NotifID");
                        if(incomingIntent.hasExtra("DataPayloadComplete"))
                            incomingIntent.removeExtra("DataPayloadComplete");
                        if(incomingIntent.hasExtra("Buttons"))
                            incomingIntent.removeExtra("Buttons");
                        appReadyLatch = new CountDownLatch(1);
                        new Thread(new FirebaseMessageHandleRunnable(this, intentToPass)).start();
                    }
                }

                // Rejects any insertion that contains a surrogate (for example emoji) or an
                // OTHER_SYMBOL character by returning an empty replacement. Returning null accepts
                // the text unchanged. Example: pasting "AB☺" inserts nothing, not "AB".
                InputFilter titleBarSearchETFilter = new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        for (int i = start; i < end; i++) {
                            int type = Character.getType(source.charAt(i));
                            if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                                return "";
                            }
                        }
                        return  null;
                    }
                };
                titleBarSearchET.setFilters(new InputFilter[]{titleBarSearchETFilter});

                // Flips the mode, saves it as "ad_state" (1 = abbreviations only, 2 =
                // abbreviations and explanations), shows a snackbar naming the new mode in place
                // of any current one, and restarts loader 0 with the current text under the
                // matching SearchOption.
                btn_SearchMode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchAbbrevOnly = !searchAbbrevOnly;
                        setSearchModeState(btn_SearchMode, searchAbbrevOnly);
                        Settings.SaveValue(getApplicationContext(), "ad_state", (!searchAbbrevOnly)?2:1);
                        if(searchOptionSnackbar != null){
                            if(searchOptionSnackbar.isShown()){
                                searchOptionSnackbar.dismiss();
                                searchOptionSnackbar = Snackbar.make(browserDrawerLayout, getResources().getText(searchAbbrevOnly?R.string.search_only_abbrev:R.string.search_abbrev_and_name), Snackbar.LENGTH_SHORT);
                                searchOptionSnackbar.show();
                            }
                            else{
                                searchOptionSnackbar = Snackbar.make(browserDrawerLayout, getResources().getText(searchAbbrevOnly?R.string.search_only_abbrev:R.string.search_abbrev_and_name), Snackbar.LENGTH_SHORT);
                                searchOptionSnackbar.show();
                            }
                        }
                        else{
                            searchOptionSnackbar = Snackbar.make(browserDrawerLayout, getResources().getText(searchAbbrevOnly?R.string.search_only_abbrev:R.string.search_abbrev_and_name), Snackbar.LENGTH_SHORT);
                            searchOptionSnackbar.show();
                        }

                        String searchContent = titleBarSearchET.getText().toString();

                        if(searchContent != null) {
                            Bundle queryBundle = new Bundle();
                            queryBundle.putString("query", searchContent);
                            if(searchAbbrevOnly)
                                queryBundle.putString("SearchOption", "abbrevs");
                            else
                                queryBundle.putString("SearchOption", "abbrevs_and_explanations");

                            Loader<List<BaseItem>> loader = getSupportLoaderManager().getLoader(0);
                            if (loader != null) {
                                getSupportLoaderManager().destroyLoader(0);
                            }
                            getSupportLoaderManager().restartLoader(0, queryBundle, getThisActivity());
                        }
                    }
                });

                // Configures the search field's action, text, click and focus handlers and the
                // clear button; btnQueryRemove and btnVoiceSearch must be looked up before this
                // call.
                titleBarWidgetsConf();

                btnHamburger = (ImageButton)findViewById(R.id.ic_hamburger);
                btnArrowBack = (ImageButton)findViewById(R.id.ic_arrow_back);
                btnBuyPremium = (Button)findViewById(R.id.btnBuyPremium);
                purchaseLabel = (TextView)findViewById(R.id.purchaseLabel);

                // Opening the drawer hides the search field and its buttons. The "DrawerClosed"
                // branch of onReceivedBroadcast shows the field again, with its buttons when it
                // holds text.
                btnHamburger.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(browserDrawerLayout.isDrawerOpen(Gravity.LEFT)){
                            browserDrawerLayout.closeDrawer(Gravity.LEFT);
                        }
                        else{
                            btn_SearchMode.setVisibility(View.GONE);
                            titleBarSearchET.setVisibility(View.INVISIBLE);
                            btnQueryRemove.setVisibility(View.GONE);
                            btnVoiceSearch.setVisibility(View.GONE);
                            browserDrawerLayout.openDrawer(Gravity.LEFT);
                        }
                    }
                });

                // Leaves editing mode: hides the keyboard, restores the hamburger and logs a
                // SELECT_CONTENT event with the query. ITEM_ID "0" marks a query with results and
                // "1" one without. If text was typed it also offers the asking popup through
                // showPopup(1).
                btnArrowBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean showPopup = false;

                        titleBarSearchET.setCursorVisible(false);
                        titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));
                        searchCursorVisible = false;
                        btnArrowBack.setVisibility(View.GONE);
                        btnHamburger.setVisibility(View.VISIBLE);
                        btnVoiceSearch.setVisibility(View.GONE);
                        if(titleBarSearchET.getText().toString().length() > 0) {
                            btnQueryRemove.setVisibility(View.VISIBLE);
                            btn_SearchMode.setVisibility(View.VISIBLE);
                            showPopup = true;
                            int listSize = 0;
                            synchronized (GlobalAbbrevsList.getInstance().ShownListGuard) {
                                listSize = GlobalAbbrevsList.getInstance().getAbbrevsList(1).size();
                            }
                            if(listSize > 0) {
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, titleBarSearchET.getText().toString());
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "0");
                                MedAbbrevsApplication.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                            }
                            else {
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, titleBarSearchET.getText().toString());
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
                                MedAbbrevsApplication.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                            }
                        }
                        else {
                            btnQueryRemove.setVisibility(View.GONE);
                            btn_SearchMode.setVisibility(View.GONE);
                        }

                        View view = getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }

                        if(showPopup)
                            showPopup(1);
                    }
                });

                rvItemsGrid = (MyRecycler)findViewById(R.id.rvItemsGrid);
                rvItemsGrid.setLayoutManager(new MyRecyclerLayoutManager(getContext()));
                toolbar.measure(0, 0);
                // The toolbar height is rounded up to the next multiple of 10 px and 10 is added;
                // the result is the list decoration spacing. Example: a 56 px toolbar gives
                // ceil(5.6) × 10 + 10 = 70 px.
                int borderBottom = (int)(Math.ceil(toolbar.getMeasuredHeight() / 10.0) * 10.0) + 10;
                rvItemsGrid.addItemDecoration(new SpacesItemDecoration(borderBottom));
                rvItemsGrid.setItemAnimator(null);

                // A swipe on an ask-community or add-pair item fills the matching on-top card with
                // the item's search text and animates that card in the swipe's direction with
                // FakeItemSwipeAnimation, argument 1. Swipes on abbreviation items change nothing
                // here. The ask path also updates the card's ad warning from credits.
                rvItemsGrid.setOnItemSwipedListener(new OnItemSwipedListener() {
                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        Storage.getInstance().fakeItemSwipeDirection = direction;
                        String abbrevsListAskSearchContent = null;
                        String addOwnExplanationSearchContent = null;
                        int indexInAdapter = rvItemsGrid.getChildAdapterPosition(viewHolder.itemView);
                        synchronized (GlobalAbbrevsList.getInstance().ShownListGuard) {
                            if(GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(indexInAdapter) instanceof AskCommunityItem) {
                                abbrevsListAskSearchContent = ((AskCommunityItem) GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(indexInAdapter)).abbrevsListAskSearchContent;
                            }
                            if(GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(indexInAdapter) instanceof AddPairItem)
                                addOwnExplanationSearchContent = ((AddPairItem)GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(indexInAdapter)).addOwnExplanationSearchContent;
                        }
                        if(abbrevsListAskSearchContent != null) {
                            EditText abbrevET = (EditText) findViewById(R.id.askUsersIncludeLayoutOnTop).findViewById(R.id.aulEditText);
                            if(abbrevET != null) {
                                // Text already in the on-top field is kept when it starts with the
                                // search text, so a longer abbreviation typed there is not lost.
                                // Example: field "ECGX" with search "ECG" stays "ECGX", while
                                // field "ABC" is replaced by "ECG".
                                if (abbrevET.getText().toString().length() <= 0 || !abbrevET.getText().toString().startsWith(abbrevsListAskSearchContent))
                                    abbrevET.setText(abbrevsListAskSearchContent);
                            }
                            int creditsAvailable = 0;
                            synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                creditsAvailable = UnknownAbbrevsStorage.getInstance().creditsAvailable;
                            }
                            if(creditsAvailable <= 0 && !areAdsDisabled) {
                                findViewById(R.id.askUsersIncludeLayoutOnTop).findViewById(R.id.aulAdWarning).setVisibility(View.VISIBLE);
                            }
                            else { // if premium user or credit > 0
                                findViewById(R.id.askUsersIncludeLayoutOnTop).findViewById(R.id.aulAdWarning).setVisibility(View.GONE);
                            }

                            animation = new FakeItemSwipeAnimation(getContext());
                            animation.setSwipeDirection(direction);
                            animation.browserToAskUsers(1);
                        }
                        else if (addOwnExplanationSearchContent != null){
                            EditText abbrevET = (EditText) findViewById(R.id.addPairIncludeLayoutOnTop).findViewById(R.id.aoplAbbrevEditText);
                            EditText explanET = (EditText) findViewById(R.id.addPairIncludeLayoutOnTop).findViewById(R.id.aoplExplanEditText);
                            if(abbrevET != null && explanET != null) {
                                if (abbrevET.getText().toString().length() <= 0 || !abbrevET.getText().toString().startsWith(addOwnExplanationSearchContent)) {
                                    abbrevET.setText(addOwnExplanationSearchContent);
                                    explanET.setText("");
                                }
                            }

                            animation = new FakeItemSwipeAnimation(getContext());
                            animation.setSwipeDirection(direction);
                            animation.browserToAddPair(1);
                        }
                    }
                });

                // Returning true consumes touches while a loader runs (LAYOUT_LOCKED), so rows
                // cannot be tapped or swiped while the list is rebuilt.
                rvItemsGrid.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(Storage.getInstance().layoutState != LayoutState.LAYOUT_ACTIVE)
                            return true;
                        return false;
                    }
                });

                // A scroll state change leaves editing mode, hides the keyboard and, when a query
                // is present, logs it as found (ITEM_ID "0") or not found ("1") in the same way as
                // the arrow-back button.
                rvItemsGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        View view = getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        titleBarSearchET.setCursorVisible(false);
                        searchCursorVisible = false;
                        titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));
                        btnVoiceSearch.setVisibility(View.GONE);
                        btnArrowBack.setVisibility(View.GONE);
                        btnHamburger.setVisibility(View.VISIBLE);

                        if(titleBarSearchET.getText().toString().length() > 0) {
                            int listSize = 0;
                            synchronized (GlobalAbbrevsList.getInstance().ShownListGuard) {
                                listSize = GlobalAbbrevsList.getInstance().getAbbrevsList(1).size();
                            }
                            if(listSize > 0) {
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, titleBarSearchET.getText().toString());
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "0");
                                MedAbbrevsApplication.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                            }
                            else {
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, titleBarSearchET.getText().toString());
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
                                MedAbbrevsApplication.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                            }
                        }
                        if(titleBarSearchET.getText().toString().length() > 0) {
                            btnQueryRemove.setVisibility(View.VISIBLE);
                            btn_SearchMode.setVisibility(View.VISIBLE);
                        }
                        else {
                            btnQueryRemove.setVisibility(View.GONE);
                            btn_SearchMode.setVisibility(View.GONE);
                        }

                    }
                });

                // Any exception while loading the fonts is swallowed, which leaves typeface and
                // robotoMediumTypeface null; passing null to setTypeface selects the default
                // typeface.
                try {
                    typeface = Typeface.createFromAsset(getAssets(), "DroidSansModif.ttf");
                    robotoMediumTypeface  = Typeface.createFromAsset(getAssets(), "roboto_medium.ttf");
                } catch (Exception e) {
                }

                // Hidden key display. Pressing starts a ShowFirebaseKeyThread and ends any earlier
                // one silently. Releasing calls killWithTimeCheck, which shows the stored
                // "firebasekey" if the press lasted at least 7 s. ACTION_CANCEL stops the thread
                // without showing anything. Tapping the shown key hides it and restores the
                // button.
                firebaseKeyHiddenBtn = findViewById(R.id.firebaseKeyHiddenBtn);
                firebaseKeyHiddenBtn.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                if(showFirebaseKeyThread != null)
                                    showFirebaseKeyThread.killNoTimeCheck();
                                showFirebaseKeyThread = new ShowFirebaseKeyThread(getThisActivity());
                                showFirebaseKeyThread.start();
                                break;
                            case MotionEvent.ACTION_UP:
                                if(showFirebaseKeyThread != null)
                                    showFirebaseKeyThread.killWithTimeCheck();
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                if(showFirebaseKeyThread != null)
                                    showFirebaseKeyThread.killNoTimeCheck();
                                break;
                            default:
                        }
                        return true;
                    }
                });


                firebaseKeyHiddenTV = (TextView)findViewById(R.id.firebaseKeyHiddenTV);
                firebaseKeyHiddenTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        firebaseKeyHiddenTV.setVisibility(View.GONE);
                        firebaseKeyHiddenBtn.setVisibility(View.VISIBLE);
                    }
                });

                // The helper is obtained per upper-case language with the "options" preferences.
                // This activity registers as observer "BaseBrowserActivity", and onDestroy removes
                // it under the same name.
                firebaseDBHelper = FirebaseDBHelper.getInstance(getLanguageShortcut().toUpperCase(), getSharedPreferences("options", Context.MODE_PRIVATE), getApplicationContext());
                firebaseDBHelper.addObserver(getThisActivity(), "BaseBrowserActivity");

                // Connectivity receiver registered for the activity's whole life and unregistered
                // in onDestroy. This activity observes it under "BaseBrowserActivity", which is
                // how onInternetConnectionLost and onConnectedToInternet are reached.
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                internetConnectionLostReceiver = new InternetConnectionLostReceiver();
                internetConnectionLostReceiver.addObserver("BaseBrowserActivity", getThisActivity());
                registerReceiver(internetConnectionLostReceiver, filter);

                MobileAds.initialize(getApplicationContext(), getString(R.string.appID));

                // Keys combine "MedAbbrevs", the upper-case language and an optional store suffix
                // ("Sams" or "Am"). onPostResume reads the key matching this build's store.
                firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                String remConfSharedPrefsKey = "MedAbbrevs";
                remoteConfigDefaultValues = new HashMap<>();
                remoteConfigDefaultValues.put(remConfSharedPrefsKey + "EN", "");
                remoteConfigDefaultValues.put(remConfSharedPrefsKey + "ENSams", "");
                remoteConfigDefaultValues.put(remConfSharedPrefsKey + "ENAm", "");
                remoteConfigDefaultValues.put(remConfSharedPrefsKey + "DE", "");
                remoteConfigDefaultValues.put(remConfSharedPrefsKey + "DESams", "");
                remoteConfigDefaultValues.put(remConfSharedPrefsKey + "ES", "");
                remoteConfigDefaultValues.put(remConfSharedPrefsKey + "ESSams", "");
                remoteConfigDefaultValues.put(remConfSharedPrefsKey + "FR", "");
                remoteConfigDefaultValues.put(remConfSharedPrefsKey + "FRSams", "");
                remoteConfigDefaultValues.put(remConfSharedPrefsKey + "IT", "");
                remoteConfigDefaultValues.put(remConfSharedPrefsKey + "RU", "");
                remoteConfigDefaultValues.put(remConfSharedPrefsKey + "RUSams", "");
                remoteConfigDefaultValues.put(remConfSharedPrefsKey + "PL", "");
                remoteConfigDefaultValues.put("sss", "YOUR_SECRET_SEARCH_KEY");
                firebaseRemoteConfig.setDefaults(remoteConfigDefaultValues);

                // Nothing earlier in onCreate sets areAdsDisabled, so a new instance creates the
                // interstitial and rewarded objects here and requests the first ad of each; the
                // billing checks may disable ads afterwards.
                if(!areAdsDisabled) {
                    mInterstitialAd = new InterstitialAd(this);
                    mInterstitialAd.setAdUnitId(getString(R.string.adUnitIdInterstitial));
                    mRewardedAd = MobileAds.getRewardedVideoAdInstance(this);
                    // When an interstitial closes, the next one is requested and the deferred
                    // postInterstitialIntent set by OpenExternalUrlInAdBrowser is started, so the
                    // page opens after the ad.
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            requestNewInterstitial();
                            startActivityForResult(postInterstitialIntent, AD_WEB_VIEWER_REQUEST);
                        }

                        @Override
                        public void onAdLeftApplication() {
                            Log.d("Interstitial", "On Intestitial left application");
                        }
                    });
                    rewardedAdListener = new CustomRewardedAdListener(getThisActivity());
                    mRewardedAd.setRewardedVideoAdListener(rewardedAdListener);
                    requestNewInterstitial();
                    requestNewRewardedAd();
                }

                // The like status is cached in Storage for the process. The "like_btn_clicked"
                // preference value -1, 0 or 1 maps to unknown, unliked or liked.
                if(Storage.getInstance().FBLikeStatus == StorageEnum.FB_LIKE_STATUS_UNKNOWN) { // If it is unknown whether user is a fb liker or not, check it
                    int isFbLiker = isFBLiker();
                    switch (isFbLiker) {
                        case -1:
                            Storage.getInstance().FBLikeStatus = StorageEnum.FB_LIKE_STATUS_UNKNOWN;
                            break;
                        case 0:
                            Storage.getInstance().FBLikeStatus = StorageEnum.FB_LIKE_STATUS_UNLIKED;
                            break;
                        case 1:
                            Storage.getInstance().FBLikeStatus = StorageEnum.FB_LIKE_STATUS_LIKED;
                            break;
                        default: {
                        }
                    }
                }

                // The "secret_search" preference, set by the text watcher when the
                // remote-configured secret string is typed, marks the user in
                // UnknownAbbrevsStorage and sets the analytics user property; otherwise the
                // property is cleared with null.
                String userProperty="";
                SharedPreferences sp = getSharedPreferences("options", MODE_PRIVATE);
                if (sp.getBoolean("secret_search", false)) {
                    userProperty = "sss";
                    synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                        UnknownAbbrevsStorage.getInstance().isIpixUser = 1;
                    }
                }
                if (userProperty.length() > 0) {
                    MedAbbrevsApplication.mFirebaseAnalytics.setUserProperty("myProperty1", userProperty);
                }
                else {
                    MedAbbrevsApplication.mFirebaseAnalytics.setUserProperty("myProperty1", null);
                }

                Bundle bbundle = new Bundle();
                bbundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "_NotAnAbbrev_");
                bbundle.putString(FirebaseAnalytics.Param.ITEM_ID, "_NotAnID_");
                MedAbbrevsApplication.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bbundle);

                // Device size in dp is computed once per process, while deviceHeightDp is still
                // negative. onPostResume uses deviceWidthDp to size the ask layout in landscape.
                if(Storage.getInstance().deviceHeightDp < 0) {
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    Storage.getInstance().deviceHeightDp = dm.heightPixels / dm.density;
                    Storage.getInstance().deviceWidthDp = dm.widthPixels / dm.density;
                }

                // Receiver for FirebaseMessageReceiver.ACTION. FirebaseMessageHandleRunnable
                // broadcasts that action once a notification's data is complete, and the receiver
                // shows the products dialog while the activity is running. It is unregistered in
                // onDestroy.
                if(firebaseMessageReceiver == null)
                    firebaseMessageReceiver = new FirebaseMessageReceiver(getThisActivity());
                registerReceiver(firebaseMessageReceiver, new IntentFilter("eu.ixtetro.NativeMedAbbrev.FIREBASE_MESSAGE_RECEIVER"));

                // The billing broadcast listener queries inventory whenever BillingReceiver
                // reports a purchase update. billServ is built with the key from getPK.
                if (GOOGLE_IAB_ENABLED){
                    billBroadcastListener = new BillingReceiver.IabBroadcastListener() {
                        public void receivedBroadcast() {
                            Log.d("BrowserActiv", "Received broadcast notification. Querying inventory.");
                            try {
                                billServ.queryInventoryAsync(mGotInventoryListener);
                            } catch (BillingService.IabAsyncInProgressException e) {
                                Log.d("BrowserActiv", "Error querying inventory. Another async operation in progress.");
                            }
                        }
                    };

                    btnBuyPremium = (Button)findViewById(R.id.btnBuyPremium);

                    Log.d("BrowserActiv", "Creating IAB helper.");
                    billServ = new BillingService(this, getPK());

                    if(!billServ.isSetupDone() || billServ == null) {
                        // If setup fails or billServ was disposed, the buy button falls back to
                        // the generic label at 13 sp. On success a BillingReceiver is built, the
                        // ads-free price is fetched on a worker thread and shown on the button,
                        // and checkPremiumOptionInSharedPrefs hides ads from the saved flag or
                        // queries inventory.
                        billServ.startSetup(new BillingService.OnIabSetupFinishedListener() {
                            public void onIabSetupFinished(BillingResult result) {
                                Log.d("BrowserActiv", "Setup finished.");
                                if (!result.isSuccess()) {
                                    Log.d("BrowserActiv", "Problem setting up in-app billing: " + result);
                                    btnBuyPremium.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                                    btnBuyPremium.setText(getResources().getString(R.string.btnBuyPremiumLabel));
                                    btnBuyPremium.setTextSize(13);
                                    btnBuyPremium.invalidate();
                                    return;
                                }
                                else if (billServ == null) {
                                    btnBuyPremium.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                                    btnBuyPremium.setText(getResources().getString(R.string.btnBuyPremiumLabel));
                                    btnBuyPremium.setTextSize(13);
                                    btnBuyPremium.invalidate();
                                    return;
                                }
                                else {
                                    billReceive = new BillingReceiver(billBroadcastListener);
                                    new Thread( new Runnable() {
                                        public void run() {
                                            Bundle skuQueryBundle = new Bundle();
                                            ArrayList<String> oneSkuArray = new ArrayList<String>();
                                            oneSkuArray.add("eu.ixtetro.option.adfree");
                                            skuQueryBundle.putStringArrayList("ITEM_ID_LIST", oneSkuArray);
                                            Bundle skuDets = null;
                                            try {
                                                // getSkuDetails with API version 3 and type "inapp"
                                                // returns a Bundle whose DETAILS_LIST holds JSON
                                                // strings. The first one is parsed into SKUDetails
                                                // for its price. A RemoteException or
                                                // NullPointerException leaves skuDets null, and the
                                                // UI thread then shows the fallback label.
                                                skuDets = billServ.getMService().getSkuDetails(3, getPackageName(), "inapp", skuQueryBundle);
                                            } catch (RemoteException e) {
                                                e.printStackTrace();
                                            }
                                            catch (NullPointerException er){
                                                er.printStackTrace();
                                            }

                                            final Bundle skuDets_f = skuDets;
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    if (skuDets_f != null && skuDets_f.containsKey("DETAILS_LIST")) {
                                                        ArrayList<String> responseList = skuDets_f.getStringArrayList("DETAILS_LIST");
                                                        try {
                                                            SKUDetails skuDets = new SKUDetails("inapp", responseList.get(0));
                                                            btnBuyPremium.setText(skuDets.getPrice());
                                                        }
                                                        catch (Exception e){
                                                            e.printStackTrace();
                                                            btnBuyPremium.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                            btnBuyPremium.setText(getResources().getString(R.string.btnBuyPremiumLabel));
                                                            btnBuyPremium.setTextSize(13);
                                                            btnBuyPremium.invalidate();
                                                        }
                                                    } else {
                                                        btnBuyPremium.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                        btnBuyPremium.setText(getResources().getString(R.string.btnBuyPremiumLabel));
                                                        btnBuyPremium.setTextSize(13);
                                                        btnBuyPremium.invalidate();
                                                    }
                                                }
                                            });
                                        }
                                    }).start();

                                    areAdsDisabled = false;
                                    checkPremiumOptionInSharedPrefs();
                                }
                            }
                        });
                    }
                }

                // A saved appState means this creation continues an earlier session (recreation or
                // return). WikiDiscTemp is set to 100 so onPostResume does not show the disclaimer
                // again for this start.
                if(Storage.getInstance().appState != null) {
                    SharedPreferences.Editor eddtr = getSharedPreferences("options", MODE_PRIVATE).edit();
                    eddtr.putInt("WikiDiscTemp", 100);
                    eddtr.apply();
                }

                // Set after everything else in onCreate, so a leave that follows creation is
                // treated as an exit unless later code clears it.
                isAppLeaving = true;
                break;
        }
    }

    /**
     * Replays the state onPause saved. It reopens the drawer and editing mode, counts an app start
     * after a real exit, applies a voice query and shows the disclaimer once per counted start. It
     * also fetches remote config once per process, sizes the ask layout, flushes a pending
     * snackbar and starts the token, sync and snack services. A task 3 s later shows pending
     * dialogs and releases appReadyLatch.
     */
    @Override
        protected void onPostResume() {
        super.onPostResume();

        String orient = "none", rotat = "none";
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        // Rotation values 0 to 3 are ROTATION_0, 90, 180 and 270. 0 and 2 are treated as portrait
        // and 1 and 3 as landscape, with no default branch, so other values leave "none".
        switch (rotation) {
            case 0:
                rotat = "portrait";
                break;
            case 1:
                rotat = "landscape";
                break;
            case 2:
                rotat = "portrait";
                break;
            case 3:
                rotat = "landscape";
                break;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            orient = "portrait";
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            orient = "landscape";


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            if (isChangingConfigurations())
                Log.d("BrowserActiv", "Badam - Przywrocenie save instance state changing configuration. Orientation: " + orient + ". Rotation: " + rotat);
            else
                Log.d("BrowserActiv", "Badam - Przywrocenie save instance state. Orientation: " + orient + ". Rotation: " + rotat);
        }


        // Portrait configuration with a landscape rotation sets both exclude flags. Otherwise both
        // are cleared unless the pause flag alone is set, which keeps a value that onDestroy
        // chose.
        if (orient.equals("portrait") && rotat.equals("landscape")) {
            Storage.getInstance().excludeSoonestOnSave = true;
            Storage.getInstance().excludeSoonestOnPause = true;
        } else {
            if (!Storage.getInstance().excludeSoonestOnPause || Storage.getInstance().excludeSoonestOnSave) {
                Storage.getInstance().excludeSoonestOnSave = false;
                Storage.getInstance().excludeSoonestOnPause = false;
            }
        }


        // A saved appState is replayed and then discarded at the end of this block, so it applies
        // to this resume only.
        if (Storage.getInstance().appState != null) {
            if (Storage.getInstance().appState.getHamburgerState() == HamburgerState.OPEN) {
                browserDrawerLayout.openDrawer(Gravity.LEFT);
            }
            // Counting rule: no leaving parameter or EXIT counts one start, and NO_EXIT is reset
            // to null without counting. Nothing is counted while a voice result is pending.
            // Example: returning from the ad browser gives NO_EXIT, so no start is counted.
            if (queryFromVoiceSearch == null) {
                if (Storage.getInstance().appState.getLeavingParameter() != null) {
                    if (Storage.getInstance().appState.getLeavingParameter() == LeavingParameter.EXIT)
                        incrementAppStartCounter();
                    else
                        Storage.getInstance().appState.setLeavingParameter(null);
                } else {
                    incrementAppStartCounter();
                }
            }
            // Editing mode is restored with the cursor at the end of the text. The keyboard is
            // requested 200 ms later, and only if some view already has focus.
            if (Storage.getInstance().appState.getCursorVisibility() == CursorVisibility.VISIBLE && queryFromVoiceSearch == null) {
                titleBarSearchET.setCursorVisible(true);
                titleBarSearchET.setSelection(titleBarSearchET.getText().toString().length());
                titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorTransparent));
                searchCursorVisible = true;

                btnVoiceSearch.setVisibility(View.VISIBLE);
                btnHamburger.setVisibility(View.GONE);
                btnArrowBack.setVisibility(View.VISIBLE);

                View curr = getCurrentFocus();
                if (curr != null) {
                    titleBarSearchET.requestFocus();
                    titleBarSearchET.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager keyboard = (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            keyboard.showSoftInput(titleBarSearchET, 0);
                        }
                    }, 200);
                }
            } else {
                titleBarSearchET.setCursorVisible(false);
                searchCursorVisible = false;
                titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));

                btnVoiceSearch.setVisibility(View.GONE);
                btnHamburger.setVisibility(View.VISIBLE);
                btnArrowBack.setVisibility(View.GONE);
            }
            // Without a saved appState, the resume counts as a start unless a voice query is
            // pending.
            Storage.getInstance().appState.clear(); Storage.getInstance().appState = null;
        } else {if (queryFromVoiceSearch == null) incrementAppStartCounter();}
        // Setting the recognized text fires the text watcher, which restarts the search for the
        // spoken words. The field is left out of editing mode with the clear and mode buttons
        // shown.
        if (queryFromVoiceSearch != null) {
            String query = queryFromVoiceSearch.getString("query");
            queryFromVoiceSearch = null;
            titleBarSearchET.setText(query);
            titleBarSearchET.setSelection(query.length());
            titleBarSearchET.setCursorVisible(false);
            titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));
            searchCursorVisible = false;

            btnVoiceSearch.setVisibility(View.GONE);
            btnQueryRemove.setVisibility(View.VISIBLE); btn_SearchMode.setVisibility(View.VISIBLE);
        }

        // WikiDisc and WikiDiscTemp both at their default 50 shows the disclaimer and sets
        // WikiDiscTemp to 100, so it appears once per counted start. incrementAppStartCounter
        // resets WikiDiscTemp to 50.
        SharedPreferences prefs = getSharedPreferences("options", MODE_PRIVATE);
        int wikiMode = prefs.getInt("WikiDisc", 50), wikiModeTemp = prefs.getInt("WikiDiscTemp", 50);
        if (wikiMode == 50 && wikiModeTemp == 50) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("WikiDiscTemp", 100);
            ed.apply();
            showDisclaimerDialog();
        }

        facebookLikeButton = (LikeView) findViewById(R.id.facebookLikeButton);
        facebookLikeButton.setObjectIdAndType("https://social.example/SamplePage", LikeView.ObjectType.PAGE);
        facebookLikeButton.setLikeViewStyle(LikeView.Style.BUTTON);

        // fetch(30) accepts cached values up to 30 s old. On completion, successful or not,
        // wasRemoteConfigFetched is set so no further fetch runs in this process. The values read
        // afterwards are whatever is currently active, which can be the defaults.
        if (!Storage.getInstance().wasRemoteConfigFetched) {
            firebaseRemoteConfig.fetch(30 /*expiring cache time in seconds after which to fetch from Firebase server*/).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    Storage.getInstance().wasRemoteConfigFetched = true;

                    if (task.isSuccessful()) {
                        if (firebaseRemoteConfig.activateFetched()) {
                            Log.d("ZShare", "Fetch zostal aktywowany");
                        }
                    }

                    SharedPreferences preferences = getSharedPreferences("options", MODE_PRIVATE);
                    String fetchedSecretSearch = firebaseRemoteConfig.getString("sss");
                    String secretSearchFromSharedPrefs = preferences.getString("secret_search_content", "");

                    // The secret search string from remote config is stored under
                    // "secret_search_content", where the text watcher compares each edit with it.
                    if (!secretSearchFromSharedPrefs.equals(fetchedSecretSearch)) {
                        SharedPreferences.Editor etr = preferences.edit();
                        etr.putString("secret_search_content", fetchedSecretSearch);
                        etr.apply();
                    }

                    // The store name resource chooses the key suffix: none, "Am" or "Sams". A name
                    // that matches none of them leaves remoteJSONString unchanged.
                    String marketName = getResources().getString(R.string.market_name).toLowerCase();
                    if (marketName.contains("google play")) remoteJSONString = firebaseRemoteConfig.getString("MedAbbrevs" + getLanguageShortcut().toUpperCase());
                    else if (marketName.contains("amazon")) remoteJSONString = firebaseRemoteConfig.getString("MedAbbrevs" + getLanguageShortcut().toUpperCase() + "Am");
                    else if (marketName.contains("samsung apps")) remoteJSONString = firebaseRemoteConfig.getString("MedAbbrevs" + getLanguageShortcut().toUpperCase() + "Sams");

                    String JSONFromSharedPrefs = preferences.getString("rem_con_json", "");
                    // The what's-new task starts only when the fetched JSON differs from the copy
                    // saved under "rem_con_json" and no earlier task is still running.
                    if (!remoteJSONString.equals(JSONFromSharedPrefs)) {
                        boolean canRunAsyncTask = true;

                        if (remoteConfigJSONAsyncTask != null)
                            if (remoteConfigJSONAsyncTask.getStatus() == AsyncTask.Status.RUNNING)
                                canRunAsyncTask = false;

                        if (canRunAsyncTask) {
                            remoteConfigJSONAsyncTask = new RemoteConfigJSONAsyncTask(getApplicationContext(), remoteJSONString);
                            remoteConfigJSONAsyncTask.execute();
                        }
                    }
                }
            });
        }

        backgroundImScroll.setEnabled(false);

        // In landscape the ask layout takes the full width on devices narrower than 326 dp and 75%
        // of the width otherwise. Example: 1920 px wide on a 400 dp device gives 1440 px. In
        // portrait it wraps its content. The screen size class is cached in Storage on the first
        // landscape resume.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int heightPixels = displaymetrics.heightPixels;
            int width = displaymetrics.widthPixels;

            if (Storage.getInstance().screenSize == 0) {
                switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
                    case Configuration.SCREENLAYOUT_SIZE_SMALL:
                        Storage.getInstance().screenSize = Configuration.SCREENLAYOUT_SIZE_SMALL;
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                        Storage.getInstance().screenSize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_LARGE:
                        Storage.getInstance().screenSize = Configuration.SCREENLAYOUT_SIZE_LARGE;
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                        Storage.getInstance().screenSize = Configuration.SCREENLAYOUT_SIZE_XLARGE;
                        break;
                }
            }

            if (Storage.getInstance().deviceWidthDp < 326)
                askQuestionLayout.getLayoutParams().width = width;
            else askQuestionLayout.getLayoutParams().width = (int) (width * 0.75);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            askQuestionLayout.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }

        isAppLeaving = true;

        // abbrevAddedToDB leaves its result here when the activity was paused. It is shown now and
        // cleared so it appears once.
        if (Storage.getInstance().addNewAbbrevPendingSnackbars != null) {
            boolean value = Storage.getInstance().addNewAbbrevPendingSnackbars;
            abbrevAddedToDB(value);
            Storage.getInstance().addNewAbbrevPendingSnackbars = null;
        }

        // Service order key 1 selects the token-handling job of TokenService.InnerTokenService.
        Intent startHandlingService = new Intent(getApplicationContext(), TokenService.InnerTokenService.class);
        startHandlingService.putExtra("ServiceOrderKey", 1);
        startService(startHandlingService);

        // Runs 3 s after resume on the UI thread. It rebuilds an asking dialog from
        // askingDialogPack by mode (1 abbreviation, 2 abbreviation and answer, 3 plain), shows a
        // pending new-answer dialog, and shows the disclaimer and what's-new dialogs when flagged.
        // It then counts down appReadyLatch so a waiting notification thread can broadcast.
        findViewById(R.id.rvItemsGrid).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (UnknownAbbrevsStorage.getInstance().askingDialogPack != null) {
                    if (askingDialog == null || !askingDialog.isShowing()) {
                        String abbrev, answer;
                        int mode = UnknownAbbrevsStorage.getInstance().askingDialogPack.getDialogMode();

                        switch (mode) {
                            case 2:
                                answer = UnknownAbbrevsStorage.getInstance().askingDialogPack.getAnswer();
                                abbrev = UnknownAbbrevsStorage.getInstance().askingDialogPack.getAbbrev();
                                askingDialog = new AskingDialog(getContext(), abbrev, answer);
                                break;
                            case 1:
                                abbrev = UnknownAbbrevsStorage.getInstance().askingDialogPack.getAbbrev();
                                askingDialog = new AskingDialog(getContext(), abbrev);
                                break;
                            case 3:
                                askingDialog = new AskingDialog(getContext()); break;
                        }

                        if (!askingDialog.isShowing()) askingDialog.show();
                    }
                }

                // A new-answer popup queued by onNewAnswerPresent is shown here if answers are
                // still waiting and no asking dialog is on screen. The pending flag is cleared
                // when it is shown.
                if (UnknownAbbrevsStorage.getInstance().newAnswerPopupPending) {
                    if (UnknownAbbrevsStorage.getInstance().answerToNotify != null &&
                            UnknownAbbrevsStorage.getInstance().answerToNotify.size() > 0) {
                        if (askingDialog != null) {
                            if (!askingDialog.isShowing()) {
                                UnknownAbbrevsStorage.getInstance().newAnswerPopupPending = false;
                                askingDialog = new AskingDialog(getContext());
                                askingDialog.show();
                            }
                        } else {
                            UnknownAbbrevsStorage.getInstance().newAnswerPopupPending = false;
                            askingDialog = new AskingDialog(getContext());
                            askingDialog.show();
                        }
                    }
                }

                if (Storage.getInstance().disclaimerDialogPack) {
                    if (disclaimerDialog == null || !disclaimerDialog.isShowing()) {
                        disclaimerDialog = new DisclaimerDialog(getContext());
                        if (!disclaimerDialog.isShowing()) disclaimerDialog.show();
                    }
                }

                // Rebuilds the what's-new dialog from its Storage pack after recreation; a JSON
                // parse failure passes a null object to the dialog.
                if (Storage.getInstance().newAppVersionDialogPack != null) {
                    JSONObject wNew = null; String verNum = Storage.getInstance().newAppVersionDialogPack.getVersionNumber();
                    String remJSON = Storage.getInstance().newAppVersionDialogPack.getRemoteJSON();
                    try {
                            wNew = new JSONObject(Storage.getInstance().newAppVersionDialogPack.getNewContentJSON().toString());
                    } catch (JSONException e) {e.printStackTrace();}
                    List<String> list = new ArrayList<>();
                    for (String item : Storage.getInstance().newAppVersionDialogPack.getNewContent()) list.add(item);
                    newAppVersionDialog = new NewAppVersionDialog(getContext(), verNum, list, wNew, remJSON);
                    if (!newAppVersionDialog.isShowing()) newAppVersionDialog.show();
                }

                if (appReadyLatch != null)
                    appReadyLatch.countDown();
            }
        }, 3000);

        // zaplanuj odpalenie serwisu
        Date currentDeviceTime = Calendar.getInstance().getTime();
        // "recforusservstart" holds the last start time in milliseconds, and 0 when it is missing,
        // which makes the first check pass.
        SharedPreferences prefs_serv_launch = getSharedPreferences("options", Context.MODE_PRIVATE);
        long lastSyncTime = prefs_serv_launch.getLong("recforusservstart", 0);

        // The new-abbreviations service starts only when more than 2 hours (7,200,000 ms) have
        // passed. Example: 90 minutes since the last run logs the elapsed 5400 s instead of
        // starting it.
        if (currentDeviceTime.getTime() - lastSyncTime > 7200000) {
            Intent naffIntent = new Intent(getApplicationContext(), NewAbbrevsFromFbase.class);
            naffIntent.putExtra("DatabaseLanguage", getResources().getString(R.string.language).toUpperCase());
            Log.d("Problem8", "Zlecenie odpalenia serwisu pochodzace z BaseBrowserActivity");
            startService(naffIntent);
        } else Log.d("Problem8", "Nie odpalam serwisu poniewaz czas od ostatniej synchronizacji wynosi: " + (currentDeviceTime.getTime() - lastSyncTime) / 1000 + " sekund");

        // odpal SnackService
        Intent snackServiceIntent = new Intent(getApplicationContext(), SnackService.class);
        // Order key 2 makes SnackService deliver pending snackbars, which come back as "ShowSnack"
        // broadcasts.
        snackServiceIntent.putExtra("ServiceOrderKey", 2);
        startService(snackServiceIntent);
    }

    //endregion

    //region Interface implementation methods

    /**
     * Handles the broadcasts sent to this Activity, dispatching on the "MethodName" extra.
     *
     * @param receivedIntent The received broadcast
     */
    @Override
    public void onReceivedBroadcast(Intent receivedIntent)
    {
        // Dispatches on the "MethodName" extra. An intent without it, or with an unknown name, is
        // ignored.
        if (receivedIntent != null)
        {
            if (receivedIntent.hasExtra("MethodName"))
            {
                // "NoWikiUrl": the tapped item has no wiki address. A short snackbar replaces any
                // current one, the phone vibrates three 150 ms pulses 100 ms apart without
                // repeating, and an ITEM_ID "3" event is logged with the abbreviation.
                if (receivedIntent.getStringExtra("MethodName").equals("NoWikiUrl"))
                {
                    if (activitySnackbar != null)
                    {
                        if (activitySnackbar.isShown())
                        {
                            activitySnackbar.dismiss();
                        }
                        activitySnackbar = Snackbar.make(findViewById(R.id.browserDrawerLayout), getString(R.string.noWikiURLAttached), Snackbar.LENGTH_SHORT);
                        activitySnackbar.show();
                    }
                    else
                    {
                        activitySnackbar = Snackbar.make(findViewById(R.id.browserDrawerLayout), getString(R.string.noWikiURLAttached), Snackbar.LENGTH_SHORT);
                        activitySnackbar.show();
                    }

                    long[] pattern = {0, 150, 100, 150, 100, 150};
                    Vibrator vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(pattern, -1);

                    //ANALYTICS
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, receivedIntent.getStringExtra("Abbrev"));
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "3");
                    //Log a Content View Event
                    MedAbbrevsApplication.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
                else if (receivedIntent.getStringExtra("MethodName").equals("DrillDown"))
                {
                    //ANALYTICS
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, receivedIntent.getStringExtra("Abbrev"));
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "2");
                    //Log a Content View Event
                    MedAbbrevsApplication.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                    // "DrillDown" logs an ITEM_ID "2" event, then opens the wiki page of the list
                    // item at "Position" (default 0) with the "URL" extra.
                    DrillDown(receivedIntent.getIntExtra("Position", 0), receivedIntent.getStringExtra("URL"));
                }
                else if (receivedIntent.getStringExtra("MethodName").equals("NewAnsPres"))
                {
                    // "NewAnsPres" runs the same path as a Firebase callback reporting new
                    // answers.
                    onNewAnswerPresent();
                }
                else if (receivedIntent.getStringExtra("MethodName").equals("OpApPa"))
                {
                    //BroadReceiver for OpenAppPage method
                    int itemtoLoad = receivedIntent.getIntExtra("FirstParam", 0);
                    boolean shouldItemBeCached = receivedIntent.getBooleanExtra("SecondParam", false);
                    OpenAppPage(itemtoLoad);
                }
                else if (receivedIntent.getStringExtra("MethodName").equals("OnOwnPairLocalAdded"))
                {
                    // "OnOwnPairLocalAdded" reports whether a locally added pair was saved.
                    boolean wasAdSuccessful = receivedIntent.getBooleanExtra("FirstParam", false);
                    onOwnPairLocalAdded(wasAdSuccessful);
                }
                else if (receivedIntent.getStringExtra("MethodName").equals("DrawerOpened"))
                {
                    //Hides the search mode, query remove and voice search buttons
                    btn_SearchMode.setVisibility(View.GONE);
                    // "DrawerOpened" hides the field's buttons and the keyboard and leaves editing
                    // mode, matching the hamburger button's own hiding.
                    btnQueryRemove.setVisibility(View.GONE);
                    btnVoiceSearch.setVisibility(View.GONE);

                    //Hide the Keyboard
                    View view = this.getCurrentFocus();
                    if (view != null)
                    {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    //Disabling the Cursor for the search query field in Toolbar
                    titleBarSearchET.setCursorVisible(false);
                    searchCursorVisible = false;
                    titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));
                }
                else if (receivedIntent.getStringExtra("MethodName").equals("DrawerClosed"))
                {
                    //Show the Query field again and the buttons when it holds text
                    titleBarSearchET.setVisibility(View.VISIBLE);
                    // "DrawerClosed" shows the field again, with the clear and mode buttons when
                    // it holds text.
                    if (titleBarSearchET.getText().toString().length() > 0)
                    {
                        btnQueryRemove.setVisibility(View.VISIBLE);
                        btn_SearchMode.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        btnQueryRemove.setVisibility(View.GONE);
                        btn_SearchMode.setVisibility(View.GONE);
                        btnVoiceSearch.setVisibility(View.GONE);
                    }
                }
                else if (receivedIntent.getStringExtra("MethodName").equals("NewVersionDlg"))
                {
                    // "NewVersionDlg" is sent by RemoteConfigJSONAsyncTask. The dialog is shown
                    // only when the version, the notes and parseable JSON all arrived, and
                    // wasNewVersionPopupShown stops the task from requesting it again in this
                    // process.
                    String newVerNum;
                    List<String> notesList;
                    JSONObject notesJSONObj = null;

                    //Extract the parameters
                    newVerNum = receivedIntent.getStringExtra("VersionNumber");
                    String[] strNotesTemp = receivedIntent.getStringArrayExtra("WhatsNewArray");
                    notesList = Arrays.asList(strNotesTemp);

                    try
                    {
                        notesJSONObj = new JSONObject(receivedIntent.getStringExtra("WhatsNewJSON"));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    if (newVerNum != null && notesList != null && notesJSONObj != null)
                    {
                        //Show the New Version Dialog
                        Storage.getInstance().wasNewVersionPopupShown=true;
                        newAppVersionDialog = new NewAppVersionDialog(getContext(), newVerNum, notesList, notesJSONObj, remoteJSONString);
                        newAppVersionDialog.show();
                    }
                }
                else if (receivedIntent.getStringExtra("MethodName").equals("ShowSnack")) //CustomSnackbar
                {
                    // "ShowSnack" carries a CustomSnackbar parcel from SnackService. It is shown
                    // for the parcel's duration, and once visible SnackService is started with
                    // order key 3 and the same parcel.
                    CustomSnackbar cs;
                    cs = receivedIntent.getParcelableExtra("CustomSnackbar");
                    Snackbar snack = Snackbar.make(browserDrawerLayout, cs.getMessage(), Snackbar.LENGTH_LONG);
                    snack.setDuration(cs.getDuration());
                    final Intent backIntent = new Intent(getApplicationContext(), SnackService.class);
                    backIntent.putExtra("ServiceOrderKey", 3);
                    backIntent.putExtra("CustSnackEx", cs);
                    snack.addCallback(new Snackbar.Callback()
                    {
                        @Override
                        public void onShown(Snackbar snackbar)
                        {
                            startService(backIntent);
                        }
                    });
                    snack.show();
                }
            }
        }
    }

    /**
     * Records orientation, rotation and whether a configuration change is under way in
     * lastOnSaveInstanceParams for onDestroy, and puts the search state into the bundle. After a
     * wiki redirection the bundle gets the neutral state instead and the flag is cleared.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {

        //DETECT CONFIGURATION CHANGES
        boolean hasOrientationChanged = false;

        //Report on Screen ROTATION
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        String rotat = "none";
        String orient = "none";
        int rotation = display.getRotation();

        switch (rotation)
        {

            case Surface.ROTATION_0:
                rotat = "portrait";
                break;
            case Surface.ROTATION_90:
                rotat = "landscape";
                break;
            case Surface.ROTATION_180:
                rotat = "portrait";
                break;
            case Surface.ROTATION_270:
                rotat = "landscape";
                break;
            default:
                rotat = "none";
        }

        //Report on Screen ORIENTATION
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            orient = "portrait";
        }
        else
        {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                orient = "landscape";
            }
        }

        //Check if the configuration is changing during OnSaveInstance(). Api11+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            if (this.isChangingConfigurations())
            {
                isAppLeaving = false;
                hasOrientationChanged = true;
            }
            else
            {
                hasOrientationChanged = false;
            }
        }

        Storage.getInstance().lastOnSaveInstanceParams[0] = orient;
        Storage.getInstance().lastOnSaveInstanceParams[1] = rotat;
        Storage.getInstance().lastOnSaveInstanceParams[2] = (hasOrientationChanged) ? "Change" : "noChange";

        // Whichever of onPause and this method runs first clears redirectionToWiki, so only that
        // one saves the neutral state.
        if (redirectionToWiki)
        {
            redirectionToWiki = false;
            outState.putBoolean("search_cursor_visibility", false);
            outState.putString("search_content", "");
            outState.putBoolean("hamburger_state", false);
            outState.putBoolean("app_leaving", false);
        }
        else
        {
            outState.putBoolean("search_cursor_visibility", searchCursorVisible);
            outState.putString("search_content", currentSearchQuery);
            outState.putBoolean("hamburger_state", browserDrawerLayout.isDrawerOpen(Gravity.LEFT));
            outState.putBoolean("app_leaving", isAppLeaving);
        }

        if (Storage.getInstance().excludeSoonestOnSave)
        {
            Storage.getInstance().excludeSoonestOnSave = false;
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Shows/hides the 'Ask' button depending on the string in the search field.
     *
     * @param shouldItShow Can the 'Ask' button be shown.
     */

    public int showAskOffer(boolean shouldItShow)
    {
        // Returns the visibility the caller gives noResultsTextView2: GONE when the ask offer is
        // hidden, VISIBLE when it is shown. Every branch below assigns it, so the initial 0 is
        // replaced.
        int uaaVisibilityOnPost = 0;

        if (!shouldItShow)
        {
            btnAsk.setVisibility(View.GONE);
            btnAsk.setEnabled(true);
            btnAddOwnExplanation.setVisibility(View.GONE);
            btnAddOwnExplanation.setEnabled(true);
            uaaVisibilityOnPost = View.GONE; //to notify Main about the actual visibility state on canceling popups in onPost()
            viewPager.disableSwipe();
        }
        else
        {
            String searchString = titleBarSearchET.getText().toString();

            // ContentUtils.isAbbrevFormAcceptable decides whether the query looks like an
            // abbreviation. If it does not, both buttons are hidden and swiping is disabled.
            if (ContentUtils.isAbbrevFormAcceptable(searchString))
            {
                boolean disableControls = false;
                boolean disableBtnAsk = false;

                SharedPreferences prefSettings = getSharedPreferences("options", MODE_PRIVATE);
                // "unknown_abbrevs_avail" of -1 or 0 hides btnAsk and removes the ask-users card
                // from the pager; other values leave btnAsk eligible.
                int ABBREVSstatus = prefSettings.getInt("unknown_abbrevs_avail", -1);
                if (ABBREVSstatus == -1)
                {
                    disableBtnAsk = true;
                }
                else if (ABBREVSstatus == 0)
                {
                    disableBtnAsk = true;
                }

                // Controls stay disabled when offline, or while the service status, the credits or
                // the active-question state is still unknown (-1).
                if (Storage.getInstance().internetConnectionStatus != StorageEnum.CONNECTED_TO_INTERNET)
                {
                    disableControls = true;
                }
                else
                {
                    if (ABBREVSstatus == -1)
                    {
                        disableControls = true;
                    }
                    else if (UnknownAbbrevsStorage.getInstance().creditsAvailable == -1)
                    {
                        disableControls = true;
                    }
                    else if (UnknownAbbrevsStorage.getInstance().hasActiveQuestion == -1)
                    {
                        disableControls = true;
                    }
                }

                if (!disableControls)
                {
                    btnAddOwnExplanation.setEnabled(true);
                    btnAddOwnExplanation.setVisibility(View.VISIBLE);
                    uaaVisibilityOnPost = View.VISIBLE; //to notify Main about the actual visibility state on canceling popups in onPost()

                    if (disableBtnAsk)
                    {
                        btnAsk.setVisibility(View.GONE);
                        btnAsk.setEnabled(true);
                        viewPager.enableSwipe();
                        pagerAdapter.setAskUsersStatus(ScreenSlidePagerAdapter.CardStatus.DISABLED);
                    }
                    else
                    {
                        String askingDialogInfoString = getResources().getString(R.string.askingCreditsInfo);
                        int firstIndex = askingDialogInfoString.indexOf("[-value-]");
                        int endIndex = firstIndex + String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable).length();


                        askingDialogInfoString = askingDialogInfoString.replace("[-value-]", String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable));
                        SpannableString ss1 = new SpannableString(askingDialogInfoString);
                        StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);

                        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.1f);
                        ss1.setSpan(boldStyle, firstIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        ss1.setSpan(sizeSpan, firstIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                        if (UnknownAbbrevsStorage.getInstance().hasActiveQuestion == 1)
                        {
                            askingDialogInfoString = getResources().getString(R.string.askingUserAskedNotify);
                            firstIndex = askingDialogInfoString.indexOf("[-value-]");
                            endIndex = firstIndex + UnknownAbbrevsStorage.getInstance().myOwnAbbrev.length();
                            askingDialogInfoString = askingDialogInfoString.replace("[-value-]", UnknownAbbrevsStorage.getInstance().myOwnAbbrev);
                            SpannableString ss2 = new SpannableString(askingDialogInfoString);
                            ss2.setSpan(boldStyle, firstIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            ss2.setSpan(sizeSpan, firstIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }

                        // With the service reachable and everything known, btnAsk is shown and
                        // enabled for credits of 0 or more, and swiping is enabled again.
                        if (UnknownAbbrevsStorage.getInstance().creditsAvailable == 0)
                        {
                            btnAsk.setVisibility(View.VISIBLE);
                            btnAsk.setEnabled(true);
                        }
                        else if (UnknownAbbrevsStorage.getInstance().creditsAvailable > 0)
                        {
                            btnAsk.setVisibility(View.VISIBLE);
                            btnAsk.setEnabled(true);
                        }
                        //Enable swipe in case it was disabled before
                        viewPager.enableSwipe();
                    }
                }// no internet or service state unknown

                else
                {
                    // Offline or state unknown: both buttons are shown, with btnAsk disabled until
                    // onConnectedToInternet enables it. A service reported off still hides btnAsk
                    // and the ask-users card.
                    btnAsk.setEnabled(false);
                    btnAddOwnExplanation.setEnabled(true);
                    btnAsk.setVisibility(View.VISIBLE);
                    btnAddOwnExplanation.setVisibility(View.VISIBLE);

                    if (disableBtnAsk)
                    {
                        btnAsk.setVisibility(View.GONE);
                        btnAsk.setEnabled(true);
                        viewPager.enableSwipe();
                        pagerAdapter.setAskUsersStatus(ScreenSlidePagerAdapter.CardStatus.DISABLED);
                    }
                    uaaVisibilityOnPost = View.VISIBLE; //to notify Main about the actual visibility state on canceling popups in onPost()
                }


            } // not qualified as abbreviation
            else
            {
                // Text that does not qualify as an abbreviation hides both buttons and disables
                // swiping to the side cards.
                btnAsk.setVisibility(View.GONE);
                btnAsk.setEnabled(true);
                btnAddOwnExplanation.setVisibility(View.GONE);
                btnAddOwnExplanation.setEnabled(true);
                uaaVisibilityOnPost = View.GONE; //to notify Main about the actual visibility state on canceling popups in onPost()
                viewPager.disableSwipe(); //in case
            }
        } //if shouldItShow true

        return uaaVisibilityOnPost;
    }

    /**
     * Shows the asking dialog if there is a new answer to notify about, an abbreviation to ask for or an answer to ask for.
     */
    public void showPopup(int caller)
    {
        // Shows one popup until UnknownAbbrevsStorage is cleared: the branch that shows a dialog
        // sets wasAskingPopupShown. Priority is new answers first, then an abbreviation to ask
        // about, then an answer to vote on. Caller 2 (return from the wiki viewer) shows nothing
        // if an interstitial came before the wiki page.
        boolean newAnswerNotifying = false;
        boolean unknownAbbrevAsking = false;
        boolean shouldShowPopups = true;

        if (!UnknownAbbrevsStorage.getInstance().wasAskingPopupShown)
        {
            //Caller 2 shows no popup while the wiki follows an interstitial
            if (caller == 2)
            {
                synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard)
                {
                    if (UnknownAbbrevsStorage.getInstance().wikiAfterInterstitial)
                    {
                        shouldShowPopups = false;
                    }
                    else
                    {
                        shouldShowPopups = true;
                    }
                }
            }

            if (shouldShowPopups)
            {
                boolean performShow = false;
                boolean isLoading;

                //New answer to notify about
                synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                {
                    // Locks are taken answerToNotifyGuard, then loadingGuard. Code that takes both
                    // needs the same order to avoid deadlock.
                    synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard)
                    {
                        isLoading = UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck;
                    }
                    if (!isLoading && UnknownAbbrevsStorage.getInstance().answerToNotify != null
                            && UnknownAbbrevsStorage.getInstance().answerToNotify.size() > 0)
                    {
                        newAnswerNotifying = true;
                        UnknownAbbrevsStorage.getInstance().wasAskingPopupShown = true;
                        askingDialog = new AskingDialog(getContext());
                        performShow = true;
                    }
                }
                // show() runs after the lock is released, so the dialog's own work does not happen
                // under answerToNotifyGuard.
                if (performShow)
                {
                    askingDialog.show();
                }

                synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard)
                {
                    isLoading = UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk;
                }

                // The abbreviation and answer prompts are skipped while their data is still
                // loading or when a new-answer dialog was just shown.
                if (!isLoading && !newAnswerNotifying)
                {
                    //Abbreviation to ask the user about
                    performShow = false;
                    synchronized (UnknownAbbrevsStorage.getInstance().abbrevToAskForGuard)
                    {
                        if (!UnknownAbbrevsStorage.getInstance().abbrevToAskFor.isEmpty())
                        {
                            unknownAbbrevAsking = true;
                            UnknownAbbrevsStorage.getInstance().wasAskingPopupShown = true;
                            askingDialog = new AskingDialog(getContext(), UnknownAbbrevsStorage.getInstance().abbrevToAskFor);
                            performShow = true;
                        }
                    }
                    if (performShow)
                    {
                        askingDialog.show();
                    }

                    //Answer to ask the user about
                    if (UnknownAbbrevsStorage.getInstance().answerToAskFor != null && !unknownAbbrevAsking)
                    {
                        performShow = false;
                        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                        {
                            if (UnknownAbbrevsStorage.getInstance().answerToAskFor.size() > 0)
                            {
                                UnknownAbbrevsStorage.getInstance().wasAskingPopupShown = true;
                                String answer = UnknownAbbrevsStorage.getInstance().answerToAskFor.get("AnswerContent");
                                askingDialog = new AskingDialog(getContext(), UnknownAbbrevsStorage.getInstance().answerToAskFor.get("AbbrevName"), answer);
                                performShow = true;
                            }
                        }
                        if (performShow)
                        {
                            askingDialog.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts loading the data for the unknown abbreviation asking if the service is enabled and nothing is loaded yet
     */

    public void prepareDataForUnknownAbbrevAsk()
    {
        // Loading starts only when service availability is 1, nothing is loading, and no
        // abbreviation or answer is already waiting. currentlyLoadingForUnknownAbbrevAsk is set
        // under loadingGuard before the call, so a second caller cannot start a duplicate load.
        boolean wasAutomaticallyShownBefore = false;
        boolean shouldStartLoading = false;
        boolean isEnabled = false;

        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard)
        {
            if (UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability == 1)
            {
                isEnabled = true;
            }
        }

        if (isEnabled)
        {
            synchronized (UnknownAbbrevsStorage.getInstance().abbrevToAskForGuard)
            {
                if (UnknownAbbrevsStorage.getInstance().abbrevToAskFor != null)
                {
                    if (!UnknownAbbrevsStorage.getInstance().abbrevToAskFor.isEmpty())
                    {
                        wasAutomaticallyShownBefore = true;
                    }
                }
            }
            synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
            {
                if (UnknownAbbrevsStorage.getInstance().answerToAskFor != null)
                {
                    if (UnknownAbbrevsStorage.getInstance().answerToAskFor.size() > 0)
                    {
                        wasAutomaticallyShownBefore = true;
                    }
                }
            }

            synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard)
            {
                if (!UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk)
                {
                    if (!wasAutomaticallyShownBefore)
                    {
                        UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk = true;
                        shouldStartLoading = true;
                    }
                }
            }

            if (shouldStartLoading)
            {
                if (firebaseDBHelper != null)
                {
                    firebaseDBHelper.loadDataForUnknownAbbrevAsk();
                }
            }
        }
    }

    /**
     * Starts the check for new answers if the service is enabled, no check is loading and the asking popup was not shown yet
     */
    public void prepareDataForNewAnswerCheck()
    {
        // Starts the new-answer check only when the service is available, no check is loading and
        // no asking popup has been shown yet. The loading flag is claimed under loadingGuard
        // before the call.
        boolean shouldStartLoading = false;
        boolean isEnabled = false;

        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard)
        {
            if (UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability == 1)
            {
                isEnabled = true;
            }
        }

        if (isEnabled)
        {
            synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard)
            {
                if (!UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck)
                {
                    if (!UnknownAbbrevsStorage.getInstance().wasAskingPopupShown)
                    {
                        UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = true;
                        shouldStartLoading = true;
                    }
                }
            }

            if (shouldStartLoading)
            {
                firebaseDBHelper.loadDataForNewAnswerCheck(false, null);
            }
        }
    }

    /**
     * Checks Shared Preferences if Premium is ON and removes the advertisements
     */
    public void checkPremiumOptionInSharedPrefs()
    {
        // "Module" defaults to 256, and 128 is written by both purchase paths. Any other value
        // queries inventory, whose listener hides ads if Google Play reports the purchase.
        if (GOOGLE_IAB_ENABLED)
        {
            SharedPreferences prefSettings = getSharedPreferences("options", MODE_PRIVATE);
            int modules = prefSettings.getInt("Module", 256);

            if (modules == 128)
            {
                areAdsDisabled = true;
                findViewById(R.id.frameAd).setVisibility(View.GONE);
                if (purchaseLabel == null)
                {
                    purchaseLabel = (TextView) findViewById(R.id.purchaseLabel);
                }
                if (btnBuyPremium == null)
                {
                    btnBuyPremium = (Button) findViewById(R.id.btnBuyPremium);
                }
                purchaseLabel.setVisibility(View.GONE);
                btnBuyPremium.setVisibility(View.GONE);

                if (rlBtnBuyPremium == null)
                {
                    rlBtnBuyPremium = (RelativeLayout) findViewById(R.id.rlBtnBuyPremium);
                }

                if (rlPurchaseLabel == null)
                {
                    rlPurchaseLabel = (RelativeLayout) findViewById(R.id.rlPurchaseLabel);
                }

                rlBtnBuyPremium.setVisibility(View.GONE);
                rlPurchaseLabel.setVisibility(View.GONE);
                Storage.getInstance().isAdHidden = true;
                adWrapper.layout.setVisibility(View.GONE);
                addPairAdWrapper.layout.setVisibility(View.GONE);
                askUsersAdWrapper.layout.setVisibility(View.GONE);
            }
            else
            {
                //Query the whole Inventory
                try
                {
                    billServ.queryInventoryAsync(mGotInventoryListener);
                }
                catch (BillingService.IabAsyncInProgressException e)
                {
                    Log.d("BrowserActiv", "Error querying inventory. Another async operation in progress.");
                }
            }
        }

    }

    //endregion

    public void adjustHamburgerHeight(){
        // Below 490 dp of layout height the drawer scroll view wraps its content. Otherwise it is
        // fixed at 506 dp converted with screenDensity / 160. Example: screenDensity 320 gives
        // 1012 px.
        LinearLayout.LayoutParams hambParams = (LinearLayout.LayoutParams)findViewById(R.id.hamburgerScrollView).getLayoutParams();
        if (layoutHeightDp < 490){
            hambParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

            findViewById(R.id.hamburgerScrollView).setLayoutParams(hambParams);
        } else {
            hambParams.height = (int)(506 * screenDensity / 160f);

            findViewById(R.id.hamburgerScrollView).setLayoutParams(hambParams);
        }
    }

    /**
     * Records orientation data and sets excludeSoonestOnPause for one pattern only. That pattern
     * is pause and save both landscape/landscape/noChange, followed by destroy as
     * portrait/portrait/Change; any other combination clears it. It then releases the receivers,
     * billing, the Firebase observer, the worker threads and the alert dialog.
     */
    @Override
    public void onDestroy(){
        String orient = "none";
        String rotat = "";
        String change = "noChange";

        Display display = ((WindowManager)this.getSystemService(this.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        switch(rotation){
            case Surface.ROTATION_0 :
                rotat = "portrait"; break;
            case Surface.ROTATION_180:
                rotat = "portrait"; break;
            case Surface.ROTATION_270:
                rotat = "landscape"; break;
            case Surface.ROTATION_90:
                rotat = "landscape"; break;
            default:
                rotat = "none";
        }

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            orient = "portrait";
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            orient = "landscape";
        }
        if (Build.VERSION.SDK_INT >= 11){
            if (this.isChangingConfigurations()){
                change = "Change";
                Log.d("BrowserActiv", "Badam - Odpalono metode onDestroy() changing configuration. Orientation: " + orient + ". Rotation: " + rotat);
            } else {
                change = "noChange";
                Log.d("BrowserActiv", "Badam - Odpalono metode onDestroy(). Orientation: " + orient + ". Rotation: " + rotat);
            }
        }

        Storage.getInstance().lastOnDestroyParams[0] = orient;
        Storage.getInstance().lastOnDestroyParams[1] = rotat;
        Storage.getInstance().lastOnDestroyParams[2] = change;

        if (change.equals("Change") && orient.equals("portrait") && rotat.equals("portrait")) {
            if (Storage.getInstance().lastOnPauseParams[2].equals("noChange") && Storage.getInstance().lastOnSaveInstanceParams[2].equals("noChange")) {
                if (Storage.getInstance().lastOnPauseParams[0].equals("landscape") && Storage.getInstance().lastOnPauseParams[1].equals("landscape")){
                    if(Storage.getInstance().lastOnSaveInstanceParams[0].equals("landscape") && Storage.getInstance().lastOnSaveInstanceParams[1].equals("landscape")) {
                        Storage.getInstance().excludeSoonestOnPause = true;
                    } else {
                        Storage.getInstance().excludeSoonestOnPause = false;
                    }
                } else {
                    Storage.getInstance().excludeSoonestOnPause = false;
                }
            } else {
                Storage.getInstance().excludeSoonestOnPause = false;
            }
        } else {
            Storage.getInstance().excludeSoonestOnPause = false;
        }

        if (rvItemsGrid != null){
            rvItemsGrid.clearOnItemSwipedListener();
        }

        if (firebaseMessageReceiver != null) {
            // The Firebase message receiver was registered in onCreate, so it is unregistered here
            // and not in onPause.
            unregisterReceiver(firebaseMessageReceiver);
        }

        if (billServ != null){
            // After disposeWhenFinished, billServ is set to null. The billing callbacks check for
            // null and return, so late results are ignored.
            billServ.disposeWhenFinished();
            billServ = null;
        }

        if (internetConnectionLostReceiver != null) {
            unregisterReceiver(internetConnectionLostReceiver);
            internetConnectionLostReceiver = null;
        }

        firebaseDBHelper.removeObserver("BaseBrowserActivity");

        if(showStartsCounterThread != null){
            showStartsCounterThread.isThreadRunning = false;
        }
        if (showFirebaseKeyThread != null){
            showFirebaseKeyThread.isThreadRunning = false;
        }
        if (dlg != null){
            dlg.dismiss();
        }
        super.onDestroy();
    }

    /**
     * With setup done, the purchase flow starts at once. Otherwise setup runs first: failure shows
     * a snackbar, and success sets buyPremiumButtonClicked and queries inventory, whose listener
     * then launches the flow.
     */
    public void initiatePremiumPurchaseProcess(){

        Log.d("BrowserActiv","Inicjalizacja mikroplatnosci");
        if (billServ.isSetupDone() && billServ!=null){
            String safetyPayload = "";
            try {
                billServ.launchPurchaseFlow(getThisActivity(), "eu.ixtetro.option.adfree", 45454,
                        purchaseFinishedListener, safetyPayload);
            } catch (BillingService.IabAsyncInProgressException e) {
                Log.d("BrowserActiv","Error launching purchase flow. Another async operation in progress.");
            }
        } else {
            billServ.startSetup(new BillingService.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(BillingResult result) {
                    Log.d("BrowserActiv","Setup finished.");

                    if (!result.isSuccess()){
                        // Oh no, there was a problem.
                        Log.d("BrowserActiv","Problem setting up in-app billing: " + result);
                        Snackbar snack = Snackbar.make(browserDrawerLayout,getResources().getString(R.string.cannotConnectToGooglePlay), Snackbar.LENGTH_SHORT);
                        snack.show();
                        return;
                    }

                    if (result.isSuccess() && billServ!=null){
                        billReceive = new BillingReceiver(billBroadcastListener);
                        buyPremiumButtonClicked = true;
                        Log.d("BrowserActiv","Setup successful. Querying inventory.");
                        try {
                            billServ.queryInventoryAsync(mGotInventoryListener);
                            Log.d("BrowserActiv","mGotInventoryListener z setupu");
                        } catch (BillingService.IabAsyncInProgressException e) {
                            Log.d("BrowserActiv","Error querying inventory. Another async operation in progress.");
                        }
                    }
                }
            });
        }
    }

    /**
     * Removes any fragment tagged "products_dialog_fragment" before showing a new ProductsDlg with
     * the notification bundle as arguments, so one copy is on screen.
     */
    private void showProductsDialog(Bundle bundle){

        FragmentManager manager = getSupportFragmentManager();
        Fragment frag = manager.findFragmentByTag("products_dialog_fragment");
        if (frag != null) {
            manager.beginTransaction().remove(frag).commit();
        }
        ProductsDlg productsDlg = new ProductsDlg();
        productsDlg.setArguments(bundle);
        productsDlg.show(manager, "products_dialog_fragment");

    }

    /**
     * Creates and shows a new disclaimer dialog unless the current one is showing.
     */
    public void showDisclaimerDialog(){
        boolean isShowing = true;
        if (disclaimerDialog != null && disclaimerDialog.isShowing()) {
            isShowing = false;
        }

        if (isShowing) {
            disclaimerDialog = new DisclaimerDialog(getContext());
            disclaimerDialog.show();
        }
    }

    /**
     * Back unwinds one layer per press: a running card animation, an on-top card (animated out
     * with argument 0), the drawer, editing mode, then the query text. With nothing left on the
     * browser page it clears the Firebase helper and both storages and finishes. On a side card it
     * returns to the browser page.
     */
    @Override
    public void onBackPressed(){
        if (animation != null && animation.isAnimationRunning()){
            animation.onBackButtonPressed();
        } else if (askUsersViewOnTop.getVisibility() == View.VISIBLE && browserPageView.getVisibility() != View.VISIBLE){
            animation = new FakeItemSwipeAnimation(getContext());
            animation.browserToAskUsers(0);
        } else if (addPairViewOnTop.getVisibility() == View.VISIBLE && browserPageView.getVisibility() != View.VISIBLE){
            animation = new FakeItemSwipeAnimation(getContext());
            animation.browserToAddPair(0);
        } else if (viewPager.getCurrentItem() == 1){
            if(browserDrawerLayout.isDrawerOpen(Gravity.LEFT)){
                browserDrawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                if(searchCursorVisible){
                    searchCursorVisible = false;
                    titleBarSearchET.setCursorVisible(false);
                    titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));
                    btnVoiceSearch.setVisibility(View.GONE);
                    btnArrowBack.setVisibility(View.GONE);
                    btnHamburger.setVisibility(View.VISIBLE);
                    if (titleBarSearchET.getText().toString().length() > 0){
                        btnQueryRemove.setVisibility(View.VISIBLE);
                        btn_SearchMode.setVisibility(View.VISIBLE);
                    } else {
                        btnQueryRemove.setVisibility(View.GONE);
                        btn_SearchMode.setVisibility(View.GONE);
                    }
                } else {
                    if (titleBarSearchET.getText().toString().length() > 0){
                        // Reuses the clear button's handler, so clearing by back also remembers
                        // the top row and logs the query.
                        btnQueryRemove.performClick();
                        titleBarSearchET.setCursorVisible(false);
                        searchCursorVisible = false;
                        titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));
                    } else {
                        // Clearing the singletons before finish makes the next launch start
                        // without the cached Firebase state, unknown-abbreviation data or saved UI
                        // state.
                        firebaseDBHelper.clearInstance();
                        UnknownAbbrevsStorage.getInstance();
                        UnknownAbbrevsStorage.clearInstance();
                        Storage.getInstance().clearInstance();
                        finish();
                    }
                }
            }
        } else {
            viewPager.setCurrentItem(1, true);
        }
    }

    /**
     * Looks up the abbreviation at the adapter position in shown list 1; the item there must be an
     * AbbrevItem. It logs the current query as a found search and opens the wiki URL with the
     * abbreviation as the viewer title.
     */
    public void DrillDown(int position, String url){
        String abbrevName;
        synchronized (GlobalAbbrevsList.getInstance().ShownListGuard) {
            abbrevName = ((AbbrevItem)GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(position)).getAbbrev();
        }

        if (titleBarSearchET.getText().toString().length() > 0){
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, titleBarSearchET.getText().toString());
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "0");
            MedAbbrevsApplication.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        }

        DrillDown(abbrevName, true, url);
    }

    /**
     * Opens url in AdWebViewer for a result; a null or empty url does nothing. The intent is kept
     * in postInterstitialIntent so onAdClosed can start it after an interstitial.
     * wikiAfterInterstitial records which path ran, and showPopup reads it.
     */
    private void OpenExternalUrlInAdBrowser(String url, String toolbarLabel){

        // Opening the viewer is not an app exit, so the next resume does not count a start.
        isAppLeaving = false;

        if (url != null && url.length() != 0) {
            Intent intent = new Intent(this, AdWebViewer.class);
            intent.putExtra("URL", url);
            intent.putExtra("APPID_ADMOB", getAdNetworkAppId(AdNetworkType.antAdmob));
            intent.putExtra("TOOLBAR_LABEL", toolbarLabel);
            intent.putExtra("IAB_ENABLED", (getGoogleIabEnabled() ? 1 : 0));
            postInterstitialIntent = intent;

            // Asking data starts loading while the user reads the page, so showPopup can offer it
            // on return.
            prepareDataForUnknownAbbrevAsk();

            // shouldShowInterstitial is evaluated only when ads are on, so its frequency counter
            // advances only then. A due but unloaded interstitial opens the page directly.
            if(!areAdsDisabled && shouldShowInterstitial()){
                if (mInterstitialAd.isLoaded()) {
                    UnknownAbbrevsStorage.getInstance().wikiAfterInterstitial = true;
                    mInterstitialAd.show();
                }   else {
                    UnknownAbbrevsStorage.getInstance().wikiAfterInterstitial = false;
                    startActivityForResult(postInterstitialIntent, AD_WEB_VIEWER_REQUEST);
                }
            } else {
                UnknownAbbrevsStorage.getInstance().wikiAfterInterstitial = false;
                startActivityForResult(postInterstitialIntent, AD_WEB_VIEWER_REQUEST);
            }
        }
    }

    /**
     * With showItemDetails true it marks a wiki redirection and opens the page. Otherwise it only
     * prepares postInterstitialIntent to relaunch this activity class without animation, carrying
     * the letter view data, and does not start it.
     */
    public void DrillDown(String abbrevForSql, boolean showItemDetails, String wiki) {

        if (showItemDetails){
            redirectionToWiki = true;
            OpenExternalUrlInAdBrowser(wiki, abbrevForSql);
        } else {
            postInterstitialIntent = new Intent(this, this.getClass());
            postInterstitialIntent.putExtra("letterViewWidth", letterViewWidth);
            postInterstitialIntent.putExtra("letterViewHeight", letterViewHeight);
            postInterstitialIntent.putExtra("letterSpannable", letterSpannable);
            postInterstitialIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
    }

    private String ProtectAgainstSqlInject(String sqlForInject)
    {
        String tmp = sqlForInject;
        return tmp.replace("'", "''");
    }

    private String PreparePopulationQueryV2() {

        return "SELECT ID1, ID2, ID3, ID4, ID5, ID6, NODE_TYPE, NODE_NAME, IS_LEAF, FAVOURITE, URL " +
                "FROM ICD " +
                "WHERE NODE_TYPE = 21 " +
                "ORDER BY ID1 ASC, NODE_NAME COLLATE LOCALIZED";
    }

    /**
     * Copies the loader results as clones into shown list 1 and inserts the ask-community and
     * add-pair items once, after a chosen row. It returns the adapter index to scroll to, or -1
     * when none applies. An empty result gives -1 and inserts nothing.
     */
    int PopulateItemsRealtimeSearch(List<BaseItem> data) {

        int returnValue = -1;

        // Clearing and each add take ShownListGuard separately, so readers can see the list partly
        // filled; the adapter is detached meanwhile by UpdateGuiRealtimeSearch.
        synchronized (GlobalAbbrevsList.getInstance().ShownListGuard) {
            GlobalAbbrevsList.getInstance().clearAbbrevsList(1);
        }

        String textToWikiSearch = null;
        String textFoFakeItemsOrder = null;
        Pattern patternFofFakeItemsOrder = null;
        Pair<String, String> cardToPosOn = null;

        if (Storage.getInstance().searchEditTextContent != null && !Storage.getInstance().searchEditTextContent.isEmpty()) {
            textToWikiSearch = Storage.getInstance().searchEditTextContent;
            if (textToWikiSearch.length() == 1) {
                textFoFakeItemsOrder = "one_letter";
                // \Q...\E quotes the letter so regex characters match literally. The pattern tests
                // "abbreviation|explanation" case-insensitively for an abbreviation starting with
                // that letter, and the items go after the first such row.
                patternFofFakeItemsOrder = Pattern.compile("(?i)(^\\Q" + textToWikiSearch + "\\E.*\\|.*)");
            } else {

                // A longer query puts the items after row index 25% of the result count, or after
                // the last row when that is below 7. Example: 40 results gives index 10, and 20
                // results gives 5, which is below 7, so index 19.
                if ((int) (0.25f * data.size()) < 7) {
                    textFoFakeItemsOrder = String.valueOf(data.size() - 1);
                } else {
                    textFoFakeItemsOrder = String.valueOf((int) (0.25f * data.size()));
                }
            }
        } else {
            // With an empty query the scroll target is the row last seen at the top, or else the
            // row remembered when the query was cleared.
            boolean goOn = false;
            synchronized (Storage.getInstance().abbrevShownOnTopGuard){
                if (Storage.getInstance().abbrevShownOnTop != null && Storage.getInstance().abbrevShownOnTop.first != null && Storage.getInstance().abbrevShownOnTop.second != null) {
                    cardToPosOn = Pair.create(Storage.getInstance().abbrevShownOnTop.first, Storage.getInstance().abbrevShownOnTop.second);
                } else {
                    goOn = true;
                }
            }

            if (goOn) {
                if (Storage.getInstance().itemToFocusOnBeforeQueryRemove != null && Storage.getInstance().itemToFocusOnBeforeQueryRemove.first != null && Storage.getInstance().itemToFocusOnBeforeQueryRemove.second != null) {
                    cardToPosOn = Pair.create(Storage.getInstance().itemToFocusOnBeforeQueryRemove.first, Storage.getInstance().itemToFocusOnBeforeQueryRemove.second);
                }
            }
        }

        boolean fakeItemsAlreadyAdded = false;

        for (int i = 0; i < (data.size()); i++) {

            synchronized (GlobalAbbrevsList.getInstance().ShownListGuard) {
                GlobalAbbrevsList.getInstance().getAbbrevsList(1).add(data.get(i).getClonedItem());
            }

            boolean addFakeItemsOrder = false;
            // fakeItemsAlreadyAdded limits the insertion to the first matching row.
            // textFoFakeItemsOrder is null when there is no query, so an empty query inserts
            // nothing.
            if (!fakeItemsAlreadyAdded && textFoFakeItemsOrder != null && !textFoFakeItemsOrder.isEmpty()){

                if (textFoFakeItemsOrder.equals("one_letter")) {
                    if (data.get(i) instanceof AbbrevItem) {
                        String toTest = ((AbbrevItem) data.get(i)).getAbbrev() + "|" + ((AbbrevItem) data.get(i)).getExplanation();
                        if (patternFofFakeItemsOrder.matcher(toTest).find()) {
                            addFakeItemsOrder = true;
                            returnValue = i - 2;    // 2 fejki
                        }
                    }
                } else {
                    if (i == Integer.valueOf(textFoFakeItemsOrder)) {
                        addFakeItemsOrder = true;
                    }
                }
            }

            if (data.get(i) instanceof AbbrevItem) {

                String currentAbbrev = ((AbbrevItem) data.get(i)).getAbbrev();

                // A row matching both the remembered abbreviation and explanation sets the scroll
                // target one row above it.
                if (cardToPosOn != null && cardToPosOn.first.equals(currentAbbrev)) {

                    String currentDef = ((AbbrevItem) data.get(i)).getExplanation();
                    if (cardToPosOn.second.equals(currentDef)) {
                        returnValue = i - 1;
                    }
                }
            }



            // Items are inserted only for an acceptable abbreviation form with an add-explanation
            // status of 0 or 1. The ask item joins only when its own status is 0 or 1. Status 1
            // shows the connection-problem text instead of credits or an empty error.
            if(addFakeItemsOrder){
                int askItemStatus = ContentUtils.checkFakeAskItemAddConditions(textToWikiSearch, this.getApplicationContext());
                int addExplItemStatus = ContentUtils.checkAddExplItemConditions(textToWikiSearch, this.getApplicationContext());
                boolean formOfAbbrevCondition = ContentUtils.isAbbrevFormAcceptable(textToWikiSearch);

                if(formOfAbbrevCondition && (((askItemStatus >= 0 && askItemStatus != 2) || (addExplItemStatus >= 0 && addExplItemStatus != 2)))
                                         && (addExplItemStatus == 0 || addExplItemStatus == 1)){
                    AddPairItem fakeAddExplItem = new AddPairItem();
                    AskCommunityItem fakeAskItem = new AskCommunityItem();

                    fakeAskItem.abbrevHighlighList = null;
                    fakeAskItem.defHighlighList = null;

                    fakeAddExplItem.abbrevHighlighList = null;
                    fakeAddExplItem.defHighlighList = null;

                    fakeAddExplItem.addOwnExplanationSearchContent = textToWikiSearch;
                    fakeAddExplItem.addOwnExplanationItemExpand = false;

                    if(addExplItemStatus == 0){
                        fakeAddExplItem.addOwnExplanationError = "";
                    } else {
                        fakeAddExplItem.addOwnExplanationError = getResources().getString(R.string.askingDatabaseConnectionProblem);
                    }

                    Object obj;
                    if (!(askItemStatus == 0 || askItemStatus == 1)) {
                        // dodaj tylko addItem
                        obj = GlobalAbbrevsList.getInstance().ShownListGuard;
                        synchronized(obj){
                            // The positions of inserted items are stored on list item 0, which
                            // onInternetConnectionLost, onConnectedToInternet and
                            // setAddOwnExplBtnEnabled read. Each equals the list size just before
                            // its insertion.
                            GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(0).addOwnExplanationItemPosition = GlobalAbbrevsList.getInstance().getAbbrevsList(1).size();
                            GlobalAbbrevsList.getInstance().getAbbrevsList(1).add(fakeAddExplItem);
                        }
                    } else {
                        fakeAskItem.abbrevsListAskSearchContent = textToWikiSearch;
                        fakeAskItem.abbrevsListAskItemExpand = false;

                        if(askItemStatus == 0){
                            fakeAskItem.abbrevsListAskCredits = String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable);
                            // A non-empty current question other than the placeholder "(skrót)" is
                            // shown on the ask item as the user's own open abbreviation.
                            if (UnknownAbbrevsStorage.getInstance().myOwnAbbrev!= null && (!UnknownAbbrevsStorage.getInstance().myOwnAbbrev.equals("(skr\u00f3t)") && !UnknownAbbrevsStorage.getInstance().myOwnAbbrev.equals("") )){
                                fakeAskItem.abbrevsListAskCurrentAbbrev = UnknownAbbrevsStorage.getInstance().myOwnAbbrev;
                            }
                        } else {
                            fakeAskItem.abbrevsListAskCredits = getResources().getString(R.string.askingDatabaseConnectionProblem);
                            fakeAskItem.abbrevsListAskCurrentAbbrev = null;
                        }
                        synchronized (GlobalAbbrevsList.getInstance().ShownListGuard) {
                            GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(0).abbrevsListAskItemPosition = GlobalAbbrevsList.getInstance().getAbbrevsList(1).size();
                            GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(0).addOwnExplanationItemPosition = GlobalAbbrevsList.getInstance().getAbbrevsList(1).size() + 1;
                            GlobalAbbrevsList.getInstance().getAbbrevsList(1).add(fakeAskItem);
                            GlobalAbbrevsList.getInstance().getAbbrevsList(1).add(fakeAddExplItem);
                        }
                    }
                }
                // Set even when the conditions above fail, so a later row cannot trigger a second
                // attempt.
                fakeItemsAlreadyAdded = true;
            }
        }
        return returnValue;
    }

    private void FlushCursor() {
        if (cursor != null) {
            cursor = null;
        }
    }

    /**
     * Facebook results are handled first. AD_WEB_VIEWER_REQUEST schedules the asking popup for
     * onResume. 1121 is the speech request, whose first match is kept for onPostResume. Every
     * request code other than 1121 goes to the billing service when it exists, falling back to
     * super when billing does not handle it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        fbCallbackManager.onActivityResult(requestCode, resultCode, data);
        // A like recorded in the result saves "like_btn_clicked" = 1 and hides the like button
        // from then on.
        boolean performedLikeAction = checkFBLikeInfoInActivityResultIntent(data);
        if (performedLikeAction) {
            SharedPreferences.Editor editor = getSharedPreferences("options", 0).edit();
            editor.putInt("like_btn_clicked", 1);
            editor.apply();
            facebookLikeButtonRL.setVisibility(View.GONE);
        }

        if (requestCode == AD_WEB_VIEWER_REQUEST) {
            showAskingPopupWikiReturn = true;
        }

        if(requestCode == 1121)
        {
            if (resultCode == RESULT_OK) {
                ArrayList<String> results = data.getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS);
                if (!results.isEmpty()){
                    queryFromVoiceSearch = new Bundle();
                    queryFromVoiceSearch.putString("query", results.get(0));
                }

            }
        }
        else {
            Log.d("BrowserActiv", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
            // Pass on the activity result to the helper for handling
            if (billServ != null) {
                if (!billServ.handleActivityResult(requestCode, resultCode, data)) {
                    // not handled, so handle it ourselves
                    super.onActivityResult(requestCode, resultCode, data);
                } else {
                    Log.d("BrowserActiv", "onActivityResult handled by IABUtil.");
                }
            }
        }
    }

    /**
     * Looks for "object_is_liked" directly in the extras or inside the Facebook protocol
     * RESULT_ARGS bundle. Returns true only when the key is present and true, and false for a null
     * intent or no extras.
     */
    public boolean checkFBLikeInfoInActivityResultIntent(Intent intent){
        boolean wasLiked = false;
        if(null != intent && intent.getExtras() != null){
            if(intent.getExtras().containsKey("object_is_liked")){
                if(intent.getExtras().getBoolean("object_is_liked")) wasLiked= true;
            } else if(intent.getExtras().containsKey("com.facebook.platform.protocol.RESULT_ARGS")){
                Bundle newBundle = intent.getExtras().getBundle("com.facebook.platform.protocol.RESULT_ARGS");
                if( newBundle.containsKey("object_is_liked") && newBundle.getBoolean("object_is_liked") )  wasLiked = true;
            }
        }
        return wasLiked;
    }

    /**
     * Opens the URL from a string resource with ACTION_VIEW in a new task. startActivity throws
     * ActivityNotFoundException when no app can handle it.
     */
    public void OpenAppPage(int linkUrlResourceId) {
        String urlAddress = getResources().getString(linkUrlResourceId);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlAddress));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void setSearchModeIcon(MenuItem item){
    }

    private void setSearchModeState(MenuItem item, boolean checked) {
        item.setChecked(checked);
        Settings.SaveValue(getApplicationContext(), "ad_state", searchAbbrevOnly ? 1 : 2);
        setSearchModeIcon(item);
    }

    /**
     * The icon follows the static searchAbbrevOnly, and callers pass that same value as checked.
     * "ad_state" is saved as 1 or 2 and the text watcher reads it to choose the SearchOption.
     */
    public void setSearchModeState(ImageButton btn, boolean checked) {

        if (searchAbbrevOnly) {
            btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_search_abbrev));

        } else btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_search_all));
        Settings.SaveValue(getApplicationContext(), "ad_state", searchAbbrevOnly ? 1 : 2);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Starts speech recognition as request 1121 for one result, with the web-search language model
     * and this app's language as an extra language. When no activity handles the recognition
     * intent it only logs.
     */
    public void startVoiceRecognition() {

        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0)
        {
            Log.d("BrowserActiv", "Voice recognition not supported");
        }
        else
        {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // Specify the calling package to identify your application
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                    this.getClass().getPackage().getName());
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
            intent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGE", new String[]{getLanguageShortcut()});
            int noOfMatches = 1;
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, noOfMatches);
            startActivityForResult(intent, 1121);
        }
    }

    /**
     * Sends a launcher badge broadcast setting the count to 1 for a fixed package and class;
     * hideLauncherNumber sends the same broadcast with 0.
     */
    public void showLauncherNumber(){
        Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badgeIntent.putExtra("badge_count", 1);
        badgeIntent.putExtra("badge_count_package_name", "eu.ixtetro.NativeMedAbbrevEN");
        badgeIntent.putExtra("badge_count_class_name", "eu.ixtetro.NativeMedAbbrevEN.SplashScreen");
        getApplicationContext().sendBroadcast(badgeIntent);
    }

    public void hideLauncherNumber(){
        Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badgeIntent.putExtra("badge_count", 0);
        badgeIntent.putExtra("badge_count_package_name", "eu.ixtetro.NativeMedAbbrevEN");
        badgeIntent.putExtra("badge_count_class_name", "eu.ixtetro.NativeMedAbbrevEN.SplashScreen");
        getApplicationContext().sendBroadcast(badgeIntent);
    }

    /**
     * Wires the search field. The IME search action either opens an external acronym lookup when
     * there are no results or just leaves editing mode. Each text change restarts the search. The
     * clear button, click and focus handlers switch editing mode and the buttons around the field.
     */
    public void titleBarWidgetsConf(){
        titleBarSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // With no results, "[PAR]" in the URL template is replaced by the query, an
                    // ITEM_ID "4" event is logged, the field is cleared and the lookup page opens
                    // in the ad browser titled with the query.
                    if(noResultsTextView1.getVisibility() == View.VISIBLE) {
                        String acronymURL = getString(R.string.url_acronymfinder).replace("[PAR]", textView.getText().toString());
                        String webViewLabel = textView.getText().toString();
                        View v = getCurrentFocus();
                        if (v != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        Bundle logBundle = new Bundle();
                        logBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, textView.getText().toString());
                        logBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "4");
                        MedAbbrevsApplication.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, logBundle);
                        textView.setText("");
                        textView.setCursorVisible(false);
                        searchCursorVisible = false;
                        if (textView.getText().toString().length() > 0) {
                            btnQueryRemove.setVisibility(View.VISIBLE);
                        } else {
                            btnQueryRemove.setVisibility(View.GONE);
                        }

                        OpenExternalUrlInAdBrowser(acronymURL, webViewLabel);

                    } else {
                        View v = getCurrentFocus();
                        if (v != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        textView.setCursorVisible(false);
                        searchCursorVisible = false;
                        btnHamburger.setVisibility(View.VISIBLE);
                        btnArrowBack.setVisibility(View.GONE);
                        btnVoiceSearch.setVisibility(View.GONE);

                        Bundle logBundle = new Bundle();
                        logBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, textView.getText().toString());
                        logBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "0");
                        MedAbbrevsApplication.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, logBundle);
                    }
                    handled = true;
                }
                return handled;

            }
        });
        titleBarSearchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Opening secret search
                boolean isQuerySecretSearchString = false;
                // Storage.searchEditTextContent is what PopulateItemsRealtimeSearch reads, so it
                // is set before the loader restarts.
                Storage.getInstance().searchEditTextContent = charSequence.toString();
                SharedPreferences prefs = getSharedPreferences("options", 0) ;
                String inputString = charSequence.toString();
                String secretSearchString = prefs.getString("secret_search_content", "");
                // Typing exactly the non-empty remote-configured secret string turns on
                // "secret_search", clears the field and shows a toast. The setText("") call
                // re-enters this method with an empty string, which updates the queries and
                // restarts the search normally.
                if(!secretSearchString.equals("") && inputString.equals(secretSearchString)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("secret_search", true);
                    editor.apply();
                    synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                        UnknownAbbrevsStorage.getInstance().isIpixUser = 1;
                    }
                    isQuerySecretSearchString = true;
                    titleBarSearchET.setText("");
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.secretKeyAdded), Toast.LENGTH_SHORT).show();
                }
                // End secret search
                if(!isQuerySecretSearchString) {
                    previousSearchQuery = currentSearchQuery;
                    currentSearchQuery = charSequence.toString();
                    if (charSequence.toString().length() > 0 && btnQueryRemove != null) {
                        btnQueryRemove.setVisibility(View.VISIBLE);
                    } else if (btnQueryRemove != null) {
                        btnQueryRemove.setVisibility(View.GONE);
                    }
                }
                if(rvItemsGrid != null && !isQuerySecretSearchString) {
                    Bundle bundle = new Bundle();
                    bundle.putString("query", charSequence.toString());
                    // "ad_state" 1, also the default, searches abbreviations only; any other value
                    // also searches explanations.
                    if (Settings.LoadValue(getApplicationContext(), "ad_state", 1) == 1) {
                        bundle.putString("SearchOption", "abbrevs");
                    } else
                        bundle.putString("SearchOption", "abbrevs_and_explanations");
                    // Each keystroke destroys and restarts loader 0, so onCreateLoader locks the
                    // layout and builds a new MyLoader for the latest text.
                    if (getSupportLoaderManager().getLoader(0) != null) {
                        getSupportLoaderManager().destroyLoader(0);
                    }
                    getSupportLoaderManager().restartLoader(0, bundle, getThisActivity());

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        btnQueryRemove.setVisibility(View.GONE);
        btnVoiceSearch.setVisibility(View.GONE);
        btn_SearchMode.setVisibility(View.GONE);

        // The current top row is remembered before clearing, so the full list returns to it. The
        // query is logged as found or not, the list and ask offer are reset, the field is cleared
        // (restarting the full search through the watcher), and the asking popup may appear.
        btnQueryRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                synchronized (Storage.getInstance().abbrevShownOnTopGuard) {
                    if(Storage.getInstance().abbrevShownOnTop != null) Storage.getInstance().itemToFocusOnBeforeQueryRemove = Pair.create(Storage.getInstance().abbrevShownOnTop.first
                            , Storage.getInstance().abbrevShownOnTop.second);
                }
                noResultsVibrationPerformed = false;
                if(noResultsTextView1.getVisibility() == View.VISIBLE) {
                    Bundle logBundle = new Bundle();
                    logBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, titleBarSearchET.getText().toString());
                    logBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
                    MedAbbrevsApplication.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, logBundle);
                }
                else {
                    Bundle logBundle = new Bundle();
                    logBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, titleBarSearchET.getText().toString());
                    logBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "0");
                    MedAbbrevsApplication.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, logBundle);
                }
                rvItemsGrid.setVisibility(View.VISIBLE);
                noResultsTextView1.setVisibility(View.GONE);
                noResultsTextView2.setVisibility(showAskOffer(false));
                titleBarSearchET.setText("");
                currentSearchQuery = "";
                if(searchCursorVisible) titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorTransparent));
                else titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));

                if(searchCursorVisible) {
                    btn_SearchMode.setVisibility(View.VISIBLE);
                    btnVoiceSearch.setVisibility(View.VISIBLE);
                } else {
                    btn_SearchMode.setVisibility(View.GONE);
                    btnVoiceSearch.setVisibility(View.GONE);
                }

                showPopup(1);
            }
        });

        // A click enters editing mode with the cursor at the end and starts loading asking data,
        // so a popup can be ready when editing ends.
        titleBarSearchET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleBarSearchET.requestFocus();
                titleBarSearchET.setCursorVisible(true);
                searchCursorVisible = true;
                titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorTransparent));
                titleBarSearchET.setSelection(titleBarSearchET.getText().toString().length());
                btnVoiceSearch.setVisibility(View.VISIBLE);
                btn_SearchMode.setVisibility(View.VISIBLE);
                btnHamburger.setVisibility(View.GONE);
                btnArrowBack.setVisibility(View.VISIBLE);
                if(titleBarSearchET.getText().toString().length() > 0) {
                    btnQueryRemove.setVisibility(View.VISIBLE);
                } else {
                    btnQueryRemove.setVisibility(View.GONE);
                }

                prepareDataForUnknownAbbrevAsk();
            }
        });

        // Gaining focus performs a click, so keyboard focus enters editing mode the same way a tap
        // does. Losing focus leaves editing mode.
        titleBarSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    v.performClick();
                } else {
                    titleBarSearchET.setCursorVisible(false);
                    searchCursorVisible = false;
                    titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));
                    btnVoiceSearch.setVisibility(View.GONE);
                }
            }
        });
    }

    private boolean EndDialogVisible(int dlgId){
        SharedPreferences prefs= getPreferences(MODE_PRIVATE);
        boolean visible =  prefs.getBoolean("ShowDlg" + dlgId, true);
        Log.i("MEDABBR", "ShowDlg" + dlgId + "=" + visible);

        return visible;
    }

    private void EndDialogHide(int dlgId)
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ShowDlg" + dlgId, false);
        editor.commit();
        Log.i("MEDABBR", "ShowDlg" + dlgId + " hidden");
    }

    private Dialog createPurchaseEncouragingDialog(AlertDialog.Builder builder, int messageId) {
        return builder
                .setTitle(R.string.app_name)
                .setMessage(messageId)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.button_title_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Log.d("Zakup", "Positive");
                    }
                })
                .setNegativeButton(R.string.button_title_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Log.d("Zakup", "Negative");
                    }
                })
                .create();
    }

    /**
     * With an empty list the card's btnAddOwnExplanation is enabled whatever the argument is.
     * Otherwise the add-pair list item at the index stored on item 0 gets the requested state if
     * its row is bound right now.
     */
    public void setAddOwnExplBtnEnabled(boolean isEnabled){
        boolean isSearchListEmpty;
        synchronized (GlobalAbbrevsList.getInstance().ShownListGuard) {
            if(GlobalAbbrevsList.getInstance().getAbbrevsList(1).size() > 0){ isSearchListEmpty = false; }
            else isSearchListEmpty = true;
        }
        if(isSearchListEmpty ) {
            if(btnAddOwnExplanation != null ){
                btnAddOwnExplanation.setEnabled(true);
            }
        } else {

            int addOwnExplItemIndex;
            synchronized (GlobalAbbrevsList.getInstance().ShownListGuard) {
                addOwnExplItemIndex = GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(0).addOwnExplanationItemPosition;
            }
            if(addOwnExplItemIndex >= 0){
                ListArrayMaterialAdapter.MyViewHolder holder = (ListArrayMaterialAdapter.MyViewHolder) rvItemsGrid.findViewHolderForAdapterPosition(addOwnExplItemIndex);
                if(holder != null && holder.addOwnExplanationItemBtn != null) {
                    holder.addOwnExplanationItemBtn.setEnabled(isEnabled);
                }
            }
        }
    }

    /**
     * Posted to the UI thread because the caller may not be on it. Success sets "un_ab_ad_freq" to
     * 3, which makes shouldShowInterstitial show an interstitial on every third opening. A long
     * snackbar then reports the result in place of any current one.
     */
    @Override
    public void onNewExplanationAdded(final boolean isSuccess) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isSuccess){
                    //set the unknown abbrev ask frequency to three
                    SharedPreferences sharedPreferences = getSharedPreferences("options",Context.MODE_PRIVATE);
                    SharedPreferences.Editor etr = sharedPreferences.edit();
                    etr.putInt("un_ab_ad_freq",3);
                    etr.apply();
                }
                if (unknownAbbrevsSnackbar != null) {
                    if (unknownAbbrevsSnackbar.isShown()) {
                        unknownAbbrevsSnackbar.dismiss();
                        unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, isSuccess ? getResources().getString(R.string.askingExplanationAdded) : getResources().getString(R.string.askingConnectionFail), Snackbar.LENGTH_LONG);
                        unknownAbbrevsSnackbar.show();
                    } else {
                        unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, isSuccess ? getResources().getString(R.string.askingExplanationAdded) : getResources().getString(R.string.askingConnectionFail), Snackbar.LENGTH_LONG);
                        unknownAbbrevsSnackbar.show();
                    }
                } else {
                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, isSuccess ? getResources().getString(R.string.askingExplanationAdded) : getResources().getString(R.string.askingConnectionFail), Snackbar.LENGTH_LONG);
                    unknownAbbrevsSnackbar.show();
                }
            }
        });
    }

    /**
     * Posts a long snackbar on the UI thread that reports whether the vote was recorded,
     * dismissing any current one first.
     */
    @Override
    public void onVotedFor(final boolean isSuccess) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (unknownAbbrevsSnackbar != null) {
                    if (unknownAbbrevsSnackbar.isShown()) {
                        unknownAbbrevsSnackbar.dismiss();
                        unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, isSuccess ? getResources().getString(R.string.askingVoted) : getResources().getString(R.string.askingConnectionFail), Snackbar.LENGTH_LONG);
                        unknownAbbrevsSnackbar.show();
                    } else {
                        unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, isSuccess ? getResources().getString(R.string.askingVoted) : getResources().getString(R.string.askingConnectionFail), Snackbar.LENGTH_LONG);
                        unknownAbbrevsSnackbar.show();
                    }
                } else {
                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, isSuccess ? getResources().getString(R.string.askingVoted) : getResources().getString(R.string.askingConnectionFail), Snackbar.LENGTH_LONG);
                    unknownAbbrevsSnackbar.show();
                }
            }
        });
    }

    /**
     * Same snackbar handling as onVotedFor, reporting the result of a vote against.
     */
    @Override
    public void onVotedAgainst(final boolean isSuccess) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (unknownAbbrevsSnackbar != null) {
                    if (unknownAbbrevsSnackbar.isShown()) {
                        unknownAbbrevsSnackbar.dismiss();
                        unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, isSuccess ? getResources().getString(R.string.askingVoted) : getResources().getString(R.string.askingConnectionFail), Snackbar.LENGTH_LONG);
                        unknownAbbrevsSnackbar.show();
                    } else {
                        unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, isSuccess ? getResources().getString(R.string.askingVoted) : getResources().getString(R.string.askingConnectionFail), Snackbar.LENGTH_LONG);
                        unknownAbbrevsSnackbar.show();
                    }
                } else {
                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, isSuccess ? getResources().getString(R.string.askingVoted) : getResources().getString(R.string.askingConnectionFail), Snackbar.LENGTH_LONG);
                    unknownAbbrevsSnackbar.show();
                }
            }
        });
    }

    /**
     * Same snackbar handling, reporting acceptance of a synchronisation candidate with the voted
     * message.
     */
    @Override
    public void onSyncCandAccepted(final boolean isSuccess) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (unknownAbbrevsSnackbar != null) {
                    if (unknownAbbrevsSnackbar.isShown()) {
                        unknownAbbrevsSnackbar.dismiss();
                        unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, isSuccess ? getResources().getString(R.string.askingVoted) : getResources().getString(R.string.askingConnectionFail), Snackbar.LENGTH_LONG);
                        unknownAbbrevsSnackbar.show();
                    } else {
                        unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, isSuccess ? getResources().getString(R.string.askingVoted) : getResources().getString(R.string.askingConnectionFail), Snackbar.LENGTH_LONG);
                        unknownAbbrevsSnackbar.show();
                    }
                } else {
                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, isSuccess ? getResources().getString(R.string.askingVoted) : getResources().getString(R.string.askingConnectionFail), Snackbar.LENGTH_LONG);
                    unknownAbbrevsSnackbar.show();
                }
            }
        });
    }

    /**
     * Same snackbar handling, reporting rejection of a synchronisation candidate.
     */
    @Override
    public void onSyncCandRejected(final boolean isSuccess) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (unknownAbbrevsSnackbar != null) {
                    if (unknownAbbrevsSnackbar.isShown()) {
                        unknownAbbrevsSnackbar.dismiss();
                        unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, isSuccess ? getResources().getString(R.string.askingVoted) : getResources().getString(R.string.askingConnectionFail), Snackbar.LENGTH_LONG);
                        unknownAbbrevsSnackbar.show();
                    } else {
                        unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, isSuccess ? getResources().getString(R.string.askingVoted) : getResources().getString(R.string.askingConnectionFail), Snackbar.LENGTH_LONG);
                        unknownAbbrevsSnackbar.show();
                    }
                } else {
                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, isSuccess ? getResources().getString(R.string.askingVoted) : getResources().getString(R.string.askingConnectionFail), Snackbar.LENGTH_LONG);
                    unknownAbbrevsSnackbar.show();
                }
            }
        });
    }

    /**
     * If answers are waiting and the activity is running, a dialog is shown now unless one is
     * already showing, in which case it is queued through newAnswerPopupPending for onPostResume's
     * delayed task. While paused it is queued. With no answers the pending flag is cleared.
     */
    @Override
    public void onNewAnswerPresent() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //set local variable that new answers were found
                boolean unAbShouldBeRaizedAtLeastOne = false;
                //check are there some abbrevs which should be 'raized to the head of the list'
                synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard) {
                    if ((UnknownAbbrevsStorage.getInstance().answerToNotify != null) && (UnknownAbbrevsStorage.getInstance().answerToNotify.size() > 0)) {
                        unAbShouldBeRaizedAtLeastOne = true;
                    }
                }

                if(unAbShouldBeRaizedAtLeastOne){
                    StorageEnum baseBrowserState;
                    synchronized (Storage.getInstance().BaseBrowserActivityStatusGuard){
                        baseBrowserState = Storage.getInstance().baseBrowserActivityStatus;
                    }
                    if(baseBrowserState == StorageEnum.ACTIVITY_RUNNING){
                        //popup will be shown only if activity is currently running
                        if(askingDialog != null) {//mean that popup is currently shown - or was shown in previous activity!
                            if(askingDialog.isShowing()){
                                //schedule for later show
                                UnknownAbbrevsStorage.getInstance().newAnswerPopupPending = true;
                            }else{
                                //previous popup is no longer shown, so we can show this one
                                askingDialog = new AskingDialog(getContext());
                                askingDialog.show();
                            }
                        }else{
                            //no previous popup, so we can show this one
                            askingDialog = new AskingDialog(getContext());
                            askingDialog.show();
                        }

                    }else if(baseBrowserState == StorageEnum.ACTIVITY_PAUSED){
                        UnknownAbbrevsStorage.getInstance().newAnswerPopupPending = true;
                    }
                }else{
                    UnknownAbbrevsStorage.getInstance().newAnswerPopupPending = false;
                }
            }
        });
    }

    /**
     * On success the search field is cleared, which restarts the full list through the watcher,
     * and editing mode ends. A short snackbar then reports the result.
     */
    public void onOwnPairLocalAdded(final boolean isSuccess){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isSuccess){
                    titleBarSearchET.setText("");
                    titleBarSearchET.setCursorVisible(false);
                    searchCursorVisible = false;
                    btnQueryRemove.setVisibility(View.GONE);
                    btn_SearchMode.setVisibility(View.GONE);
                    btnVoiceSearch.setVisibility(View.GONE);
                    titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));
                }
                if (unknownAbbrevsSnackbar != null) {
                    if (unknownAbbrevsSnackbar.isShown()) {
                        unknownAbbrevsSnackbar.dismiss();
                        unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, isSuccess ? getResources().getString(R.string.askingExplanationAdded) : getResources().getString(R.string.askingConnectionFail), Snackbar.LENGTH_SHORT);
                        unknownAbbrevsSnackbar.show();
                    } else {
                        unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, isSuccess ? getResources().getString(R.string.askingExplanationAdded) : getResources().getString(R.string.askingConnectionFail), Snackbar.LENGTH_SHORT);
                        unknownAbbrevsSnackbar.show();
                    }
                } else {
                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, isSuccess ? getResources().getString(R.string.askingExplanationAdded) : getResources().getString(R.string.askingConnectionFail), Snackbar.LENGTH_SHORT);
                    unknownAbbrevsSnackbar.show();
                }
            }
        });

    }

    /**
     * Reports that the abbreviation already exists. When the snackbar is dismissed,
     * showAskOffer(false) hides the ask buttons.
     */
    @Override
    public void abbrevAlreadyInDB(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (unknownAbbrevsSnackbar != null) {
                    if (unknownAbbrevsSnackbar.isShown()) {
                        unknownAbbrevsSnackbar.dismiss();
                        unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, getResources().getString(R.string.askingAbbrevAlreadyInDB), Snackbar.LENGTH_LONG);
                        unknownAbbrevsSnackbar.setCallback(new Snackbar.Callback(){
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                super.onDismissed(snackbar, event);
                                showAskOffer(false);
                            }
                        });
                        unknownAbbrevsSnackbar.show();
                    } else {
                        unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, getResources().getString(R.string.askingAbbrevAlreadyInDB), Snackbar.LENGTH_LONG);
                        unknownAbbrevsSnackbar.setCallback(new Snackbar.Callback(){
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                super.onDismissed(snackbar, event);
                                showAskOffer(false);
                            }
                        });
                        unknownAbbrevsSnackbar.show();
                    }
                } else {
                    unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, getResources().getString(R.string.askingAbbrevAlreadyInDB), Snackbar.LENGTH_LONG);
                    unknownAbbrevsSnackbar.setCallback(new Snackbar.Callback(){
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            showAskOffer(false);
                        }
                    });
                    unknownAbbrevsSnackbar.show();
                }
            }
        });
    }

    /**
     * Shows the result only while the activity is running. Otherwise it stores it in
     * addNewAbbrevPendingSnackbars, and onPostResume calls this again with it. Dismissing the
     * snackbar hides the ask offer.
     */
    @Override
    public void abbrevAddedToDB(final boolean isSuccess){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //snackbar appears only if we are still in BaseBrowserActivity, otherwise it is left pending
                StorageEnum activityStatus;
                synchronized (Storage.getInstance().BaseBrowserActivityStatusGuard){
                    activityStatus = Storage.getInstance().baseBrowserActivityStatus;
                }
                if(activityStatus == StorageEnum.ACTIVITY_RUNNING) {
                    if (unknownAbbrevsSnackbar != null) {
                        if (unknownAbbrevsSnackbar.isShown()) {
                            unknownAbbrevsSnackbar.dismiss();
                            unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, isSuccess ? getResources().getString(R.string.askingAbbrevAdded) : getResources().getString(R.string.askingConnectionFail), Snackbar.LENGTH_SHORT);
                            unknownAbbrevsSnackbar.setCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    super.onDismissed(snackbar, event);
                                    showAskOffer(false);
                                }
                            });
                            unknownAbbrevsSnackbar.show();
                        } else {
                            unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, isSuccess ? getResources().getString(R.string.askingAbbrevAdded) : getResources().getString(R.string.askingConnectionFail), Snackbar.LENGTH_SHORT);
                            unknownAbbrevsSnackbar.setCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    super.onDismissed(snackbar, event);
                                    showAskOffer(false);
                                }
                            });
                            unknownAbbrevsSnackbar.show();
                        }
                    } else {
                        unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, isSuccess ? getResources().getString(R.string.askingAbbrevAdded) : getResources().getString(R.string.askingConnectionFail), Snackbar.LENGTH_SHORT);
                        unknownAbbrevsSnackbar.setCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                super.onDismissed(snackbar, event);
                                showAskOffer(false);
                            }
                        });
                        unknownAbbrevsSnackbar.show();
                    }
                }else{
                    Storage.getInstance().addNewAbbrevPendingSnackbars = isSuccess;
                }
            }
        });
    }

    /**
     * Posted to the UI thread, then prepareDataForUnknownAbbrevAsk applies its usual checks before
     * loading.
     */
    @Override
    public void onAskingDataLoadRequest() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prepareDataForUnknownAbbrevAsk();
            }
        });
    }

    /**
     * Disables both ask buttons. If the ask-community item is listed, its credits text becomes the
     * connection-problem message and its current abbreviation is cleared, then that row is
     * redrawn.
     */
    @Override
    public void onInternetConnectionLost(){
        btnAsk.setEnabled(false);
        btnAddOwnExplanation.setEnabled(false);

        int fakeItemPosition = -1;
        synchronized (GlobalAbbrevsList.getInstance().ShownListGuard) {
            if(GlobalAbbrevsList.getInstance().getAbbrevsList(1).size() > 0){
                fakeItemPosition = GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(0).abbrevsListAskItemPosition;
            }
        }
        if(fakeItemPosition >= 0){
            synchronized (GlobalAbbrevsList.getInstance().ShownListGuard) {
                ((AskCommunityItem) GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(fakeItemPosition)).abbrevsListAskCredits = getResources().getString(R.string.askingDatabaseConnectionProblem);
                //set current abbrev to null to not refresh this table item
                ((AskCommunityItem) GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(fakeItemPosition)).abbrevsListAskCurrentAbbrev = null;
            }
            if(rvItemsGrid == null){
                rvItemsGrid = (MyRecycler)findViewById(R.id.rvItemsGrid);
            }
            if(rvItemsGrid.getAdapter() != null){
                rvItemsGrid.getAdapter().notifyItemChanged(fakeItemPosition);
            }
        }
    }

  /////////////////////////////////////////////////////////////////////////////////////////

  private void initSwipe()
  {
  }

  /**
   * Supplies the ad network app id; this class requests antAdmob only.
   */
  public abstract String getAdNetworkAppId(AdNetworkType type);

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public void onConnectedToInternet()
  {
    // Re-enables the ask buttons by credit count and refreshes or removes the ask-community item
    // by service availability and known state. When no such item is listed but a query is typed,
    // the same text is set again so the search reruns and the item can be inserted.
    if (btnAddOwnExplanation == null)
      btnAddOwnExplanation = findViewById(R.id.btnAddOwnExplanation);

    if (btnAsk == null)
      btnAsk = findViewById(R.id.btnAsk);

    if (rvItemsGrid==null)
      rvItemsGrid = findViewById(R.id.rvItemsGrid);

    if (titleBarSearchET == null)
      titleBarSearchET = findViewById(R.id.titleBarSearchET);

    if (btnAddOwnExplanation.getVisibility() == View.VISIBLE)
    {
      // With no credits, btnAsk stays disabled and adding an explanation remains possible. With
      // credits, both are enabled.
      if (UnknownAbbrevsStorage.getInstance().creditsAvailable <= 0)
      {
        btnAsk.setEnabled(false);
        btnAddOwnExplanation.setEnabled(true);
      }
      else
      {
        String creditsText = getResources().getString(R.string.askingCreditsInfo);
        int startIndex = creditsText.indexOf("[-value-]");
        int endIndex = startIndex + String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable).length();
        creditsText = creditsText.replace("[-value-]",String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable));

        SpannableString creditsTextSpannable = new SpannableString(creditsText);
        StyleSpan styleBold = new StyleSpan(Typeface.BOLD);

        RelativeSizeSpan styleSize = new RelativeSizeSpan(1.1f);

        creditsTextSpannable.setSpan(styleBold, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        creditsTextSpannable.setSpan(styleSize, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        btnAsk.setEnabled(true);
        btnAddOwnExplanation.setEnabled(true);
      }
      if (UnknownAbbrevsStorage.getInstance().hasActiveQuestion == 1)
      {
      }
    }

    boolean noItemInList = false;

    // widzimy, czy w liscie wyswietlany jest "fake item"
    int fakeItemPosition = -1;
    synchronized(GlobalAbbrevsList.getInstance().ShownListGuard)
    {
      if (GlobalAbbrevsList.getInstance().getAbbrevsList(1).size() > 0)
        fakeItemPosition = GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(0).abbrevsListAskItemPosition;
    }
    if (fakeItemPosition >= 0)
    {
      // wyswietlany jest;
      // zmieniamy treść elementu

      if (UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability == 1)
      {
        // With the service available and credits and active-question state known, the item shows
        // the credit count and the user's open question when there is one. Otherwise the item is
        // removed.
        if ((UnknownAbbrevsStorage.getInstance().creditsAvailable >= 0) && (UnknownAbbrevsStorage.getInstance().hasActiveQuestion >= 0))
        {
          synchronized(GlobalAbbrevsList.getInstance().ShownListGuard)
          {
            ((AskCommunityItem)(GlobalAbbrevsList.getInstance().getAbbrevsList(1)).get(fakeItemPosition)).abbrevsListAskCredits = String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable);
            if (UnknownAbbrevsStorage.getInstance().hasActiveQuestion == 1)
              ((AskCommunityItem)(GlobalAbbrevsList.getInstance().getAbbrevsList(1)).get(fakeItemPosition)).abbrevsListAskCurrentAbbrev = UnknownAbbrevsStorage.getInstance().myOwnAbbrev;
            else
              ((AskCommunityItem)(GlobalAbbrevsList.getInstance().getAbbrevsList(1)).get(fakeItemPosition)).abbrevsListAskCurrentAbbrev = null;
          }
        }
        else // to ma zniknac - wychodzi cos niepozadanego
        {
          // After removal the new first item's ask position is set to -1, so later lookups no
          // longer find an ask item.
          synchronized(GlobalAbbrevsList.getInstance().ShownListGuard)
          {
            (GlobalAbbrevsList.getInstance().getAbbrevsList(1)).remove(fakeItemPosition);
            if (GlobalAbbrevsList.getInstance().getAbbrevsList(1).size() > 0)
                GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(0).abbrevsListAskItemPosition = -1;
          }
        }
      }
      else  // to ma zniknąć - usluga niedostepna
      {
        synchronized(GlobalAbbrevsList.getInstance().ShownListGuard)
        {
          (GlobalAbbrevsList.getInstance().getAbbrevsList(1)).remove(fakeItemPosition);
          if (GlobalAbbrevsList.getInstance().getAbbrevsList(1).size() > 0)
            GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(0).abbrevsListAskItemPosition = -1;
        }
      }

      // notifyItemChanged is sent for the old position both when the item was updated and when it
      // was removed.
      if ((rvItemsGrid !=null) && (rvItemsGrid.getAdapter() != null) )
        rvItemsGrid.getAdapter().notifyItemChanged(fakeItemPosition);
    }
    else
    {
      noItemInList = true;
    }

    // Setting orig + " " and then orig fires the watcher twice, so the search ends on the original
    // text. Example: "ECG" becomes "ECG " and then "ECG". The field is disabled during the two
    // calls.
    if (noItemInList && (titleBarSearchET.getText().toString().length() > 0))
    {
      titleBarSearchET.setEnabled(false);
      String originContent = titleBarSearchET.getText().toString();
      String tempContent = originContent + " ";
      titleBarSearchET.setText(tempContent);
      titleBarSearchET.setText(originContent);
      titleBarSearchET.setEnabled(true);
    }
  }

  /**
   * Returns the "like_btn_clicked" preference: -1 when never set, 1 after a recorded like.
   */
  public int isFBLiker() {
    SharedPreferences prefs = getSharedPreferences("options", MODE_PRIVATE);
    return prefs.getInt("like_btn_clicked", -1);
  }

  boolean verifyDeveloperPayload(Purchase p)
  {
    p.getDeveloperPayload();

    // developer payload nie jest sprawdzany

    return true;
  }

  /**
   * Adds one to "app_starts_counter_v2" and resets WikiDiscTemp to 50 so the disclaimer check in
   * onPostResume can run for this start.
   */
  public void incrementAppStartCounter()
  {
    SharedPreferences prefs = getSharedPreferences("options", MODE_PRIVATE);
    int currentStartNumber = prefs.getInt("app_starts_counter_v2",0);
    currentStartNumber += 1;
    SharedPreferences.Editor ed = prefs.edit();
    ed.putInt("app_starts_counter_v2", currentStartNumber);
    ed.apply();

    SharedPreferences.Editor edtr = prefs.edit();
    edtr.putInt("WikiDiscTemp",50);
    edtr.apply();
  }

  /**
   * Decides per page opening using "interstitial_counter", which starts at 1. Without
   * "un_ab_ad_freq": under 100 starts every third opening shows, under 200 every second, and after
   * that every opening. With the frequency set, every Nth opening shows. Example under 100 starts:
   * counter 1 → 2 (no), 2 → 3 (no), 3 → 1 (show).
   */
  public boolean shouldShowInterstitial()
  {
    boolean toReturn = false;

    // tutaj ustalac czy wyświetlamy czy nie

    SharedPreferences prefs = getSharedPreferences("options", MODE_PRIVATE);
    int unknownAbbrevInterstitialFrequency = prefs.getInt("un_ab_ad_freq",-1);

    int appCount = prefs.getInt("app_starts_counter_v2",0);
    int num = prefs.getInt("interstitial_counter", 1);

    if (unknownAbbrevInterstitialFrequency == -1)
    {
      if (appCount < 100)
      {
        if (num%3 == 0)
        {
          toReturn = true;
          num = 1;
        }
        else
        {
          toReturn = false;
          num++;
        }
        SharedPreferences.Editor etr = prefs.edit();
        etr.putInt("interstitial_counter", num);
        etr.apply();
      }
      else
      {
        // From 200 starts on the answer is true and the counter is no longer updated.
        if (appCount < 200)
        {
          if (num % 2 == 0)
          {
            toReturn = true;
            num = 1;
          } else
          {
            toReturn = false;
            num++;
          }
          SharedPreferences.Editor etr = prefs.edit();
          etr.putInt("interstitial_counter", num);
          etr.apply();
        } else
          toReturn = true;
      }
    }
    else
    {
      if (num%unknownAbbrevInterstitialFrequency == 0)
      {
        toReturn = true;
        num = 1;
      }
      else
      {
        toReturn = false;
        num++;
      }
      SharedPreferences.Editor etr = prefs.edit();
      etr.putInt("interstitial_counter", num);
      etr.apply();
    }

    return toReturn;
  }

  /**
   * Tries the SIM country first, then the network country on non-CDMA phones, accepting each only
   * as a two-letter code returned in lower case. A missing value or any exception gives "en".
   */
  public String getUserCountry(Context context) {
    try {
      final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      final String simCountry = tm.getSimCountryIso();
      if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
        return simCountry.toLowerCase();
      }
      else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
        String networkCountry = tm.getNetworkCountryIso();
        if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
          return networkCountry.toLowerCase();
        }
      }
    }
    catch (Exception e) { }
    return "en";
  }

/////////////////////////////////////////////////////////////////////////////
// SERVICES
//

  public void checkInternetConnection()
  {
    // A connection that is connecting already counts as connected. A null active network means not
    // connected.
    ConnectivityManager connMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
    boolean isConnected = (activeNetwork != null) && activeNetwork.isConnectedOrConnecting();

    if (!isConnected)
      Storage.getInstance().internetConnectionStatus = StorageEnum.NOT_CONNECTED_TO_INTERNET;
    else
      Storage.getInstance().internetConnectionStatus = StorageEnum.CONNECTED_TO_INTERNET;
  }

//////////////////////////////////////////////////////////////////////////////
    public String getPK() {return "";}

  // creates the loader that searches for the query from args
  @Override
  public Loader<List<BaseItem>> onCreateLoader(int id, Bundle args)
  {
    // Locks the layout, so the recycler's touch listener consumes events, and shows the preloader
    // until onLoadFinished leads to UpdateGuiRealtimeSearch unlocking it. A null or blank query
    // becomes a single space, and a missing SearchOption falls back to abbreviations and
    // explanations. Example: "  " is sent as " ".
    Storage.getInstance().layoutState = LayoutState.LAYOUT_LOCKED;

    if (rvItemsGrid != null)
      rvItemsGrid.setClickable(false);

    if (findViewById(R.id.abbrevsListPreloaderRL)!=null)
      findViewById(R.id.abbrevsListPreloaderRL).setVisibility(View.VISIBLE);

    String query = " ";
    String[] searchOptions = new String[1];

    if (args != null)
    {
      if ((args.getString("query") != null)&&( !args.getString("query").replace(" ","").isEmpty()))
        query = args.getString("query");

      if (args.getString("SearchOption") != null)
        searchOptions[0] = args.getString("SearchOption");
      else
        searchOptions[0] = "abbrevs_and_explanations";
    }

    return new MyLoader(getApplicationContext() ,query, searchOptions);
  }

  // Called when the Loader has finished loading its data
  @Override
  public void onLoadFinished(Loader<List<BaseItem>> loader, List<BaseItem> data)
  {
    // Runs on the UI thread when MyLoader delivers. UpdateGuiRealtimeSearch rebuilds the shown
    // list from data.
    UpdateGuiRealtimeSearch(data);
  }

  @Override public void onLoaderReset(Loader<List<BaseItem>> loader) {}

  /**
   * Iterates over a copy of the list because each callback removes itself from
   * searchAsyncTaskObservers while it runs.
   */
  public void searchAsyncTaskInformObservers()
  {
    if (searchAsyncTaskObservers != null)
    {
      for (SearchAsyncTaskCallback observer: new ArrayList<>(searchAsyncTaskObservers))
        observer.onSearchFinished();
    }
  }

  /**
   * Builds "Starts No.: N", adds the database version when known, and posts the text to the
   * version label, since ShowStartsCounterThread calls this off the UI thread. Example: 42 starts
   * and version 7 gives "Starts No.: 42 DB version: 7".
   */
  public void showStartCounterValue()
  {
    SharedPreferences prefs = getSharedPreferences("options", MODE_PRIVATE);
    String labelToShow = "Starts No.: ";
    int counterValue = prefs.getInt("app_starts_counter_v2", 0);
    labelToShow = labelToShow + String.valueOf(counterValue);
    if (!installedDatabaseVersion.equals(""))
    {
      labelToShow += " DB version: ";
      labelToShow += installedDatabaseVersion;
    }

    final String finalLabelToShow = labelToShow;
    runOnUiThread(new Runnable()
    {
      @Override
      public void
      run()
      {
        labelVersion.setText(finalLabelToShow);
      }
    });
  }

  /**
   * Restores the "v " plus versionName label on the UI thread, or an empty label when the package
   * info is missing.
   */
  public void hideStartsCounterValue()
  {
    Log.d("Licznik","Schowanie licznika");
    PackageInfo packageInfo = null;
    try
    {
      packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    }
    catch (final PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
      runOnUiThread(new Runnable()
      {
        @Override
        public void
        run()
        {
          labelVersion.setText("");
        }
      });
      return;
    }
    final String version = packageInfo.versionName;

    runOnUiThread(new Runnable()
    {
      @Override
      public void
      run()
      {
        labelVersion.setText("v " + version);
      }
    });
  }

  /**
   * Returns this activity, for use inside anonymous classes where this names the inner object.
   */
  public BaseBrowserActivity getThisActivity()
  {
    return this;
  }

  public Context getContext()
  {
    return this;
  }

  /**
   * Continues an add-pair request 500 ms later on the UI thread. It registers an
   * AopSearchAsyncTaskCallback for the card in use (on top or pager) and clears the search, which
   * restarts the list and, once loaded, closes the card. It then sends the pair to Firebase, and
   * the key Firebase returns is stored with the pair in the local database under
   * DatabaseAdapterGuard.
   */
  private static class OnPairAddRequestContinueThread implements Runnable
  {
    private static final int WAIT_TIME = 500;
    private String abbrev;
    private String explanation;

    private static WeakReference<BaseBrowserActivity> parentActivityRef;

    public OnPairAddRequestContinueThread(BaseBrowserActivity bba, String abb, String expl)
    {
      parentActivityRef = new WeakReference<BaseBrowserActivity>(bba);

      this.abbrev = abb;
      this.explanation = expl;
    }

    @Override
    public void run()
    {
      try
      {
        Thread.sleep(WAIT_TIME);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }

      BaseBrowserActivity parent = parentActivityRef.get();
      if (parent != null)
      {
        parent.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            // check the view to display - the user can switch the view in the meantime
            if ((parent.addPairViewOnTop.getVisibility() == View.VISIBLE) && (parent.browserPageView.getVisibility() != View.VISIBLE) )
            {
              if (parent.searchAsyncTaskObservers == null)
                parent.searchAsyncTaskObservers = new ArrayList<>();

              parent.searchAsyncTaskObservers.add(new AopSearchAsyncTaskCallback(parent.getThisActivity(), AopSearchAsyncTaskCallback.ViewType.TOP_VIEW));
            }
            else
            {
              if (parent.searchAsyncTaskObservers == null)
                parent.searchAsyncTaskObservers = new ArrayList<>();

              parent.searchAsyncTaskObservers.add(new AopSearchAsyncTaskCallback(parent.getThisActivity(), AopSearchAsyncTaskCallback.ViewType.VIEW_PAGER));
            }

            parent.titleBarSearchET.setText("");

            parent.firebaseDBHelper.addAbbrevExplanationPair(abbrev,explanation, null,
                    new eu.ixtetro.Consts.Callback<String>()
                    {
                      @Override
                      public void call(String firebaseKey)
                      {
                        synchronized(DatabaseAdapterStat.DatabaseAdapterGuard)
                        {
                          DatabaseAdapterStat.Instance().addAbbrevExplanationPair (abbrev, explanation, firebaseKey);
                        }
                      }

                    }
            );
          }
        });
      }
    }
  }

  /**
   * Continues an ask request 550 ms later on the UI thread. It picks a search callback by the card
   * in use and by whether a rewarded video is needed (no credits and one loaded), then clears the
   * search. The abbreviation is submitted at once when there are credits or no video is loaded;
   * otherwise onRewarded submits it.
   */
  private static class OnAskUsersRequestContinueThread implements Runnable
  {
    private static final int WAIT_TIME = 550;

    private String abbrev = null;

    private static WeakReference<BaseBrowserActivity> parentActivityRef;

    public OnAskUsersRequestContinueThread(BaseBrowserActivity bba, String abb)
    {
      parentActivityRef = new WeakReference<BaseBrowserActivity>(bba);

      this.abbrev = abb;
    }

    @Override
    public void run()
    {
      try
      {
        Thread.sleep(WAIT_TIME);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }

      BaseBrowserActivity parent = parentActivityRef.get();

      if (parent != null)
      {
        parent.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            int credits = 0;
            boolean hasActiveQuestion = false;
            boolean rewardedIsLoaded = false;

            synchronized(UnknownAbbrevsStorage.getInstance().userInfoGuard)
            {
              credits = UnknownAbbrevsStorage.getInstance().creditsAvailable;
            }

            if ((parent.mRewardedAd != null)&&(parent.mRewardedAd.isLoaded()))
              rewardedIsLoaded = true;

            if (parent.searchAsyncTaskObservers == null)
              parent.searchAsyncTaskObservers = new ArrayList<>();

            if ((parent.askUsersViewOnTop.getVisibility() == View.VISIBLE) && (parent.browserPageView.getVisibility() != View.VISIBLE))
            {
              if ((credits <= 0)&&rewardedIsLoaded)
                parent.searchAsyncTaskObservers.add(new AuSearchAsyncTaskCallback(parent.getThisActivity(), AuSearchAsyncTaskCallback.ViewType.TOP_VIEW_WITH_REWARDED, abbrev));
              else
                parent.searchAsyncTaskObservers.add(new AuSearchAsyncTaskCallback(parent.getThisActivity(), AuSearchAsyncTaskCallback.ViewType.TOP_VIEW));
            }
            else
            {
              if ((credits <= 0)&&rewardedIsLoaded)
                parent.searchAsyncTaskObservers.add(new AuSearchAsyncTaskCallback(parent.getThisActivity(), AuSearchAsyncTaskCallback.ViewType.VIEW_PAGER_WITH_REWARDED, abbrev));
              else
                parent.searchAsyncTaskObservers.add(new AuSearchAsyncTaskCallback(parent.getThisActivity(), AuSearchAsyncTaskCallback.ViewType.VIEW_PAGER));
            }

            parent.titleBarSearchET.setText("");

            if ((credits > 0)||(!rewardedIsLoaded))
            {
              synchronized(UnknownAbbrevsStorage.getInstance().userInfoGuard)
              {
                if (UnknownAbbrevsStorage.getInstance().hasActiveQuestion == 1)
                  hasActiveQuestion = true;
              }
              // The active-question flag is read under userInfoGuard and passed to
              // initializeNewAbbrevAddition.
              if (hasActiveQuestion)
                parent.firebaseDBHelper.initializeNewAbbrevAddition(abbrev, true);
              else
                parent.firebaseDBHelper.initializeNewAbbrevAddition(abbrev, false);
            }
          }
        });
      }
    }
  }

    // ---------------------------------------------------------------------------------------------
    static class CustomRewardedAdListener implements RewardedVideoAdListener
    {
        enum ViewType
        {
            TOP_VIEW,
            VIEW_PAGER
        }
        /**
         * The listener remembers which card started a rewarded video and for which abbreviation.
         * onPause copies both into Storage and onResume restores them into the listener created
         * after recreation.
         */
        private static WeakReference<BaseBrowserActivity> parentActivityRef;                            // referencja na rodzica
        public CustomRewardedAdListener(BaseBrowserActivity bba)
        {
            parentActivityRef = new WeakReference<>(bba);
        }

        private ViewType viewType = null;                       ///< typ widoku, z ktorego wystartowalo wyswietlenie reklamy
        private String abbrevToSend = null;                     ///< skrot do wyslania

        @Override
        public void onRewardedVideoAdLoaded()
        {

        }

        /**
         * When the video opens, an on-top ask card is swapped for the browser page with the
         * toolbar and ad frame offsets reset, or the pager returns to page 1. The user therefore
         * lands on the browser when the video ends.
         */
        @Override
        public void onRewardedVideoAdOpened()
        {
            BaseBrowserActivity parent = parentActivityRef.get();
            if(parent != null)
            {
                if((viewType != null) && (viewType == ViewType.TOP_VIEW)) // reklama wystartowala z widoku na wierzchu
                {
                    parent.askUsersViewOnTop.setVisibility(View.GONE);
                    parent.browserPageView.setVisibility(View.VISIBLE); // zeby bylo cos w razie gdyby nie chcialo wyjsc z reklamy
                    parent.toolbar.setTranslationY(0);
                    parent.adWrapper.layout.setTranslationY(0);
                }
                else if((viewType != null) && (viewType == ViewType.VIEW_PAGER)) // reklama wystartowala z karty w ViewPagerze
                {
                    parent.viewPager.setCurrentItem(1, true); // wraca na karte przegladarki
                }
            }
        }

        @Override
        public void onRewardedVideoStarted()
        {

        }

        /**
         * Preloads the next rewarded video as soon as one closes.
         */
        @Override
        public void onRewardedVideoAdClosed()
        {
            BaseBrowserActivity parent = parentActivityRef.get();
            if(parent != null)
            {
                parent.requestNewRewardedAd();
            }
        }

        /**
         * A completed reward submits the stored abbreviation, passing whether the user already has
         * an active question.
         */
        @Override
        public void onRewarded(RewardItem rewardItem)
        {
            boolean localHasActiveQuestion;
            synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard)
            {
                if (UnknownAbbrevsStorage.getInstance().hasActiveQuestion == 1)
                    localHasActiveQuestion = true;
                else localHasActiveQuestion = false;
            }
            BaseBrowserActivity parent = parentActivityRef.get();
            if(parent != null)
            {
                if (localHasActiveQuestion) // uzytkownik ma juz aktywne pytanie
                {
                    parent.firebaseDBHelper.initializeNewAbbrevAddition(abbrevToSend, true);
                }
                else
                {
                    parent.firebaseDBHelper.initializeNewAbbrevAddition(abbrevToSend, false);
                }
            }
        }

        @Override
        public void onRewardedVideoAdLeftApplication()
        {

        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int i)
        {

        }

        public void setViewType(ViewType type)
        {
            this.viewType = type;
        }
        public void setAbbrevToSend(String abb)
        {
            this.abbrevToSend = abb;
        }
        public ViewType getViewType()
        {
            return this.viewType;
        }
        public String getAbbrevToSend()
        {
            return this.abbrevToSend;
        }
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * klasa pomocnicza przy obsludze eventow zwiazanych z zakladkami w ViewPagerze.
     * Przetwarza je i podmienia w elementach interfejsu itp
     */
    static class CustomViewPagerListener extends ViewPager.SimpleOnPageChangeListener
    {
        /**
         * Parent reference used by the page callbacks; they do nothing once the activity has been
         * collected.
         */
        private static WeakReference<BaseBrowserActivity> parentRef;

        public CustomViewPagerListener(BaseBrowserActivity bba)
        {
            parentRef = new WeakReference<>(bba);
        }

        /**
         * When a side card settles exactly (offset 0 on page 2 or page 0), its first field takes
         * focus and the keyboard is forced open.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            BaseBrowserActivity parent = parentRef.get();
            if(parent != null)
            {
                InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(position == 2 && positionOffset == 0 && positionOffsetPixels == 0)
                {
                    View inflatedView = parent.findViewById(R.id.askUsersIncludeLayoutInViewPager);
                    EditText aulEditText = (EditText) inflatedView.findViewById(R.id.aulEditText);// abbrev ul
                    if(aulEditText != null)
                    {
                        aulEditText.requestFocus();
                        imm.showSoftInput(aulEditText, InputMethodManager.SHOW_FORCED);
                    }

                }
                else if(position == 0 && positionOffset == 0 && positionOffsetPixels == 0)
                {
                    View inflatedView = parent.findViewById(R.id.addPairIncludeLayoutInViewPager);
                    EditText aoplAbbrevEditText = (EditText) inflatedView.findViewById(R.id.aoplAbbrevEditText);// abbrev addpair
                    if(aoplAbbrevEditText != null)
                    {
                        aoplAbbrevEditText.requestFocus();
                        imm.showSoftInput(aoplAbbrevEditText, InputMethodManager.SHOW_FORCED);
                    }
                }
            }

        }


        // view pager notification
        @Override
        public void onPageSelected(int position)
        {
            // Copies the search text into the selected card's abbreviation field unless the field
            // already starts with it; on the add-pair card the explanation is cleared at the same
            // time. On the ask card it also updates the ad warning from credits and ad state.
            super.onPageSelected(position);
            BaseBrowserActivity parent = parentRef.get();
            if(parent != null)
            {
                String searchContent = parent.titleBarSearchET.getText().toString();
                if(searchContent != null)
                {
                    if (position == 2) // ask users
                    {
                        int creditsAvailable;
                        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard)
                        {
                            creditsAvailable = UnknownAbbrevsStorage.getInstance().creditsAvailable;
                        }
                        View inflatedView = parent.findViewById(R.id.askUsersIncludeLayoutInViewPager);
                        EditText aulEditText = (EditText) inflatedView.findViewById(R.id.aulEditText);// abbrev ul
                        if(aulEditText != null)
                        {
                            if ((aulEditText.getText().toString().length() <= 0) || !aulEditText.getText().toString().startsWith(searchContent)) // nie ma zadnej nazwy albo ma ale nie zaczyna sie od tej co jest w titleBar
                            {
                                aulEditText.setText(searchContent);
                            }
                        }
                        if ((creditsAvailable <= 0) && !parent.areAdsDisabled)
                            parent.findViewById(R.id.askUsersIncludeLayoutInViewPager).findViewById(R.id.aulAdWarning).setVisibility(View.VISIBLE);
                        else
                            parent.findViewById(R.id.askUsersIncludeLayoutInViewPager).findViewById(R.id.aulAdWarning).setVisibility(View.GONE);
                    }
                    else
                    if (position == 0) // add pair
                    {
                        View inflatedView = parent.findViewById(R.id.addPairIncludeLayoutInViewPager);
                        EditText aoplAbbrevEditText = (EditText) inflatedView.findViewById(R.id.aoplAbbrevEditText);// abbrev ul
                        EditText aoplExplanEditText = (EditText) inflatedView.findViewById(R.id.aoplExplanEditText);// explanation ul
                        if(aoplAbbrevEditText != null && aoplExplanEditText != null)
                        {
                            if ((aoplAbbrevEditText.getText().toString().length() <= 0) || !aoplAbbrevEditText.getText().toString().startsWith(searchContent)) // nie ma zadnej nazwy albo ma ale nie zaczyna sie od tej co jest w titleBar
                            {
                                aoplAbbrevEditText.setText(searchContent);
                                aoplExplanEditText.setText("");
                            }
                        }
                    }
                }
            }

        }
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * klasa od animacji przejsc perspektywicznych na listach itp
     */
    static class DepthPageTransformer implements ViewPager.PageTransformer
    {
        private static WeakReference<BaseBrowserActivity> parentActivityRef;                            // referencja na rodzica
        public DepthPageTransformer(BaseBrowserActivity parent)
        {
            parentActivityRef = new WeakReference<>(parent);
        }

        private static final float MIN_SCALE = 0.75f;

        /**
         * position is the page's offset from centre in page widths: -1 is one page left, 0
         * centred, 1 one page right. The browser page stays untouched. On side cards only the main
         * layout fades, scales toward MIN_SCALE and is shifted by pageWidth × -position to stay in
         * place, while the ad frames are reset. Example: position 0.5 gives alpha 0.5 and scale
         * 0.875.
         */
        @Override
        public void transformPage(View view, float position)
        {
            int pageWidth = view.getWidth();
            BaseBrowserActivity parent = parentActivityRef.get();
            View browserPageView = null;
            if(parent != null)
            {
                browserPageView = parent.findViewById(R.id.browserIncludeLayoutInViewPager); // nie stosujemy tu animacji dla karty przegladarki
            }

            // Pages more than one width away are made fully transparent.
            if (position < -1)
            { // this page is way off-screen to the left.
                view.setAlpha(0);
            }
            else if (position <= 0)
            { // moving from center to left

                if(view == browserPageView)
                {
                    view.setAlpha(1);
                    view.setTranslationX(0);
                    view.setScaleX(1);
                    view.setScaleY(1);
                }
                else
                {
                    view.setAlpha(1);

                    View localView = view.findViewById(R.id.aoplMainRL);
                    if(localView != null)
                    {
                        localView.setAlpha(1 + position);
                        localView.setTranslationX(pageWidth * -position);
                        float scaleFactor = MIN_SCALE + (1 - Math.abs(position)) * (1 - MIN_SCALE);
                        localView.setScaleX(scaleFactor);
                        localView.setScaleY(scaleFactor);
                    }

                    localView = view.findViewById(R.id.aulMainRL);
                    if(localView != null)
                    {
                        localView.setAlpha(1 + position);
                        localView.setTranslationX(pageWidth * -position);
                        float scaleFactor = MIN_SCALE + (1 - Math.abs(position)) * (1 - MIN_SCALE);
                        localView.setScaleX(scaleFactor);
                        localView.setScaleY(scaleFactor);
                    }

                    localView = view.findViewById(R.id.aoplFrameAd);
                    if(localView != null)
                    {
                        localView.setAlpha(1);
                        localView.setTranslationX(0);
                        localView.setScaleX(1);
                        localView.setScaleY(1);
                    }

                    localView = view.findViewById(R.id.aulFrameAd);
                    if(localView != null)
                    {
                        localView.setAlpha(1);
                        localView.setTranslationX(0);
                        localView.setScaleX(1);
                        localView.setScaleY(1);
                    }
                }

            }
            else if (position <= 1)
            { // moving from center to right
                if(view == browserPageView)
                {
                    view.setAlpha(1);
                    view.setTranslationX(0);
                    view.setScaleX(1);
                    view.setScaleY(1);
                }
                else {
                    view.setAlpha(1);
                    View localView = view.findViewById(R.id.aoplMainRL);
                    if (localView != null)
                    {
                        localView.setAlpha(1 - position);
                        localView.setTranslationX(pageWidth * -position);
                        float scaleFactor = MIN_SCALE + (1 - Math.abs(position)) * (1 - MIN_SCALE);
                        localView.setScaleX(scaleFactor);
                        localView.setScaleY(scaleFactor);
                    }

                    localView = view.findViewById(R.id.aulMainRL);
                    if (localView != null)
                    {
                        localView.setAlpha(1 - position);
                        localView.setTranslationX(pageWidth * -position);
                        float scaleFactor = MIN_SCALE + (1 - Math.abs(position)) * (1 - MIN_SCALE);
                        localView.setScaleX(scaleFactor);
                        localView.setScaleY(scaleFactor);
                    }

                    localView = view.findViewById(R.id.aoplFrameAd);
                    if(localView != null)
                    {
                        localView.setAlpha(1);
                        localView.setTranslationX(0);
                        localView.setScaleX(1);
                        localView.setScaleY(1);
                    }

                    localView = view.findViewById(R.id.aulFrameAd);
                    if(localView != null)
                    {
                        localView.setAlpha(1);
                        localView.setTranslationX(0);
                        localView.setScaleX(1);
                        localView.setScaleY(1);
                    }
                }
            }
            else
            { // this page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * adapter od zakladek menu z przewijaniem
     */
    public static class ScreenSlidePagerAdapter extends PagerAdapter
    {
        private static WeakReference<BaseBrowserActivity> parentActivityRef;    // referencja na rodzica
        private CardStatus askUsersStatus;                                      ///< czy karta ask users jest wyswietlana
        private CardStatus addPairStatus;                                       ///< czy karta add pair do customowej listy jest wyswietlana
        private CardStatus browserStatus;                                       ///< czy karta z przegladarka sie liczy jako pozycja w pagerze

        enum CardStatus
        {
            ENABLED,    // rozwazane jako karta w viewPagerze
            DISABLED    // NIE rozwazana jako karta w viewPagerze
        }

        public ScreenSlidePagerAdapter(BaseBrowserActivity parent)
        {
            parentActivityRef = new WeakReference<>(parent);
            askUsersStatus = CardStatus.ENABLED;
            addPairStatus = CardStatus.ENABLED;
            browserStatus = CardStatus.ENABLED;
        }



        /**
         * Three pages minus each disabled card. The pages are views already in the activity
         * layout: instantiateItem returns them by id and destroyItem leaves them in place, so
         * nothing is inflated or removed.
         */
        @Override
        public int getCount()
        {
            int retValue = 3;

            if(askUsersStatus == CardStatus.DISABLED)
                retValue--;

            if(addPairStatus == CardStatus.DISABLED)
                retValue--;

            if(browserStatus == CardStatus.DISABLED)
                retValue--;

            return retValue;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }

        /**
         * A disabled card, a collected parent or an unknown position returns null for that
         * position.
         */
        @Override
        public Object instantiateItem(ViewGroup collection, int position)
        {
            View inflatedView = null;

            BaseBrowserActivity parent = parentActivityRef.get();
            if(parent != null)
            {
                if (position == 0)
                {
                    if(addPairStatus == CardStatus.ENABLED)
                        inflatedView = parent.findViewById(R.id.addPairIncludeLayoutInViewPager);
                }
                else
                if (position == 1)
                {
                    if(browserStatus == CardStatus.ENABLED)
                        inflatedView = parent.findViewById(R.id.browserIncludeLayoutInViewPager);
                }
                else
                if (position == 2)
                {
                    if(askUsersStatus == CardStatus.ENABLED)
                        inflatedView = parent.findViewById(R.id.askUsersIncludeLayoutInViewPager);

                }
            }
            return inflatedView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object){
            // nop.
        }

        /**
         * Disabling the ask card also hides its view, and notifyDataSetChanged makes the pager
         * read the new count.
         */
        public void setAskUsersStatus(CardStatus askUsersStatus)
        {
            this.askUsersStatus = askUsersStatus;
            BaseBrowserActivity parent = parentActivityRef.get();
            if(parent != null)
            {
                if(askUsersStatus == CardStatus.DISABLED)
                    parent.findViewById(R.id.askUsersIncludeLayoutInViewPager).setVisibility(View.GONE);
                else
                    parent.findViewById(R.id.askUsersIncludeLayoutInViewPager).setVisibility(View.VISIBLE);
            }
            notifyDataSetChanged();
        }

        public void setAddPairStatus(CardStatus addPairStatus)
        {
            this.addPairStatus = addPairStatus;
            notifyDataSetChanged();
        }

        public void setBrowserStatus(CardStatus browserStatus)
        {
            this.browserStatus = browserStatus;
            notifyDataSetChanged();
        }
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * receiver, ktory wyswietla okienko z notyfikacji gdy aktywnosc jest uruchomiona
     */
    public static class FirebaseMessageReceiver extends BroadcastReceiver
    {
        private static WeakReference<BaseBrowserActivity> parentActivityRef;                            // referencja na rodzica
        public static final String ACTION = "eu.ixtetro.NativeMedAbbrev.FIREBASE_MESSAGE_RECEIVER";

        public FirebaseMessageReceiver(BaseBrowserActivity parent)
        {
            parentActivityRef = new WeakReference<>(parent);
        }

        /**
         * Acts only on FirebaseMessageReceiver.ACTION and only while the activity status is
         * ACTIVITY_RUNNING. It then shows the products dialog with the broadcast's extras.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals(ACTION))
            {
                BaseBrowserActivity parent = parentActivityRef.get();
                if(parent != null)
                {
                    boolean showDlg = false;
                    synchronized (Storage.getInstance().BaseBrowserActivityStatusGuard)
                    {
                        if(Storage.getInstance().baseBrowserActivityStatus == StorageEnum.ACTIVITY_RUNNING) // aktywnosc jest uruchomiona
                        {
                            showDlg = true;
                        }
                    }

                    if(showDlg)
                    {
                        if(intent.getExtras() != null)
                            parent.showProductsDialog(intent.getExtras());
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * runnable do przygotowania danych notyfikacji i zlecenia wyswietlenia okienka
     */
    private static class FirebaseMessageHandleRunnable implements Runnable
    {
        private static WeakReference<BaseBrowserActivity> parentActivityRef;                            // referencja na rodzica
        private Intent incomingIntent = null;                       ///< intent wywolujacy
        private Bundle incomingExtras = null;                       ///< extrasy wywolujace
        private String notificationID = null;                       ///< id notyfikacji
        private DataSnapshot dataSnapshot = null;                   ///< wynik zapytania do BD
        private CountDownLatch latch = null;                        ///< latch do zsynchronizowania glownego threada z watkiem ze zlecaniem info do bazy
        private String message = null;                              ///< message do okienka
        private String header = null;                               ///< header do okienka
        private List<NotificationHandleService.Button> buttonsList = null;      ///< lista z buttonami
        private boolean error = false;

        public FirebaseMessageHandleRunnable(BaseBrowserActivity par, Intent incomInt)
        {
            parentActivityRef = new WeakReference<>(par);
            incomingIntent = incomInt;
        }

        /**
         * Runs on a worker thread. When "DataPayloadComplete" is "false", the notification is read
         * from the Firebase "Notifications" node by NotificationID (first match only) and the
         * thread waits on a latch; otherwise the intent extras are used, with Buttons parsed from
         * JSON. The bundle is broadcast to FirebaseMessageReceiver after appReadyLatch opens.
         * Missing buttons, an error or a parse failure sends nothing.
         */
        @Override
        public void run()
        {
            incomingExtras = incomingIntent.getExtras();
            if (incomingExtras != null && incomingExtras.containsKey("eu.ixtetro.NotifID"))
            {
                notificationID = incomingExtras.getString("eu.ixtetro.NotifID");
                Log.d("Problem10", "Ustalenie ID");
            }

            if(notificationID != null) // o ile jest extra z notifid i samo extra w ogole to:
            {
                if(incomingExtras != null && incomingExtras.containsKey("DataPayloadComplete"))
                {
                    // A fresh latch of count 1 is opened either by the Firebase callbacks or
                    // immediately when the payload was complete.
                    latch = new CountDownLatch(1);
                    error = false;
                    // jezeli dane w polu data nie sa kompletne - zlecic zapytanie do Firebase'a na podstawie notifid zeby odciagnac dane o notyfikacji
                    if(incomingExtras.getString("DataPayloadComplete").equals("false"))
                    {

                        FirebaseDatabase.getInstance().getReference()
                                .child("Notifications")
                                .orderByChild("NotificationID")
                                .equalTo(notificationID)
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(final DataSnapshot ds)
                                    {
                                        // Firebase delivers this callback on the main thread. The
                                        // result is handed to a new thread that stores the first
                                        // child, or marks an error, and counts down the latch that
                                        // this runnable is waiting on.
                                        new Thread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if(ds != null)
                                                {
                                                    if(ds.exists())
                                                    {
                                                        for(DataSnapshot snap : ds.getChildren())
                                                        {
                                                            dataSnapshot = snap;
                                                            break; // wezmie tylko pierwsze, niech baza i klucze to ogarniaja zeby nie bylo duplikatow
                                                        }
                                                    }
                                                    else error = true;
                                                }
                                                else error = true;
                                                latch.countDown();
                                            }
                                        }).start();
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                error = true;
                                                latch.countDown();
                                            }
                                        }).start();

                                    }
                                });
                    }
                    else latch.countDown();

                    // poczekaj
                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // skoro juz dostalismy z bd dane i nie bylo tam nullpointerow i error nie wystapil to probujemy parsowac, inaczej bierzemy z receivowanego intenta
                    boolean exceptionCaught = false;
                    // Database data wins when it arrived without error. Otherwise a complete
                    // payload is read from the extras, where "Buttons" is a JSON object whose
                    // values each hold "Label" and "URL".
                    if(dataSnapshot != null && !error)
                    {
                        message = (String)dataSnapshot.child("Message").getValue();
                        if (dataSnapshot.hasChild("Header"))
                            header = (String)dataSnapshot.child("Header").getValue();

                        if (dataSnapshot.hasChild("Buttons"))
                        {
                            buttonsList = new ArrayList<>();
                            for (DataSnapshot buttonSnapshot : dataSnapshot.child("Buttons").getChildren())
                            {
                                buttonsList.add(new NotificationHandleService.Button((String)buttonSnapshot.child("Label").getValue(),
                                        (String)buttonSnapshot.child("URL").getValue()));
                            }
                        }
                    }
                    else if(!error) // dane przyszly w payloadzie - bierzemy je z extrasow intenta
                    {
                        message = incomingExtras.getString("Message");
                        if (incomingExtras.containsKey("Header"))
                            header = incomingExtras.getString("Header");

                        if (incomingExtras.containsKey("Buttons"))
                        {
                            try
                            {
                                JSONObject jsonObject = new JSONObject(incomingExtras.getString("Buttons"));
                                Iterator<String> iter = jsonObject.keys();
                                buttonsList = new ArrayList<>();
                                while (iter.hasNext())
                                {
                                    JSONObject button = jsonObject.getJSONObject(iter.next());
                                    buttonsList.add(new NotificationHandleService.Button(button.getString("Label"),
                                            button.getString("URL")));
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                Log.d("Problem10", "Wyjatek przy parsowaniu JSONa: " + e.toString());
                                exceptionCaught = true;
                            }
                        }
                    }

                    // Buttons are packed as "Button0", "Button1" and so on inside a "Buttons"
                    // bundle. A missing header becomes an empty string.
                    if(!exceptionCaught && !error)
                    {
                        boolean missingData = false; // czy mimo czesciowo załadowanych danych zabraklo tam czegos
                        Bundle notifBundle = new Bundle();
                        notifBundle.putString("eu.ixtetro.NotifID", notificationID);
                        notifBundle.putString("DataPayloadComplete", incomingExtras.getString("DataPayloadComplete"));
                        notifBundle.putString("Message", message);
                        if(header != null && !header.isEmpty())
                            notifBundle.putString("Header", header);
                        else notifBundle.putString("Header", "");

                        if(buttonsList != null && !buttonsList.isEmpty())
                        {
                            Bundle buttonsBundle = new Bundle();
                            for(int i=0; i<buttonsList.size(); i++)
                            {
                                Bundle singleButton = new Bundle();
                                singleButton.putString("Label", buttonsList.get(i).label);
                                singleButton.putString("URL", buttonsList.get(i).URL);
                                buttonsBundle.putBundle("Button"+i, singleButton);
                            }
                            notifBundle.putBundle("Buttons", buttonsBundle);
                        }
                        else missingData = true; // zabraklo w danych przyslanych guzikow

                        // bez guzikow nie zlecamy wyswietlenia okienka
                        if(!missingData)
                        {
                            // appReadyLatch is counted down by onPostResume's delayed task, so the
                            // dialog is requested only after the activity has finished starting. A
                            // null latch means this activity was not launched by a notification,
                            // and nothing is sent.
                            BaseBrowserActivity parent = parentActivityRef.get();
                            if(parent != null && parent.appReadyLatch != null)
                            {

                                try
                                {
                                    Log.d("Problem10", "Bede czekal na ostateczne odpalenie sie aplikacji");
                                    parent.appReadyLatch.await();
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                                Log.d("Problem10", "Kompletnie odpalona aplikacja zwolnila latcha, zlecam wyswietlenie okienka");
                                Intent intent = new Intent(FirebaseMessageReceiver.ACTION);
                                intent.putExtras(notifBundle);
                                parent.sendBroadcast(intent);
                            }
                        }

                    }
                }
            }




        }
    }

/**
 * Times a press on the hidden key button. killWithTimeCheck ends the press with a time check and
 * killNoTimeCheck ends it silently; RunningFlagGuard protects isThreadRunning.
 */
public static class ShowFirebaseKeyThread extends Thread {
    private static final int SHOW_THRESHOLD = 7 * 1000;
    private static WeakReference<BaseBrowserActivity> parentActivityRef = null;
    public static final Object RunningFlagGuard = new Object();
    volatile boolean checkTimeOrder = false;
    int timeElapsed = 0;
    volatile boolean isThreadRunning = true;

    public ShowFirebaseKeyThread(BaseBrowserActivity parentActivity) {
        super();
        checkTimeOrder = false;
        timeElapsed = 0;
        parentActivityRef = new WeakReference<BaseBrowserActivity>(parentActivity);
    }

    /**
     * Hides the button at once on release. run then either shows the stored key (press of at least
     * 7 s) or brings the button back.
     */
    public synchronized void killWithTimeCheck() {
        final BaseBrowserActivity parent = parentActivityRef.get();
        if (parent != null) {
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    parent.firebaseKeyHiddenBtn.setVisibility(View.GONE);
                }
            });
        }

        checkTimeOrder = true;
        synchronized (RunningFlagGuard) {
            isThreadRunning = false;
        }
    }

    public synchronized void killNoTimeCheck() {
        synchronized (RunningFlagGuard) {
            isThreadRunning = false;
        }
    }

    /**
     * Counts elapsed time in 100 ms steps and stops itself after 60 s, until killed. After a timed
     * kill, a press of 7 s or more shows "firebasekey" unless the preference holds its "null"
     * default; a shorter press shows the button again.
     */
    public void run() {
        boolean localThreadRunningFlag = true;
        while (localThreadRunningFlag) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (timeElapsed < 60 * 1000) { //1 min
                timeElapsed += 100;
            } else {
                synchronized (RunningFlagGuard) {
                    isThreadRunning = false;
                }
            }
            synchronized (RunningFlagGuard) {
                localThreadRunningFlag = isThreadRunning;
            }
        }

        if (checkTimeOrder) {
            if (timeElapsed >= 7 * 1000) //7 sec
            {
                final BaseBrowserActivity parent = parentActivityRef.get();
                if (parent != null) {
                    parent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String dbKey = parent.getSharedPreferences("options", Context.MODE_PRIVATE).getString("firebasekey", "null");
                            if (!dbKey.equals("null")) {
                                parent.firebaseKeyHiddenTV.setText(dbKey);
                                parent.firebaseKeyHiddenTV.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            } else //clicked
            {
                final BaseBrowserActivity parent = parentActivityRef.get();
                if (parent != null) {
                    parent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parent.firebaseKeyHiddenBtn.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
        isThreadRunning = false;
    }
}

//region StartsThread
public static class ShowStartsCounterThread extends Thread {
    /**
     * Shared parent reference; each new thread sets it to the activity that started it.
     */
    private static WeakReference<BaseBrowserActivity> parentActivityRef = null;
    public volatile boolean isThreadRunning = true;

    boolean tapSensitive = true;
    public int tapNumber = 0;
    int downCounterValue = 1500;

    public ShowStartsCounterThread(BaseBrowserActivity parentActivity) {
        super();
        parentActivityRef = new WeakReference<BaseBrowserActivity>(parentActivity);
    }

    /**
     * Restarts the tap window while taps still count. Once three taps are seen, tapSensitive is
     * false and resets are ignored.
     */
    public void resetDownCounterValue() {
        if (tapSensitive) downCounterValue = 1500;
    }

    /**
     * Phase one counts down 1500 one-millisecond sleeps, restarted by each tap; a third tap ends
     * it early and clears tapSensitive. The counter label is then shown for 4000 more sleeps and
     * the version label restored. sleep(1) lasts at least 1 ms, so both windows are lower bounds.
     */
    @Override
    public void run() {
        while (downCounterValue > 0 && isThreadRunning) {
            if (tapNumber >= 3) {
                downCounterValue = 0;
                tapSensitive = false;
            }
            --downCounterValue;
            try {
                sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (!tapSensitive) //tapped at least three times: show the counter for a while
        {
            BaseBrowserActivity activity = parentActivityRef.get();
            if (activity != null) activity.showStartCounterValue();
            downCounterValue = 4000;
            while (downCounterValue > 0 && !tapSensitive) {
                --downCounterValue;
                try {
                    sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (activity != null) activity.hideStartsCounterValue();
        }
        isThreadRunning = false;
    }
}

//endregion StartsThread

//region RemoteConfigJSONAsyncTask
public static class RemoteConfigJSONAsyncTask extends AsyncTask<Void, Void, Void> {

    String versionNumber = "";
    String thisAppVersionNumber = "";
    List<String> whatsNewArray = null;
    JSONObject messageObject = null;
    JSONObject whatsNewJSON = null;
    String localeLanguage = "";

    /**
     * Both references are held weakly. The string is also kept by the caller's remoteJSONString
     * field.
     */
    private static WeakReference<Context> applicationContextRef = null;
    private static WeakReference<String> remoteJSONStringRef = null;

    boolean showPopup = false;

    public RemoteConfigJSONAsyncTask (Context appContext, String remJSON){
        super();
        whatsNewArray = new ArrayList<>();
        applicationContextRef = new WeakReference<Context>(appContext);
        remoteJSONStringRef = new WeakReference<String>(remJSON);

    }

    /**
     * Parses the remote JSON. A popup is prepared only when whatsNew.version compares greater than
     * the installed versionName and the whatsNew object differs from the one saved under
     * "rem_con_whatsnew". Notes come from "content" plus the upper-case device language, or from
     * "contentEN" when that key is missing. Example: a German device uses "contentDE" if present.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        Context applicationContext = applicationContextRef.get();
        String remoteJSONString = remoteJSONStringRef.get();
        if (applicationContext != null){
            if ((remoteJSONString != null)){
                try {
                    messageObject = new JSONObject(remoteJSONString);
                    if (messageObject.has("whatsNew")) {
                        whatsNewJSON = messageObject.getJSONObject("whatsNew");
                        versionNumber = whatsNewJSON.getString("version");
                        PackageInfo versionInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
                        thisAppVersionNumber = versionInfo.versionName;
                        if (Utils.compareAppVersions(versionNumber, thisAppVersionNumber) > 0) {
                            if (!applicationContext.getSharedPreferences("options", Context.MODE_PRIVATE).getString("rem_con_whatsnew", "null").equals((whatsNewJSON.toString()))) {
                                localeLanguage = Locale.getDefault().getLanguage().toUpperCase();
                                if (whatsNewJSON.has("content" + localeLanguage)) {
                                    for (int i = 0; i < whatsNewJSON.getJSONArray("content" + localeLanguage).length(); ++i)
                                        whatsNewArray.add(whatsNewJSON.getJSONArray("content" + localeLanguage).getString(i));
                                    showPopup = true;
                                } else {
                                    for (int i = 0; i < whatsNewJSON.getJSONArray("contentEN").length(); ++i)
                                        whatsNewArray.add(whatsNewJSON.getJSONArray("contentEN").getString(i));
                                    showPopup = true;
                                }
                            }
                        }
                    }
                } catch (JSONException | PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Sends "NewVersionDlg" to the BBAReceiver action once per process, guarded by
     * wasNewVersionPopupShown. onReceivedBroadcast builds the dialog from the extras.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (showPopup)
            if (!Storage.getInstance().wasNewVersionPopupShown) {
                Intent broadcastIntent = new Intent("eu.ixtetro.NativeMedAbbrev.BBAReceiver");
                broadcastIntent.putExtra("MethodName","NewVersionDlg");
                broadcastIntent.putExtra("VersionNumber",versionNumber);
                broadcastIntent.putExtra("WhatsNewArray",whatsNewArray.toArray(new String[0]));
                broadcastIntent.putExtra("WhatsNewJSON",whatsNewJSON.toString());
                Context applicationContext = applicationContextRef.get();
                if (applicationContext != null) applicationContext.sendBroadcast(broadcastIntent);
            }
    }
}

//endregion RemoteConfigJSONAsyncTask

public static class AopSearchAsyncTaskCallback implements SearchAsyncTaskCallback {
    /**
     * Selects what happens after the search: TOP_VIEW closes the on-top add-pair card with its
     * reverse animation, and VIEW_PAGER pages back to the browser.
     */
    enum ViewType {VIEW_PAGER, TOP_VIEW}

    private static WeakReference<BaseBrowserActivity> parentRef =null;
    private ViewType type = ViewType.TOP_VIEW;

    public AopSearchAsyncTaskCallback(BaseBrowserActivity bba, ViewType t)
    {
        parentRef = new WeakReference<BaseBrowserActivity>(bba);
        type = t;
    }

    /**
     * Runs once after the search cleared by an add-pair request finishes. It removes itself,
     * leaves editing mode and hides the mode and voice buttons, then closes the card according to
     * its type.
     */
    @Override
    public void onSearchFinished() {
        BaseBrowserActivity bba = parentRef.get();
        if (bba != null) {
            bba.searchAsyncTaskObservers.remove(this);
            bba.titleBarSearchET.setCursorVisible(false);
            bba.searchCursorVisible = false;
            bba.titleBarSearchET.setHintTextColor(bba.getResources().getColor(R.color.hintColorWhite));
            bba.btn_SearchMode.setVisibility(View.GONE);
            bba.btnVoiceSearch.setVisibility(View.GONE);

            if (type == ViewType.TOP_VIEW) {
                bba.animation = new FakeItemSwipeAnimation(bba.getContext());
                bba.animation.browserToAddPair(0);
            } else {
                bba.viewPager.setCurrentItem(1, true);
            }
        }
    }
}

/**
 * Ask-card counterpart of AopSearchAsyncTaskCallback. The rewarded types also carry the
 * abbreviation to submit after the video.
 */
public static class AuSearchAsyncTaskCallback implements SearchAsyncTaskCallback {
    enum ViewType {VIEW_PAGER, TOP_VIEW, VIEW_PAGER_WITH_REWARDED, TOP_VIEW_WITH_REWARDED}

    private static WeakReference<BaseBrowserActivity> parentRef = null;
    private ViewType type = ViewType.TOP_VIEW;
    private String abbrevToAsk = null;

    public AuSearchAsyncTaskCallback(BaseBrowserActivity bba, ViewType t) {
        parentRef = new WeakReference<BaseBrowserActivity>(bba);
        type = t;
        abbrevToAsk = null;
    }

    public AuSearchAsyncTaskCallback(BaseBrowserActivity bba, ViewType t, String abbrev) {
        parentRef = new WeakReference<BaseBrowserActivity>(bba);
        type = t;
        abbrevToAsk = abbrev;
    }

    /**
     * For the plain types this closes the card or pages back as in the add-pair callback. The
     * rewarded types instead store the abbreviation and start side in the rewarded listener, set
     * rewardedAboutToStart so onPause saves a neutral state, and show the video.
     */
    @Override
    public void onSearchFinished() {
        BaseBrowserActivity bba = parentRef.get();
        if (bba != null) {
            bba.searchAsyncTaskObservers.remove(this);
            bba.titleBarSearchET.setCursorVisible(false);
            bba.searchCursorVisible = false;
            bba.titleBarSearchET.setHintTextColor(bba.getResources().getColor(R.color.hintColorWhite));
            bba.btn_SearchMode.setVisibility(View.GONE);
            bba.btnVoiceSearch.setVisibility(View.GONE);


            if (type == ViewType.TOP_VIEW) {
                bba.animation = new FakeItemSwipeAnimation(bba.getContext());
                bba.animation.browserToAskUsers(0);
            } else {
                if (type == ViewType.VIEW_PAGER) {
                    bba.viewPager.setCurrentItem(1, true);
                } else {
                    if (type == ViewType.TOP_VIEW_WITH_REWARDED || type == ViewType.VIEW_PAGER_WITH_REWARDED) {
                        bba.rewardedAdListener.setAbbrevToSend(abbrevToAsk);
                        if (type == ViewType.TOP_VIEW_WITH_REWARDED)
                            bba.rewardedAdListener.setViewType(CustomRewardedAdListener.ViewType.TOP_VIEW);
                        else
                            bba.rewardedAdListener.setViewType(CustomRewardedAdListener.ViewType.VIEW_PAGER);
                        bba.rewardedAboutToStart = true;
                        bba.mRewardedAd.show();
                    }
                }
            }
        }
    }
}
}
