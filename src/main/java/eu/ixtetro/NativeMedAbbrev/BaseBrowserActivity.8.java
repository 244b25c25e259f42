package eu.ixtetro.NativeMedAbbrev;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.LoaderManager;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import eu.ixtetro.BillingTools.BillingService;
import eu.ixtetro.ListItem.BaseItem;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.CustomBtnAsk;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for the search/browse screens: owns the title-bar search field and its buttons, routes
 * activity results (voice search, billing, like dialog, wiki return) and reloads the search list
 * through loader 0 on every text change.
 */
public abstract class BaseBrowserActivity extends AppCompatActivity implements IFirebaseDBHelper, NativeMedAbbrevInterface, ActivityReceiverInterface
        , LoaderManager.LoaderCallbacks<List<BaseItem>> {
    /**
     * Static, so the search mode is shared by every instance of this activity in the process, not
     * kept per screen.
     */
    private static boolean searchAbbrevOnly = false;

    public MyRecycler rvItemsGrid;

    BillingService billServ;

    EditText titleBarSearchET;
    String previousSearchQuery = "";
    String currentSearchQuery = "";
    boolean noResultsVibrationPerformed = false;
    ImageView btnQueryRemove;

    RelativeLayout facebookLikeButtonRL;

    ImageButton btnHamburger;
    ImageButton btnArrowBack;
    ImageButton btn_SearchMode;
    ImageView btnVoiceSearch;

    TextView noResultsTextView1;
    TextView noResultsTextView2;

    CustomBtnAsk btnAddOwnExplanation;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the like-dialog callback manager first, before any request code is
        // checked, so the like dialog sees its result even when the request code is unrelated.
        fbCallbackManager.onActivityResult(requestCode, resultCode, data);
        boolean performedLikeAction = checkFBLikeInfoInActivityResultIntent(data);
        if (performedLikeAction) {
            SharedPreferences.Editor editor = getSharedPreferences("options", 0).edit();
            editor.putInt("like_btn_clicked", 1);
            editor.apply();
            facebookLikeButtonRL.setVisibility(View.GONE);
        }

        // The flag is only set here; whatever reads it decides when the asking popup is shown
        // after the wiki page returns.
        if (requestCode == 45459) {
            showAskingPopupWikiReturn = true;
        }

        // The voice search request code takes the else branch away, so voice results never reach
        // the billing helper or super.
        if(requestCode == 1121)
        {
            if (resultCode == RESULT_OK) {
                // The recognizer result is only stored, not searched yet; the query is picked up
                // later from queryFromVoiceSearch.
                ArrayList<String> results = data.getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS);
                // Only the first match is used, which fits the single match asked for in
                // startVoiceRecognition.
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
     * Returns true only when the result extras say the object is liked, either at the top level or
     * nested in the platform's result-arguments bundle; a null intent or missing extras gives
     * false.
     */
    public boolean checkFBLikeInfoInActivityResultIntent(Intent intent){
        boolean wasLiked = false;
        if(null != intent && intent.getExtras() != null){
            if(intent.getExtras().containsKey("object_is_liked")){
                if(intent.getExtras().getBoolean("object_is_liked")) wasLiked= true;
            } else if(intent.getExtras().containsKey("com.facebook.platform.protocol.RESULT_ARGS")){
                Bundle newBundle = intent.getExtras().getBundle("com.facebook.platform.protocol.RESULT_ARGS");
                // If the result-arguments key is present but maps to null, this line throws.
                if( newBundle.containsKey("object_is_liked") && newBundle.getBoolean("object_is_liked") )  wasLiked = true;
            }
        }
        return wasLiked;
    }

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
        // Stores 1 for abbreviation-only search and 2 for full search, from the static flag rather
        // than from checked.
        Settings.SaveValue(getApplicationContext(), "ad_state", searchAbbrevOnly ? 1 : 2);
        setSearchModeIcon(item);
    }

    /**
     * The icon and the saved mode both follow searchAbbrevOnly; the checked argument is not used.
     */
    public void setSearchModeState(ImageButton btn, boolean checked) {

        if (searchAbbrevOnly) {
            btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_search_abbrev));

        } else btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_search_all));
        Settings.SaveValue(getApplicationContext(), "ad_state", searchAbbrevOnly ? 1 : 2);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);
        return ret;
    }

    public void startVoiceRecognition() {

        PackageManager pm = getPackageManager();
        // Checking for a recognizer first avoids the exception startActivityForResult throws when
        // no activity can take the intent.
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
            // Asks the recognizer to also accept the app's own language as an extra language, next
            // to the default one.
            intent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGE", new String[]{getLanguageShortcut()});
            int noOfMatches = 1;
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, noOfMatches);
            // Request code 1121 must match the check in onActivityResult.
            startActivityForResult(intent, 1121);
        }
    }

    /**
     * Sets the launcher icon badge to 1 through the badge broadcast, aimed at a fixed package and
     * splash class; hideLauncherNumber sends 0 to clear it.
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
     * Tracks whether the search field is in editing mode; the clear button reads it to choose the
     * hint color and which buttons to show.
     */
    boolean searchCursorVisible;
    public void titleBarWidgetsConf(){
        titleBarSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // A visible no-results message means the local search found nothing, so the
                    // search key opens the query on the acronym site in the in-app browser
                    // instead.
                    if(noResultsTextView1.getVisibility() == View.VISIBLE) {
                        // Both the URL and the label are read before the field is cleared a few
                        // lines below, because clearing it fires onTextChanged and empties the
                        // text.
                        String acronymURL = getString(R.string.url_acronymfinder).replace("[PAR]", textView.getText().toString());
                        String webViewLabel = textView.getText().toString();
                        View v = getCurrentFocus();
                        if (v != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        Bundle logBundle = new Bundle();
                        logBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, textView.getText().toString());
                        // ITEM_ID tells the logged events apart: 4 is the external lookup, 0 a
                        // plain search submit, 1 a clear while no results were shown.
                        logBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "4");
                        MedAbbrevsApplication.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, logBundle);
                        textView.setText("");
                        textView.setCursorVisible(false);
                        searchCursorVisible = false;
                        // The field was just cleared, so this always hides the clear button.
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
                // The shared storage holds the raw text, including a text that matches the secret
                // string and is cleared right after.
                Storage.getInstance().searchEditTextContent = charSequence.toString();
                SharedPreferences prefs = getSharedPreferences("options", 0) ;
                String inputString = charSequence.toString();
                String secretSearchString = prefs.getString("secret_search_content", "");
                // An empty stored secret turns the check off, so an empty field can never switch
                // the flag on.
                if(!secretSearchString.equals("") && inputString.equals(secretSearchString)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("secret_search", true);
                    editor.apply();
                    synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                        UnknownAbbrevsStorage.getInstance().isIpixUser = 1;
                    }
                    isQuerySecretSearchString = true;
                    // Clearing the field fires onTextChanged again with an empty string; that
                    // second call runs a normal empty search.
                    titleBarSearchET.setText("");
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.secretKeyAdded), Toast.LENGTH_SHORT).show();
                }
                // End secret search
                if(!isQuerySecretSearchString) {
                    // Only real queries move the previous/current pair along; a secret string is
                    // never recorded as a query.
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
                    // Reads the mode saved by setSearchModeState: 1, also the default, searches
                    // abbreviations only, and any other value searches explanations too.
                    if (Settings.LoadValue(getApplicationContext(), "ad_state", 1) == 1) {
                        bundle.putString("SearchOption", "abbrevs");
                    } else
                        bundle.putString("SearchOption", "abbrevs_and_explanations");
                    // The old loader is destroyed before restarting so that a load still running
                    // for the previous text cannot deliver stale results.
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

        // The buttons start hidden; clicking or focusing the field shows them.
        btnQueryRemove.setVisibility(View.GONE);
        btnVoiceSearch.setVisibility(View.GONE);
        btn_SearchMode.setVisibility(View.GONE);

        btnQueryRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item shown on top is saved under its guard before the query is cleared, so
                // the list can come back to it afterwards.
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
                // setText fires onTextChanged, which reloads the full list and hides the clear
                // button; currentSearchQuery is then reset on the next line.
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

        titleBarSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // Getting focus runs the click handler, so focusing by any means enters
                    // editing mode the same way a tap does.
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
    boolean showAskingPopupWikiReturn = false;

    CallbackManager fbCallbackManager = null;

    /**
     * Dialogs are shown by default; a dialog id is hidden only once EndDialogHide has stored false
     * for it in this activity's own preferences.
     */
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
        // commit writes the value right away, so the flag is stored before the method returns.
        editor.commit();
        Log.i("MEDABBR", "ShowDlg" + dlgId + " hidden");
    }

    /**
     * Both buttons only close the dialog and log; neither one starts a purchase.
     */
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
     * Holds the recognized text until something later reads it; it stays null when nothing was
     * recognized.
     */
    Bundle queryFromVoiceSearch = null;
    /**
     * With an empty result list the top add-own-explanation button is always enabled, whatever
     * isEnabled says; otherwise the argument goes to the same button inside the list row.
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
            // The index is read again under the guard, and the list may have changed since the
            // emptiness check, so get(0) can still throw if it was emptied in between.
            synchronized (GlobalAbbrevsList.getInstance().ShownListGuard) {
                addOwnExplItemIndex = ((BaseItem)GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(0)).addOwnExplanationItemPosition;
            }
            if(addOwnExplItemIndex >= 0){
                // Returns null for rows not currently bound on screen; those rows are skipped and
                // keep their state.
                ListArrayMaterialAdapter.MyViewHolder holder = (ListArrayMaterialAdapter.MyViewHolder) rvItemsGrid.findViewHolderForAdapterPosition(addOwnExplItemIndex);
                if(holder != null && holder.addOwnExplanationItemBtn != null) {
                    holder.addOwnExplanationItemBtn.setEnabled(isEnabled);
                }
            }
        }
    }
}
