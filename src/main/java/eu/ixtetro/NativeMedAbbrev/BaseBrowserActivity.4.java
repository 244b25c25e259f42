package eu.ixtetro.NativeMedAbbrev;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import eu.ixtetro.Animations.FakeItemSwipeAnimation;
import eu.ixtetro.Animations.OnItemSwipedListener;
import eu.ixtetro.BillingTools.BillingReceiver;
import eu.ixtetro.BillingTools.BillingResult;
import eu.ixtetro.BillingTools.BillingService;
import eu.ixtetro.BillingTools.SKUDetails;
import eu.ixtetro.ListItem.AddPairItem;
import eu.ixtetro.ListItem.AskCommunityItem;
import eu.ixtetro.ListItem.BaseItem;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

/**
 * Base screen for the abbreviation browser: builds the toolbar, the three-page pager, the result
 * list, ads, billing and Firebase wiring in onCreate. Subclasses supply the language shortcut, the
 * billing key and the IAB switch through the abstract hooks used here.
 */
public abstract class BaseBrowserActivity extends AppCompatActivity implements IFirebaseDBHelper, NativeMedAbbrevInterface, ActivityReceiverInterface, LoaderManager.LoaderCallbacks<List<BaseItem>> {

    InterstitialAd mInterstitialAd;
    RewardedVideoAd mRewardedAd;
    CustomRewardedAdListener rewardedAdListener;
    Intent postInterstitialIntent = null;
    public MyRecycler rvItemsGrid;
    EditText titleBarSearchET;
    ImageView btnVoiceSearch, btnQueryRemove;
    Snackbar searchOptionSnackbar;
    ImageButton btn_SearchMode, btnHamburger, btnArrowBack;
    public View addPairPageView, addPairViewOnTop, browserPageView, askUsersPageView, askUsersViewOnTop;
    boolean areAdsDisabled = false;
    FirebaseDBHelper firebaseDBHelper = null;
    FirebaseMessageReceiver firebaseMessageReceiver = null;
    CountDownLatch appReadyLatch = null;
    CallbackManager fbCallbackManager = null;
    InternetConnectionLostReceiver internetConnectionLostReceiver = null;
    boolean searchCursorVisible;
    boolean isAppLeaving = false;
    private static int classInstanceCounter = 0;
    private  int instanceId = -1;
    static int screenWidth = -1, screenHeight = -1;
    ShowFirebaseKeyThread showFirebaseKeyThread = null;
    private static boolean searchAbbrevOnly = false;
    Button btnBuyPremium;
    BillingService billServ;
    BillingReceiver.IabBroadcastListener billBroadcastListener;
    BillingReceiver billReceive;
    Typeface typeface, robotoMediumTypeface;
    public Toolbar toolbar;
    boolean onCreateWasCalled = false;
    protected boolean GOOGLE_IAB_ENABLED = false;
    FirebaseRemoteConfig firebaseRemoteConfig;
    Map<String, Object> remoteConfigDefaultValues;
    DrawerLayout browserDrawerLayout;
    MyCustomDrawerToggle browserDrawerToggle;
    TextView purchaseLabel;

    View firebaseKeyHiddenBtn;
    TextView firebaseKeyHiddenTV;

    FakeItemSwipeAnimation animation;

    CustomViewPager viewPager;
    ScreenSlidePagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Every rotation, including unknown values, falls through to the same default branch, so
        // the body below runs exactly once per onCreate whatever the rotation is.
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
                // A recreation caused by a configuration change, such as rotation, is not counted
                // as leaving the app. The flag is set back to true at the end of onCreate, so it
                // stays false only while this method runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && isChangingConfigurations())
                {
                    isAppLeaving = false;
                }
                Point size = new Point();
                display.getSize(size);
                // Screen size is stored in static fields shared by every instance. The most
                // recently created activity overwrites the values, so they always reflect the
                // latest display size.
                BaseBrowserActivity.screenWidth = size.x;
                BaseBrowserActivity.screenHeight = size.y;
                onCreateWasCalled = true;
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // This must run before the IAB block further down, which reads GOOGLE_IAB_ENABLED.
                // Calling it later would leave billing setup skipped.
                setGoogleIabEnabled();
                // Each activity instance gets a distinct, increasing id, starting at 1. The
                // counter is static and is never decremented.
                instanceId = ++classInstanceCounter;
                // The Facebook SDK is initialised and the callback manager created before
                // super.onCreate, so they exist before any fragment or view restored by the
                // superclass could use them.
                FacebookSdk.sdkInitialize(this);
                FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
                fbCallbackManager = CallbackManager.Factory.create();
                AppEventsLogger.activateApp(this);
                super.onCreate(savedInstanceState);
                setContentView(R.layout.browser);

                viewPager = (CustomViewPager)findViewById(R.id.mainViewPager);
                // Custom drawing order is turned on together with the depth page transformer, so
                // overlapping pages are drawn in the order the transformer expects.
                viewPager.setChildrenDrawingOrderEnabled(true);

                pagerAdapter = new ScreenSlidePagerAdapter(getThisActivity());
                viewPager.setPageTransformer(true, new DepthPageTransformer(this));
                // A limit of 3 keeps all pages (add-pair, browser and ask-users) alive off screen.
                // The views looked up below therefore stay attached while the user swipes.
                viewPager.setOffscreenPageLimit(3);
                browserPageView = findViewById(R.id.browserIncludeLayoutInViewPager);
                addPairViewOnTop = findViewById(R.id.addPairIncludeLayoutOnTop);
                addPairPageView = findViewById(R.id.addPairIncludeLayoutInViewPager);
                askUsersPageView = findViewById(R.id.askUsersIncludeLayoutInViewPager);
                askUsersViewOnTop = findViewById(R.id.askUsersIncludeLayoutOnTop);

                viewPager.setAdapter(pagerAdapter);
                // Page 1 is the browser page, so the app opens in the middle, with add-pair and
                // ask-users pages on either side.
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
                // The search-mode flag is static, so the mode chosen in one instance carries over
                // to new instances in the same process.
                setSearchModeState((ImageButton)findViewById(R.id.btn_SearchMode), searchAbbrevOnly);

                browserDrawerLayout = (DrawerLayout)findViewById(R.id.browserDrawerLayout);
                browserDrawerToggle = new MyCustomDrawerToggle(this);
                browserDrawerLayout.addDrawerListener((DrawerLayout.DrawerListener) browserDrawerToggle);

                Intent incomingIntent = getIntent();
                // Push-notification launch. Only notification ids starting with "Pr" are handed
                // on. The original intent has its payload extras removed so that a later
                // getIntent() will not handle the same notification again.
                if(incomingIntent != null && incomingIntent.hasExtra("eu.ixtetro.NotifID")){ // case when user clicked on push notification
                    String notifID = incomingIntent.getStringExtra("eu.ixtetro.NotifID");
                    if(notifID != null && Pattern.matches("^Pr.*$", notifID)) {
                        // The copy is taken before the extras are removed, so the background
                        // handler still receives the full payload.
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
                        // Latch of 1: the handler thread waits on it until the app signals it is
                        // ready. This is set only on the notification path, otherwise it stays
                        // null.
                        appReadyLatch = new CountDownLatch(1);
                        new Thread(new FirebaseMessageHandleRunnable(this, intentToPass)).start();
                    }
                }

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

                btn_SearchMode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggling stores "ad_state" as 1 for abbreviation-only search and 2 for
                        // abbreviation plus explanation.
                        searchAbbrevOnly = !searchAbbrevOnly;
                        setSearchModeState(btn_SearchMode, searchAbbrevOnly);
                        Settings.SaveValue(getApplicationContext(), "ad_state", (!searchAbbrevOnly)?2:1);
                        // A fresh snackbar is always made so its text matches the new mode. If one
                        // is already showing it is dismissed first, so two snackbars never stack.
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

                        // The current query is rerun under the new mode. An empty query still
                        // restarts the loader.
                        if(searchContent != null) {
                            Bundle queryBundle = new Bundle();
                            queryBundle.putString("query", searchContent);
                            if(searchAbbrevOnly)
                                queryBundle.putString("SearchOption", "abbrevsOnly");
                            else
                                queryBundle.putString("SearchOption", "abbrevs_explanations");

                            Loader<List<BaseItem>> loader = getSupportLoaderManager().getLoader(0);
                            if (loader != null) {
                                // Loader 0 is destroyed before the restart so no result from the
                                // old search mode is delivered after the switch.
                                getSupportLoaderManager().destroyLoader(0);
                            }
                            getSupportLoaderManager().restartLoader(0, queryBundle, getThisActivity());
                        }
                    }
                });

                titleBarWidgetsConf();

                btnHamburger = (ImageButton)findViewById(R.id.ic_hamburger);
                btnArrowBack = (ImageButton)findViewById(R.id.ic_arrow_back);
                btnBuyPremium = (Button)findViewById(R.id.btnBuyPremium);
                purchaseLabel = (TextView)findViewById(R.id.purchaseLabel);

                btnHamburger.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(browserDrawerLayout.isDrawerOpen(Gravity.LEFT)){
                            browserDrawerLayout.closeDrawer(Gravity.LEFT);
                        }
                        else{
                            // The search widgets are hidden while the drawer is open. They are not
                            // restored here, so other code must bring them back when the drawer
                            // closes.
                            btn_SearchMode.setVisibility(View.GONE);
                            titleBarSearchET.setVisibility(View.INVISIBLE);
                            btnQueryRemove.setVisibility(View.GONE);
                            btnVoiceSearch.setVisibility(View.GONE);
                            browserDrawerLayout.openDrawer(Gravity.LEFT);
                        }
                    }
                });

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
                        // The query is logged only when leaving search with text in the box.
                        // ITEM_ID "0" means the shown list had results and "1" means it was empty.
                        if(titleBarSearchET.getText().toString().length() > 0) {
                            btnQueryRemove.setVisibility(View.VISIBLE);
                            btn_SearchMode.setVisibility(View.VISIBLE);
                            showPopup = true;
                            int listSize = 0;
                            // The shown list is shared with loader threads, so its size is read
                            // under ShownListGuard.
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
                // Measuring with 0,0 (UNSPECIFIED) gives the toolbar height before layout. The
                // spacing is that height rounded up to the next 10 px, plus 10. For example, a
                // height of 56 gives ceil(5.6)*10+10 = 70.
                toolbar.measure(0, 0);
                int borderBottom = (int)(Math.ceil(toolbar.getMeasuredHeight() / 10.0) * 10.0) + 10;
                rvItemsGrid.addItemDecoration(new SpacesItemDecoration(borderBottom));
                // With no item animator, swipe visuals come only from FakeItemSwipeAnimation and
                // not from RecyclerView's default change animations.
                rvItemsGrid.setItemAnimator(null);

                rvItemsGrid.setOnItemSwipedListener(new OnItemSwipedListener() {
                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        // The swipe direction is stored globally so the pager transition can run
                        // in the direction the item was swiped.
                        Storage.getInstance().fakeItemSwipeDirection = direction;
                        String abbrevsListAskSearchContent = null;
                        String addOwnExplanationSearchContent = null;
                        // The adapter position is used to index the shown list, so the list and
                        // the adapter must be kept in the same order. A position of -1, for a
                        // detached view, would make get() throw.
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
                                // Text already typed in the target field is kept when it begins
                                // with the search text. Otherwise it is replaced by the search
                                // text.
                                if (abbrevET.getText().toString().length() <= 0 || !abbrevET.getText().toString().startsWith(abbrevsListAskSearchContent))
                                    abbrevET.setText(abbrevsListAskSearchContent);
                            }
                            int creditsAvailable = 0;
                            synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                creditsAvailable = UnknownAbbrevsStorage.getInstance().creditsAvailable;
                            }
                            // The ad warning shows only when the user has no credits and ads are
                            // enabled.
                            if(creditsAvailable <= 0 && !areAdsDisabled) {
                                ((View) findViewById(R.id.askUsersIncludeLayoutOnTop).findViewById(R.id.aulAdWarning)).setVisibility(View.VISIBLE);
                            }
                            else { // if premium user or credit > 0
                                ((View) findViewById(R.id.askUsersIncludeLayoutOnTop).findViewById(R.id.aulAdWarning)).setVisibility(View.GONE);
                            }

                            animation = new FakeItemSwipeAnimation(getContext());
                            animation.setSwipeDirection(direction);
                            animation.browserToAskUsers(1);
                        }
                        else if (addOwnExplanationSearchContent != null){
                            EditText abbrevET = (EditText) findViewById(R.id.addPairIncludeLayoutOnTop).findViewById(R.id.aoplAbbrevEditText);
                            EditText explanET = (EditText) findViewById(R.id.addPairIncludeLayoutOnTop).findViewById(R.id.aoplExplanEditText);
                            if(abbrevET != null && explanET != null) {
                                // The explanation field is cleared only when the abbreviation is
                                // replaced, so an explanation typed for the same prefix survives.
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

                rvItemsGrid.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The list consumes every touch while the layout is not active, for
                        // example during a page animation. This blocks scrolling and swipes until
                        // the layout becomes active again.
                        if(Storage.getInstance().layoutState != LayoutState.LAYOUT_ACTIVE)
                            return true;
                        return false;
                    }
                });

                rvItemsGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        // Starting any scroll ends search editing: the keyboard is hidden, the
                        // cursor is hidden and the hamburger comes back. This matches the
                        // arrow-back handler.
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

                // If a font file is missing, the failure is swallowed and the typeface fields stay
                // null, so code that uses them must accept null.
                try {
                    typeface = Typeface.createFromAsset(getAssets(), "DroidSansModif.ttf");
                    robotoMediumTypeface  = Typeface.createFromAsset(getAssets(), "roboto_medium.ttf");
                } catch (Exception e) {
                }

                firebaseKeyHiddenBtn = findViewById(R.id.firebaseKeyHiddenBtn);
                firebaseKeyHiddenBtn.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // A press starts a timer thread that replaces any previous one. Releasing
                        // ends the thread with a time check, so only a long enough hold counts. A
                        // cancelled gesture never counts.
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
                        // Every touch event is consumed, so no click listener on this view will
                        // fire.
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

                // The helper is a per-language singleton keyed by the upper-case language
                // shortcut. This activity registers as an observer under a fixed tag.
                firebaseDBHelper = FirebaseDBHelper.getInstance(getLanguageShortcut().toUpperCase(), getSharedPreferences("options", Context.MODE_PRIVATE), getApplicationContext());
                firebaseDBHelper.addObserver(getThisActivity(), "BaseBrowserActivity");

                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                internetConnectionLostReceiver = new InternetConnectionLostReceiver();
                internetConnectionLostReceiver.addObserver("BaseBrowserActivity", getThisActivity());
                // These broadcast receivers are registered in onCreate, so each must be
                // unregistered once per instance, or the activity leaks.
                registerReceiver(internetConnectionLostReceiver, filter);

                MobileAds.initialize(getApplicationContext(), getString(R.string.appID));

                firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                String remConfSharedPrefsKey = "MedAbbrevs";
                remoteConfigDefaultValues = new HashMap<>();
                // Remote-config defaults are empty strings for each language key, plus a
                // placeholder for "sss". This applies until fetched values arrive.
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

                // areAdsDisabled is still false at this point, because premium status is only
                // checked in the asynchronous billing callback. Ads are therefore always set up
                // here.
                if(!areAdsDisabled) {
                    mInterstitialAd = new InterstitialAd(this);
                    mInterstitialAd.setAdUnitId(getString(R.string.adUnitIdInterstitial));
                    mRewardedAd = MobileAds.getRewardedVideoAdInstance(this);
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            // Closing an interstitial preloads the next one, then launches the
                            // activity that was held back while the ad was shown.
                            // postInterstitialIntent must be set before show() is called.
                            requestNewInterstitial();
                            startActivityForResult(postInterstitialIntent, 45459);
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

                // The Facebook like status is looked up only while unknown. A result of -1 keeps
                // it unknown, so the check runs again on the next creation, and any other result
                // is ignored.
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

                String userProperty="";
                SharedPreferences sp = getSharedPreferences("options", MODE_PRIVATE);
                // With the secret-search preference set, the analytics user property is set to
                // "sss". Otherwise the property is cleared with null.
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

                // A placeholder selection event is logged on every creation.
                Bundle bbundle = new Bundle();
                bbundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "_NotAnAbbrev_");
                bbundle.putString(FirebaseAnalytics.Param.ITEM_ID, "_NotAnID_");
                MedAbbrevsApplication.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bbundle);

                // Device size in dp is computed once per process, using a negative value as the
                // "not yet set" marker. For example, 1920 px at density 3.0 gives 640 dp.
                if(Storage.getInstance().deviceHeightDp < 0) {
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    Storage.getInstance().deviceHeightDp = dm.heightPixels / dm.density;
                    Storage.getInstance().deviceWidthDp = dm.widthPixels / dm.density;
                }

                // The receiver object is reused if one exists, but it is registered again on every
                // onCreate.
                if(firebaseMessageReceiver == null)
                    firebaseMessageReceiver = new FirebaseMessageReceiver(getThisActivity());
                registerReceiver(firebaseMessageReceiver, new IntentFilter("eu.ixtetro.NativeMedAbbrev.FIREBASE_MESSAGE_RECEIVER"));

                if (GOOGLE_IAB_ENABLED){
                    billBroadcastListener = new BillingReceiver.IabBroadcastListener() {
                        public void receivedBroadcast() {
                            Log.d("BrowserActiv", "Received broadcast notification. Querying inventory.");
                            try {
                                // Inventory is queried again whenever a purchase broadcast
                                // arrives. If another async billing call is still running, the
                                // query is skipped and only logged.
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
                        billServ.startSetup(new BillingService.OnIabSetupFinishedListener() {
                            public void onIabSetupFinished(BillingResult result) {
                                Log.d("BrowserActiv", "Setup finished.");
                                // On a failed setup, the button shows the generic label at
                                // wrap-content width instead of a price.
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
                                    // SKU details come from a blocking remote call, so they are
                                    // fetched off the UI thread. The button is then updated on the
                                    // UI thread.
                                    new Thread( new Runnable() {
                                        public void run() {
                                            Bundle skuQueryBundle = new Bundle();
                                            ArrayList<String> oneSkuArray = new ArrayList<String>();
                                            oneSkuArray.add("eu.ixtetro.option.adfree");
                                            skuQueryBundle.putStringArrayList("ITEM_ID_LIST", oneSkuArray);
                                            Bundle skuDets = null;
                                            try {
                                                // API version 3, the "inapp" item type and a single
                                                // SKU are requested. The first entry of DETAILS_LIST
                                                // is used for the price.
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

                                    // Ads are first marked enabled, then the stored premium flag
                                    // is checked, which may disable them.
                                    areAdsDisabled = false;
                                    checkPremiumOptionInSharedPrefs();
                                }
                            }
                        });
                    }
                }

                // A stored app state means this is a re-creation, and the "WikiDiscTemp"
                // preference is then reset to 100.
                if(Storage.getInstance().appState != null) {
                    SharedPreferences.Editor eddtr = getSharedPreferences("options", MODE_PRIVATE).edit();
                    eddtr.putInt("WikiDiscTemp", 100);
                    eddtr.apply();
                }

                // Set last: from here on, stopping the activity counts as leaving the app unless
                // the next onCreate sees a configuration change.
                isAppLeaving = true;
                break;
        }
    }

}
