// Plain stand-in for the Mobile Ads SDK entry point (the real SDK is not used here):
// a(Context, listener) initialises nothing remote and reports a ready status on the main thread.
package com.google.android.gms.ads;

import adinit.AdInitStatus;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {
    public interface InitListener {
        void onInit(AdInitStatus status);
    }

    /**
     * This stub reports ready at once; the real SDK starts its adapters first.
     */
    public static void a(Context context, InitListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInit(new AdInitStatus()));
    }
}
