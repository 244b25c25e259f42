package eu.ixtetro.AddOwnPair;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import eu.ixtetro.NativeMedAbbrevLib.R;

/**
 * Root of the add-pair form. The browser layout has two copies: addPairIncludeLayoutInViewPager
 * and addPairIncludeLayoutOnTop. A tap on the form's send button passes the typed abbreviation and
 * explanation to the observer.
 */
public class AopRootRL extends RelativeLayout {

    private IAopOut observer = null;
    private EditText abbrevEditText = null;
    private EditText explanEditText = null;

    public AopRootRL(Context context) {
        super(context);
    }

    public AopRootRL(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AopRootRL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the observer that gets the send requests. BaseBrowserActivity sets it in onResume and
     * passes null in onPause.
     */
    public void setObserver(IAopOut observer) {
        this.observer = observer;
    }

    /**
     * The views are looked up inside this form only, because both copies of the form use the same
     * ids.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both fields are looked up once, after inflation. If an id is not inside this form the
        // field stays null, and sendPair then ignores every tap.
        abbrevEditText = (EditText) findViewById(R.id.aoplAbbrevEditText);
        explanEditText = (EditText) findViewById(R.id.aoplExplanEditText);
        View sendButton = findViewById(R.id.aoplSendButton);
        if (sendButton != null) {
            sendButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendPair();
                }
            });
        }
    }

    /**
     * Does nothing when no observer is set, or when either field is blank.
     */
    private void sendPair() {
        // The observer is null between onPause and onResume, so taps made while paused are
        // dropped.
        if (observer == null || abbrevEditText == null || explanEditText == null) {
            return;
        }
        String abbrev = abbrevEditText.getText().toString();
        String explanation = explanEditText.getText().toString();
        // Only trimmed copies are tested for blankness. The observer gets the text exactly as
        // typed, including surrounding spaces.
        if (abbrev.trim().isEmpty() || explanation.trim().isEmpty()) {
            return;
        }
        observer.onPairAddRequest(abbrev, explanation);
    }
}
