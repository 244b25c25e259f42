package eu.ixtetro.UnknownAbbrevs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Plain RelativeLayout that holds the ask and add-explanation buttons (btnAsk,
 * btnAddOwnExplanation) under the no-results text. BaseBrowserActivity only looks it up by id
 * (askingButtonsParentLL).
 */
public class BtnAskCustomRelativeLayout extends RelativeLayout {

    public BtnAskCustomRelativeLayout(Context context) {
        super(context);
    }

    /**
     * This is the constructor used when the view is inflated from layout XML, so it must stay.
     */
    public BtnAskCustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BtnAskCustomRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
