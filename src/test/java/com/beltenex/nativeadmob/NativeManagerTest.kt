/*
 * Robolectric tests that drive NativeManager the way the Unity game does. Each test sets ad unit
 * ids, loads a slot and shows it, then reads back the views, the readiness flags and the JSON
 * messages that UnityPlayer.received collects. setUp calls resetPlugin before it builds a fresh
 * UnityPlayerActivity, because the flags, slots and received messages are static and outlive each
 * test. AdLoader answers through the main looper, so the tests call idle() or waitSeconds() before
 * they assert. Fullscreen and overlay ads open activities of their own, which launchStarted builds
 * from the intent the plug-in started.
 */
package com.beltenex.nativeadmob

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.MobileAds
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class NativeManagerTest {
    /**
     * Host activity for every call; the recreate test replaces it so that later calls aim at the
     * new instance.
     */
    private lateinit var game: UnityPlayerActivity

    @Before
    fun setUp() {
        // Static plug-in state survives from one test to the next in the same process, so it is
        // cleared before anything else runs.
        resetPlugin()
        game = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        // The ids are given in this order: fullscreen, collapsible, overlay. The first test shows
        // what happens when only two are given.
        NativeManager.setKey("full-unit", "collapse-unit", "overlay-unit")
    }

    /**
     * Expects the collapse ad to be the last child added to android.R.id.content, held in a
     * FrameLayout; any view added after it would break this lookup.
     */
    private fun collapseContainer(): FrameLayout {
        val content = game.findViewById<ViewGroup>(android.R.id.content)
        return content.getChildAt(content.childCount - 1) as FrameLayout
    }

    /**
     * Idles after the load so the slot holds an ad before the show, and again after the show
     * before the container is read. The 24 is the bottom margin in pixels, checked in a later
     * test.
     */
    private fun showCollapse(): View {
        NativeManager.loadCollapsible(game)
        idle()
        NativeManager.showNativeCollapse(game, 24)
        idle()
        return collapseContainer()
    }

    @Test
    fun twoIdSetKeyUsesTheFullscreenIdForTheOverlay() {
        NativeManager.setKey("full-unit", "collapse-unit")
        NativeManager.loadCollapsible(game)
        NativeManager.loadFullscreenOverlay(game)
        idle()
        assertEquals(listOf("collapse-unit", "full-unit"), events().map { it.getString("ad_unit_id") })
    }

    @Test
    fun initMobileAdsTellsUnityAndMutesTheApp() {
        NativeManager.initMobileAds(game)
        idleUntil { event("INITIALIZED") != null && MobileAds.isAppMuted() }
    }

    @Test
    fun loadingMakesTheSlotReadyAndLowersTheLoadingFlag() {
        NativeManager.loadCollapsible(game)
        assertTrue(NativeManager.isNativeCollapsableLoading)
        assertFalse(NativeManager.isNativeAdCollapseReady())
        idle()
        assertFalse(NativeManager.isNativeCollapsableLoading)
        assertTrue(NativeManager.isNativeAdCollapseReady())
        assertEquals("COLLAPSIBLE", event("LOAD_SUCCESS")!!.getString("slot"))
    }

    @Test
    fun blankUnitIdFailsAndLeavesTheSlotNotReady() {
        NativeManager.setKey("full-unit", " ")
        NativeManager.loadCollapsible(game)
        idle()
        val failed = event("LOAD_FAILED")!!
        assertEquals("COLLAPSIBLE", failed.getString("slot"))
        assertTrue(failed.has("code"))
        assertTrue(failed.getString("message").isNotEmpty())
        assertFalse(NativeManager.isNativeCollapsableLoading)
        assertFalse(NativeManager.isNativeAdCollapseReady())
    }

    @Test
    fun reloadAndClearResetReadiness() {
        NativeManager.loadFullscreen(game)
        idle()
        assertTrue(NativeManager.isNativeAdFullReady())
        NativeManager.loadFullscreen(game)
        assertFalse(NativeManager.isNativeAdFullReady())
        idle()
        assertTrue(NativeManager.isNativeAdFullReady())
        NativeAdSlots.clear(NativeAdSlots.Slot.FULLSCREEN)
        assertFalse(NativeManager.isNativeAdFullReady())
    }

    @Test
    fun impressionReportsRevenue() {
        showCollapse()
        val paid = event("PAID")!!
        assertEquals("COLLAPSIBLE", paid.getString("slot"))
        assertEquals("collapse-unit", paid.getString("ad_unit_id"))
        assertEquals(2500L, paid.getLong("value_micros"))
        assertEquals(0.0025, paid.getDouble("value"), 1e-12)
        assertEquals("USD", paid.getString("currency"))
        assertEquals(3, paid.getInt("precision"))
        assertEquals("AdMob", paid.getString("adsource"))
        assertEquals("native", paid.getString("ad_format"))
    }

    @Test
    fun showCollapsePutsTheAdAtTheBottomOfTheContent() {
        NativeManager.setCTAButtonColor("#FF0000")
        val container = showCollapse()
        assertTrue(NativeManager.isShowingCollapsable())
        val params = container.layoutParams as FrameLayout.LayoutParams
        assertEquals(Gravity.BOTTOM, params.gravity)
        assertEquals(24, params.bottomMargin)
        assertEquals("Ad for collapse-unit", container.findViewById<TextView>(R.id.ad_headline).text.toString())
        assertEquals("Native ad served for the unit collapse-unit", container.findViewById<TextView>(R.id.ad_body).text.toString())
        assertNotNull(container.findViewById<ImageView>(R.id.ad_app_icon).drawable)
        val cta = container.findViewById<TextView>(R.id.ad_call_to_action)
        assertEquals("Open collapse-unit", cta.text.toString())
        assertEquals(Color.RED, (cta.background as ColorDrawable).color)
        assertEquals(View.VISIBLE, container.findViewById<View>(R.id.btnClose).visibility)
    }

    @Test
    fun closeButtonHidesTheCollapsibleAd() {
        val container = showCollapse()
        container.findViewById<View>(R.id.btnClose).performClick()
        idle()
        assertEquals(0, (container as ViewGroup).childCount)
        assertFalse(NativeManager.isShowingCollapsable())
        assertFalse(NativeManager.isNativeAdCollapseReady())
        assertEquals("collapse-unit", event("HIDDEN_COLLAPSE")!!.getString("ad_unit_id"))
    }

    @Test
    fun collapseShownAgainAfterTheGameIsRecreatedGoesIntoTheNewActivity() {
        val host = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        game = host.get()
        showCollapse()
        game = host.recreate().get()
        val container = showCollapse()
        assertEquals("Ad for collapse-unit", container.findViewById<TextView>(R.id.ad_headline).text.toString())
    }

    @Test
    fun hideWithoutEventSendsNothing() {
        showCollapse()
        com.unity3d.player.UnityPlayer.received.clear()
        NativeManager.hideNativeCollapse(false)
        idle()
        assertFalse(NativeManager.isShowingCollapsable())
        assertTrue(events().isEmpty())
    }

    @Test
    fun adClickEnablesTheDisabledCollapseCloseButton() {
        NativeManager.enableButtonCloseCollapse(false)
        val container = showCollapse()
        val close = container.findViewById<View>(R.id.btnClose)
        assertFalse(close.isClickable)
        container.findViewById<View>(R.id.btnOverlay).performClick()
        assertEquals("COLLAPSIBLE", event("CLICKED")!!.getString("slot"))
        assertTrue(close.isClickable)
    }

    @Test
    fun withoutAnAdEachShowFailsAsNotReady() {
        NativeManager.showNativeCollapse(game, 0)
        assertEquals("COLLAPSIBLE", event("DISPLAY_FAILED")!!.getString("slot"))
        assertFalse(NativeManager.isShowingCollapsable())

        NativeManager.showNativeFull(game)
        val full = launchStarted(NativeFullActivity::class.java)
        NativeManager.showNativeFullOverlay(game)
        val overlay = launchStarted(NativeFullOverlayActivity::class.java)
        idle()
        val failed = events().filter { it.getString("event") == "DISPLAY_FAILED" }
        assertEquals(listOf("COLLAPSIBLE", "FULLSCREEN", "FULLSCREEN_OVERLAY"), failed.map { it.getString("slot") })
        assertTrue(failed.all { it.getString("reason") == "not_ready" })
        assertTrue(full.get().isFinishing)
        assertTrue(overlay.get().isFinishing)
    }

    @Test
    fun fullscreenAdCountsDownThenClosesOnTheCloseButton() {
        NativeManager.setDelayEnableCloseFullScreen(3)
        NativeManager.loadFullscreen(game)
        idle()
        NativeManager.showNativeFull(game)
        // DISPLAYED is expected at show time, before the activity is even launched.
        assertEquals("full-unit", event("DISPLAYED")!!.getString("ad_unit_id"))
        val screen = launchStarted(NativeFullActivity::class.java)
        val activity = screen.get()
        assertEquals("Ad for full-unit", activity.findViewById<TextView>(R.id.ad_headline).text.toString())
        val countdown = activity.findViewById<TextView>(R.id.tvCountdown)
        val close = activity.findViewById<View>(R.id.btnClose)
        // The countdown text starts at the delay value set above.
        assertEquals("3", countdown.text.toString())
        waitSeconds(2)
        assertEquals(View.INVISIBLE, close.visibility)
        assertFalse(close.isClickable)
        waitSeconds(2)
        assertEquals(View.VISIBLE, close.visibility)
        assertTrue(close.isClickable)
        assertEquals(View.INVISIBLE, countdown.visibility)

        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        close.performClick()
        screen.destroyIfFinishing()
        assertEquals("full-unit", event("HIDDEN_FULLSCREEN")!!.getString("ad_unit_id"))
        assertFalse(NativeManager.isNativeAdFullReady())
    }

    @Test
    fun recreatedFullscreenScreenKeepsShowingItsAd() {
        NativeManager.loadFullscreen(game)
        idle()
        NativeManager.showNativeFull(game)
        val screen = launchStarted(NativeFullActivity::class.java).recreate()
        idle()
        assertNull(event("HIDDEN_FULLSCREEN"))
        assertTrue(NativeManager.isNativeAdFullReady())
        assertSame(screen.get(), NativeFullActivity.instance)
    }

    @Test
    fun disabledFullscreenCloseWaitsForAnAdClick() {
        NativeManager.loadFullscreen(game)
        idle()
        NativeManager.showNativeFull(game)
        val activity = launchStarted(NativeFullActivity::class.java).get()
        NativeManager.enableButtonCloseFullscreen(false)
        waitSeconds(6)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnClose).visibility)
        assertFalse(NativeManager.isButtonCloseFullScreenEnable())
        activity.findViewById<View>(R.id.btnOverlay).performClick()
        assertEquals("FULLSCREEN", event("CLICKED")!!.getString("slot"))
        assertTrue(NativeManager.isButtonCloseFullScreenEnable())
        NativeManager.enableButtonCloseFullscreen(false)
        assertFalse(NativeManager.isButtonCloseFullScreenEnable())
    }

    @Test
    fun overlayAdShowsOnATransparentWindowAndCloses() {
        NativeManager.loadFullscreenOverlay(game)
        idle()
        NativeManager.enableButtonCloseFullscreenOverlay(false)
        NativeManager.showNativeFullOverlay(game)
        assertEquals("overlay-unit", event("DISPLAYED")!!.getString("ad_unit_id"))
        val screen = launchStarted(NativeFullOverlayActivity::class.java)
        val activity = screen.get()
        assertEquals(0, (activity.window.decorView.background as ColorDrawable).color)
        assertEquals("Ad for overlay-unit", activity.findViewById<TextView>(R.id.ad_headline).text.toString())
        waitSeconds(6)
        assertFalse(NativeManager.isButtonCloseFullScreenOverlayEnable())
        activity.findViewById<View>(R.id.btnOverlay).performClick()
        assertEquals("FULLSCREEN_OVERLAY", event("CLICKED")!!.getString("slot"))
        assertTrue(NativeManager.isButtonCloseFullScreenOverlayEnable())

        activity.findViewById<View>(R.id.btnClose).performClick()
        screen.destroyIfFinishing()
        assertEquals("FULLSCREEN_OVERLAY", event("HIDDEN_FULLSCREEN")!!.getString("slot"))
        assertNull(NativeAdSlots.get(NativeAdSlots.Slot.FULLSCREEN_OVERLAY))
    }

    @Test
    @Config(qualifiers = "420dpi")
    fun dpToPxTruncates() {
        assertEquals(7, NativeManager.dpToPx(game, 3))
    }
}
