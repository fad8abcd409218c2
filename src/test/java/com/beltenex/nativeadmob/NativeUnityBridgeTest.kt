/*
 * Robolectric tests of NativeUnityBridge. They cover how messages reach Unity through
 * UnityPlayer.UnitySendMessage and how the JSON event payload is built. They also cover how the
 * game's SurfaceView and a video TextureView are found and restacked in the view tree. setUp
 * resets the plug-in and restores the listener object and method names, because those are static
 * and one test changes them.
 */
package com.beltenex.nativeadmob

import android.app.Activity
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeUnityBridgeTest {
    @Before
    fun setUp() {
        resetPlugin()
        NativeUnityBridge.unityListenerObject = "AdMobAdListener"
        NativeUnityBridge.onAdsEventReceived = "OnAdsEventReceived"
    }

    @Test
    fun messagesReachTheNamedUnityListener() {
        NativeUnityBridge.unityListenerObject = "AdsHost"
        NativeUnityBridge.onAdsEventReceived = "OnAds"
        // sendUnityMessage names its own method, while sendAdsMessage uses onAdsEventReceived;
        // both target unityListenerObject.
        NativeUnityBridge.sendUnityMessage("OnReady", "hello")
        NativeUnityBridge.sendAdsMessage("{}")
        assertEquals(listOf(listOf("AdsHost", "OnReady", "hello"), listOf("AdsHost", "OnAds", "{}")),
            UnityPlayer.received.map { it.toList() })
    }

    @Test
    fun testModeMutesBothSenders() {
        // With isTestInAndroid set, neither sender reaches UnityPlayer.
        NativeUnityBridge.isTestInAndroid = true
        NativeUnityBridge.sendUnityMessage("OnReady")
        NativeUnityBridge.sendAdsMessage("{}")
        assertTrue(UnityPlayer.received.isEmpty())
    }

    @Test
    fun payloadWritesAMissingUnitIdAsEmptyAndExtrasAfterTheFixedKeys() {
        // A null unit id is written as an empty string, extras become keys of their own, and a
        // null extra is stored as JSON null.
        val payload = JSONObject(NativeUnityBridge.buildPayload("LOADED", "BANNER", null, mapOf("slot" to "X", "why" to null)))
        assertEquals("LOADED", payload.getString("event"))
        assertEquals("", payload.getString("ad_unit_id"))
        assertEquals("X", payload.getString("slot"))
        assertTrue(payload.isNull("why"))
    }

    @Test
    fun unitySurfaceIsFoundThroughTheUnityPlayerFirst() {
        // A decoy SurfaceView at index 0 pushes the UnityPlayer to index 1. The lookup must still
        // return the surface inside the UnityPlayer, not the first one in the content.
        val game = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        val decoy = SurfaceView(game)
        game.findViewById<FrameLayout>(android.R.id.content).addView(decoy, 0)
        val unityPlayer = game.findViewById<FrameLayout>(android.R.id.content).getChildAt(1) as UnityPlayer
        val unitySurface = unityPlayer.getChildAt(0)
        assertSame(unitySurface, NativeUnityBridge.getUnitySurfaceView(game))
        assertTrue(NativeUnityBridge.setUnitySurfaceToBottom(game))
        assertEquals("android.view.SurfaceView", JSONObject(NativeUnityBridge.getUnitySurfaceDebug(game)).getString("class"))
    }

    @Test
    fun withoutAUnityPlayerTheWindowIsSearched() {
        // A plain Activity has no UnityPlayer, so nothing is found until a SurfaceView becomes the
        // content view, which the window search then returns.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertNull(NativeUnityBridge.getUnitySurfaceView(host))
        assertFalse(NativeUnityBridge.setUnitySurfaceToBottom(host))
        assertFalse(JSONObject(NativeUnityBridge.getUnitySurfaceDebug(host)).getBoolean("found"))
        val surface = SurfaceView(host)
        host.setContentView(surface)
        assertSame(surface, NativeUnityBridge.getUnitySurfaceView(host))
    }

    @Test
    fun videoRenderViewIsRaisedThroughEveryParent() {
        // The TextureView sits one level down, with a sibling after it at both levels. Raising it
        // must move it and its parent to the end of each child list and set translationZ to
        // 1,000,000.
        val context = RuntimeEnvironment.getApplication()
        val root = FrameLayout(context)
        val group = FrameLayout(context)
        val texture = TextureView(context)
        group.addView(texture)
        group.addView(View(context))
        root.addView(group)
        root.addView(View(context))

        val found = NativeUnityBridge.findVideoRenderView(root)
        assertSame(texture, found)
        NativeUnityBridge.setRenderViewToTop(found)
        assertSame(texture, group.getChildAt(group.childCount - 1))
        assertSame(group, root.getChildAt(root.childCount - 1))
        assertEquals(1_000_000f, texture.translationZ)
    }
}
