// Stand-in for Sceneform's com.google.ar.sceneform.NodeParent (Sceneform is not served):
// what holds child nodes (a node or the scene).
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class NodeParent {
    private final ArrayList<Node> children = new ArrayList<>();

    /** A snapshot, so callers may unparent nodes while they walk it. */
    public final List<Node> getChildren() { return Collections.unmodifiableList(new ArrayList<>(children)); }

    public final void addChild(Node child) { child.setParent(this); }

    public final void removeChild(Node child) { if (child.getParent() == this) child.setParent(null); }

    void attach(Node child) { children.add(child); }

    void detach(Node child) { children.remove(child); }
}
