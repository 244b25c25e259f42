/*
 * Shows one of three non-cancelable popups, picked by constructor: one asks the user to explain an
 * unknown abbreviation (ABBREV_MODE), one asks them to rate an explanation (ANSWER_MODE), and one
 * shows a stored abbreviation with its answer and asks for a verdict (NOTIFY_MODE). Each
 * constructor stores its mode, registers with FirebaseDBHelper under the key "AskingDialog",
 * inflates a layout, binds views and wires buttons. The buttons close the dialog through
 * customDismiss(false) and pass the choice to FirebaseDBHelper or to the "options"
 * SharedPreferences. Showing the dialog records an AskingDialogPack in the UnknownAbbrevsStorage
 * singleton, and dismissing it can clear that pack and removes the observer. Layout listeners
 * resize the background image, and in the answer and notify modes they re-inflate the layout on
 * rotation through reinitializeVariables.
 */
package eu.ixtetro.UnknownAbbrevs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.ixtetro.NativeMedAbbrev.FirebaseDBHelper;
import eu.ixtetro.NativeMedAbbrevLib.R;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Implements IFirebaseDBHelper so it can be registered as an observer of FirebaseDBHelper, but
 * every callback below has an empty body, so the dialog reacts to none of those events.
 */
public class AskingDialog extends Dialog implements IFirebaseDBHelper {

    /*DECLARATIONS*/
    public static final int ABBREV_MODE = 1;
    /**
     * The three mode values pick the constructor's layout and the branch taken in
     * adjustBackgroundImageSize, reinitializeVariables and HintBlinkAsyncTask, and they are copied
     * into the AskingDialogPack when the dialog is shown.
     */
    public static final int ANSWER_MODE = 2;
    public static final int NOTIFY_MODE = 3;

    /**
     * Set only by customDismiss(false). The onDismiss listeners clear the stored AskingDialogPack
     * only when this is true, so a plain dismiss through customDismiss(true) leaves the pack in
     * storage.
     */
    boolean dontShowInFuture = false;

    /**
     * Last measured size of the mode's main layout, written and read only in
     * adjustBackgroundImageSize; popupWidth is filled in NOTIFY_MODE only.
     */
    int popupHeight;
    int popupWidth;
    /**
     * The orientation the current layout was inflated for. The rotation listeners compare it with
     * the live configuration and re-inflate only when the two differ.
     */
    int screenOrientation = Configuration.ORIENTATION_PORTRAIT;

    /*FROM THE OUT*/
    private Context applicationContext; //Get application context from outside class
    /**
     * Kept beside the application context because HintBlinkAsyncTask casts it to AppCompatActivity
     * to reach runOnUiThread, so the hint blink needs the dialog to be built from such an
     * activity.
     */
    private Context activityContext;
    /**
     * Shared helper taken from FirebaseDBHelper.getInstance; every vote, explanation, deletion and
     * counter change goes through it.
     */
    private FirebaseDBHelper firebaseDBHelper;
    /**
     * One of ABBREV_MODE, ANSWER_MODE or NOTIFY_MODE, fixed by the constructor and never changed
     * afterwards.
     */
    int askingDialogMode;
    /**
     * Abbreviation that the buttons act on; NOTIFY_MODE reads it from answerToNotify under
     * "AbbrevName".
     */
    private String abbrevNameString;
    /**
     * Explanation text; set only in ANSWER_MODE, where reinitializeVariables puts it back after a
     * re-inflate.
     */
    private String answerString;
    /**
     * True when the storage's isIpixUser equals 1. Such users never see the don't-ask checkbox,
     * and their don't-know choices do not touch the stored counters.
     */
    boolean isIpixUser = false;
    /**
     * Used only in ANSWER_MODE. It is true when answerToAskFor holds the key "FromSyncCand", and
     * it then sends the three buttons to the sync-candidate methods instead of the voting ones.
     */
    boolean isAcceptationFromSyncCand = false;

    /*GLOBAL VARS*/
    private Typeface robotoMediumTypeface;

    /*pop 2. - NOTIFY*/
    private LinearLayout askingNotifyWholeDialogLayout;
    /**
     * Widgets of the notify layout; btnPositive and btnNegative are shared by all three modes and
     * rebound to whichever layout is inflated.
     */
    private TextView askingNotifyHeader;
    private TextView askingNotifyAbbrev;
    private TextView askingNotifyExplanation;
    private TextView askingNotifyContent;
    private TextView btnPositive;
    private TextView btnNegative;
    private LinearLayout askingNotifyMainLayout1;
    private ImageView backgroundImage;
    /**
     * These first hold the drawable's own pixel size so the aspect ratio can be taken. They are
     * then overwritten with the target size that is written to the ImageView.
     */
    double backgroundImageHeight;
    double backgroundImageWidth;
    double backgroundImageRatio;

    /*A. ANSWER*/
    private TextView askingAnswerHeader;
    /**
     * Widgets of the answer layout, looked up again in reinitializeVariables after each
     * re-inflate.
     */
    private TextView answerContent;
    private TextView askingAnswerExplanation;
    private TextView btnAnotherOrDontKnow;
    private LinearLayout askingAnswerMainLayout1;

    /*B. ABBREV*/
    private LinearLayout askingAbbrevWholeDialogLayout;
    /**
     * Widgets of the abbrev layout, including the explanation editor that appears once the user
     * chooses to answer.
     */
    private TextView askingAbbrevHeader;
    private TextView askingAbbrevContent;
    private TextView abbrevName;
    private TextView btnDontAsk;
    private CheckBox checkBox;
    private LinearLayout checkBoxLayout;

    private LinearLayout askingAbbrevButtonsLL1;
    private LinearLayout askingAbbrevButtonsLL2;
    private LinearLayout askingAbbrevMainLayout1;

    /**
     * Hidden until the positive button is pressed; its text is what gets sent to
     * addNewExplanation.
     */
    private EditText askingAbbrevEditText;
    private TextView btnAdd;
    private TextView btnCancel;
    /**
     * Line count of the editor, read when the edit area opens; a value above 1 triggers a
     * background resize when the area opens and again on Cancel.
     */
    int editTextLinesCount;

    /**
     * At most one blink task is tracked. A still-running one is cancelled before a new one starts,
     * so two tasks do not fight over the hint color.
     */
    private HintBlinkAsyncTask hintBlinkAsyncTask = null;

    /**
     * The listeners are kept in fields so that reinitializeVariables can attach the same instances
     * to the fresh views that setContentView creates.
     */
    private View.OnLayoutChangeListener layoutChangeListener;
    private View.OnClickListener positiveOnClick;
    private View.OnClickListener negativeOnClick;
    private View.OnClickListener anotherOrDontKnowOnClick;

    /* CONSTRUCTORS */
    //A popup
    public AskingDialog(Context actContext, String abbrev) {
        // Constructor for ABBREV_MODE: it asks the user to explain the abbreviation passed in.
        super(actContext);

        //Save the application context
        activityContext = actContext;
        // Must come before getInstance on the next line. getLanguageShortcut returns null while
        // applicationContext is null, and toUpperCase on that null would throw.
        applicationContext = actContext.getApplicationContext();
        firebaseDBHelper = FirebaseDBHelper.getInstance(getLanguageShortcut().toUpperCase(), applicationContext.getSharedPreferences("options", Context.MODE_PRIVATE), applicationContext);
        askingDialogMode = ABBREV_MODE;
        abbrevNameString = abbrev;
        // The typeface is loaded from the assets on each construction and applied to every text
        // widget, here and again in reinitializeVariables.
        robotoMediumTypeface = Typeface.createFromAsset(applicationContext.getAssets(), "roboto_medium.ttf");

        // Registers under the fixed key "AskingDialog"; every removeObserver call in this class
        // passes the same key.
        firebaseDBHelper.addObserver(this, "AskingDialog");

        // Reads the shared flag under the storage's userInfoGuard lock so it is not read while
        // another holder of that lock is writing it.
        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
            isIpixUser = (UnknownAbbrevsStorage.getInstance().isIpixUser == 1) ? true : false;
        }

        //Setting view params
        setTitle(null);
        // Android requires window features to be requested before setContentView, so this call has
        // to stay ahead of the inflation below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.asking_abbrev_dialog);

        // Back presses and outside touches do not close the dialog, so it closes through its
        // buttons, which run customDismiss and the observer removal.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // After a button-driven close, customDismiss has already set this flag and nulled
                // the pack; this repeats the reset for that path.
                if (dontShowInFuture) {
                    UnknownAbbrevsStorage.getInstance().askingDialogPack = null; //Reset the dialog-presence previously detected
                }
                // Runs on every dismissal, whichever path led to it, so the observer registration
                // does not outlive the dialog.
                firebaseDBHelper.removeObserver("AskingDialog");
            }
        });
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // A fresh pack is stored each time the dialog appears, marking it as present with
                // its mode and abbreviation and no answer.
                UnknownAbbrevsStorage.getInstance().askingDialogPack = new AskingDialogPack();
                UnknownAbbrevsStorage.getInstance().askingDialogPack.setDialogMode(askingDialogMode);
                UnknownAbbrevsStorage.getInstance().askingDialogPack.setAbbrev(abbrevNameString);
                UnknownAbbrevsStorage.getInstance().askingDialogPack.setAnswer(null);
                // Sizes the background image from the main layout's measured height once the
                // dialog is shown; later size changes come from the layout listener.
                adjustBackgroundImageSize();
            }
        });

        //Getting the elements
        askingAbbrevWholeDialogLayout = (LinearLayout) findViewById(R.id.askingAbbrevWholeDialogLayout);
        askingAbbrevHeader = (TextView) findViewById(R.id.askingAbbrevHeader);
        askingAbbrevContent = (TextView) findViewById(R.id.askingAbbrevContent);
        abbrevName = (TextView) findViewById(R.id.askingAbbrevName);
        btnPositive = (TextView) findViewById(R.id.askingAbbrevYes);
        btnNegative = (TextView) findViewById(R.id.askingAbbrevNo);
        btnAnotherOrDontKnow = (TextView) findViewById(R.id.askingAbbrevAnother);
        btnDontAsk = (TextView) findViewById(R.id.askingAbbrevDontAsk);
        checkBox = (CheckBox) findViewById(R.id.askingCheckBox);
        checkBoxLayout = (LinearLayout) findViewById(R.id.askingCheckBoxLayout);

        askingAbbrevButtonsLL1 = (LinearLayout) findViewById(R.id.askingAbbrevButtonsLL1);
        askingAbbrevButtonsLL2 = (LinearLayout) findViewById(R.id.askingAbbrevButtonsLL2);
        askingAbbrevMainLayout1 = (LinearLayout) findViewById(R.id.askingAbbrevMainLayout1);

        askingAbbrevEditText = (EditText) findViewById(R.id.askingAbbrevEditText);
        btnAdd = (TextView) findViewById(R.id.askingAbbrevAdd);
        btnCancel = (TextView) findViewById(R.id.askingAbbrevCancel);
        backgroundImage = (ImageView) findViewById(R.id.askingBackgroundImage);

        //Setting some items
        askingAbbrevHeader.setTypeface(robotoMediumTypeface);
        askingAbbrevContent.setTypeface(robotoMediumTypeface);
        abbrevName.setTypeface(robotoMediumTypeface);
        btnPositive.setTypeface(robotoMediumTypeface);
        btnNegative.setTypeface(robotoMediumTypeface);
        btnAnotherOrDontKnow.setTypeface(robotoMediumTypeface);
        btnDontAsk.setTypeface(robotoMediumTypeface);
        askingAbbrevEditText.setTypeface(robotoMediumTypeface);
        btnAdd.setTypeface(robotoMediumTypeface);
        btnCancel.setTypeface(robotoMediumTypeface);

        abbrevName.setText(abbrev);

        //A. Layout changes listener to redraw background image
        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int newLeft, int newTop, int newRight, int newBottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Classifies the layout change, and later checks override earlier ones. For
                // example, 300x400 to 320x380 widens only, giving 2 and a resize, and 300x400 to
                // 320x420 gives 4 and a resize. 320x420 to 300x400 gives 5 and no resize. A change
                // of height alone leaves 0, so nothing happens.
                final int popupChangeWidthIncrease = 2;
                final int popupChangeWidthDecrease = 3;
                final int popupChangeHeightIncrease = 4;
                final int popupChangeHeightDecrease = 5;
                int popupChange = 0;

                // Sizes in pixels, taken from the bounds that the listener receives.
                final int popupOldWidth = oldRight - oldLeft;
                final int popupOldHeight = oldBottom - oldTop;
                final int popupNewWidth = newRight - newLeft;
                final int popupNewHeight = newBottom - newTop;

                boolean isIncreaseWidth = popupNewWidth - popupOldWidth > 0;
                boolean isDecreaseWidth = popupNewWidth - popupOldWidth < 0;
                boolean isIncreaseHeight = popupNewHeight - popupOldHeight > 0;
                boolean isDecreaseHeight = popupNewHeight - popupOldHeight < 0;

                if (isIncreaseWidth) popupChange = popupChangeWidthIncrease;
                if (isDecreaseWidth) popupChange = popupChangeWidthDecrease;
                // Growth in both directions overrides the width-only codes set just above.
                if (isIncreaseWidth && isIncreaseHeight) popupChange = popupChangeHeightIncrease;
                if (isDecreaseWidth && isDecreaseHeight) popupChange = popupChangeHeightDecrease;

                switch (popupChange) {
                    case popupChangeHeightIncrease:
                        adjustBackgroundImageSize();
                        break;
                    // When the popup shrinks in both directions the image keeps its current size.
                    case popupChangeHeightDecrease:
                        break;

                    case popupChangeWidthIncrease:
                        adjustBackgroundImageSize();
                        break;
                    case popupChangeWidthDecrease:
                        adjustBackgroundImageSize();
                        break;
                }
            }

        };
        // The listener sits on the whole dialog layout, while adjustBackgroundImageSize measures
        // askingAbbrevMainLayout1.
        askingAbbrevWholeDialogLayout.addOnLayoutChangeListener(layoutChangeListener);

        //Adding listeners
        if (checkDontKnowCounter() >= 3) {
            checkBoxLayout.setVisibility(View.VISIBLE);
            // The text next to the checkbox acts as a toggle for it, so tapping the label works
            // like tapping the box.
            btnDontAsk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkBox.isChecked()) checkBox.setChecked(false);
                    else checkBox.setChecked(true);
                }
            });
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // While checked, only the negative button stays usable, and in that state it
                    // turns the service off.
                    if (isChecked) {
                        btnPositive.setEnabled(false);
                        btnAnotherOrDontKnow.setEnabled(false);
                    } else {
                        btnPositive.setEnabled(true);
                        btnAnotherOrDontKnow.setEnabled(true);
                    }
                }
            });
        }

        // Applied after the counter check, so such users lose the row even when the counter would
        // have shown it.
        if (isIpixUser) {
            checkBoxLayout.setVisibility(View.GONE); //Such users get no don't-ask option
        }

        // The abbreviation is saved to "abbr_not_show" before any text is typed, so it stays
        // recorded even if the user then cancels the edit. The handler then swaps the question for
        // the explanation editor.
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor etr = applicationContext.getSharedPreferences("options", Context.MODE_PRIVATE).edit();
                Set<String> localSet = applicationContext.getSharedPreferences("options", Context.MODE_PRIVATE).getStringSet("abbr_not_show", null); //Get the in-memory set of abbrevs already added once
                if (localSet == null) localSet = new HashSet<String>(); //If currently nothing present, then initialize a new set object
                else localSet = new HashSet<String>(localSet); //Copy, as the set returned by the preferences must not be modified
                localSet.add(abbrevNameString); //Add current label to the set of used abbrevs (not to ask again!)
                etr.putStringSet("abbr_not_show", localSet); //Put a new set into shared preference with an abbrev added
                etr.apply();
                askingAbbrevHeader.setVisibility(View.GONE); //Set some UI elements' visibility to GONE
                askingAbbrevContent.setVisibility(View.GONE);
                askingAbbrevEditText.setVisibility(View.VISIBLE);
                askingAbbrevButtonsLL1.setVisibility(View.GONE);
                // Appends " - " plus the localized string to the shown name; Cancel removes
                // exactly this suffix with replace, so both sides must build it the same way.
                abbrevName.setText(abbrevName.getText().toString().concat(" - " + applicationContext.getResources().getString(R.string.askingYourExplanation))); //add on the same row is user is writing its explanantion

                // setOnClickListener replaces any earlier handler, so pressing the positive button
                // again after Cancel does not stack handlers.
                btnAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Check if the edit text contains explanation
                        if (askingAbbrevEditText.getText().toString().length() == 0) {
                            // getStatus is RUNNING from execute until the task finishes or is
                            // cancelled.
                            if (hintBlinkAsyncTask != null && hintBlinkAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                                hintBlinkAsyncTask.cancel(true); //Cancel the previous hint thread, if one is running
                            }
                            // Five blinks at 100 ms, each an on and an off step, last about 5 × 2
                            // × 100 = 1000 ms after a 300 ms vibration.
                            hintBlinkAsyncTask = new HintBlinkAsyncTask(5, 100, 300, getThisObject());
                            hintBlinkAsyncTask.execute();
                        } else {
                            // The dialog closes before the explanation is handed to the helper,
                            // and the typed text is read again after the close.
                            customDismiss(false);
                            firebaseDBHelper.addNewExplanation(abbrevNameString, askingAbbrevEditText.getText().toString());
                        }
                        // This removal runs after both the empty and the non-empty branch.
                        firebaseDBHelper.removeObserver("AskingDialog");
                    }
                });
                // Undoes the edit-mode switch so the yes, no and another buttons return; the entry
                // stays in "abbr_not_show".
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        askingAbbrevHeader.setVisibility(View.VISIBLE);
                        askingAbbrevContent.setVisibility(View.VISIBLE);
                        askingAbbrevEditText.setVisibility(View.GONE);
                        askingAbbrevButtonsLL2.setVisibility(View.GONE);
                        askingAbbrevButtonsLL1.setVisibility(View.VISIBLE);
                        String title = abbrevName.getText().toString();
                        title = title.replace(" - " + applicationContext.getResources().getString(R.string.askingYourExplanation), "");
                        abbrevName.setText(title); //Remove the text if cancel is clicked
                        // Resizes only when the editor had more than one line as it opened, the
                        // case the open step also resized for.
                        if (editTextLinesCount > 1) adjustBackgroundImageSize(); //Adjust the size of the background image, if needed
                    }
                });
                // The edit buttons are shown only after their handlers are attached.
                askingAbbrevButtonsLL2.setVisibility(View.VISIBLE);
                // getLineCount reflects the editor's last layout, which may still be the hidden
                // one at this point.
                editTextLinesCount = askingAbbrevEditText.getLineCount();
                if (editTextLinesCount > 1) adjustBackgroundImageSize(); //Adjust the size of the background image, if needed
            }
        });
        // With the checkbox ticked, the press turns the feature off. It stores 0 under
        // "unknown_abbrevs_avail" and 1 under "un_ab_ad_freq", then reports availability 0 for the
        // current user ID.
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (checkBox.isChecked()) {
                    firebaseDBHelper.removeObserver("AskingDialog");
                    customDismiss(false);
                    SharedPreferences.Editor editor = applicationContext.getSharedPreferences("options", Context.MODE_PRIVATE).edit();
                    editor.putInt("unknown_abbrevs_avail", 0);
                    editor.apply();
                    // The same editor is reused, and each apply writes the pending changes
                    // asynchronously.
                    editor.putInt("un_ab_ad_freq", 1);
                    editor.apply();
                    firebaseDBHelper.changeServiceAvailability(firebaseDBHelper.getUserID(), 0);
                } else {
                    firebaseDBHelper.removeObserver("AskingDialog");
                    customDismiss(false);
                    // Both user kinds drop the abbreviation from the local store, but only
                    // non-Ipix users add to the don't-know counter that unlocks the checkbox at 3.
                    if (!isIpixUser) {
                        firebaseDBHelper.getFirebaseLocalDAO().deleteAbbrev(abbrevNameString);
                        incrementDontKnowInSharedPrefs();
                    } else {
                        firebaseDBHelper.getFirebaseLocalDAO().deleteAbbrev(abbrevNameString);
                    }
                }
            }
        });
        // Closes the dialog and, for non-Ipix users, raises the helper's local refusal counter for
        // this abbreviation with the flag true.
        btnAnotherOrDontKnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                firebaseDBHelper.removeObserver("AskingDialog");
                customDismiss(false);
                if (!isIpixUser) firebaseDBHelper.incrementLocalRefusalsCounter(abbrevNameString, true);
            }
        });
    } //Asking for explanation
    /**
     * Constructor for ANSWER_MODE: it shows a proposed explanation for the abbreviation and asks
     * the user to rate it.
     */
    public AskingDialog(Context actContext, String abbrev, String answer) {
        super(actContext);

        //Save the application context
        activityContext = actContext;
        applicationContext = actContext.getApplicationContext();
        firebaseDBHelper = FirebaseDBHelper.getInstance(getLanguageShortcut().toUpperCase(), applicationContext.getSharedPreferences("options", Context.MODE_PRIVATE), applicationContext);
        askingDialogMode = ANSWER_MODE;
        abbrevNameString = abbrev;
        answerString = answer;
        // Both flags start false and are set later from storage, once the views exist.
        isAcceptationFromSyncCand = false;
        isIpixUser = false;
        robotoMediumTypeface = Typeface.createFromAsset(applicationContext.getAssets(), "roboto_medium.ttf");

        firebaseDBHelper.addObserver(this, "AskingDialog");

        //Set the view params
        setTitle(null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Depending on screen orientation, inflate a corresponding layout
        if (applicationContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
            setContentView(R.layout.asking_answer_dialog);
        } else {
            screenOrientation = Configuration.ORIENTATION_PORTRAIT;
            setContentView(R.layout.asking_answer_dialog);
        }

        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dontShowInFuture) {
                    UnknownAbbrevsStorage.getInstance().askingDialogPack = null; //Reset the dialog-presence previously detected
                }
                firebaseDBHelper.removeObserver("AskingDialog");
            }
        });
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Unlike the other modes, the pack here also records the explanation being rated.
                UnknownAbbrevsStorage.getInstance().askingDialogPack = new AskingDialogPack();
                UnknownAbbrevsStorage.getInstance().askingDialogPack.setDialogMode(askingDialogMode);
                UnknownAbbrevsStorage.getInstance().askingDialogPack.setAbbrev(abbrevNameString);
                UnknownAbbrevsStorage.getInstance().askingDialogPack.setAnswer(answerString);
                adjustBackgroundImageSize();
            }
        });

        //Getting the elements
        askingAnswerHeader = (TextView) findViewById(R.id.askingAnswerHeader);
        answerContent = (TextView) findViewById(R.id.askingAnswerContent);
        askingAnswerExplanation = (TextView) findViewById(R.id.askingAnswerExplanation);
        btnPositive = (TextView) findViewById(R.id.askingAnswerCorrect);
        btnNegative = (TextView) findViewById(R.id.askingAnswerIncorrect);
        btnAnotherOrDontKnow = (TextView) findViewById(R.id.askingAnswerDontKnow);
        askingAnswerMainLayout1 = (LinearLayout) findViewById(R.id.askingAnswerMainLayout1);
        backgroundImage = (ImageView) findViewById(R.id.askingAnswerBackgroundImage);

        //Setting some items
        askingAnswerHeader.setTypeface(robotoMediumTypeface);
        answerContent.setTypeface(robotoMediumTypeface);
        askingAnswerExplanation.setTypeface(robotoMediumTypeface);
        btnPositive.setTypeface(robotoMediumTypeface);
        btnNegative.setTypeface(robotoMediumTypeface);
        btnAnotherOrDontKnow.setTypeface(robotoMediumTypeface);

        //A. Configuration change listener to redraw the layout according to the orientation
        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int newLeft, int newTop, int newRight, int newBottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Reads the live configuration on every layout pass; only a mismatch with
                // screenOrientation triggers a re-inflate.
                int currentScreenOrient = applicationContext.getResources().getConfiguration().orientation;
                if (currentScreenOrient != screenOrientation) {
                    if (currentScreenOrient == Configuration.ORIENTATION_LANDSCAPE) {
                        screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
                        setContentView(R.layout.asking_answer_dialog);
                        reinitializeVariables();
                    } else {
                        screenOrientation = Configuration.ORIENTATION_PORTRAIT;
                        setContentView(R.layout.asking_answer_dialog);
                        reinitializeVariables();
                    }
                    adjustBackgroundImageSize();
                }
            }

        };
        askingAnswerMainLayout1.addOnLayoutChangeListener(layoutChangeListener);

        //Customizing answer content TextView
        String contentText = applicationContext.getResources().getString(R.string.askingAnswerContent);
        contentText = contentText.replace("[-value-]", abbrevNameString);
        int abbrevNameStartIndex = contentText.indexOf(abbrevNameString);
        // For example, with "Is X right for ABC?" the start is 13 and the end is 13 + 3 = 16, and
        // the spans cover "ABC".
        int abbrevNameEndIndex = abbrevNameStartIndex + abbrevNameString.length();
        SpannableString spannableContentText = new SpannableString(contentText);
        StyleSpan styleBold = new StyleSpan(android.graphics.Typeface.BOLD);
        // true means the 17 is in density-independent pixels rather than raw pixels.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(17, true);
        ForegroundColorSpan styleColor = new ForegroundColorSpan(applicationContext.getResources().getColor(R.color.materialMainColor));
        // INCLUSIVE_EXCLUSIVE means text inserted at the start of the name would take the styling
        // and text inserted after its end would not.
        spannableContentText.setSpan(styleBold, abbrevNameStartIndex, abbrevNameEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableContentText.setSpan(styleColor, abbrevNameStartIndex, abbrevNameEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableContentText.setSpan(ass, abbrevNameStartIndex, abbrevNameEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        answerContent.setText(spannableContentText);

        //Setting some items
        askingAnswerExplanation.setText(answer);
        // Lets a long explanation scroll inside its TextView instead of stretching the dialog.
        askingAnswerExplanation.setMovementMethod(new ScrollingMovementMethod());

        // The sync-candidate marker is read under answerToAskForGuard, the lock that guards the
        // shared answerToAskFor map.
        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard) {
            if (UnknownAbbrevsStorage.getInstance().answerToAskFor.containsKey("FromSyncCand")) isAcceptationFromSyncCand = true;
        }

        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
            // Only ever switches the flag on; the false set earlier in this constructor covers the
            // other case.
            if (UnknownAbbrevsStorage.getInstance().isIpixUser == 1) isIpixUser = true;
        }

        // The observer is removed and the dialog closed before the helper is called, whichever
        // branch runs.
        positiveOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseDBHelper.removeObserver("AskingDialog");
                customDismiss(false);
                if (isAcceptationFromSyncCand) {
                    firebaseDBHelper.onSyncCandAccept(abbrevNameString);
                } else {
                    // The two trailing flags are false here, while NOTIFY_MODE passes true as the
                    // second one.
                    firebaseDBHelper.onVotedFor(abbrevNameString, false, false);
                }
            }
        };
        negativeOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseDBHelper.removeObserver("AskingDialog");
                customDismiss(false);
                if (isAcceptationFromSyncCand) {
                    firebaseDBHelper.onSyncCandReject(abbrevNameString);
                } else {
                    firebaseDBHelper.onVotedAgainst(abbrevNameString, false, false);
                }
            }
        };
        // A sync candidate gets a refusal count. Otherwise, non-Ipix users raise "ask_dtknow": a
        // missing key reads -1 and becomes 1, and a stored 2 becomes 3. The answer is then deleted
        // locally.
        anotherOrDontKnowOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAcceptationFromSyncCand) {
                    firebaseDBHelper.incrementLocalSyncCandRefuses(abbrevNameString);
                    firebaseDBHelper.removeObserver("AskingDialog");
                    customDismiss(false);
                } else {
                    if (!isIpixUser) {
                        int currentDontKnowCounter = applicationContext.getSharedPreferences("options", Context.MODE_PRIVATE).getInt("ask_dtknow", -1);
                        SharedPreferences.Editor etr = applicationContext.getSharedPreferences("options", Context.MODE_PRIVATE).edit();
                        // Negative or missing values restart the count at 1 rather than
                        // incrementing from below zero.
                        if (currentDontKnowCounter >= 0) currentDontKnowCounter++;
                        else currentDontKnowCounter = 1;
                        etr.putInt("ask_dtknow", currentDontKnowCounter);
                        etr.apply();
                        firebaseDBHelper.getFirebaseLocalDAO().deleteAnswer(abbrevNameString);
                    }
                }
                // Runs for every branch, so a sync-candidate press reaches customDismiss here as
                // well as inside its own branch.
                firebaseDBHelper.removeObserver("AskingDialog");
                customDismiss(false);
            }
        };

        //Adding listeners for positive and negative answer buttons
        btnPositive.setOnClickListener(positiveOnClick);
        btnNegative.setOnClickListener(negativeOnClick);
        btnAnotherOrDontKnow.setOnClickListener(anotherOrDontKnowOnClick);
    }
    //Notifying the asker
    public AskingDialog(Context actContext) {
        // Constructor for NOTIFY_MODE: it shows the abbreviation and answer stored in
        // answerToNotify and asks for a verdict.
        super(actContext);

        //Save the application context
        activityContext = actContext;
        applicationContext = actContext.getApplicationContext();
        firebaseDBHelper = FirebaseDBHelper.getInstance(getLanguageShortcut().toUpperCase(), applicationContext.getSharedPreferences("options", Context.MODE_PRIVATE), applicationContext);
        askingDialogMode = NOTIFY_MODE;
        // answerToNotify must hold "AbbrevName" before this runs; a null name would make the
        // placeholder replace below throw.
        abbrevNameString = UnknownAbbrevsStorage.getInstance().answerToNotify.get("AbbrevName");
        robotoMediumTypeface = Typeface.createFromAsset(applicationContext.getAssets(), "roboto_medium.ttf");

        firebaseDBHelper.addObserver(this, "AskingDialog");

        //Setting view params
        setTitle(null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Depending on screen orientation, inflate a corresponding layout
        if (applicationContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
            // Only this mode has a separate landscape layout; the rotation listener swaps between
            // the two.
            setContentView(R.layout.asking_notify_dialog_land);
        } else {
            screenOrientation = Configuration.ORIENTATION_PORTRAIT;
            setContentView(R.layout.asking_notify_dialog);
        }

        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dontShowInFuture) {
                    UnknownAbbrevsStorage.getInstance().askingDialogPack = null; //Reset the dialog-presence previously detected
                }
                firebaseDBHelper.removeObserver("AskingDialog");
            }
        });
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Clearing the pending flag when the dialog appears keeps customDismiss in other
                // dialogs from broadcasting for a popup already on screen.
                UnknownAbbrevsStorage.getInstance().newAnswerPopupPending = false; //Let others know that the popup is no longer pending
                UnknownAbbrevsStorage.getInstance().askingDialogPack = new AskingDialogPack();
                UnknownAbbrevsStorage.getInstance().askingDialogPack.setDialogMode(askingDialogMode);
                // Notify mode stores neither the abbreviation nor the answer in the pack, only the
                // mode.
                UnknownAbbrevsStorage.getInstance().askingDialogPack.setAbbrev(null);
                UnknownAbbrevsStorage.getInstance().askingDialogPack.setAnswer(null);
                adjustBackgroundImageSize();
            }
        });

        //Getting the elements
        askingNotifyWholeDialogLayout = (LinearLayout) findViewById(R.id.askingNotifyWholeDialogLayout);
        askingNotifyHeader = (TextView) findViewById(R.id.askingNotifyHeader);
        askingNotifyAbbrev = (TextView) findViewById(R.id.askingNotifyAbbrev);
        askingNotifyExplanation = (TextView) findViewById(R.id.askingNotifyExplanation);
        askingNotifyContent = (TextView) findViewById(R.id.askingNotifyContent);
        btnPositive = (TextView) findViewById(R.id.askingNotifyCorrect);
        btnNegative = (TextView) findViewById(R.id.askingNotifyIncorrect);
        askingNotifyMainLayout1 = (LinearLayout) findViewById(R.id.askingNotifyMainLayout1);
        backgroundImage = (ImageView) findViewById(R.id.askingNotifyBackgroundImage);

        //Setting some items
        askingNotifyHeader.setTypeface(robotoMediumTypeface);
        askingNotifyAbbrev.setTypeface(robotoMediumTypeface);
        askingNotifyExplanation.setTypeface(robotoMediumTypeface);
        askingNotifyContent.setTypeface(robotoMediumTypeface);
        btnPositive.setTypeface(robotoMediumTypeface);
        btnNegative.setTypeface(robotoMediumTypeface);

        String notifyContent = applicationContext.getResources().getString(R.string.askingNotifyContent);
        // The placeholder is filled with the same name that the abbrev view shows on the next
        // line.
        notifyContent = notifyContent.replace("[-value-]", abbrevNameString);

        askingNotifyAbbrev.setText(UnknownAbbrevsStorage.getInstance().answerToNotify.get("AbbrevName"));
        // The explanation comes from the same map under "AnswerContent".
        askingNotifyExplanation.setText(UnknownAbbrevsStorage.getInstance().answerToNotify.get("AnswerContent"));
        askingNotifyContent.setText(notifyContent);

        //A. Configuration change listener to redraw the layout according to the orientation
        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int newLeft, int newTop, int newRight, int newBottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int currentScreenOrient = applicationContext.getResources().getConfiguration().orientation;
                if (currentScreenOrient != screenOrientation) {
                    if (currentScreenOrient == Configuration.ORIENTATION_LANDSCAPE) {
                        screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
                        setContentView(R.layout.asking_notify_dialog_land);
                        reinitializeVariables();
                    } else {
                        screenOrientation = Configuration.ORIENTATION_PORTRAIT;
                        setContentView(R.layout.asking_notify_dialog);
                        reinitializeVariables();
                    }
                    adjustBackgroundImageSize();
                }
            }

        };
        // Attached to the whole notify layout, which reinitializeVariables also rebinds and
        // reattaches to after a rotation.
        askingNotifyWholeDialogLayout.addOnLayoutChangeListener(layoutChangeListener);

        positiveOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseDBHelper.removeObserver("AskingDialog");
                customDismiss(false);
                // Passes true as the second flag; ANSWER_MODE passes false for the same call.
                firebaseDBHelper.onVotedFor(abbrevNameString, true, false);
            }
        };
        negativeOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseDBHelper.removeObserver("AskingDialog");
                customDismiss(false);
                // Against vote with the same flag pattern as the positive button.
                firebaseDBHelper.onVotedAgainst(abbrevNameString, true, false);
            }
        };

        //Buttons click listeners
        btnPositive.setOnClickListener(positiveOnClick);
        btnNegative.setOnClickListener(negativeOnClick);
    }

    /**
     * Reads "ask_dtknow" and maps a missing or negative value to 0. For example, a missing key is
     * -1 and gives 0, and a stored 4 gives 4. The abbrev constructor compares the result with 3.
     */
    public int checkDontKnowCounter() {
        return (applicationContext.getSharedPreferences("options", Context.MODE_PRIVATE).getInt("ask_dtknow", -1) >= 0) ? applicationContext.getSharedPreferences("options", Context.MODE_PRIVATE).getInt("ask_dtknow", -1) : 0;
    }

    /**
     * With true the dialog just closes, keeping the stored pack and the flag. With false it clears
     * the pack, sets dontShowInFuture, clears the pending flag in NOTIFY_MODE and closes. If a new
     * answer popup is still pending, it then broadcasts "NewAnsPres" so a receiver can show that
     * popup.
     */
    public void customDismiss(boolean returnFromTask) {
        if (returnFromTask) dismiss();
        else {
            UnknownAbbrevsStorage.getInstance().askingDialogPack = null; //Reset the dialog-presence previously detected
            dontShowInFuture = true;
            // In NOTIFY_MODE the pending flag is cleared before the check below, so this dialog's
            // close does not broadcast for itself.
            if (askingDialogMode == NOTIFY_MODE) UnknownAbbrevsStorage.getInstance().newAnswerPopupPending = false;
            dismiss();
            if (UnknownAbbrevsStorage.getInstance().newAnswerPopupPending) {
                // Sent through the application context, so it does not depend on this dialog's
                // window still existing.
                Intent broadcastIntent = new Intent("eu.ixtetro.NativeMedAbbrev.BBAReceiver");
                broadcastIntent.putExtra("MethodName", "NewAnsPres");
                if (applicationContext != null) applicationContext.sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * Sizes the image to 65 % of the main layout while keeping the drawable's aspect ratio. For a
     * 300x400 bitmap the ratio is 0.75. A 600 px popup then gives a height of 390 and a width of
     * (int) 292.5 = 292. A missing drawable falls back to a 3:4 ratio.
     */
    public void adjustBackgroundImageSize() {
        switch (askingDialogMode) {
            case ABBREV_MODE:
                // Reads the measured height, so the result depends on the layout having been
                // measured already; a height of 0 gives a 0x0 image.
                popupHeight = askingAbbrevMainLayout1.getMeasuredHeight();
                final double backgroundImageHeightPercentage = 0.65;
                BitmapDrawable bDrawable = (BitmapDrawable)applicationContext.getResources().getDrawable(R.drawable.ic_asking);
                if (bDrawable != null) {
                    // Dividing by 1d turns the integer sizes into doubles so the ratio keeps its
                    // fraction.
                    backgroundImageHeight = bDrawable.getBitmap().getHeight() / 1d;
                    backgroundImageWidth = bDrawable.getBitmap().getWidth() / 1d;
                } else {
                    backgroundImageHeight = 4d;
                    backgroundImageWidth = 3d;
                }
                backgroundImageRatio = backgroundImageWidth / backgroundImageHeight;
                // The (int) casts truncate, so the sizes round down to whole pixels.
                backgroundImageHeight = (int)(popupHeight * backgroundImageHeightPercentage);
                backgroundImageWidth = (int)(backgroundImageHeight * backgroundImageRatio);
                backgroundImage.getLayoutParams().height = (int)backgroundImageHeight;
                backgroundImage.getLayoutParams().width = (int)backgroundImageWidth;
                backgroundImage.requestLayout();
                break;

            case ANSWER_MODE:
                // Same calculation as ABBREV_MODE, based on the answer layout's main container.
                popupHeight = askingAnswerMainLayout1.getMeasuredHeight();
                final double backgroundImageHeightPercentage1 = 0.65;
                BitmapDrawable bDrawable1 = (BitmapDrawable) applicationContext.getResources().getDrawable(R.drawable.ic_asking);
                if (bDrawable1 != null) {
                    backgroundImageHeight = bDrawable1.getBitmap().getHeight() / 1d;
                    backgroundImageWidth = bDrawable1.getBitmap().getWidth() / 1d;
                } else {
                    backgroundImageHeight = 4d;
                    backgroundImageWidth = 3d;
                }
                backgroundImageRatio = backgroundImageWidth / backgroundImageHeight;
                backgroundImageHeight = (int)(popupHeight * backgroundImageHeightPercentage1);
                backgroundImageWidth = (int)(backgroundImageHeight * backgroundImageRatio);
                backgroundImage.getLayoutParams().height = (int)backgroundImageHeight;
                backgroundImage.getLayoutParams().width = (int)backgroundImageWidth;
                backgroundImage.requestLayout();
                break;

            case NOTIFY_MODE:
                // Notify mode also measures width and scales by the shorter side.
                popupHeight = askingNotifyMainLayout1.getMeasuredHeight();
                popupWidth = askingNotifyMainLayout1.getMeasuredWidth();
                final double backgroundImageHeightPercentage2 = 0.65;
                BitmapDrawable bDrawable2 = (BitmapDrawable) applicationContext.getResources().getDrawable(R.drawable.ic_fireworks);
                if (bDrawable2 != null) {
                    backgroundImageHeight = bDrawable2.getBitmap().getHeight() / 1d;
                    backgroundImageWidth = bDrawable2.getBitmap().getWidth() / 1d;
                } else {
                    backgroundImageHeight = 4d;
                    backgroundImageWidth = 3d;
                }
                backgroundImageRatio = backgroundImageWidth / backgroundImageHeight;
                // When the popup is wider than tall, the height sets the size. Otherwise the width
                // does: a 500 px width gives 325, and with a ratio of 1.5 the height is (int)
                // 216.7 = 216.
                if (popupHeight < popupWidth) {
                    backgroundImageHeight = (int)(popupHeight * backgroundImageHeightPercentage2);
                    backgroundImageWidth = (int)(backgroundImageHeight * backgroundImageRatio);
                    backgroundImage.getLayoutParams().height = (int)backgroundImageHeight;
                    backgroundImage.getLayoutParams().width = (int)backgroundImageWidth;
                } else {
                    backgroundImageWidth = (int)(popupWidth * backgroundImageHeightPercentage2);
                    backgroundImageHeight = (int)(backgroundImageWidth / backgroundImageRatio);
                    backgroundImage.getLayoutParams().height = (int)backgroundImageHeight;
                    backgroundImage.getLayoutParams().width = (int)backgroundImageWidth;
                }
                backgroundImage.requestLayout();
                break;
        }
    }

    /**
     * Called after setContentView has replaced the layout. It looks up every widget of the current
     * mode again, reapplies the typeface and texts, and reattaches the stored listener fields to
     * the new views. The ABBREV branch reattaches only the layout listener, not the button
     * handlers.
     */
    public void reinitializeVariables() {
        switch (askingDialogMode) {
            case ABBREV_MODE:
                askingAbbrevHeader = (TextView) findViewById(R.id.askingAbbrevHeader);
                askingAbbrevContent = (TextView) findViewById(R.id.askingAbbrevContent);
                abbrevName = (TextView) findViewById(R.id.askingAbbrevName);
                btnPositive = (TextView) findViewById(R.id.askingAbbrevYes);
                btnNegative = (TextView) findViewById(R.id.askingAbbrevNo);
                btnAnotherOrDontKnow = (TextView) findViewById(R.id.askingAbbrevAnother);
                btnDontAsk = (TextView) findViewById(R.id.askingAbbrevDontAsk);
                checkBox = (CheckBox) findViewById(R.id.askingCheckBox);
                checkBoxLayout = (LinearLayout) findViewById(R.id.askingCheckBoxLayout);

                askingAbbrevButtonsLL1 = (LinearLayout) findViewById(R.id.askingAbbrevButtonsLL1);
                askingAbbrevButtonsLL2 = (LinearLayout) findViewById(R.id.askingAbbrevButtonsLL2);
                askingAbbrevMainLayout1 = (LinearLayout) findViewById(R.id.askingAbbrevMainLayout1);

                askingAbbrevEditText = (EditText) findViewById(R.id.askingAbbrevEditText);
                btnAdd = (TextView) findViewById(R.id.askingAbbrevAdd);
                btnCancel = (TextView) findViewById(R.id.askingAbbrevCancel);
                backgroundImage = (ImageView) findViewById(R.id.askingBackgroundImage);

                //Setting some items
                askingAbbrevHeader.setTypeface(robotoMediumTypeface);
                askingAbbrevContent.setTypeface(robotoMediumTypeface);
                abbrevName.setTypeface(robotoMediumTypeface);
                btnPositive.setTypeface(robotoMediumTypeface);
                btnNegative.setTypeface(robotoMediumTypeface);
                btnAnotherOrDontKnow.setTypeface(robotoMediumTypeface);
                btnDontAsk.setTypeface(robotoMediumTypeface);
                askingAbbrevEditText.setTypeface(robotoMediumTypeface);
                btnAdd.setTypeface(robotoMediumTypeface);
                btnCancel.setTypeface(robotoMediumTypeface);

                abbrevName.setText(abbrevNameString);

                //A. Layout changes listener to redraw background image
                askingAbbrevMainLayout1.addOnLayoutChangeListener(layoutChangeListener);
                break;

            case ANSWER_MODE:
                askingAnswerHeader = (TextView) findViewById(R.id.askingAnswerHeader);
                answerContent = (TextView) findViewById(R.id.askingAnswerContent);
                askingAnswerExplanation = (TextView) findViewById(R.id.askingAnswerExplanation);
                btnPositive = (TextView) findViewById(R.id.askingAnswerCorrect);
                btnNegative = (TextView) findViewById(R.id.askingAnswerIncorrect);
                btnAnotherOrDontKnow = (TextView) findViewById(R.id.askingAnswerDontKnow);
                askingAnswerMainLayout1 = (LinearLayout) findViewById(R.id.askingAnswerMainLayout1);
                backgroundImage = (ImageView) findViewById(R.id.askingAnswerBackgroundImage);

                //Setting some items
                askingAnswerHeader.setTypeface(robotoMediumTypeface);
                answerContent.setTypeface(robotoMediumTypeface);
                askingAnswerExplanation.setTypeface(robotoMediumTypeface);
                btnPositive.setTypeface(robotoMediumTypeface);
                btnNegative.setTypeface(robotoMediumTypeface);
                btnAnotherOrDontKnow.setTypeface(robotoMediumTypeface);

                //Customizing answer content TextView
                String contentText = applicationContext.getResources().getString(R.string.askingAnswerContent);
                // Repeats the constructor's span building because the new TextView starts with
                // only the layout's text.
                contentText = contentText.replace("[-value-]", abbrevNameString);
                int abbrevNameStartIndex = contentText.indexOf(abbrevNameString);
                int abbrevNameEndIndex = abbrevNameStartIndex + abbrevNameString.length();
                SpannableString spannableContentText = new SpannableString(contentText);
                StyleSpan styleBold = new StyleSpan(android.graphics.Typeface.BOLD);
                ForegroundColorSpan styleColor = new ForegroundColorSpan(applicationContext.getResources().getColor(R.color.materialMainColor));
                AbsoluteSizeSpan ass = new AbsoluteSizeSpan(17, true);
                spannableContentText.setSpan(styleBold, abbrevNameStartIndex, abbrevNameEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableContentText.setSpan(styleColor, abbrevNameStartIndex, abbrevNameEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableContentText.setSpan(ass, abbrevNameStartIndex, abbrevNameEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                answerContent.setText(spannableContentText);

                //Setting some items
                askingAnswerExplanation.setText(answerString);
                askingAnswerExplanation.setMovementMethod(new ScrollingMovementMethod());

                //A. Layout changes listener to redraw background image
                askingAnswerMainLayout1.addOnLayoutChangeListener(layoutChangeListener);

                //Adding listeners for positive and negative answer buttons
                btnPositive.setOnClickListener(positiveOnClick);
                btnNegative.setOnClickListener(negativeOnClick);
                btnAnotherOrDontKnow.setOnClickListener(anotherOrDontKnowOnClick);
                break;

            case NOTIFY_MODE:
                askingNotifyWholeDialogLayout = (LinearLayout) findViewById(R.id.askingNotifyWholeDialogLayout);
                askingNotifyHeader = (TextView) findViewById(R.id.askingNotifyHeader);
                askingNotifyAbbrev = (TextView) findViewById(R.id.askingNotifyAbbrev);
                askingNotifyExplanation = (TextView) findViewById(R.id.askingNotifyExplanation);
                askingNotifyContent = (TextView) findViewById(R.id.askingNotifyContent);
                btnPositive = (TextView) findViewById(R.id.askingNotifyCorrect);
                btnNegative = (TextView) findViewById(R.id.askingNotifyIncorrect);
                askingNotifyMainLayout1 = (LinearLayout) findViewById(R.id.askingNotifyMainLayout1);
                backgroundImage = (ImageView) findViewById(R.id.askingNotifyBackgroundImage);

                //Setting some items
                askingNotifyHeader.setTypeface(robotoMediumTypeface);
                askingNotifyAbbrev.setTypeface(robotoMediumTypeface);
                askingNotifyExplanation.setTypeface(robotoMediumTypeface);
                askingNotifyContent.setTypeface(robotoMediumTypeface);
                btnPositive.setTypeface(robotoMediumTypeface);
                btnNegative.setTypeface(robotoMediumTypeface);

                String notifyContent = applicationContext.getResources().getString(R.string.askingNotifyContent);
                notifyContent = notifyContent.replace("[-value-]", abbrevNameString);

                // Reads answerToNotify again, so it shows whatever the map holds at the time of
                // the rotation.
                askingNotifyAbbrev.setText(UnknownAbbrevsStorage.getInstance().answerToNotify.get("AbbrevName"));
                askingNotifyExplanation.setText(UnknownAbbrevsStorage.getInstance().answerToNotify.get("AnswerContent"));
                askingNotifyContent.setText(notifyContent);

                //A. Layout changes listener to redraw background image
                askingNotifyWholeDialogLayout.addOnLayoutChangeListener(layoutChangeListener);

                //Buttons click listeners
                btnPositive.setOnClickListener(positiveOnClick);
                btnNegative.setOnClickListener(negativeOnClick);
                break;
        }
    }

    /*INTERFACE METHOD IMPLEMENTATIONS*/
    @Override
    public void abbrevAlreadyInDB() {}
    @Override
    public void abbrevAddedToDB(boolean isSuccess) {}
    @Override
    public void onNewAnswerPresent() {}
    public void onNewAnswerDataChanged(String abbrevName) {}
    public void onUnknownAbbrevDataChanged(String abbrevName) {}
    public void onAnswerRateDataChanged(String abbrevName) {}
    @Override
    public void onVotedFor(boolean isSyncCand) {}
    @Override
    public void onVotedAgainst(boolean isSyncCand) {}
    @Override
    public void onSyncCandAccepted(boolean isSyncCand) {}
    @Override
    public void onSyncCandRejected(boolean isSyncCand) {}
    @Override
    public void onAskingDataLoadRequest() {}
    @Override
    public void onNewExplanationAdded(boolean answerNull) {}

    /**
     * Default 0 here, so a missing key becomes 1, the same result the answer-mode path reaches
     * from its -1 default. Each call adds exactly one.
     */
    public void incrementDontKnowInSharedPrefs() {
        int currentNumber = applicationContext.getSharedPreferences("options", Context.MODE_PRIVATE).getInt("ask_dtknow", 0);
        currentNumber++;
        SharedPreferences.Editor etr = applicationContext.getSharedPreferences("options", Context.MODE_PRIVATE).edit();
        etr.putInt("ask_dtknow", currentNumber);
        etr.apply();
    }

    /**
     * Returns the localized language string, or null while applicationContext is unset. The
     * constructors uppercase it for getInstance.
     */
    private String getLanguageShortcut() {
        return (applicationContext != null) ? applicationContext.getResources().getString(R.string.language) : null;
    }

    /*INNER CLASSES*/
    private static class HintBlinkAsyncTask extends AsyncTask<Void, Void, Void> {
        int numOfBlinks;
        int interval;
        int vibrationTime;
        EditText editText;
        int hintBasicColor;
        /**
         * Static, so it is shared by all tasks and set again by each constructor. The weak
         * reference lets the dialog be collected while a task is running, and each access checks
         * for null.
         */
        private static WeakReference<AskingDialog> dialogObject;
        public HintBlinkAsyncTask(int blinkCount, int blinkInterval, int vibrationLength, AskingDialog dialog) {
            numOfBlinks = blinkCount;
            interval = blinkInterval;
            vibrationTime = vibrationLength;
            dialogObject = new WeakReference<AskingDialog>(dialog);
            AskingDialog askingDialog = dialogObject.get();
            if (askingDialog != null) {
                // Only ABBREV_MODE has an editor to blink. In the other modes editText stays null
                // and every runnable below skips the change.
                switch (askingDialog.askingDialogMode) {
                    case ABBREV_MODE:
                        editText = askingDialog.askingAbbrevEditText;
                        break;
                }
                // Gray hint color restored after each blink and on cancel.
                hintBasicColor = askingDialog.applicationContext.getResources().getColor(android.R.color.darker_gray);
            }
        }
        @Override
        protected Void doInBackground(Void... params) {
            AskingDialog askingDialog = dialogObject.get();
            if (askingDialog != null) {
                // Vibration goes through the system service for vibrationTime ms, which requires
                // the app to hold the vibrate permission.
                Vibrator vibrator = (Vibrator) askingDialog.applicationContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(vibrationTime);
                // Each pass is one blink: highlight, wait, restore, wait.
                for (int i = 0; i < numOfBlinks; i++) {
                    (((AppCompatActivity) askingDialog.activityContext)).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (editText != null)
                                editText.setHintTextColor(askingDialog.applicationContext.getResources().getColor(R.color.materialMainColor));
                        }
                    });
                    try {
                        // cancel(true) interrupts this worker, and a sleep in progress then ends
                        // with the exception below.
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        // The interruption is only logged here.
                        e.printStackTrace();
                    }
                    (((AppCompatActivity) askingDialog.activityContext)).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (editText != null)
                                editText.setHintTextColor(hintBasicColor);
                        }
                    });
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
            AskingDialog askingDialog = dialogObject.get();
            if (askingDialog != null) {
                (((AppCompatActivity) askingDialog.activityContext)).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (editText != null)
                            editText.setHintTextColor(hintBasicColor);
                    }
                });
            }
        }
    }

    /**
     * Lets the anonymous listeners pass the dialog itself, since inside them this refers to the
     * listener.
     */
    public AskingDialog getThisObject() { return this;  }
}
