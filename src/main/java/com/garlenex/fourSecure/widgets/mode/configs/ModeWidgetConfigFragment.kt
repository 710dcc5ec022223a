/*
 * Runs the setup screen for a mode widget. It signs in with the remembered account, lists that
 * account's panels, signs in to the chosen panel to read its areas, and stores the chosen panel
 * and area for the widget id. Control moves through a chain of REST callbacks: doLogin, then
 * doGetPanelsPanels, then on each panel selection doPanelLogin and doGetPanelArea, so each request
 * starts only after the one before it succeeded. WidgetData.authToken is rewritten at each login
 * step, while accountToken keeps the account-level token. The activity result stays cancelled
 * until Save writes the config, redraws the widget and returns the widget id.
 */
package com.garlenex.fourSecure.widgets.mode.configs

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner
import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.ErrorHandler
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.AreaSpinnerAdapter
import com.garlenex.fourSecure.models.widgets.PanelInfo
import com.garlenex.fourSecure.widgets.PanelListAdapter
import com.garlenex.fourSecure.widgets.WidgetData
import com.garlenex.fourSecure.widgets.mode.ModeAppWidgetProvider
import com.garlenex.fourSecure.widgets.mode.database.ModeEntity
import org.json.JSONObject

/**
 * Hosted by the widget configuration activity; it reads that activity's launching intent and sets
 * its result.
 */
class ModeWidgetConfigFragment : CommandFragment() {
    private val TAG = ModeWidgetConfigFragment::class.java.simpleName
    /**
     * The widget being configured: 0 when the intent has no extras, INVALID_APPWIDGET_ID when the
     * extras lack the id.
     */
    private var appWidgetId = 0
    private lateinit var saveButton: Button
    private lateinit var cancelButton: Button
    private lateinit var panelListAdapter: PanelListAdapter
    private lateinit var areaListAdapter: AreaSpinnerAdapter
    private lateinit var panelSpinner: Spinner
    private lateinit var areaSpinner: Spinner
    /**
     * The spinner listener fills these; they stay empty until a panel is selected, and Save stores
     * whatever they hold.
     */
    private var panelMac = ""
    private var panelName = ""
    /**
     * Set only by doLogin and sent with every panel login request.
     */
    private var accountToken = ""
    private var area = "" // panel area => "1", "2", ...
    /**
     * The saved config for this widget id, read once in onCreateView; it is used only to preselect
     * its panel and area.
     */
    private var modeEntity: ModeEntity? = null

    /**
     * The panel adapter gets this same list object, so a spinner position indexes straight into
     * it.
     */
    val panelInfoList = arrayListOf<PanelInfo>()
    val areaList = arrayListOf<String>()  // panel area => "area 1", "area 2" ... (multi-area panel)

    companion object {
        fun newInstance(): ModeWidgetConfigFragment {
            return ModeWidgetConfigFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Set first so that leaving the screen any way other than Save reports a cancel, and the
        // host does not keep a widget that was never configured.
        activity?.setResult(Activity.RESULT_CANCELED)
        // Find the widget id from the intent.
        val intent = activity?.intent
        val extras = intent?.extras
        appWidgetId = extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) ?: 0
        Log.d(TAG, "[Widget] appWidgetId = $appWidgetId")
        // If they gave us an intent without the widget id, just bail.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            activity?.finish()
        }
        // Read before the UI is built so the load callbacks can match the stored panel MAC and
        // area.
        modeEntity = WidgetData.getModeConfig(appWidgetId)

        val v = inflater.inflate(R.layout.fragment_mode_widget_config, container, false)
        initUi(v)
        // Starts the request chain; the spinners stay empty until its callbacks fill them.
        doLogin()

        return v
    }

    private fun initUi(v: View) {
        panelSpinner = v.findViewById(R.id.panel_spinner)
        panelListAdapter = PanelListAdapter(context)
        panelSpinner.adapter = panelListAdapter
        // Fires on every selection, including one set in code after the list loads, and each
        // selection signs in to that panel and reloads its areas.
        panelSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, selectedPosition: Int, p3: Long) {
                val selectedPanelInfo = panelInfoList[selectedPosition]
                panelMac = selectedPanelInfo.mac
                panelName = selectedPanelInfo.name

                doPanelLogin(selectedPanelInfo)
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }

        areaSpinner = v.findViewById(R.id.area_spinner)
        areaListAdapter = AreaSpinnerAdapter(context, R.layout.spinner_text, android.R.id.text1, areaList)
        areaSpinner.adapter = areaListAdapter
        areaSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, selectedPosition: Int, p3: Long) {
                // Positions start at 0 and areas at 1: position 0 gives "1", position 2 gives "3".
                area = (selectedPosition + 1).toString()
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }

        cancelButton = v.findViewById(R.id.cancel_button)
        cancelButton.setOnClickListener {
            activity?.setResult(Activity.RESULT_CANCELED)
            activity?.finish()
        }

        saveButton = v.findViewById(R.id.save_button)
        saveButton.setOnClickListener {
            // Stores the selection first, then asks the provider to redraw this widget id.
            WidgetData.saveModeConfig(appWidgetId, panelMac, panelName, area)
            ModeAppWidgetProvider.updateWidget(appWidgetId)

            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // The host keeps the new widget only on RESULT_OK with the same EXTRA_APPWIDGET_ID.
            activity?.setResult(Activity.RESULT_OK, resultValue);
            activity?.finish();
        }
    }

    private fun doLogin() {
        val command = HomePortalCommands.AUTH_LOGIN
        val jsonParams = JSONObject()

        val loginUser = WidgetData.getLastLoginUser()
        // Without a remembered account there is nothing to sign in with, so no request is sent and
        // closing the dialog ends the activity.
        if (loginUser.account.isEmpty()) {
            val showCommonDialog = DialogUtils.showCommonDialog(context, null, null, null,
                getString(R.string.v2_mg_widget_enable_check_remember_me_first),
                { activity?.finish() })
            mDialogs.add(showCommonDialog)
            return
        }
        jsonParams.put("account", loginUser.account)
        jsonParams.put("password", loginUser.password)
        // The token argument is null because this call is what obtains the token.
        sendRESTCommand(command, null, jsonParams,
            object : VolleyResponseListener(this@ModeWidgetConfigFragment, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    // The response is read only when this check passes; otherwise the chain stops
                    // here.
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        // --------- response data ---------
                        val token = responseJsonObject.optString("token")
                        // This token replaces the stored one, and the panel list request below
                        // reads it back; panel logins use the kept account token.
                        WidgetData.authToken = token
                        accountToken = token
                        doGetPanelsPanels()
                    }
                }
            },
            object : VolleyErrorListener(this@ModeWidgetConfigFragment, true, command) {
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    val errorResponse = ErrorHandler.getErrorResponse(volleyError, command)
                    // Errors that ErrorHandler cannot map to a response are dropped without a
                    // toast.
                    if (errorResponse!= null) {
                        UIHelper.showToast(errorResponse.message)
                    }
                }
            }, true, null)
    }

    fun doGetPanelsPanels() {
        val command = HomePortalCommands.PANELS_PANELS_GET
        val jsonParams = JSONObject()
        jsonParams.put("version", "2")
        sendRESTCommand(command, WidgetData.authToken, jsonParams,
            object : VolleyResponseListener(this@ModeWidgetConfigFragment, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        // --------- response data ---------
                        val dataJsonObject = responseJsonObject.getJSONObject("data")

                        // ---- panellist json array ----
                        val panelListArray = dataJsonObject.optJSONArray("panel")
                        // A null or empty array shows the no-support dialog and leaves the earlier
                        // list untouched.
                        if (panelListArray != null && panelListArray.length() > 0) {
                            panelInfoList.clear()
                            for (i in 0 until panelListArray.length()) {
                                // ---- panel json object ----
                                val panelJsonObject = panelListArray.getJSONObject(i)

                                val mac = panelJsonObject.optString("mac")
                                val name = panelJsonObject.optString("name")
                                val xmlVersion = panelJsonObject.optString("xml_version")
                                // "1" gives true; any other value, or a missing key read as "0",
                                // gives false.
                                val master = panelJsonObject.optString("master", "0") == "1"
                                val favorite = panelJsonObject.optString("favorite", "0") == "1"
                                val type = panelJsonObject.optString("type")
                                val isSubscribed = panelJsonObject.optString("is_subscribed", "0") == "1"

                                val panelInfo = PanelInfo(mac, name, xmlVersion, master, favorite, type, isSubscribed)
                                panelInfoList.add(panelInfo)
                            }
                            // Filtering comes before the empty check, so an account whose panels
                            // all have xml version 6 also gets the no-support dialog.
                            toSupportWidgetList(panelInfoList)
                            if (panelInfoList.isEmpty()) {
                                val msg = getString(R.string.v2_mg_no_support_panel)
                                showDialog(msg)
                            }
                            panelListAdapter.setData(panelInfoList)
                            // This is -1 when there is no saved config or its panel is not in the
                            // filtered list.
                            val index = panelInfoList.indexOfFirst { it.mac == modeEntity?.panelMac }
                            panelSpinner.setSelection(index)
                        } else {
                            val msg = getString(R.string.v2_mg_no_support_panel)
                            showDialog(msg)
                        }
                    }
                }
            },
            object : VolleyErrorListener(this@ModeWidgetConfigFragment, true, command) {
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    val errorResponse = ErrorHandler.getErrorResponse(volleyError, command)
                    if (errorResponse!= null) {
                        UIHelper.showToast(errorResponse.message)
                    }
                }
            }, true, null)
    }

    private fun doPanelLogin(panelInfo: PanelInfo) {
        val command = HomePortalCommands.PANELS_PANEL_POST
        val jsonParams = JSONObject()
        jsonParams.put("mac", panelInfo.mac)
        // Uses accountToken rather than WidgetData.authToken, because after an earlier panel login
        // the shared token holds that panel's token.
        sendRESTCommand(command, accountToken, jsonParams,
            object : VolleyResponseListener(this@ModeWidgetConfigFragment, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        // --------- response data ---------
                        val token = responseJsonObject.optString("token")
                        // The panel token replaces the shared one, and doGetPanelArea reads it
                        // back.
                        WidgetData.authToken = token
                        doGetPanelArea()
                    }
                }
            },
            object : VolleyErrorListener(this@ModeWidgetConfigFragment, true, command) {
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    val errorResponse = ErrorHandler.getErrorResponse(volleyError, command)
                    if (errorResponse!= null) {
                        UIHelper.showToast(errorResponse.message)
                    }
                }
            }, true, null)
    }

    fun doGetPanelArea() {
        val command = HomePortalCommands.PANEL_AREA
        val jsonParams = JSONObject()

        sendRESTCommand(command, WidgetData.authToken, jsonParams,
            object : VolleyResponseListener(this@ModeWidgetConfigFragment, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        // --------- response data ---------
                        val array = responseJsonObject.getJSONArray("data")

                        areaList.clear()
                        // One entry per area, numbered from 1.
                        for (i in 1..array.length()) {
                            val str = String.format("%s %d", getString(R.string.v2_area), i)
                            areaList.add(str)
                        }
                        areaListAdapter.setData(areaList)

                        // Rebuilds the label for the saved area. For example, area "2" gives the
                        // v2_area text followed by 2, found at index 1, so the spinner reselects
                        // it and its listener sets area back to "2".
                        val areaString = String.format("%s %s", getString(R.string.v2_area), modeEntity?.area)
                        val index = areaList.indexOf(areaString)
                        areaSpinner.setSelection(index)
                    }
                }
            },
            object : VolleyErrorListener(this@ModeWidgetConfigFragment, true, command) {
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    val errorResponse = ErrorHandler.getErrorResponse(volleyError, command)
                    if (errorResponse!= null) {
                        UIHelper.showToast(errorResponse.message)
                    }
                }
            }, true, null)
    }

    /**
     * Shown when no supported panel is found; its OK action closes the activity.
     */
    fun showDialog(msg: String) {
        val dialog = DialogUtils.showCommonDialog(context, null, getString(R.string.v2_ok), null,
            msg,
            {
                activity?.finish()
            })
        mDialogs.add(dialog)
    }

    /**
     * Removes the panels that do not support the widget (xml version 6) from the given list in place.
     * */
    fun toSupportWidgetList(panelInfos: ArrayList<PanelInfo>) {
        // Example: panels with xml versions "5", "6" and "7" leave "5" and "7".
        val toList = panelInfos.filterNot { it.xmlVersion == "6" }.toList()
        // The list is cleared and refilled rather than replaced, so callers holding it, such as
        // panelInfoList, see the result.
        panelInfos.clear()
        panelInfos.addAll(toList)
    }
}
