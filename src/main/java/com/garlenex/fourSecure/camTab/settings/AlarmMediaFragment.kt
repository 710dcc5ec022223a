/*
 * Lets the user choose whether a camera's alarm records video or photos, and how many photos it
 * takes. onCreateView first looks up the camera from the intent, then fills both spinners from its
 * stored values, then starts observing media type changes. It records each spinner's shown
 * position in mShownMediaType and mShownPhotoCount, so the spinners' opening reports are not sent
 * back. A media type change goes from the spinner listener through mMediaTypeLiveData to the
 * observer. The observer posts the new settings, and a photo count change posts directly. Each
 * post is one set-devices REST command carrying area, zone, sid, a "0"/"1" media code and the
 * image count.
 */
package com.garlenex.fourSecure.camTab.settings

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Spinner
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.camTab.IPCamDevice
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.ErrorHandler
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DevicesCenter

import org.json.JSONException
import org.json.JSONObject

class AlarmMediaFragment : CommandFragment() {
    /**
     * Both labels are resource strings, and toMediaType and toMediaTypeOption match on them, so
     * the video and photo labels must differ.
     */
    private val MEDIA_TYPE_OPTIONS_VIDEO = UIHelper.getResString(R.string.v2_cm_video)
    private val MEDIA_TYPE_OPTIONS_IMAGE = UIHelper.getResString(R.string.v2_cm_photo)
    private val mMediaTypeOptions = ArrayList<String>()
    /**
     * The counts are sent as these strings, and mShownPhotoCount indexes this list.
     */
    private val mPhotoSequenceOptions = arrayListOf("1", "3", "6")

    private lateinit var mMediaTypeSpinner: Spinner
    private lateinit var mPhotoSequenceBlock: View
    private lateinit var mPhotoSequenceSpinner: Spinner

    private var mIPCamDevice: IPCamDevice? = null
    /** The positions the spinners show, so that only a change by the user is sent. */
    private var mShownMediaType = -1
    /**
     * This stays -1 until initPhotoSequenceBlock sets it. The observer indexes the count list with
     * it, so it must be set before a media type post is delivered.
     */
    private var mShownPhotoCount = -1
    /**
     * This carries the chosen media label from the spinner listener to the observer in
     * observeData.
     */
    private val mMediaTypeLiveData = MutableLiveData<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_alarm_media, container, false)

        // This must come before initAlarmMediaBlock, which filters the options and picks the
        // selection from the device. A null result leaves both spinners at position 0.
        mIPCamDevice = findIPCam()

        initAlarmMediaBlock(view)
        initPhotoSequenceBlock(view)
        observeData()

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()

        removeObserveData()
    }

    private fun initAlarmMediaBlock(v: View) {
        // The options list is a field that outlives the view, so it is cleared to avoid duplicate
        // entries when the view is created again.
        mMediaTypeOptions.clear()
        mMediaTypeOptions += arrayListOf(MEDIA_TYPE_OPTIONS_VIDEO, MEDIA_TYPE_OPTIONS_IMAGE)

        // Hikvision cameras do not support video as alarm media
        if (mIPCamDevice?.mDevice?.camType == Constants.CAM_TYPE_HIKVISION) {
            // Only the photo option is left, so the single-option check below disables the
            // spinner.
            mMediaTypeOptions.remove(MEDIA_TYPE_OPTIONS_VIDEO)
        }

        mMediaTypeSpinner = v.findViewById(R.id.media_type_spinner)
        mMediaTypeSpinner.adapter = CustomizedAdapter(requireContext(), R.layout.spinner_text, android.R.id.text1,
            mMediaTypeOptions)
        mMediaTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner also reports the stored value it opened with: that is only shown,
                // not sent again.
                if (position == mShownMediaType) {
                    // The photo count block is shown or hidden to match the stored type without
                    // posting. For example, stored "1" selects Photo and shows the block.
                    mPhotoSequenceBlock.visibility = if (mMediaTypeOptions[position] == MEDIA_TYPE_OPTIONS_IMAGE) View.VISIBLE else View.GONE
                    return
                }
                mShownMediaType = position
                // postValue delivers on the main thread later; the observer then sends video at
                // once, while image reveals the photo count block and sends the count it shows.
                mMediaTypeLiveData.postValue(mMediaTypeOptions[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // nothing
            }
        }

        val selection = if (mIPCamDevice != null) {
            // For example, a stored "1" maps to the Photo label. On a Hikvision list of [Photo], a
            // stored "0" maps to Video, which is absent, so indexOf gives -1, coerced to 0, and
            // Photo is shown.
            mMediaTypeOptions.indexOf(mIPCamDevice!!.mDevice.alarmMediaType.toMediaTypeOption()).coerceAtLeast(0)
        } else {
            0
        }

        mShownMediaType = selection
        // With animate set to false and mShownMediaType already equal to this position, the
        // spinner's later report of it is ignored.
        mMediaTypeSpinner.setSelection(selection, false)

        if (mMediaTypeOptions.size == 1) {
            mMediaTypeSpinner.isEnabled = false
            // Resource 0 removes the background, so the fixed value reads as plain text.
            mMediaTypeSpinner.setBackgroundResource(0)
        }
    }

    private fun initPhotoSequenceBlock(v: View) {
        mPhotoSequenceBlock = v.findViewById(R.id.photo_sequence_block)
        mPhotoSequenceSpinner = v.findViewById(R.id.photo_sequence_spinner)
        mPhotoSequenceSpinner.adapter = CustomizedAdapter(requireContext(), R.layout.spinner_text, android.R.id.text1,
            mPhotoSequenceOptions)
        mPhotoSequenceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The opening report of the stored count is not sent again.
                if (position == mShownPhotoCount) {
                    return
                }
                mShownPhotoCount = position
                // For example, picking "3" sends media code "1" with count "3".
                doPostPanelDeviceSet(MEDIA_TYPE_OPTIONS_IMAGE.toMediaType(), mPhotoSequenceOptions[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // nothing
            }
        }

        val selection = if (mIPCamDevice != null) {
            // The stored count is matched by equality against "1", "3" and "6"; any other value
            // shows the first.
            mPhotoSequenceOptions.indexOf(mIPCamDevice!!.mDevice.alarmImageCount).coerceAtLeast(0)
        } else {
            0
        }

        mShownPhotoCount = selection
        mPhotoSequenceSpinner.setSelection(selection, false)
    }

    private fun observeData() {
        // The observer is bound to the view's lifecycle, so it stops when the view is destroyed.
        mMediaTypeLiveData.observe(viewLifecycleOwner, Observer {
            if (it == MEDIA_TYPE_OPTIONS_VIDEO) {
                mPhotoSequenceBlock.setVisibility(View.GONE)
                // Video sends the default count, an empty string.
                doPostPanelDeviceSet(MEDIA_TYPE_OPTIONS_VIDEO.toMediaType())
            } else if (it == MEDIA_TYPE_OPTIONS_IMAGE) {
                mPhotoSequenceBlock.setVisibility(View.VISIBLE)
                // This sends the count the photo spinner shows. For example, mShownPhotoCount 1
                // sends "3".
                doPostPanelDeviceSet(MEDIA_TYPE_OPTIONS_IMAGE.toMediaType(), mPhotoSequenceOptions[mShownPhotoCount])
            }
        })
    }

    private fun removeObserveData() {
        mMediaTypeLiveData.removeObservers(viewLifecycleOwner)
    }

    private fun findIPCam(): IPCamDevice? {
        var ipCamDevice: IPCamDevice? = null
        // The literal key matches EXTRA_KEY_DEVICE_ID in AlarmMediaActivity. A missing id, an
        // empty id or no matching sid all return null.
        requireActivity().intent.extras?.getString("device_id")?.let { sid ->
            if (sid.isNotEmpty()) {
                ipCamDevice = DevicesCenter.getInstace().ipCamDevices.find { it.mDevice.sid == sid }
            }
        }

        return ipCamDevice
    }

    /**
     * Nothing is sent without a device.
     */
    private fun doPostPanelDeviceSet(mediaType: String, imageCount: String = "") {
        if (mIPCamDevice == null) {
            return
        }

        val setDevicesPost: String = HomePortalCommands.SET_DEVICES_POST
        val jsonData = JSONObject()
        try {
            jsonData.put("area", mIPCamDevice!!.mDevice.area)
            jsonData.put("zone", mIPCamDevice!!.mDevice.zone)
            jsonData.put("device_sid", mIPCamDevice!!.mDevice.sid)
            jsonData.put("alarm_media_type", mediaType)
            jsonData.put("alarm_image_count", imageCount)
        } catch (e: JSONException) {
            e.printStackTrace()
            Helper.logExecptionStackTrace(e)
        }

        // A reply is checked for a server error toast. A request error opens a dialog only when
        // ErrorHandler returns an error response.
        sendRESTCommand(setDevicesPost, GlobalInfo.sToken, jsonData,
            object : VolleyResponseListener(this, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                }
            },
            object : VolleyErrorListener(this@AlarmMediaFragment, true, setDevicesPost) {
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    ErrorHandler.getErrorResponse(volleyError, setDevicesPost)?.let { errorResponse ->
                        DialogUtils.showCommonDialog(requireContext(), errorResponse.message)
                    }
                }
            }, true, null)
    }

    /**
     * Maps the stored alarm media type to a label: "1" gives Photo, and any other value, including
     * empty, gives Video.
     */
    private fun String.toMediaTypeOption(): String {
        return when (this) {
            "1" -> MEDIA_TYPE_OPTIONS_IMAGE
            else -> MEDIA_TYPE_OPTIONS_VIDEO
        }
    }

    /**
     * The inverse of toMediaTypeOption. An unknown label falls back to "0", the video code.
     */
    private fun String.toMediaType(): String {
        return when (this) {
            MEDIA_TYPE_OPTIONS_VIDEO -> "0"
            MEDIA_TYPE_OPTIONS_IMAGE -> "1"
            else -> "0"
        }
    }

    /**
     * This is a string adapter for both spinners. getView reuses convertView through a ViewHolder
     * kept in its tag. getDropDownView inflates a fresh left-aligned row each time.
     */
    private class CustomizedAdapter(
        private val context: Context,
        private val resource: Int,
        private val textViewResourceId: Int,
        items: ArrayList<String>? = null
    ) : BaseAdapter() {
        private val mLayoutInflater by lazy { LayoutInflater.from(context) }
        private val mItems = ArrayList<String>()

        init {
            items?.let {
                setItems(it)
            }
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view: View
            val viewHolder: ViewHolder
            if (convertView == null) {
                view = mLayoutInflater.inflate(resource, parent, false)
                viewHolder = ViewHolder(view)
                view.tag = viewHolder
            } else {
                view = convertView
                // This assumes convertView was built by this adapter, so its tag holds a
                // ViewHolder.
                viewHolder = convertView.tag as ViewHolder
            }

            viewHolder.textView.text = getItem(position)

            return view
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = mLayoutInflater.inflate(R.layout.spinner_text_left_aligned, parent, false)
            val textView = view.findViewById<TextView>(android.R.id.text1)
            textView.text = getItem(position)

            return view
        }

        override fun getItem(position: Int): String = mItems[position]

        /**
         * Ids come from the string's hash, so equal strings get equal ids.
         */
        override fun getItemId(position: Int): Long = mItems[position].hashCode().toLong()

        override fun getCount(): Int = mItems.size

        private inner class ViewHolder(rootView: View) {
            val textView: TextView = rootView.findViewById(textViewResourceId)
        }

        /**
         * The items are copied into the adapter's own list, so later changes to the caller's list
         * do not reach the spinner.
         */
        fun setItems(items: ArrayList<String>) {
            mItems.clear()
            mItems += items
            notifyDataSetChanged()
        }
    }
}
