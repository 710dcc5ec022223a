// Stand-in for Sceneform's com.google.ar.sceneform.Camera (Sceneform is not served): the scene's
// camera node.
package com.google.ar.sceneform;

public class Camera extends Node {
    Camera() { setName("Camera"); }
}
