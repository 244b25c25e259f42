/*
 * Creates a smart banner AdView for a frame inside the given activity's layout, or hides that
 * frame when the ad is marked hidden. Loading is asynchronous. When a banner arrives, the listener
 * puts it into the frame only if the global Storage.isAdHidden flag is false, and otherwise hides
 * the frame. setIsAdHidden and hideAdFrame can hide the frame later but never show it again.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import eu.ixtetro.NativeMedAbbrevLib.R;

public class AdWrapper {

    public AdView adView = null;
    private Activity parentActivity = null;
    private boolean mIabEnabled = true;
    public RelativeLayout layout = null;
    boolean isAdHidden;


    /*
     * Ad wrapper.
     *
     *  @activity	Creating activity
     *  @_mIabEnabled Enable advertisements
     *  @_rl Id of main layout
     *  @_rl2 Id of ad frame in main layout
     *  @adMobAppId Ad mob identification
     */
    public AdWrapper(Activity activity, boolean _mIabEnabled, int _rl, int _rl2, String adMobAppId, boolean _isAdHidden)
    {
        // The constructor must run after the activity has set its content view, because it looks
        // up the frame by id at once.
        parentActivity = activity;
        mIabEnabled = _mIabEnabled;
        isAdHidden = _isAdHidden;

        if(mIabEnabled)
        {
        }

        // _rl2 is searched within the view found by _rl, so both ids must exist and the frame must
        // be a RelativeLayout.
        layout = (RelativeLayout) parentActivity.findViewById(_rl).findViewById(_rl2);

        try{

            if(!isAdHidden)
            {
                adView = new AdView(parentActivity);
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId( parentActivity.getString(R.string.adUnitIdBanner));

                // A request is built only when the view is not already loading one.
                if(!adView.isLoading())
                {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
            }
            else
            {
                layout.setVisibility(View.GONE);

            }
            adView.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    Log.d("AdWrapper", "Zadzialal onClick");
                }
            });

            adView.setAdListener(new AdListener(){
                @Override
                public void onAdLeftApplication() {
                    Log.d("AdWrapper", "Zadzialal onAdLeftApplication");
                }

                @Override
                public void onAdLoaded()
                {
                    Log.d("AdWrapper", "Banner reklamowy zostal zaladowany");
                    // The frame is first made invisible, then switched to visible or gone below,
                    // so it never shows a half-filled state.
                    layout.setVisibility(View.INVISIBLE);

                    // The decision uses the global Storage flag, not this wrapper's isAdHidden
                    // field, so setIsAdHidden on the wrapper does not change what happens here.
                    if(!Storage.getInstance().isAdHidden)
                    {
                        layout.setVisibility(View.VISIBLE);
                        // Clearing the frame before adding means a repeated load event does not
                        // add the banner a second time, since Android refuses to add a view that
                        // already has a parent.
                        layout.removeAllViews();
                        layout.addView(adView);
                        layout.invalidate();
                    }
                    else
                    {
                        layout.setVisibility(View.GONE);
                    }
                    super.onAdLoaded();
                }
            });

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Passing false only updates the field; the frame stays as it is and is not made visible
     * again.
     */
    public void setIsAdHidden(boolean op)
    {
        isAdHidden = op;
        if (isAdHidden) layout.setVisibility(View.GONE);
    }

    /**
     * Acts only when ads were enabled at construction, and then finds the frame again by ids
     * instead of using the layout field.
     */
    public void hideAdFrame(int _rl, int _rl2)
    {
        if(mIabEnabled)
        {
            RelativeLayout rl2 = (RelativeLayout) parentActivity.findViewById(_rl).findViewById(_rl2);
            rl2.setVisibility(View.GONE);
            isAdHidden = true;
        }
    }
}
