package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK's AdRequest: a request for an ad, with nothing to choose.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
