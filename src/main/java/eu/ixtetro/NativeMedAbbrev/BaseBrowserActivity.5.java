package eu.ixtetro.NativeMedAbbrev;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import com.facebook.share.widget.LikeView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import eu.ixtetro.ListItem.BaseItem;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.SnackbarHandling.SnackService;
import eu.ixtetro.UnknownAbbrevs.AskingDialog;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.NewAbbrevsFromFbase;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for the browser screens. It restores UI state from Storage after resume, shows deferred
 * dialogs, fetches remote config and starts the background services.
 */
public abstract class BaseBrowserActivity extends AppCompatActivity implements IFirebaseDBHelper, NativeMedAbbrevInterface, ActivityReceiverInterface, LoaderManager.LoaderCallbacks<List<BaseItem>> {

    DrawerLayout browserDrawerLayout;
    ImageButton btnHamburger;
    ImageButton btnArrowBack;
    EditText titleBarSearchET;
    ImageView btnVoiceSearch;
    ImageView btnQueryRemove;
    ImageButton btn_SearchMode;
    LikeView facebookLikeButton;
    FirebaseRemoteConfig firebaseRemoteConfig;
    RelativeLayout askQuestionLayout;
    public MyRecycler rvItemsGrid;
    ScrollView backgroundImScroll;
    boolean searchCursorVisible;
    Bundle queryFromVoiceSearch = null; AskingDialog askingDialog = null;
    DisclaimerDialog disclaimerDialog = null;
    NewAppVersionDialog newAppVersionDialog = null;
    CountDownLatch appReadyLatch = null;
    String remoteJSONString = "";
    RemoteConfigJSONAsyncTask remoteConfigJSONAsyncTask = null;
    boolean isAppLeaving = false;

    /**
     * Runs on every resume, including ones caused by a rotation. Much of its state comes from the
     * Storage singleton, so a later resume sees flags an earlier one left behind.
     */
    @Override
        protected void onPostResume() {
        super.onPostResume();

        // Both values stay "none" if the rotation or configuration matches no case below.
        String orient = "none", rotat = "none";
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        // Display rotations 0 and 2 map to "portrait" and 1 and 3 to "landscape". That is the
        // rotation relative to the natural orientation, which need not match the configuration
        // orientation.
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


        // isChangingConfigurations exists only from Honeycomb on, so the guard keeps older devices
        // from calling it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            if (isChangingConfigurations())
                Log.d("BrowserActiv", "Badam - Przywrocenie save instance state changing configuration. Orientation: " + orient + ". Rotation: " + rotat);
            else
                Log.d("BrowserActiv", "Badam - Przywrocenie save instance state. Orientation: " + orient + ". Rotation: " + rotat);
        }


        // A portrait configuration together with a landscape rotation marks both exclude flags.
        // Otherwise they are cleared, except when only excludeSoonestOnPause is still set, which
        // is left as it is.
        if (orient.equals("portrait") && rotat.equals("landscape")) {
            Storage.getInstance().excludeSoonestOnSave = true;
            Storage.getInstance().excludeSoonestOnPause = true;
        } else {
            if (!Storage.getInstance().excludeSoonestOnPause || Storage.getInstance().excludeSoonestOnSave) {
                Storage.getInstance().excludeSoonestOnSave = false;
                Storage.getInstance().excludeSoonestOnPause = false;
            }
        }


        // appState holds UI state saved before the activity went away. It is used once and then
        // cleared and nulled at the end of this block.
        if (Storage.getInstance().appState != null) {
            if (Storage.getInstance().appState.getHamburgerState() == HamburgerState.OPEN) {
                browserDrawerLayout.openDrawer(Gravity.LEFT);
            }
            // A resume that delivers a voice query never counts as an app start. A pending leaving
            // parameter other than EXIT is consumed without counting.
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
            // The cursor state is restored only when no voice query is pending. A voice query
            // always ends with the cursor hidden, set further down.
            if (Storage.getInstance().appState.getCursorVisibility() == CursorVisibility.VISIBLE && queryFromVoiceSearch == null) {
                titleBarSearchET.setCursorVisible(true);
                titleBarSearchET.setSelection(titleBarSearchET.getText().toString().length());
                titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorTransparent));
                searchCursorVisible = true;

                btnVoiceSearch.setVisibility(View.VISIBLE);
                btnHamburger.setVisibility(View.GONE);
                btnArrowBack.setVisibility(View.VISIBLE);

                View curr = getCurrentFocus();
                // The keyboard is raised only if some view already holds focus. The 200 ms delay
                // lets focus settle before showSoftInput runs.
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
            // appState is cleared and nulled so the same saved state is never applied on a later
            // resume.
            Storage.getInstance().appState.clear(); Storage.getInstance().appState = null;
        } else {if (queryFromVoiceSearch == null) incrementAppStartCounter();}
        // The voice query is read once and then the field is nulled. A later resume therefore
        // neither reapplies it nor skips the start counter.
        if (queryFromVoiceSearch != null) {
            // getString returns null when "query" is missing, and query.length() below would then
            // throw.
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

        // 50 is only the default when a key is absent. When both keys are still absent,
        // WikiDiscTemp is set to 100 before the dialog opens, so the disclaimer appears once
        // rather than on every resume.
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

        // The fetch runs at most once per process, because the flag lives in the Storage
        // singleton. The flag is set in onComplete whether or not the fetch succeeded.
        if (!Storage.getInstance().wasRemoteConfigFetched) {
            firebaseRemoteConfig.fetch(30 /*expiring cache time in seconds after which to fetch from Firebase server*/).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    Storage.getInstance().wasRemoteConfigFetched = true;

                    if (task.isSuccessful()) {
                        // Fetched values take effect only once activated. After a failed fetch the
                        // getString calls below return the values activated earlier, or the
                        // defaults.
                        if (firebaseRemoteConfig.activateFetched()) {
                            Log.d("ZShare", "Fetch zostal aktywowany");
                        }
                    }

                    SharedPreferences preferences = getSharedPreferences("options", MODE_PRIVATE);
                    String fetchedSecretSearch = firebaseRemoteConfig.getString("sss");
                    String secretSearchFromSharedPrefs = preferences.getString("secret_search_content", "");

                    // The stored "secret_search_content" is rewritten only when it differs from
                    // the remote value.
                    if (!secretSearchFromSharedPrefs.equals(fetchedSecretSearch)) {
                        SharedPreferences.Editor etr = preferences.edit();
                        etr.putString("secret_search_content", fetchedSecretSearch);
                        etr.apply();
                    }

                    // The key suffix depends on the store name: none for Google Play, "Am" for
                    // Amazon, "Sams" for Samsung Apps. With any other market name remoteJSONString
                    // keeps its previous value, which is "" at first.
                    String marketName = getResources().getString(R.string.market_name).toLowerCase();
                    if (marketName.contains("google play")) remoteJSONString = firebaseRemoteConfig.getString("MedAbbrevs" + getLanguageShortcut().toUpperCase());
                    else if (marketName.contains("amazon")) remoteJSONString = firebaseRemoteConfig.getString("MedAbbrevs" + getLanguageShortcut().toUpperCase() + "Am");
                    else if (marketName.contains("samsung apps")) remoteJSONString = firebaseRemoteConfig.getString("MedAbbrevs" + getLanguageShortcut().toUpperCase() + "Sams");

                    String JSONFromSharedPrefs = preferences.getString("rem_con_json", "");
                    // The JSON is processed only when it differs from the cached "rem_con_json". A
                    // task that is still running is not started a second time.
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

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int heightPixels = displaymetrics.heightPixels;
            int width = displaymetrics.widthPixels;

            // The screen size class is worked out once and cached in Storage. It stays 0 only if
            // the layout size is undefined.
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

            // Below 326 dp the ask layout spans the full width, otherwise 75% of it. For example,
            // a width of 1280 px gives 960 px.
            if (Storage.getInstance().deviceWidthDp < 326)
                askQuestionLayout.getLayoutParams().width = width;
            else askQuestionLayout.getLayoutParams().width = (int) (width * 0.75);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            askQuestionLayout.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }

        isAppLeaving = true;

        // A result stored while the activity was away is reported here once and then cleared. A
        // null value means there is nothing pending.
        if (Storage.getInstance().addNewAbbrevPendingSnackbars != null) {
            boolean value = Storage.getInstance().addNewAbbrevPendingSnackbars;
            abbrevAddedToDB(value);
            Storage.getInstance().addNewAbbrevPendingSnackbars = null;
        }

        Intent startHandlingService = new Intent(getApplicationContext(), TokenService.InnerTokenService.class);
        startHandlingService.putExtra("ServiceOrderKey", 1);
        startService(startHandlingService);

        // The dialogs wait 3 s after resume. Each one reads its pending "pack" from a singleton,
        // so requests made while the activity was hidden are shown now.
        findViewById(R.id.rvItemsGrid).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (UnknownAbbrevsStorage.getInstance().askingDialogPack != null) {
                    if (askingDialog == null || !askingDialog.isShowing()) {
                        String abbrev, answer;
                        int mode = UnknownAbbrevsStorage.getInstance().askingDialogPack.getDialogMode();

                        // Mode 2 carries an abbreviation and an answer, mode 1 only an
                        // abbreviation, and mode 3 neither. Any other mode leaves askingDialog
                        // unchanged, and it may still be null at the show call.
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

                // The pending flag is cleared only when a dialog is actually shown. With no
                // answers to notify, or a dialog already visible, it stays set for a later resume.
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

                // disclaimerDialogPack is not reset here, so the dialog reopens on every resume
                // until other code clears it.
                if (Storage.getInstance().disclaimerDialogPack) {
                    if (disclaimerDialog == null || !disclaimerDialog.isShowing()) {
                        disclaimerDialog = new DisclaimerDialog(getContext());
                        if (!disclaimerDialog.isShowing()) disclaimerDialog.show();
                    }
                }

                if (Storage.getInstance().newAppVersionDialogPack != null) {
                    JSONObject wNew = null; String verNum = Storage.getInstance().newAppVersionDialogPack.getVersionNumber();
                    String remJSON = Storage.getInstance().newAppVersionDialogPack.getRemoteJSON();
                    // If the JSON cannot be parsed, wNew stays null and is still passed to the
                    // dialog.
                    try {
                            wNew = new JSONObject(Storage.getInstance().newAppVersionDialogPack.getNewContentJSON().toString());
                    } catch (JSONException e) {e.printStackTrace();}
                    List<String> list = new ArrayList<>();
                    for (String item : Storage.getInstance().newAppVersionDialogPack.getNewContent()) list.add(item);
                    newAppVersionDialog = new NewAppVersionDialog(getContext(), verNum, list, wNew, remJSON);
                    if (!newAppVersionDialog.isShowing()) newAppVersionDialog.show();
                }

                // The count-down comes last, so anything waiting on the latch proceeds only after
                // all the dialogs above have been handled.
                if (appReadyLatch != null)
                    appReadyLatch.countDown();
            }
        }, 3000);

        // zaplanuj odpalenie serwisu
        Date currentDeviceTime = Calendar.getInstance().getTime();
        SharedPreferences prefs_serv_launch = getSharedPreferences("options", Context.MODE_PRIVATE);
        long lastSyncTime = prefs_serv_launch.getLong("recforusservstart", 0);

        // 7200000 ms is 2 hours. The sync service starts only when more than that has passed since
        // the stored "recforusservstart" time, and a missing value of 0 always starts it.
        if (currentDeviceTime.getTime() - lastSyncTime > 7200000) {
            Intent naffIntent = new Intent(getApplicationContext(), NewAbbrevsFromFbase.class);
            naffIntent.putExtra("DatabaseLanguage", getResources().getString(R.string.language).toUpperCase());
            Log.d("Problem8", "Zlecenie odpalenia serwisu pochodzace z BaseBrowserActivity");
            startService(naffIntent);
        } else Log.d("Problem8", "Nie odpalam serwisu poniewaz czas od ostatniej synchronizacji wynosi: " + (currentDeviceTime.getTime() - lastSyncTime) / 1000 + " sekund");

        // odpal SnackService
        Intent snackServiceIntent = new Intent(getApplicationContext(), SnackService.class);
        // ServiceOrderKey is 2 here and 1 for the token service above.
        snackServiceIntent.putExtra("ServiceOrderKey", 2);
        startService(snackServiceIntent);
    }
}
