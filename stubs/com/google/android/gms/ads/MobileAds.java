// Stand-in for Google Mobile Ads' MobileAds, for builds and tests here: initialize does nothing,
// and the rewarded video ad it hands out never loads.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // New each call; Mobile Ads reuses one.
        return new RewardedVideoAd();
    }
}
