/*
 * Handles the JSON reply to a device control request. When CommandFragment's check accepts the
 * reply, the caller's listener receives it and a success toast is shown; otherwise the optional
 * refusal callback runs and a failure toast is shown. Toasts exist only for the recorder type and
 * the three snapshot camera types, so other devices finish without a message.
 */
package com.garlenex.fourSecure.haTab.device

import com.android.volley.Response
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device
import org.json.JSONObject

class DeviceControlResponseListener(
    private val delegate: DeviceListAdapterDelegate,
    private val mOnResponseListener: Response.Listener<JSONObject>?,
    private val mDevice: Device,
    fragment: CommandFragment,
    newProgressWheel: Boolean,
    private val mOnRefused: (() -> Unit)? = null
) : VolleyResponseListener(fragment, newProgressWheel)
{
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment)
    {
        // Both the forwarded listener and the success toast depend on this check, so a refused
        // reply never reaches mOnResponseListener.
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
            mOnResponseListener?.onResponse(responseJsonObject)
            if (mDevice.type == "device_type.ir_camcoder") {
                val msg = UIHelper.getResString(R.string.v2_mg_cm_record_ok)
                UIHelper.showToast(msg)
            } else if (mDevice.type == "device_type.ipcam" || mDevice.type == "device_type.out_view" || mDevice.type == "device_type.ir_camera") {
                val msg = UIHelper.getResString(R.string.v2_mg_cm_snapshot_ok)
                UIHelper.showToast(msg)
            }
        } else {
            // mOnRefused defaults to null, so callers that don't pass one get only the toast.
            mOnRefused?.invoke()
            if (mDevice.type == "device_type.ir_camcoder") {
                val msg = UIHelper.getResString(R.string.v2_mg_cm_record_failed)
                UIHelper.showToast(msg)
            } else if (mDevice.type == "device_type.ipcam" || mDevice.type == "device_type.out_view"|| mDevice.type == "device_type.ir_camera") {
                val msg = UIHelper.getResString(R.string.v2_mg_cm_snapshot_failed)
                UIHelper.showToast(msg)
            }
        }
    }
}
