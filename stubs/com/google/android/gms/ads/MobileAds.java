package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the AdMob SDK's MobileAds, an ad service: a plain stand-in that serves no ads, so
 * there is nothing to set up.
 */
public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
