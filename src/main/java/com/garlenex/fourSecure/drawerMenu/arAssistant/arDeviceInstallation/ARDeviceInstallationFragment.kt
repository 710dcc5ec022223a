/*
 * Lets the user place a selected device in a live ARCore scene and then adjust its installation
 * height and detection ranges. The fragment is the view side of a presenter-driven screen. Every
 * button, the seek bar and the options-menu item forward to presenter callbacks, and the presenter
 * answers through the update methods, which change widget text, visibility, selection or progress,
 * or enable, rebuild or remove scene nodes. Each Sceneform frame passes through onUpdate, which
 * tracks the camera state and whether the screen centre hits a detected plane. The Set button
 * anchors a device node there, and later changes find that node by walking the scene tree by node
 * name.
 */
package com.garlenex.fourSecure.drawerMenu.arAssistant.arDeviceInstallation

import android.graphics.Point
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.garlenex.fourSecure.BaseFragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.coordinate3d.Coordinate3DCalculator
import com.garlenex.fourSecure.models.ar.ARCamViewingAngle
import com.garlenex.fourSecure.models.ar.ARDetectionMode
import com.garlenex.fourSecure.models.ar.ARDeviceData
import com.garlenex.fourSecure.models.ar.ARDeviceNodeType
import com.garlenex.fourSecure.models.ar.ARIRViewingAngle
import com.garlenex.fourSecure.models.ar.ARInstallationMethod
import com.garlenex.fourSecure.models.ar.ARNodeFactory
import com.garlenex.fourSecure.models.ar.installationMaxHeight
import com.garlenex.fourSecure.models.ar.installationMinHeight
import com.google.ar.core.Anchor
import com.google.ar.core.Plane
import com.google.ar.core.TrackingState
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.Camera
import com.google.ar.sceneform.Sun
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.ux.ArFragment
import com.google.ar.sceneform.ux.TransformableNode

import kotlin.jvm.JvmStatic
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * Implements the contract's View, so the presenter can call any override below at any time after
 * the views are bound in setupView.
 */
class ARDeviceInstallationFragment : BaseFragment(), ARDeviceInstallationContract.View {

    companion object {
        /**
         * Evaluated inside the companion object, so this::class refers to the companion's class
         * rather than the fragment itself.
         */
        val TAG = this::class.java.simpleName
        /**
         * Bundle keys shared by newInstance, which writes both arguments, and onCreate, which
         * reads them back.
         */
        private const val AR_DEVICE_DATA = "arDeviceData"
        private const val AR_INSTALLATION_METHOD = "arInstallationMethod"

        /**
         * The only shown way to supply the device data and installation method; both must be
         * Serializable to fit in the arguments bundle.
         */
        @JvmStatic
        fun newInstance(selectedARDeviceData : ARDeviceData,
                        selectedARInstallationMethod : ARInstallationMethod) = ARDeviceInstallationFragment().apply {
            arguments = Bundle().apply {
                putSerializable(AR_DEVICE_DATA, selectedARDeviceData)
                putSerializable(AR_INSTALLATION_METHOD, selectedARInstallationMethod)
            }
        }
    }

    /**
     * Created in onCreate and kept nullable, so every callback reaches it through ?. and a call
     * made before onCreate does nothing.
     */
    override var presenter : ARDeviceInstallationContract.Presenter? = null
    /**
     * Filled from the arguments in onCreate; setupView and the Set button read them, so the
     * fragment must be created through newInstance.
     */
    private lateinit var mSelectedARDeviceData : ARDeviceData
    private lateinit var mSelectedARInstallationMethod : ARInstallationMethod
    /**
     * The nested ArFragment found in childFragmentManager; its scene holds every anchor and device
     * node that the update methods walk.
     */
    private lateinit var mArFragment : ArFragment
    private lateinit var mHintTextView : TextView
    private lateinit var mCloseHintButton : ImageButton
    private lateinit var mSetButton: Button
    private lateinit var mClearButton : ImageButton
    private lateinit var mCenterPointImageView: ImageView
    private lateinit var mInstallationHeightLayout : ConstraintLayout
    private lateinit var mMinInstallationHeightTextView : TextView
    private lateinit var mMaxInstallationHeightTextView : TextView
    private lateinit var mInstallationHeightSeekBar : SeekBar
    private lateinit var mCamDashboardLayout : ConstraintLayout
    private lateinit var mCamImageView : ImageView
    private lateinit var mCamScanButton : ImageButton
    private lateinit var mCamUpDetectionRangeButton : ImageButton
    private lateinit var mCamDownDetectionRangeButton : ImageButton
    private lateinit var mCamLeftDetectionRangeButton : ImageButton
    private lateinit var mCamRightDetectionRangeButton : ImageButton
    private lateinit var mIrDashboardLayout : ConstraintLayout
    private lateinit var mIrImageView : ImageView
    private lateinit var mIrScanButton : ImageButton
    private lateinit var mIrUpDetectionRangeButton: ImageButton
    private lateinit var mIrDownDetectionRangeButton: ImageButton
    private lateinit var mIrLeftDetectionRangeButton: ImageButton
    private lateinit var mIrRightDetectionRangeButton: ImageButton
    /**
     * The inflated root, null until setupView runs; getScreenCenter measures it, and onUpdate
     * invalidates it when tracking or hit state flips.
     */
    private var mContentView : View? = null
    /**
     * Null until onCreateOptionsMenu runs, so an updateDoneButton call made earlier has no effect
     * on the menu.
     */
    private var mDoneMenuItem : MenuItem? = null
    /**
     * Result of the last frame's hit test: whether a ray through the screen centre met a tracked
     * plane inside its polygon.
     */
    private var isHitting = false
    /**
     * Whether the ARCore camera was in TRACKING state on the last frame; hit tests run only while
     * this is true.
     */
    private var isTracking = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Arguments are read before the presenter is built because the presenter constructor needs
        // both values.
        val args = arguments
        if (args != null) {
            mSelectedARDeviceData = args.getSerializable(AR_DEVICE_DATA) as ARDeviceData
            mSelectedARInstallationMethod = args.getSerializable(AR_INSTALLATION_METHOD) as ARInstallationMethod
        }

        val view : ARDeviceInstallationContract.View = this
        val interactor : ARDeviceInstallationContract.Interactor = ARDeviceInstallationInteractor()
        val router : ARDeviceInstallationContract.Router = ARDeviceInstallationRouter(view)
        presenter = ARDeviceInstallationPresenter(view, interactor, router,
            mSelectedARDeviceData, mSelectedARInstallationMethod)
        // Runs before onCreateView, so the views are still unbound here; any view update this
        // triggers would reach uninitialised lateinit fields.
        presenter?.onCreate()

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The layout must hold the ar_fragment child and every id looked up in setupView, or the
        // lateinit casts and lookups fail at bind time.
        val view = inflater.inflate(R.layout.fragment_ar_device_installation, container, false)
        setupView(view)
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The Done item starts hidden and appears only when the presenter calls
        // updateDoneButton(false).
        inflater.inflate(R.menu.menu_normal,menu)
        mDoneMenuItem = menu.findItem(R.id.right_menu_item)
        mDoneMenuItem?.title = getString(R.string.v2_done)
        mDoneMenuItem?.isVisible = false
    }

    override fun onOptionsItemSelected(item: MenuItem) : Boolean {
        return when (item.itemId) {
            // This return exits the whole method with true, so the base class never sees the Done
            // click.
            R.id.right_menu_item -> {
                presenter?.didClickDoneButton()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun setupView(view : View) {
        // Without this flag onCreateOptionsMenu is never called, and the Done item, with its
        // presenter callback, never exists.
        setHasOptionsMenu(true)
        mContentView = view
        // The cast assumes the nested fragment is already attached, which holds once the layout
        // that declares it has been inflated.
        mArFragment = childFragmentManager.findFragmentById(R.id.ar_fragment) as ArFragment
        mHintTextView = view.findViewById(R.id.hint_text_view)
        mCloseHintButton = view.findViewById(R.id.close_hint_image_button)
        mClearButton = view.findViewById(R.id.clear_image_button)
        mCenterPointImageView = view.findViewById(R.id.center_point_image_view)
        mSetButton = view.findViewById(R.id.set_button)
        mInstallationHeightLayout = view.findViewById(R.id.installation_height_layout)
        mMaxInstallationHeightTextView = view.findViewById(R.id.max_installation_height_text_view)
        mMinInstallationHeightTextView = view.findViewById(R.id.min_installation_height_text_view)
        mInstallationHeightSeekBar = view.findViewById(R.id.installation_height_seekBar)
        mCamDashboardLayout = view.findViewById(R.id.cam_dashboard_layout)
        mCamImageView = view.findViewById(R.id.cam_image_view)
        mCamScanButton = view.findViewById(R.id.cam_scan_image_view)
        mCamUpDetectionRangeButton = view.findViewById(R.id.cam_up_detection_range_button)
        mCamDownDetectionRangeButton = view.findViewById(R.id.cam_down_detection_range_button)
        mCamLeftDetectionRangeButton = view.findViewById(R.id.cam_left_detection_range_button)
        mCamRightDetectionRangeButton = view.findViewById(R.id.cam_right_detection_range_button)
        mIrDashboardLayout = view.findViewById(R.id.ir_dashboard_layout)
        mIrImageView = view.findViewById(R.id.ir_image_view)
        mIrScanButton = view.findViewById(R.id.ir_scan_image_view)
        mIrUpDetectionRangeButton = view.findViewById(R.id.ir_up_detection_range_button)
        mIrDownDetectionRangeButton = view.findViewById(R.id.ir_down_detection_range_button)
        mIrLeftDetectionRangeButton = view.findViewById(R.id.ir_left_detection_range_button)
        mIrRightDetectionRangeButton = view.findViewById(R.id.ir_right_detection_range_button)

        // Every overlay below starts hidden. The presenter reveals each one through the matching
        // update method as the placement flow moves on.
        mHintTextView.text = mSelectedARInstallationMethod.instructionString
        mCloseHintButton.visibility = View.GONE
        mCenterPointImageView.setImageResource(mSelectedARInstallationMethod.ARAnchorImageResId)
        mCenterPointImageView.visibility = View.GONE
        mClearButton.visibility = View.GONE
        mInstallationHeightLayout.visibility = View.GONE
        // The raw floats are shown as written by toString; for example, 1.8f displays as "1.8".
        mMinInstallationHeightTextView.text = mSelectedARDeviceData.installationMinHeight.toString()
        mMaxInstallationHeightTextView.text = mSelectedARDeviceData.installationMaxHeight.toString()
        // One seek bar step per hundredth of the height range (rounded: 2.6 - 1.8 is 0.79999995 in floats)
        mInstallationHeightSeekBar.max = ((mSelectedARDeviceData.installationMaxHeight - mSelectedARDeviceData.installationMinHeight) * 100).roundToInt()

        // Only progress changes matter. The raw step count and the fromUser flag go to the
        // presenter, which tells user drags apart from updateInstallationHeightSeekbar calls.
        mInstallationHeightSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                presenter?.installationHeightChanged(progress, fromUser)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        // Each range button gets a two-state drawable, so the button's isSelected flag alone
        // decides which image is drawn.
        mCamDashboardLayout.visibility = View.GONE
        mCamUpDetectionRangeButton.setImageDrawable(getButtonStateListDrawable(
            ARDetectionMode.UpRange,ARDetectionMode.ARDeviceType.Cam))
        mCamDownDetectionRangeButton.setImageDrawable(getButtonStateListDrawable(
            ARDetectionMode.DownRange,ARDetectionMode.ARDeviceType.Cam))
        mCamLeftDetectionRangeButton.setImageDrawable(getButtonStateListDrawable(
            ARDetectionMode.LeftRange,ARDetectionMode.ARDeviceType.Cam))
        mCamRightDetectionRangeButton.setImageDrawable(getButtonStateListDrawable(
            ARDetectionMode.RightRange,ARDetectionMode.ARDeviceType.Cam))

        mIrDashboardLayout.visibility = View.GONE
        mIrUpDetectionRangeButton.setImageDrawable(getButtonStateListDrawable(
            ARDetectionMode.UpRange,ARDetectionMode.ARDeviceType.IR))
        mIrDownDetectionRangeButton.setImageDrawable(getButtonStateListDrawable(
            ARDetectionMode.DownRange,ARDetectionMode.ARDeviceType.IR))
        mIrLeftDetectionRangeButton.setImageDrawable(getButtonStateListDrawable(
            ARDetectionMode.LeftRange,ARDetectionMode.ARDeviceType.IR))
        mIrRightDetectionRangeButton.setImageDrawable(getButtonStateListDrawable(
            ARDetectionMode.RightRange,ARDetectionMode.ARDeviceType.IR))

        mCloseHintButton.setOnClickListener {
            presenter?.didClickCloseHintButton()
        }

        // Each dashboard button sends its selection state from before the click and does not
        // toggle itself; the presenter sets the new state through the matching update method.
        mCamScanButton.setOnClickListener {
            presenter?.didClickCamScanButton(it.isSelected)
        }

        mCamUpDetectionRangeButton.setOnClickListener {
            presenter?.didClickCamUpDetectionRangeButton(it.isSelected)
        }

        mCamDownDetectionRangeButton.setOnClickListener {
            presenter?.didClickCamDownDetectionRangeButton(it.isSelected)
        }

        mCamLeftDetectionRangeButton.setOnClickListener {
            presenter?.didClickCamLeftDetectionRangeButton(it.isSelected)
        }

        mCamRightDetectionRangeButton.setOnClickListener {
            presenter?.didClickCamRightDetectionRangeButton(it.isSelected)
        }

        mIrScanButton.setOnClickListener {
            presenter?.didClickIRScanButton(it.isSelected)
        }

        mIrUpDetectionRangeButton.setOnClickListener {
            presenter?.didClickIRUpDetectionRangeButton(it.isSelected)
        }

        mIrDownDetectionRangeButton.setOnClickListener {
            presenter?.didClickIRDownDetectionRangeButton(it.isSelected)
        }

        mIrLeftDetectionRangeButton.setOnClickListener {
            presenter?.didClickIRLeftDetectionRangeButton(it.isSelected)
        }

        mIrRightDetectionRangeButton.setOnClickListener {
            presenter?.didClickIRRightDetectionRangeButton(it.isSelected)
        }

        // Places the device on the first plane hit under the screen centre
        mSetButton.setOnClickListener {
            // The frame is read before the centre is computed, so both the hit test and the anchor
            // use the same camera frame.
            val frame = mArFragment.arSceneView.arFrame
            val point = getScreenCenter() ?: return@setOnClickListener
            // Keeps only hits on a Plane whose pose lies inside the plane's detected polygon, the
            // same test updateHitTest uses, so the button agrees with the hit state reported to
            // the presenter.
            val hit = frame?.hitTest(point.x.toFloat(), point.y.toFloat())?.firstOrNull { result ->
                val trackable = result.trackable
                trackable is Plane && trackable.isPoseInPolygon(result.hitPose)
            }
            // With no frame yet or no plane under the centre, the click is dropped silently and
            // the presenter is not told.
            if (frame == null || hit == null) {
                return@setOnClickListener
            }
            // The presenter is told before the node exists, so view updates it makes in response
            // run before the device node is in the scene.
            presenter?.didClickSetButton()
            val anchor = hit.createAnchor()
            // The first placement enables only the scan range; the four directional ranges start
            // disabled until the user selects them.
            addDeviceNodeIntoArFragment(mSelectedARDeviceData, mSelectedARInstallationMethod, anchor,
                true, false, false, false, false)
        }

        mClearButton.setOnClickListener {
            presenter?.didClickClearButton()
        }

        // Replaces no listener; each scene update first goes to ArFragment.onUpdate and then to
        // this fragment's own tracking and hit checks.
        mArFragment.arSceneView.scene.addOnUpdateListener {
            mArFragment.onUpdate(it)
            onUpdate()
        }
    }

    private fun getButtonStateListDrawable(arDetectionMode: ARDetectionMode,
                                           arDeviceType: ARDetectionMode.ARDeviceType) : StateListDrawable {
        // A StateListDrawable uses the first state set that matches, so the selected entry must
        // come first. The empty set matches every state and would hide the selected image if it
        // came first.
        val states = StateListDrawable()
        val selected = ContextCompat.getDrawable(requireContext(),
            arDetectionMode.getSelectedImageResId(arDeviceType))
        val default = ContextCompat.getDrawable(requireContext(),
            arDetectionMode.getNormalImageResId(arDeviceType))
        states.addState(intArrayOf(android.R.attr.state_selected), selected)
        states.addState(intArrayOf(), default)
        return states
    }

    private fun onUpdate() {
        // Tracking is refreshed on every frame, even when the content view is gone, so isTracking
        // stays current.
        val trackingChanged = updateTracking()
        mContentView?.let {
            if (trackingChanged) {
                it.invalidate()
            }
            // While tracking is lost, hit tests are skipped and isHitting keeps its last value
            // until tracking returns.
            if (isTracking) {
                val hitTestChanged = updateHitTest()
                if (hitTestChanged) {
                    // Called only when the hit state flips, not on every frame. For example, three
                    // frames that hit, hit and then miss give one call with false, on the third
                    // frame.
                    presenter?.arDidUpdateFrame(isHitting)
                    it.invalidate()
                }
            }
        }
    }

    /**
     * Returns true only on a transition. A null frame or camera reads as not tracking, so a frame
     * that is still missing after tracking has been lost returns false.
     */
    private fun updateTracking(): Boolean {
        val frame = mArFragment.arSceneView.arFrame
        val wasTracking = isTracking
        isTracking = frame?.camera?.trackingState == TrackingState.TRACKING
        return isTracking != wasTracking
    }

    /**
     * Returns whether the plane hit state changed since the last call. A null centre leaves
     * isHitting alone and returns false; a null frame counts as a miss.
     */
    private fun updateHitTest(): Boolean {
        val frame = mArFragment.arSceneView.arFrame
        val point = getScreenCenter()
        if (point != null) {
            val wasHitting = isHitting
            // Reset before the loop so that a frame with no qualifying hit ends as a miss rather
            // than keeping the previous result.
            isHitting = false
            if (frame != null) {
                for (hit in frame.hitTest(point.x.toFloat(), point.y.toFloat())) {
                    val trackable = hit.trackable
                    if (trackable is Plane && trackable.isPoseInPolygon(hit.hitPose)) {
                        isHitting = true
                        // Only whether any hit qualifies matters, so the search stops at the first
                        // plane hit inside its polygon.
                        break
                    }
                }
            }
            return wasHitting != isHitting
        }
        return false
    }

    /**
     * Integer halves of the content view's size; for example, a 1080 by 2201 view gives (540,
     * 1100). Returns null until setupView has stored the view.
     */
    private fun getScreenCenter() : Point? {
        val view = mContentView
        if (view != null) {
            return Point(view.width / 2, view.height / 2)
        }
        return null
    }

    /**
     * Attaches a new AnchorNode holding the given anchor to the scene, then hangs the
     * factory-built device tree under it and selects it so the transformable controls act on it.
     */
    private fun addDeviceNodeIntoArFragment(arDeviceData : ARDeviceData,
                                            installationMethod : ARInstallationMethod,
                                            anchor : Anchor,
                                            isScanDetectionEnabled : Boolean,
                                            isUpDetectionRangeEnabled : Boolean,
                                            isDownDetectionRangeEnabled : Boolean,
                                            isLeftDetectionRangeEnabled : Boolean,
                                            isRightDetectionRangeEnabled : Boolean) {
        val anchorNode = AnchorNode(anchor)
        anchorNode.parent = mArFragment.arSceneView.scene
        // The factory receives every flag inverted. The Set button's (true, false, false, false,
        // false) arrives as (false, true, true, true, true).
        val node = ARNodeFactory.createNode(requireContext(), mArFragment, arDeviceData, installationMethod,
            !isScanDetectionEnabled, !isUpDetectionRangeEnabled, !isDownDetectionRangeEnabled,
            !isLeftDetectionRangeEnabled, !isRightDetectionRangeEnabled)
        node.parent = anchorNode
        node.select()
    }

    override fun updateHintTextView(text: String) {
        // Posted to the UI thread so the presenter may call it from any thread; if the fragment is
        // detached and activity is null, the text is not changed.
        activity?.runOnUiThread{
            mHintTextView.text = text
        }
    }

    override fun updateHintTextView(isHidden: Boolean) {
        // This and the visibility setters below write views directly, so they must be called on
        // the main thread after setupView.
        mHintTextView.visibility = if (isHidden) View.GONE else View.VISIBLE
    }

    override fun updateCloseHintButton(isHidden : Boolean) {
        mCloseHintButton.visibility = if (isHidden) View.GONE else View.VISIBLE
    }

    override fun updateCenterPointImageView(isHidden: Boolean) {
        mCenterPointImageView.visibility = if (isHidden) View.GONE else View.VISIBLE
    }

    override fun updateSetButton(isHidden: Boolean) {
        mSetButton.visibility = if (isHidden) View.GONE else View.VISIBLE
    }

    override fun updateClearButton(isHidden: Boolean) {
        mClearButton.visibility = if (isHidden) View.GONE else View.VISIBLE
    }

    override fun updateDoneButton(isHidden: Boolean) {
        mDoneMenuItem?.isVisible = !isHidden
    }

    override fun updateInstallationHeightLayout(isHidden: Boolean) {
        mInstallationHeightLayout.visibility = if (isHidden) View.GONE else View.VISIBLE
    }

    override fun updateInstallationHeightSeekbar(value: Int) {
        mInstallationHeightSeekBar.progress = value
    }

    override fun updateCamDashboardLayout(isHidden: Boolean) {
        mCamDashboardLayout.visibility = if (isHidden) View.GONE else View.VISIBLE
    }

    /**
     * Selection also swaps the image. While selected, the button shows a looping animation built
     * from the scan frames at 125 ms each, so eight frames would make a one-second cycle.
     * Deselecting restores the static normal image.
     */
    override fun updateCamScanButton(isSelected: Boolean) {
        mCamScanButton.isSelected = isSelected
        if (isSelected) {
            val animationDrawable = AnimationDrawable()
            for (imageResource in ARDetectionMode.Scan.getAnimationImagesResIds(ARDetectionMode.ARDeviceType.Cam)) {
                // Each frame is loaded from the fragment's resources at call time, so a new
                // AnimationDrawable is built on every selection.
                val drawable = resources.getDrawable(imageResource)
                animationDrawable.addFrame(drawable, 125)
            }
            animationDrawable.isOneShot = false
            mCamScanButton.setImageDrawable(animationDrawable)
            animationDrawable.start()
        } else if (!isSelected) {
            mCamScanButton.setImageResource(ARDetectionMode.Scan.getNormalImageResId(ARDetectionMode.ARDeviceType.Cam))
        }
    }

    override fun updateCamUpDetectionRangeButton(isSelected: Boolean) {
        mCamUpDetectionRangeButton.isSelected = isSelected
    }

    override fun updateCamDownDetectionRangeButton(isSelected: Boolean) {
        mCamDownDetectionRangeButton.isSelected = isSelected
    }

    override fun updateCamLeftDetectionRangeButton(isSelected: Boolean) {
        mCamLeftDetectionRangeButton.isSelected = isSelected
    }

    override fun updateCamRightDetectionRangeButton(isSelected: Boolean) {
        mCamRightDetectionRangeButton.isSelected = isSelected
    }

    override fun updateIRDashboardView(isHidden: Boolean) {
        mIrDashboardLayout.visibility = if (isHidden) View.GONE else View.VISIBLE
    }

    /**
     * Same as the cam scan button, but with the IR frame set.
     */
    override fun updateIRScanButton(isSelected: Boolean) {
        mIrScanButton.isSelected = isSelected
        if (isSelected) {
            val animationDrawable = AnimationDrawable()
            for (imageResource in ARDetectionMode.Scan.getAnimationImagesResIds(ARDetectionMode.ARDeviceType.IR)) {
                val drawable = resources.getDrawable(imageResource)
                animationDrawable.addFrame(drawable, 125)
            }
            animationDrawable.isOneShot = false
            mIrScanButton.setImageDrawable(animationDrawable)
            animationDrawable.start()
        } else if (!isSelected) {
            mIrScanButton.setImageResource(ARDetectionMode.Scan.getNormalImageResId(ARDetectionMode.ARDeviceType.IR))
        }
    }

    override fun updateIRUpDetectionRangeButton(isSelected: Boolean) {
        mIrUpDetectionRangeButton.isSelected = isSelected
    }

    override fun updateIRDownDetectionRangeButton(isSelected: Boolean) {
        mIrDownDetectionRangeButton.isSelected = isSelected
    }

    override fun updateIRLeftDetectionRangeButton(isSelected: Boolean) {
        mIrLeftDetectionRangeButton.isSelected = isSelected
    }

    override fun updateIRRightDetectionRangeButton(isSelected: Boolean) {
        mIrRightDetectionRangeButton.isSelected = isSelected
    }

    /**
     * Finds device trees by name. The path runs from scene children that are AnchorNodes to their
     * child named rootName, then to that child's named range nodes. Each non-null flag sets the
     * matching cam node's isEnabled; a null flag leaves that node as it is. For example, (null,
     * true, null, null, null) changes only the up range. IR nodes are never touched here.
     */
    override fun updateCamDetectionRangeNodes(isScanDetectionRangeEnabled: Boolean?,
                                              isUpDetectionRangeEnabled: Boolean?,
                                              isDownDetectionRangeEnabled: Boolean?,
                                              isLeftDetectionRangeEnabled: Boolean?,
                                              isRightDetectionRangeEnabled: Boolean?) {
        val scene = mArFragment.arSceneView.scene
        for (node in scene.children) {
            // Camera, Sun and any other non-anchor children are skipped; only anchored device
            // trees are inspected.
            if (node !is AnchorNode) continue
            for (childNode in node.children) {
                // Only the child named with ARDeviceNodeType.rootName holds the range nodes, so
                // other children of the anchor are ignored.
                if (childNode.name != ARDeviceNodeType.rootName) continue
                for (arDeviceNode in childNode.children) {
                    if (arDeviceNode.name == ARDeviceNodeType.CamScanDetectionRange.nodeName) {
                        isScanDetectionRangeEnabled?.let { arDeviceNode.isEnabled = it }
                    } else if (arDeviceNode.name == ARDeviceNodeType.CamUpDetectionRange.nodeName) {
                        isUpDetectionRangeEnabled?.let { arDeviceNode.isEnabled = it }
                    } else if (arDeviceNode.name == ARDeviceNodeType.CamDownDetectionRange.nodeName) {
                        isDownDetectionRangeEnabled?.let { arDeviceNode.isEnabled = it }
                    } else if (arDeviceNode.name == ARDeviceNodeType.CamLeftDetectionRange.nodeName) {
                        isLeftDetectionRangeEnabled?.let { arDeviceNode.isEnabled = it }
                    } else if (arDeviceNode.name == ARDeviceNodeType.CamRightDetectionRange.nodeName) {
                        isRightDetectionRangeEnabled?.let { arDeviceNode.isEnabled = it }
                    }
                }
            }
        }
    }

    /**
     * Mirrors updateCamDetectionRangeNodes but matches only the IR node names, so cam range nodes
     * keep their state.
     */
    override fun updateIRDetectionRangeNodes(isScanDetectionRangeEnabled: Boolean?,
                                             isUpDetectionRangeEnabled: Boolean?,
                                             isDownDetectionRangeEnabled: Boolean?,
                                             isLeftDetectionRangeEnabled: Boolean?,
                                             isRightDetectionRangeEnabled: Boolean?) {
        val scene = mArFragment.arSceneView.scene
        for (node in scene.children) {
            if (node !is AnchorNode) continue
            for (childNode in node.children) {
                if (childNode.name != ARDeviceNodeType.rootName) continue
                for (arDeviceNode in childNode.children) {
                    if (arDeviceNode.name == ARDeviceNodeType.IrScanDetectionRange.nodeName) {
                        isScanDetectionRangeEnabled?.let { arDeviceNode.isEnabled = it }
                    } else if (arDeviceNode.name == ARDeviceNodeType.IrUpDetectionRange.nodeName) {
                        isUpDetectionRangeEnabled?.let { arDeviceNode.isEnabled = it }
                    } else if (arDeviceNode.name == ARDeviceNodeType.IrDownDetectionRange.nodeName) {
                        isDownDetectionRangeEnabled?.let { arDeviceNode.isEnabled = it }
                    } else if (arDeviceNode.name == ARDeviceNodeType.IrLeftDetectionRange.nodeName) {
                        isLeftDetectionRangeEnabled?.let { arDeviceNode.isEnabled = it }
                    } else if (arDeviceNode.name == ARDeviceNodeType.IrRightDetectionRange.nodeName) {
                        isRightDetectionRangeEnabled?.let { arDeviceNode.isEnabled = it }
                    }
                }
            }
        }
    }

    /**
     * Removes every placed device. Each anchor is detached so ARCore stops tracking it, and every
     * scene child except the Camera and the Sun is unparented.
     */
    override fun clearDeviceNodes() {
        val scene = mArFragment.arSceneView.scene
        // Iterates over a snapshot because setting parent to null removes the node from
        // scene.children during the loop.
        for (node in scene.children.toList()) {
            if (node is AnchorNode) {
                node.anchor?.detach()
            }
            // The Camera and Sun stay because the scene needs them to keep rendering; every other
            // child, anchored or not, is removed.
            if (node !is Camera && node !is Sun) {
                node.parent = null
            }
        }
    }

    /**
     * Rebuilds the placed device's geometry for a new height, as ARNodeFactory.createNode built it:
     * the base cylinder and the height line take the raw height, the device sits 0.05 below it, and
     * each range (scan triangle and the four pyramid faces) is recomputed from the height plus its
     * own offset (IR when the data is ARIRViewingAngle, cam when it is ARCamViewingAngle; a device
     * can be both), so height 2.0 with offset 0.1 yields 2.1. Each node keeps its name and enabled
     * state; only its renderable (and the line's and device's placement) changes.
     */
    override fun updateInstallationHeightOfDeviceNode(installationHeight: Float,
                                                      arInstallationMethod: ARInstallationMethod,
                                                      arDeviceData : ARDeviceData) {
        val context = requireContext()
        // Mutable holders shared by reference with every material consumer below. They are filled
        // synchronously before any material is requested, so each consumer sees the final
        // geometry.
        val irScanTriangleCoordinate3D = Ref.ObjectRef<Any?>()
        val irDetectionRangePyramidCoordinate3D = Ref.ObjectRef<Any?>()
        val camScanTriangleCoordinate3D = Ref.ObjectRef<Any?>()
        val camDetectionRangePyramidCoordinate3D = Ref.ObjectRef<Any?>()

        // A device can match both branches. If it matches neither, all four holders stay null and
        // only the base cylinder, height line and device position are updated.
        if (arDeviceData is ARIRViewingAngle) {
            val irInstallationHeight = installationHeight + arDeviceData.irInstallationHeightOffset
            irScanTriangleCoordinate3D.element = Coordinate3DCalculator.calculateTriangleCoordinate3D(
                irInstallationHeight, arDeviceData.irMinVerticalAngle, arDeviceData.irMaxVerticalAngle, arDeviceData.irMaxVisualRange)
            irDetectionRangePyramidCoordinate3D.element = Coordinate3DCalculator.calculatePyramidCoordinate3D(
                irInstallationHeight, arDeviceData.irMinVerticalAngle, arDeviceData.irMaxVerticalAngle, arDeviceData.irHorizontalAngle, arDeviceData.irMaxVisualRange)
        }

        if (arDeviceData is ARCamViewingAngle) {
            val camInstallationHeight = installationHeight + arDeviceData.camInstallationHeightOffset
            camScanTriangleCoordinate3D.element = Coordinate3DCalculator.calculateTriangleCoordinate3D(
                camInstallationHeight, arDeviceData.camMinVerticalAngle, arDeviceData.camMaxVerticalAngle, arDeviceData.camMaxVisualRange)
            camDetectionRangePyramidCoordinate3D.element = Coordinate3DCalculator.calculatePyramidCoordinate3D(
                camInstallationHeight, arDeviceData.camMinVerticalAngle, arDeviceData.camMaxVerticalAngle, arDeviceData.camHorizontalAngle, arDeviceData.camMaxVisualRange)
        }

        // The triangle holder decides whether that sensor's range nodes are rebuilt. Range nodes
        // for a sensor the device lacks are skipped rather than given null geometry.
        val irRanges = irScanTriangleCoordinate3D.element != null
        val camRanges = camScanTriangleCoordinate3D.element != null
        val scene = mArFragment.arSceneView.scene
        // Uses the same anchor, root-name and range-node path as the range toggles, so only nodes
        // built under rootName are resized.
        for (node in scene.children) {
            if (node !is AnchorNode) continue
            for (childNode in node.children) {
                if (childNode.name != ARDeviceNodeType.rootName) continue
                for (arDeviceNode in childNode.children) {
                    when (arDeviceNode.name) {
                        // Material creation is asynchronous, so each renderable is swapped in
                        // whenever its future completes rather than before this method returns.
                        ARDeviceNodeType.BaseCylinder.nodeName ->
                            MaterialFactory.makeTransparentWithColor(context, ARDeviceNodeType.BaseCylinder.color)
                                .thenAccept(BaseCylinderMaterialConsumer<Material>(arDeviceNode, this, installationHeight,
                                    irScanTriangleCoordinate3D, irDetectionRangePyramidCoordinate3D,
                                    camScanTriangleCoordinate3D, camDetectionRangePyramidCoordinate3D))
                        ARDeviceNodeType.InstallationHeightLine.nodeName -> {
                            // The line runs from the origin up to the installation height.
                            val vector1 = Vector3(0f, 0f, 0f)
                            val vector2 = Vector3(0f, installationHeight, 0f)
                            // Points from the top down to the origin. For a height of 2.0, the
                            // difference is (0, -2, 0), which normalizes to (0, -1, 0).
                            val difference = Vector3.subtract(vector1, vector2)
                            val rotationFromAToB = Quaternion.lookRotation(difference.normalized(), Vector3.up())
                            MaterialFactory.makeOpaqueWithColor(context, ARDeviceNodeType.InstallationHeightLine.color)
                                .thenAccept(InstallationLineConsumer(difference, arDeviceNode, vector1, vector2, rotationFromAToB))
                        }
                        // Set directly with no material needed. For a height of 2.0, the device
                        // ends up at y = 1.95.
                        ARDeviceNodeType.Device.nodeName ->
                            arDeviceNode.localPosition = Vector3(0f, installationHeight - 0.05f, 0f)
                        ARDeviceNodeType.IrScanDetectionRange.nodeName -> if (irRanges)
                            MaterialFactory.makeTransparentWithColor(context, ARDeviceNodeType.IrScanDetectionRange.color)
                                .thenAccept(IrScanTriangleConsumer<Material>(arDeviceNode, this, installationHeight,
                                    irScanTriangleCoordinate3D, irDetectionRangePyramidCoordinate3D,
                                    camScanTriangleCoordinate3D, camDetectionRangePyramidCoordinate3D))
                        // The IR faces pair with consumers in fixed order: up with 12, left with
                        // 23, down with 34 and right with 41. The pairing must stay the same as in
                        // the node factory, or faces take the wrong geometry.
                        ARDeviceNodeType.IrUpDetectionRange.nodeName -> if (irRanges)
                            MaterialFactory.makeTransparentWithColor(context, ARDeviceNodeType.IrUpDetectionRange.color)
                                .thenAccept(IrDetectionRangeApex12Consumer<Material>(arDeviceNode, this, installationHeight,
                                    irScanTriangleCoordinate3D, irDetectionRangePyramidCoordinate3D,
                                    camScanTriangleCoordinate3D, camDetectionRangePyramidCoordinate3D))
                        ARDeviceNodeType.IrLeftDetectionRange.nodeName -> if (irRanges)
                            MaterialFactory.makeTransparentWithColor(context, ARDeviceNodeType.IrLeftDetectionRange.color)
                                .thenAccept(IrDetectionRangeApex23Consumer<Material>(arDeviceNode, this, installationHeight,
                                    irScanTriangleCoordinate3D, irDetectionRangePyramidCoordinate3D,
                                    camScanTriangleCoordinate3D, camDetectionRangePyramidCoordinate3D))
                        ARDeviceNodeType.IrDownDetectionRange.nodeName -> if (irRanges)
                            MaterialFactory.makeTransparentWithColor(context, ARDeviceNodeType.IrDownDetectionRange.color)
                                .thenAccept(IrDetectionRangeApex34Consumer<Material>(arDeviceNode, this, installationHeight,
                                    irScanTriangleCoordinate3D, irDetectionRangePyramidCoordinate3D,
                                    camScanTriangleCoordinate3D, camDetectionRangePyramidCoordinate3D))
                        ARDeviceNodeType.IrRightDetectionRange.nodeName -> if (irRanges)
                            MaterialFactory.makeTransparentWithColor(context, ARDeviceNodeType.IrRightDetectionRange.color)
                                .thenAccept(IrDetectionRangeApex41Consumer<Material>(arDeviceNode, this, installationHeight,
                                    irScanTriangleCoordinate3D, irDetectionRangePyramidCoordinate3D,
                                    camScanTriangleCoordinate3D, camDetectionRangePyramidCoordinate3D))
                        ARDeviceNodeType.CamScanDetectionRange.nodeName -> if (camRanges)
                            MaterialFactory.makeTransparentWithColor(context, ARDeviceNodeType.CamScanDetectionRange.color)
                                .thenAccept(CamScanTriangleConsumer(arDeviceNode, this, installationHeight,
                                    irScanTriangleCoordinate3D, irDetectionRangePyramidCoordinate3D,
                                    camScanTriangleCoordinate3D, camDetectionRangePyramidCoordinate3D))
                        // The cam faces pair the same way: up with side one, left with side two,
                        // down with 34 and right with 41.
                        ARDeviceNodeType.CamUpDetectionRange.nodeName -> if (camRanges)
                            MaterialFactory.makeTransparentWithColor(context, ARDeviceNodeType.CamUpDetectionRange.color)
                                .thenAccept(PyramidSideOneConsumer(arDeviceNode, this, installationHeight,
                                    irScanTriangleCoordinate3D, irDetectionRangePyramidCoordinate3D,
                                    camScanTriangleCoordinate3D, camDetectionRangePyramidCoordinate3D))
                        ARDeviceNodeType.CamLeftDetectionRange.nodeName -> if (camRanges)
                            MaterialFactory.makeTransparentWithColor(context, ARDeviceNodeType.CamLeftDetectionRange.color)
                                .thenAccept(PyramidSideTwoConsumer(arDeviceNode, this, installationHeight,
                                    irScanTriangleCoordinate3D, irDetectionRangePyramidCoordinate3D,
                                    camScanTriangleCoordinate3D, camDetectionRangePyramidCoordinate3D))
                        ARDeviceNodeType.CamDownDetectionRange.nodeName -> if (camRanges)
                            MaterialFactory.makeTransparentWithColor(context, ARDeviceNodeType.CamDownDetectionRange.color)
                                .thenAccept(CamDetectionRangeApex34Consumer<Material>(arDeviceNode, this, installationHeight,
                                    irScanTriangleCoordinate3D, irDetectionRangePyramidCoordinate3D,
                                    camScanTriangleCoordinate3D, camDetectionRangePyramidCoordinate3D))
                        ARDeviceNodeType.CamRightDetectionRange.nodeName -> if (camRanges)
                            MaterialFactory.makeTransparentWithColor(context, ARDeviceNodeType.CamRightDetectionRange.color)
                                .thenAccept(CamDetectionRangeApex41Consumer<Material>(arDeviceNode, this, installationHeight,
                                    irScanTriangleCoordinate3D, irDetectionRangePyramidCoordinate3D,
                                    camScanTriangleCoordinate3D, camDetectionRangePyramidCoordinate3D))
                    }
                }
            }
        }
    }

}
