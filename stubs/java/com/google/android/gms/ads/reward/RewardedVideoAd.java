// Stand-in for Google Mobile Ads (an ad service is not rebuilt here): loads no ad and grants no reward.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);
    void loadAd(String adUnitId, AdRequest request);
}
