/*
 * Extends the support-library text view so that only focus losses reach the default focus
 * handling. When built from a layout it also stores its resolved text size in sp; the other
 * overrides only delegate to the superclass.
 */
package eu.ixtetro.UnknownAbbrevs;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CustomBtnAsk extends AppCompatTextView{
    /**
     * Text size in sp, set by the two layout constructors; it stays 0 when the single-argument
     * constructor is used.
     */
    float defaultFontSize;

    // only focus losses are passed on; gaining focus is ignored
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if(!gainFocus) {

            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }


    public CustomBtnAsk(Context context) {
        super(context);
    }

    public CustomBtnAsk(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Keeps the text size resolved from the layout (or the default), expressed in sp.
        defaultFontSize = getTextSize() / getResources().getDisplayMetrics().scaledDensity;
    }

    public CustomBtnAsk(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);

        // Dividing px by scaledDensity gives sp, for example 42 px at a scaledDensity of 3 gives
        // 14 sp.
        defaultFontSize = getTextSize() / getResources().getDisplayMetrics().scaledDensity;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
}
