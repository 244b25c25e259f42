package eu.ixtetro.Animations;

import android.view.View;

/**
 * Observer that MyRecycler calls whenever a row view is attached to the list
 * (MyRecycler.setChildAttachObserver).
 */
public interface IChildAttach {

    /**
     * Gets the row view itself, each time one is attached.
     */
    void onChildAttachedToWindow(View child);
}
