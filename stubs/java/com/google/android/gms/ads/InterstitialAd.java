// Stand-in for Google Mobile Ads' InterstitialAd (the ads SDK is not available here): a load ends in
// onAdFailedToLoad(ERROR_CODE_NO_FILL), posted on the main thread; nothing is ever loaded or shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd implements NoFill.Target {
    private final Context context;
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public AdListener getListener() {
        return adListener;
    }

    public void loadAd(AdRequest request) {
        NoFill.post(adUnitId, this);
    }

    /**
     * Always false here; the real one is true after a load succeeds.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
