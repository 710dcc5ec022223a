/*
 * Sets up a scene home-screen widget: it reads the widget id from the launching intent, loads that
 * widget's saved scene config, and then runs a chain of REST calls. The chain is account login
 * with the remembered user, then the panel list, then a login to the panel picked in the spinner,
 * then that panel's scenes. WidgetData.authToken is shared across the chain: it holds the account
 * token for the panel list and is then overwritten by the panel token for the scene request. The
 * activity result stays CANCELED until Save stores the checked scenes, refreshes the widget and
 * returns RESULT_OK with the widget id. The scene adapter lets at most three scenes be checked at
 * once.
 */
package com.garlenex.fourSecure.widgets.scene.configs

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.annotation.DrawableRes

import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.ErrorHandler
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.widgets.PanelInfo
import com.garlenex.fourSecure.models.widgets.Scene
import com.garlenex.fourSecure.widgets.PanelListAdapter
import com.garlenex.fourSecure.widgets.WidgetData
import com.garlenex.fourSecure.widgets.scene.SceneAppWidgetProvider
import com.garlenex.fourSecure.widgets.scene.database.SceneEntity

import org.json.JSONObject

class SceneWidgetConfigFragment : CommandFragment() {

    /**
     * Log tag built from the runtime class name; it is used only for the widget id debug line.
     */
    private val TAG = javaClass.simpleName

    /**
     * Stays 0 until onCreateView reads it. A missing activity or missing extras fall back to 0,
     * which equals AppWidgetManager.INVALID_APPWIDGET_ID, so they take the same finish path as an
     * intent without an id.
     */
    private var appWidgetId = 0
    /**
     * Starts as the panel from the saved config, then follows the spinner selection. It is the
     * panel saved on Save and the one used to match saved scenes to fetched ones.
     */
    private var panelMac = ""
    /**
     * Stays empty until a panel is selected in the spinner, so Save stores an empty name if no
     * selection ever fired.
     */
    private var panelName = ""
    /**
     * Kept apart from WidgetData.authToken because a panel login overwrites that shared token.
     * doPanelLogin reads this field so a later panel switch still sends the account token.
     */
    private var accountToken = ""

    internal val panelInfoList = arrayListOf<PanelInfo>()
    internal val sceneList = arrayListOf<Scene>()
    /**
     * The saved scene config for this widget, loaded once in onCreateView and empty on a first
     * setup. Its first entry's panelMac picks the initial panel, and its scene numbers preset the
     * check boxes.
     */
    internal var sceneEntities: List<SceneEntity> = listOf()

    private lateinit var panelSpinner: Spinner
    private lateinit var sceneSpinner: Spinner
    private lateinit var cancelButton: Button
    private lateinit var saveButton: Button

    internal lateinit var panelListAdapter: PanelListAdapter
    internal lateinit var sceneListListAdapter: SceneListAdapter

    companion object {
        fun newInstance() = SceneWidgetConfigFragment()
    }

    /*****************************************************************************************
     * Override Methods
     *****************************************************************************************/
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Set the result to CANCELED. This will cause the widget host to cancel out of the
        // widget placement if the user presses the back button.
        activity?.setResult(Activity.RESULT_CANCELED)

        // The widget host passes the id of the widget being placed in the launching intent's
        // extras.
        appWidgetId = activity?.intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: 0
        Log.d(TAG, "[Widget] appWidgetId = $appWidgetId")
        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Closes the activity when no widget id was given, since there is no widget to
            // configure.
            activity?.finish()
        }

        // Loaded before the UI and the login chain start, because the panel response and the scene
        // response both read these values.
        panelMac = WidgetData.getPanelMac(appWidgetId)
        sceneEntities = WidgetData.getSceneConfig(appWidgetId, panelMac)

        val rootView = inflater.inflate(R.layout.fragment_scene_widget_config, container, false)
        initUi(rootView)

        // Starts the request chain; the panels and scenes appear only after each request in turn
        // succeeds.
        doLogin()

        return rootView
    }

    /*****************************************************************************************
     * private Methods
     *****************************************************************************************/
    private fun initUi(v: View) {
        panelSpinner = v.findViewById(R.id.panel_spinner)
        panelListAdapter = PanelListAdapter(context)
        panelSpinner.adapter = panelListAdapter
        // Filling the adapter and calling setSelection in doGetPanelsPanels can fire this
        // listener. Each selection logs into that panel and reloads its scenes.
        panelSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position indexes panelInfoList directly, which works only because the
                // adapter is given this same list in the same order.
                val panelInfo = panelInfoList[position]
                panelMac = panelInfo.mac
                panelName = panelInfo.name

                doPanelLogin(panelInfo)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        sceneSpinner = v.findViewById(R.id.scene_spinner)
        // Needs an attached context; initUi runs from onCreateView, while the fragment is
        // attached.
        sceneListListAdapter = SceneListAdapter(context!!)
        sceneSpinner.adapter = sceneListListAdapter

        cancelButton = v.findViewById(R.id.cancel_button)
        cancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.setResult(Activity.RESULT_CANCELED)
                activity?.finish()
            }
        })

        saveButton = v.findViewById(R.id.save_button)
        saveButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Saves only the scenes checked in the adapter, together with the currently
                // selected panel's mac and name.
                WidgetData.saveSceneConfig(appWidgetId, panelMac, panelName, sceneListListAdapter.getSelectionItems())

                // Refreshes the widget before finishing so it shows the new config at once.
                SceneAppWidgetProvider.updateWidget(appWidgetId)

                // The host places the widget only for RESULT_OK with EXTRA_APPWIDGET_ID in the
                // result intent; every other exit leaves the CANCELED result set in onCreateView.
                val resultValue = Intent()
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                activity?.setResult(Activity.RESULT_OK, resultValue)
                activity?.finish()
            }
        })
    }

    private fun doLogin() {
        val command = HomePortalCommands.AUTH_LOGIN
        val params = JSONObject()

        val loginUser = WidgetData.getLastLoginUser()
        // An empty account means no remembered login. The dialog asks the user to enable
        // remember-me, closing it finishes the activity, and no request is sent.
        if (loginUser.account.isEmpty()) {
            val dialog = DialogUtils.showCommonDialog(context,
                null, null, null,
                getString(R.string.v2_mg_widget_enable_check_remember_me_first),
                { activity?.finish() }
            )

            // Kept in the fragment's dialog list inherited from CommandFragment.
            mDialogs.add(dialog)

            return
        }

        params.put("account", loginUser.account)
        params.put("password", loginUser.password)
        // No token is passed because the user is not authenticated yet; the remembered account and
        // password go in the body.
        sendRESTCommand(command, null, params,
            object : VolleyResponseListener(this@SceneWidgetConfigFragment, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        val token = responseJsonObject.optString("token")
                        // The account token is stored so the panel list request and panel logins can use it.
                        WidgetData.authToken = token
                        accountToken = token
                        doGetPanelsPanels()
                    }
                }
            },
            object : VolleyErrorListener(this@SceneWidgetConfigFragment, true, command) {
                override fun onErrorExecute(error: VolleyError, referencedFragment: CommandFragment) {
                    // Failed requests end the chain here; a toast shows only when ErrorHandler can
                    // build an error response, and otherwise nothing is shown.
                    val errorResponse = ErrorHandler.getErrorResponse(error, command)
                    if (errorResponse != null) {
                        UIHelper.showToast(errorResponse.message)
                    }
                }
            }, true, null
        )
    }

    internal fun doGetPanelsPanels() {
        val command = HomePortalCommands.PANELS_PANELS_GET
        val params = JSONObject()
        params.put("version", "2")

        // At this point WidgetData.authToken holds the account token set by doLogin.
        sendRESTCommand(command, WidgetData.authToken, params,
            object : VolleyResponseListener(this@SceneWidgetConfigFragment, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        // With org.json, a missing "data" object throws JSONException, while a
                        // missing "panel" array gives null and leads to the no-supported-panel
                        // dialog.
                        val panelInfoArray = responseJsonObject.getJSONObject("data")
                            .optJSONArray("panel")
                        if (panelInfoArray != null && panelInfoArray.length() > 0) {
                            panelInfoList.clear()
                            for (i: Int in 0 until panelInfoArray.length()) {
                                val jsonObject = panelInfoArray.getJSONObject(i)
                                val mac = jsonObject.optString("mac")
                                val name = jsonObject.optString("name")
                                val xmlVersion = jsonObject.optString("xml_version")
                                // Flags arrive as strings, and only "1" counts as true; a missing
                                // key defaults to "0", which gives false.
                                val isMaster = jsonObject.optString("master", "0") == "1"
                                val isFavorite = jsonObject.optString("favorite", "0") == "1"
                                val type = jsonObject.optString("type")
                                val isSubscribed = jsonObject.optString("is_subscribed", "0") == "1"

                                val panelInfo = PanelInfo(
                                    mac = mac,
                                    name = name,
                                    xmlVersion = xmlVersion,
                                    isMaster = isMaster,
                                    isFavorite = isFavorite,
                                    type = type,
                                    isSubscribed = isSubscribed
                                )
                                panelInfoList.add(panelInfo)
                            }

                            // Filtering runs before the emptiness check, so a list holding only
                            // unsupported panels also ends in the no-supported-panel dialog.
                            toSupportWidgetList(panelInfoList)

                            if (panelInfoList.isEmpty()) {
                                val msg = getString(R.string.v2_mg_no_support_panel)
                                showDialog(msg)
                            }

                            panelListAdapter.setData(panelInfoList)
                            // With no saved config, selectedMac is null; that null, or a saved mac
                            // absent from the list, gives index -1, so no saved panel is restored.
                            val selectedMac = sceneEntities.firstOrNull()?.panelMac
                            val selectionIndex = panelInfoList.indexOfFirst { it.mac == selectedMac }
                            panelSpinner.setSelection(selectionIndex)
                        } else {
                            val msg = getString(R.string.v2_mg_no_support_panel)
                            showDialog(msg)
                        }
                    }
                }
            },
            object: VolleyErrorListener(this@SceneWidgetConfigFragment, true, command) {
                override fun onErrorExecute(error: VolleyError, referencedFragment: CommandFragment) {
                    val errorResponse = ErrorHandler.getErrorResponse(error, command)
                    if (errorResponse != null) {
                        UIHelper.showToast(errorResponse.message)
                    }
                }
            }, true, null
        )
    }

    /**
     * Sends the account token field rather than WidgetData.authToken, because after any earlier
     * panel login the shared token holds a panel token.
     */
    private fun doPanelLogin(panelInfo: PanelInfo) {
        val command = HomePortalCommands.PANELS_PANEL_POST
        val params = JSONObject()
        params.put("mac", panelInfo.mac)
        sendRESTCommand(command, accountToken, params,
            object : VolleyResponseListener(this@SceneWidgetConfigFragment, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        val token = responseJsonObject.optString("token")
                        // The panel token replaces the shared token so doGetHAScenes runs against
                        // this panel.
                        WidgetData.authToken = token
                        doGetHAScenes()
                    }
                }
            },
            object: VolleyErrorListener(this@SceneWidgetConfigFragment, true, command) {
                override fun onErrorExecute(error: VolleyError, referencedFragment: CommandFragment) {
                    val errorResponse = ErrorHandler.getErrorResponse(error, command)
                    if (errorResponse != null) {
                        UIHelper.showToast(errorResponse.message)
                    }
                }
            }, true, null
        )
    }

    internal fun doGetHAScenes() {
        val command = HomePortalCommands.HA_SCENES
        val params = JSONObject()

        sendRESTCommand(command, WidgetData.authToken, params,
            object : VolleyResponseListener(this@SceneWidgetConfigFragment, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        // Cleared first so switching panels replaces the scenes. A response
                        // without a "data" array leaves the list empty, and the adapter is cleared
                        // too.
                        sceneList.clear()
                        responseJsonObject.optJSONArray("data")?.let { jsonArray ->
                            for (i in 0 until jsonArray.length()) {
                                val jsonObject = jsonArray.getJSONObject(i)
                                val scene = Scene(jsonObject)
                                // The saved scene number is compared as a string, because the
                                // Scene's sceneNumber is matched in string form; only the saved
                                // panel's scenes are checked.
                                scene.isChecked = sceneEntities.any { it.panelMac == panelMac && it.sceneNumber.toString() == scene.sceneNumber }
                                sceneList.add(scene)
                            }
                        }

                        // The adapter copies the list and recounts the preset check marks, which
                        // sets how many more scenes may be checked.
                        sceneListListAdapter.setData(sceneList)
                    }
                }
            },
            object : VolleyErrorListener(this@SceneWidgetConfigFragment, true, command) {
                override fun onErrorExecute(error: VolleyError, referencedFragment: CommandFragment) {
                    val errorResponse = ErrorHandler.getErrorResponse(error, command)
                    if (errorResponse != null) {
                        UIHelper.showToast(errorResponse.message)
                    }
                }
            }, true, null
        )
    }

    /**
     * The only button finishes the activity, so both no-supported-panel cases end the
     * configuration.
     */
    internal fun showDialog(msg: String) {
        val dialog = DialogUtils.showCommonDialog(context,
            null, getString(R.string.v2_ok), null,
            msg,
            { activity?.finish() }
        )
        mDialogs.add(dialog)
    }

    /**
     * Filters the given list in place. Kept panels go into a temporary list first, because
     * removing from the list while looping over it would throw. Example: versions "5","6","7"
     * leave "5","7" in their original order.
     */
    internal fun toSupportWidgetList(panels: ArrayList<PanelInfo>) {
        val supportWidgetList: ArrayList<PanelInfo> = arrayListOf()
        for (panel in panels) {
            when (panel.xmlVersion) {
                // panels with xml version 6 have no widget support
                "6" -> {}
                else -> supportWidgetList.add(panel)
            }
        }
        panels.clear()
        panels.addAll(supportWidgetList)

    }

    /*****************************************************************************************
     * Inner Class
     *****************************************************************************************/
    internal class SceneListAdapter(val context: Context) : BaseAdapter() {

        /**
         * Inflater created on first use from the adapter's context.
         */
        private val layoutInflater: LayoutInflater by lazy { LayoutInflater.from(context) }
        private val items = arrayListOf<Scene>()
        /**
         * Number of checked items. setData recomputes it from the items, and each check box or row
         * tap adjusts it by one. New checks are refused once it reaches 3.
         */
        private var count = 0

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Scene {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            // Ids come from the Scene's hash code, not from its position.
            return items[position].hashCode().toLong()
        }

        /**
         * The collapsed spinner shows the number of checked scenes, not a scene name. A new view
         * is inflated on every call and convertView is ignored.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = layoutInflater.inflate(R.layout.spinner_text, parent, false)
            view.findViewById<TextView>(android.R.id.text1)
                .text = count.toString()

            return view
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = layoutInflater.inflate(R.layout.widget_config_list_item_scene, parent, false)
            val checkBox = view.findViewById<CheckBox>(R.id.check_box)
            val sceneIconImageView = view.findViewById<ImageView>(R.id.scene_icon_image_view)
            val sceneNameTextView = view.findViewById<TextView>(R.id.scene_name_text_view)

            val item = getItem(position)
            // Set before the listener is attached, so restoring the saved state on this new view
            // does not count as a user change.
            checkBox.isChecked = item.isChecked
            checkBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    // At the cap a tap can only uncheck. Example: with 3 checked, tapping a fourth
                    // box changes only the box, item.isChecked stays false and count stays 3, and
                    // notifyDataSetChanged redraws the box as unchecked.
                    if (count >= 3){
                        if (item.isChecked) {
                            item.isChecked = !item.isChecked
                            count--
                        }
                    } else {
                        // Below the cap the item follows the box state, and count moves by one in
                        // the same direction.
                        item.isChecked = isChecked
                        if (item.isChecked) {
                            count += 1
                        } else {
                            count -= 1
                        }
                    }

                    // Redraws the rows and the collapsed count text so both match the item states
                    // and count.
                    notifyDataSetChanged()
                }
            })

            sceneIconImageView.setImageResource(getSceneImageResource(item.sceneType))
            sceneNameTextView.text = item.name

            // A tap on the row follows the same cap rules, but it flips the item's own state
            // instead of reading a check box.
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (count >= 3) {
                        if (item.isChecked) {
                            item.isChecked = !item.isChecked
                            count--
                        }
                    } else {
                        item.isChecked = !item.isChecked
                        if (item.isChecked) {
                            count += 1
                        } else {
                            count -= 1
                        }
                    }

                    notifyDataSetChanged()
                }
            })

            return view
        }

        @DrawableRes
        private fun getSceneImageResource(sceneType: String): Int {
            // Any scene type not listed, including an empty one, gets the home icon.
            return when (sceneType) {
                "disarm" -> R.drawable.scenedetail_disarm_off
                "arm" -> R.drawable.scenedetail_arm_off
                "wakeup" -> R.drawable.scenedetail_wakeup_off
                "cold" -> R.drawable.scenedetail_cold_off
                "sleep" -> R.drawable.scenedetail_sleep_off
                "heat" -> R.drawable.scenedetail_heat_off
                "party" -> R.drawable.scenedetail_party_off
                else -> R.drawable.scenedetail_home_off
            }
        }

        /**
         * Returns the checked scenes in list order; Save stores this list as the widget's config.
         */
        fun getSelectionItems(): List<Scene> {
            return items.filter { it.isChecked }
        }

        fun setData(scenes: ArrayList<Scene>) {
            items.clear()
            items.addAll(scenes)
            // Recounted from the preset check marks. Example: two saved scenes matched on this
            // panel give count 2, so only one more can be checked.
            count = items.count { it.isChecked }

            notifyDataSetChanged()
        }
    }
}
