/*
 * Once its material is ready, renders the three stored IR scan points as a single flat triangle on
 * the device node. The triangle replaces the node's current renderable and neither casts nor
 * receives shadows.
 */
package com.garlenex.fourSecure.drawerMenu.arAssistant.arDeviceInstallation

import com.garlenex.fourSecure.models.ar.ARCustomShapeFactory
import com.garlenex.fourSecure.models.ar.TriangleCoordinate3D
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.rendering.Material
import java.util.function.Consumer
import kotlin.jvm.internal.Ref

class IrScanTriangleConsumer<T>(
    private val arDeviceNode: Node,
    private val fragment: ARDeviceInstallationFragment,
    private val installationHeight: Float,
    private val irScanTriangleCoordinate3D: Ref.ObjectRef<Any?>,
    private val irDetectionRangePyramidCoordinate3D: Ref.ObjectRef<Any?>,
    private val camScanTriangleCoordinate3D: Ref.ObjectRef<Any?>,
    private val camDetectionRangePyramidCoordinate3D: Ref.ObjectRef<Any?>
) : Consumer<Material?> {
    override fun accept(source: Material?) {
        // The shared reference must hold a TriangleCoordinate3D, not a pyramid, by the time the
        // material arrives. Its three points are passed in order one, two, three, and a null or
        // wrongly typed element throws on the cast.
        val model = ARCustomShapeFactory.makeTriangle(
            (irScanTriangleCoordinate3D.element as TriangleCoordinate3D).point1Vector3,
            (irScanTriangleCoordinate3D.element as TriangleCoordinate3D).point2Vector3,
            (irScanTriangleCoordinate3D.element as TriangleCoordinate3D).point3Vector3,
            source!!
        )
        model.isShadowCaster = false
        model.isShadowReceiver = false
        arDeviceNode.renderable = model
    }
}
