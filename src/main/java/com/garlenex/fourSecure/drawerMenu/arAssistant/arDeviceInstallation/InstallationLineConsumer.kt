package com.garlenex.fourSecure.drawerMenu.arAssistant.arDeviceInstallation

import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.ShapeFactory

class InstallationLineConsumer(
    private val difference: Vector3,
    private val arDeviceNode: Node,
    private val vector1: Vector3,
    private val vector2: Vector3,
    private val rotationFromAToB: Quaternion
) : java.util.function.Consumer<Material?> {

    override fun accept(material: Material?) {

        // Thin box as long as the distance between the two points
        val ht = 0.01f
        val wd = 0.01f
        // The box is 1 cm square (Sceneform units are metres), and its z length equals the
        // distance between the two points.
        val lt = difference.length()
        // The box is centred on the node origin, so the node position becomes the line's midpoint.
        val box = ShapeFactory.makeCube(Vector3(ht, wd, lt), Vector3.zero(), material)
        box.isShadowCaster = false
        box.isShadowReceiver = false
        arDeviceNode.renderable = box
        // Set the position of the box in the center
        arDeviceNode.localPosition = Vector3.add(vector1, vector2).scaled(0.5f)
        // Set the orientation of the box
        arDeviceNode.localRotation = rotationFromAToB
    }
}
