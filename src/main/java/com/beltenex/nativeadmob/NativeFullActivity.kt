/*
 * Shows a full-screen native ad taken from the fullscreen slot and delays the close button behind
 * a countdown. onCreate renders the ad. If the slot is empty, it reports DISPLAY_FAILED to the
 * bridge and finishes; otherwise it starts the countdown. The close button and hideAd both end in
 * finish. onDestroy then destroys the ad, clears the slot and sends HIDDEN_FULLSCREEN, unless the
 * screen is only being recreated. The companion's instance field lets other code reach the live
 * screen and call enableButtonClose or isButtonCloseEnable.
 */
package com.beltenex.nativeadmob

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.beltenex.nativeadmob.NativeAdSlots.Slot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NativeFullActivity : AppCompatActivity() {

    /**
     * Assigned only on renderAds' success path, so enableButtonClose or isButtonCloseEnable called
     * after an empty-slot failure throws, because the property is lateinit.
     */
    lateinit var btnClose: ImageView
    private lateinit var tvCountdown: TextView
    /**
     * Becomes true once renderAds finds an ad and false only when hideAd runs; onDestroy leaves it
     * as is.
     */
    var isShowingAvailableAds = false
    /**
     * Kept so onDestroy can cancel the loop, because the countdown's scope is not bound to this
     * screen's lifecycle and would otherwise keep touching its views.
     */
    private var countdownJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before anything else so other code can reach this screen through the companion from
        // the start. hideAd and onDestroy clear it.
        instance = this
        super.onCreate(savedInstanceState)
        Log.d("AdMobUnityBridge", "${LOG_PREFIX} NativeFullActivity.onCreate()")

        setContentView(R.layout.activity_nativefull)

        WindowCompat.setDecorFitsSystemWindows(window, true)

        // Pads the root by the system bar insets so the ad content stays clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Chặn back
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Left empty, so back presses are consumed and the screen can only be left through the
            // close button or hideAd.
            override fun handleOnBackPressed() {
            }
        })

        // On failure tvCountdown and btnClose were never assigned, so the countdown must not
        // start.
        if (renderAds()) {
            startCountdownWithCoroutines()
        }
    }

    private fun renderAds(): Boolean {

        // Reads without removing; the slot is cleared only in onDestroy, which is how a recreated
        // screen finds the same ad.
        val ad: NativeAd? = NativeAdSlots.get(Slot.FULLSCREEN)

        if (ad == null) {
            // Ads not ready
            Log.w("AdMobUnityBridge", "${LOG_PREFIX} NativeFullActivity.renderAds() failed: ad null")
            // No ad exists yet, so the ad id is null and the reason is not_ready.
            NativeUnityBridge.sendAdsMessage(
                NativeUnityBridge.buildPayload(
                    "DISPLAY_FAILED",
                    "FULLSCREEN",
                    null,
                    mapOf("reason" to "not_ready")
                )
            )
            hideAd()
            return false
        }

        isShowingAvailableAds = true

        val flAdPlaceholder = findViewById<FrameLayout>(R.id.fl_adplaceholder)

        val inflater = layoutInflater
        // Inflated without a parent, so the root's XML layout params are dropped and addView below
        // gives it FrameLayout's default match_parent size.
        val adView = inflater.inflate(R.layout.full_screen_native_ads, null) as NativeAdView

        // Must be assigned before startCountdownWithCoroutines reads it.
        tvCountdown = adView.findViewById<TextView>(R.id.tvCountdown)

        populateUnifiedNativeAdView(ad, adView)

        // Clears any earlier ad view so only one sits in the placeholder.
        flAdPlaceholder.removeAllViews()
        flAdPlaceholder.addView(adView)

        val btCta = adView.findViewById<View>(R.id.ad_call_to_action)
        // A string that Color.parseColor cannot parse, such as "red1", keeps the layout's
        // background. "#FF0000" or "#80FF0000" work.
        if(!NativeManager.colorCTAButton.isEmpty()) {
            try {
                btCta.background = ColorDrawable(Color.parseColor(NativeManager.colorCTAButton))
            } catch (_: IllegalArgumentException) {
            }
        }

        btnClose = adView.findViewById<ImageView>(R.id.btnClose)
        Log.e("NativeAdsFUll", "btnClose: ${btnClose}")
        btnClose.setOnClickListener {
            // Errors from destroy are swallowed so the screen still closes.
            try {
                ad.destroy()
            } catch (_: Throwable) {
            }
            hideAd()
        }

        // Reapplies the last stored setting to the new button; the countdown then forces it
        // unclickable until it ends.
        enableButtonClose(NativeManager.currentEnableButtonCloseFullScreen)

        Log.d("AdMobUnityBridge", "${LOG_PREFIX} NativeFullActivity.renderAds() success")
        return true
    }

    fun populateUnifiedNativeAdView(nativeAd: NativeAd, adView: NativeAdView) {
        // Set the media view.
        adView.mediaView = adView.findViewById(R.id.ad_media)

        // Set other ad assets.
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.bodyView = adView.findViewById(R.id.ad_body)
        // The SDK takes the registered overlay as the clickable call-to-action asset, while the
        // ad_call_to_action button below only carries the text and the configured color.
        adView.callToActionView = adView.findViewById(R.id.btnOverlay)

        val adCallToAction = adView.findViewById<AppCompatButton>(R.id.ad_call_to_action)
        adCallToAction.text = nativeAd.callToAction
        adView.iconView = adView.findViewById<View>(R.id.ad_app_icon)

        (adView.headlineView as? TextView)?.apply {
            text = nativeAd.headline ?: ""
            visibility =
                if (nativeAd.headline == null)
                    // INVISIBLE keeps the view's space in the layout, whereas a missing icon uses
                    // GONE and collapses.
                    View.INVISIBLE
                else
                    View.VISIBLE
        }

        (adView.bodyView as? TextView)?.apply {
            text = nativeAd.body ?: ""
            visibility =
                if (nativeAd.body == null)
                    View.INVISIBLE
                else
                    View.VISIBLE
        }

        (adView.callToActionView as? TextView)?.apply {
            text = nativeAd.callToAction ?: ""
            visibility =
                if (nativeAd.callToAction == null)
                    View.INVISIBLE
                else
                    View.VISIBLE
        }

        val icon = nativeAd.icon
        (adView.iconView as? ImageView).apply {
            if (icon == null) {
                this?.visibility = View.GONE
            } else {
                this?.setImageDrawable(icon.drawable)
                this?.visibility = View.VISIBLE
            }
        }


        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd)
    }

    private fun startCountdownWithCoroutines() {
        countdownJob = CoroutineScope(Dispatchers.Main).launch {
            btnClose.visibility = View.INVISIBLE
            btnClose.isClickable = false
            btnClose.isFocusable = false
            tvCountdown.visibility = View.VISIBLE
            // With a value of 5, the label shows 5, 4, 3, 2 and 1 for a second each, and the
            // button appears after about 5 seconds; 0 or less skips the loop and shows it at once.
            var currentCountdown = NativeManager.delayEnableCloseFullScreenValue
            tvCountdown.text = "$currentCountdown"
            while (currentCountdown > 0) {
                tvCountdown.text = "$currentCountdown"
                delay(1000) // Wait 1 second
                currentCountdown--
            }
            btnClose.visibility = View.VISIBLE
            // The button always becomes visible but only becomes clickable if closing is still
            // enabled at that moment.
            if(NativeManager.currentEnableButtonCloseFullScreen) {
                btnClose.isClickable = true
                btnClose.isFocusable = true
            }
            tvCountdown.visibility = View.INVISIBLE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("AdMobUnityBridge", "${LOG_PREFIX} NativeFullActivity.onDestroy()")
        countdownJob?.cancel()
        // The identity check stops an older screen being destroyed from clearing a newer one's
        // reference.
        if (instance === this) instance = null
        // A screen recreated for a configuration change shows the same ad again, so it is kept.
        if (isChangingConfigurations) return
        // Runs after onDestroy returns: it destroys the ad, empties the slot and only then sends
        // the message.
        CoroutineScope(Dispatchers.Main).launch {
            NativeManager.destroyNativeAdFullscreen()
            NativeAdSlots.clear(Slot.FULLSCREEN)
            NativeUnityBridge.sendAdsMessage(
                NativeUnityBridge.buildPayload(
                    "HIDDEN_FULLSCREEN",
                    "FULLSCREEN",
                    NativeAdSlots.getAdId(Slot.FULLSCREEN)
                )
            )
        }
    }

    fun hideAd() {
        // finish leads to onDestroy, which does the ad cleanup and sends HIDDEN_FULLSCREEN.
        CoroutineScope(Dispatchers.Main).launch {
            isShowingAvailableAds = false
            instance = null
            finish()
        }
    }

    fun enableButtonClose(isEnable: Boolean){
        // Visibility is left alone; during the countdown these flags are overwritten when it ends.
        btnClose.isClickable = isEnable
        btnClose.isFocusable = isEnable

        // Stored globally so the countdown's end and later screens use the same setting.
        NativeManager.currentEnableButtonCloseFullScreen = isEnable
    }

    fun isButtonCloseEnable() : Boolean{
        // Reports clickability, which stays false during the countdown whatever setting is stored.
        return btnClose.isClickable
    }

    companion object {
        var instance: NativeFullActivity? = null
        private const val LOG_PREFIX = "[NativeAds]"
    }

}
