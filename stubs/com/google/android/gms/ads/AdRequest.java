/* Stand-in for Mobile Ads (an ad service, not rebuilt here): a request for a banner. */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
