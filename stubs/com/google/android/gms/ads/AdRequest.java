// Stand-in for Google Mobile Ads' AdRequest, for builds and tests here: an empty request object.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
