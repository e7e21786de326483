// Stand-in for Google Mobile Ads' AdSize (the ads SDK is not available here; no ad is ever served).
package com.google.android.gms.ads;

public final class AdSize {

    /**
     * Width and height are dropped here; the real AdSize keeps them.
     */
    public AdSize(int width, int height) {
    }
}
