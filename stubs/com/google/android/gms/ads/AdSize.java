// Stand-in for Google Mobile Ads' AdSize, for builds and tests here: only the SMART_BANNER marker.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
