// Part of the Google Mobile Ads stand-in: the answer to every ad load, as the SDK gives it when no ad
// is available (no-fill), delivered on the main thread.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

final class NoFill {
    private NoFill() {
    }

    interface Target {
        AdListener getListener();
    }

    /**
     * Every load fails with no fill here; the real SDK fetches ads over the network.
     */
    static void post(final String adUnitId, final Target target) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d("Ads", "no fill for " + adUnitId);
                AdListener listener = target.getListener();
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
