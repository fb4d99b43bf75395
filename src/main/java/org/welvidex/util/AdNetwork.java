/*
 * Abstracts an ad provider: it switches ad targeting and shows rewarded or interstitial ads, and
 * reports completion through callbacks.
 */
package org.welvidex.util;

public interface AdNetwork {

    void setTargetedAds(boolean enabled);

    void showRewardedAd(RewardedCallback callback);

    void showInterstitialAd(InterstitialCallback callback);

    interface RewardedCallback {
        void onFinished();
    }

    interface InterstitialCallback {
        void onFinished();
    }
}
