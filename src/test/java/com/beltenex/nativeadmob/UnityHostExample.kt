package com.beltenex.nativeadmob

import android.app.Activity
import android.view.View
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/**
 * The game's part, as its C# scripts do it, on the stand-in Unity activity: run with
 * `mvn -q test -Dtest=UnityHostExample`. Prints each message that Unity received, in order.
 */
@RunWith(RobolectricTestRunner::class)
class UnityHostExample {
    @Test
    fun playAsTheGame() {
        resetPlugin()
        val game = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()

        NativeManager.setKey("full-unit", "collapse-unit", "overlay-unit")
        NativeManager.initMobileAds(game)
        NativeManager.loadCollapsible(game)
        NativeManager.loadFullscreen(game)
        NativeManager.loadFullscreenOverlay(game)
        idleUntil { event("INITIALIZED") != null && NativeManager.isNativeAdFullOverlayReady() }

        NativeManager.showNativeCollapse(game, NativeManager.dpToPx(game, 16))
        idle()
        NativeManager.hideNativeCollapse(true)
        idle()

        NativeManager.showNativeFull(game)
        watchAndClose(launchStarted(NativeFullActivity::class.java))
        NativeManager.showNativeFullOverlay(game)
        watchAndClose(launchStarted(NativeFullOverlayActivity::class.java))

        UnityPlayer.received.forEach { (gameObject, method, message) -> println("$gameObject.$method $message") }
    }

    /** Waits out the countdown, with a margin, then taps close. */
    private fun watchAndClose(screen: ActivityController<out Activity>) {
        waitSeconds(NativeManager.delayEnableCloseFullScreenValue + 1L)
        screen.get().findViewById<View>(R.id.btnClose).performClick()
        screen.destroyIfFinishing()
    }
}
