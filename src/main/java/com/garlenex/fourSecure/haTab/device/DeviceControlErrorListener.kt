/*
 * Handles a failed device control request. The caller's optional error listener is told first.
 * Then the user sees either a timeout dialog or, for camera and recorder device types, a failure
 * toast. onErrorExecute overrides the VolleyErrorListener hook that receives the error together
 * with the fragment.
 */
package com.garlenex.fourSecure.haTab.device

import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device

class DeviceControlErrorListener(
    private val delegate: DeviceListAdapterDelegate,
    private val mOnErrorListener: Response.ErrorListener?,
    private val mDevice: Device,
    fragment: CommandFragment,
    progressWheel: Boolean,
    progressWheelMessage: String
) : VolleyErrorListener(fragment, progressWheel, progressWheelMessage)
{
    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment)
    {
        mOnErrorListener?.onErrorResponse(volleyError)
        var errorString: String? = null
        // A timeout is recognised by the error's string form and gets a dialog; errorString stays
        // null, so no toast follows.
        if (volleyError.toString() == "com.android.volley.TimeoutError")
        {
            DialogUtils.showCommonDialog(referencedFragment.context, referencedFragment.getString(R.string.v2_mg_action_timeout))
        }
        else if (mDevice.type != null)
        {
            // Only four types map to a message: the recorder type gets a recording-failed text and
            // the three snapshot camera types get a snapshot-failed text. Any other type leaves
            // errorString null, so nothing is shown.
            when(mDevice.type)
            {
                "device_type.ir_camcoder" -> errorString = UIHelper.getResString(R.string.v2_mg_cm_record_failed)
                "device_type.ipcam" -> errorString = UIHelper.getResString(R.string.v2_mg_cm_snapshot_failed)
                "device_type.out_view" -> errorString = UIHelper.getResString(R.string.v2_mg_cm_snapshot_failed)
                "device_type.ir_camera" -> errorString = UIHelper.getResString(R.string.v2_mg_cm_snapshot_failed)
            }
        }

        if (errorString != null)
            UIHelper.showToast(errorString)
    }
}
