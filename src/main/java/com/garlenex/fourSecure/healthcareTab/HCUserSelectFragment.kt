/*
 * The fragment lets the user pick one of the medical users for a device area and zone, or rename
 * up to four of them. Each resume posts area and zone to the user query, and userResponseListener
 * rebuilds mUserList from the reply's "data" array, then calls updateUserList to refresh the rows
 * and the four name fields. Tapping a row hands its index back to the host activity as a result
 * and finishes it. The edit button swaps the select block for the edit block; save posts the four
 * names, and userPostResponseListener re-queries and swaps back. The listeners reach the fragment
 * only through the referencedFragment they are handed, cast back to this class.
 */
package com.garlenex.fourSecure.healthcareTab

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.models.MedicalUser

import org.json.JSONObject

/**
 * Shows the user list and the rename form in one layout, toggling which block is visible.
 */
class HCUserSelectFragment : PollingCommandFragment() {
    /**
     * Row index that gets the check mark in onBindViewHolder; a value outside 0 until the list
     * size marks no row.
     */
    private var mCurrentUser: Int = 0

    // Select
    private lateinit var mSelectBlock: View
    private lateinit var mAdapter: ListAdapter
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mEditButton: ImageView

    // Edit
    private lateinit var mSaveButton: Button
    private lateinit var mCancelButton: Button
    private lateinit var mEditBlock: View
    private lateinit var mTitleTextView1: TextView
    private lateinit var mUserName1: EditText
    private lateinit var mTitleTextView2: TextView
    private lateinit var mUserName2: EditText
    private lateinit var mTitleTextView3: TextView
    private lateinit var mUserName3: EditText
    private lateinit var mTitleTextView4: TextView
    private lateinit var mUserName4: EditText

    private var mDeviceArea:String = ""
    private var mDeviceZone:String = ""

    /**
     * ListAdapter is built on this same list instance, so the listeners clear and refill it in
     * place; assigning a new list here would leave the adapter showing the old one.
     */
    var mUserList = ArrayList<MedicalUser>()

    companion object {
        private const val ARG_CURRENT_USER = "current_user"
        private const val ARG_AREA = "area"
        private const val ARG_ZONE = "zone"

        // Area and zone are sent with every query and save. currentUser is the row index that gets
        // the check mark. All three are kept in fields and in the arguments, so an instance not
        // built through this method starts with 0 and empty strings.
        fun newInstance(currentUser: Int, area: String, zone: String): HCUserSelectFragment {
            val hcUserSelectFragment = HCUserSelectFragment()
            hcUserSelectFragment.mCurrentUser = currentUser
            hcUserSelectFragment.mDeviceArea = area
            hcUserSelectFragment.mDeviceZone = zone
            val args = Bundle()
            args.putInt(ARG_CURRENT_USER, currentUser)
            args.putString(ARG_AREA, area)
            args.putString(ARG_ZONE, zone)
            hcUserSelectFragment.arguments = args
            return hcUserSelectFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Arguments win over the fields so values survive a system-recreated fragment; the current
        // field values serve as defaults for any missing key.
        arguments?.let {
            mCurrentUser = it.getInt(ARG_CURRENT_USER, mCurrentUser)
            mDeviceArea = it.getString(ARG_AREA) ?: mDeviceArea
            mDeviceZone = it.getString(ARG_ZONE) ?: mDeviceZone
        }
        val root = inflater.inflate(R.layout.fragment_medical_user_select, container, false)

        mSelectBlock = root.findViewById(R.id.select_block)
        mEditBlock = root.findViewById(R.id.edit_block)

        // Select
        mAdapter = ListAdapter(mUserList)
        mRecyclerView = root.findViewById(R.id.recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = mAdapter

        mEditButton = root.findViewById(R.id.edit_button)
        // Only changes visibility; the fields already hold the names last written by
        // updateUserList, or whatever was typed before a cancel.
        mEditButton.setOnClickListener {
            mSelectBlock.visibility = View.GONE
            mEditBlock.visibility = View.VISIBLE
        }

        // Edit
        mTitleTextView1 = root.findViewById(R.id.title1_text)
        mUserName1 = root.findViewById(R.id.user1_name_edit)
        mTitleTextView2 = root.findViewById(R.id.title2_text)
        mUserName2 = root.findViewById(R.id.user2_name_edit)
        mTitleTextView3 = root.findViewById(R.id.title3_text)
        mUserName3 = root.findViewById(R.id.user3_name_edit)
        mTitleTextView4 = root.findViewById(R.id.title4_text)
        mUserName4 = root.findViewById(R.id.user4_name_edit)

        // Titles read as the localized user word plus 1 to 4, the same text updateUserList uses as
        // a placeholder for an unnamed user.
        mTitleTextView1.text = context!!.resources.getString(R.string.v2_user) + " 1"
        mTitleTextView2.text = context!!.resources.getString(R.string.v2_user) + " 2"
        mTitleTextView3.text = context!!.resources.getString(R.string.v2_user) + " 3"
        mTitleTextView4.text = context!!.resources.getString(R.string.v2_user) + " 4"

        mSaveButton = root.findViewById(R.id.save_button)
        mSaveButton.setOnClickListener {
            // All four fields are sent on every save, empty ones included, together with the area
            // and zone the query used.
            val json = JSONObject()
            json.put("area", mDeviceArea)
            json.put("zone", mDeviceZone)
            json.put("user_name1", mUserName1.text)
            json.put("user_name2", mUserName2.text)
            json.put("user_name3", mUserName3.text)
            json.put("user_name4", mUserName4.text)

            // The reply goes to userPostResponseListener, which re-queries; on error the edit
            // block stays open with the typed names.
            sendRESTCommand(
                HomePortalCommands.MEDICAL_POST_USER_NAME,
                GlobalInfo.sToken,
                json,
                userPostResponseListener(this, true),
                userPostErrorListener(this, true, HomePortalCommands.MEDICAL_POST_USER_NAME),
                true,
                null
            )
        }

        mCancelButton = root.findViewById(R.id.cancel_button)
        // Cancel does not reset the fields; typed text stays until the next query overwrites it.
        mCancelButton.setOnClickListener {
            mSelectBlock.visibility = View.VISIBLE
            mEditBlock.visibility = View.GONE
        }

        // The fragment always opens on the select block.
        mSelectBlock.visibility = View.VISIBLE
        mEditBlock.visibility = View.GONE

        return root
    }

    /**
     * Querying on every resume reloads the list whenever the fragment comes back into view.
     */
    override fun onResume() {
        super.onResume()
        queryUserData()
    }

    /**
     * Repaints the rows, then copies the first four names into the edit fields. A null or empty
     * name becomes the placeholder, so an unnamed user at index 2 shows the user word plus " 3".
     * Users past index 3 match no branch, and with only two users fields 3 and 4 keep their old
     * text.
     */
    fun updateUserList() {
        mAdapter.notifyDataSetChanged()

        for(x in 0 until mUserList.size) {
            val name = mUserList[x].getmName()

            when (x) {
                0 -> mUserName1.setText(if(!name.isNullOrEmpty()) name else (context!!.resources.getString(R.string.v2_user) + " 1"))
                1 -> mUserName2.setText(if(!name.isNullOrEmpty()) name else (context!!.resources.getString(R.string.v2_user) + " 2"))
                2 -> mUserName3.setText(if(!name.isNullOrEmpty()) name else (context!!.resources.getString(R.string.v2_user) + " 3"))
                3 -> mUserName4.setText(if(!name.isNullOrEmpty()) name else (context!!.resources.getString(R.string.v2_user) + " 4"))
            }

        }
    }

    /**
     * Results arrive asynchronously in userResponseListener; userErrorListener adds no handling of
     * its own.
     */
    private fun queryUserData() {
        val json = JSONObject()
        json.put("area", mDeviceArea)
        json.put("zone", mDeviceZone)

        sendRESTCommand(
            HomePortalCommands.MEDICAL_GET_USER,
            GlobalInfo.sToken,
            json,
            userResponseListener(this, true),
            userErrorListener(this, true, HomePortalCommands.MEDICAL_GET_USER),
            true,
            null
        )
    }

    /**
     * Declared inner so rows can read mCurrentUser and call the fragment's finishCurrentActivity.
     */
    inner class ListAdapter(private val mUsers: ArrayList<MedicalUser>
    ) : RecyclerView.Adapter<ListRowViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListRowViewHolder {
            val view = LayoutInflater.from(activity).inflate(com.garlenex.fourSecure.R.layout.medical_user_list, parent, false)

            return ListRowViewHolder(view)
        }

        override fun onBindViewHolder(holder: ListRowViewHolder, position: Int) {
            mUsers.size

            val user = mUsers[position]
            holder.mNameTextView.text = user.getmName()

            // Rows are recycled, so both branches must set the mark's visibility.
            if(position == mCurrentUser) {
                holder.mImageView.visibility = View.VISIBLE
            } else {
                holder.mImageView.visibility = View.GONE
            }

            // The position captured at bind time is returned under SELECT_USER_EXTRA with
            // RESULT_OK before the activity finishes.
            holder.mRoot.setOnClickListener {
                val intent = Intent()
                intent.putExtra(HCDeviceDetailFragment.SELECT_USER_EXTRA, position)
                requireActivity().setResult(Activity.RESULT_OK, intent)
                finishCurrentActivity()
            }

        }

        override fun getItemCount(): Int {
            return mUsers.size
        }
    }

    /**
     * Caches the name text and check mark views of one row.
     */
    inner class ListRowViewHolder(var mRoot: View) : RecyclerView.ViewHolder(mRoot) {
        var mNameTextView: TextView = mRoot.findViewById(R.id.user_name_text)
        var mImageView: ImageView = mRoot.findViewById(R.id.checkbox)
    }

    /**
     * Handles the query reply by rebuilding mUserList and repainting the list and fields.
     */
    private class userResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) :
        VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            // The result of this check is not used; parsing continues either way.
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            val hcUserSelectFragment = referencedFragment as HCUserSelectFragment

            // If "data" is absent or not an array, getJSONArray throws here, before the clear, so
            // the previous list stays intact.
            val userArray = responseJsonObject.getJSONArray("data")
            // Clearing first keeps repeated queries from adding duplicate users.
            hcUserSelectFragment.mUserList.clear()

            for (x in 0 until userArray.length()) {
                // Each element must be a JSON object; anything else fails this cast.
                val obj = userArray.get(x) as JSONObject
                val user = MedicalUser(obj)
                hcUserSelectFragment.mUserList.add(user)
            }

            hcUserSelectFragment.updateUserList()
        }
    }

    /**
     * Adds nothing to the base error handling, so the list and fields keep their previous content.
     */
    private class userErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) :
        VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        override fun onErrorExecute(
            volleyError: VolleyError,
            referencedFragment: CommandFragment
        ) {
        }
    }

    /**
     * After a save the list is re-queried so rows show the new names.
     */
    private class userPostResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) :
        VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val hcUserSelectFragment = referencedFragment as HCUserSelectFragment
            hcUserSelectFragment.queryUserData()

            // The switch back happens right away, before the re-query has answered.
            hcUserSelectFragment.mSelectBlock.visibility = View.VISIBLE
            hcUserSelectFragment.mEditBlock.visibility = View.GONE
        }
    }

    /**
     * Adds nothing to the base error handling, leaving the edit block open with the typed names.
     */
    private class userPostErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) :
        VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        override fun onErrorExecute(
            volleyError: VolleyError,
            referencedFragment: CommandFragment
        ) {
        }
    }

}
