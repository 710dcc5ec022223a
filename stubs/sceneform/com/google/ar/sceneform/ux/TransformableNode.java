// Stand-in for Sceneform's com.google.ar.sceneform.ux.TransformableNode (Sceneform is not
// served): a node the user may select, move, turn and (unless disabled) scale.
package com.google.ar.sceneform.ux;

import com.google.ar.sceneform.Node;

public class TransformableNode extends Node {
    private final TransformationSystem transformationSystem;
    private final ScaleController scaleController = new ScaleController();

    public TransformableNode(TransformationSystem transformationSystem) {
        this.transformationSystem = transformationSystem;
    }

    public TransformationSystem getTransformationSystem() { return transformationSystem; }

    public ScaleController getScaleController() { return scaleController; }

    public boolean isSelected() { return transformationSystem.getSelectedNode() == this; }

    public boolean select() { return transformationSystem.selectNode(this); }
}
