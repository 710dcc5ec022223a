/*
 * Makes the side face of the IR pyramid that runs from its apex to base points one and two. It
 * renders that face as a shadowless triangle on the device node once its material has loaded.
 */
package com.garlenex.fourSecure.drawerMenu.arAssistant.arDeviceInstallation

import com.garlenex.fourSecure.models.ar.ARCustomShapeFactory
import com.garlenex.fourSecure.models.ar.PyramidCoordinate3D
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.rendering.Material
import java.util.function.Consumer
import kotlin.jvm.internal.Ref

class IrDetectionRangeApex12Consumer<T>(
    private val arDeviceNode: Node,
    private val fragment: ARDeviceInstallationFragment,
    private val installationHeight: Float,
    private val irScanTriangleCoordinate3D: Ref.ObjectRef<Any?>,
    private val irDetectionRangePyramidCoordinate3D: Ref.ObjectRef<Any?>,
    private val camScanTriangleCoordinate3D: Ref.ObjectRef<Any?>,
    private val camDetectionRangePyramidCoordinate3D: Ref.ObjectRef<Any?>
) : Consumer<Material?> {
    override fun accept(material: Material?) {
        // The shape is built from whatever irDetectionRangePyramidCoordinate3D holds at call time.
        // A missing or wrongly typed pyramid fails the cast, and a null material throws at !!.
        val model = ARCustomShapeFactory.makeTriangle(
            (irDetectionRangePyramidCoordinate3D.element as PyramidCoordinate3D).apexVector3,
            (irDetectionRangePyramidCoordinate3D.element as PyramidCoordinate3D).basePoint1Vector3,
            (irDetectionRangePyramidCoordinate3D.element as PyramidCoordinate3D).basePoint2Vector3,
            material!!
        )
        model.isShadowCaster = false
        model.isShadowReceiver = false
        arDeviceNode.renderable = model
    }
}
