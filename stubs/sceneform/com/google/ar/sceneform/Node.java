// Stand-in for Sceneform's com.google.ar.sceneform.Node (Sceneform is not served): a scene-graph
// node kept as data (name, renderable, enabled flag, parent, children, local transform); nothing is drawn.
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Renderable;

public class Node extends NodeParent {
    private String name = "Node";
    private Renderable renderable;
    private boolean enabled = true;
    private NodeParent parent;
    private Vector3 localPosition = new Vector3();
    private Quaternion localRotation = new Quaternion();
    private Vector3 localScale = new Vector3(1f, 1f, 1f);

    public Node() { }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public Renderable getRenderable() { return renderable; }
    public void setRenderable(Renderable renderable) { this.renderable = renderable; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** The node or scene this node hangs under, or null. */
    public NodeParent getParent() { return parent; }

    public void setParent(NodeParent newParent) {
        if (newParent == parent) return;
        if (parent != null) parent.detach(this);
        parent = newParent;
        if (newParent != null) newParent.attach(this);
    }

    /** The scene this node is in, through its parents, or null. */
    public Scene getScene() {
        NodeParent p = parent;
        while (p instanceof Node) p = ((Node) p).getParent();
        return p instanceof Scene ? (Scene) p : null;
    }

    public Vector3 getLocalPosition() { return new Vector3(localPosition); }
    public void setLocalPosition(Vector3 position) { localPosition = new Vector3(position); }

    public Quaternion getLocalRotation() { return localRotation; }
    public void setLocalRotation(Quaternion rotation) { localRotation = rotation; }

    public Vector3 getLocalScale() { return new Vector3(localScale); }
    public void setLocalScale(Vector3 scale) { localScale = new Vector3(scale); }

    /** Called once a frame for every node of the scene. */
    public void onUpdate(FrameTime frameTime) { }
}
