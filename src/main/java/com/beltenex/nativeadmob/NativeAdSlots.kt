/*
 * Keeps one native ad per slot (collapsible, fullscreen, fullscreen overlay) in a process-wide
 * singleton, together with that slot's unit id, its AdLoader and a last-load-success flag. Callers
 * set the unit ids with configure and then call a load method. loadInternal builds a loader whose
 * native-ad callback stores the ad and whose listener sets the success flag and forwards PAID,
 * LOAD_SUCCESS, LOAD_FAILED and CLICKED events through NativeUnityBridge. isSlotReadyToShown
 * combines the stored ad with that flag, and clear destroys ads and resets a slot's state.
 */
package com.beltenex.nativeadmob

import android.content.Context
import android.util.Log

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

/**
 * Every member is shared process-wide, so each slot holds at most one ad at a time, and a later
 * load or clear of a slot affects all callers of that slot.
 */
object NativeAdSlots {
    private const val LOG_PREFIX = "[NativeAds]"

    /**
     * Each when over Slot in this object branches on all three values, so adding a value means
     * extending every one of them.
     */
    enum class Slot {
        COLLAPSIBLE,
        FULLSCREEN,
        FULLSCREEN_OVERLAY
    }

    /**
     * Each slot has three fields: its ad, its loader and its unit id. Unit ids start empty until
     * configure runs, and loading with an empty id only logs a warning.
     */
    @Volatile
    private var collapsibleAd: NativeAd? = null
    @Volatile
    private var collapsibleLoader: AdLoader? = null
    @Volatile
    private var collapsibleUnitId: String = ""

    @Volatile
    private var fullscreenAd: NativeAd? = null
    @Volatile
    private var fullscreenLoader: AdLoader? = null
    @Volatile
    private var fullscreenUnitId: String = ""

    @Volatile
    private var fullscreenOverlayAd: NativeAd? = null
    @Volatile
    private var fullscreenOverlayLoader: AdLoader? = null
    @Volatile
    private var fullscreenOverlayUnitId: String = ""

    /**
     * Returns the id stored by the last configure call, or an empty string if configure has not
     * run yet.
     */
    fun getAdId(slot: Slot): String {
        return when (slot) {
            Slot.COLLAPSIBLE -> collapsibleUnitId
            Slot.FULLSCREEN -> fullscreenUnitId
            Slot.FULLSCREEN_OVERLAY -> fullscreenOverlayUnitId
        }
    }

    /**
     * With two ids, the overlay slot reuses the fullscreen unit id.
     */
    fun configure(collapsible: String, fullscreen: String) {
        configure(collapsible, fullscreen, fullscreen)
    }

    fun configure(collapsible: String, fullscreen: String, fullscreenOverlay: String) {
        collapsibleUnitId = collapsible
        fullscreenUnitId = fullscreen
        fullscreenOverlayUnitId = fullscreenOverlay
        // Only whether each id is non-blank is logged, not the id itself.
        Log.d("AdMobUnityBridge", "$LOG_PREFIX configure(slotIds) collapse=${collapsible.isNotBlank()}, fullscreen=${fullscreen.isNotBlank()}, fullscreenOverlay=${fullscreenOverlay.isNotBlank()}")
    }

    /**
     * Returns whatever ad is stored, even while a reload is pending or after a failed reload. Use
     * isSlotReadyToShown to check that the last load succeeded.
     */
    fun get(slot: Slot): NativeAd? {
        return when (slot) {
            Slot.COLLAPSIBLE -> collapsibleAd
            Slot.FULLSCREEN -> fullscreenAd
            Slot.FULLSCREEN_OVERLAY -> fullscreenOverlayAd
        }
    }

    /**
     * Clears all three slots in turn through the per-slot overload.
     */
    fun clear() {
        clear(Slot.COLLAPSIBLE)
        clear(Slot.FULLSCREEN)
        clear(Slot.FULLSCREEN_OVERLAY)
    }

    /**
     * Each branch destroys the stored ad before dropping the reference, then nulls the loader and
     * resets the success flag, so isSlotReadyToShown returns false afterward.
     */
    fun clear(slot: Slot) {
        when (slot) {
            Slot.COLLAPSIBLE -> {
                collapsibleAd?.destroy()
                collapsibleAd = null
                collapsibleLoader = null
                isLastLoadSuccessCollapse = false
            }

            Slot.FULLSCREEN -> {
                fullscreenAd?.destroy()
                fullscreenAd = null
                fullscreenLoader = null
                isLastLoadSuccessFullscreen = false
            }

            Slot.FULLSCREEN_OVERLAY -> {
                fullscreenOverlayAd?.destroy()
                fullscreenOverlayAd = null
                fullscreenOverlayLoader = null
                isLastLoadSuccessFullscreenOverlay = false

            }
        }
    }

    /**
     * These flags are set false at load start and by clear, and set true only in onAdLoaded.
     */
    private var isLastLoadSuccessCollapse: Boolean = false
    private var isLastLoadSuccessFullscreen: Boolean = false
    private var isLastLoadSuccessFullscreenOverlay: Boolean = false
    /**
     * True only when an ad is stored and the latest load for that slot reported onAdLoaded. A slot
     * with an old ad is not ready between a new loadInternal call and its callback.
     */
    fun isSlotReadyToShown(slot: Slot): Boolean {
        return when (slot) {
            Slot.COLLAPSIBLE -> collapsibleAd != null && isLastLoadSuccessCollapse

            Slot.FULLSCREEN -> fullscreenAd != null && isLastLoadSuccessFullscreen

            Slot.FULLSCREEN_OVERLAY -> fullscreenOverlayAd != null && isLastLoadSuccessFullscreenOverlay
        }
    }
    /**
     * The three public load entry points all delegate to loadInternal with their slot.
     */
    fun loadCollapsible(context: Context) {
        loadInternal(context, Slot.COLLAPSIBLE)
    }

    fun loadFullscreen(context: Context) {
        loadInternal(context, Slot.FULLSCREEN)
    }

    fun loadFullscreenOverlay(context: Context) {
        loadInternal(context, Slot.FULLSCREEN_OVERLAY)
    }

    /**
     * Resolves the slot's unit id, builds a loader bound to that slot, records it, and dispatches
     * one request. Results arrive later through the callbacks.
     */
    private fun loadInternal(context: Context, slot: Slot) {
        val unitId = when (slot) {
            Slot.COLLAPSIBLE -> {
                // For the collapsible slot only, NativeManager's loading flag is raised here and
                // lowered in both onAdFailedToLoad and onAdLoaded.
                NativeManager.isNativeCollapsableLoading = true
                isLastLoadSuccessCollapse = false
                collapsibleUnitId
            }
            Slot.FULLSCREEN -> {
                isLastLoadSuccessFullscreen = false
                fullscreenUnitId

            }
            Slot.FULLSCREEN_OVERLAY -> {
                isLastLoadSuccessFullscreenOverlay = false
                fullscreenOverlayUnitId
            }
        }

        Log.d("AdMobUnityBridge", "$LOG_PREFIX loadInternal(slot=${slot.name}) start, unitIdConfigured=${unitId.isNotBlank()}")
        // A blank id does not stop the request. The load goes ahead and any failure is reported
        // through onAdFailedToLoad.
        if (unitId.isBlank()) {
            Log.w("AdMobUnityBridge", "$LOG_PREFIX loadInternal(slot=${slot.name}) unitId is blank, load is likely to fail")
        }

        // Uses the application context so the loader does not hold an Activity. AdChoices go
        // bottom-right for the collapsible slot and top-right for the other two, and video starts
        // unmuted.
        val loader = AdLoader.Builder(context.applicationContext, unitId)
            .forNativeAd { ad: NativeAd ->

                ad.setOnPaidEventListener { adValue ->
                    val valueMicros = adValue.valueMicros
                    // Reports revenue in both micros and units. For example, valueMicros 1,500,000
                    // gives value 1.5 in the given currency.
                    NativeUnityBridge.sendAdsMessage(
                        NativeUnityBridge.buildPayload(
                            event = "PAID",
                            slot = slot.name,
                            adUnitId = unitId,
                            extras = mapOf(
                                "value_micros" to valueMicros,
                                "value" to (valueMicros / 1_000_000.0),
                                "currency" to adValue.currencyCode,
                                "precision" to adValue.precisionType,
                                "adsource" to "AdMob",
                                "ad_format" to "native"
                            )
                        )
                    )
                }
                
                // The slot's previous ad is destroyed before the new one replaces it, so each slot
                // keeps one live NativeAd.
                when (slot) {
                    Slot.COLLAPSIBLE -> {
                        collapsibleAd?.destroy()
                        collapsibleAd = ad
                    }
                    Slot.FULLSCREEN -> {
                        fullscreenAd?.destroy()
                        fullscreenAd = ad
                    }
                    Slot.FULLSCREEN_OVERLAY -> {
                        fullscreenOverlayAd?.destroy()
                        fullscreenOverlayAd = ad
                    }
                }
                Log.d("AdMobUnityBridge", "$LOG_PREFIX forNativeAd(slot=${slot.name}) ad received")

            }
            .withAdListener(object : AdListener() {
                // The ad from an earlier load, if any, stays stored, but its success flag was
                // already reset at load start, so the slot reports not ready.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    when (slot) {
                        // The fullscreen branches are empty because only the collapsible slot
                        // tracks a loading flag in NativeManager.
                        Slot.COLLAPSIBLE -> NativeManager.isNativeCollapsableLoading = false
                        Slot.FULLSCREEN -> { }
                        Slot.FULLSCREEN_OVERLAY -> { }
                    }
                    Log.e("AdMobUnityBridge", "$LOG_PREFIX onAdFailedToLoad(slot=${slot.name}) code=${error.code} message=${error.message}")
                    NativeUnityBridge.sendAdsMessage(
                        NativeUnityBridge.buildPayload(
                            event = "LOAD_FAILED",
                            slot = slot.name,
                            adUnitId = unitId,
                            extras = mapOf(
                                "code" to error.code,
                                "message" to error.message

                            )
                        )
                    )
                }

                // The success flag is set here rather than in forNativeAd, so readiness follows
                // the listener's loaded callback.
                override fun onAdLoaded() {
                    when (slot) {
                        Slot.COLLAPSIBLE -> {
                            NativeManager.isNativeCollapsableLoading = false
                            NativeAdSlots.isLastLoadSuccessCollapse = true
                        }
                        Slot.FULLSCREEN ->  NativeAdSlots.isLastLoadSuccessFullscreen = true
                        Slot.FULLSCREEN_OVERLAY -> NativeAdSlots.isLastLoadSuccessFullscreenOverlay = true
                    }
                    Log.d("AdMobUnityBridge", "$LOG_PREFIX onAdLoaded(slot=${slot.name}) success")
                    NativeUnityBridge.sendAdsMessage(
                        NativeUnityBridge.buildPayload(
                            event = "LOAD_SUCCESS",
                            slot = slot.name,
                            adUnitId = unitId
                        )
                    )

                }

                // After a click, the close control of the matching UI is enabled. For the
                // fullscreen slots, nothing happens when no activity instance exists.
                override fun onAdClicked() {
                    NativeUnityBridge.sendAdsMessage(
                        NativeUnityBridge.buildPayload(
                            event = "CLICKED",
                            slot = slot.name,
                            adUnitId = unitId
                        )
                    )
                    when (slot) {
                        Slot.COLLAPSIBLE -> {
                            NativeManager.enableButtonCloseCollapse(true)
                        }
                        Slot.FULLSCREEN -> {
                            NativeFullActivity.instance?.enableButtonClose(true)
                        }
                        Slot.FULLSCREEN_OVERLAY -> {
                            NativeFullOverlayActivity.instance?.enableButtonClose(true)
                        }
                    }
                }

                override fun onAdImpression() {

                }
            })
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setAdChoicesPlacement(
                        if (slot == Slot.COLLAPSIBLE) NativeAdOptions.ADCHOICES_BOTTOM_RIGHT else NativeAdOptions.ADCHOICES_TOP_RIGHT
                    )
                    .setVideoOptions(VideoOptions.Builder().setStartMuted(false).build())
                    .build()
            )
            .build()

        // Replaces the slot's loader reference, so only the most recent loader is retained. clear
        // sets it back to null.
        when (slot) {
            Slot.COLLAPSIBLE -> collapsibleLoader = loader
            Slot.FULLSCREEN -> fullscreenLoader = loader
            Slot.FULLSCREEN_OVERLAY -> fullscreenOverlayLoader = loader
        }
        Log.d("AdMobUnityBridge", "$LOG_PREFIX loadInternal(slot=${slot.name}) loadAd() dispatched")

        // Sends a default AdRequest, and every later event for this slot comes back through the
        // callbacks built above.
        loader.loadAd(AdRequest.Builder().build())
    }
}
