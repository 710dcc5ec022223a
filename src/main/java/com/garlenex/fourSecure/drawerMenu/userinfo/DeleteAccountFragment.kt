/*
 * Lists the panel's other accounts and lets the user tick some of them and delete them with a REST
 * command. Each resume fetches the list, drops the entry whose id equals the logged-in user, and
 * refills mAccounts, which the adapter shows directly. The adapter's checkbox listener adds or
 * removes user ids in mSelection and enables the delete button while it is non-empty. Confirming
 * the dialog sends the joined selection. After success, an installer who ticked a master account
 * is logged out and sent to the installer main screen; otherwise the selection is cleared and the
 * list reloaded.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.installer.InstallerMainActivity
import org.json.JSONArray
import org.json.JSONObject

class DeleteAccountFragment: CommandFragment() {
    companion object {
        fun newInstance(): DeleteAccountFragment {
            return DeleteAccountFragment()
        }
    }

    private lateinit var mAccountRecyclerView: RecyclerView
    private lateinit var mDeleteButton: Button
    private lateinit var mEmptyListHintTextView: TextView

    /**
     * Written only by the checkbox listener, and only for an installer toggling a master row. It
     * picks both the confirm message and the logout path taken after deletion.
     */
    private var hasMaster = false

    /**
     * The adapter holds this same list object, so clearing and refilling it here and then calling
     * notifyDataSetChanged is enough to redraw the rows.
     */
    private val mAccounts = ArrayList<AccountInfo>()
    /**
     * Holds userId values, not id values, and is kept free of duplicates by the checks in the
     * checkbox listener.
     */
    private val mSelection = ArrayList<String>()
    private lateinit var mAccountsAdapter: AccountsAdapter
    // login identity 0 is the installer
    private val isInstaller: Boolean = GlobalInfo.sLoginIdentity == Constants.LOGIN_IDENTITY_INSTALLER

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_delete_account, container, false)

        mEmptyListHintTextView = view.findViewById(R.id.empty_hint_text_view)

        initRecyclerView(view)
        initButtons(view)

        return view
    }

    override fun onResume() {
        super.onResume()

        // Fetching in onResume rather than onCreateView reloads the list each time the fragment
        // comes back into view.
        doGetPanelAccount()
    }

    override fun onDestroy() {
        super.onDestroy()
        mAccounts.clear()
        mSelection.clear()
    }

    private fun initRecyclerView(view: View) {
        mAccountRecyclerView = view.findViewById(R.id.account_recycler_view)
        mAccountRecyclerView.setHasFixedSize(true)
        mAccountRecyclerView.layoutManager = LinearLayoutManager(context)
        mAccountsAdapter = AccountsAdapter(mAccounts)
        mAccountRecyclerView.adapter = mAccountsAdapter
    }

    private fun initButtons(view: View) {
        view.findViewById<Button>(R.id.cancel_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finishCurrentActivity()
            }
        })

        mDeleteButton = view.findViewById(R.id.delete_button);
        mDeleteButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                showDeleteConfirmDialog()
            }
        })

        // The button stays off until a checkbox adds the first entry to mSelection.
        enableDeleteButton(false)
    }

    fun enableDeleteButton(isEnable: Boolean) {
        mDeleteButton.isEnabled = isEnable
    }

    fun doGetPanelAccount() {
        val command = HomePortalCommands.PANEL_ACCOUNT;
        val parameters = JSONObject();
        sendRESTCommand(command, GlobalInfo.sToken, parameters, object : VolleyResponseListener(this, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    // When data is missing or empty, nothing below runs, so the previous rows and
                    // hint visibility are left as they were.
                    if (responseJsonObject.has("data") && responseJsonObject.getJSONArray("data").length() > 0) {
                        val data: JSONArray = responseJsonObject.getJSONArray("data")
                        mAccounts.clear()
                        for (i in 0 until data.length()) {
                            val jsonObject: JSONObject = data.getJSONObject(i)
                            val id = jsonObject.optString("id", "")
                            // The logged-in user's own entry is skipped, so the user can't select
                            // their own account for deletion.
                            if (id != GlobalInfo.sUserID) {
                                val userId = jsonObject.optString("user_id", "")
                                // Only the string "1" marks a master; a missing field falls back
                                // to "0" and counts as not master.
                                val isMaster = jsonObject.optString("master", "0") == "1"
                                val account = AccountInfo(id, userId, isMaster)
                                mAccounts.add(account)
                            }
                        }
                        mAccountsAdapter.notifyDataSetChanged()

                        // The hint can show even with a non-empty response, for example when data
                        // holds a single entry whose id equals sUserID.
                        mEmptyListHintTextView.visibility = if (mAccounts.size == 0) View.VISIBLE else View.GONE
                    }
                }
            }
        }, object : VolleyErrorListener(this@DeleteAccountFragment, true, command) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            }
        }, true, null)
    }

    private fun showDeleteConfirmDialog() {
        var msgId = R.string.v2_mg_confirm_delete
        // The installer message is chosen only while a ticked master row has set hasMaster.
        if (isInstaller && hasMaster) {
            // 安装人员,需要确认主账号信息
            msgId = R.string.v2_mg_installer_confirm_master_deletion
        }
        val deleteConfirmMessage = getString(msgId)
        val positiveButtonText = getString(R.string.v2_delete)
        val nagitiveButtonText = getString(R.string.v2_cancel)

        // The callback passes mSelection itself, so it sends whatever is ticked at the moment the
        // user taps the positive button.
        DialogUtils.showCommonDialog(
                context = context,
                positiveButtonText = positiveButtonText,
                negativeButtonText = nagitiveButtonText,
                message = deleteConfirmMessage,
                positiveCallback = {
                    doDeleteAccounts(mSelection)
                })
    }

    private fun doDeleteAccounts(accounts: ArrayList<String>) {
        // An empty selection sends no request and gives no feedback.
        if (accounts.size > 0) {
            val command = HomePortalCommands.REGISTER_USER_DELETE;
            val parameters = JSONObject();
            // Builds a comma-and-space list, for example ["a", "b", "c"] gives "a, b, c", and
            // ["a"] gives "a" with no trailing separator.
            var accountsId = ""
            accounts.forEachIndexed{ index, value ->
                accountsId += "${value}${if(index != accounts.lastIndex) ", " else ""}"
            }
            parameters.put("user_id", accountsId)
            sendRESTCommand(command, GlobalInfo.sToken, parameters, object : VolleyResponseListener(this, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    // The response listener reports the fragment it was built with, so this cast
                    // matches the `this` passed to VolleyResponseListener.
                    val fragment = referencedFragment as DeleteAccountFragment

                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        // This branch starts a new screen instead of reloading, so mSelection and
                        // the button are not reset here.
                        if (isInstaller && hasMaster) {
                            UIHelper.logoutForInstaller(fragment.requireActivity() as SingleFragmentActivity)
                            val intent = InstallerMainActivity.newIntent(fragment.requireContext())
                            fragment.startActivity(intent)
                        } else {
                            // The selection is cleared before the reload, so rebound rows come up
                            // unchecked and the button stays off.
                            mSelection.clear()
                            enableDeleteButton(false)

                            fragment.doGetPanelAccount()
                        }
                    }
                }
            }, object : VolleyErrorListener(this@DeleteAccountFragment, true, command) {
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                }
            }, true, null)
        }
    }

    /**
     * An inner class, so its listeners can reach mSelection, hasMaster, isInstaller and
     * enableDeleteButton on the fragment.
     */
    private inner class AccountsAdapter(val items: ArrayList<AccountInfo>): RecyclerView.Adapter<AccountsAdapter.AccountViewHolder>() {
        /**
         * Lazy, because requireContext needs the fragment to be attached; the first use is in
         * onCreateViewHolder.
         */
        private val mLayoutInflater:LayoutInflater by lazy { LayoutInflater.from(requireContext()) }

        inner class AccountViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val checkBox = itemView.findViewById<CheckBox>(R.id.delete_select_check_box)
            val accountIdTextView = itemView.findViewById<TextView>(R.id.account_id_text_view)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
            val view = mLayoutInflater.inflate(R.layout.account_list_item, parent, false)
            return AccountViewHolder(view)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
            val accountInfo = items[position]
            val userId = accountInfo.userId;
            holder.checkBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    // For an installer this updates hasMaster only when the toggled row is a
                    // master, so ticking other rows leaves it unchanged.
                    if (isInstaller && accountInfo.isMaster) {
                        hasMaster = isChecked
                    }

                    if (isChecked) {
                        if (!mSelection.contains(userId)) {
                            mSelection.add(userId)
                        }
                    }
                    else {
                        if (mSelection.contains(userId)) {
                            mSelection.remove(userId)
                        }
                    }

                    // The button state follows the selection size: off when the last box is
                    // unticked, on while at least one stays ticked.
                    enableDeleteButton(mSelection.size > 0)
                }
            })
            holder.checkBox.isChecked = mSelection.contains(userId)
            // The row shows id, while the selection and the delete request use userId.
            holder.accountIdTextView.text = accountInfo.id;
        }
    }

    /**
     * Holds one row: id is compared with the logged-in user and displayed, userId is what gets
     * deleted, and isMaster defaults to false.
     */
    private data class AccountInfo(val id:String, val userId: String, val isMaster: Boolean = false)
}
