/*
 * Turns a loaded material into a solid cylinder that stands on the device node's origin, and
 * installs it as that node's visible model with shadows switched off.
 */
package com.garlenex.fourSecure.drawerMenu.arAssistant.arDeviceInstallation

import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.ShapeFactory
import java.util.function.Consumer
import kotlin.jvm.internal.Ref

class BaseCylinderMaterialConsumer<T>(
    private val arDeviceNode: Node,
    private val fragment: ARDeviceInstallationFragment,
    private val installationHeight: Float,
    private val irScanTriangleCoordinate3D: Ref.ObjectRef<Any?>,
    private val irDetectionRangePyramidCoordinate3D: Ref.ObjectRef<Any?>,
    private val camScanTriangleCoordinate3D: Ref.ObjectRef<Any?>,
    private val camDetectionRangePyramidCoordinate3D: Ref.ObjectRef<Any?>
) : Consumer<Material?> {
    override fun accept(material: Material?) {
        // The center is raised by half the height so that the base rests at local y = 0. For
        // installationHeight 2.4 the center sits at y 1.2 and the cylinder spans y 0 to 2.4, 0.5
        // wide from the 0.25 radius.
        val model = ShapeFactory.makeCylinder(
            .25f,  /*radius*/
            installationHeight,  /*height*/
            Vector3(0f, installationHeight / 2, 0f),  /*center point*/
            material
        )
        model.isShadowCaster = false
        model.isShadowReceiver = false
        arDeviceNode.renderable = model
    }
}
