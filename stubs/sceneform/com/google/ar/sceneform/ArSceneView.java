// Stand-in for Sceneform's com.google.ar.sceneform.ArSceneView (Sceneform is not served): the
// camera view. While resumed it takes a frame from the AR session stand-in every 33 ms (on the
// main looper) and runs the scene's update listeners, as the real view does before it renders.
package com.google.ar.sceneform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import com.google.ar.core.Frame;

public class ArSceneView extends FrameLayout {
    public static final long FRAME_INTERVAL_MS = 33;

    private final Scene scene = new Scene();
    private final StandInArSession session = new StandInArSession(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Frame arFrame;
    private boolean resumed;
    private long frames;

    private final Runnable frameTick = new Runnable() {
        @Override public void run() {
            if (!resumed) return;
            arFrame = session.update();
            frames++;
            scene.dispatchUpdate(new FrameTime(frames * FRAME_INTERVAL_MS / 1000f, FRAME_INTERVAL_MS / 1000f));
            handler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    public ArSceneView(Context context) { super(context); }

    public Scene getScene() { return scene; }

    /** The latest camera frame, or null before the session has delivered one. */
    public Frame getArFrame() { return arFrame; }

    /** The AR session stand-in behind this view (its floor plane and camera). */
    public StandInArSession getStandInSession() { return session; }

    public void resume() {
        if (resumed) return;
        resumed = true;
        handler.postDelayed(frameTick, FRAME_INTERVAL_MS);
    }

    public void pause() {
        resumed = false;
        handler.removeCallbacks(frameTick);
    }
}
