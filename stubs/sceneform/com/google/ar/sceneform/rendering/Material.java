// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Material (Sceneform is not served):
// a material kept as data (its colour and whether it is transparent); nothing is drawn.
package com.google.ar.sceneform.rendering;

public class Material {
    private final Color color;
    private final boolean transparent;

    Material(Color color, boolean transparent) { this.color = color; this.transparent = transparent; }

    public Color getColor() { return color; }
    public boolean isTransparent() { return transparent; }
}
