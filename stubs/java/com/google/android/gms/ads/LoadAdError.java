// Stand-in for the Google Mobile Ads SDK, which no reachable registry serves: only what the app calls.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }

    /** Ad unit ids have the form ca-app-pub-&lt;publisher&gt;/&lt;unit&gt;; anything else fails to load. */
    public static LoadAdError checkUnit(String adUnitId) {
        return adUnitId != null && adUnitId.matches("ca-app-pub-\\d+/\\d+") ? null : new LoadAdError(1, "Invalid ad unit id");
    }
}
