// Stand-in for Sceneform's com.google.ar.sceneform.Scene (Sceneform is not served): the root of
// the scene graph (camera, sun and what the app adds) and its per-frame update listeners.
package com.google.ar.sceneform;

import java.util.ArrayList;

public class Scene extends NodeParent {
    public interface OnUpdateListener {
        void onUpdate(FrameTime frameTime);
    }

    private final Camera camera = new Camera();
    private final Sun sun = new Sun();
    private final ArrayList<OnUpdateListener> listeners = new ArrayList<>();

    public Scene() {
        camera.setParent(this);
        sun.setParent(this);
    }

    public Camera getCamera() { return camera; }
    public Sun getSunlight() { return sun; }

    public void addOnUpdateListener(OnUpdateListener listener) { listeners.add(listener); }
    public void removeOnUpdateListener(OnUpdateListener listener) { listeners.remove(listener); }

    /** One frame: every listener, then every node, as Sceneform does before it renders. */
    void dispatchUpdate(FrameTime frameTime) {
        for (OnUpdateListener l : new ArrayList<>(listeners)) l.onUpdate(frameTime);
        for (Node n : getChildren()) update(n, frameTime);
    }

    private static void update(Node node, FrameTime frameTime) {
        if (!node.isEnabled()) return;
        node.onUpdate(frameTime);
        for (Node c : node.getChildren()) update(c, frameTime);
    }
}
