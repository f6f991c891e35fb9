package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK's AdListener: the callbacks of an AdView's ads, each doing nothing
 * unless overridden.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }
}
