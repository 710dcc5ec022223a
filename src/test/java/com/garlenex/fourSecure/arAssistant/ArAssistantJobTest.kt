/*
 * Walks the AR installation assistant as a user would: log in, open it from the drawer, pick a
 * device from the server's AR configs, pick an installation method, read the instruction, then
 * place the device on the camera screen. The helpers find each next screen among started intents.
 * They step the main looper in camera-frame units so that the AR session's frames and the list
 * layouts arrive. The placed device is checked through the names of its child nodes, and its range
 * meshes through their vertex positions.
 */
package com.garlenex.fourSecure.arAssistant

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.drawerMenu.arAssistant.ARAssistantActivity
import com.garlenex.fourSecure.helpers.coordinate3d.Coordinate3DCalculator
import com.garlenex.fourSecure.models.ar.ARDeviceNodeType
import com.garlenex.fourSecure.models.ar.TriangleCoordinate3D
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import com.google.ar.core.TrackingState
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.ux.ArFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The AR installation assistant as a person uses it: drawer row "Ar assistant" on the main screen →
 * devices from the server's AR configs → installation method → instruction → the camera screen,
 * where the device is set on the floor the AR session stand-in finds and its height is changed.
 */
class ArAssistantJobTest : AppTest() {

    /**
     * Only IR and IRCam kinds are offered, so the config list shows two rows, and the server log
     * proves the list came from the server.
     */
    @Test
    fun selectDeviceFromServerConfigs() {
        val ar = openArAssistant()
        assertTrue(Screen.texts(ar).contains("Select ir sensor"))
        // The door contact of ar/configs is no AR device kind: only IR and IRCam are offered.
        assertEquals(listOf("IR16", "VST862"), rowTexts(ar, R.id.ar_device_data_recycler_view))
        assertTrue(server.requests().contains("GET ar/configs"))

        // Tapping a device's image moves on to the installation methods, here Corner and
        // Horizontal plane for VST862.
        tapRow(ar, R.id.ar_device_data_recycler_view, "VST862", R.id.device_image_view)
        assertTrue(Screen.waitUntil { rowTexts(ar, R.id.ar_installation_method_recycler_view) == listOf("Corner", "Horizontal plane") })
        assertTrue(Screen.texts(ar).contains("Select installation method"))
    }

    @Test
    fun deviceListStaysEmptyWhenTheServerRefuses() {
        // Tokens are expired before the tap, so the config request is refused; listLoads is false
        // because no row will ever appear.
        val ar = openArAssistant(listLoads = false) { server.expireTokens() }
        // A predicate that never holds just lets a full second pass, so a late list would have
        // time to show.
        Screen.waitUntil(1000) { false }
        assertEquals(emptyList<String>(), rowTexts(ar, R.id.ar_device_data_recycler_view))
        assertTrue(Screen.texts(ar).contains("Select ir sensor"))
    }

    @Test
    fun chooseInstallationMethodAndReadInstruction() {
        val ar = openArAssistant()
        tapRow(ar, R.id.ar_device_data_recycler_view, "IR16", R.id.device_image_view)
        assertTrue(Screen.waitUntil { rowTexts(ar, R.id.ar_installation_method_recycler_view).isNotEmpty() })
        tapRow(ar, R.id.ar_installation_method_recycler_view, "Horizontal plane", R.id.ar_installation_method_image_view)

        assertTrue(Screen.waitUntil { ar.findViewById<View>(R.id.start_button) != null })
        assertEquals("Plane detect", ar.findViewById<TextView>(R.id.hint_text_view).text.toString())
        // The Horizontal plane method shows the wall sample image, checked by the resource the
        // drawable was created from.
        assertEquals(R.drawable.img_sample_for_wall,
            shadowOf(ar.findViewById<ImageView>(R.id.instruction_image_view).drawable).createdFromResId)
        assertEquals("Start", ar.findViewById<Button>(R.id.start_button).text.toString())
    }

    @Test
    fun installationScreenPlacesDeviceAndFollowsTheHeight() {
        val ar = openArAssistant()
        tapRow(ar, R.id.ar_device_data_recycler_view, "VST862", R.id.device_image_view)
        assertTrue(Screen.waitUntil { rowTexts(ar, R.id.ar_installation_method_recycler_view).isNotEmpty() })
        tapRow(ar, R.id.ar_installation_method_recycler_view, "Corner", R.id.ar_installation_method_image_view)
        assertTrue(Screen.waitUntil { ar.findViewById<View>(R.id.start_button) != null })
        ar.findViewById<Button>(R.id.start_button).performClick()
        assertTrue(Screen.waitUntil { ar.findViewById<View>(R.id.set_button) != null })

        val hint = ar.findViewById<TextView>(R.id.hint_text_view)
        val set = ar.findViewById<Button>(R.id.set_button)
        val session = arFragment(ar).arSceneView.standInSession
        // While the camera finds no floor, Set places nothing.
        session.setPlaneDetectionFrames(Int.MAX_VALUE)
        frames(3)
        set.performClick()
        assertEquals(View.VISIBLE, set.visibility)
        assertTrue(session.allAnchors.isEmpty())

        // Setting the count to 0 lets the next frames find the floor.
        session.setPlaneDetectionFrames(0)
        frames(3)   // the floor is found under the screen centre
        assertEquals("Set anchor", hint.text.toString())
        assertEquals(View.VISIBLE, ar.findViewById<View>(R.id.center_point_image_view).visibility)

        set.performClick()
        // Set hides itself and moves the hint on; both the IR and the camera dashboards appear for
        // this IRCam device.
        assertEquals(View.GONE, set.visibility)
        assertEquals("Move camera", hint.text.toString())
        assertEquals(View.VISIBLE, ar.findViewById<View>(R.id.ir_dashboard_layout).visibility)
        assertEquals(View.VISIBLE, ar.findViewById<View>(R.id.cam_dashboard_layout).visibility)
        // VST862: 2.1 m with offsets 0.3 / 0.5 → the bar runs 1.8 .. 2.6 and starts at 2.1.
        assertEquals("1.8", ar.findViewById<TextView>(R.id.min_installation_height_text_view).text.toString())
        assertEquals("2.6", ar.findViewById<TextView>(R.id.max_installation_height_text_view).text.toString())
        val bar = ar.findViewById<SeekBar>(R.id.installation_height_seekBar)
        // The bar counts hundredths of a metre above the minimum: (2.6 - 1.8) · 100 = 80 steps,
        // and (2.1 - 1.8) · 100 = 30 for the start height.
        assertEquals(80, bar.max)
        assertEquals(30, bar.progress)

        val device = placedDevice(ar)
        // The base cylinder is as tall as the current height; IR scan starts on and the camera up
        // range off.
        assertEquals(2.1f, (child(device, ARDeviceNodeType.BaseCylinder).renderable as ModelRenderable).size.y, 1e-4f)
        assertTrue(child(device, ARDeviceNodeType.IrScanDetectionRange).isEnabled)
        assertFalse(child(device, ARDeviceNodeType.CamUpDetectionRange).isEnabled)

        // The person drags the bar up by one step (d-pad right: max / 20 = 4 hundredths): 2.14 m.
        bar.requestFocus()
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(34, bar.progress)
        // 34 steps above the 1.8 m minimum: 1.8 + 0.34 = 2.14 m.
        val height = 1.8f + 0.34f
        assertEquals(height, (child(device, ARDeviceNodeType.BaseCylinder).renderable as ModelRenderable).size.y, 1e-4f)
        // The device model sits 0.05 below the chosen height, and the height line spans the full
        // height along its z size.
        assertEquals(height - 0.05f, child(device, ARDeviceNodeType.Device).localPosition.y, 1e-4f)
        assertEquals(height, (child(device, ARDeviceNodeType.InstallationHeightLine).renderable as ModelRenderable).size.z, 1e-4f)
        // IR ranges are built 0.05 above the chosen height and camera ranges 0.05 below it, each
        // with its own angles and visual range (IR 15°–75° over 12 m, camera 30°–85° over 10 m).
        assertTriangle(Coordinate3DCalculator.calculateTriangleCoordinate3D(height + 0.05f, 15.0, 75.0, 12f),
            child(device, ARDeviceNodeType.IrScanDetectionRange))
        assertTriangle(Coordinate3DCalculator.calculateTriangleCoordinate3D(height - 0.05f, 30.0, 85.0, 10f),
            child(device, ARDeviceNodeType.CamScanDetectionRange))
        val camPyramid = Coordinate3DCalculator.calculatePyramidCoordinate3D(height - 0.05f, 30.0, 85.0, 100.0, 10f)
        // The camera up range is disabled yet still rebuilt for the new height: its second vertex
        // is the pyramid's far-left base point.
        assertEquals(camPyramid.basePoint1Vector3, vertices(child(device, ARDeviceNodeType.CamUpDetectionRange))[1])

        // Turning on the IR "up" range turns its scan off; Clear removes the device and its anchor.
        ar.findViewById<View>(R.id.ir_up_detection_range_button).performClick()
        assertTrue(child(device, ARDeviceNodeType.IrUpDetectionRange).isEnabled)
        assertFalse(child(device, ARDeviceNodeType.IrScanDetectionRange).isEnabled)
        assertFalse(ar.findViewById<View>(R.id.ir_scan_image_view).isSelected)

        val arFragment = arFragment(ar)
        ar.findViewById<View>(R.id.clear_image_button).performClick()
        assertTrue(arFragment.arSceneView.scene.children.none { it is AnchorNode })
        // Clear removes the anchor node from the scene; the session still lists exactly one
        // anchor, now STOPPED, so the earlier Set without a floor made none.
        assertEquals(TrackingState.STOPPED, arFragment.arSceneView.standInSession.allAnchors.single().trackingState)
        assertEquals(View.VISIBLE, set.visibility)
        assertEquals("Set anchor", hint.text.toString())
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in as solo (straight to the main screen), taps the drawer row and returns the AR assistant. */
    private fun openArAssistant(listLoads: Boolean = true, beforeTap: () -> Unit = {}): Activity {
        // Logs in as solo, which leads straight to the main screen, and waits until the drawer row
        // is visible with its label before tapping it.
        val login = Flows.launch()
        Flows.typeLogin(login, "solo", "solo1234")
        val main = nextScreen(login)
        val row = { main.findViewById<View>(R.id.ar_assistant) }
        assertTrue("drawer row shown on ${main.javaClass.simpleName}: ${Screen.texts(main)}", Screen.waitUntil {
            row()?.visibility == View.VISIBLE && row().findViewById<TextView>(R.id.text_view).text.toString() == "Ar assistant"
        })
        // Runs just before the tap, so a test can change the server before the assistant loads its
        // list.
        beforeTap()
        row().performClick()
        val ar = nextScreen(main)
        assertTrue(ar is ARAssistantActivity)
        // Unless the list is expected to stay empty, waits for its first rows so callers can tap
        // them at once.
        if (listLoads) assertTrue("device list shown", Screen.waitUntil { rowTexts(ar, R.id.ar_device_data_recycler_view).isNotEmpty() })
        return ar
    }

    /** The next screen of the app [from] starts (the system's permission prompts are passed over). */
    private fun nextScreen(from: Activity): Activity {
        var intent: Intent? = null
        assertTrue("a screen starts", Screen.waitUntil {
            // Pops started intents until one targets the app's own package; the others, such as
            // the system's permission prompts, are consumed and dropped. When none has started
            // yet, the wait tries again.
            intent = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.packageName == from.packageName }
            intent != null
        })
        return Flows.start(intent!!)
    }

    /** The rows a list shows, once a frame has laid out what its adapter got. */
    private fun rowTexts(activity: Activity, recyclerId: Int): List<String> {
        // One frame first so the RecyclerView lays out what its adapter received; only laid-out
        // child views are read. A list absent from the current step yields no rows.
        frames(1)
        val list = activity.findViewById<RecyclerView>(recyclerId) ?: return emptyList()
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.name_text_view).text.toString() }
    }

    /**
     * Taps the view clickId inside the row whose name is text (first throws when no row matches),
     * then lets half a second pass for the next step to load.
     */
    private fun tapRow(activity: Activity, recyclerId: Int, text: String, clickId: Int) {
        frames(1)
        val list = activity.findViewById<RecyclerView>(recyclerId)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.name_text_view).text.toString() == text }
        row.findViewById<View>(clickId).performClick()
        Screen.waitUntil(500) { false }
    }

    /** Lets [n] camera frames of the AR session stand-in arrive (33 ms each). */
    private fun frames(n: Int) {
        // 34 ms per frame so n frames of 33 ms fully elapse, e.g. frames(3) advances the clock 102
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(34L * n))
    }

    /**
     * The ArFragment sits inside the activity's last fragment, the current step, under the
     * ar_fragment id.
     */
    private fun arFragment(activity: Activity): ArFragment =
        (activity as FragmentActivity).supportFragmentManager.fragments.last()
            .childFragmentManager.findFragmentById(R.id.ar_fragment) as ArFragment

    private fun placedDevice(activity: Activity): Node {
        // single() also asserts that exactly one anchor holds the scene and that it carries one
        // device root.
        val anchor = arFragment(activity).arSceneView.scene.children.filterIsInstance<AnchorNode>().single()
        return anchor.children.single { it.name == ARDeviceNodeType.rootName }
    }

    /**
     * Nodes are found by the name their ARDeviceNodeType gives them; first throws when the node is
     * missing.
     */
    private fun child(device: Node, type: ARDeviceNodeType): Node = device.children.first { it.name == type.nodeName }

    /**
     * Vertex positions of the node's mesh in definition order, so comparisons also check the
     * order.
     */
    private fun vertices(node: Node): List<Vector3> =
        (node.renderable as ModelRenderable).definition.vertices.map { it.position }

    /**
     * The triangle's three points must match the mesh vertices in the order point1, point2,
     * point3.
     */
    private fun assertTriangle(expected: TriangleCoordinate3D, node: Node) {
        assertEquals(listOf(expected.point1Vector3, expected.point2Vector3, expected.point3Vector3), vertices(node))
    }
}
