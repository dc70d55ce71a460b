// Stand-in for the AppLovin MAX SDK: a rewarded ad loads like the interstitial, and showing it
// also grants the reward before it is hidden.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd extends MaxInterstitialAd {
    private MaxRewardedAd(String adUnitId, Activity activity) {
        super(adUnitId, activity);
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return new MaxRewardedAd(adUnitId, activity);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void showAd(Activity activity) {
        ready = false;
        handler.post(() -> {
            listener.onAdDisplayed(ad);
            ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward() {
            });
            listener.onAdHidden(ad);
        });
    }
}
