// Stand-in for the Unity engine's UnityPlayer: a view that holds the game's SurfaceView, and
// UnitySendMessage, which keeps each message (game object, method, message) in order in
// `received` instead of handing it to the game's scripts.
package com.unity3d.player;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    public static final List<String[]> received = Collections.synchronizedList(new ArrayList<>());

    public UnityPlayer(Context context) {
        super(context);
        addView(new SurfaceView(context));
    }

    public View getView() {
        return this;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        received.add(new String[] {gameObject, method, message});
    }
}
