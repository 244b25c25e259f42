// Stand-in for Google Mobile Ads' AdListener, for builds and tests here: empty callbacks,
// which the stand-in ads never call because no ad ever loads.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
