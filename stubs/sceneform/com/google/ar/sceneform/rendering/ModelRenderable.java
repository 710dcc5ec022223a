// Stand-in for Sceneform's com.google.ar.sceneform.rendering.ModelRenderable (Sceneform is not
// served): a model kept as data — a ShapeFactory shape (kind, size, centre, material), a vertex
// mesh (RenderableDefinition) or the name of a model file — and nothing is drawn or loaded.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.net.Uri;
import com.google.ar.sceneform.math.Vector3;
import java.util.concurrent.CompletableFuture;

public class ModelRenderable extends Renderable {
    /** "cylinder", "cube", "sphere", "mesh" or "model" (a model file named by getSource()). */
    private final String shape;
    private final Vector3 size;
    private final Vector3 center;
    private final Material material;
    private final RenderableDefinition definition;
    private final Object source;

    ModelRenderable(String shape, Vector3 size, Vector3 center, Material material,
                    RenderableDefinition definition, Object source) {
        this.shape = shape; this.size = size; this.center = center; this.material = material;
        this.definition = definition; this.source = source;
    }

    public String getShape() { return shape; }
    /** cylinder: (radius, height, radius); cube: its size; sphere: (radius, radius, radius). */
    public Vector3 getSize() { return size; }
    public Vector3 getCenter() { return center; }
    public Material getMaterial() {
        if (material == null && definition != null && !definition.getSubmeshes().isEmpty()) {
            return definition.getSubmeshes().get(0).getMaterial();
        }
        return material;
    }
    public RenderableDefinition getDefinition() { return definition; }
    /** The Uri, raw resource id or definition the model was built from. */
    public Object getSource() { return source; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private Object source;
        private RenderableDefinition definition;

        public Builder setSource(Context context, Uri uri) { source = uri; return this; }
        public Builder setSource(Context context, int rawResourceId) { source = rawResourceId; return this; }
        public Builder setSource(RenderableDefinition renderableDefinition) {
            definition = renderableDefinition; source = renderableDefinition; return this;
        }
        public Builder setIsFilamentGltf(boolean isFilamentGltf) { return this; }

        public CompletableFuture<ModelRenderable> build() {
            ModelRenderable r = definition != null
                    ? new ModelRenderable("mesh", null, null, null, definition, source)
                    : new ModelRenderable("model", null, null, null, null, source);
            return CompletableFuture.completedFuture(r);
        }
    }
}
