/*
 * Shows the native ad stored in the FULLSCREEN_OVERLAY slot of NativeAdSlots as a full-screen
 * overlay and reports its state to Unity through NativeUnityBridge. onCreate calls renderAds,
 * which binds the ad into an inflated NativeAdView. If an ad was bound, a main-thread coroutine
 * hides the close button for NativeManager.delayEnableCloseFullScreenValue seconds. Tapping close
 * destroys the ad and calls hideAd, which finishes the activity. onDestroy then clears the slot
 * and sends HIDDEN_FULLSCREEN. Whether the close button may be clicked is shared with
 * NativeManager.currentEnableButtonCloseFullScreenOverlay, and the static instance lets outside
 * code reach the running overlay.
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
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NativeFullOverlayActivity : AppCompatActivity() {

    companion object {
        private const val LOG_PREFIX = "[NativeAds]"
        /**
         * Set at the start of onCreate and reset to null in hideAd and onDestroy; callers must
         * null-check it.
         */
        var instance: NativeFullOverlayActivity? = null
    }

    private lateinit var tvCountdown: TextView
    /**
     * Assigned only in renderAds when an ad exists, so enableButtonClose and isButtonCloseEnable
     * must only be called after a successful render.
     */
    lateinit var btnClose: ImageView

    /**
     * Becomes true once an ad is found in the slot, and false again when hideAd runs.
     */
    var isShowingAvailableAds = false
    private var countdownJob: Job? = null

    private val slot = NativeAdSlots.Slot.FULLSCREEN_OVERLAY

    override fun onCreate(savedInstanceState: Bundle?) {
        instance = this
        super.onCreate(savedInstanceState)

        Log.d("AdMobUnityBridge", "$LOG_PREFIX NativeFullOverlayActivity.onCreate()")

        // A transparent window background lets the game show through wherever the layout draws
        // nothing.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.activity_nativefull_overlay)

        WindowCompat.setDecorFitsSystemWindows(window, true)
        // Pads the root view by the system bar insets so the ad and close button stay clear of the
        // status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Swallows the back gesture, so the overlay closes only through the close button or a call
        // to hideAd.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    //do nothing
                }
            }
        )

        // The countdown is started only after a successful render because it touches btnClose and
        // tvCountdown, which exist only then.
        if (renderAds()){
            startCountdownWithCoroutines()
        }
    }

    private fun renderAds(): Boolean {
        val container = findViewById<FrameLayout>(R.id.fl_adplaceholder)
        val ad = NativeAdSlots.get(slot)

        // With no ad, Unity receives DISPLAY_FAILED with reason not_ready and the activity
        // finishes without showing anything.
        if (ad == null) {
            Log.w("AdMobUnityBridge", "$LOG_PREFIX NativeFullOverlayActivity.renderAds() failed: ad null")
            NativeUnityBridge.sendAdsMessage(
                NativeUnityBridge.buildPayload(
                    "DISPLAY_FAILED",
                    slot.name,
                    null,
                    mapOf("reason" to "not_ready")
                )
            )
            hideAd()
            return false
        }

        isShowingAvailableAds = true

        val adView = layoutInflater.inflate(R.layout.full_screen_native_ads_overlay, null) as NativeAdView
        tvCountdown = adView.findViewById(R.id.tvCountdown)

        populateUnifiedNativeAdView(ad, adView)
        container.removeAllViews()
        container.addView(adView)

        btnClose = adView.findViewById(R.id.btnClose)
        // Destroy errors are ignored so the overlay still closes.
        btnClose.setOnClickListener {
            try { ad.destroy() } catch (_: Throwable) {}
            hideAd()
        }

        // Reapplies the stored flag so a fresh overlay starts with the same close-button
        // clickability as the last one.
        enableButtonClose(NativeManager.currentEnableButtonCloseFullScreenOverlay)

        Log.d("AdMobUnityBridge", "$LOG_PREFIX NativeFullOverlayActivity.renderAds() success")
        return true
    }

    fun populateUnifiedNativeAdView(nativeAd: NativeAd, adView: NativeAdView) {

        val mediaView: MediaView = adView.findViewById(R.id.ad_media)
        adView.setMediaView(mediaView)

        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.bodyView = adView.findViewById(R.id.ad_body)
        // The view registered for call-to-action clicks is btnOverlay, while the label on
        // ad_call_to_action gets the callToAction text.
        adView.callToActionView = adView.findViewById<View>(R.id.btnOverlay)

        val adCallToAction = adView.findViewById<AppCompatButton>(R.id.ad_call_to_action)
        adCallToAction.text = nativeAd.callToAction

        // These assets aren't guaranteed
        adView.iconView = adView.findViewById(R.id.ad_app_icon)

        (adView.headlineView as? TextView)?.run {
            text = nativeAd.headline ?: ""
            // INVISIBLE keeps the view's space in the layout. The icon below uses GONE, which
            // collapses it.
            visibility = if (nativeAd.headline == null) View.INVISIBLE else View.VISIBLE
        }

        (adView.bodyView as? TextView)?.run {
            text = nativeAd.body ?: ""
            visibility = if (nativeAd.body == null) View.INVISIBLE else View.VISIBLE
        }

        (adView.callToActionView as? TextView)?.run {
            text = nativeAd.callToAction ?: ""
            visibility = if (nativeAd.callToAction == null) View.INVISIBLE else View.VISIBLE
        }

        val icon: NativeAd.Image? = nativeAd.icon
        (adView.iconView as? ImageView)?.run {
            when (icon) {
                null -> visibility = View.GONE
                else -> {
                    this.setImageDrawable(icon.drawable)
                    visibility = View.VISIBLE
                }
            }
        }

        // Called after every asset view is registered and filled, so the SDK binds the ad to those
        // views.
        adView.setNativeAd(nativeAd)
    }

    private fun startCountdownWithCoroutines() {
        countdownJob = CoroutineScope(Dispatchers.Main).launch {
            btnClose.visibility = View.INVISIBLE
            btnClose.isClickable = false
            btnClose.isFocusable = false
            tvCountdown.visibility = View.VISIBLE

            // With a value of 3, the label shows 3, 2 and 1 for one second each, and the button
            // appears after about three seconds. A value of zero or below skips the loop and shows
            // the button at once.
            var countdown = NativeManager.delayEnableCloseFullScreenValue
            tvCountdown.text = countdown.toString()

            while (countdown > 0) {
                tvCountdown.text = countdown.toString()
                delay(1000)
                countdown--
            }

            btnClose.visibility = View.VISIBLE
            // If the shared flag is false, the button becomes visible but stays unclickable until
            // enableButtonClose(true) is called.
            if(NativeManager.currentEnableButtonCloseFullScreenOverlay) {
                btnClose.isClickable = true
                btnClose.isFocusable = true
            }

            tvCountdown.visibility = View.INVISIBLE
        }
    }

    fun hideAd() {
        // The work is posted to the main thread, so this can be called from any thread.
        CoroutineScope(Dispatchers.Main).launch {
            isShowingAvailableAds = false
            instance = null
            finish()
        }
    }

    /**
     * Also stores the flag in NativeManager, so the end of the countdown and later overlays apply
     * the same setting.
     */
    fun enableButtonClose(enable: Boolean) {
        btnClose.isClickable = enable
        btnClose.isFocusable = enable
        NativeManager.currentEnableButtonCloseFullScreenOverlay = enable
    }

    /**
     * Reports clickability, not visibility, so it returns false during the countdown unless
     * enableButtonClose(true) has been called.
     */
    fun isButtonCloseEnable(): Boolean = btnClose.isClickable

    override fun onDestroy() {
        super.onDestroy()
        Log.d("AdMobUnityBridge", "$LOG_PREFIX NativeFullOverlayActivity.onDestroy()")
        countdownJob?.cancel()
        if (instance === this) instance = null

        // Runs on every close, whether the activity was closed by hideAd or by the system, and
        // always notifies Unity with HIDDEN_FULLSCREEN. A recreation for a configuration change is
        // no close: the new activity shows the same ad again.
        if (isChangingConfigurations) return
        CoroutineScope(Dispatchers.Main).launch {
            NativeManager.destroyNativeAdFullscreenOverlay()
            NativeAdSlots.clear(slot)
            NativeUnityBridge.sendAdsMessage(
                NativeUnityBridge.buildPayload(
                    "HIDDEN_FULLSCREEN",
                    slot.name,
                    NativeAdSlots.getAdId(slot),
                )
            )
        }
    }
}
