package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The main ViewPager of the browser screen. Page 0 is add-pair, page 1 is the browser and page 2 is
 * ask-users. Swiping between pages can be turned off. setCurrentItem still works while swiping is
 * off.
 */
public class CustomViewPager extends ViewPager {

    /**
     * Swiping is on by default, as in ViewPager. BaseBrowserActivity.showAskOffer turns it off
     * while the ask and add buttons are hidden.
     */
    private boolean swipeEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableSwipe() {
        swipeEnabled = true;
    }

    public void disableSwipe() {
        swipeEnabled = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When swiping is off, super is never called, so the pager does not take over drags and
        // the child views still get the touches.
        return swipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false leaves the event unconsumed when swiping is off.
        return swipeEnabled && super.onTouchEvent(ev);
    }

    /**
     * Made public so that BaseBrowserActivity can call it. ViewGroup declares it protected.
     */
    @Override
    public void setChildrenDrawingOrderEnabled(boolean enabled) {
        // Only widens the visibility; the behaviour is ViewGroup's own.
        super.setChildrenDrawingOrderEnabled(enabled);
    }
}
