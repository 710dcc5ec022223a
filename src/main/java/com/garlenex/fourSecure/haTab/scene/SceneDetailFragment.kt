/*
 * Shows one home-automation scene and lets the user either create a new one or view and edit an
 * existing one, talking to the server through the REST helpers inherited from
 * PollingCommandFragment. A null mScene means create mode; a non-null one starts in view mode, and
 * the options-menu edit item switches it to edit mode. The chosen scene type is held only in the
 * visibility of the circle images: circleType sets it, getCircledType reads it back when saving.
 * Saving posts the scene, then doGetScene fetches it again, which replaces mScene and returns the
 * screen to view mode.
 */
package com.garlenex.fourSecure.haTab.scene

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.android.volley.NetworkResponse
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.models.ScenesCenter
import com.google.gson.Gson

import java.io.UnsupportedEncodingException

import org.json.JSONException
import org.json.JSONObject

class SceneDetailFragment : PollingCommandFragment() {
    private val TAG = SceneDetailFragment::class.java.simpleName

    /**
     * The scene being shown, or null while a new scene is being created; doGetScene replaces it
     * with a fresh Scene after each successful fetch, so after the first save the fragment uses
     * the update path.
     */
    internal var mScene: Scene? = null
    /**
     * Child fragment that shows the scene's actions and builds mActionString; it must exist before
     * showEditModeUI or showViewModeUI runs, because both call setEditalbe on it.
     */
    private lateinit var mActionDisplayFragment: ActionDisplayFragment

    private lateinit var mEditBlock: View
    private lateinit var mNoneditBlock: View
    private lateinit var mBottomButtonsBlock: View
    private lateinit var mSaveButton: Button
    private lateinit var mCancelButton: Button
    private lateinit var mSceneNameEdittext: EditText
    private lateinit var mIcon: ImageView
    private lateinit var mTitleTextview: TextView
    private lateinit var mEditIcon: ImageView
    /**
     * Nullable because the edit menu is only inflated for an existing scene and never when
     * sXML_Version is 2; until then showViewModeUI has no item to show.
     */
    private var mEditMenuItem: MenuItem? = null

    /**
     * Each scene type has a clickable type icon and a circle image; exactly one visible circle
     * marks the selected type.
     */
    private lateinit var mCircleArm: ImageView
    private lateinit var mTypeArm: ImageView
    private lateinit var mCircleHome: ImageView
    private lateinit var mTypeHome: ImageView
    private lateinit var mCircleDisarm: ImageView
    private lateinit var mTypeDisarm: ImageView
    private lateinit var mCircleHeat: ImageView
    private lateinit var mTypeHeat: ImageView
    private lateinit var mCircleCold: ImageView
    private lateinit var mTypeCold: ImageView
    private lateinit var mCircleParty: ImageView
    private lateinit var mTypeParty: ImageView
    private lateinit var mCircleSleep: ImageView
    private lateinit var mTypeSleep: ImageView
    private lateinit var mCircleWakeup: ImageView
    private lateinit var mTypeWakeup: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)

        val childFragmentManager = childFragmentManager
        // The action fragment is created before the layout is inflated; commit() is asynchronous,
        // so the transaction runs once the returned view, which holds R.id.action_container, is
        // attached.
        mActionDisplayFragment = ActionDisplayFragment.newInstance(false)
        childFragmentManager.beginTransaction()
                .add(R.id.action_container, mActionDisplayFragment)
                .commit()

        val view = inflater.inflate(R.layout.fragment_scene_detail, container, false)
        mEditBlock = view.findViewById(R.id.edit_mode_block)
        mNoneditBlock = view.findViewById(R.id.nonedit_mode_block)
        mBottomButtonsBlock = view.findViewById(R.id.bottom_buttons)
        mSaveButton = view.findViewById(R.id.save_button)
        mCancelButton = view.findViewById(R.id.cancel_button)
        mSceneNameEdittext = view.findViewById(R.id.scene_name_editText)
        mIcon = view.findViewById(R.id.item_scene_icon_image_view)
        mTitleTextview = view.findViewById(R.id.name_text_view)
        mEditIcon = view.findViewById(R.id.edit_icon_image_view)
        mCircleArm = view.findViewById(R.id.arm_circle)
        mTypeArm = view.findViewById(R.id.arm_type)
        mCircleHome = view.findViewById(R.id.home_circle)
        mTypeHome = view.findViewById(R.id.home_type)
        mCircleDisarm = view.findViewById(R.id.disarm_circle)
        mTypeDisarm = view.findViewById(R.id.disarm_type)
        mCircleHeat = view.findViewById(R.id.heat_circle)
        mTypeHeat = view.findViewById(R.id.heat_type)
        mCircleCold = view.findViewById(R.id.cold_circle)
        mTypeCold = view.findViewById(R.id.cold_type)
        mCircleParty = view.findViewById(R.id.party_circle)
        mTypeParty = view.findViewById(R.id.party_type)
        mCircleSleep = view.findViewById(R.id.sleep_circle)
        mTypeSleep = view.findViewById(R.id.sleep_type)
        mCircleWakeup = view.findViewById(R.id.wakeup_circle)
        mTypeWakeup = view.findViewById(R.id.wakeup_type)

        // Wires the type icons so that a click moves the selection circle, which getCircledType
        // later reads when saving.
        initTypeButtons()

        // Save runs in three steps: validate the name, require at least one action, then create or
        // update depending on whether mScene is null.
        mSaveButton.setOnClickListener {
            // validated throws a ValidationException subtype on bad input; each caught subtype
            // logs its message, shows it as a toast when it is non-null, and stops the save.
            try {
                mSceneNameEdittext.text.toString().validated(ValidatorType.normal)
            } catch (e: ValidationException.IsEmptyException) {
                val message = e.message
                LogUtils.d(TAG, message ?: "")
                if (message != null) {
                    UIHelper.showToast(message)
                }
                return@setOnClickListener
            } catch (e: ValidationException.LengthLimitException) {
                val message = e.message
                LogUtils.d(TAG, message ?: "")
                if (message != null) {
                    UIHelper.showToast(message)
                }
                return@setOnClickListener
            } catch (e: ValidationException.InvalidFormatException) {
                val message = e.message
                LogUtils.d(TAG, message ?: "")
                if (message != null) {
                    UIHelper.showToast(message)
                }
                return@setOnClickListener
            } catch (e: ValidationException.ContainsSpecialCharException) {
                val message = e.message
                LogUtils.d(TAG, message ?: "")
                if (message != null) {
                    UIHelper.showToast(message)
                }
                return@setOnClickListener
            } catch (e: ValidationException.ConfirmPasswordNotMatchPasswordException) {
                val message = e.message
                LogUtils.d(TAG, message ?: "")
                if (message != null) {
                    UIHelper.showToast(message)
                }
                return@setOnClickListener
            }

            // An empty mActionString means no action was chosen, so nothing is sent and only a
            // toast is shown.
            if (mActionDisplayFragment.mActionString == "") {
                UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_at_least_one_action_required))
            } else {
                if (null == mScene) {
                    doPostNewScene()
                } else {
                    doUpdateCurrentScene()
                }
            }
        }

        // Cancel asks for confirmation before discarding edits.
        mCancelButton.setOnClickListener {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("")
            builder.setMessage(R.string.v2_mg_confirm_cancel)
            builder.setPositiveButton(R.string.v2_yes) { _, _ ->
                if (null == mScene) {
                    finishCurrentActivity()
                } else {
                    // For an existing scene, edits are thrown away by fetching the stored scene
                    // again; the response handler resets mScene and returns to view mode.
                    doGetScene(mScene?.mNo)
                }
            }
            val dialog = builder.create()
            // The dialog is added to mDialogs from the base class as well as being shown.
            mDialogs.add(dialog)
            dialog.show()
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
        }

        // The starting mode follows from how newInstance was called: a scene argument opens in
        // view mode, null opens in edit mode.
        if (null != mScene) {
            showViewModeUI()
            LogUtils.d("acme.homeapp", "[SceneDetailFragment][onCreateView] mScene is not null, in viewing current scene mode")
        } else {
            LogUtils.d("acme.homeapp", "[SceneDetailFragment][onCreateView] mScene is null, in edit mode")
            // A new scene starts with the arm type preselected, so getCircledType has a type to
            // return even if the user never taps one.
            circleType(mTypeArm)
            showEditModeUI()
        }
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // With sXML_Version 2 no edit item is inflated, so an existing scene cannot be switched to
        // edit mode from the menu.
        if (com.garlenex.fourSecure.GlobalInfo.sXML_Version == 2) {
            return
        }
        if (null != mScene) {
            inflater.inflate(R.menu.menu_edit_button, menu)
            mEditMenuItem = menu.findItem(R.id.edit_button)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Entering edit mode from the menu preselects the stored type, fills in the stored name
        // and hides the edit item; showViewModeUI shows it again.
        if (item.itemId == R.id.edit_button) {
            showEditModeUI()
            circleViewByTypeString(mScene?.mType)
            mSceneNameEdittext.setText(mScene?.mName)
            item.isVisible = false
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows the editing controls and the save/cancel buttons, and makes the action list editable.
     */
    private fun showEditModeUI() {
        mEditBlock.visibility = View.VISIBLE
        mNoneditBlock.visibility = View.GONE
        mBottomButtonsBlock.visibility = View.VISIBLE
        mActionDisplayFragment.setEditalbe(true)
    }

    /**
     * Needs a non-null mScene, because it dereferences it with !!; it is called from onCreateView
     * when a scene was passed in, and after each successful fetch in doGetScene.
     */
    internal fun showViewModeUI() {
        mEditBlock.visibility = View.GONE
        mNoneditBlock.visibility = View.VISIBLE
        mBottomButtonsBlock.visibility = View.GONE
        mActionDisplayFragment.setEditalbe(false)
        // The header icon and title come from the current scene, so after a fetch they show the
        // values the server returned.
        mIcon.setImageResource(UIHelper.getSceneIconResourceID(mScene!!.mType))
        mTitleTextview.text = mScene?.mName
        // Gives the action fragment the scene's stored action string, which also replaces any
        // unsaved edits in that fragment.
        mActionDisplayFragment.updateActionViews(mScene!!.mAction)
        // Safe-call because the menu item may not exist yet or may never be created.
        mEditMenuItem?.isVisible = true

        // After leaving edit mode the soft keyboard is hidden; this only happens while the
        // fragment has a view, since requireView() would throw without one.
        val manager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (view != null) {
            manager.hideSoftInputFromWindow(requireView().windowToken, 0)
        }
        if (null != mScene) {
            LogUtils.d("acme.homeapp", mScene.toString())
        }
    }

    /**
     * Every type icon uses the same handler; circleType tells them apart by object identity.
     */
    private fun initTypeButtons() {
        mTypeArm.setOnClickListener { v -> circleType(v) }
        mTypeHome.setOnClickListener { v -> circleType(v) }
        mTypeDisarm.setOnClickListener { v -> circleType(v) }
        mTypeHeat.setOnClickListener { v -> circleType(v) }
        mTypeCold.setOnClickListener { v -> circleType(v) }
        mTypeParty.setOnClickListener { v -> circleType(v) }
        mTypeSleep.setOnClickListener { v -> circleType(v) }
        mTypeWakeup.setOnClickListener { v -> circleType(v) }
    }

    // return scene index number as character String
    // if all available index numbers are all in scenes, return null
    private fun findAvailableSceneIndex(): String? {
        // Only scenes whose mNo matches a candidate number count as taken; any other mNo is
        // ignored by the filter below.
        val scenes = ScenesCenter.getInstace().scenes
        val sceneNumberHash = HashMap<String, String>()
        // Candidate numbers are built from sceneMaxCount in the flavor; a count of zero yields no
        // candidates and the method returns null.
        var sceneIndexArray = Array(FlavorFactory.getFlavorInstance().sceneMaxCount) { "" }

        //init sceneIndexArray
        for (i in 0 until FlavorFactory.getFlavorInstance().sceneMaxCount) {
            // The default numbering is 10000 upward, for example sceneMaxCount 3 gives "10000",
            // "10001", "10002".
            sceneIndexArray[i] = (10000 + i).toString()
        }
        // With sXML_Version 2 the candidate list is rebuilt from 21 upward instead, for example
        // "21", "22", "23" for a count of 3.
        if (com.garlenex.fourSecure.GlobalInfo.sXML_Version == 2) {
            //init sceneIndexArray
            sceneIndexArray = Array(FlavorFactory.getFlavorInstance().sceneMaxCount) { "" }
            for (i in 0 until FlavorFactory.getFlavorInstance().sceneMaxCount) {
                sceneIndexArray[i] = (21 + i).toString()
            }
        }

        // Each candidate first maps to itself, meaning free.
        for (sn in sceneIndexArray) {
            sceneNumberHash[sn] = sn
        }

        // mark already used sn as taken in the hashmap
        for (s in scenes.filter { sceneNumberHash.containsKey(it.mNo) }) {
            // A taken number is marked by mapping it to an empty string rather than removing it.
            sceneNumberHash[s.mNo] = ""
        }

        // get the first available sn from sceneIndexArray
        for (sn in sceneIndexArray) {
            // Candidates are checked in ascending order, so the lowest free number wins; with
            // scenes "10000" and "10002" present and a count of 3, "10001" is returned.
            if (sceneNumberHash.containsKey(sn) && sceneNumberHash[sn] != "") {
                return sn
            }
        }

        // Reached only when every candidate is taken.
        return null
    }

    /**
     * Creates a scene under the lowest free number, then reloads it from the server by that
     * number.
     */
    private fun doPostNewScene() {
        val _sceneNo = findAvailableSceneIndex()
        // With no free number, no request is sent and the user sees no message.
        if (_sceneNo != null) {
            val data = JSONObject()

            // A JSONException here is only logged, and the request is still sent with whatever
            // fields were already put.
            try {
                data.put("sn", _sceneNo)
                data.put("name", mSceneNameEdittext.text.toString())
                // The type is read back from whichever circle is visible.
                data.put("type", getCircledType())
                if (null != mActionDisplayFragment) {
                    data.put("actions", mActionDisplayFragment.mActionString)
                }
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            // Sends HA_SCENE_POST with the global token; the two trailing arguments are passed
            // straight to sendRESTCommand.
            sendRESTCommand(
                    HomePortalCommands.HA_SCENE_POST,
                    com.garlenex.fourSecure.GlobalInfo.sToken,
                    data,
                    object
                        : VolleyResponseListener(this@SceneDetailFragment, true) {
                        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                            // Only a response that passes the base-class check triggers the
                            // reload; doGetScene then sets mScene, so later saves go through
                            // doUpdateCurrentScene.
                            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject))
                                doGetScene(_sceneNo)
                        }
                    }
                    ,
                    object : VolleyErrorListener(this@SceneDetailFragment, true, HomePortalCommands.HA_SCENE_POST) {
                        override fun onErrorExecute(volleyError: VolleyError,referencedFragment: CommandFragment) {
                            // Show a toast for known 409 error codes in the v2 error response body
                            if (UIHelper.getResString(R.string.base_url).contains("v2")) {
                                var statusCode: Int = 0
                                val networkResponse: NetworkResponse? = volleyError.networkResponse
                                // With no network response, for example on a connection failure,
                                // nothing is shown here.
                                networkResponse?.let {
                                    statusCode = networkResponse.statusCode
                                    val errorMessage = volleyError.message
                                    // A body with status under 500 is parsed for a server code;
                                    // status 500 or higher, or a missing body, goes to
                                    // handleHTTPErrorCode.
                                    if (networkResponse.data != null && statusCode < 500) {
                                        try {
                                            val responseBody = String(volleyError.networkResponse.data, Charsets.UTF_8)
                                            // Gson parses the body into a plain Map, so "code" is
                                            // expected to be a JSON string.
                                            val responseMap = Gson().fromJson(responseBody, Map::class.java)
                                            responseMap?.let {
                                                if (responseMap!!.containsKey("code")) {
                                                    val serverResponseErrorCode = responseMap!!.get("code") as String
                                                    val serverResponseErrorMessage = responseMap!!.get("message") as String?
                                                    if (statusCode == 409 && serverResponseErrorCode == "036") {
                                                        // Example: status 409 with body {"code":"036"} shows
                                                        // the name-already-exists toast, and code "039"
                                                        // shows the length-limit toast; any other code or
                                                        // status shows nothing.
                                                        UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_name_exists_try_another))
                                                    }
                                                    if (statusCode == 409 && serverResponseErrorCode == "039") {
                                                        UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_rule_setup_exceed_length_limit))
                                                    }
                                                }
                                            }
                                        } catch (e: UnsupportedEncodingException) {
                                            e.printStackTrace()
                                        }

                                    } else {
                                        handleHTTPErrorCode(statusCode)
                                    }
                                }
                            }
                        }
                    }
                    ,
                    true,
                    null)
        }
    }

    /**
     * Saves edits to the existing scene with the same HA_SCENE_POST command used for creation; the
     * two paths differ only in that sn comes from mScene here.
     */
    private fun doUpdateCurrentScene() {
        if (null != mScene) {
            val data = JSONObject()

            try {
                // The scene number is kept from the stored scene and cannot be changed by editing.
                data.put("sn", mScene?.mNo)
                data.put("name", mSceneNameEdittext.text.toString())
                data.put("type", getCircledType())
                if (null != mActionDisplayFragment) {
                    data.put("actions", mActionDisplayFragment.mActionString)
                }
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            // The request and its error handling match doPostNewScene.
            sendRESTCommand(
                    HomePortalCommands.HA_SCENE_POST,
                    com.garlenex.fourSecure.GlobalInfo.sToken,
                    data,
                    object
                        : VolleyResponseListener(this@SceneDetailFragment, true) {
                        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject))
                                // On success the scene is fetched again by its current number,
                                // which refreshes mScene and the view-mode UI.
                                doGetScene(mScene?.mNo)
                        }
                    }
                    ,
                    object : VolleyErrorListener(this@SceneDetailFragment, true, HomePortalCommands.HA_SCENE_POST) {
                        override fun onErrorExecute(volleyError: VolleyError,referencedFragment: CommandFragment) {
                            // Show a toast for known 409 error codes in the v2 error response body
                            if (UIHelper.getResString(R.string.base_url).contains("v2")) {
                                var statusCode: Int = 0
                                val networkResponse: NetworkResponse? = volleyError.networkResponse
                                networkResponse?.let {
                                    statusCode = networkResponse.statusCode
                                    val errorMessage = volleyError.message
                                    if (networkResponse.data != null && statusCode < 500) {
                                        try {
                                            val responseBody = String(volleyError.networkResponse.data, Charsets.UTF_8)
                                            val responseMap = Gson().fromJson(responseBody, Map::class.java)
                                            responseMap?.let {
                                                if (responseMap!!.containsKey("code")) {
                                                    val serverResponseErrorCode = responseMap!!.get("code") as String
                                                    val serverResponseErrorMessage = responseMap!!.get("message") as String?
                                                    if (statusCode == 409 && serverResponseErrorCode == "036") {
                                                        UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_name_exists_try_another))
                                                    }
                                                    if (statusCode == 409 && serverResponseErrorCode == "039") {
                                                        UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_rule_setup_exceed_length_limit))
                                                    }
                                                }
                                            }
                                        } catch (e: UnsupportedEncodingException) {
                                            e.printStackTrace()
                                        }

                                    } else {
                                        // Status 500 or higher, or a response with no body, is
                                        // passed to the base-class handler.
                                        handleHTTPErrorCode(statusCode)
                                    }
                                }

                            }
                        }
                    }
                    ,
                    true,
                    null)
        }
    }

    /**
     * Loads one scene by number and makes it the current scene; it is used after create, after
     * update and when a cancel is confirmed.
     */
    internal fun doGetScene(sn: String?) {
        val data = JSONObject()

        try {
            // A null sn is put as-is; JSONObject.put with a null value removes the key, so the
            // request then carries no sn.
            data.put("sn", sn)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(
                HomePortalCommands.HA_SCENE,
                com.garlenex.fourSecure.GlobalInfo.sToken,
                data,
                object : VolleyResponseListener(this@SceneDetailFragment, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        // The scene is read from the "data" object of a response that passed the
                        // base-class check.
                        if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            try {
                                // getJSONObject throws instead of returning null, so a missing
                                // "data" lands in the catch below.
                                val sceneJSON = responseJsonObject.getJSONObject("data")
                                sceneJSON?.let {
                                    val mId = sceneJSON!!.getString("id")
                                    val mName = sceneJSON!!.getString("name")
                                    val mNo = sceneJSON!!.getString("no")
                                    val mType = sceneJSON!!.getString("scene_type")
                                    val mAction = sceneJSON!!.getString("action")
                                    val mCond = sceneJSON!!.getString("cond")
                                    // All six fields are required; if any is missing, the
                                    // JSONException is logged and the old mScene and UI stay as
                                    // they were.
                                    mScene = Scene(mId, mName, mNo, mType, mAction, mCond)
                                    // Switching to view mode here is what ends editing after a
                                    // save or a confirmed cancel.
                                    showViewModeUI()
                                }
                            } catch (e: JSONException) {
                                Helper.logExecptionStackTrace(e)
                            }

                        }
                    }
                }
                ,
                object : VolleyErrorListener(this@SceneDetailFragment, true, HomePortalCommands.HA_SCENE) {
                    // Errors from this fetch get no handling in this override.
                    override fun onErrorExecute(volleyError: VolleyError,referencedFragment: CommandFragment) {
                    }
                }
                ,
                true,
                null)
    }

    /**
     * Makes the circle of the tapped type visible and hides the other seven, so at most one type
     * is selected at a time.
     */
    private fun circleType(view: View) {
        if (view === mTypeArm) {
            mCircleArm.visibility = View.VISIBLE
            mCircleHome.visibility = View.INVISIBLE
            mCircleDisarm.visibility = View.INVISIBLE
            mCircleHeat.visibility = View.INVISIBLE
            mCircleCold.visibility = View.INVISIBLE
            mCircleParty.visibility = View.INVISIBLE
            mCircleSleep.visibility = View.INVISIBLE
            mCircleWakeup.visibility = View.INVISIBLE
        } else if (view === mTypeHome) {
            mCircleArm.visibility = View.INVISIBLE
            mCircleHome.visibility = View.VISIBLE
            mCircleDisarm.visibility = View.INVISIBLE
            mCircleHeat.visibility = View.INVISIBLE
            mCircleCold.visibility = View.INVISIBLE
            mCircleParty.visibility = View.INVISIBLE
            mCircleSleep.visibility = View.INVISIBLE
            mCircleWakeup.visibility = View.INVISIBLE
        } else if (view === mTypeDisarm) {
            mCircleArm.visibility = View.INVISIBLE
            mCircleHome.visibility = View.INVISIBLE
            mCircleDisarm.visibility = View.VISIBLE
            mCircleHeat.visibility = View.INVISIBLE
            mCircleCold.visibility = View.INVISIBLE
            mCircleParty.visibility = View.INVISIBLE
            mCircleSleep.visibility = View.INVISIBLE
            mCircleWakeup.visibility = View.INVISIBLE
        } else if (view === mTypeHeat) {
            mCircleArm.visibility = View.INVISIBLE
            mCircleHome.visibility = View.INVISIBLE
            mCircleDisarm.visibility = View.INVISIBLE
            mCircleHeat.visibility = View.VISIBLE
            mCircleCold.visibility = View.INVISIBLE
            mCircleParty.visibility = View.INVISIBLE
            mCircleSleep.visibility = View.INVISIBLE
            mCircleWakeup.visibility = View.INVISIBLE
        } else if (view === mTypeCold) {
            mCircleArm.visibility = View.INVISIBLE
            mCircleHome.visibility = View.INVISIBLE
            mCircleDisarm.visibility = View.INVISIBLE
            mCircleHeat.visibility = View.INVISIBLE
            mCircleCold.visibility = View.VISIBLE
            mCircleParty.visibility = View.INVISIBLE
            mCircleSleep.visibility = View.INVISIBLE
            mCircleWakeup.visibility = View.INVISIBLE
        } else if (view === mTypeParty) {
            mCircleArm.visibility = View.INVISIBLE
            mCircleHome.visibility = View.INVISIBLE
            mCircleDisarm.visibility = View.INVISIBLE
            mCircleHeat.visibility = View.INVISIBLE
            mCircleCold.visibility = View.INVISIBLE
            mCircleParty.visibility = View.VISIBLE
            mCircleSleep.visibility = View.INVISIBLE
            mCircleWakeup.visibility = View.INVISIBLE
        } else if (view === mTypeSleep) {
            mCircleArm.visibility = View.INVISIBLE
            mCircleHome.visibility = View.INVISIBLE
            mCircleDisarm.visibility = View.INVISIBLE
            mCircleHeat.visibility = View.INVISIBLE
            mCircleCold.visibility = View.INVISIBLE
            mCircleParty.visibility = View.INVISIBLE
            mCircleSleep.visibility = View.VISIBLE
            mCircleWakeup.visibility = View.INVISIBLE
        } else if (view === mTypeWakeup) {
            mCircleArm.visibility = View.INVISIBLE
            mCircleHome.visibility = View.INVISIBLE
            mCircleDisarm.visibility = View.INVISIBLE
            mCircleHeat.visibility = View.INVISIBLE
            mCircleCold.visibility = View.INVISIBLE
            mCircleParty.visibility = View.INVISIBLE
            mCircleSleep.visibility = View.INVISIBLE
            mCircleWakeup.visibility = View.VISIBLE
        } else {
            // A view that is not one of the eight type icons is logged and the circles are left
            // unchanged.
            LogUtils.e("acme.homeapp", "[SceneDetailFragment][circleType] cannot find circled view")
        }
    }

    /**
     * Turns the circle state back into the type string sent to the server; circles are checked in
     * a fixed order and the first visible one wins.
     */
    private fun getCircledType(): String {
        if (mCircleArm.visibility == View.VISIBLE) {
            return "arm"
        } else if (mCircleHome.visibility == View.VISIBLE) {
            return "home"
        } else if (mCircleDisarm.visibility == View.VISIBLE) {
            return "disarm"
        } else if (mCircleHeat.visibility == View.VISIBLE) {
            return "heat"
        } else if (mCircleCold.visibility == View.VISIBLE) {
            return "cold"
        } else if (mCircleParty.visibility == View.VISIBLE) {
            return "party"
        } else if (mCircleSleep.visibility == View.VISIBLE) {
            return "sleep"
        } else if (mCircleWakeup.visibility == View.VISIBLE) {
            return "wakeup"
        } else {
            LogUtils.e("acme.homeapp", "[SceneDetailFragment][getCircledType] cannot find any circled type")
        }
        // An empty string is returned when no circle is visible, and that value would then be sent
        // as "type".
        return ""
    }

    /**
     * Maps a stored type string to its icon and circles it; an unknown string or null is logged
     * and the selection is left as it was.
     */
    private fun circleViewByTypeString(type: String?) {
        if (type == "arm") {
            circleType(mTypeArm)
        } else if (type == "home") {
            circleType(mTypeHome)
        } else if (type == "disarm") {
            circleType(mTypeDisarm)
        } else if (type == "heat") {
            circleType(mTypeHeat)
        } else if (type == "cold") {
            circleType(mTypeCold)
        } else if (type == "party") {
            circleType(mTypeParty)
        } else if (type == "sleep") {
            circleType(mTypeSleep)
        } else if (type == "wakeup") {
            circleType(mTypeWakeup)
        } else {
            LogUtils.e("acme.homeapp", "[SceneDetailFragment][circleViewByTypeString] cannot find any type string to circle")
        }
    }

    companion object {

        val ORIGINAL_SCENE_ACTION_EXTRA = "originalActionExtra"
        val EDIT_ACTION_RESULT_EXTRA = "newActionExtra"

        /**
         * Pass null to open in create mode, or a scene to open it in view mode; the scene is
         * stored straight in mScene, so it must be set before onCreateView runs.
         */
        fun newInstance(scene: Scene?): SceneDetailFragment {
            val fragment = SceneDetailFragment()
            fragment.mScene = scene
            return fragment
        }
    }
}
