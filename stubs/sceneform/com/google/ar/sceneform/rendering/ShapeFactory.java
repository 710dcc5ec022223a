// Stand-in for Sceneform's com.google.ar.sceneform.rendering.ShapeFactory (Sceneform is not
// served): shapes are kept as data (kind, size, centre, material).
package com.google.ar.sceneform.rendering;

import com.google.ar.sceneform.math.Vector3;

/**
 * Sceneform builds each shape as a mesh; these keep no vertices, so getDefinition() is null.
 */
public final class ShapeFactory {
    private ShapeFactory() { }

    public static ModelRenderable makeCylinder(float radius, float height, Vector3 center, Material material) {
        return new ModelRenderable("cylinder", new Vector3(radius, height, radius), new Vector3(center), material, null, null);
    }

    public static ModelRenderable makeCube(Vector3 size, Vector3 center, Material material) {
        return new ModelRenderable("cube", new Vector3(size), new Vector3(center), material, null, null);
    }

    public static ModelRenderable makeSphere(float radius, Vector3 center, Material material) {
        return new ModelRenderable("sphere", new Vector3(radius, radius, radius), new Vector3(center), material, null, null);
    }
}
