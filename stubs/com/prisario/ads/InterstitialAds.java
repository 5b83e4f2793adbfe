// Stand-in for the interstitial ad service, which is not rebuilt here. It loads and shows no ad:
// showOnExit runs the exit action at once, so Back still leaves the app.
package com.prisario.ads;

import android.app.Activity;
import android.content.Context;

public class InterstitialAds {

    private static final InterstitialAds INSTANCE = new InterstitialAds();

    public static InterstitialAds getInstance() {
        return INSTANCE;
    }

    public void preload(Context context, int placement, int delayMillis) {
    }

    public void showOnExit(Activity activity, Runnable onClosed) {
        onClosed.run();
    }
}
