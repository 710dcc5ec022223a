// Stand-in for Sceneform's com.google.ar.sceneform.rendering.ViewRenderable (Sceneform is not
// served): an Android layout shown in the scene, kept as its layout id; nothing is drawn.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import java.util.concurrent.CompletableFuture;

public class ViewRenderable extends Renderable {
    private final int layoutResId;

    ViewRenderable(int layoutResId) { this.layoutResId = layoutResId; }

    public int getLayoutResId() { return layoutResId; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private int layoutResId;

        public Builder setView(Context context, int resourceId) { layoutResId = resourceId; return this; }

        public CompletableFuture<ViewRenderable> build() {
            return CompletableFuture.completedFuture(new ViewRenderable(layoutResId));
        }
    }
}
