/*
 * Draws the next face of the camera detection range pyramid, the triangle from the apex through
 * base points 2 and 3, once a material is supplied, and sets it on the device node. It shares the
 * edge from the apex to base point 2 with the face built by PyramidSideOneConsumer, and reads the
 * pyramid from the shared reference when accept runs.
 */
package com.garlenex.fourSecure.drawerMenu.arAssistant.arDeviceInstallation

import com.garlenex.fourSecure.models.ar.ARCustomShapeFactory
import com.garlenex.fourSecure.models.ar.PyramidCoordinate3D
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.rendering.Material
import kotlin.jvm.internal.Ref

// Draw cam detection range pyramid side 2
class PyramidSideTwoConsumer(
    private val arDeviceNode: Node,
    private val fragment: ARDeviceInstallationFragment,
    private val installationHeight: Float,
    private val irScanTriangleCoordinate3D: Ref.ObjectRef<*>,
    private val irDetectionRangePyramidCoordinate3D: Ref.ObjectRef<*>,
    private val camScanTriangleCoordinate3D: Ref.ObjectRef<*>,
    private val camDetectionRangePyramidCoordinate3D: Ref.ObjectRef<*>
) : java.util.function.Consumer<Material?> {

    override fun accept(material: Material?) {

        // Pyramid side 2
        val apexVertex = (camDetectionRangePyramidCoordinate3D.element as PyramidCoordinate3D).apexVector3
        // Each access casts the reference again and throws if it holds null or another type.
        val vertexP2 = (camDetectionRangePyramidCoordinate3D.element as PyramidCoordinate3D).basePoint2Vector3
        val vertexP3 = (camDetectionRangePyramidCoordinate3D.element as PyramidCoordinate3D).basePoint3Vector3
        val side2 = ARCustomShapeFactory.makeTriangle(apexVertex, vertexP2, vertexP3, material)
        side2.isShadowCaster = false
        side2.isShadowReceiver = false
        arDeviceNode.renderable = side2



    }
}
