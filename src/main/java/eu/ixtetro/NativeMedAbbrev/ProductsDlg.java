package eu.ixtetro.NativeMedAbbrev;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

/**
 * Dialog of a products notification. Its arguments are the bundle FirebaseMessageHandleRunnable
 * builds: "Header" (title, may be empty), "Message" and "Buttons", a bundle of "Button0",
 * "Button1"... each holding "Label" and "URL". A button opens its URL in the browser.
 */
public class ProductsDlg extends DialogFragment {

    private static final String TAG = "ProductsDlg";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle args = getArguments();
        if (args != null) {
            String header = args.getString("Header");
            // An empty header gives no title at all, rather than an empty title bar.
            if (header != null && !header.isEmpty()) {
                builder.setTitle(header);
            }
            builder.setMessage(args.getString("Message"));

            Bundle buttons = args.getBundle("Buttons");
            if (buttons != null) {
                addButtons(builder, buttons);
            }
        }
        // Without arguments the dialog has no title, no message and no buttons.
        return builder.create();
    }

    /**
     * An AlertDialog has three button places: Button0 becomes the positive button, Button1 the
     * negative and Button2 the neutral one. Further buttons are left out.
     */
    private void addButtons(AlertDialog.Builder builder, Bundle buttons) {
        // The loop stops at the first missing index: with "Button0" and "Button2" but no
        // "Button1", only Button0 is shown.
        for (int i = 0; buttons.containsKey("Button" + i); i++) {
            Bundle button = buttons.getBundle("Button" + i);
            // A key that does not hold a bundle is skipped, and the loop goes on to the next
            // index.
            if (button == null) {
                continue;
            }
            String label = button.getString("Label");
            // A null URL still gives a listener; its click only closes the dialog.
            DialogInterface.OnClickListener listener = new OpenUrlListener(button.getString("URL"));
            switch (i) {
                case 0:
                    builder.setPositiveButton(label, listener);
                    break;
                case 1:
                    builder.setNegativeButton(label, listener);
                    break;
                case 2:
                    builder.setNeutralButton(label, listener);
                    break;
                default:
                    // Logged only; the button is not shown.
                    Log.d(TAG, "No place for button " + i + ": " + label);
                    break;
            }
        }
    }

    /**
     * Opens the URL with ACTION_VIEW; the dialog then closes. A button without a URL only closes
     * the dialog.
     */
    private class OpenUrlListener implements DialogInterface.OnClickListener {
        private final String url;

        OpenUrlListener(String url) {
            this.url = url;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // startActivity from a fragment that is no longer added throws IllegalStateException,
            // so the click only closes the dialog then.
            if (url == null || url.isEmpty() || !isAdded()) {
                return;
            }
            try {
                // When no app can open the URL, the click is only logged and the dialog still
                // closes.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Log.d(TAG, "No app opens " + url);
            }
        }
    }
}
