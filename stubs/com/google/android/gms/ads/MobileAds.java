// Stand-in for the Google Mobile Ads SDK's MobileAds, which is not served: no ad service is
// reached; only the members that the plug-in calls.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private static volatile boolean appMuted;

    private MobileAds() {}

    /** Nothing is started; completion is reported to the listener at once. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus() {});
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }

    public static boolean isAppMuted() {
        return appMuted;
    }
}
