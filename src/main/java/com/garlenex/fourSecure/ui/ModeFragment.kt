/*
 * Shows and changes the security mode of one area of the selected panel. getSecurityMode fills
 * areaDataList, and updateModeUi then renders the chosen area and records its mode in currentMode.
 * Each mode button checks the click against currentMode and opens a PIN dialog. The dialog's
 * listener calls setSecurityMode, and a successful call updates the button selection. The panel
 * picker changes GlobalVars' current panel, while the area picker changes currentArea and triggers
 * a fresh fetch. Every server call shows the loading overlay until its callback runs, and the
 * first fetch waits for onPanelChanged rather than onResume.
 */
package com.garlenex.fourSecure.ui

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.model.AreaData
import com.garlenex.fourSecure.model.GlobalVars
import com.garlenex.fourSecure.model.PanelData
import com.garlenex.fourSecure.model.Result
import com.garlenex.fourSecure.model.SecurityMode
import com.garlenex.fourSecure.service.ServerApiNetworkManager
import com.garlenex.fourSecure.ui.adapter.DialogRecyclerViewAdapter
import com.garlenex.fourSecure.utils.DialogUtil
import com.garlenex.fourSecure.utils.extensions.setOnSingleClickListener

class ModeFragment : BasePagerFragment() {
    private val TAG = javaClass.simpleName

    companion object {
        private const val TAG_PIN_CODE_DIALOG_FRAGMENT = "PinCodeDialogFragment"
    }

    private lateinit var homeButton: ImageButton
    private lateinit var armButton: ImageButton
    private lateinit var disarmButton: ImageButton
    private lateinit var areaButton: Button
    private lateinit var panelButton: Button

    // Loading view
    private lateinit var loadingLayout: View

    // data
    private val areaDataList = arrayListOf<AreaData>()
    /**
     * The index into areaDataList is currentArea - 1, so area 2 reads element 1. It is reset to 1
     * on a panel change and when a fetch returns fewer areas than its value.
     */
    private var currentArea: Int = 1    // Be careful -> 1-based
    /**
     * Mirrors the mode highlighted on the buttons, and the click listener uses it to decide which
     * mode changes are allowed.
     */
    private var currentMode: SecurityMode = SecurityMode.Disarm

    // Cleared once the panel has been loaded for the first time
    private var isFirstFetchData = true


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_mode, container, false)

        // The lateinit views must be bound here before onPanelChanged, onResume or any callback
        // touches panelButton, areaButton or the loading layout.
        initUi(view)

        return view
    }

    override fun onResume() {
        super.onResume()

        // A PIN dialog that the system recreated (e.g. after rotation) comes back without its
        // listener, so it gets this screen's callbacks again.
        (requireActivity().supportFragmentManager.findFragmentByTag(TAG_PIN_CODE_DIALOG_FRAGMENT) as? PincodeDialogFragment)
            ?.let { it.setListener(pinCodeListener(it)) }

        // The first fetch is done by onPanelChanged, later ones on resume
        if (!isFirstFetchData) {
            getSecurityMode()
        }
    }

    override fun onPanelChanged() {
        // set default area back
        currentArea = 1

        // Reads the shared current panel, and a null value leaves the button without a name.
        val currentPanelData = GlobalVars.currentPanelLiveData.value
        panelButton.text = currentPanelData?.name

        getSecurityMode()

        // Reset the flag
        isFirstFetchData = false
    }


    // region UI setup

    private fun initUi(v: View) {
        panelButton = v.findViewById(R.id.button_panel_name)
        val currentPanelData = GlobalVars.currentPanelLiveData.value
        panelButton.text = currentPanelData?.name
        panelButton.setOnSingleClickListener {
            showPanelOptionsDialog()
        }

        areaButton = v.findViewById(R.id.button_area)
        areaButton.setOnSingleClickListener {
            showAreaOptionsDialog()
        }

        disarmButton = v.findViewById(R.id.button_disarm)
        armButton = v.findViewById(R.id.button_arm)
        homeButton = v.findViewById(R.id.button_home)
        // One listener serves all three mode buttons and tells them apart by view id.
        val onClickListener = object: View.OnClickListener {
            override fun onClick(v: View?) {
                // An id outside the three buttons falls back to Disarm.
                val securityMode: SecurityMode = when (v?.id) {
                    R.id.button_disarm -> SecurityMode.Disarm
                    R.id.button_arm -> SecurityMode.Arm
                    R.id.button_home -> SecurityMode.Home
                    else -> SecurityMode.Disarm
                }

                // From Disarm any target is allowed, including Disarm again. From Arm only Disarm
                // is allowed, and from Home either Disarm or Arm. For example, with currentMode
                // Arm, tapping Home is ignored.
                val isAllowSettingMode = when (currentMode) {
                    SecurityMode.Disarm -> true
                    SecurityMode.Arm -> (securityMode == SecurityMode.Disarm)
                    SecurityMode.Home -> (securityMode != SecurityMode.Home)
                }
                // An empty list means no fetch has succeeded yet, so there is no area to send the
                // change for.
                if (!isAllowSettingMode || areaDataList.isEmpty()) return

                // The dialog receives the cached area entry and the requested mode, and it hands
                // both back once a PIN is entered.
                val areaData = areaDataList.get(currentArea - 1)
                showPinCodeDialog(areaData, securityMode)
            }
        }
        disarmButton.setOnSingleClickListener(onClickListener)
        armButton.setOnSingleClickListener(onClickListener)
        homeButton.setOnSingleClickListener(onClickListener)

        // Loading
        loadingLayout = v.findViewById(R.id.layout_loading)
    }

    private fun updateLoadingView(isHidden: Boolean) {
        loadingLayout.visibility = if (isHidden) View.GONE else View.VISIBLE
    }

    private fun updateModeUi() {
        // There is nothing to render until a fetch fills the list, so the buttons keep their
        // previous state.
        if (areaDataList.isEmpty()) return

        val areaData = areaDataList[currentArea - 1]
        Log.d(TAG, "[UI] Current areaData = $areaData")

        areaButton.text = "${getString(R.string.v2_area)} ${areaData.area}"
        updateSecurityGroups(areaData.securityMode)
    }

    private fun updateSecurityGroups(securityMode: SecurityMode) {
        // Both the fetched area data and a successful set pass through here, so currentMode tracks
        // the highlighted button.
        currentMode = securityMode
        disarmButton.isSelected = (securityMode == SecurityMode.Disarm)
        armButton.isSelected = (securityMode == SecurityMode.Arm)
        homeButton.isSelected = (securityMode == SecurityMode.Home)
    }

    // endregion

    // region Dialog

    /**
     * Show panel options dialog with RecyclerView
     */
    private fun showPanelOptionsDialog() {
        val alertDialog: AlertDialog = AlertDialog.Builder(context).create()
        val layOutInflater = LayoutInflater.from(context)
        val dialogView = layOutInflater.inflate(R.layout.list_dialog_options, null, false)

        val recyclerView = dialogView.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)

        // Only sets the shared current panel and closes the dialog; this method does not refetch
        // or reset the area itself.
        val onSelected = { position: Int ->
            val panelData = GlobalVars.panelList[position]
            GlobalVars.currentPanelLiveData.value = panelData
            alertDialog.dismiss()
        }
        val adapter = DialogRecyclerViewAdapter<PanelData>(requireContext(), onSelected)
        adapter.setData(GlobalVars.panelList)
        recyclerView.adapter = adapter

        alertDialog.setView(dialogView)
        alertDialog.show()
    }

    /**
     * Show area options dialog with RecyclerView
     */
    private fun showAreaOptionsDialog() {
        // Without fetched areas there is nothing to list, so no dialog opens.
        if (areaDataList.isEmpty()) return

        val alertDialog: AlertDialog = AlertDialog.Builder(context).create()
        val layOutInflater = LayoutInflater.from(context)
        val dialogView = layOutInflater.inflate(R.layout.list_dialog_options, null, false)

        val recyclerView = dialogView.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)

        // Stores the chosen entry's area number, not its position, then refetches so updateModeUi
        // renders that area from fresh data.
        val onSelected = { position: Int ->
            currentArea = areaDataList[position].area
            getSecurityMode()
            alertDialog.dismiss()
        }
        val adapter = DialogRecyclerViewAdapter<AreaData>(requireContext(), onSelected)
        adapter.setData(areaDataList)
        recyclerView.adapter = adapter

        alertDialog.setView(dialogView)
        alertDialog.show()
    }

    /**
     * Prompt dialog to input Pincode before setting security mode
     */
    private fun showPinCodeDialog(areaData: AreaData, securityMode: SecurityMode) {
        val fragmentManager = requireActivity().supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        val prev = fragmentManager.findFragmentByTag(TAG_PIN_CODE_DIALOG_FRAGMENT)
        // Removing any earlier PIN dialog in the same transaction keeps a single instance under
        // the tag that onResume looks up.
        if (prev != null) {
            transaction.remove(prev)
        }
        transaction.addToBackStack(null)

        val pinCodeDialog = PincodeDialogFragment.newInstance(areaData, securityMode)
        // The listener captures this dialog, so each callback dismisses the dialog it came from.
        pinCodeDialog.setListener(pinCodeListener(pinCodeDialog))
        // show(transaction, tag) adds the dialog and commits the transaction prepared above.
        pinCodeDialog.show(transaction, TAG_PIN_CODE_DIALOG_FRAGMENT)
    }

    /**
     * The PIN dialog's callbacks; onResume sets them again on a dialog the system recreated.
     * The area and mode come from the dialog's arguments, so they survive the recreation.
     */
    private fun pinCodeListener(pinCodeDialog: PincodeDialogFragment) =
        object: PincodeDialogFragment.OnDialogFragmentInteractionListener {
            override fun didInputedPincode(
                areaData: AreaData?,
                securityMode: SecurityMode?,
                pinCode: String
            ) {
                // The dialog closes before the request, whether or not the returned area and mode
                // are usable.
                pinCodeDialog.dismiss()

                Log.d(TAG, "didInputedPincode")
                Log.d(TAG, "areaData: $areaData")
                Log.d(TAG, "securityMode: $securityMode")

                // A null area or mode leaves nothing to send, so the PIN is dropped.
                if (areaData == null || securityMode == null) return
                setSecurityMode(areaData.area, securityMode, pinCode)
            }

            override fun onDismiss() {
                pinCodeDialog.dismiss()
            }
        }

    // endregion

    // region APIs

    private fun getSecurityMode() {
        // Passing false shows the loading overlay, and both outcome branches hide it again in the
        // callback.
        updateLoadingView(false)
        ServerApiNetworkManager.getSecurityMode { result ->
            updateLoadingView(true)

            when (result) {
                is Result.Success -> {
                    // The list is replaced wholesale, so areas removed on the server disappear.
                    // currentArea falls back to 1 if it no longer fits the new list.
                    areaDataList.clear()
                    areaDataList.addAll(result.value)
                    // For example, currentArea 3 with a new two-area list becomes 1.
                    if (currentArea > areaDataList.size) currentArea = 1
                    updateModeUi()
                }
                is Result.Failure -> {
                    Log.e(TAG, result.reason.toString())
                    // The failure dialog is shown on the hosting activity, and areaDataList keeps
                    // its earlier contents.
                    DialogUtil.showExceptionDialog(requireActivity() as Activity, result.reason)
                }
            }
        }
    }

    private fun setSecurityMode(area: Int, selectedSecurityMode: SecurityMode, pinCode: String) {
        updateLoadingView(false)
        ServerApiNetworkManager.setSecurityMode(area, selectedSecurityMode, pinCode) { result ->
            updateLoadingView(true)

            when (result) {
                is Result.Success -> {
                    // Only the button selection and currentMode change on success; no refetch
                    // follows.
                    updateSecurityGroups(selectedSecurityMode)
                }
                is Result.Failure -> {
                    // On failure the buttons keep showing the old mode.
                    DialogUtil.showExceptionDialog(requireActivity() as Activity, result.reason)
                }
            }
        }
    }

    // endregion
}
