/*
 * Shows a non-cancelable disclaimer dialog with HTML-formatted text and a warning image scaled to
 * the dialog's size. Showing it sets Storage's disclaimerDialogPack flag. Tapping accept stores
 * WikiDisc = 100 in the "options" preferences and clears UnknownAbbrevsStorage's askingDialogPack;
 * the dismiss listener then clears the flag. A layout listener rescales the image whenever the
 * orientation changes, since the dialog's measured size changes with it.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;

public class DisclaimerDialog extends Dialog {

    TextView disclaimerHeader;
    TextView disclaimerContent;
    TextView disclaimerBtnAccept;
    ImageView backgroundImage;
    CardView disclaimerMainLayout;
    RelativeLayout disclaimerInnerMainLayout;


    int popupHeight;
    int popupWidth;

    /**
     * Set only by customDismiss(false); the dismiss listener reads it to decide whether to clear
     * the Storage flag.
     */
    boolean dontShowInFuture = false;

    double backgroundImageHeight;
    double backgroundImageWidth;
    double backgroundImageRatio;

    /**
     * Last orientation the image was sized for. It starts as portrait, so a first layout in
     * landscape triggers one extra resize.
     */
    int screenOrientation = Configuration.ORIENTATION_PORTRAIT;

    Typeface robotoMediumTypeface;
    View.OnLayoutChangeListener layoutChangeListener;

    Context activityContext;
    Context applicationContext;

    public DisclaimerDialog(Context actContext) {
        super(actContext);
        this.activityContext = actContext;
        this.applicationContext = actContext.getApplicationContext();
        this.robotoMediumTypeface = Typeface.createFromAsset(applicationContext.getAssets(), "roboto_medium.ttf");

        setTitle(null);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wikidisclaimermaterial);
        // Neither back nor outside taps close it, so it leaves only through customDismiss or a
        // direct dismiss call.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dontShowInFuture) {
                    Storage.getInstance().disclaimerDialogPack = false;
                }
            }
        });

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Storage.getInstance().disclaimerDialogPack = true;
                // Sizing needs the inner layout's measured size, so it runs once the dialog is
                // shown rather than in the constructor.
                adjustBackgroundImageSize();
            }
        });

        disclaimerMainLayout = (CardView) findViewById(R.id.wikiDlg);
        disclaimerInnerMainLayout = (RelativeLayout) findViewById(R.id.wikiDiscMainLayout);

        disclaimerHeader = (TextView) findViewById(R.id.wikiDiscHeader);
        disclaimerContent = (TextView) findViewById(R.id.wikiDiscText);
        disclaimerBtnAccept = (TextView) findViewById(R.id.btnWikiNomore);
        backgroundImage = (ImageView) findViewById(R.id.askingBackgroundImage);

        disclaimerContent.setTypeface(robotoMediumTypeface);
        disclaimerHeader.setTypeface(robotoMediumTypeface);
        disclaimerBtnAccept.setTypeface(robotoMediumTypeface);

        // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists from API 24; older versions
        // use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            disclaimerContent.setText(Html.fromHtml(applicationContext.getResources().getString(R.string.content_disclaimer),
                    Html.FROM_HTML_MODE_LEGACY));
        } else {
            disclaimerContent.setText(Html.fromHtml(applicationContext.getResources().getString(R.string.content_disclaimer)));
        }

        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // Orientation is compared with the last one used, so the image is resized only on
                // a change and not on every layout pass.
                int currentOrient = applicationContext.getResources().getConfiguration().orientation;

                if (currentOrient != screenOrientation) {

                    if (currentOrient == Configuration.ORIENTATION_LANDSCAPE) {
                        screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
                    } else {
                        screenOrientation = Configuration.ORIENTATION_PORTRAIT;
                    }

                    adjustBackgroundImageSize();
                }
            }
        };
        disclaimerMainLayout.addOnLayoutChangeListener(layoutChangeListener);

        disclaimerBtnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customDismiss(false);
            }
        });
    }

    /**
     * true only dismisses. false also stores WikiDisc = 100 and clears askingDialogPack before
     * dismissing, so the dismiss listener clears disclaimerDialogPack.
     */
    public void customDismiss(boolean showInFuture) {
        if (showInFuture == true) {
            dismiss();
        } else {
            SharedPreferences prefs = applicationContext.getSharedPreferences("options", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("WikiDisc", 100);
            editor.apply();

            UnknownAbbrevsStorage.getInstance().askingDialogPack = null;
            dontShowInFuture = true;

            dismiss();
        }
    }

    /**
     * Scales the image to half the inner layout's shorter side, keeping the bitmap's
     * width-to-height ratio. E.g. a 600x400 layout and a 100x200 bitmap (ratio 0.5) give height
     * 200 and width 100. A null drawable falls back to a 3:4 ratio.
     */
    public void adjustBackgroundImageSize() {
        popupHeight = disclaimerInnerMainLayout.getMeasuredHeight();
        popupWidth = disclaimerInnerMainLayout.getMeasuredWidth();

        final BitmapDrawable bDrawable = (BitmapDrawable) applicationContext.getResources().getDrawable(R.drawable.ic_exclamation);
        if (bDrawable != null) {
            // Dividing by 1.0 makes the values doubles, so the ratio below is not truncated.
            backgroundImageHeight = bDrawable.getBitmap().getHeight() / 1.0;
            backgroundImageWidth = bDrawable.getBitmap().getWidth() / 1.0;
        } else {
            backgroundImageHeight = 4.0;
            backgroundImageWidth = 3.0;
        }

        backgroundImageRatio = backgroundImageWidth / backgroundImageHeight;

        if (popupHeight < popupWidth) {  // Obrazek skalowany wzgledem krotszego boku
            backgroundImageHeight = (int) (popupHeight * 0.5);
            backgroundImageWidth = (int) (backgroundImageHeight * backgroundImageRatio);

            backgroundImage.getLayoutParams().height = (int) backgroundImageHeight;
            backgroundImage.getLayoutParams().width = (int) backgroundImageWidth;
        } else {
            backgroundImageWidth = (int) (popupWidth * 0.5);
            backgroundImageHeight = (int) (backgroundImageWidth / backgroundImageRatio);

            backgroundImage.getLayoutParams().height = (int) backgroundImageHeight;
            backgroundImage.getLayoutParams().width = (int) backgroundImageWidth;
        }

        // The layout params were changed in place, so requestLayout is needed for the new size to
        // take effect.
        backgroundImage.requestLayout();
    }
}
