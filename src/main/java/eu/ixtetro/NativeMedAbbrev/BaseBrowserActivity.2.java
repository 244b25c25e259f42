package eu.ixtetro.NativeMedAbbrev;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import eu.ixtetro.AddOwnPair.AopRootRL;
import eu.ixtetro.AddOwnPair.IAopOut;
import eu.ixtetro.AskUsers.AuRootRL;
import eu.ixtetro.AskUsers.IAuOut;
import eu.ixtetro.ListItem.AskCommunityItem;
import eu.ixtetro.ListItem.BaseItem;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.AskingDialog;
import eu.ixtetro.UnknownAbbrevs.BtnAskCustomRelativeLayout;
import eu.ixtetro.UnknownAbbrevs.CustomBtnAsk;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Base screen for browsing abbreviations. It loads the list through loader 0 and shows it in a
 * pager that also holds the ask-users and add-pair pages. It also restores search and form state
 * kept in Storage, and runs ads, analytics and Firebase sync. Subclasses supply the language, the
 * ad ids and the purchase switch.
 */
abstract public class BaseBrowserActivity extends AppCompatActivity implements IFirebaseDBHelper, NativeMedAbbrevInterface, ActivityReceiverInterface, LoaderManager.LoaderCallbacks<List<BaseItem>> {

    RelativeLayout abbrevsListPreloaderRL;
    public View addPairViewOnTop;
    IAopOut aopListener;
    RelativeLayout askQuestionLayout;
    ImageView askUnknownBackgroundImage;
    public View askUsersViewOnTop;
    BtnAskCustomRelativeLayout askingButtonsParentLL;
    IAuOut auListener;
    ScrollView backgroundImScroll;
    public View browserPageView;
    CustomBtnAsk btnAddOwnExplanation;
    CustomBtnAsk btnAsk;
    Button btnBuyPremium;
    RelativeLayout facebookLikeButtonRL;
    TextView ipixLabel;
    ImageView ipixLogo;
    TextView labelDisclaimer;
    TextView labelPrivacyPolicy;
    TextView labelRecommend;
    TextView labelReport;
    TextView labelVersion;
    TextView licenseLabel;
    RewardedVideoAd mRewardedAd;
    TextView noResultsTextView1;
    TextView noResultsTextView2;
    TextView purchaseLabel;
    CustomRewardedAdListener rewardedAdListener;
    RelativeLayout rlBtnBuyPremium;
    RelativeLayout rlPurchaseLabel;
    Random rnd;
    boolean searchCursorVisible;
    EditText titleBarSearchET;
    TextView tvHamburgerCreated;
    TextView tvHamburgerLicense1;
    TextView tvHamburgerTitle;
    TextView tvHamburgerWiki3;
    TextView tvhamburgerWiki1;
    CustomViewPager viewPager;
    TextView wikiUrlLabel;
    public MyRecycler rvItemsGrid;
    /**
     * Filled in onResume from the open database, as text.
     */
    String installedDatabaseVersion = "";


    Typeface robotoMediumTypeface;
    CustomViewPagerListener customViewPagerListener = null;
    boolean areAdsDisabled = false;
    AskingDialog askingDialog = null;
    FirebaseDBHelper firebaseDBHelper = null;
    boolean showAskingPopupWikiReturn = false;
    ImageButton btn_SearchMode;
    ImageView btnVoiceSearch;
    ImageView btnQueryRemove;
    RecyclerView.OnChildAttachStateChangeListener childAttachListener = null;
    BBAReceiver bbaReceiver = null;
    /**
     * When true, the search field is always rewritten from the saved state on resume. When false,
     * it is rewritten only if it differs from the saved text.
     */
    boolean onCreateWasCalled = false;
    public AdWrapper adWrapper = null;
    public AdWrapper askUsersAdWrapper = null;
    public AdWrapper addPairAdWrapper = null;
    public AdWrapper addPairOnTopAdWrapper = null;
    public AdWrapper askUsersOnTopAdWrapper = null;
    /**
     * Set by setGoogleIabEnabled() on every resume. When false, all purchase controls are hidden.
     */
    protected boolean GOOGLE_IAB_ENABLED = false;
    /**
     * Rebuilds view references, listeners and saved UI state each time the screen comes back. The
     * database and the ad wrappers are prepared before anything that reads them.
     */
    @Override
    public void onResume() {
        Log.d("Problem14", "Poczatek onResume");

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int orientation = display.getRotation();

        // The switch has only a default branch, so the whole body runs for every rotation value.
        switch(orientation) {
            default:
                if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {

                }else if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {

                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (isChangingConfigurations()) {

                    }
                }

                // Called before any database, loader or view work, so the framework resume
                // finishes first.
                super.onResume();

                setGoogleIabEnabled();

                // Init and Open run under the shared guard so no other thread sees the adapter
                // half set up. The installed version is read while the lock is still held.
                synchronized (DatabaseAdapterStat.DatabaseAdapterGuard)
                {
                    DatabaseAdapterStat.Init(this.getApplicationContext(), getLanguageShortcut());
                    DatabaseAdapterStat.Instance().Open();
                    installedDatabaseVersion = String.valueOf(DatabaseAdapterStat.getDbHelper().getInstalledDatabaseVersion());
                }



                // With no Firebase helper instance, the cached unknown-abbreviation data and the
                // dialog are dropped so both are rebuilt.
                if (FirebaseDBHelper.isInstanceNull()) {
                    UnknownAbbrevsStorage.clearInstance();
                    askingDialog = null;
                }


                // Copies the top visible pair into a new Pair under its guard. The focus target
                // then does not change when the top item is later updated or cleared.
                synchronized (Storage.getInstance().abbrevShownOnTopGuard){
                    if(Storage.getInstance().abbrevShownOnTop!=null) {
                        Storage.getInstance().itemToFocusOnBeforeQueryRemove = Pair.create(Storage.getInstance().abbrevShownOnTop.first, Storage.getInstance().abbrevShownOnTop.second);
                    }   
                }
                
                
                // No saved app state means a fresh start. Loader 0 is destroyed first, so
                // restartLoader always builds a new one. It runs with an empty query over both
                // abbreviations and explanations.
                if(Storage.getInstance().appState==null){
                    Bundle args = new Bundle();
                    args.putString("query", "");
                    args.putString("SearchOption", "abbrevs_and_explanations");
                    Loader loader = getSupportLoaderManager().getLoader(0);
                    if (loader != null) {
                        getSupportLoaderManager().destroyLoader(0);
                    }
                    getSupportLoaderManager().restartLoader(0, args, getThisActivity());
            }else{
                String previousSearch = Storage.getInstance().appState.getSearchETContent();
                if(onCreateWasCalled){
                    // A saved non-empty query goes back into the field with the cursor at its end.
                    // For "ECG" the cursor goes to 3. An empty or null query clears the field and
                    // hides the search-mode, clear and voice buttons.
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
                            // The text is set only when it differs, so an unchanged field keeps
                            // its current cursor.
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

                // Views are looked up again on every resume, and the no-results texts and ask
                // buttons start hidden. Later code decides whether to show them.
                askQuestionLayout=(RelativeLayout)findViewById(R.id.askQuestionLayout);
                backgroundImScroll=(ScrollView)findViewById(R.id.backgroundImScroll);
                askUnknownBackgroundImage =(ImageView)findViewById(R.id.askUnknownBackgroundImage);
                noResultsTextView1= (TextView)findViewById(R.id.noResultsTextView1);
                noResultsTextView1.setVisibility(View.GONE);
                noResultsTextView2= (TextView)findViewById(R.id.noResultsTextView2);
                noResultsTextView2.setVisibility(View.GONE);
                askingButtonsParentLL = (BtnAskCustomRelativeLayout) findViewById(R.id.askingButtonsParentLL);
                btnAsk = (CustomBtnAsk) findViewById(R.id.btnAsk);
                btnAddOwnExplanation = (CustomBtnAsk) findViewById(R.id.btnAddOwnExplanation);
                btnAsk.setVisibility(View.GONE);
                btnAddOwnExplanation.setVisibility(View.GONE);
                btnAsk.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        // Page 2 of the pager is the ask-users page and page 0 is the add-pair
                        // page.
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

                // Both form listeners hide the keyboard first, then do the request work on a new
                // thread, off the UI thread. One listener is shared by the in-pager copy and the
                // on-top copy of each form.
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

                // Looked up only once. The references survive later resumes.
                if(rlBtnBuyPremium==null){
                    rlBtnBuyPremium= (RelativeLayout) findViewById(R.id.rlBtnBuyPremium);
                }
                if(rlPurchaseLabel==null){
                    rlPurchaseLabel= (RelativeLayout) findViewById(R.id.rlPurchaseLabel);
                }
                // When in-app billing is off, the buy button, the label and both containers are
                // all hidden.
                if(!GOOGLE_IAB_ENABLED){
                    btnBuyPremium.setVisibility(View.GONE);
                    purchaseLabel.setVisibility(View.GONE);
                    rlBtnBuyPremium.setVisibility(View.GONE);
                    rlPurchaseLabel.setVisibility(View.GONE);

                }

                final SharedPreferences prefsVote = getSharedPreferences("options", MODE_PRIVATE);
                // The default is -1 when the key is missing. Only a stored 1 hides the like
                // button.
                int likeButtonClicked = prefsVote.getInt("like_btn_clicked", -1);
                if (likeButtonClicked == 1) {
                    facebookLikeButtonRL.setVisibility(View.GONE);
                }

                // Shows "v " plus the package versionName. If the package lookup fails, the label
                // is left empty.
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String version = pInfo.versionName;

                    labelVersion.setText("v " + version);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    labelVersion.setText("");
                }

                checkInternetConnection();

                rnd = new Random();

                // The rewarded ad is resumed only if it was created earlier.
                if (mRewardedAd != null) {
                    mRewardedAd.resume(this);
                }

                // Each ad wrapper is created once and then kept across resumes. Each one is tied
                // to its own include layout and its own ad frame id. The on-top and in-pager
                // copies share a frame id but sit in different parent layouts.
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
                customViewPagerListener = new CustomViewPagerListener(getThisActivity());
                viewPager.addOnPageChangeListener(customViewPagerListener);

                Tracker t = Analytics.getTracker(this);

                t.setScreenName("Home screen");
                t.send(new HitBuilders.AppViewBuilder().build());

                // The search field starts with its cursor hidden. searchCursorVisible mirrors that
                // state.
                titleBarSearchET.setCursorVisible(false);
                titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));
                searchCursorVisible=false;


                // The clear-query button is shown only while the field holds text.
                if (titleBarSearchET.getText().toString().length()<=0) {
                    btnQueryRemove.setVisibility(View.GONE);
                }else{
                    btnQueryRemove.setVisibility(View.VISIBLE);
                }
                // One-shot flag. It is cleared before popup 2 is shown, so the popup appears only
                // once per request.
                if(showAskingPopupWikiReturn){
                    showAskingPopupWikiReturn = false;
                    showPopup(2);
                }
                // Marks the activity as running, under the guard that other threads use to read
                // this status.
                synchronized (Storage.getInstance().BaseBrowserActivityStatusGuard){
                    Storage.getInstance().baseBrowserActivityStatus = StorageEnum.ACTIVITY_RUNNING;
                }


                // Tracks which abbreviations are visible and which one is shown at the top of the list
                childAttachListener = new RecyclerView.OnChildAttachStateChangeListener() {
                    // On attach, adds the (title, explanation) pair of the row to
                    // listOfShownAbbrevs, creating the list on first use. Rows without both text
                    // views are not recorded.
                    @Override
                    public void onChildViewAttachedToWindow(View view) {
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
                        
                        
                        // Scans children from index 0 for the first one whose pair is in the shown
                        // list, and makes that pair abbrevShownOnTop. AskCommunityItem rows are
                        // skipped. The scan stops when a match is found or the index passes the
                        // list size. With 3 shown pairs, indices 0 to 3 can be checked.
                        boolean repeat;
                        if(rvItemsGrid!=null) {
                            int it = 0;
                            do {
                                repeat = false;

                                if (rvItemsGrid.getChildAt(it) != null) {
                                    int pos = rvItemsGrid.getChildAdapterPosition(rvItemsGrid.getChildAt(it));
                                    boolean skipAskCommListItem = false;

                                    // A negative adapter position means the child has no adapter
                                    // position yet, so it is not checked for being an
                                    // AskCommunityItem.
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
                        
                        
                        // Same top-item scan as on attach, but a null or empty shown list sets
                        // abbrevShownOnTop to null. No top item is kept once nothing is visible.
                        boolean repeat;
                        if(rvItemsGrid!=null) {
                            int it = 0;
                            do {
                                repeat = false;

                                if (rvItemsGrid.getChildAt(it) != null) {
                                    int pos = rvItemsGrid.getChildAdapterPosition(rvItemsGrid.getChildAt(it));
                                    boolean skipAskCommListItem = false;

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


                rvItemsGrid.addOnChildAttachStateChangeListener(childAttachListener);

                // The rewarded-ad listener gets back the view type and abbreviation kept in
                // Storage, when both are present.
                if(Storage.getInstance().rewardedListenerViewType != null && rewardedAdListener!=null){
                    rewardedAdListener.setViewType(Storage.getInstance().rewardedListenerViewType);
                }

                if(Storage.getInstance().rewardedListenerAbbrev!=null && rewardedAdListener!=null){
                    rewardedAdListener.setAbbrevToSend(Storage.getInstance().rewardedListenerAbbrev);
                }

                // The saved view decides which page is visible: add-pair on top, ask-users on top,
                // or the browser. It also decides which form gets the saved texts back.
                if(Storage.getInstance().viewShown == StorageEnum.ADD_PAIR_VIEW){
                    addPairViewOnTop.setVisibility(View.VISIBLE);
                    askUsersViewOnTop.setVisibility(View.GONE);
                    browserPageView.setVisibility(View.GONE);

                    if(Storage.getInstance().layoutAbbrevET!=null && !Storage.getInstance().layoutAbbrevET.isEmpty()){
                        EditText abbrevET = (EditText)findViewById(R.id.addPairIncludeLayoutOnTop).findViewById(R.id.aoplAbbrevEditText);
                        abbrevET.setText(Storage.getInstance().layoutAbbrevET);
                        // A saved cursor index is applied only when it is above 0. The explanation
                        // cursor always goes to the end of the text. For "electrocardiogram" that
                        // is position 17.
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

                    // The ad warning shows only when no credits are left and ads are not disabled.
                    if(creditsAvailable<=0 && !areAdsDisabled){
                        findViewById(R.id.askUsersIncludeLayoutOnTop).findViewById(R.id.aulAdWarning).setVisibility(View.VISIBLE);
                    }else{
                        findViewById(R.id.askUsersIncludeLayoutOnTop).findViewById(R.id.aulAdWarning).setVisibility(View.GONE);
                    }
                }else{
                    addPairViewOnTop.setVisibility(View.GONE);
                    askUsersViewOnTop.setVisibility(View.GONE);
                    browserPageView.setVisibility(View.VISIBLE);

                    // Credits are read under userInfoGuard, and a snapshot is used afterwards.
                    int creditsAvailable;
                    synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                        creditsAvailable = UnknownAbbrevsStorage.getInstance().creditsAvailable;
                    }

                    String firstET = null;
                    String secondET = null;

                    if(Storage.getInstance().layoutAbbrevET!=null && !Storage.getInstance().layoutAbbrevET.isEmpty()){
                        firstET = Storage.getInstance().layoutAbbrevET;
                    }

                    if(Storage.getInstance().layoutExplanET!=null && !Storage.getInstance().layoutExplanET.isEmpty()){
                        secondET = Storage.getInstance().layoutExplanET;
                    }

                    // With both texts saved, they go back into the in-pager add-pair form. With
                    // only the abbreviation saved, it goes into the in-pager ask-users form. Empty
                    // strings count as missing.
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

                // Resets the saved cursor to -1 so it is applied only once. It is also not applied
                // on a later resume.
                Storage.getInstance().layoutAbbrevETCursorIndex = -1;

                // A new receiver is registered for this action on every resume. Its callback
                // interface is set right after registration.
                bbaReceiver = new BBAReceiver();
                IntentFilter filterBBA = new IntentFilter("eu.ixtetro.NativeMedAbbrev.BBAReceiver");
                registerReceiver(bbaReceiver, filterBBA);
                bbaReceiver.setReceiverInterface(this);

                // Starts syncing abbreviations, answers and sync candidates with Firebase. This
                // needs firebaseDBHelper to be set before onResume.
                firebaseDBHelper.syncLocalDBAbbrevs(false);
                firebaseDBHelper.syncLocalDBAnswers();
                firebaseDBHelper.syncLocalDBSyncCand();


        }

        Log.d("Problem14", "Koniec onResume");
    }


    /**
     * Ad networks that getAdNetworkAppId can be asked for. Only antAdmob is used here.
     */
    public enum AdNetworkType {
        antAdmob
        ,antTapForTap
        ,antAdWhirl
    }

}
