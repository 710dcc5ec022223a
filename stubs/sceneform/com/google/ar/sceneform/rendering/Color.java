// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Color (Sceneform is not served).
package com.google.ar.sceneform.rendering;

public class Color {
    public float r;
    public float g;
    public float b;
    public float a = 1f;

    /**
     * Black here; Sceneform's no-argument Color is white.
     */
    public Color() { }

    public Color(float r, float g, float b) { this(r, g, b, 1f); }

    public Color(float r, float g, float b, float a) { this.r = r; this.g = g; this.b = b; this.a = a; }

    @Override public String toString() { return "[r=" + r + ", g=" + g + ", b=" + b + ", a=" + a + "]"; }
}
