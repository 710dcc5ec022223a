// Stand-in for Sceneform's com.google.ar.sceneform.rendering.MaterialFactory (Sceneform is not
// served). Materials need no GPU here, so the futures are already complete: thenAccept runs at once.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import java.util.concurrent.CompletableFuture;

public final class MaterialFactory {
    private MaterialFactory() { }

    public static CompletableFuture<Material> makeOpaqueWithColor(Context context, Color color) {
        return CompletableFuture.completedFuture(new Material(color, false));
    }

    public static CompletableFuture<Material> makeTransparentWithColor(Context context, Color color) {
        return CompletableFuture.completedFuture(new Material(color, true));
    }
}
