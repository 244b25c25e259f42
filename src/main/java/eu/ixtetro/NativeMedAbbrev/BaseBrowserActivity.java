package eu.ixtetro.NativeMedAbbrev;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.share.widget.LikeView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import eu.ixtetro.AddOwnPair.IAopOut;
import eu.ixtetro.Animations.FakeItemSwipeAnimation;
import eu.ixtetro.AskUsers.IAuOut;
import eu.ixtetro.BillingTools.BillingReceiver;
import eu.ixtetro.BillingTools.BillingResult;
import eu.ixtetro.BillingTools.BillingService;
import eu.ixtetro.BillingTools.InAppItems;
import eu.ixtetro.BillingTools.Purchase;
import eu.ixtetro.ListItem.BaseItem;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.AskingDialog;
import eu.ixtetro.UnknownAbbrevs.BtnAskCustomRelativeLayout;
import eu.ixtetro.UnknownAbbrevs.CustomBtnAsk;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

/**
 * Base screen for the abbreviation browser. It holds the views, ad wrappers, billing objects and
 * Firebase helpers that subclasses share, and it also acts as the loader callback for the list
 * items.
 */
public abstract class BaseBrowserActivity extends AppCompatActivity implements IFirebaseDBHelper,
                                            NativeMedAbbrevInterface,  ActivityReceiverInterface,
                                            LoaderManager.LoaderCallbacks<List<BaseItem>>
{
    public static final String TAG = "BrowserActiv";

    /**
     * Request codes let onActivityResult tell the ad web viewer result apart from the billing
     * purchase flow, so the two values must stay different.
     */
    static final int AD_WEB_VIEWER_REQUEST = 45459;
    static final int RC_REQUEST = 45454;
    // SKU of the ads-free purchase
    static final String SKU_ADS_FREE = "eu.ixtetro.option.adfree";
    /**
     * -1 means the screen size has not been measured yet. Both values are static, so every
     * instance shares them.
     */
    static int screenWidth = -1, screenHeight = -1;

    private static boolean searchAbbrevOnly = false;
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
    public View askUsersViewOnTop;
    BtnAskCustomRelativeLayout askingButtonsParentLL;
    IAuOut auListener;
    ScrollView backgroundImScroll;
    BillingReceiver.IabBroadcastListener billBroadcastListener;
    BillingReceiver billReceive;
    BillingService billServ;
    DrawerLayout browserDrawerLayout;
    MyCustomDrawerToggle browserDrawerToggle;
    public View browserPageView;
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
    SpannableString letterSpannable;
    int letterViewHeight;
    int letterViewWidth;
    TextView licenseLabel;
    ListArrayMaterialAdapter listArrayMaterialAdapter;
    boolean lvShow;
    InterstitialAd mInterstitialAd;
    RewardedVideoAd mRewardedAd;
    TextView noResultsTextView1;
    TextView noResultsTextView2;
    ScreenSlidePagerAdapter pagerAdapter;
    TextView purchaseLabel;
    ImageView queryMic;
    Map<String, Object> remoteConfigDefaultValues;
    CustomRewardedAdListener rewardedAdListener;
    RelativeLayout rlBtnBuyPremium;
    RelativeLayout rlPurchaseLabel;
    Random rnd;
    Typeface robotoMediumTypeface;
    public MyRecycler rvItemsGrid;
    float screenDensity;
    boolean searchCursorVisible;
    Snackbar searchOptionSnackbar;
    ImageView searchQueryRemove;
    boolean showNoMore;
    EditText titleBarSearchET;
    public Toolbar toolbar;
    TextView tvHamburgerCreated;
    TextView tvHamburgerLicense1;
    TextView tvHamburgerTitle;
    TextView tvHamburgerWiki3;
    TextView tvhamburgerWiki1;
    Typeface typeface;
    Snackbar unknownAbbrevsSnackbar;
    CustomViewPager viewPager;
    TextView wikiUrlLabel;
    String installedDatabaseVersion = "";
    boolean rewardedAboutToStart = false;
    Intent postInterstitialIntent = null;
    protected String adUnitID = "";

    public String getLanguageShortcut(){
        String lang = getResources().getString(R.string.language);
        return(lang);
    }

    CustomViewPagerListener customViewPagerListener = null;

    boolean abbrevsShown = false;
    SearchView searchView = null;
    MenuItem searchItem = null;
    String previousSearchQuery = "";
    String currentSearchQuery = "";

    boolean isAdsFree = false;
    boolean buyPremiumButtonClicked = false;
    String tokenToErase = "";
    boolean consumeOrder = false;
    boolean areAdsDisabled = false;

    boolean redirectionToWiki = false;
    boolean noResultsVibrationPerformed = false;

    Bundle queryFromVoiceSearch = null;

    AskingDialog askingDialog = null;
    DisclaimerDialog disclaimerDialog = null;
    NewAppVersionDialog newAppVersionDialog = null;
    ProductsDlg productsDialog = null;

    FirebaseDBHelper firebaseDBHelper = null;
    FirebaseMessageReceiver firebaseMessageReceiver = null;

    CountDownLatch appReadyLatch = null;
    String remoteJSONString = "";
    RemoteConfigJSONAsyncTask remoteConfigJSONAsyncTask = null;

    CallbackManager fbCallbackManager = null;

    boolean showAskingPopupWikiReturn = false;

    RecyclerView.OnChildAttachStateChangeListener childAttachListener = null;

    InternetConnectionLostReceiver internetConnectionLostReceiver = null;
    BBAReceiver bbaReceiver = null;

    ShowStartsCounterThread showStartsCounterThread = null;
    ShowFirebaseKeyThread showFirebaseKeyThread = null;

    List<SearchAsyncTaskCallback> searchAsyncTaskObservers = null;

    int statusBarHeight = 0;
    int contentViewTop = 0;
    int titleBarHeight = 0;
    int layoutHeight = 0;
    int layoutHeightDp = 0;

    boolean isAppLeaving = false;
    boolean onCreateWasCalled = false;

    public AdWrapper    adWrapper = null;
    public AdWrapper    askUsersAdWrapper = null;
    public AdWrapper    addPairAdWrapper = null;
    public AdWrapper    addPairOnTopAdWrapper = null;
    public AdWrapper    askUsersOnTopAdWrapper = null;

    /*
        Google IAB (in app billing) support
     */
    // Has Google in-app billing features enabled
    protected boolean GOOGLE_IAB_ENABLED = false;
    /**
     * This only ever switches billing on; no method here switches it back off.
     */
    public boolean getGoogleIabEnabled() { return GOOGLE_IAB_ENABLED; }
    public void setGoogleIabEnabled() { GOOGLE_IAB_ENABLED = true; }

    private int instanceId = -1;
    private boolean debugInfo = false;

    public EditText getTitleBarSearchET(){ return(titleBarSearchET);}
    public static int getScreenWidth() { return(screenWidth); }
    public static int getScreenHeight() { return(screenHeight); }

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
                // The resource id is stored in the urlResId field as well as passed on, so later
                // code can read which link was opened last.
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
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                // The bare "mailto:" data limits the chooser to email apps; the address goes in
                // EXTRA_EMAIL instead.
                emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
                String addressList[] = {getResources().getString(R.string.ipixSCEmailAddress)};
                emailIntent.putExtra(Intent.EXTRA_EMAIL, addressList);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Medical Abbreviations " + getLanguageShortcut().toUpperCase());
                // Without a resolving activity, startActivity would throw
                // ActivityNotFoundException, so with no email app the tap does nothing.
                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(emailIntent);
                }
            }

            if(view == btnBuyPremium){
                if(GOOGLE_IAB_ENABLED) {
                    Log.d("Labele","Zakup premium");
                    initiatePremiumPurchaseProcess();
                }
            }

            if(view == labelVersion){
                // A tap counter on the version label. A new thread starts when none exists or the
                // last one has finished, and that first tap counts as 1. While the thread runs,
                // taps count only when tapSensitive is set, and each one restarts its countdown.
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
            // The purchase is fetched from the inventory even when its token is missing, so
            // premiumPurchase can be set without anything being consumed.
            if(inventory.getPurchase(SKU_ADS_FREE) != null){
                premiumPurchase = inventory.getPurchase(SKU_ADS_FREE);
                Log.d("zakupy","Get purchase zwrocilo wartosc niepusta");
                if(inventory.getPurchase(SKU_ADS_FREE).getToken() !=null ) {
                    tokenToErase = inventory.getPurchase(SKU_ADS_FREE).getToken();
                    // The consume is one-shot: the flag is cleared before the call, so a later
                    // inventory query will not consume again unless it is set again.
                    if (consumeOrder) {
                        consumeOrder = false;
                        int response = 0;
                        try {
                            // This calls the in-app billing service with API version 3. A zero
                            // response counts as a successful consume, which lets the ads-free
                            // item be bought again.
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

            // Ads are turned off only when the owned purchase exists and its developer payload
            // passes verification. Otherwise isAdsFree stays false, even for an owned item.
            isAdsFree = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
            if(isAdsFree) {

                Log.d(TAG, "Wylaczenie reklam na podstawie informacji z google play");
                findViewById(R.id.frameAd).setVisibility(View.GONE);
                SharedPreferences prefs = getSharedPreferences("options", 0);
                SharedPreferences.Editor editor = prefs.edit();
                // This records the ads-free state in the "options" preferences so it lasts across
                // restarts. Any code that reads "Module" must expect 128.
                editor.putInt("Module", 128);
                editor.apply();
                areAdsDisabled = true;

                // Each ad wrapper is created only for the pages that exist, so each one is checked
                // before its frame is hidden.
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


                // The premium views may not be bound yet when this callback arrives, so they are
                // looked up on demand before being hidden.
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

                // The shared Storage flag tells other screens that ads are hidden, not just this
                // activity.
                Storage.getInstance().isAdHidden = true;
                adWrapper.layout.setVisibility(View.GONE);
                addPairAdWrapper.layout.setVisibility(View.GONE);
                askUsersAdWrapper.layout.setVisibility(View.GONE);
            }

            Log.d(TAG, "App is " + (isAdsFree ? "ADS FREE" : "NOT ADS FREE"));

            // A buy-button tap waits for this query, so ownership is known before the flow starts.
            // The flag is cleared first, so the flow launches once per tap.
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
        public void onIabPurchaseFinished(BillingResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase + "blblblb");

            // if we were disposed of in the meantime, quit.
            if (billServ == null) return;

            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                return;
            }
            // A purchase whose payload fails verification is treated as not bought, and ads stay
            // on.
            if (!verifyDeveloperPayload(purchase)) {
                Log.d(TAG, "Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TAG, "Purchase successful.");
            // Only the ads-free SKU changes the UI. Any other SKU finishes silently after logging.
            if(purchase.getSku().equals(SKU_ADS_FREE)){
                // bought the premium upgrade!
                Log.d(TAG, "Wylaczenie reklam po sfinalizowaniu transakcji");
                findViewById(R.id.frameAd).setVisibility(View.GONE);
                SharedPreferences prefs = getSharedPreferences("options", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("Module", 128);
                editor.apply();
                areAdsDisabled = true;

                // This must match the inventory path: the Storage flag, the preference and
                // areAdsDisabled together show the ads-free state.
                Storage.getInstance().isAdHidden = true;
                adWrapper.layout.setVisibility(View.GONE);
                askUsersAdWrapper.layout.setVisibility(View.GONE);
                addPairAdWrapper.layout.setVisibility(View.GONE);

                // The views are looked up again in case this callback arrives before they were
                // bound.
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
}
