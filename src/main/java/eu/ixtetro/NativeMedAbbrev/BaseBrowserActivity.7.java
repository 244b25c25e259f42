package eu.ixtetro.NativeMedAbbrev;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.util.Pair;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import eu.ixtetro.Animations.FakeItemSwipeAnimation;
import eu.ixtetro.BillingTools.BillingReceiver;
import eu.ixtetro.BillingTools.BillingResult;
import eu.ixtetro.BillingTools.BillingService;
import eu.ixtetro.ListItem.AbbrevItem;
import eu.ixtetro.ListItem.AddPairItem;
import eu.ixtetro.ListItem.AskCommunityItem;
import eu.ixtetro.ListItem.BaseItem;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.ContentUtils;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import java.util.List;
import java.util.regex.Pattern;

public abstract class BaseBrowserActivity extends AppCompatActivity implements IFirebaseDBHelper, NativeMedAbbrevInterface, ActivityReceiverInterface, LoaderManager.LoaderCallbacks<List<BaseItem>> {

    SpannableString letterSpannable;
    float screenDensity;
    public View browserPageView, askUsersViewOnTop, addPairViewOnTop;
    CustomViewPager viewPager;
    FakeItemSwipeAnimation animation;
    int letterViewWidth, letterViewHeight;
    ImageView btnVoiceSearch;
    ImageButton btnArrowBack, btnHamburger, btn_SearchMode;
    EditText titleBarSearchET;
    ImageView btnQueryRemove;

    boolean searchCursorVisible;
    DrawerLayout browserDrawerLayout;
    public MyRecycler rvItemsGrid;

    //Interstitial ads
    InterstitialAd mInterstitialAd;
    Intent postInterstitialIntent = null;

    //Billing
    BillingService billServ;
    BillingReceiver billReceive;
    boolean buyPremiumButtonClicked = false;
    boolean areAdsDisabled = false;
    BillingReceiver.IabBroadcastListener billBroadcastListener;
    boolean redirectionToWiki = false;

    DisclaimerDialog disclaimerDialog = null;

    FirebaseDBHelper firebaseDBHelper = null;

    FirebaseMessageReceiver firebaseMessageReceiver = null;

    InternetConnectionLostReceiver internetConnectionLostReceiver = null;

    ShowStartsCounterThread showStartsCounterThread = null;

    ShowFirebaseKeyThread showFirebaseKeyThread = null;

    int layoutHeightDp = 0;

    boolean isAppLeaving = false;
    public enum AdNetworkType {
        antAdmob,
        antTapForTap,
        antAdWhirl
    }

    Cursor cursor = null;

    public void adjustHamburgerHeight(){
        LinearLayout.LayoutParams hambParams = (LinearLayout.LayoutParams)findViewById(R.id.hamburgerScrollView).getLayoutParams();
        // Short layouts let the drawer scroll view wrap its content; taller ones get a fixed 506
        // dp, e.g. 759 px at density 240.
        if (layoutHeightDp < 490){
            hambParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

            findViewById(R.id.hamburgerScrollView).setLayoutParams(hambParams);
        } else {
            hambParams.height = (int)(506 * screenDensity / 160f);

            findViewById(R.id.hamburgerScrollView).setLayoutParams(hambParams);
        }
    }

    AlertDialog dlg = null;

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
        // isChangingConfigurations exists from API 11; below that change stays "noChange".
        if (Build.VERSION.SDK_INT >= 11){
            if (this.isChangingConfigurations()){
                change = "Change";
                Log.d("BrowserActiv", "Badam - Odpalono metode onDestroy() changing configuration. Orientation: " + orient + ". Rotation: " + rotat);
            } else {
                change = "noChange";
                Log.d("BrowserActiv", "Badam - Odpalono metode onDestroy(). Orientation: " + orient + ". Rotation: " + rotat);
            }
        }

        // Kept in Storage so it survives the recreated activity and can be compared with the pause
        // and save records.
        Storage.getInstance().lastOnDestroyParams[0] = orient;
        Storage.getInstance().lastOnDestroyParams[1] = rotat;
        Storage.getInstance().lastOnDestroyParams[2] = change;

        // Flags the next onPause to be skipped only for the pattern portrait restart after a
        // landscape pause and save that were not configuration changes; every other case clears
        // the flag.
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
            unregisterReceiver(firebaseMessageReceiver);
        }

        if (billServ != null){
            billServ.disposeWhenFinished();
            billServ = null;
        }

        if (internetConnectionLostReceiver != null) {
            unregisterReceiver(internetConnectionLostReceiver);
            internetConnectionLostReceiver = null;
        }

        // firebaseDBHelper is dereferenced without a check, so it must be set before the activity
        // is destroyed.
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
        // Receivers, billing and helper threads are released before the superclass call.
        super.onDestroy();
    }

    public void initiatePremiumPurchaseProcess(){

        Log.d("BrowserActiv","Inicjalizacja mikroplatnosci");
        // isSetupDone is called before the null check, so billServ must be non-null here.
        if (billServ.isSetupDone() && billServ!=null){
            String safetyPayload = "";
            try {
                // 45454 is the request code the purchase result comes back with.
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
                        // Marks that the inventory query was started by the premium button.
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

    private void showProductsDialog(Bundle bundle){

        FragmentManager manager = getSupportFragmentManager();
        Fragment frag = manager.findFragmentByTag("products_dialog_fragment");
        // Any previous products dialog is removed first so only one stays attached under this tag.
        if (frag != null) {
            manager.beginTransaction().remove(frag).commit();
        }
        ProductsDlg productsDlg = new ProductsDlg();
        productsDlg.setArguments(bundle);
        productsDlg.show(manager, "products_dialog_fragment");

    }

    public void showDisclaimerDialog(){
        boolean isShowing = true;
        // A new disclaimer is created only when none is currently showing.
        if (disclaimerDialog != null && disclaimerDialog.isShowing()) {
            isShowing = false;
        }

        if (isShowing) {
            disclaimerDialog = new DisclaimerDialog(getContext());
            disclaimerDialog.show();
        }
    }

    @Override
    public void onBackPressed(){
        // Back presses go first to a running animation, then to the ask or add-pair screens shown
        // over the browser, then to the drawer and search state; only on page 1 with an empty
        // query does the app clear its singletons and finish.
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
                        btnQueryRemove.performClick();
                        titleBarSearchET.setCursorVisible(false);
                        searchCursorVisible = false;
                        titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));
                    } else {
                        firebaseDBHelper.clearInstance();
                        // getInstance runs before clearInstance, so the instance exists when it is
                        // cleared.
                        UnknownAbbrevsStorage.getInstance();
                        UnknownAbbrevsStorage.clearInstance();
                        Storage.getInstance().clearInstance();
                        finish();
                    }
                }
            }
        } else {
            // Any page other than 1 returns to page 1 instead of leaving.
            viewPager.setCurrentItem(1, true);
        }
    }

    public void DrillDown(int position, String url){
        String abbrevName;
        // The position indexes the shown list, read under its guard so a concurrent rebuild does
        // not change it mid-read.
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

    private void OpenExternalUrlInAdBrowser(String url, String toolbarLabel){

        isAppLeaving = false;

        if (url != null && url.length() != 0) {
            Intent intent = new Intent(this, AdWebViewer.class);
            intent.putExtra("URL", url);
            intent.putExtra("APPID_ADMOB", getAdNetworkAppId(AdNetworkType.antAdmob));
            intent.putExtra("TOOLBAR_LABEL", toolbarLabel);
            intent.putExtra("IAB_ENABLED", (getGoogleIabEnabled() ? 1 : 0));
            // Kept so the activity can be started after the interstitial closes;
            // wikiAfterInterstitial records which path was taken.
            postInterstitialIntent = intent;

            prepareDataForUnknownAbbrevAsk();

            if(!areAdsDisabled && shouldShowInterstitial()){
                if (mInterstitialAd.isLoaded()) {
                    UnknownAbbrevsStorage.getInstance().wikiAfterInterstitial = true;
                    mInterstitialAd.show();
                }   else {
                    UnknownAbbrevsStorage.getInstance().wikiAfterInterstitial = false;
                    // 45459 is the request code for the ad browser result.
                    startActivityForResult(postInterstitialIntent, 45459);
                }
            } else {
                UnknownAbbrevsStorage.getInstance().wikiAfterInterstitial = false;
                startActivityForResult(postInterstitialIntent, 45459);
            }
        }
    }



    public void DrillDown(String abbrevForSql, boolean showItemDetails, String wiki) {

        if (showItemDetails){
            redirectionToWiki = true;
            OpenExternalUrlInAdBrowser(wiki, abbrevForSql);
        } else {
            // Only builds the intent; it is not started here.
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
        // Doubles single quotes so the value can sit inside an SQL string literal, e.g. O'Brien
        // becomes O''Brien.
        return tmp.replace("'", "''");
    }

    private String PreparePopulationQueryV2() {

        return "SELECT ID1, ID2, ID3, ID4, ID5, ID6, NODE_TYPE, NODE_NAME, IS_LEAF, FAVOURITE, URL " +
                "FROM ICD " +
                "WHERE NODE_TYPE = 21 " +
                "ORDER BY ID1 ASC, NODE_NAME COLLATE LOCALIZED";
    }

    int PopulateItemsRealtimeSearch(List<BaseItem> data) {

        // -1 means no item to scroll to.
        int returnValue = -1;

        // The shown list is rebuilt from scratch on every call; every access to it takes
        // ShownListGuard because other threads read it.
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
                // \Q...\E quotes the typed letter so characters like '.' or '*' match literally;
                // the pattern finds the first item whose abbreviation starts with that letter,
                // case-insensitively, on the "abbrev|explanation" string.
                patternFofFakeItemsOrder = Pattern.compile("(?i)(^\\Q" + textToWikiSearch + "\\E.*\\|.*)");
            } else {

                // With two or more typed characters the fake items go after index max(6, quarter
                // of the list) when a quarter is at least 7, else after the last item; e.g. 40
                // results give index 10, 20 results give index 19.
                if ((int) (0.25f * data.size()) < 7) {
                    textFoFakeItemsOrder = String.valueOf(data.size() - 1);
                } else {
                    textFoFakeItemsOrder = String.valueOf((int) (0.25f * data.size()));
                }
            }
        } else {
            // Without a search text, focus goes to the abbreviation last shown on top, or failing
            // that to the item focused before the query was removed.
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
                // Clones are stored so the shown list does not share items with the loader's data.
                GlobalAbbrevsList.getInstance().getAbbrevsList(1).add(data.get(i).getClonedItem());
            }

            boolean addFakeItemsOrder = false;
            if (!fakeItemsAlreadyAdded && textFoFakeItemsOrder != null && !textFoFakeItemsOrder.isEmpty()){

                if (textFoFakeItemsOrder.equals("one_letter")) {
                    if (data.get(i) instanceof AbbrevItem) {
                        String toTest = ((AbbrevItem) data.get(i)).getAbbrev() + "|" + ((AbbrevItem) data.get(i)).getExplanation();
                        if (patternFofFakeItemsOrder.matcher(toTest).find()) {
                            addFakeItemsOrder = true;
                            // Result is the index to position on, two before the first matching
                            // item, so the two fake items added after it stay in view; can be
                            // negative when the match is near the top.
                            returnValue = i - 2;    // 2 fejki
                        }
                    }
                } else {
                    // Only reached for the numeric case, so textFoFakeItemsOrder always parses
                    // here; the fake items follow the item at that index, which was already added
                    // above.
                    if (i == Integer.valueOf(textFoFakeItemsOrder)) {
                        addFakeItemsOrder = true;
                    }
                }
            }

            if (data.get(i) instanceof AbbrevItem) {

                String currentAbbrev = ((AbbrevItem) data.get(i)).getAbbrev();

                if (cardToPosOn != null && cardToPosOn.first.equals(currentAbbrev)) {

                    String currentDef = ((AbbrevItem) data.get(i)).getExplanation();
                    if (cardToPosOn.second.equals(currentDef)) {
                        // Restores focus to the card that was on top before; one before it, so it
                        // is not hidden at the edge. A later match overwrites a one_letter result.
                        returnValue = i - 1;
                    }
                }
            }



            if(addFakeItemsOrder){
                int askItemStatus = ContentUtils.checkFakeAskItemAddConditions(textToWikiSearch, this.getApplicationContext());
                int addExplItemStatus = ContentUtils.checkAddExplItemConditions(textToWikiSearch, this.getApplicationContext());
                boolean formOfAbbrevCondition = ContentUtils.isAbbrevFormAcceptable(textToWikiSearch);

                // Fake items are added only for an acceptable abbreviation form, when the
                // add-explanation status is 0 or 1 and at least one of the two statuses is
                // non-negative and not 2.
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
                    // Any ask status other than 0 or 1 adds only the add-explanation item, and its
                    // position is recorded on the first list item.
                    if (!(askItemStatus == 0 || askItemStatus == 1)) {
                        // dodaj tylko addItem
                        obj = GlobalAbbrevsList.getInstance().ShownListGuard;
                        synchronized(obj){
                            ((BaseItem) GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(0)).addOwnExplanationItemPosition = GlobalAbbrevsList.getInstance().getAbbrevsList(1).size();
                            GlobalAbbrevsList.getInstance().getAbbrevsList(1).add(fakeAddExplItem);
                        }
                    } else {
                        fakeAskItem.abbrevsListAskSearchContent = textToWikiSearch;
                        fakeAskItem.abbrevsListAskItemExpand = false;

                        if(askItemStatus == 0){
                            fakeAskItem.abbrevsListAskCredits = String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable);
                            if (UnknownAbbrevsStorage.getInstance().myOwnAbbrev!= null && (!UnknownAbbrevsStorage.getInstance().myOwnAbbrev.equals("(skr\u00f3t)") && !UnknownAbbrevsStorage.getInstance().myOwnAbbrev.equals("") )){
                                fakeAskItem.abbrevsListAskCurrentAbbrev = UnknownAbbrevsStorage.getInstance().myOwnAbbrev;
                            }
                        } else {
                            fakeAskItem.abbrevsListAskCredits = getResources().getString(R.string.askingDatabaseConnectionProblem);
                            fakeAskItem.abbrevsListAskCurrentAbbrev = null;
                        }
                        synchronized (GlobalAbbrevsList.getInstance().ShownListGuard) {
                            ((BaseItem) GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(0)).abbrevsListAskItemPosition = GlobalAbbrevsList.getInstance().getAbbrevsList(1).size();
                            ((BaseItem) GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(0)).addOwnExplanationItemPosition = GlobalAbbrevsList.getInstance().getAbbrevsList(1).size() + 1;
                            GlobalAbbrevsList.getInstance().getAbbrevsList(1).add(fakeAskItem);
                            GlobalAbbrevsList.getInstance().getAbbrevsList(1).add(fakeAddExplItem);
                        }
                    }
                }
                // Set even when the conditions fail, so fake items are considered at most once per
                // population.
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
}
