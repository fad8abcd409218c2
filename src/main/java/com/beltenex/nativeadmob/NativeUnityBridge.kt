/*
 * Sends ad events from Android code to a Unity scene and builds the JSON strings those events
 * carry. Messages go through UnityPlayer.UnitySendMessage, which is called by reflection, so no
 * compile-time reference to Unity classes is needed. The object also finds the Unity rendering
 * SurfaceView, first through the activity's mUnityPlayer field and getView(), and otherwise by
 * walking the window's view tree. It can push that surface below the window and raise a video
 * render view above its siblings. The only shared state is the three mutable settings, and setting
 * isTestInAndroid to true turns both send methods into no-ops.
 */
package com.beltenex.nativeadmob

import android.app.Activity
import android.util.Log
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import java.lang.reflect.Field
import org.json.JSONException
import org.json.JSONObject

object NativeUnityBridge {

    const val TAG = "AdMobUnityBridge"
    @JvmStatic
    var isTestInAndroid = false
    @JvmStatic
    var unityListenerObject = "AdMobAdListener"
    @JvmStatic
    var onAdsEventReceived = "OnAdsEventReceived"

    @JvmStatic
    fun sendUnityMessage(method: String, message: String = "") {
        if (isTestInAndroid) return
        try {
            Log.d(TAG, "UnitySendMessage => obj=$unityListenerObject method=$method payload=$message")
            // The class and method are looked up again on every call. Any failure, such as the
            // class being absent outside a Unity app or an invoke error, is caught and only
            // logged, so callers never see an exception.
            val unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer")
            val sendMessageMethod = unityPlayerClass.getMethod(
                "UnitySendMessage",
                String::class.java,
                String::class.java,
                String::class.java
            )
            // The null receiver works because UnitySendMessage is static. Unity routes the call to
            // the scene object named by unityListenerObject.
            sendMessageMethod.invoke(null, unityListenerObject, method, message)
        } catch (t: Throwable) {
            Log.d(TAG, "UnitySendMessage failed", t)
        }
    }

    @JvmStatic
    fun sendAdsMessage(message: String) {
        if (isTestInAndroid) return
        try {
            Log.d(TAG, "UnitySendMessage => obj=$unityListenerObject method=$onAdsEventReceived payload=$message")
            val unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer")
            val sendMessageMethod = unityPlayerClass.getMethod(
                "UnitySendMessage",
                String::class.java,
                String::class.java,
                String::class.java
            )
            // This is the same as sendUnityMessage except that the method name always comes from
            // onAdsEventReceived.
            sendMessageMethod.invoke(null, unityListenerObject, onAdsEventReceived, message)
        } catch (t: Throwable) {
            Log.d(TAG, "UnitySendMessage failed", t)
        }
    }

    @JvmStatic
    fun buildPayload(
        event: String,
        slot: String,
        adUnitId: String?,
        extras: Map<String, Any?> = emptyMap()
    ): String {
        val payload = JSONObject()
        payload.put("event", event)
        payload.put("slot", slot)
        payload.put("ad_unit_id", adUnitId ?: "")
        // Extras are put after the fixed keys, so an extra named "event" overwrites it. For
        // example, ("loaded", "banner", null, {"code": 3, "msg": null}) yields event=loaded,
        // slot=banner, ad_unit_id="", code=3, msg=null.
        extras.forEach { (key, value) ->
            payload.put(key, value ?: JSONObject.NULL)
        }
        return payload.toString()
    }

    @JvmStatic
    fun getUnitySurfaceView(activity: Activity): SurfaceView? {
        // Prefer the view exposed by the activity's UnityPlayer, fall back to scanning the window.
        runCatching {
            // The superclasses are walked because getDeclaredField only sees fields declared on
            // one class.
            val mUnityPlayerField = findFieldInHierarchy(activity.javaClass, "mUnityPlayer")
            if (mUnityPlayerField != null) {
                mUnityPlayerField.isAccessible = true
                val unityPlayer = mUnityPlayerField.get(activity)
                if (unityPlayer != null) {
                    // The public methods list includes inherited methods, so getView may be
                    // declared on a base class.
                    val getViewMethod = unityPlayer.javaClass.methods.firstOrNull {
                        it.name == "getView" && it.parameterTypes.isEmpty()
                    }
                    val unityView = getViewMethod?.invoke(unityPlayer) as? View
                    if (unityView != null) {
                        // This non-local return leaves the whole function from inside the inline
                        // runCatching. If a view is found but contains no SurfaceView, null is
                        // returned and the window scan is skipped.
                        return findSurfaceView(unityView)
                    }
                }
            }
        }

        return runCatching {
            // A missing window returns null from the function directly.
            val decor = activity.window?.decorView ?: return null
            findSurfaceView(decor)
        }.getOrNull()
    }

    @JvmStatic
    fun setUnitySurfaceToBottom(activity: Activity): Boolean {
        // False is returned only when no surface is found. Errors while setting the z-order are
        // swallowed and the call still returns true.
        val unitySurfaceView = getUnitySurfaceView(activity) ?: return false
        runCatching {
            unitySurfaceView.setZOrderOnTop(false)
            unitySurfaceView.setZOrderMediaOverlay(false)
            Log.e(TAG, "Set Unity SurfaceView to bottom")
        }
        return true
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun getUnitySurfaceDebug(activity: Activity): String {
        val unitySurfaceView = getUnitySurfaceView(activity)
        val payload = JSONObject()
        // The result is {"found":false}, or found=true plus the view's class name and hashCode.
        payload.put("found", unitySurfaceView != null)
        if (unitySurfaceView != null) {
            payload.put("class", unitySurfaceView.javaClass.name)
            payload.put("hash", unitySurfaceView.hashCode())
        }
        return payload.toString()
    }

    /**
     * The search is depth-first in child order, and the first SurfaceView wins, including root
     * itself.
     */
    fun findSurfaceView(root: View): SurfaceView? {
        if (root is SurfaceView) return root
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                val found = findSurfaceView(root.getChildAt(i))
                if (found != null) return found
            }
        }
        return null
    }

    private fun findFieldInHierarchy(clazz: Class<*>, fieldName: String): Field? {
        var current: Class<*>? = clazz
        while (current != null) {
            try {
                return current.getDeclaredField(fieldName)
            } catch (t: Throwable) {
                current = current.superclass
            }
        }
        return null
    }

    /**
     * Whichever SurfaceView or TextureView comes first in depth-first order is returned.
     */
    fun findVideoRenderView(root: View): View? {
        if (root is SurfaceView) return root
        if (root is TextureView) return root
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                val found = findVideoRenderView(root.getChildAt(i))
                if (found != null) return found
            }
        }
        return null
    }

    fun setRenderViewToTop(view: View?) {
        if (view == null) return
        // A TextureView gets every ancestor reordered, while other views only get reordered within
        // their direct parent.
        if (view is TextureView) {
            Log.e(TAG, "Start Bring texture view to top")
            bringToFrontThroughParents(view)
            // Elevation plus translationZ gives the view's z, which orders drawing among siblings.
            view.elevation = 1_000_000f
            view.translationZ = 1_000_000f
            view.requestLayout()
            view.invalidate()
            Log.e(TAG, "Bring texture view to top")
            return
        }
        Log.e(TAG, "Not texture view ")
        val parent = view.parent
        if (parent is ViewGroup) {
            parent.bringChildToFront(view)
        }
        view.bringToFront()
        view.elevation = 1_000_000f
        view.translationZ = 1_000_000f
        view.requestLayout()
        view.invalidate()
    }

    fun bringToFrontThroughParents(view: View) {
        var child = view
        var parent = child.parent
        // The loop climbs until the parent is no longer a ViewGroup, moving each level to the
        // front of its own parent.
        while (parent is ViewGroup) {
            parent.bringChildToFront(child)
            child = parent
            parent = child.parent
        }
        view.bringToFront()
    }
}
