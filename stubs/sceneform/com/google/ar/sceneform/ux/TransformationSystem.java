// Stand-in for Sceneform's com.google.ar.sceneform.ux.TransformationSystem (Sceneform is not
// served): keeps which transformable node is selected; gestures are not recognised here.
package com.google.ar.sceneform.ux;

public class TransformationSystem {
    private TransformableNode selectedNode;

    public TransformableNode getSelectedNode() { return selectedNode; }

    public boolean selectNode(TransformableNode node) {
        selectedNode = node;
        return node != null;
    }
}
