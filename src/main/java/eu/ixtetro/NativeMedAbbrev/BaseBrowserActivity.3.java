package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import eu.ixtetro.AddOwnPair.AopRootRL;
import eu.ixtetro.AskUsers.AuRootRL;
import eu.ixtetro.ListItem.BaseItem;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.AskingDialog;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import java.util.List;

public abstract class BaseBrowserActivity extends AppCompatActivity implements IFirebaseDBHelper, NativeMedAbbrevInterface, ActivityReceiverInterface, LoaderManager.LoaderCallbacks<List<BaseItem>> {
    public View addPairViewOnTop;
    public View askUsersViewOnTop;
    DrawerLayout browserDrawerLayout;
    InterstitialAd mInterstitialAd;
    RewardedVideoAd mRewardedAd;
    CustomRewardedAdListener rewardedAdListener;
    boolean searchCursorVisible;
    boolean rewardedAboutToStart = false;
    CustomViewPager viewPager;
    CustomViewPagerListener customViewPagerListener = null;
    TextView noResultsTextView1;
    TextView noResultsTextView2;
    String previousSearchQuery = "";
    String currentSearchQuery = "";
    boolean redirectionToWiki = false;
    boolean noResultsVibrationPerformed = false;
    AskingDialog askingDialog = null;
    DisclaimerDialog disclaimerDialog = null;
    NewAppVersionDialog newAppVersionDialog = null;
    RemoteConfigJSONAsyncTask remoteConfigJSONAsyncTask = null;
    public MyRecycler rvItemsGrid;
    ListArrayMaterialAdapter listArrayMaterialAdapter;
    RecyclerView.OnChildAttachStateChangeListener childAttachListener = null;
    BBAReceiver bbaReceiver = null;
    boolean isAppLeaving = false;
    boolean onCreateWasCalled = false;

    /**
     * Rebuilds the result grid from a finished search. The adapter is detached first so the list
     * is not redrawn while PopulateItemsRealtimeSearch refills the data behind it. rvItemsGrid is
     * dereferenced here before the null check below, so that lookup only helps the later lines.
     */
    private void UpdateGuiRealtimeSearch(List<BaseItem> data) {
        rvItemsGrid.setAdapter(null);
        int indexToScroll = PopulateItemsRealtimeSearch(data);

        if(rvItemsGrid == null)
            rvItemsGrid =  (MyRecycler) findViewById(R.id.rvItemsGrid);

        if(noResultsTextView1 == null)
            noResultsTextView1 = (TextView) findViewById(R.id.noResultsTextView1);

        if(noResultsTextView2 == null)
            noResultsTextView2 = (TextView) findViewById(R.id.noResultsTextView2);

        // The list at index 1 of GlobalAbbrevsList decides between showing the grid and showing
        // the no-results texts.
        if(GlobalAbbrevsList.getInstance().getAbbrevsList(1).size() > 0){
            try {
                rvItemsGrid.setVisibility(View.VISIBLE);
                noResultsTextView1.setVisibility(View.GONE);
                noResultsTextView2.setVisibility(showAskOffer(false)); //hide "ask users" offer
            }catch (NullPointerException ex){
                //views not inflated yet
            }

            // Resetting the flag lets the next run of empty results vibrate once again.
            noResultsVibrationPerformed = false;
        }
        else {
            //compare lengths to prevent from vibration while pressing backspace key
            if(currentSearchQuery.length() > previousSearchQuery.length() && noResultsVibrationPerformed == false) {
                // The flag makes the phone vibrate only once per stretch of empty results, not on
                // every further keystroke.
                noResultsVibrationPerformed = true;
                Vibrator vibr = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibr.vibrate(350);
            }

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

        if(listArrayMaterialAdapter == null)
            listArrayMaterialAdapter = new ListArrayMaterialAdapter(getApplicationContext());

        rvItemsGrid.setAdapter(listArrayMaterialAdapter);

        // A pending scroll is set only for a positive index; zero is already the top, so no scroll
        // is queued for it.
        if(indexToScroll > 0)
            ((MyRecyclerLayoutManager)rvItemsGrid.getLayoutManager()).setPendingScroll(indexToScroll, 0);

        if(rvItemsGrid != null)
            rvItemsGrid.setClickable(true);

        if(findViewById(R.id.abbrevsListPreloaderRL) != null)
            findViewById(R.id.abbrevsListPreloaderRL).setVisibility(View.GONE);

        // The layout is marked active only after the adapter is set and the preloader is hidden,
        // so observers informed next see a ready grid.
        Storage.getInstance().layoutState = LayoutState.LAYOUT_ACTIVE;

        searchAsyncTaskInformObservers();
    }

    /**
     * Saves the whole UI state into the Storage singleton so it can be restored after a rotation,
     * a Wiki redirect or a rewarded ad, and detaches the listeners and observers so nothing calls
     * into a paused activity.
     */
    @Override
    public void onPause() {
        Log.d("Problem14", "Poczatek onPause");
        super.onPause();

        FlushCursor();

        // The status is written under BaseBrowserActivityStatusGuard, so code synchronizing on the
        // same guard sees a consistent value.
        synchronized (Storage.getInstance().BaseBrowserActivityStatusGuard) {
            Storage.getInstance().baseBrowserActivityStatus = StorageEnum.ACTIVITY_PAUSED;
        }

        rvItemsGrid.removeOnChildAttachStateChangeListener(childAttachListener);

        // These three strings are stored in lastOnPauseParams in the order orientation, rotation,
        // config change.
        String orient = "none";
        String rotat = "none";
        String configChanged = "noChange";

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Rotations 0 and 180 count as portrait and 90 and 270 as landscape. This is the device
        // rotation and can differ from the configuration orientation read below.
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

        // isChangingConfigurations exists only from API 11. Below that, configChanged keeps
        // "noChange".
        if (Build.VERSION.SDK_INT >= 11) {
            if (isChangingConfigurations()) {
                configChanged = "Change";
                // A configuration change recreates the activity rather than leaving the app, so
                // the exit flag is cleared before it is saved.
                isAppLeaving = false;
            } else {
                configChanged = "noChange";
            }
        }

        // Cleared so that the next onCreate can be told apart from a resume without recreation.
        onCreateWasCalled = false;
        Storage.getInstance().lastOnPauseParams[0] = orient;
        Storage.getInstance().lastOnPauseParams[1] = rotat;
        Storage.getInstance().lastOnPauseParams[2] = configChanged;

        // Stops the layout manager's scroll waiting thread if one is running, so it does not keep
        // waiting after the activity has paused.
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

        // After a Wiki redirect the query is kept, but the cursor, the drawer and the exit flag
        // are forced to their defaults.
        if(redirectionToWiki == true) {
            redirectionToWiki = false;
            if (Storage.getInstance().appState == null)
                Storage.getInstance().appState = new Storage.AppState();

            Storage.getInstance().appState.setCursorVisibility(CursorVisibility.INVISIBLE);
            Storage.getInstance().appState.setSearchETContent(currentSearchQuery);
            Storage.getInstance().appState.setHamburgerState(HamburgerState.CLOSE);
            Storage.getInstance().appState.setLeavingParameter(LeavingParameter.NO_EXIT);

            // When a rewarded ad is about to start, the saved query is cleared in both branches.
            if(rewardedAboutToStart)
                Storage.getInstance().appState.setSearchETContent("");
        }
        else {
            if (Storage.getInstance().appState == null)
                Storage.getInstance().appState = new Storage.AppState();

            Storage.getInstance().appState.setCursorVisibility(searchCursorVisible ? CursorVisibility.VISIBLE : CursorVisibility.INVISIBLE);
            Storage.getInstance().appState.setSearchETContent(currentSearchQuery);
            Storage.getInstance().appState.setHamburgerState(browserDrawerLayout.isDrawerOpen(Gravity.LEFT) ? HamburgerState.OPEN : HamburgerState.CLOSE); //state of drawer
            Storage.getInstance().appState.setLeavingParameter(isAppLeaving ? LeavingParameter.EXIT : LeavingParameter.NO_EXIT);

            // Overrides the live values just saved above with defaults when a rewarded ad is about
            // to start.
            if(rewardedAboutToStart) {
                Storage.getInstance().appState.setCursorVisibility(CursorVisibility.INVISIBLE);
                Storage.getInstance().appState.setSearchETContent("");
                Storage.getInstance().appState.setHamburgerState(HamburgerState.CLOSE);
                Storage.getInstance().appState.setLeavingParameter(LeavingParameter.NO_EXIT);
            }
        }

        if(Storage.getInstance().excludeSoonestOnPause)
            Storage.getInstance().excludeSoonestOnPause = false;

        // Each dialog is dismissed only while it is showing, and customDismiss gets true.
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

        // Only a task in the RUNNING state is cancelled. A pending or finished task is left as it
        // is.
        if(remoteConfigJSONAsyncTask != null){
            if(remoteConfigJSONAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                remoteConfigJSONAsyncTask.cancel(true);
            }
        }

        // Pages are 0 for the add-pair page, 1 for the browser and 2 for the ask-users page.
        // pageShown records the pager page, and viewShown records which overlay covers the browser
        // page.
        switch (viewPager.getCurrentItem()){
            case 0: //add pair view in ViewPager
                Storage.getInstance().pageShown = StorageEnum.ADD_PAIR_VIEW;
                Storage.getInstance().viewShown = StorageEnum.BROWSER_VIEW;

                Storage.getInstance().layoutAbbrevET = ((EditText)findViewById(R.id.addPairIncludeLayoutInViewPager).findViewById(R.id.aoplAbbrevEditText)).getText().toString();
                Storage.getInstance().layoutExplanET = ((EditText)findViewById(R.id.addPairIncludeLayoutInViewPager).findViewById(R.id.aoplExplanEditText)).getText().toString();

                // A cursor index of -1 marks an empty field, so there is no selection to restore.
                if(Storage.getInstance().layoutAbbrevET == null || Storage.getInstance().layoutAbbrevET.isEmpty())
                    Storage.getInstance().layoutAbbrevETCursorIndex = -1;
                else
                    Storage.getInstance().layoutAbbrevETCursorIndex = ((EditText)findViewById(R.id.addPairIncludeLayoutInViewPager).findViewById(R.id.aoplAbbrevEditText)).getSelectionEnd();
                break;
            case 1: //browser's main view
                Storage.getInstance().pageShown = StorageEnum.BROWSER_VIEW;
                Storage.getInstance().viewShown = StorageEnum.BROWSER_VIEW;

                // If both overlays are visible, the ask-users overlay wins, because this break
                // leaves the switch before the add-pair overlay is checked.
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

        // A coming rewarded ad resets the saved pages to the browser and drops the saved field
        // texts, whatever the switch stored above.
        if(rewardedAboutToStart) {
            Storage.getInstance().pageShown = StorageEnum.BROWSER_VIEW;
            Storage.getInstance().viewShown = StorageEnum.BROWSER_VIEW;
            Storage.getInstance().layoutAbbrevET = null;
            Storage.getInstance().layoutExplanET = null;
        }

        // The rewarded listener's view type and abbreviation are copied out, or nulled when there
        // is no listener. This way a stale value from an earlier pause is never restored.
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

        // The receiver interface is cleared before unregistering. IllegalArgumentException is
        // caught because unregisterReceiver throws it for a receiver that is not registered.
        if(bbaReceiver != null) {
            bbaReceiver.setReceiverInterface(null);
            try { unregisterReceiver(bbaReceiver); } catch (IllegalArgumentException e) {e.printStackTrace(); }
        }

        // Cleared last, because every branch above reads this flag.
        rewardedAboutToStart = false;
        Log.d("Problem14", "Koniec onPause");
    }

    /**
     * Left empty on purpose, so a new intent does not change the current state.
     */
    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * A load is started only when the interstitial is neither loading nor loaded, so repeated
     * calls do not start duplicate requests.
     */
    public void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        if(!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded())
            mInterstitialAd.loadAd(adRequest);
    }

    /**
     * A request is made only when no rewarded ad is already loaded.
     */
    public void requestNewRewardedAd() {
        if(!mRewardedAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mRewardedAd.loadAd(getString(R.string.adUnitIdRewarded), adRequest);
        }
    }
}
