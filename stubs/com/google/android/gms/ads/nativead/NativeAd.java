// Stand-in for the Google Mobile Ads SDK's NativeAd, which is not served: plain texts that name
// the ad unit id and a plain coloured icon. NativeAdView reports its impression and clicks.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;

public class NativeAd {
    /** What one impression of the stand-in's ad is worth: 0.0025 USD, exactly known. */
    static final long IMPRESSION_VALUE_MICROS = 2500;
    static final int PRECISION_PRECISE = 3;

    private final String adUnitId;
    private final AdListener listener;
    private final Image icon = new Image() {
        private final Drawable drawable = new ColorDrawable(0xFF1E88E5);

        @Override
        public Drawable getDrawable() {
            return drawable;
        }
    };
    private OnPaidEventListener paidListener;
    private boolean destroyed;

    public NativeAd(String adUnitId, AdListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public String getHeadline() {
        return "Ad for " + adUnitId;
    }

    public String getBody() {
        return "Native ad served for the unit " + adUnitId;
    }

    public String getCallToAction() {
        return "Open " + adUnitId;
    }

    public Image getIcon() {
        return icon;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    public void destroy() {
        destroyed = true;
        paidListener = null;
    }

    void recordImpression() {
        if (destroyed) return;
        listener.onAdImpression();
        if (paidListener != null) {
            paidListener.onPaidEvent(new AdValue(PRECISION_PRECISE, "USD", IMPRESSION_VALUE_MICROS));
        }
    }

    void recordClick() {
        if (!destroyed) listener.onAdClicked();
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}
