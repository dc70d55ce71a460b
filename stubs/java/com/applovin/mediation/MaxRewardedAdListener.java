// Stand-in for the AppLovin MAX SDK: what a rewarded ad reports.
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
