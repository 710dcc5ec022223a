/*
 * Checks the geometry the installation screen rests on, without any screen. It checks the points
 * Coordinate3DCalculator gives for the detection triangles, pyramids and up rays. It also checks
 * which child nodes, sizes and enabled ranges ARNodeFactory builds for an IR or IRCam device read
 * from a config JSON. The config is built locally with angles and ranges, so each expected point
 * is recomputed with trigonometry in the test.
 */
package com.garlenex.fourSecure.arAssistant

import com.garlenex.fourSecure.helpers.coordinate3d.Coordinate3DCalculator
import com.garlenex.fourSecure.models.ar.ARDeviceNodeType
import com.garlenex.fourSecure.models.ar.ARInstallationMethod
import com.garlenex.fourSecure.models.ar.ARIRCamDeviceData
import com.garlenex.fourSecure.models.ar.ARIRDeviceData
import com.garlenex.fourSecure.models.ar.ARNodeFactory
import com.garlenex.fourSecure.testing.AppTest
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.ux.ArFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/** The rules the installation screen rests on: where the detection ranges reach and what geometry a device gets. */
@RunWith(RobolectricTestRunner::class)
class ArGeometryTest {
    /**
     * The class runs on RobolectricTestRunner itself rather than extending AppTest, so it calls
     * AppTest's process reset after each test.
     */
    @After
    fun newProcess() = AppTest.resetProcess()


    @Test
    fun rangesReachTheFloorAtTheViewingAnglesForAnyHeight() {
        // Two heights show that the points scale with the height, not with fixed distances.
        for (h in listOf(2.2f, 2.6f)) {
            // Vertical angles count from straight down: 20° and 78° land on the floor h·tan(angle) ahead.
            val t = Coordinate3DCalculator.calculateTriangleCoordinate3D(h, 20.0, 78.0, 12f)
            // The apex sits at the device height straight above the origin, and floor points lie
            // ahead on z; at 2.2 m, 20° lands about 0.80 m ahead and 78° about 10.35 m ahead.
            assertEquals(Vector3(0f, h, 0f), t.point1Vector3)
            assertEquals(Vector3(0f, 0f, h * tan(Math.toRadians(20.0)).toFloat()), t.point2Vector3)
            assertEquals(Vector3(0f, 0f, h * tan(Math.toRadians(78.0)).toFloat()), t.point3Vector3)

            // A ray at or above the horizon never meets the floor: it ends at the visual range.
            val up = Coordinate3DCalculator.calculatePointOfSphericalCoordinateSystem(h, 95.0, null, 10f)
            // 95° from straight down is 5° above the horizon, so with a range of 10 the point is
            // about 0.87 m above the device and 9.96 m ahead.
            assertEquals(Vector3(0f, h + 10f * cos(Math.toRadians(85.0)).toFloat(), 10f * sin(Math.toRadians(85.0)).toFloat()), up)

            // The pyramid opens half the horizontal angle to each side: far edge 1-2, near edge 3-4.
            val p = Coordinate3DCalculator.calculatePyramidCoordinate3D(h, 30.0, 85.0, 100.0, 10f)
            // With a horizontal angle of 100°, each side edge turns 50° off the z axis: x = ±d·sin
            // 50°, z = d·cos 50°, where d is the floor distance at the far or near vertical angle.
            val far = h * tan(Math.toRadians(85.0)).toFloat()
            val near = h * tan(Math.toRadians(30.0)).toFloat()
            val s50 = sin(Math.toRadians(50.0)).toFloat()
            val c50 = cos(Math.toRadians(50.0)).toFloat()
            assertEquals(Vector3(0f, h, 0f), p.apexVector3)
            assertEquals(Vector3(-far * s50, 0f, far * c50), p.basePoint1Vector3)
            assertEquals(Vector3(far * s50, 0f, far * c50), p.basePoint2Vector3)
            assertEquals(Vector3(near * s50, 0f, near * c50), p.basePoint3Vector3)
            assertEquals(Vector3(-near * s50, 0f, near * c50), p.basePoint4Vector3)
        }
    }

    @Test
    fun irDeviceOnACornerGetsOnlyIrRanges() {
        // An irOffset of 0 keeps the IR ranges at the 2.2 m installation height.
        val ir = ARIRDeviceData(device("IR", 2.2f, irOffset = 0f))
        val root = ARNodeFactory.createNode(RuntimeEnvironment.getApplication(), ArFragment(), ir,
            ARInstallationMethod.Corner, false, true, true, true, true)

        // The root cannot be rescaled by the user; a Corner install gets two correction lines and
        // no camera nodes at all.
        assertFalse(root.scaleController.isEnabled)
        assertEquals(2, root.children.count { it.name == ARDeviceNodeType.CorrectionLine.nodeName })
        assertTrue(root.children.none { it.name.startsWith("deviceNodeCam") })
        assertEquals(2.2f, (child(root, ARDeviceNodeType.BaseCylinder).renderable as ModelRenderable).size.y, 1e-5f)
        // The device model is placed 0.05 below the height: 2.2 - 0.05 = 2.15.
        assertEquals(2.15f, child(root, ARDeviceNodeType.Device).localPosition.y, 1e-5f)
        assertTrue(child(root, ARDeviceNodeType.IrScanDetectionRange).isEnabled)
        assertFalse(child(root, ARDeviceNodeType.IrUpDetectionRange).isEnabled)
        val t = Coordinate3DCalculator.calculateTriangleCoordinate3D(2.2f, 20.0, 78.0, 12f)
        assertEquals(listOf(t.point1Vector3, t.point2Vector3, t.point3Vector3), vertices(child(root, ARDeviceNodeType.IrScanDetectionRange)))
    }

    @Test
    fun irCamDeviceOnAPlaneGetsBothRangesFromTheirOwnHeights() {
        // The IR offset of 0.05 and camera offset of -0.1 move each sensor's ranges to their own
        // heights: 2.6 + 0.05 = 2.65 and 2.6 - 0.1 = 2.5.
        val irCam = ARIRCamDeviceData(device("IRCam", 2.6f, irOffset = 0.05f, camOffset = -0.1f))
        val root = ARNodeFactory.createNode(RuntimeEnvironment.getApplication(), ArFragment(), irCam,
            ARInstallationMethod.HorizontalPlane, true, false, true, true, false)

        // Horizontal plane gets one correction line, against two for Corner.
        assertEquals(1, root.children.count { it.name == ARDeviceNodeType.CorrectionLine.nodeName })
        assertFalse(child(root, ARDeviceNodeType.CamScanDetectionRange).isEnabled)
        assertTrue(child(root, ARDeviceNodeType.CamUpDetectionRange).isEnabled)
        assertTrue(child(root, ARDeviceNodeType.IrRightDetectionRange).isEnabled)
        val ir = Coordinate3DCalculator.calculatePyramidCoordinate3D(2.65f, 20.0, 78.0, 90.0, 12f)
        // The IR right face joins the apex with base points 4 and 1, the left-hand (negative x)
        // near and far corners, built from the 2.65 m height.
        assertEquals(listOf(ir.apexVector3, ir.basePoint4Vector3, ir.basePoint1Vector3), vertices(child(root, ARDeviceNodeType.IrRightDetectionRange)))
        val cam = Coordinate3DCalculator.calculatePyramidCoordinate3D(2.5f, 30.0, 85.0, 100.0, 10f)
        // The camera down face joins the apex with the near edge, base points 3 and 4, from 2.5 m.
        assertEquals(listOf(cam.apexVector3, cam.basePoint3Vector3, cam.basePoint4Vector3), vertices(child(root, ARDeviceNodeType.CamDownDetectionRange)))
    }

    /**
     * A config in the server's shape, with every number as a string; only the category, the height
     * and the two sensor offsets change between tests.
     */
    private fun device(category: String, height: Float, irOffset: Float, camOffset: Float = 0f) = JSONObject()
        .put("name", category)
        .put("config_data", JSONObject()
            .put("deviceCategory", category).put("imageUrl", "x.png")
            .put("installationHeight", "$height").put("installationHeightMinOffset", "0.4").put("installationHeightMaxOffset", "0.3")
            .put("irInstallationHeightOffset", "$irOffset").put("irMinVerticalAngle", "20").put("irMaxVerticalAngle", "78")
            .put("irHorizontalAngle", "90").put("irVisualRange", "12")
            .put("camInstallationHeightOffset", "$camOffset").put("camMinVerticalAngle", "30").put("camMaxVerticalAngle", "85")
            .put("camHorizontalAngle", "100").put("camVisualRange", "10"))

    private fun child(root: Node, type: ARDeviceNodeType) = root.children.first { it.name == type.nodeName }

    /**
     * Mesh vertex positions in definition order, so the assertions check the order of the points
     * as well.
     */
    private fun vertices(node: Node) = (node.renderable as ModelRenderable).definition.vertices.map { it.position }
}
