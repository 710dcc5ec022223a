/*
 * Builds a triangle renderable from the camera scan triangle once a material is supplied and sets
 * it on the device node. The corners come from the shared reference when accept runs, so a
 * TriangleCoordinate3D must already be stored there.
 */
package com.garlenex.fourSecure.drawerMenu.arAssistant.arDeviceInstallation

import com.garlenex.fourSecure.models.ar.ARCustomShapeFactory
import com.garlenex.fourSecure.models.ar.TriangleCoordinate3D
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.rendering.Material
import kotlin.jvm.internal.Ref

class CamScanTriangleConsumer(
    private val arDeviceNode: Node,
    private val fragment: ARDeviceInstallationFragment,
    private val installationHeight: Float,
    private val irScanTriangleCoordinate3D: Ref.ObjectRef<*>,
    private val irDetectionRangePyramidCoordinate3D: Ref.ObjectRef<*>,
    private val camScanTriangleCoordinate3D: Ref.ObjectRef<*>,
    private val camDetectionRangePyramidCoordinate3D: Ref.ObjectRef<*>
) : java.util.function.Consumer<Material?> {

    override fun accept(material: Material?) {

        // Throws if the reference still holds null or another type.
        val vertexTriangle = camScanTriangleCoordinate3D.element as TriangleCoordinate3D
        val camScanTriangle = ARCustomShapeFactory.makeTriangle(
            vertexTriangle.point1Vector3,
            vertexTriangle.point2Vector3,
            vertexTriangle.point3Vector3,
            material
        )
        camScanTriangle.isShadowCaster = false
        camScanTriangle.isShadowReceiver = false
        // Replaces any renderable the node held before.
        arDeviceNode.renderable = camScanTriangle



    }
}
