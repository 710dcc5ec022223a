/*
 * Declares the AR device installation screen as view, presenter, interactor and router parts. The
 * view passes AR frame hits, button clicks and installation height changes to the presenter. The
 * presenter answers by showing or hiding controls, marking range and scan buttons selected, and
 * updating the device and detection-range nodes. Every link between the parts is a nullable var,
 * so each call across a link needs a null check.
 */
package com.garlenex.fourSecure.drawerMenu.arAssistant.arDeviceInstallation

import com.garlenex.fourSecure.models.ar.ARDeviceData
import com.garlenex.fourSecure.models.ar.ARInstallationMethod

interface ARDeviceInstallationContract {

    interface View {

        /**
         * Nullable, so the view can hold no presenter and each call through it needs ?. or a
         * check.
         */
        var presenter: ARDeviceInstallationContract.Presenter?

        fun updateHintTextView(isHidden: Boolean)

        /**
         * This overload sets the hint's text, while the one above only toggles its visibility.
         */
        fun updateHintTextView(text: String)

        fun updateCloseHintButton(isHidden: Boolean)

        fun updateCenterPointImageView(isHidden: Boolean)

        fun updateClearButton(isHidden: Boolean)

        fun updateSetButton(isHidden: Boolean)

        fun updateDoneButton(isHidden: Boolean)

        fun updateIRDashboardView(isHidden: Boolean)

        fun updateInstallationHeightLayout(isHidden: Boolean)

        fun updateInstallationHeightSeekbar(value: Int)

        /**
         * Applies the height along with an installation method and device data, the same types the
         * presenter exposes as selectedARInstallationMethod and selectedARDeviceData.
         */
        fun updateInstallationHeightOfDeviceNode(installationHeight: Float, arInstallationMethod: ARInstallationMethod, arDeviceData: ARDeviceData)

        fun clearDeviceNodes()

        /**
         * Range and scan buttons take a selected state instead of a hidden flag.
         */
        fun updateIRUpDetectionRangeButton(isSelected: Boolean)

        fun updateIRDownDetectionRangeButton(isSelected: Boolean)

        fun updateIRLeftDetectionRangeButton(isSelected: Boolean)

        fun updateIRRightDetectionRangeButton(isSelected: Boolean)

        fun updateIRScanButton(isSelected: Boolean)

        fun updateCamDashboardLayout(isHidden: Boolean)

        fun updateCamUpDetectionRangeButton(isSelected: Boolean)

        fun updateCamDownDetectionRangeButton(isSelected: Boolean)

        fun updateCamLeftDetectionRangeButton(isSelected: Boolean)

        fun updateCamRightDetectionRangeButton(isSelected: Boolean)

        fun updateCamScanButton(isSelected: Boolean)

        /**
         * Every flag is Boolean?, so a caller can pass null as well as true or false for any of
         * the five ranges.
         */
        fun updateIRDetectionRangeNodes(
            isScanDetectionRangeEnabled: Boolean?,
            isUpDetectionRangeEnabled: Boolean?,
            isDownDetectionRangeEnabled: Boolean?,
            isLeftDetectionRangeEnabled: Boolean?,
            isRightDetectionRangeEnabled: Boolean?)

        fun updateCamDetectionRangeNodes(
            isScanDetectionRangeEnabled: Boolean?,
            isUpDetectionRangeEnabled: Boolean?,
            isDownDetectionRangeEnabled: Boolean?,
            isLeftDetectionRangeEnabled: Boolean?,
            isRightDetectionRangeEnabled: Boolean?)
    }

    interface Presenter {

        var view: ARDeviceInstallationContract.View?

        var interactor: ARDeviceInstallationContract.Interactor?

        var router: ARDeviceInstallationContract.Router?

        fun onCreate()

        fun onDestory()

        /**
         * Called per AR frame with whether the centre point is hitting.
         */
        fun arDidUpdateFrame(isHittingAtCenterPoint: Boolean)

        fun didClickClearButton()

        fun didClickSetButton()

        fun didClickDoneButton()

        /**
         * Takes the progress and fromUser pair of a seekbar callback, so user drags can be told
         * apart from updates made through updateInstallationHeightSeekbar.
         */
        fun installationHeightChanged(progress: Int, fromUser: Boolean)

        fun didClickCloseHintButton()

        fun didClickIRUpDetectionRangeButton(isSelected: Boolean)

        fun didClickIRDownDetectionRangeButton(isSelected: Boolean)

        fun didClickIRLeftDetectionRangeButton(isSelected: Boolean)

        fun didClickIRRightDetectionRangeButton(isSelected: Boolean)

        fun didClickIRScanButton(isSelected: Boolean)

        fun didClickCamUpDetectionRangeButton(isSelected: Boolean)

        fun didClickCamDownDetectionRangeButton(isSelected: Boolean)

        fun didClickCamLeftDetectionRangeButton(isSelected: Boolean)

        fun didClickCamRightDetectionRangeButton(isSelected: Boolean)

        fun didClickCamScanButton(isSelected: Boolean)

        val selectedARDeviceData: ARDeviceData

        val selectedARInstallationMethod: ARInstallationMethod
    }

    interface Interactor {

        /**
         * Link back to the presenter side; InteractorOutput declares no methods.
         */
        var output: ARDeviceInstallationContract.InteractorOutput?

    }

    interface InteractorOutput {


    }

    interface Router {

        /**
         * The router keeps its own view link, separate from the presenter's.
         */
        var view: ARDeviceInstallationContract.View?

        fun finish()
    }
}
