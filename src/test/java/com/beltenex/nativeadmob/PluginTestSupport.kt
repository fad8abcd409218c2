package com.beltenex.nativeadmob

import android.app.Activity
import android.os.Looper
import com.google.android.gms.ads.MobileAds
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Puts the plug-in's static state back as a fresh game process has it, and forgets Unity's messages. */
fun resetPlugin() {
    NativeAdSlots.clear()
    NativeManager.setKey("", "", "")
    NativeManager.hideNativeCollapse(false)
    idle()
    NativeManager.isNativeCollapsableLoading = false
    NativeManager.currentEnableButtonCloseFullScreen = true
    NativeManager.currentEnableButtonCloseFullScreenOverlay = true
    NativeManager.currentEnableButtonCloseCollapse = true
    NativeManager.delayEnableCloseFullScreenValue = 5
    NativeManager.colorCTAButton = "#669900"
    NativeUnityBridge.isTestInAndroid = false
    NativeFullActivity.instance = null
    NativeFullOverlayActivity.instance = null
    MobileAds.setAppMuted(false)
    UnityPlayer.received.clear()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper's clock on; each step of a countdown runs a little late under Robolectric, so waits leave a margin. */
fun waitSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** Idles the main looper until [done] holds; work that another thread posts may come late. */
fun idleUntil(done: () -> Boolean) {
    repeat(500) {
        idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("condition not met in time")
}

/** The payloads that Unity received, in order. */
fun events(): List<JSONObject> = UnityPlayer.received.map { JSONObject(it[2]) }

fun event(name: String): JSONObject? = events().lastOrNull { it.getString("event") == name }

/** Launches the activity that the plug-in last started, as Android would. */
fun <T : Activity> launchStarted(cls: Class<T>): ActivityController<T> {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    check(intent.component?.className == cls.name) { "started ${intent.component}" }
    return Robolectric.buildActivity(cls, intent).setup()
}

/** Android destroys an activity once it finishes. */
fun <T : Activity> ActivityController<T>.destroyIfFinishing() {
    idle()
    if (get().isFinishing) pause().stop().destroy()
    idle()
}
