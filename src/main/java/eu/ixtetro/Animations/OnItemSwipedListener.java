package eu.ixtetro.Animations;

import android.support.v7.widget.RecyclerView;

/**
 * Called by MyRecycler when a swipeable row (an AskCommunityItem or AddPairItem) has been swiped
 * off the screen.
 */
public interface OnItemSwipedListener {

    /**
     * @param viewHolder the holder of the swiped row
     * @param direction  MyRecycler.SWIPED_LEFT (1) or MyRecycler.SWIPED_RIGHT (2)
     */
    void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);
}
