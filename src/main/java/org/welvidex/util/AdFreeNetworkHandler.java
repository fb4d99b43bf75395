/*
 * Implements the ad network without showing any ads: a targeting change is only logged, and each
 * show request calls its callback's onFinished at once.
 */
package org.welvidex.util;

import com.badlogic.gdx.Gdx;

public final class AdFreeNetworkHandler implements AdNetwork {

    @Override
    public final void setTargetedAds(boolean enabled) {
        Gdx.app.log("AdFreeNetwork", "Targeted ads set to: " + enabled);
    }

    @Override
    public final void showRewardedAd(RewardedCallback callback) {
        callback.onFinished();
    }

    @Override
    public final void showInterstitialAd(InterstitialCallback callback) {
        callback.onFinished();
    }
}
