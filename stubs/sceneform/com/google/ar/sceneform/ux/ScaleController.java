// Stand-in for Sceneform's com.google.ar.sceneform.ux.ScaleController (Sceneform is not served):
// whether pinching may scale its node.
package com.google.ar.sceneform.ux;

public class ScaleController {
    private boolean enabled = true;

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
