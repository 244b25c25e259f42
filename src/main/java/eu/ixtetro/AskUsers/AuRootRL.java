package eu.ixtetro.AskUsers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import eu.ixtetro.NativeMedAbbrevLib.R;

/**
 * Root of the ask-users form. The browser layout has two copies: askUsersIncludeLayoutInViewPager
 * and askUsersIncludeLayoutOnTop. A tap on the form's send button passes the typed abbreviation to
 * the observer.
 */
public class AuRootRL extends RelativeLayout {

    private IAuOut observer = null;
    private EditText abbrevEditText = null;

    public AuRootRL(Context context) {
        super(context);
    }

    public AuRootRL(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuRootRL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the observer that gets the send requests. BaseBrowserActivity sets it in onResume and
     * passes null in onPause.
     */
    public void setObserver(IAuOut observer) {
        this.observer = observer;
    }

    /**
     * The views are looked up inside this form only, because both copies of the form use the same
     * ids.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looked up once, after inflation. If the id is not in this form the field stays null, and
        // every tap is ignored.
        abbrevEditText = (EditText) findViewById(R.id.aulEditText);
        View sendButton = findViewById(R.id.aulSendButton);
        if (sendButton != null) {
            sendButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendQuestion();
                }
            });
        }
    }

    /**
     * Does nothing when no observer is set, or when the abbreviation is blank.
     */
    private void sendQuestion() {
        // The observer is null between onPause and onResume, so taps made while paused are
        // dropped.
        if (observer == null || abbrevEditText == null) {
            return;
        }
        String abbrev = abbrevEditText.getText().toString();
        // Only a trimmed copy is tested. The observer gets the abbreviation exactly as typed,
        // surrounding spaces included.
        if (abbrev.trim().isEmpty()) {
            return;
        }
        observer.onAskUsersRequest(abbrev);
    }
}
