/*
 * Drives the AR device-installation screen, sitting between a view, an interactor and a router
 * that are all nullable and dropped in onDestory. arState tracks the flow: the first AR frame
 * moves it from DetectingPlane to DetectedPlane, the set button moves it to Preview, and the clear
 * button returns it to DetectedPlane. The runtime type of selectedARDeviceData decides whether the
 * IR or the camera dashboard and buttons are driven. Scan and direction-range buttons toggle from
 * their current selection. Scan excludes the four directions, while directions can be combined.
 */
package com.garlenex.fourSecure.drawerMenu.arAssistant.arDeviceInstallation

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.ar.ARCamViewingAngle
import com.garlenex.fourSecure.models.ar.ARDeviceData
import com.garlenex.fourSecure.models.ar.ARIRViewingAngle
import com.garlenex.fourSecure.models.ar.ARInstallationMethod
import com.garlenex.fourSecure.models.ar.installationMinHeight
import kotlin.math.roundToInt

class ARDeviceInstallationPresenter(
        override var view: ARDeviceInstallationContract.View?,
        override var interactor: ARDeviceInstallationContract.Interactor?,
        override var router: ARDeviceInstallationContract.Router?,
        override val selectedARDeviceData: ARDeviceData,
        override val selectedARInstallationMethod: ARInstallationMethod)
    : ARDeviceInstallationContract.Presenter, ARDeviceInstallationContract.InteractorOutput {

    enum class ARState {
        DetectingPlane,
        DetectedPlane,
        Preview }

    /**
     * Starts in DetectingPlane. arDidUpdateFrame leaves that state on the first frame, and nothing
     * in this class returns to it. Only didClickSetButton sets Preview, and didClickClearButton
     * leaves it.
     */
    var arState: ARState = ARState.DetectingPlane

    /**
     * This is what registers the presenter as the interactor's output, so interactor callbacks
     * reach it only after this runs.
     */
    override fun onCreate() {
        interactor?.output = this
    }

    override fun onDestory() {
        view = null
        router = null
        // The output must be detached before the interactor is dropped. In the reverse order the
        // interactor reference would already be null, and the interactor would keep pointing back
        // at this presenter.
        interactor?.output = null
        interactor = null
    }

    /**
     * The two checks are independent. Data of both types would update both dashboards, and data of
     * neither type updates none. True hides the dashboard.
     */
    private fun updateDashboardViews(isHidden: Boolean) {
        if (selectedARDeviceData is ARIRViewingAngle) {
            view?.updateIRDashboardView(isHidden)
        }

        if (selectedARDeviceData is ARCamViewingAngle) {
            view?.updateCamDashboardLayout(isHidden)
        }
    }

    /**
     * Each flag is the selected state of one button. The flags go to the IR set or the camera set,
     * depending on the data's type.
     */
    private fun updateDashboardButtons(isScanDetectionEnabled: Boolean,
                                       isUpDetectionRangeEnabled: Boolean,
                                       isDownDetectionRangeEnabled: Boolean,
                                       isLeftDetectionRangeEnabled: Boolean,
                                       isRightDetectionRangeEnabled: Boolean) {
        if (selectedARDeviceData is ARIRViewingAngle) {
            view?.updateIRScanButton(isScanDetectionEnabled)
            view?.updateIRUpDetectionRangeButton(isUpDetectionRangeEnabled)
            view?.updateIRDownDetectionRangeButton(isDownDetectionRangeEnabled)
            view?.updateIRLeftDetectionRangeButton(isLeftDetectionRangeEnabled)
            view?.updateIRRightDetectionRangeButton(isRightDetectionRangeEnabled)
        }

        if (selectedARDeviceData is ARCamViewingAngle) {
            view?.updateCamScanButton(isScanDetectionEnabled)
            view?.updateCamUpDetectionRangeButton(isUpDetectionRangeEnabled)
            view?.updateCamDownDetectionRangeButton(isDownDetectionRangeEnabled)
            view?.updateCamLeftDetectionRangeButton(isLeftDetectionRangeEnabled)
            view?.updateCamRightDetectionRangeButton(isRightDetectionRangeEnabled)
        }
    }

    /**
     * Unlike updateDashboardButtons, this deselects both the IR set and the camera set, whatever
     * the data's type.
     */
    private fun resetDashboardControlButtons() {
        view?.updateIRScanButton(false)
        view?.updateIRUpDetectionRangeButton(false)
        view?.updateIRDownDetectionRangeButton(false)
        view?.updateIRLeftDetectionRangeButton(false)
        view?.updateIRRightDetectionRangeButton(false)

        view?.updateCamScanButton(false)
        view?.updateCamUpDetectionRangeButton(false)
        view?.updateCamDownDetectionRangeButton(false)
        view?.updateCamLeftDetectionRangeButton(false)
        view?.updateCamRightDetectionRangeButton(false)
    }

    //MARK: ARDeviceInstallationContract.Presenter
    override fun didClickDoneButton() {
        // The router finishes the host activity only when the view is a Fragment that is attached
        // to one.
        router?.finish()
    }

    /**
     * True hides the hint and its close button, the same sense as isHidden in
     * updateDashboardViews.
     */
    override fun didClickCloseHintButton() {
        view?.updateHintTextView(true)
        view?.updateCloseHintButton(true)
    }

    override fun didClickSetButton() {
        // Switches to Preview: the set button is hidden, the height controls and dashboard are
        // shown, the centre marker is hidden and the done button is shown.
        view?.updateSetButton(true)
        view?.updateInstallationHeightLayout(false)
        // The seekbar counts hundredths of the offset, e.g. 0.35 becomes 35, rounded to the nearest
        // step (0.29 is 28.999998 hundredths in floats).
        view?.updateInstallationHeightSeekbar((selectedARDeviceData.installationHeightMinOffset * 100).roundToInt())
        updateDashboardViews(false)

        arState = ARState.Preview
        // The hint text is replaced before the hint is unhidden.
        view?.updateHintTextView(MyApplication.instance.getString(R.string.v2_mg_move_camera))
        view?.updateHintTextView(false)
        view?.updateCloseHintButton(false)
        view?.updateCenterPointImageView(true)
        view?.updateDoneButton(false)
        // Only the scan button starts selected. This call changes button state only, and no
        // detection range nodes are drawn here.
        updateDashboardButtons(true, false, false, false, false)
    }

    override fun didClickClearButton() {
        // Undoes Preview. Returning to DetectedPlane lets arDidUpdateFrame drive the hint and
        // centre marker again, and every dashboard button and placed device node is cleared.
        arState = ARState.DetectedPlane
        view?.updateHintTextView(MyApplication.instance.getString(R.string.v2_mg_set_anchor))
        view?.updateHintTextView(false)
        view?.updateCloseHintButton(false)
        view?.updateCenterPointImageView(false)
        view?.updateSetButton(false)
        view?.updateInstallationHeightLayout(true)
        view?.updateClearButton(true)
        updateDashboardViews(true)
        resetDashboardControlButtons()
        view?.clearDeviceNodes()
    }

    override fun installationHeightChanged(progress: Int, fromUser: Boolean) {
        // Seekbar changes made in code, such as the initial position set by didClickSetButton, are
        // ignored, so the node moves only on user drags.
        if (fromUser) {
            val currentInstallationHeight = (progress / 100.0f).toFloat()
            // Example: progress 35 gives 0.35, which is added to installationMinHeight; with a
            // minimum of 1.2 the node is placed at 1.55.
            val installationHeight = selectedARDeviceData.installationMinHeight + currentInstallationHeight
            view?.updateInstallationHeightOfDeviceNode(installationHeight, selectedARInstallationMethod, selectedARDeviceData)
        }
    }

    /**
     * isSelected is the button's state before the click, so the new state is its negation. Turning
     * scan on deselects every direction button and passes false for all four directions. Turning
     * it off passes null for them, so only the scan value is given explicitly.
     */
    override fun didClickCamScanButton(isSelected: Boolean) {
        val isDetectionRangeNodesEnabled : Boolean = !isSelected
        view?.updateCamScanButton(isDetectionRangeNodesEnabled)
        if (isDetectionRangeNodesEnabled) {
            view?.updateCamUpDetectionRangeButton(false)
            view?.updateCamDownDetectionRangeButton(false)
            view?.updateCamLeftDetectionRangeButton(false)
            view?.updateCamRightDetectionRangeButton(false)
            view?.updateCamDetectionRangeNodes(true,
                    false,
                    false,
                    false,
                    false)
        } else {
            view?.updateCamDetectionRangeNodes(false,
                    null,
                    null,
                    null,
                    null)
        }
    }

    /**
     * Turning a direction on deselects scan and passes false for the scan nodes. The other
     * directions get null, so several directions can be on together. Turning it off sets only its
     * own slot.
     */
    override fun didClickCamUpDetectionRangeButton(isSelected: Boolean) {
        val isDetectionRangeNodesEnabled : Boolean = !isSelected
        view?.updateCamUpDetectionRangeButton(isDetectionRangeNodesEnabled)
        if (isDetectionRangeNodesEnabled) {
            view?.updateCamScanButton(false)
            view?.updateCamDetectionRangeNodes(false,
                    true,
                    null,
                    null,
                    null)
        } else {
            view?.updateCamDetectionRangeNodes(null,
                    false,
                    null,
                    null,
                    null)
        }
    }

    /**
     * Same pattern as the up handler, for the third slot of updateCamDetectionRangeNodes.
     */
    override fun didClickCamDownDetectionRangeButton(isSelected: Boolean) {
        val isDetectionRangeNodesEnabled : Boolean = !isSelected
        view?.updateCamDownDetectionRangeButton(isDetectionRangeNodesEnabled)
        if (isDetectionRangeNodesEnabled) {
            view?.updateCamScanButton(false)
            view?.updateCamDetectionRangeNodes(false,
                    null,
                    true,
                    null,
                    null)
        } else {
            view?.updateCamDetectionRangeNodes(null,
                    null,
                    false,
                    null,
                    null
            )
        }
    }

    /**
     * Same pattern as the up handler, for the fourth slot.
     */
    override fun didClickCamLeftDetectionRangeButton(isSelected: Boolean) {
        val isDetectionRangeNodesEnabled : Boolean = !isSelected
        view?.updateCamLeftDetectionRangeButton(isDetectionRangeNodesEnabled)
        if (isDetectionRangeNodesEnabled) {
            view?.updateCamScanButton(false)
            view?.updateCamDetectionRangeNodes(false,
                    null,
                    null,
                    true,
                    null
                    )
        } else {
            view?.updateCamDetectionRangeNodes(null,
                    null,
                    null,
                    false,
                    null
                    )
        }
    }

    /**
     * Same pattern as the up handler, for the fifth slot.
     */
    override fun didClickCamRightDetectionRangeButton(isSelected: Boolean) {
        val isDetectionRangeNodesEnabled : Boolean = !isSelected
        view?.updateCamRightDetectionRangeButton(isDetectionRangeNodesEnabled)
        if (isDetectionRangeNodesEnabled) {
            view?.updateCamScanButton(false)
            view?.updateCamDetectionRangeNodes(false,
                    null,
                    null,
                    null,
                    true)
        } else {
            view?.updateCamDetectionRangeNodes(null,
                    null,
                    null,
                    null,
                    false)
        }
    }

    /**
     * Mirrors didClickCamScanButton, using the IR buttons and updateIRDetectionRangeNodes.
     */
    override fun didClickIRScanButton(isSelected: Boolean) {
        val isDetectionRangeNodesEnabled : Boolean = !isSelected
        view?.updateIRScanButton(isDetectionRangeNodesEnabled)
        if (isDetectionRangeNodesEnabled) {
            view?.updateIRUpDetectionRangeButton(false)
            view?.updateIRDownDetectionRangeButton(false)
            view?.updateIRLeftDetectionRangeButton(false)
            view?.updateIRRightDetectionRangeButton(false)
            view?.updateIRDetectionRangeNodes(true,
                    false,
                    false,
                    false,
                    false)
        } else {
            view?.updateIRDetectionRangeNodes(false,
                    null,
                    null,
                    null,
                    null)
        }
    }

    /**
     * Mirrors the camera up handler: scan is switched off and the other directions are left as
     * null.
     */
    override fun didClickIRUpDetectionRangeButton(isSelected: Boolean) {
        val isDetectionRangeNodesEnabled : Boolean = !isSelected
        view?.updateIRUpDetectionRangeButton(isDetectionRangeNodesEnabled)
        if (isDetectionRangeNodesEnabled) {
            view?.updateIRScanButton(false)
            view?.updateIRDetectionRangeNodes(false,
                    true,
                    null,
                    null,
                    null)
        } else {
            view?.updateIRDetectionRangeNodes(null,
                    false,
                    null,
                    null,
                    null
            )
        }
    }

    /**
     * Same pattern as the IR up handler, for the third slot of updateIRDetectionRangeNodes.
     */
    override fun didClickIRDownDetectionRangeButton(isSelected: Boolean) {
        val isDetectionRangeNodesEnabled : Boolean = !isSelected
        view?.updateIRDownDetectionRangeButton(isDetectionRangeNodesEnabled)
        if (isDetectionRangeNodesEnabled) {
            view?.updateIRScanButton(false)
            view?.updateIRDetectionRangeNodes(false,
                    null,
                    true,
                    null,
                    null)
        } else {
            view?.updateIRDetectionRangeNodes(null,
                    null,
                    false,
                    null,
                    null
            )
        }
    }

    /**
     * Same pattern as the IR up handler, for the fourth slot.
     */
    override fun didClickIRLeftDetectionRangeButton(isSelected: Boolean) {
        val isDetectionRangeNodesEnabled : Boolean = !isSelected
        view?.updateIRLeftDetectionRangeButton(isDetectionRangeNodesEnabled)
        if (isDetectionRangeNodesEnabled) {
            view?.updateIRScanButton(false)
            view?.updateIRDetectionRangeNodes(false,
                    null,
                    null,
                    true,
                    null
            )
        } else {
            view?.updateIRDetectionRangeNodes(null,
                    null,
                    null,
                    false,
                    null
            )
        }
    }

    /**
     * Same pattern as the IR up handler, for the fifth slot.
     */
    override fun didClickIRRightDetectionRangeButton(isSelected: Boolean) {
        val isDetectionRangeNodesEnabled : Boolean = !isSelected
        view?.updateIRRightDetectionRangeButton(isDetectionRangeNodesEnabled)
        if (isDetectionRangeNodesEnabled) {
            view?.updateIRScanButton(false)
            view?.updateIRDetectionRangeNodes(false,
                    null,
                    null,
                    null,
                    true)
        } else {
            view?.updateIRDetectionRangeNodes(null,
                    null,
                    null,
                    null,
                    false)
        }
    }

    /**
     * Called for each AR frame. On the first frame in DetectingPlane, the anchor hint is set and
     * the state moves on. The second check then runs in that same frame, because it reads the
     * updated state. In Preview neither branch runs, so frames leave the controls alone.
     */
    override fun arDidUpdateFrame(isHittingAtCenterPoint: Boolean) {
        if (arState == ARState.DetectingPlane) {
            view?.updateHintTextView(MyApplication.instance.getString(R.string.v2_mg_set_anchor))
            arState = ARState.DetectedPlane
        }

        if (arState == ARState.DetectedPlane) {
            view?.updateHintTextView(false)
            view?.updateCloseHintButton(true)
            // In the isHidden sense, the centre marker is shown only while the centre hit
            // succeeds. For example, a miss passes true and hides it.
            view?.updateCenterPointImageView(!isHittingAtCenterPoint)
        }
    }
}
