/*
 * Connects a Unity-facing API to AdMob native ads. It stores unit ids and display settings, passes
 * load and readiness calls to NativeAdSlots, and reports events through
 * NativeUnityBridge.buildPayload and sendAdsMessage. A collapsible ad is drawn inside the current
 * activity's content root, while fullscreen and overlay ads open their own activities. View work
 * is posted to the main thread through coroutines, so show and hide return before the UI changes.
 * setKey hands the unit ids to NativeAdSlots.configure, which the load and readiness calls here
 * delegate to.
 */
package com.beltenex.nativeadmob

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.safedk.android.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object NativeManager {

    /**
     * Prepended to most log lines, so native-ad logs can be filtered under the AdMobUnityBridge
     * tag.
     */
    private const val LOG_PREFIX = "[NativeAds]"

    /**
     * These copies of the unit ids are used for log checks and as adUnitId in event payloads;
     * loading itself goes through the ids given to NativeAdSlots.configure.
     */
    @JvmStatic
    var keyNativeCollapsable = ""
    @JvmStatic
    var keyNativeFull = ""
    @JvmStatic
    var keyNativeFullOverlay = ""

    var isNativeCollapsableLoading = false


    /**
     * Parsed with Color.parseColor each time a collapsible ad is shown, so it takes that method's
     * hex forms; a value it rejects leaves the layout's own button background.
     */
    var colorCTAButton = "#669900"

    /**
     * The three flags below record the requested close-button state, so a view created later can
     * apply it; the collapse flag is applied at the end of each showNativeCollapse.
     */
    var currentEnableButtonCloseFullScreen = true

    var currentEnableButtonCloseFullScreenOverlay = true

    var currentEnableButtonCloseCollapse = true

    var delayEnableCloseFullScreenValue = 5

    @JvmStatic
    fun setDelayEnableCloseFullScreen(delay: Int){
        delayEnableCloseFullScreenValue = delay
    }

    @JvmStatic
    fun setCTAButtonColor(colorHex: String){
        colorCTAButton = colorHex
    }

    @JvmStatic
    private fun isLoadingNativeCollapsable(): Boolean = isNativeCollapsableLoading


    /**
     * Reuses the fullscreen id for the overlay slot, so both fullscreen kinds load from the same
     * unit.
     */
    @JvmStatic
    fun setKey(
        keyFullScreen: String,
        keyCollapsible: String
    ) {
        setKey(keyFullScreen, keyCollapsible, keyFullScreen)
    }

    @JvmStatic
    fun setKey(
        keyFullScreen: String,
        keyCollapsible: String,
        keyFullScreenOverlay: String
    ) {
        keyNativeCollapsable = keyCollapsible
        keyNativeFull = keyFullScreen
        keyNativeFullOverlay = keyFullScreenOverlay
        Log.d("AdMobUnityBridge", "$LOG_PREFIX setKey(fullscreen=${keyNativeFull.isNotBlank()}, collapse=${keyNativeCollapsable.isNotBlank()}, fullscreenOverlay=${keyNativeFullOverlay.isNotBlank()})")
        NativeAdSlots.configure(
            collapsible = keyCollapsible,
            fullscreen = keyFullScreen,
            fullscreenOverlay = keyFullScreenOverlay
        )
    }

    /**
     * Initialization starts on a fresh background thread. The INITIALIZED event is sent only from
     * the completion callback, which is moved to the main thread. setAppMuted runs as soon as
     * initialize returns, without waiting for that callback.
     */
    @JvmStatic
    fun initMobileAds(activity: Activity) {
        Log.d("AdMobUnityBridge", "$LOG_PREFIX initMobileAds() requested")
        Thread {
            MobileAds.initialize(activity) {
                Log.d("AdMobUnityBridge", "$LOG_PREFIX initMobileAds() success")
                val event = NativeUnityBridge.buildPayload("INITIALIZED", "", "", emptyMap())
                doInMainThread { NativeUnityBridge.sendAdsMessage(event) }
            }
            MobileAds.setAppMuted(true)
            Log.d("AdMobUnityBridge", "$LOG_PREFIX MobileAds.setAppMuted(true)")
        }.start()
    }


    /**
     * Each load method only logs whether its id is non-blank and delegates; a blank id is not
     * rejected here.
     */
    @JvmStatic
    fun loadCollapsible(context: Context) {
        Log.d("AdMobUnityBridge", "$LOG_PREFIX loadCollapsible() requested, unitIdConfigured=${keyNativeCollapsable.isNotBlank()}")
        NativeAdSlots.loadCollapsible(context)
    }

    @JvmStatic
    fun loadFullscreen(context: Context) {
        Log.d("AdMobUnityBridge", "$LOG_PREFIX loadFullscreen() requested, unitIdConfigured=${keyNativeFull.isNotBlank()}")
        NativeAdSlots.loadFullscreen(context)
    }

    @JvmStatic
    fun loadFullscreenOverlay(context: Context) {
        Log.d("AdMobUnityBridge", "$LOG_PREFIX loadFullscreenOverlay() requested, unitIdConfigured=${keyNativeFullOverlay.isNotBlank()}")
        NativeAdSlots.loadFullscreenOverlay(context)
    }


    // Collapse
    private var nativeAdContainerViewCollapse: FrameLayout? = null
    /**
     * Set on each show and nulled on hide. Before any show, enableButtonCloseCollapse only changes
     * the stored flag.
     */
    var buttonCloseCollapse: View? = null

    /**
     * Set inside the main-thread coroutine, so it can still read false just after
     * showNativeCollapse returns.
     */
    private var isShowingNativeCollapsable = false

    @JvmStatic
    fun isShowingCollapsable(): Boolean = isShowingNativeCollapsable

    @JvmStatic
    fun isNativeAdCollapseReady(): Boolean = NativeAdSlots.isSlotReadyToShown(NativeAdSlots.Slot.COLLAPSIBLE)

    @JvmStatic
    fun isNativeAdFullReady(): Boolean = NativeAdSlots.isSlotReadyToShown(NativeAdSlots.Slot.FULLSCREEN)

    @JvmStatic
    fun isNativeAdFullOverlayReady(): Boolean = NativeAdSlots.isSlotReadyToShown(NativeAdSlots.Slot.FULLSCREEN_OVERLAY)

    @JvmStatic
    fun showNativeCollapse(activity: Activity, bottomSpacingPx: Int) {
        Log.d("AdMobUnityBridge", "$LOG_PREFIX showNativeCollapse() requested, bottomSpacingPx=$bottomSpacingPx")
        // Called before the readiness check, so the Unity surface moves even when the show then
        // fails.
        NativeUnityBridge.setUnitySurfaceToBottom(activity)
        // Negative spacing is clamped: -20 becomes 0.
        val fixBottomSpacingPx = bottomSpacingPx.coerceAtLeast(0)

        val nativeAd = NativeAdSlots.get(NativeAdSlots.Slot.COLLAPSIBLE)
        // With no ad in the slot, DISPLAY_FAILED with reason not_ready is sent at once on the
        // calling thread and no view work happens.
        if (nativeAd == null) {
            Log.w("AdMobUnityBridge", "$LOG_PREFIX showNativeCollapse() failed: ad is null (not ready)")
            val event = NativeUnityBridge.buildPayload(
                event = "DISPLAY_FAILED",
                slot = "COLLAPSIBLE",
                adUnitId = keyNativeCollapsable,
                extras = mapOf("reason" to "not_ready")
            )
            NativeUnityBridge.sendAdsMessage(event)
            return
        }

        // All view changes run on the main dispatcher; the caller may be on any thread.
        CoroutineScope(Dispatchers.Main).launch {
            // The container is created and attached to the content root once per activity. Later
            // shows in that activity reuse it and only refresh its bottom margin.
            if (nativeAdContainerViewCollapse?.context !== activity) {
                nativeAdContainerViewCollapse = FrameLayout(activity).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM
                    ).apply {
                        setMargins(0, 0, 0, 0)
                    }

                    isClickable = false
                    isFocusable = false
                }

                val rootView = activity.findViewById<ViewGroup>(android.R.id.content)
                rootView.addView(nativeAdContainerViewCollapse)
                updateCollapseContainerBottom(activity, fixBottomSpacingPx)
                // The listener recomputes the bottom margin whenever insets change, such as a
                // navigation bar appearing, using the spacing from this call. A view holds one
                // such listener, so each show replaces the previous one and its spacing.
                ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets ->
                    updateCollapseContainerBottom(activity, fixBottomSpacingPx)
                    insets
                }
            } else {
                val rootView = activity.findViewById<ViewGroup>(android.R.id.content)
                updateCollapseContainerBottom(activity, fixBottomSpacingPx)
                ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets ->
                    updateCollapseContainerBottom(activity, fixBottomSpacingPx)
                    insets
                }
            }

            // Clears the previous ad view, so the container holds at most one ad.
            nativeAdContainerViewCollapse?.removeAllViews()


            isShowingNativeCollapsable = true

            val inflater = activity.layoutInflater
            // Inflated without attaching, so the view is filled in before it is added to the
            // container below.
            val adView = inflater.inflate(
                R.layout.native_collapse,
                nativeAdContainerViewCollapse,
                false
            )


            // Setting
            val nativeAdView = adView.findViewById<NativeAdView>(R.id.native_ad_view)
            val ctaButton = nativeAdView.findViewById<View>(R.id.ad_call_to_action)
            // An empty string skips recolouring altogether.
            if(colorCTAButton.isNotEmpty()){
                // A malformed hex string or an empty colour keeps the layout's own background.
                try {
                    ctaButton.background = ColorDrawable(Color.parseColor(colorCTAButton))
                } catch (_: IllegalArgumentException) {
                }
            }

            // Looked up fresh for each inflated view; the old reference belongs to a discarded
            // view.
            buttonCloseCollapse = nativeAdView.findViewById(R.id.btnClose)
            populateUnifiedNativeAdView(nativeAd, nativeAdView, adView)

            nativeAdContainerViewCollapse?.addView(adView)

            buttonCloseCollapse?.setOnClickListener {
                hideNativeCollapse(true)
            }

            // Applies the stored flag, so an enableButtonCloseCollapse call made before this show
            // still takes effect.
            activeButtonCloseCollapse(currentEnableButtonCloseCollapse)
            Log.d("AdMobUnityBridge", "$LOG_PREFIX showNativeCollapse() success")
        }
    }

    @JvmStatic
    fun hideNativeCollapse(sendEvent: Boolean) {
        // Runs later on the main thread. The container is emptied but stays attached, so the next
        // show in the same activity reuses it.
        doInMainThread {
            NativeAdSlots.clear(NativeAdSlots.Slot.COLLAPSIBLE)

            if (nativeAdContainerViewCollapse == null) {
                Log.d("AdMobUnityBridge", "nativeAdContainerViewCollapse is null, nothing to hide")
            } else {
                nativeAdContainerViewCollapse?.removeAllViews()
                Log.d("AdMobUnityBridge", "nativeAdContainerViewCollapse removed all views")
            }

            buttonCloseCollapse = null
            isShowingNativeCollapsable = false

            // The close button passes true; other callers can pass false to hide without sending
            // HIDDEN_COLLAPSE.
            if (sendEvent) {
                val event = NativeUnityBridge.buildPayload(
                    event = "HIDDEN_COLLAPSE",
                    slot = "COLLAPSIBLE",
                    adUnitId = keyNativeCollapsable
                )
                NativeUnityBridge.sendAdsMessage(event)
            }
        }
    }

    @JvmStatic
    fun enableButtonCloseCollapse(enable: Boolean){
        currentEnableButtonCloseCollapse = enable
        activeButtonCloseCollapse(enable)
    }

    /**
     * Only clickability and focus change; the button stays visible when disabled.
     */
    private fun activeButtonCloseCollapse(enable: Boolean) {
        buttonCloseCollapse?.apply {
            isClickable = enable
            isFocusable = enable
        }
    }

    @JvmStatic
    private fun updateCollapseContainerBottom(context: Activity, extraBottomPx: Int?) {
        // Null or negative spacing counts as 0.
        val extra = (extraBottomPx ?: 0).coerceAtLeast(0)
        val safeBottom = getBottomSafeInsetPx(context)

        // With no container, a fresh params object is built, but the safe-call assignment below
        // then does nothing.
        val params = nativeAdContainerViewCollapse?.layoutParams as? FrameLayout.LayoutParams
            ?: FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )

        // Apply bottom margin (safe area + optional extra spacing)
        params.gravity = Gravity.BOTTOM
        // The margin adds both parts: a 48 px navigation bar plus 20 px spacing gives 68 px.
        params.bottomMargin = safeBottom + extra
        nativeAdContainerViewCollapse?.layoutParams = params
        nativeAdContainerViewCollapse?.requestLayout()
    }

    @JvmStatic
    private fun getBottomSafeInsetPx(context: Activity): Int {
        val contentView = context.findViewById<View>(android.R.id.content)
        val insets = ViewCompat.getRootWindowInsets(contentView)

        // Bottom inset of the system bars (navigation bar)
        val bottomNav = insets?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0

        // Display cutout inset: notch/punch-hole/etc
        val cutoutBottom = insets?.displayCutout?.safeInsetBottom ?: 0

        // Use the larger of the system bar and cutout insets
        return maxOf(bottomNav, cutoutBottom)
    }


    // Full Native
    @JvmStatic
    fun showNativeFull(context: Context) {
        Log.d("AdMobUnityBridge", "$LOG_PREFIX showNativeFull() requested")

        val event = NativeUnityBridge.buildPayload(
            event = "DISPLAYED",
            slot = "FULLSCREEN",
            adUnitId = keyNativeFull
        )
        NativeUnityBridge.sendAdsMessage(event)

        val options = ActivityOptions.makeCustomAnimation(context, 0, 0)
        val intent = Intent(context, NativeFullActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        safedkStartActivity(context, intent, options.toBundle())
        Log.d("AdMobUnityBridge", "$LOG_PREFIX showNativeFull() startActivity sent")
    }

    @JvmStatic
    fun showNativeFullOverlay(context: Context) {
        Log.d("AdMobUnityBridge", "$LOG_PREFIX showNativeFullOverlay() requested")

        val event = NativeUnityBridge.buildPayload(
            event = "DISPLAYED",
            slot = "FULLSCREEN_OVERLAY",
            adUnitId = keyNativeFullOverlay
        )
        NativeUnityBridge.sendAdsMessage(event)

        val options = ActivityOptions.makeCustomAnimation(context, 0, 0)
        val intent = Intent(context, NativeFullOverlayActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        safedkStartActivity(context, intent, options.toBundle())
        Log.d("AdMobUnityBridge", "$LOG_PREFIX showNativeFullOverlay() startActivity sent")
    }

    @JvmStatic
    fun enableButtonCloseFullscreen(enable: Boolean){
        if(NativeFullActivity.instance != null){
            NativeFullActivity.instance?.enableButtonClose(enable)
        }
        currentEnableButtonCloseFullScreen = enable
    }

    @JvmStatic
    fun isButtonCloseFullScreenEnable(): Boolean{
        if(NativeFullActivity.instance != null){
            return NativeFullActivity.instance?.isButtonCloseEnable() ?: true
        }
        return true
    }

    @JvmStatic
    fun enableButtonCloseFullscreenOverlay(enable: Boolean){
        if(NativeFullOverlayActivity.instance != null){
            NativeFullOverlayActivity.instance?.enableButtonClose(enable)
        }
        currentEnableButtonCloseFullScreenOverlay = enable
    }

    @JvmStatic
    fun isButtonCloseFullScreenOverlayEnable(): Boolean{
        if(NativeFullOverlayActivity.instance != null){
            return NativeFullOverlayActivity.instance?.isButtonCloseEnable() ?: true
        }
        return true
    }

    // Funciones internas
    fun populateUnifiedNativeAdView(nativeAd: NativeAd, adView: NativeAdView, root: View) {
        adView.mediaView = adView.findViewById(R.id.ad_media)
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.bodyView = adView.findViewById(R.id.ad_body)
        adView.callToActionView = adView.findViewById(R.id.btnOverlay)
        adView.iconView = adView.findViewById(R.id.ad_app_icon)


        val ctaButton = adView.findViewById<Button>(R.id.ad_call_to_action)
        val cta = nativeAd.callToAction ?: ""
        ctaButton.text = if (cta.isEmpty()) "Open" else cta


        (adView.headlineView as? TextView)?.apply {
            text = nativeAd.headline ?: ""
            // INVISIBLE keeps the empty field's space, so the layout does not shift.
            visibility = if (nativeAd.headline == null) View.INVISIBLE else View.VISIBLE
        }

        (adView.bodyView as? TextView)?.apply {
            text = nativeAd.body ?: ""
            visibility = if (nativeAd.body == null) View.INVISIBLE else View.VISIBLE
        }

        (adView.callToActionView as? TextView)?.apply {
            text = nativeAd.callToAction ?: ""
            visibility = if (nativeAd.callToAction == null) View.INVISIBLE else View.VISIBLE
        }

        val icon = nativeAd.icon
        (adView.iconView as? ImageView)?.apply {
            if (icon == null) {
                // GONE removes the icon's space, unlike the text fields.
                visibility = View.GONE
            } else {
                setImageDrawable(icon.drawable)
                visibility = View.VISIBLE
            }
        }

        adView.setNativeAd(nativeAd)
    }

    /**
     * Fetches the fullscreen ad from its slot and calls destroy on it; exceptions are logged and
     * not rethrown, and a missing ad is only logged.
     */
    fun destroyNativeAdFullscreen() {
        val ad = NativeAdSlots.get(NativeAdSlots.Slot.FULLSCREEN)
        if (ad != null) {
            try {
                ad.destroy()
                Log.d("AdMobUnityBridge", "NativeAd FULLSCREEN destroyed")
            } catch (e: Exception) {
                Log.d("AdMobUnityBridge", "Error destroying NativeAd FULLSCREEN", e)
            }
        } else {
            Log.d("AdMobUnityBridge", "No NativeAd FULLSCREEN to destroy")
        }

        
    }

    /**
     * Same as destroyNativeAdFullscreen, for the overlay slot.
     */
    fun destroyNativeAdFullscreenOverlay() {
        val ad = NativeAdSlots.get(NativeAdSlots.Slot.FULLSCREEN_OVERLAY)
        if (ad != null) {
            try {
                ad.destroy()
                Log.d("AdMobUnityBridge", "NativeAd FULLSCREEN_OVERLAY destroyed")
            } catch (e: Exception) {
                Log.d("AdMobUnityBridge", "Error destroying NativeAd FULLSCREEN_OVERLAY", e)
            }
        } else {
            Log.d("AdMobUnityBridge", "No NativeAd FULLSCREEN_OVERLAY to destroy")
        }


    }

    // Utils
    fun dpToPx(context: Context, dp: Int): Int {
        // Truncates rather than rounds: 10 dp at density 2.75 gives 27.5, stored as 27.
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    private fun doInMainThread(action: () -> Unit) {
        // A new scope is made on each call and launch returns at once, so the action runs later
        // even when the caller is already on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            action()
        }
    }

    @JvmStatic
    fun safedkStartActivity(context: Context, intent: Intent?, options: Bundle?) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;Landroid/os/Bundle;)V")
        if (intent == null) {
            return
        }
        context.startActivity(intent, options)
    }
}
