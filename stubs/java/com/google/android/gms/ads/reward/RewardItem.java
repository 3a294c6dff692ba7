// Stand-in for Google Mobile Ads (an ad service is not rebuilt here): loads no ad and grants no reward.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();
    int getAmount();
}
