package eu.ixtetro.NativeMedAbbrev;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Adds empty space below the last row of the list, so the end of the list can be scrolled clear
 * of the screen edge. BaseBrowserActivity passes a space about one toolbar high (its
 * "borderBottom"). That is too large to put between rows, so the other rows get no offset.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    /**
     * @param space the space below the last row, in pixels
     */
    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // NO_POSITION comes for a view not bound to an adapter position, and such a view gets no
        // offset. The last row is found with state.getItemCount(), which follows the layout in
        // progress.
        if (position != RecyclerView.NO_POSITION && position == state.getItemCount() - 1) {
            outRect.set(0, 0, 0, space);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }
}
