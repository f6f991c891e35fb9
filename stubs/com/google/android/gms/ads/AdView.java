package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the AdMob SDK's AdView, the banner a layout holds: an empty frame, so it takes no
 * room. There is no ad service behind it, so loadAd shows no ad and its listener hears nothing.
 */
public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }

    /** With no ad service behind it, the listener is never called. */
    public void setAdListener(AdListener adListener) {
    }
}
