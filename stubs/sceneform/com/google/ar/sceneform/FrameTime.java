// Stand-in for Sceneform's com.google.ar.sceneform.FrameTime (Sceneform is not served).
package com.google.ar.sceneform;

public class FrameTime {
    private final float startSeconds;
    private final float deltaSeconds;

    public FrameTime(float startSeconds, float deltaSeconds) { this.startSeconds = startSeconds; this.deltaSeconds = deltaSeconds; }

    public float getStartSeconds() { return startSeconds; }
    public float getDeltaSeconds() { return deltaSeconds; }
}
