// Stand-in for Google Mobile Ads' InterstitialAd, for builds and tests here: never loads an ad,
// so isLoaded() is always false and show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public boolean isLoading() {
        return false;
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * No unit-ID check, unlike Mobile Ads.
     */
    public void loadAd(AdRequest request) {
    }

    public void show() {
    }
}
