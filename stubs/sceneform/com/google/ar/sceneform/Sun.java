// Stand-in for Sceneform's com.google.ar.sceneform.Sun (Sceneform is not served): the scene's
// light node.
package com.google.ar.sceneform;

public class Sun extends Node {
    Sun() { setName("Sun"); }
}
