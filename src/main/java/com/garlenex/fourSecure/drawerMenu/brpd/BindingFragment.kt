/*
 * Binds an RF zone to the device given by MAC and name. It lists the BRPD devices from
 * DevicesCenter and offers a dialog where the user types a zone ID. On OK the ID's length is
 * checked, a BPDR_BIND_RF_POST command is sent, and on success a BRPDBindData row is stored and a
 * DevicesCenter update is requested. When that update succeeds, the listener closes the activity.
 * Request errors show a server toast or HTTP handling, followed by a failure dialog. The list
 * adapter hands row creation and binding to bindDeviceListAdapterDelegate.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDBindData
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.google.gson.Gson
import com.android.volley.VolleyError
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Locale

class BindingFragment : PollingCommandFragment() {
    private lateinit var mAddIcon: ImageView
    private lateinit var mRecycler: RecyclerView
    private lateinit var mAdapter: bindDeviceListAdapter

    /**
     * Set through newInstance and restored from the fragment arguments when the view is created.
     */
    internal var mDeviceMac = ""
    internal var mDeviceName = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_brpd_binding, container, false)
        // After recreation the fields are back at their defaults, so they are restored from the
        // arguments. The getString default keeps the current value when a key is absent.
        arguments?.let {
            mDeviceMac = it.getString(ARG_MAC, mDeviceMac) ?: mDeviceMac
            mDeviceName = it.getString(ARG_NAME, mDeviceName) ?: mDeviceName
        }


        // The device list is taken once, when the view is created. Later DevicesCenter changes do
        // not reach the adapter.
        val devices = DevicesCenter.getInstace().getDevices(DevicesCenter.BRPDPredicate)
        mAdapter = bindDeviceListAdapter(devices,this)
        mRecycler = view.findViewById(R.id.recycler_view)
        mRecycler.layoutManager = LinearLayoutManager(activity)
        mRecycler.adapter = mAdapter
        mAddIcon = view.findViewById(R.id.binding_other)
        mAddIcon.setOnClickListener {
            showEnterNameDialog()
        }

        // Only a successful data update closes the activity. Failures are ignored, which leaves
        // the binding screen open. The listener must be set here before any OK press, because the
        // success path dereferences it with !!.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                requireActivity().finish()
            }

            override fun onDataUpdatedFailed() {}

            override fun onDataUpdatedSuccessfulForControl() {}
        }

        return view
    }

    fun showEnterNameDialog () {
        val builder = AlertDialog.Builder(requireContext())
        val v = requireActivity().layoutInflater.inflate(R.layout.dialog_binding_add, null)

        val text = v.findViewById<EditText>(R.id.device_id_edit_text)

        builder.setPositiveButton(R.string.v2_ok, DialogInterface.OnClickListener { di, i ->
            val device_id = text.text.toString()
            // An empty ID and a wrong-length ID both show the same failure dialog. The early
            // return skips the request, and the input dialog still closes because AlertDialog
            // buttons dismiss it by default.
            if (device_id.isEmpty()) {
                val message = getString(R.string.v2_mg_brpd_rf_zone_binding_unsuccessful)
                DialogUtils.showCommonDialog( context,getString(R.string.v2_mg_brpd_rf_zone_binding_unsuccessful_title),getString(R.string.v2_ok),null,message)
                return@OnClickListener
            } else if (device_id.length != 10 && device_id.length != 14 ) {
                val message = getString(R.string.v2_mg_brpd_rf_zone_binding_unsuccessful)
                DialogUtils.showCommonDialog( context,getString(R.string.v2_mg_brpd_rf_zone_binding_unsuccessful_title),getString(R.string.v2_ok), null ,message)
                return@OnClickListener
            }
            val parameters = JSONObject()
            try {
                parameters.put("rf_id", device_id)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }
            // Zone id: "RF:" + first 7 characters of the entered id in lower case + "0"
            val rfIDString = device_id.substring(0,7)
            // For an entered ID "ABCDEFG123", this gives "RF:abcdefg0".
            val rfID = "RF:" + rfIDString.lowercase(Locale.getDefault()) + "0"

            sendRESTCommand(HomePortalCommands.BPDR_BIND_RF_POST, GlobalInfo.sToken, parameters,
                object : VolleyResponseListener(this@BindingFragment,true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        val fragment = referencedFragment as BindingFragment
                        // The stored row holds the derived rfID, not the raw typed ID. It pairs
                        // that ID with the global MAC and user IDs and with this screen's device
                        // MAC and name.
                        val bindData = BRPDBindData(GlobalInfo.sMacID,GlobalInfo.sUserID,mDeviceMac,mDeviceName,rfID,0)
                        val brpdDB = BRPDDatabaseHandler(context)
                        brpdDB.addBind(bindData)

                        // The activity closes only once this refresh reports success, through the
                        // listener set in onCreateView.
                        DevicesCenter.getInstace().requestDataUpdate(null, mDevicesCenterListener!!)
                    }
                },
                object : VolleyErrorListener(this@BindingFragment,true,HomePortalCommands.BPDR_BIND_RF_POST) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        val fragment = referencedFragment as BindingFragment
                        val networkResponse = volleyError.networkResponse
                        // Without a network response, no toast or code handling happens, and only
                        // the failure dialog below is shown.
                        if (networkResponse != null) {
                            val statusCode = networkResponse.statusCode
                            val error = volleyError.message
                            // A body on a status below 500 is parsed as a JSON map so the server's
                            // message can be shown. Any other status, or a missing body, goes to
                            // handleHTTPErrorCode instead.
                            if (networkResponse.data != null && statusCode < 500) {
                                try {
                                    val body = volleyError.networkResponse.data.toString(Charsets.UTF_8)
                                    LogUtils.d("example.alarm", "[CommandFragment][sendCommand] body = $body")
                                    val jsonObject: Map<*,*>? = Gson().fromJson(body,Map::class.java)
                                    if (jsonObject != null) {
                                        LogUtils.d("example.alarm","[CommandFragment][sendCommand] body json = $jsonObject")
                                        if (jsonObject.containsKey("code")) {
                                            // If "code" or "message" is not a string, the cast
                                            // throws, and the catch below prints the stack trace
                                            // instead of showing a toast.
                                            val code = jsonObject["code"] as String
                                            val message = jsonObject["message"] as String
                                            UIHelper.showToast(message)
                                        }
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            } else {
                                VolleyErrorListener.handleHTTPErrorCode(statusCode)
                            }
                        }
                        // This failure dialog appears in every error case, after any toast or
                        // HTTP-code handling.
                        val message = getString(R.string.v2_mg_brpd_rf_zone_binding_unsuccessful)
                        DialogUtils.showCommonDialog(context,getString(R.string.v2_mg_brpd_rf_zone_binding_unsuccessful_title),getString(R.string.v2_ok),null,message)

                    }
                }, true, null
            )

        })
        builder.setNegativeButton(getString(R.string.v2_cancel), null)
        builder.setView(v)
        val alert  = builder.create()
        alert.setCancelable(true)
        alert.setCanceledOnTouchOutside(true)
        alert.show()
    }

    /**
     * Stores the given ID exactly as passed, with no length check, no RF prefix and no REST call.
     * It then closes the activity directly instead of waiting for a DevicesCenter refresh.
     */
    fun Bind (device_id: String) {
        val bindData = BRPDBindData(GlobalInfo.sMacID,GlobalInfo.sUserID,mDeviceMac,mDeviceName,device_id,0)
        val brpdDB = BRPDDatabaseHandler(context)
        brpdDB.addBind(bindData)
        requireActivity().finish()
    }

    companion object {
        private const val ARG_MAC = "device_mac"
        private const val ARG_NAME = "device_name"

        /**
         * The fields are set directly for immediate use and also saved in the arguments. This lets
         * onCreateView restore them after the fragment is recreated.
         */
        fun newInstance(mac: String, name: String): BindingFragment {
            val fragment = BindingFragment()
            fragment.mDeviceMac = mac
            fragment.mDeviceName = name
            val args = Bundle()
            args.putString(ARG_MAC, mac)
            args.putString(ARG_NAME, name)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Holds the device list taken in onCreateView. Row view creation and binding are passed to a
     * delegate that receives both the fragment and this adapter.
     */
    private class bindDeviceListAdapter(
        private var mDevices: ArrayList<Device>,
        private var mFragment: BindingFragment
    ) : RecyclerView.Adapter<bindDeviceListRowViewHolder>() {

        private val mDelegate = bindDeviceListAdapterDelegate(mFragment, this)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): bindDeviceListRowViewHolder {
            return mDelegate.onCreateViewHolder(parent)
        }

        override fun onBindViewHolder(holder: bindDeviceListRowViewHolder, position: Int) {
            // The position indexes straight into mDevices, which stays valid because getItemCount
            // reports that list's size.
            val device = mDevices[position]
            mDelegate.onBindViewHolder(holder, device)
        }

        override fun getItemCount(): Int {
            return mDevices.size
        }


    }

}
