// Stand-in for Google Mobile Ads' RewardItem, for builds and tests here: an empty type, since no
// reward is ever granted.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
