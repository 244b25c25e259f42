package eu.ixtetro.NativeMedAbbrev;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import eu.ixtetro.ListItem.AskCommunityItem;
import eu.ixtetro.ListItem.BaseItem;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.AskingDialog;
import eu.ixtetro.UnknownAbbrevs.CustomBtnAsk;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import java.util.List;

/**
 * Base screen for the abbreviation browser; it receives results from the community database and
 * turns them into snackbars, popups and list-row updates.
 */
public abstract class BaseBrowserActivity extends AppCompatActivity implements IFirebaseDBHelper, NativeMedAbbrevInterface, ActivityReceiverInterface, LoaderManager.LoaderCallbacks<List<BaseItem>>{

    DrawerLayout browserDrawerLayout;
    public MyRecycler rvItemsGrid;
    ImageButton btn_SearchMode;
    boolean searchCursorVisible;
    ImageView btnQueryRemove;
    ImageView btnVoiceSearch;
    Snackbar unknownAbbrevsSnackbar;
    CustomBtnAsk btnAddOwnExplanation;
    CustomBtnAsk btnAsk;
    EditText titleBarSearchET;
    AskingDialog askingDialog = null;

    @Override
    public void onNewExplanationAdded(final boolean isSuccess) {
        // Results can arrive off the main thread, so all view and snackbar work is posted to the
        // UI thread.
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
                // Every branch ends by making and showing a fresh snackbar; only a visible old one
                // is dismissed first, so at most one result message is on screen.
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
                    // The activity status is copied under its guard and then acted on outside it,
                    // so the decision uses one snapshot even if the status changes meanwhile.
                    synchronized (Storage.getInstance().BaseBrowserActivityStatusGuard){
                        baseBrowserState = Storage.getInstance().baseBrowserActivityStatus;
                    }
                    // Only two states act here: RUNNING shows or queues the popup, PAUSED queues
                    // it; any other state drops the notice, leaving newAnswerPopupPending as it
                    // was.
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
                    // When no answers are waiting, any earlier pending popup request is cleared so
                    // a stale popup is not shown later.
                    UnknownAbbrevsStorage.getInstance().newAnswerPopupPending = false;
                }
            }
        });
    }

    public void onOwnPairLocalAdded(final boolean isSuccess){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On success the search field is cleared and its cursor, clear, mode and voice
                // buttons are hidden, so the title bar returns to its idle look; on failure the
                // field is kept.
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
                        // LENGTH_SHORT is used here, where the other explanation results use
                        // LENGTH_LONG.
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

    @Override
    public void abbrevAlreadyInDB(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (unknownAbbrevsSnackbar != null) {
                    if (unknownAbbrevsSnackbar.isShown()) {
                        unknownAbbrevsSnackbar.dismiss();
                        unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, getResources().getString(R.string.askingAbbrevAlreadyInDB), Snackbar.LENGTH_LONG);
                        // As in abbrevAddedToDB, dismissing this message calls
                        // showAskOffer(false); a message that replaces it dismisses it too and so
                        // also fires the call.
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
                // The snackbar is built only while the activity is running; otherwise the result
                // is saved in addNewAbbrevPendingSnackbars so it can be shown later.
                if(activityStatus == StorageEnum.ACTIVITY_RUNNING) {
                    if (unknownAbbrevsSnackbar != null) {
                        if (unknownAbbrevsSnackbar.isShown()) {
                            unknownAbbrevsSnackbar.dismiss();
                            unknownAbbrevsSnackbar = Snackbar.make(browserDrawerLayout, isSuccess ? getResources().getString(R.string.askingAbbrevAdded) : getResources().getString(R.string.askingConnectionFail), Snackbar.LENGTH_SHORT);
                            // Once this message is dismissed, by timeout or swipe,
                            // showAskOffer(false) runs, so the ask offer follows the result
                            // message and does not compete with it.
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

    @Override
    public void onAskingDataLoadRequest() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Loading the ask data touches the UI, so it is posted to the UI thread like the
                // other callbacks.
                prepareDataForUnknownAbbrevAsk();
            }
        });
    }

    @Override
    public void onInternetConnectionLost(){
        btnAsk.setEnabled(false);
        btnAddOwnExplanation.setEnabled(false);

        int fakeItemPosition = -1;
        synchronized (GlobalAbbrevsList.getInstance().ShownListGuard) {
            if(GlobalAbbrevsList.getInstance().getAbbrevsList(1).size() > 0){
                // Index 0 of list 1 is read only for its abbrevsListAskItemPosition, the index of
                // the AskCommunityItem row in that same list; -1 stays when the list is empty, and
                // then no row is touched.
                fakeItemPosition = ((BaseItem) GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(0)).abbrevsListAskItemPosition;
            }
        }
        if(fakeItemPosition >= 0){
            // The guard is released and taken again between reading the position and writing the
            // row, so another thread holding ShownListGuard can change list 1 in between; the cast
            // to AskCommunityItem relies on the row at fakeItemPosition still being that item.
            synchronized (GlobalAbbrevsList.getInstance().ShownListGuard) {
                ((AskCommunityItem) GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(fakeItemPosition)).abbrevsListAskCredits = getResources().getString(R.string.askingDatabaseConnectionProblem);
                //set current abbrev to null to not refresh this table item
                ((AskCommunityItem) GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(fakeItemPosition)).abbrevsListAskCurrentAbbrev = null;
            }
            // rvItemsGrid is public and may still be unset when this runs, so it is looked up from
            // the layout on demand before notifying the adapter.
            if(rvItemsGrid == null){
                rvItemsGrid = (MyRecycler)findViewById(R.id.rvItemsGrid);
            }
            // Only the one changed row is refreshed, so the rest of the grid keeps its scroll
            // position and state.
            if(rvItemsGrid.getAdapter() != null){
                rvItemsGrid.getAdapter().notifyItemChanged(fakeItemPosition);
            }
        }
    }


}
