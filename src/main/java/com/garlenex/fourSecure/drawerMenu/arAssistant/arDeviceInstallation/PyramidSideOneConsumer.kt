/*
 * Draws one face of the camera detection range pyramid, the triangle from the apex through base
 * points 1 and 2, once a material is supplied, and sets it on the device node. The pyramid is read
 * from the shared reference when accept runs, so a PyramidCoordinate3D must already be stored
 * there.
 */
package com.garlenex.fourSecure.drawerMenu.arAssistant.arDeviceInstallation

import com.garlenex.fourSecure.models.ar.ARCustomShapeFactory
import com.garlenex.fourSecure.models.ar.PyramidCoordinate3D
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.rendering.Material
import kotlin.jvm.internal.Ref

// Draw cam detection range pyramid side one
class PyramidSideOneConsumer(
    private val arDeviceNode: Node,
    private val fragment: ARDeviceInstallationFragment,
    private val installationHeight: Float,
    private val irScanTriangleCoordinate3D: Ref.ObjectRef<*>,
    private val irDetectionRangePyramidCoordinate3D: Ref.ObjectRef<*>,
    private val camScanTriangleCoordinate3D: Ref.ObjectRef<*>,
    private val camDetectionRangePyramidCoordinate3D: Ref.ObjectRef<*>
) : java.util.function.Consumer<Material?> {

    override fun accept(material: Material?) {

        // Pyramid side 1
        val apexVertex = (camDetectionRangePyramidCoordinate3D.element as PyramidCoordinate3D).apexVector3
        val vertexP1 = (camDetectionRangePyramidCoordinate3D.element as PyramidCoordinate3D).basePoint1Vector3
        val vertexP2 = (camDetectionRangePyramidCoordinate3D.element as PyramidCoordinate3D).basePoint2Vector3
        val side1 = ARCustomShapeFactory.makeTriangle(apexVertex, vertexP1, vertexP2, material)
        side1.isShadowCaster = false
        side1.isShadowReceiver = false
        // Replaces any renderable the node already had, so each face needs its own node.
        arDeviceNode.renderable = side1



    }
}
