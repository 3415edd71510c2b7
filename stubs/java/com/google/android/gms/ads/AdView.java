// Stand-in for the Google Mobile Ads SDK, which no reachable registry serves: only what the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Shows a plain "Reklam" label once an ad is loaded for a valid ad unit. */
public final class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }

    public void setAdListener(AdListener listener) { this.listener = listener; }

    public void loadAd(AdRequest request) {
        LoadAdError error = LoadAdError.checkUnit(adUnitId);
        if (error != null || adSize == null) {
            if (listener != null) listener.onAdFailedToLoad(error != null ? error : new LoadAdError(1, "No ad size"));
            return;
        }
        removeAllViews();
        TextView label = new TextView(getContext());
        label.setText("Reklam");
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        float density = getResources().getDisplayMetrics().density;
        addView(label, new LayoutParams(Math.round(adSize.getWidth() * density), Math.round(adSize.getHeight() * density), Gravity.CENTER));
        if (listener != null) listener.onAdLoaded();
    }

    public void resume() { }

    public void pause() { }

    public void destroy() { removeAllViews(); }
}
