package eu.ixtetro.Animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;

import eu.ixtetro.NativeMedAbbrev.MyRecycler;
import eu.ixtetro.NativeMedAbbrev.Storage;
import eu.ixtetro.NativeMedAbbrevLib.R;

/**
 * Moves between the browser list and the on-top copies of the ask-users and add-pair forms
 * (askUsersIncludeLayoutOnTop and addPairIncludeLayoutOnTop). These copies cover the browser page,
 * and the main view pager stays on page 1 the whole time. Pager pages 0 and 2 are different: the
 * buttons open those.
 * <p>
 * Going to a form, the form slides in from the side opposite to the swipe of the fake list item,
 * and then the browser page is hidden. Going back, the browser page is shown and the form slides
 * out the way it came. BaseBrowserActivity reads which screen is shown from these visibilities: an
 * on-top form VISIBLE and the browser page not VISIBLE.
 */
public class FakeItemSwipeAnimation {

    /** Argument of browserToAskUsers and browserToAddPair: from the browser to the on-top form. */
    private static final int TO_FORM = 1;

    private static final long DURATION_MS = 300;

    private final Activity activity;

    /** MyRecycler.SWIPED_LEFT or MyRecycler.SWIPED_RIGHT. */
    private int swipeDirection;

    private ObjectAnimator animator = null;
    private boolean running = false;

    /** Where the current animation ends. onBackButtonPressed can turn it back to the browser. */
    private boolean towardsForm = false;

    private View formView = null;
    private View browserView = null;
    private int focusFieldId = 0;

    /**
     * @param context the BaseBrowserActivity whose views are moved. Any other context makes every
     *                call do nothing.
     */
    public FakeItemSwipeAnimation(Context context) {
        // With a null activity, start returns at once and running never becomes true. That is why
        // every public call does nothing.
        activity = (context instanceof Activity) ? (Activity) context : null;
        // BaseBrowserActivity stores the direction of the last item swipe here. A later
        // animation back to the browser then leaves on the side the form came in from.
        swipeDirection = Storage.getInstance().fakeItemSwipeDirection;
    }

    public void setSwipeDirection(int direction) {
        swipeDirection = direction;
    }

    /**
     * @param direction 1 shows the on-top ask-users form. It is used after the fake "ask other
     *                  users" item was swiped away. 0 goes back from that form to the browser. It
     *                  is used for back presses and after the question was sent.
     */
    public void browserToAskUsers(int direction) {
        start(R.id.askUsersIncludeLayoutOnTop, R.id.addPairIncludeLayoutOnTop, R.id.aulEditText, direction == TO_FORM);
    }

    /**
     * @param direction 1 shows the on-top add-pair form. It is used after the fake "add your
     *                  explanation" item was swiped away. 0 goes back from that form to the
     *                  browser. It is used for back presses and after the pair was sent.
     */
    public void browserToAddPair(int direction) {
        start(R.id.addPairIncludeLayoutOnTop, R.id.askUsersIncludeLayoutOnTop, R.id.aoplAbbrevEditText, direction == TO_FORM);
    }

    public boolean isAnimationRunning() {
        return running;
    }

    /**
     * A back press while a form slides in turns the animation around, so the form slides back out
     * and the browser stays. A back press while the form already slides out is ignored.
     */
    public void onBackButtonPressed() {
        // Only a running slide toward a form can be turned around. A reversed one has towardsForm
        // false and is left alone.
        if (running && towardsForm && animator != null) {
            towardsForm = false;
            // The browser is made visible before the form starts leaving, so the list is already
            // under it.
            showBrowser();
            // The same animator plays back to the off-screen start value. Its end listener then
            // calls finish with towardsForm false, which hides the form.
            animator.reverse();
        }
    }

    private void start(int formId, int otherFormId, int fieldId, boolean toForm) {
        if (activity == null) {
            return;
        }
        formView = activity.findViewById(formId);
        browserView = activity.findViewById(R.id.browserIncludeLayoutInViewPager);
        if (formView == null || browserView == null) {
            return;
        }
        focusFieldId = fieldId;
        towardsForm = toForm;

        // The form's parent is the whole content area under the toolbar, and it is always laid
        // out. The form itself may still be GONE here.
        int width = ((View) formView.getParent()).getWidth();
        // The parent is 0 wide before its first layout pass. The screen width is used instead.
        if (width <= 0) {
            width = activity.getResources().getDisplayMetrics().widthPixels;
        }
        // A row swiped to the left brings the form in from the right, like turning a page.
        float offScreenX = (swipeDirection == MyRecycler.SWIPED_RIGHT) ? -width : width;

        if (toForm) {
            // Only one on-top form is shown at a time, so the other copy is hidden first.
            View otherForm = activity.findViewById(otherFormId);
            if (otherForm != null) {
                otherForm.setVisibility(View.GONE);
            }
            // The form is moved off screen before it becomes visible, so it is never drawn at x =
            // 0 before sliding in.
            formView.setTranslationX(offScreenX);
            formView.setVisibility(View.VISIBLE);
            run(offScreenX, 0);
        } else {
            showBrowser();
            // A form that is not shown has nothing to slide. The end state is set at once, with
            // the form GONE and the browser visible.
            if (formView.getVisibility() != View.VISIBLE) {
                finish();
            } else {
                // The slide starts from the form's current offset, so there is no jump if the form
                // is not at 0.
                run(formView.getTranslationX(), offScreenX);
            }
        }
    }

    private void run(float fromX, float toX) {
        // A new animator is built for every run. onBackButtonPressed always reverses the latest
        // one.
        animator = ObjectAnimator.ofFloat(formView, View.TRANSLATION_X, fromX, toX);
        animator.setDuration(DURATION_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }
        });
        // Set before start. finish clears it both at a normal end and at the end of a reversed
        // run.
        running = true;
        animator.start();
    }

    /**
     * Sets the end state for the direction the animation finished in. Reaching a form also puts
     * the swiped rows back while the list is hidden. Whatever brings the browser back later then
     * finds a usable list.
     */
    private void finish() {
        running = false;
        // The offset goes back to 0 either way. A form hidden here gets its off-screen offset
        // again in start before it is shown.
        formView.setTranslationX(0);
        if (towardsForm) {
            // The browser is hidden only after the form fully covers it, so no blank area shows
            // during the slide.
            browserView.setVisibility(View.GONE);
            resetSwipedRows();
            // The field is looked up inside this form because both copies of the form use the same
            // ids.
            View field = formView.findViewById(focusFieldId);
            if (field != null) {
                // The same keyboard handling as the pager pages in CustomViewPagerListener.
                field.requestFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(field, InputMethodManager.SHOW_FORCED);
                }
            }
        } else {
            // A GONE form and a VISIBLE browser page is what BaseBrowserActivity reads as being
            // back on the browser.
            formView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the browser page under the form as the form leaves, and closes the keyboard the form
     * opened.
     */
    private void showBrowser() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The form's window token is used, because the keyboard was opened for a field in this
            // form.
            imm.hideSoftInputFromWindow(formView.getWindowToken(), 0);
        }
        View focused = formView.findFocus();
        if (focused != null) {
            focused.clearFocus();
        }
        browserView.setVisibility(View.VISIBLE);
        resetSwipedRows();
    }

    /**
     * MyRecycler leaves a swiped row off screen and ignores all touches after a swipe. This puts
     * the rows back in place and enables touches again.
     */
    private void resetSwipedRows() {
        View list = activity.findViewById(R.id.rvItemsGrid);
        if (list instanceof MyRecycler) {
            MyRecycler recycler = (MyRecycler) list;
            // Only the rows attached right now are moved back.
            for (int i = 0; i < recycler.getChildCount(); i++) {
                recycler.getChildAt(i).setTranslationX(0);
            }
            // Touches were disabled by MyRecycler after the swipe. Without this the list stays
            // dead when it is shown again.
            recycler.setAllActionsDisabled(false);
        }
    }
}
