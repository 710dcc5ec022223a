// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Renderable (Sceneform is not served).
package com.google.ar.sceneform.rendering;

public abstract class Renderable {
    private boolean shadowCaster = true;
    private boolean shadowReceiver = true;

    public boolean isShadowCaster() { return shadowCaster; }
    public void setShadowCaster(boolean castsShadows) { shadowCaster = castsShadows; }

    public boolean isShadowReceiver() { return shadowReceiver; }
    public void setShadowReceiver(boolean receivesShadows) { shadowReceiver = receivesShadows; }
}
