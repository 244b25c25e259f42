package eu.ixtetro.NativeMedAbbrev;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.firebase.analytics.FirebaseAnalytics;
import eu.ixtetro.BillingTools.BillingService;
import eu.ixtetro.ListItem.BaseItem;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.SnackbarHandling.CustomSnackbar;
import eu.ixtetro.SnackbarHandling.SnackService;
import eu.ixtetro.UnknownAbbrevs.AskingDialog;
import eu.ixtetro.UnknownAbbrevs.ContentUtils;
import eu.ixtetro.UnknownAbbrevs.CustomBtnAsk;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity of the abbreviations browser. Implements some common methods.
 */

public abstract class BaseBrowserActivity extends AppCompatActivity implements IFirebaseDBHelper,
        NativeMedAbbrevInterface, ActivityReceiverInterface, LoaderManager.LoaderCallbacks<List<BaseItem>>
{
    //region Fields
    DrawerLayout browserDrawerLayout;
    ScreenSlidePagerAdapter pagerAdapter;
    CustomViewPager viewPager;
    TextView purchaseLabel;
    Button btnBuyPremium;
    EditText titleBarSearchET;
    RelativeLayout rlBtnBuyPremium;
    RelativeLayout rlPurchaseLabel;
    Snackbar activitySnackbar;

    ImageView btnQueryRemove;
    ImageView btnVoiceSearch;
    ImageButton btn_SearchMode;

    CustomBtnAsk btnAsk;
    CustomBtnAsk btnAddOwnExplanation;

    boolean searchCursorVisible;
    String currentSearchQuery = "";
    boolean areAdsDisabled = false;
    boolean redirectionToWiki = false;

    AskingDialog askingDialog = null;
    NewAppVersionDialog newAppVersionDialog = null;
    FirebaseDBHelper firebaseDBHelper = null;
    String remoteJSONString = "";
    boolean isAppLeaving = false;

    public AdWrapper adWrapper = null;
    public AdWrapper askUsersAdWrapper = null;
    public AdWrapper addPairAdWrapper = null;

    //Billing
    protected boolean GOOGLE_IAB_ENABLED = false;
    BillingService billServ;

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
        if (receivedIntent != null)
        {
            if (receivedIntent.hasExtra("MethodName"))
            {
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

                    // Vibration pattern: no delay, then three 150 ms pulses separated by 100 ms
                    // pauses. The repeat index -1 plays it once.
                    long[] pattern = {0, 150, 100, 150, 100, 150};
                    Vibrator vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(pattern, -1);

                    //ANALYTICS
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, receivedIntent.getStringExtra("Abbrev"));
                    // Item id "3" marks the missing wiki URL event. The drill-down branch logs the
                    // same event type with "2", so only this id tells the two apart in analytics.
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

                    // Position falls back to 0 and the URL to null when the extras are absent.
                    DrillDown(receivedIntent.getIntExtra("Position", 0), receivedIntent.getStringExtra("URL"));
                }
                else if (receivedIntent.getStringExtra("MethodName").equals("NewAnsPres"))
                {
                    onNewAnswerPresent();
                }
                else if (receivedIntent.getStringExtra("MethodName").equals("OpApPa"))
                {
                    //BroadReceiver for OpenAppPage method
                    int itemtoLoad = receivedIntent.getIntExtra("FirstParam", 0);
                    // SecondParam is read but OpenAppPage only receives the item index.
                    boolean shouldItemBeCached = receivedIntent.getBooleanExtra("SecondParam", false);
                    OpenAppPage(itemtoLoad);
                }
                else if (receivedIntent.getStringExtra("MethodName").equals("OnOwnPairLocalAdded"))
                {
                    // FirstParam defaults to false, so a broadcast without it counts as an
                    // unsuccessful add.
                    boolean wasAdSuccessful = receivedIntent.getBooleanExtra("FirstParam", false);
                    onOwnPairLocalAdded(wasAdSuccessful);
                }
                else if (receivedIntent.getStringExtra("MethodName").equals("DrawerOpened"))
                {
                    //Hides the search mode, query remove and voice search buttons
                    btn_SearchMode.setVisibility(View.GONE);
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
                    // This mirrors the cursor state so that onSaveInstanceState saves what is
                    // actually shown.
                    searchCursorVisible = false;
                    titleBarSearchET.setHintTextColor(getResources().getColor(R.color.hintColorWhite));
                }
                else if (receivedIntent.getStringExtra("MethodName").equals("DrawerClosed"))
                {
                    //Show the Query field again and the buttons when it holds text
                    titleBarSearchET.setVisibility(View.VISIBLE);
                    // The remove and search-mode buttons only make sense with text in the field.
                    // The voice button is left as it was in the non-empty case.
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
                    String newVerNum;
                    List<String> notesList;
                    JSONObject notesJSONObj = null;

                    //Extract the parameters
                    newVerNum = receivedIntent.getStringExtra("VersionNumber");
                    String[] strNotesTemp = receivedIntent.getStringArrayExtra("WhatsNewArray");
                    // Arrays.asList returns a fixed-size view backed by the array, so the notes
                    // list cannot grow or shrink.
                    notesList = Arrays.asList(strNotesTemp);

                    try
                    {
                        // A malformed JSON string leaves notesJSONObj null, which suppresses the
                        // dialog below.
                        notesJSONObj = new JSONObject(receivedIntent.getStringExtra("WhatsNewJSON"));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    // All three parts are required. If any one is missing, no dialog is shown and
                    // the shown flag stays unset.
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
                    CustomSnackbar cs;
                    cs = receivedIntent.getParcelableExtra("CustomSnackbar");
                    Snackbar snack = Snackbar.make(browserDrawerLayout, cs.getMessage(), Snackbar.LENGTH_LONG);
                    // The duration from the parcel overrides the LENGTH_LONG passed to make.
                    snack.setDuration(cs.getDuration());
                    // The intent is final because the anonymous callback captures it. The service
                    // is only told about the snackbar once it is actually on screen.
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
        // Rotation is relative to the device's natural orientation. Here 0 and 180 are reported as
        // portrait, and 90 and 270 as landscape.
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
            // True when the activity is being recreated for a configuration change such as
            // rotation. In that case the app is not leaving, so isAppLeaving is cleared before it
            // is written to the bundle.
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

        // Slot 0 holds the orientation, slot 1 the rotation and slot 2 the change marker. The
        // array needs at least three entries.
        Storage.getInstance().lastOnSaveInstanceParams[0] = orient;
        Storage.getInstance().lastOnSaveInstanceParams[1] = rotat;
        Storage.getInstance().lastOnSaveInstanceParams[2] = (hasOrientationChanged) ? "Change" : "noChange";

        // After a redirection to the wiki, one blank state is saved: empty query, hidden cursor,
        // closed drawer, not leaving. The flag is reset here, so only this save is affected.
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
            // The drawer is saved as open only if it is open from the left edge.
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
        // The returned value is a View visibility constant, GONE or VISIBLE. Main uses it to learn
        // the final state of the buttons when popups are cancelled.
        int uaaVisibilityOnPost = 0;

        if (!shouldItShow)
        {
            btnAsk.setVisibility(View.GONE);
            // Hidden buttons are re-enabled so that a later VISIBLE state does not inherit a
            // disabled button.
            btnAsk.setEnabled(true);
            btnAddOwnExplanation.setVisibility(View.GONE);
            btnAddOwnExplanation.setEnabled(true);
            uaaVisibilityOnPost = View.GONE; //to notify Main about the actual visibility state on canceling popups in onPost()
            // Without the ask or add buttons the pager's extra cards are unreachable, so swiping
            // is turned off.
            viewPager.disableSwipe();
        }
        else
        {
            String searchString = titleBarSearchET.getText().toString();

            if (ContentUtils.isAbbrevFormAcceptable(searchString))
            {
                boolean disableControls = false;
                boolean disableBtnAsk = false;

                SharedPreferences prefSettings = getSharedPreferences("options", MODE_PRIVATE);
                // -1 means the preference was never stored, so the service state is unknown. 0
                // means it is off. Both hide the Ask button, and -1 also counts as unknown below.
                int ABBREVSstatus = prefSettings.getInt("unknown_abbrevs_avail", -1);
                if (ABBREVSstatus == -1)
                {
                    disableBtnAsk = true;
                }
                else if (ABBREVSstatus == 0)
                {
                    disableBtnAsk = true;
                }

                // Any unknown value (-1) for service status, credits or active question disables
                // the controls, just like having no internet.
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
                        // The placeholder position is taken before replacing it, so the span
                        // starts where the number is inserted. The span length is the digit count
                        // of the credits. Example: placeholder at index 20 and 12 credits gives a
                        // span over 20..22.
                        int firstIndex = askingDialogInfoString.indexOf("[-value-]");
                        int endIndex = firstIndex + String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable).length();


                        askingDialogInfoString = askingDialogInfoString.replace("[-value-]", String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable));
                        SpannableString ss1 = new SpannableString(askingDialogInfoString);
                        StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);

                        // The same span objects are applied to both strings.
                        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.1f);
                        ss1.setSpan(boldStyle, firstIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        ss1.setSpan(sizeSpan, firstIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                        if (UnknownAbbrevsStorage.getInstance().hasActiveQuestion == 1)
                        {
                            askingDialogInfoString = getResources().getString(R.string.askingUserAskedNotify);
                            firstIndex = askingDialogInfoString.indexOf("[-value-]");
                            // The span length here follows the abbreviation that replaces the
                            // placeholder, not the placeholder's own length.
                            endIndex = firstIndex + UnknownAbbrevsStorage.getInstance().myOwnAbbrev.length();
                            askingDialogInfoString = askingDialogInfoString.replace("[-value-]", UnknownAbbrevsStorage.getInstance().myOwnAbbrev);
                            SpannableString ss2 = new SpannableString(askingDialogInfoString);
                            ss2.setSpan(boldStyle, firstIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            ss2.setSpan(sizeSpan, firstIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }

                        // Ask is shown and enabled both with zero credits and with positive
                        // credits. A negative value leaves its current state unchanged.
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
                    // Without internet, or with an unknown state, Ask stays visible but disabled,
                    // while adding an own explanation stays possible.
                    btnAsk.setEnabled(false);
                    btnAddOwnExplanation.setEnabled(true);
                    btnAsk.setVisibility(View.VISIBLE);
                    btnAddOwnExplanation.setVisibility(View.VISIBLE);

                    // If the service itself is off or unknown, Ask is hidden instead and its card
                    // is marked disabled, as in the online branch.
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
        boolean newAnswerNotifying = false;
        boolean unknownAbbrevAsking = false;
        boolean shouldShowPopups = true;

        // At most one asking popup is shown until wasAskingPopupShown is cleared elsewhere. Each
        // branch below sets the flag while it holds its guard.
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
                    synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard)
                    {
                        isLoading = UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck;
                    }
                    // The answer is not used while a new-answer check is still loading, so
                    // half-loaded data is never shown.
                    if (!isLoading && UnknownAbbrevsStorage.getInstance().answerToNotify != null
                            && UnknownAbbrevsStorage.getInstance().answerToNotify.size() > 0)
                    {
                        newAnswerNotifying = true;
                        UnknownAbbrevsStorage.getInstance().wasAskingPopupShown = true;
                        askingDialog = new AskingDialog(getContext());
                        performShow = true;
                    }
                }
                // The dialog is shown outside the lock so the guard is not held during UI work.
                if (performShow)
                {
                    askingDialog.show();
                }

                synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard)
                {
                    isLoading = UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk;
                }

                // Priority is new-answer notification first, then an unknown abbreviation to ask
                // about, then an answer to rate. Only one of them is shown per call.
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
                                // The map is read by the keys "AnswerContent" and "AbbrevName".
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
            // Data already waiting (an abbreviation or answer) counts as shown before, and no new
            // load starts.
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
                // The flag is checked and set under loadingGuard, so concurrent callers start at
                // most one load. The flag stays set until it is cleared elsewhere.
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
                // With no helper the flag stays set even though no load was started.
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
                // No check starts while one is running or after the asking popup was shown.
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
        if (GOOGLE_IAB_ENABLED)
        {
            SharedPreferences prefSettings = getSharedPreferences("options", MODE_PRIVATE);
            // The default is 256 when nothing is stored. Only the value 128 is treated as premium
            // here.
            int modules = prefSettings.getInt("Module", 256);

            if (modules == 128)
            {
                areAdsDisabled = true;
                // Premium hides every ad surface and purchase control. Views not yet looked up are
                // fetched lazily first.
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
                // This records for other screens that ads are hidden. All three ad wrappers must
                // be non-null at this point.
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
                    // Without premium in the preferences, ownership is checked through an
                    // asynchronous inventory query whose result goes to mGotInventoryListener.
                    billServ.queryInventoryAsync(mGotInventoryListener);
                }
                catch (BillingService.IabAsyncInProgressException e)
                {
                    // Only one async billing operation may run at a time. A clashing call is
                    // logged and skipped, not retried.
                    Log.d("BrowserActiv", "Error querying inventory. Another async operation in progress.");
                }
            }
        }

    }

    //endregion
}
