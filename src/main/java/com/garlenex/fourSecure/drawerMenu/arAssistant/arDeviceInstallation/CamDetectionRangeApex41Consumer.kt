/*
 * When the material arrives, joins the camera pyramid's apex with base points four and one into a
 * triangle. That triangle replaces whatever the device node rendered before, with shadows off.
 */
package com.garlenex.fourSecure.drawerMenu.arAssistant.arDeviceInstallation

import com.garlenex.fourSecure.models.ar.ARCustomShapeFactory
import com.garlenex.fourSecure.models.ar.PyramidCoordinate3D
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.rendering.Material
import java.util.function.Consumer
import kotlin.jvm.internal.Ref

class CamDetectionRangeApex41Consumer<T>(
    private val arDeviceNode: Node,
    private val fragment: ARDeviceInstallationFragment,
    private val installationHeight: Float,
    private val irScanTriangleCoordinate3D: Ref.ObjectRef<Any?>,
    private val irDetectionRangePyramidCoordinate3D: Ref.ObjectRef<Any?>,
    private val camScanTriangleCoordinate3D: Ref.ObjectRef<Any?>,
    private val camDetectionRangePyramidCoordinate3D: Ref.ObjectRef<Any?>
) : Consumer<Material?> {
    /**
     * Each cast reads camDetectionRangePyramidCoordinate3D.element again, so the element must
     * already be a PyramidCoordinate3D when this runs, or the cast throws. The material must be
     * non-null because of the !! check.
     */
    override fun accept(material: Material?) {
        val model = ARCustomShapeFactory.makeTriangle(
            (camDetectionRangePyramidCoordinate3D.element as PyramidCoordinate3D).apexVector3,
            (camDetectionRangePyramidCoordinate3D.element as PyramidCoordinate3D).basePoint4Vector3,
            (camDetectionRangePyramidCoordinate3D.element as PyramidCoordinate3D).basePoint1Vector3,
            material!!
        )
        model.isShadowCaster = false
        model.isShadowReceiver = false
        // Assigning the renderable replaces the node's previous model, so this node shows only
        // this single face.
        arDeviceNode.renderable = model
    }
}
