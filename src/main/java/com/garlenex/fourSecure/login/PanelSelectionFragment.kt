/*
 * Shows the signed-in user's header and a two-column grid of the panels bound to the account, and
 * logs the user into the panel they tap. On every resume it sends the user-info and panel-list
 * REST commands through the inherited sendRESTCommand, and their listeners write the results into
 * GlobalInfo and the views. The inner PanelListAdapter draws one tile per PanelInfo plus a
 * trailing add tile. It also runs the per-panel options dialog: favorite toggling, renaming,
 * deletion through its own Volley queue, and replacing the tile image from the camera or gallery.
 * That image comes back through onActivityResult, which finds the tile by the adapter's selected
 * MAC. A login response stores the new token and panel settings in GlobalInfo, then chains to the
 * provisioning request.
 */
package com.garlenex.fourSecure.login

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response as Res
import com.android.volley.VolleyError
import com.android.volley.toolbox.OwnHttpClientStack
import com.android.volley.toolbox.Volley
import com.garlenex.fourSecure.BackPressedFragment
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingData
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingDatabaseHandler
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.BitmapUtils
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LevelType
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.encryptedWithAES128
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.register.RegisterUserActivity
import com.garlenex.fourSecure.services.networking.http.DefaultServerApiNetworkService
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.squareup.picasso.Picasso

import java.io.File
import java.io.IOException

import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as BackPressedFragment and TokenExpirationListener, so the back key, the logout icon and
 * token expiry all go through UIHelper to leave the screen.
 */
class PanelSelectionFragment : CommandFragment(), BackPressedFragment, CommandFragment.TokenExpirationListener {
    companion object {
        /**
         * The adapter passes these request codes to startActivityForResult and onActivityResult
         * matches on them, so they must stay distinct or a camera result would be read as a
         * gallery URI.
         */
        private const val REQUEST_CAMERA = 0
        private const val REQUEST_GALLERY_PICTURE = 1

        /**
         * Folder for the per-panel tile images, resolved once on first access. Saving, loading and
         * deleting all use it, so they agree on where a panel's image lives.
         */
        @delegate:SuppressLint("ConstantLocale")
        val FILE_PATH: String by lazy {
            BitmapUtils.getBitmapFolderPath(BitmapUtils.CataLogDir)
        }

        /**
         * Filled with the user ID and then the panel MAC; e.g. user "u7" and MAC "AABB" give
         * "u7_AABB.jpg", so the same panel keeps a separate image for each account.
         */
        const val FILE_NAME_FORMAT = "%s_%s.jpg"

        fun newInstance(): PanelSelectionFragment {
            return PanelSelectionFragment()
        }
    }

    /**
     * Flags such as master, favorite and isSubscribed are kept as strings and only the exact value
     * "1" counts as true, so "0", an empty string or any other value reads as false.
     */
    data class PanelInfo(
        val mac: String,
        val name: String,
        val xmlVersion: String,
        val master: String,
        val favorite: String,
        val type: String,
        val isSubscribed: String
    )

    /**
     * Pattern used to render the user's create_time in the user-info response listener.
     */
    private val DEFAULT_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss"
    private lateinit var mRootView: View
    private lateinit var mUserHeader: View
    private lateinit var mUserAvatarImageView: ImageView
    private lateinit var mNameTextView: TextView
    private lateinit var mLogoutImageView: ImageView
    private lateinit var mPanelRecyclerView: RecyclerView
    internal var mPanelsAdapter: PanelListAdapter? = null
    /**
     * The adapter receives this same list object, so changes made to it show in the grid once the
     * adapter is notified.
     */
    internal val mPanelsInfo = ArrayList<PanelInfo>()
    /**
     * Handed to UserInfoActivity as the "avatar_url" extra and to Picasso when the header
     * refreshes; the user-info response does not set it.
     */
    var mAvatarURL = ""
    /**
     * The add tile checks both limits: adding needs fewer bound panels than mMaxPanelsAllowed and
     * more bound panels than mSubscribedCount.
     */
    var mMaxPanelsAllowed = 6
    var mSubscribedCount = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Registered each time the view is created, so a token that expires during the requests
        // sent from onResume leads to onTokenExpired and a logout.
        addUniqueTokenExpirationListener(this)

        mRootView = inflater.inflate(R.layout.fragment_panel_selection, container, false)
        // Must follow the inflate, because initUi looks up every view through mRootView.
        initUi()

        return mRootView
    }

    override fun onResume() {
        super.onResume()

        // Both requests are sent again on every resume, so coming back from UserInfoActivity or
        // from registration refreshes the header and the panel grid.
        doGetUserInfo()
        doGetPanelsPanels()
    }

    private fun initUi() {
        mUserHeader = mRootView.findViewById(R.id.user_header)
        // The current avatar URL travels with the intent, so the user-info screen can show the
        // same picture as the header.
        mUserHeader.setOnClickListener {
            val intent = UserInfoActivity.newIntent(context)
            intent.putExtra("avatar_url", mAvatarURL)
            startNewActivity(false, intent)
        }

        mUserAvatarImageView = mRootView.findViewById(R.id.avatar_imageView)
        mNameTextView = mRootView.findViewById(R.id.name_text_view)
        mLogoutImageView = mRootView.findViewById(R.id.logout_image_view)
        // The logout icon opens the same exit confirmation as the back key in onBackKeyPressed.
        mLogoutImageView.setOnClickListener {
            UIHelper.showConfirmExitDialog(activity as SingleFragmentActivity)
        }
    }

    private inner class UserInfoResponseListener(
        outerclass: CommandFragment,
        mShowProgressDialog: Boolean
    ) :
        VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            // Fields are copied only when the shared response check passes. A missing key throws
            // JSONException, which is logged; fields assigned before that key keep their new
            // values and the header is not refreshed.
            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                try {
                    GlobalInfo.sUserInfo.mFirstName = responseJsonObject.getString("first_name")
                    GlobalInfo.sUserInfo.mLastName = responseJsonObject.getString("last_name")
                    GlobalInfo.sUserInfo.mMail = responseJsonObject.getString("mail")

                    // create_time arrives as an integer Unix time and is turned into text with
                    // DEFAULT_DATE_FORMAT before it is stored.
                    GlobalInfo.sUserInfo.mCreateTime = Helper.formatUnixTimeToString(
                        responseJsonObject.getInt("create_time"), DEFAULT_DATE_FORMAT
                    )

                    // The name view shows GlobalInfo.sUserInfo.mUserID rather than the first and
                    // last names stored just above; the avatar uses the fragment's mAvatarURL.
                    updateUserInfoViews(mAvatarURL)
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }
            }
        }
    }

    private inner class UserInfoErrorListener(
        outerclass: CommandFragment,
        mShowProgressDialog: Boolean,
        commandName: String,
        private val referencedFragment: CommandFragment,
        private val mShouldRetry: Boolean,
        private val mCommandName: String
    ) : VolleyErrorListener(outerclass, mShowProgressDialog, commandName) {
        /**
         * Passes false for the progress flag, REQUIRE_LOGIN_NO and this listener's own retry flag
         * and command name on to the inherited handleVolleyError.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            handleVolleyError(
                referencedFragment,
                false,
                volleyError,
                mCommandName,
                REQUIRE_LOGIN_NO,
                mShouldRetry
            )
        }

        /**
         * Retrying sends only the user-info request again, not the panel list.
         */
        override fun showRetryDialog(androidContext: Context) {
            UIHelper.showRetryDialog(androidContext) { doGetUserInfo() }
        }
    }

    /**
     * When the token expires, the user is logged out from the hosting activity with no extra
     * argument.
     */
    override fun onTokenExpired() {
        UIHelper.logout(activity as SingleFragmentActivity, null)
    }

    override fun onBackKeyPressed() {
        UIHelper.showConfirmExitDialog(activity as SingleFragmentActivity)
    }

    /**
     * Takes a picture from the camera result's "data" extra or decodes the gallery URI, scales it
     * to the selected tile's icon size and saves it under the user/MAC file name. Any other
     * request code, a cancelled result, missing data or a failed decode leaves bitmap null, and
     * nothing changes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var bitmap: Bitmap? = null
        var imageView: ImageView? = null

        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val extras = data.extras
                if (extras != null) {
                    // With no output URI on the capture intent, the camera returns only a small
                    // bitmap in the "data" extra, and that bitmap is what gets used.
                    bitmap = extras["data"] as Bitmap
                }
            }
        } else if (requestCode == REQUEST_GALLERY_PICTURE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val imageUri = data.data
                if (imageUri != null) {
                    try {
                        // Decodes the full image behind the picked URI; an IOException is logged
                        // and bitmap stays null, so nothing further happens.
                        bitmap =
                            MediaStore.Images.Media.getBitmap(
                                this.requireContext().contentResolver,
                                imageUri
                            )
                    } catch (e: IOException) {
                        Helper.logExecptionStackTrace(e)
                    }
                }
            }
        }

        if (bitmap != null) {
            val imageViews: RecyclerView.LayoutManager? = mPanelRecyclerView.layoutManager

            // The tile is found from the position of the adapter's selected MAC. If that row is
            // off screen or the MAC is no longer listed (position -1), no view is found and the
            // picture is dropped.
            val selectedViewByPosition: View? =
                imageViews!!.findViewByPosition(mPanelsAdapter!!.getSelectedPanelPosition())

            if (selectedViewByPosition != null) {
                imageView = selectedViewByPosition.findViewById(R.id.panel_icon_image_view)
            }

            if (imageView != null) {
                // Target size is the icon view's current laid-out size, so the saved file matches
                // the tile it replaces.
                val targetWidth = imageView.width
                val targetHeight = imageView.height
                // Keeps the unscaled picture, since bitmap is reassigned to the scaled copy on the
                // next line.
                val base = bitmap


                bitmap = BitmapUtils.getScaleBitmap(base, targetWidth, targetHeight)

                // Same format and inputs as getStateDrawables, so the next bind of this panel
                // finds the saved file.
                val fileName = String.format(
                    FILE_NAME_FORMAT, GlobalInfo.sUserID,
                    mPanelsAdapter!!.getSelectedPanelMac()
                )

                // The listener receives the scaled bitmap, the target view, this fragment and the
                // original picture wrapped in a Ref.ObjectRef.
                BitmapUtils.saveToStorage(
                    bitmap, FILE_PATH, fileName,
                    ScaledBitmapSavedListener(bitmap, imageView, this, Ref.ObjectRef<Bitmap?>().apply { element = base })
                )
            }
        }
    }

    /**
     * Binds items plus one extra trailing position for the add tile. It shares the fragment's list
     * and dialog registry, and its mSelectedPanelMac links the change-image option to the later
     * onActivityResult.
     */
    inner class PanelListAdapter(private val items: ArrayList<PanelInfo>) :
        RecyclerView.Adapter<PanelListAdapter.PanelViewHolder>() {

        private val mLayoutInflater: LayoutInflater by lazy {
            LayoutInflater.from(
                context
            )
        }
        /**
         * Set only when the change-image option is picked; it stays null until then, and
         * getSelectedPanelPosition returns -1 while it is null.
         */
        internal var mSelectedPanelMac: String? = null
        /**
         * Both getters return the enclosing fragment, so listeners created here can reach it.
         */
        val fragment: PanelSelectionFragment get() = this@PanelSelectionFragment
        val panelSelectionFragment: PanelSelectionFragment get() = this@PanelSelectionFragment
        val TEXT_MAXIMUM_LENGTH = 30
        /**
         * Any panel type starting with this prefix gets the shared Z-series icons in
         * getStateDrawables.
         */
        private val Z_SERIES_PREFIX = "Z"

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PanelViewHolder {
            val itemView = mLayoutInflater.inflate(R.layout.login_panel_item, parent, false)
            return PanelViewHolder(itemView)
        }

        /**
         * Position items.size, one past the last panel, is the add tile. E.g. with 3 panels,
         * positions 0 to 2 bind panels and position 3 binds the add tile.
         */
        override fun onBindViewHolder(holder: PanelViewHolder, position: Int) {
            if (position == items.size) {
                val addDrawable = StateListDrawable()

                val addPressed = ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.btn_new_add_selected
                )

                val add = ContextCompat.getDrawable(requireContext(), R.drawable.btn_new_add)

                // The pressed entry must come before the empty state set: a StateListDrawable uses
                // the first entry that matches, and the empty set matches every state.
                addDrawable.addState(intArrayOf(android.R.attr.state_pressed), addPressed)
                addDrawable.addState(intArrayOf(), add)

                holder.mPanelIconImageView.setImageDrawable(addDrawable)
                // The options block and the favorite star are hidden because a holder recycled
                // from a panel row would otherwise keep showing them.
                holder.mPanelIconImageView.setBackgroundResource(R.drawable.login_panel_item_icon_dashed)
                holder.mPanelOptionsBlock.visibility = View.GONE
                holder.mPanelFavoriteIconImageView.visibility = View.GONE
                // A recycled panel row keeps its name (e.g. after a delete): the tile has none.
                holder.mPanelNameTextView.text = ""

                // The add tile gets a new click listener, replacing any panel login listener left
                // from a recycled holder.
                holder.mPanelIconImageView.setOnClickListener(PanelAddClickListener())
            } else {
                val panelInfo = items[position]

                holder.mPanelNameTextView.text = panelInfo.name

                with(holder.mPanelIconImageView) {
                    // Clips the panel picture to the background's outline, which matters for saved
                    // photos that fill the whole view.
                    clipToOutline = true
                    setImageDrawable(getStateDrawables(panelInfo))
                    setBackgroundResource(R.drawable.login_panel_item_icon)
                    setOnClickListener(PanelItemClickListener(panelInfo))
                }
                // The star shows only when favorite is exactly "1"; it is set both ways so a
                // recycled holder never keeps a stale star.
                holder.mPanelFavoriteIconImageView.visibility = if (panelInfo.favorite == "1") {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                with(holder.mPanelOptionsBlock) {
                    // Made visible again because the add-tile branch hides it on holders that may
                    // later show a panel.
                    visibility = View.VISIBLE
                    setOnClickListener(PanelOptionsClickListener(panelInfo))
                }
            }
        }

        override fun getItemCount(): Int {
            // Always one more than the panel count for the add tile, so an empty list still shows
            // one tile.
            return items.size + 1
        }

        fun getSelectedPanelMac(): String? {
            return mSelectedPanelMac
        }

        /**
         * Scans the items in order and returns the index of the first panel whose MAC equals the
         * selection. It returns -1 when nothing is selected (null matches no MAC) or when the
         * selected panel is no longer in the list.
         */
        fun getSelectedPanelPosition(): Int {
            var position = 0
            for (panelInfo in items) {
                if (panelInfo.mac == mSelectedPanelMac) {
                    return position
                } else {
                    position++
                }
            }

            return -1
        }

        /**
         * A saved image for this user and MAC overrides the type icon, and its pressed look comes
         * from BitmapUtils.getTransparentBitmap applied with 0x99. If the file exists but does not
         * load, both drawables stay null.
         */
        private fun getStateDrawables(
            panelInfo: PanelInfo
        ): StateListDrawable {
                val stateListDrawable = StateListDrawable()

                var pressed: Drawable? = null
                var notPressed: Drawable? = null
                val fileName = String.format(FILE_NAME_FORMAT, GlobalInfo.sUserID, panelInfo.mac)
                val panelImage = File(FILE_PATH, fileName)
                if (panelImage.exists()) {
                    val displayBitmap = BitmapUtils.loadFromStorage(panelImage)
                    if (displayBitmap != null) {
                        notPressed = BitmapDrawable(requireContext().resources, displayBitmap)
                        val transparentBitmap =
                            BitmapUtils.getTransparentBitmap(displayBitmap, 0x99)
                        if (transparentBitmap != null) {
                            pressed =
                                BitmapDrawable(requireContext().resources, transparentBitmap)
                        }
                    }
                } else {
                    val pressedId: Int
                    val notPressedId: Int

                    // Checks run in this order: exact codes H, M, VDP and VL first, then any type
                    // starting with "Z", then GX and MX sharing one pair, GXC, BRPD and 1052_K60.
                    // An unknown or empty type gets the security gateway pair.
                    if (panelInfo.type == "H") {
                        pressedId = R.drawable.btn_new_panel_pressed
                        notPressedId = R.drawable.btn_new_panel
                    } else if (panelInfo.type == "M") {
                        pressedId = R.drawable.btn_new_panel_m_pressed
                        notPressedId = R.drawable.btn_new_panel_m
                    } else if (panelInfo.type == "VDP") {
                        pressedId = R.drawable.btn_new_vdp_3_pressed
                        notPressedId = R.drawable.btn_new_vdp3
                    } else if (panelInfo.type == "VL") {
                        pressedId = R.drawable.btn_new_vl_pressed
                        notPressedId = R.drawable.btn_new_vl
                    } else if (panelInfo.type
                            .startsWith(Z_SERIES_PREFIX)
                    ) {
                        pressedId = R.drawable.btn_new_z_1_pressed
                        notPressedId = R.drawable.btn_new_z1
                    } else if (panelInfo.type == "GX" || panelInfo.type == "MX") {
                        pressedId = R.drawable.btn_new_gx_pressed
                        notPressedId = R.drawable.btn_new_gx
                    } else if (panelInfo.type == "GXC") {
                        pressedId = R.drawable.btn_new_gx_cubic_pressed
                        notPressedId = R.drawable.btn_new_gx_cubic
                    } else if (panelInfo.type == "BRPD") {
                        pressedId = R.drawable.btn_new_brpd_pressed
                        notPressedId = R.drawable.btn_new_brpd
                    } else if (panelInfo.type == "1052_K60") {
                        pressedId = R.drawable.btn_new_mx_1052_pressed
                        notPressedId = R.drawable.btn_new_mx1052
                    } else {
                        pressedId = R.drawable.btn_security_gateway_pressed
                        notPressedId = R.drawable.btn_security_gateway
                    }

                    // Loaded through ContextCompat against the fragment's current context, so a
                    // detached fragment would fail at requireContext.
                    pressed = ContextCompat.getDrawable(requireContext(), pressedId)
                    notPressed = ContextCompat.getDrawable(requireContext(), notPressedId)
                }

                stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), pressed)
                stateListDrawable.addState(intArrayOf(), notPressed)

                return stateListDrawable
        }

        /**
         * Maps the tapped index back to its label, because the list changes between panels: rename
         * is present only for master panels, which shifts the index of delete.
         */
        private inner class PanelOptionsDialogListener(
            private val panelInfo: PanelInfo,
            private val options: ArrayList<String>
        ) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                when (options[which]) {
                    // Both favorite labels send the opposite of the current flag; e.g. favorite
                    // "1" posts value "0" and anything else posts "1".
                    getString(R.string.v2_samp_set_favorite) -> {
                        val favorite =
                            if (panelInfo.favorite == "1") "0" else "1"
                        doPostPanelsFavorite(panelInfo.mac, favorite == "1")
                    }

                    getString(R.string.v2_samp_reset_favorite) -> {
                        val favorite: String =
                            if (panelInfo.favorite == "1") "0" else "1"
                        doPostPanelsFavorite(panelInfo.mac, favorite == "1")
                    }

                    getString(R.string.v2_setting_change_image) -> {
                        // Opens the image-source dialog at once only if the camera permission is
                        // granted. Otherwise it shows the rationale hint or asks for the
                        // permission.
                        if (hadCameraPermission()) {
                            showChangeImageOptionsDialog()
                        } else {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                                showAddHintDialog(getString(R.string.v2_information_misc_camera_permission))
                            } else {
                                requestCameraPermission()
                            }
                        }
                        // The MAC is recorded in every branch, since onActivityResult later finds
                        // the tile to update through it.
                        mSelectedPanelMac = panelInfo.mac
                    }

                    getString(R.string.v2_rename) -> showEditPanelNameDialog(panelInfo)

                    // A subscribed panel gets the subscription dialog, whose confirm opens the
                    // store's subscription page instead of deleting.
                    getString(R.string.v2_delete) -> if (panelInfo.isSubscribed == "1") {
                        showConfirmSubscriptionDialog(panelInfo)
                    } else {
                        showDeleteConfirmDialog(panelInfo)
                    }
                }
            }
        }

        /**
         * Labels are added in a fixed order: favorite toggle, change image, rename (master only),
         * delete. E.g. a non-master favorite panel gets reset favorite, change image and delete.
         */
        fun showPanelOptionsDialog(panelInfo: PanelInfo) {
            val options = ArrayList<String>()

            options.add(if (panelInfo.favorite == "1") {
                getString(R.string.v2_samp_reset_favorite)
            } else {
                getString(R.string.v2_samp_set_favorite)
            })
            options.add(getString(R.string.v2_setting_change_image))
            if (panelInfo.master == "1") {
                options.add(getString(R.string.v2_rename))
            }
            options.add(getString(R.string.v2_delete))

            val builder = AlertDialog.Builder(requireContext(), R.style.PanelOptionsDialog)

            val dialogTitleView =
                mLayoutInflater.inflate(R.layout.dialog_panel_options_title, null, false)
            val dialogTitle = dialogTitleView.findViewById<TextView>(R.id.alertTitle)
            // The custom title shows the panel name, so the user sees which panel the options
            // apply to.
            dialogTitle.text = panelInfo.name

            builder.setCustomTitle(dialogTitleView)
            builder.setItems(options.toTypedArray(), PanelOptionsDialogListener(panelInfo, options))

            val dialog = builder.create()
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            // Each dialog shown here is also added to the inherited mDialogs list before it is
            // shown.
            mDialogs.add(dialog)
            dialog.show()
        }

        /**
         * Body is {"mac": panelMac, "value": "1" or "0"}. With a null MAC, org.json's put drops
         * the "mac" key instead of storing null.
         */
        fun doPostPanelsFavorite(panelMac: String?, isFavorite: Boolean) {
            val panelsFavorite = HomePortalCommands.PANELS_FAVORITE_POST
            val requestJSONObject = JSONObject()

            requestJSONObject.put("mac", panelMac)
            requestJSONObject.put("value", if (isFavorite) "1" else "0")

            // The response listener receives this adapter and the fragment; the error listener
            // also gets the command name twice, for retry handling.
            sendRESTCommand(
                panelsFavorite,
                GlobalInfo.sToken,
                requestJSONObject,
                PostPanelsFavoriteResponseListener(this, true, this@PanelSelectionFragment, true),
                PostPanelsFavoriteErrorListener(
                    this,
                    true,
                    panelsFavorite,
                    this@PanelSelectionFragment, true, panelsFavorite
                ),
                true,
                null
            )
        }

        fun showChangeImageOptionsDialog() {
            val ctx = requireContext()
            val builder = AlertDialog.Builder(ctx, R.style.AlertDialogStyle)

            val options = ArrayList<String>()
            options.add(UIHelper.getResString(R.string.v2_ha_room_take_a_photo))
            options.add(UIHelper.getResString(R.string.v2_ha_room_choose_from_gallery))

            // The listener compares the tapped label against these two resource strings, so labels
            // and checks must come from the same resources.
            builder.setItems(options.toTypedArray(), ChangeImageDialogListener(builder, options, this))

            val dialog = builder.create()
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            mDialogs.add(dialog)
            dialog.show()
        }

        private inner class PanelOptionsClickListener(private val panelInfo: PanelInfo) : View.OnClickListener {
            override fun onClick(v: View) {
                showPanelOptionsDialog(panelInfo)
            }
        }

        private inner class PanelItemClickListener(private val panelInfo: PanelInfo) :
            View.OnClickListener {

            override fun onClick(v: View) {
                doLogin(panelInfo)
            }
        }

        /**
         * Checks the runtime CAMERA permission against the fragment's context.
         */
        fun hadCameraPermission(): Boolean {
            return ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        }

        fun requestCameraPermission() {
            // Asked through the fragment, so the result goes to the fragment's
            // onRequestPermissionsResult with Constants.PERMISSION_REQUEST_CAMERA.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), Constants.PERMISSION_REQUEST_CAMERA)
        }

        fun dispatchTakePictureIntent() {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Starts only if some app can handle the capture intent; if none can, the tap does
            // nothing.
            if (intent.resolveActivity(requireContext().packageManager) != null) {
                startActivityForResult(intent, REQUEST_CAMERA)
            }
        }

        fun sendGalleryIntent() {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            // The picker filters for any image MIME type and is wrapped in a chooser with an empty
            // title; the result comes back as REQUEST_GALLERY_PICTURE.
            startActivityForResult(Intent.createChooser(intent, ""), REQUEST_GALLERY_PICTURE)
        }

        private inner class EditPanelNameShowListener(
            var panelInfo: PanelInfo,
            private val submitButton: Button,
            private val dialog: AlertDialog
        ) : DialogInterface.OnShowListener {

            /**
             * Views are found when the dialog shows, because the submit handler needs the field
             * from the dialog's own view tree.
             */
            override fun onShow(dialogInterface: DialogInterface) {
                val dialogView = dialog.findViewById<View>(R.id.dialog_edit_panel_name_root)
                val editPanelName = dialogView!!.findViewById<EditText>(R.id.panel_name_edit_text)
                // The visible-password variation together with no-suggestions keeps the keyboard
                // from offering suggestions or corrections while the name stays readable.
                editPanelName.inputType = InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                editPanelName.setText(panelInfo.name)
                // Puts the cursor after the prefilled name so typing appends to it.
                editPanelName.setSelection(editPanelName.getText().length)
                // Submit sends the text exactly as typed, whether it is empty or unchanged.
                submitButton.setOnClickListener {
                    doPutPanelsPanelNames(
                        panelInfo.mac,
                        editPanelName.getText().toString()
                    )
                }
            }
        }

        private inner class EditPanelNameCancelListener(private val mDialog: AlertDialog) :
            View.OnClickListener {
            override fun onClick(view: View) {
                mDialog.dismiss()
            }
        }

        /**
         * Submit and cancel are buttons in the custom layout rather than builder buttons, so their
         * handlers are attached by hand: cancel here, submit in the show listener.
         */
        fun showEditPanelNameDialog(panelInfo: PanelInfo) {
            val view = mLayoutInflater.inflate(R.layout.dialog_edit_panel_name, null, false)
            val submitButton = view.findViewById<Button>(R.id.submit_button)
            val cancelButton = view.findViewById<Button>(R.id.cancel_button)

            val builder = AlertDialog.Builder(requireContext())
            builder.setView(view)

            val dialog = builder.create()
            dialog.setOnShowListener(
                EditPanelNameShowListener(
                    panelInfo,
                    submitButton,
                    dialog
                )
            )
            cancelButton.setOnClickListener(EditPanelNameCancelListener(dialog))
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            mDialogs.add(dialog)
            dialog.show()
        }

        /**
         * Body maps the MAC itself to the new name, as {"<mac>": "<name>"}. A null MAC makes put
         * throw JSONException, which is logged, and the request still goes out with an empty
         * object.
         */
        fun doPutPanelsPanelNames(mac: String?, panelName: String) {
            val panelsPanelNames = HomePortalCommands.PANELS_PANEL_NAMES_PUT
            val requestJSONObject = JSONObject()

            try {
                requestJSONObject.put(mac, panelName)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            sendRESTCommand(
                panelsPanelNames, GlobalInfo.sToken, requestJSONObject,
                PutPanelsPanelNamesResponseListener(this, panelName, this@PanelSelectionFragment, true),
                PutPanelsPanelNamesErrorListener(
                    this,
                    panelsPanelNames,
                    this@PanelSelectionFragment, true, panelsPanelNames
                ),
                true,
                null
            )
        }

        fun showAddHintDialog(message: String) {
            DialogUtils.showCommonDialog(requireContext(), message)
        }

        fun showConfirmSubscriptionDialog(panelInfo: PanelInfo) {
            // The message is built from three parts: the subscription warning, the generic delete
            // question, and the panel name.
            var message = getString(R.string.v2_mg_iap_confirm_active_subscription_delete)
            message += "\n\n" + getString(R.string.v2_mg_confirm_delete)
            message += "\n\n" + getString(R.string.v2_panel) + ": " + panelInfo.name

            DialogUtils.showCommonDialog(
                context,
                null,
                getString(R.string.v2_delete),
                getString(R.string.v2_cancel),
                message,
                ConfirmSubscriptionAction(panelInfo)
            )
        }

        /**
         * Picks the warning by precedence: last remaining panel first, then master, then the plain
         * question. E.g. a master panel that is the only one gets the all-bindings text, not the
         * master text. The title is always null.
         */
        fun showDeleteConfirmDialog(panelInfo: PanelInfo) {
            var title: String? = null
            var message: String

            // Deleting the only bound panel
            if (items.size == 1) {
                message = getString(R.string.v2_mg_confirm_all_panel_binding_delete)
                message += "\n\n" + getString(R.string.v2_mg_confirm_delete)
            } else if (panelInfo.master == "1") {
                message = getString(R.string.v2_mg_confirm_master_account_delete)
                message += "\n\n" + getString(R.string.v2_mg_confirm_delete)
            } else {
                message = getString(R.string.v2_mg_confirm_delete)
            }

            message += "\n\n" + getString(R.string.v2_panel) + ": " + panelInfo.name

            DialogUtils.showCommonDialog(
                context,
                title,
                getString(R.string.v2_delete),
                getString(R.string.v2_cancel),
                message,
                DeleteConfirmAction(panelInfo)
            )
        }

        /**
         * Sent on a new Volley queue rather than through sendRESTCommand. The User-Agent is the
         * package name and version code, falling back to "volley/0" if package info is missing.
         */
        fun doDeletePanelsPanels(panelInfo: PanelInfo) {
            val panelsPanelDeleteRequest: PanelSelectionFragment.PanelListAdapter.PanelsDeleteRequest
            var userAgent = "volley/0"
            try {
                val packageName: String = requireContext().packageName
                val info: PackageInfo =
                    requireContext().packageManager.getPackageInfo(packageName, 0)
                userAgent = packageName + "/" + info.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                /* do nothing */
            }
            val httpClientStack = OwnHttpClientStack(userAgent)
            val requestQueue: RequestQueue =
                Volley.newRequestQueue(requireContext(), httpClientStack)
            // Stops the queue once its only request finishes, so each delete's dispatcher threads
            // end with it.
            requestQueue.addRequestFinishedListener(
                RequestQueue.RequestFinishedListener<Any?> { requestQueue.stop() }
            )

            // The full URL is built here from HomePortalCommands.commandPrefix, because this
            // request does not go through sendRESTCommand.
            val panelsPanel = HomePortalCommands.commandPrefix +
                    HomePortalCommands.PANELS_PANELS_DELETE
            val requestJSONObject = JSONObject()
            val macJSONArray = JSONArray()
            macJSONArray.put(panelInfo.mac)
            // The MAC is sent as a one-element array, giving {"mac": ["<mac>"]}.
            requestJSONObject.put("mac", macJSONArray)
            panelsPanelDeleteRequest = PanelsDeleteRequest(
                panelsPanel, requestJSONObject, panelInfo,
                Request.Method.DELETE, panelsPanel, requestJSONObject,
                PanelsDeleteResponseListener(panelInfo),
                DeletePanelsErrorListener(this)
            )

            // The sent dialog is shown before the request is queued, so it is up before any
            // response arrives.
            showCommandSentDialog()
            requestQueue.add(panelsPanelDeleteRequest)
        }

        /**
         * Clears this panel's startup index in preferences and deletes its tile image for the
         * current user; called only after the server reports success.
         */
        fun deleteLocalData(panelInfo: PanelInfo) {
            val sharedPreferencesHelper = SharedPreferencesHelper(requireContext())
            sharedPreferencesHelper.removeStartupIndex(panelInfo.mac)

            val fileName = String.format(FILE_NAME_FORMAT, GlobalInfo.sUserID, panelInfo.mac)
            BitmapUtils.deleteFromStorage(FILE_PATH, fileName)
        }

        /**
         * Looks up the row's views once per holder, so binding only updates them.
         */
        inner class PanelViewHolder constructor(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val mPanelIconImageView: ImageView = itemView.findViewById(R.id.panel_icon_image_view)
            val mPanelFavoriteIconImageView: ImageView =
                itemView.findViewById(R.id.panel_favorite_icon_image_view)
            val mPanelNameTextView: TextView = itemView.findViewById(R.id.panel_name_text_view)
            val mPanelOptionsBlock: View = itemView.findViewById(R.id.panel_options_block)
        }

        /**
         * Checks the panel cap first, then subscriptions. E.g. with a cap of 6, six panels show
         * the maximum message; three panels with mSubscribedCount 3 show the subscription message;
         * three panels with 2 subscribed open registration. No panels with a count of 0 also shows
         * the subscription message.
         */
        private inner class PanelAddClickListener() : View.OnClickListener {
            override fun onClick(v: View) {
                if (items.size < mMaxPanelsAllowed) {
                    if (mSubscribedCount < items.size) {
                        val intent = RegisterUserActivity.newIntent(requireContext(),
                            RegisterUserActivity.RegisterUserEntry.PANEL_SELECTION, RegisterUserActivity.RegisterType.PANEL)
                        startNewActivity(false, intent)
                    } else {
                        val message = getString(R.string.v2_mg_iap_subscription_exceed)
                        showAddHintDialog(message)
                    }
                } else {
                    // The maximum-panels string is formatted with the current limit, e.g. 6.
                    val message = String.format(
                        getString(R.string.v2_mg_maximum_panels_binding), mMaxPanelsAllowed)
                    showAddHintDialog(message)
                }
            }
        }

        /**
         * Only method, mCommand, mRequestJSONObject and the two listeners reach the base request.
         * deletePanelInfo is kept so it can be read back through getDeletePanelInfo.
         */
        inner class PanelsDeleteRequest @JvmOverloads constructor(
            command: String?, requestJSONObject: JSONObject?,
            private var deletePanelInfo: PanelInfo,
            method: Int, mCommand: String?, mRequestJSONObject: JSONObject?,
            response: Res.Listener<JSONObject?>?, errorListener: Res.ErrorListener?
        ) :
            CommandFragment.RequestJSONObject(
                method,
                mCommand,
                mRequestJSONObject,
                response,
                errorListener
            ) {
            /**
             * Returns a new map with only the token header, so the token travels in a header
             * rather than in the body.
             */
            override fun getHeaders(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["token"] = GlobalInfo.sToken
                return params
            }

            fun getDeletePanelInfo(): PanelInfo {
                return deletePanelInfo
            }
        }

        private inner class PanelsDeleteResponseListener(panelInfo: PanelInfo) :
            Res.Listener<JSONObject?> {
            private val mDeletePanelInfo: PanelInfo
            override fun onResponse(response: JSONObject?) {
                if (response != null) {
                    // The code is zero-padded to six digits and its first two digits give the
                    // type. E.g. 10001 becomes "010001", giving type 1; 123 becomes "000123",
                    // giving type 0. A type matching neither constant does nothing.
                    val resultCode = "%06d".format(response.getInt("result_code"))
                    val resultCodeType = resultCode.substring(0, 2).toInt()
                    when (resultCodeType) {
                        Helper.NORMAL_RESULT_CODE_TYPE_SUCCESS -> {
                            // Local cleanup runs before the list is fetched again, so the
                            // refreshed grid does not pick up the deleted panel's image.
                            deleteLocalData(mDeletePanelInfo)
                            doGetPanelsPanels()
                        }
                        // Retrying sends the whole delete again on a new queue, for the same
                        // panel.
                        Helper.NORMAL_RESULT_CODE_TYPE_FAILURE -> UIHelper.showRetryDialog(
                            context
                        ) { doDeletePanelsPanels(mDeletePanelInfo) }
                    }
                }
            }

            init {
                mDeletePanelInfo = panelInfo
            }
        }

        private inner class ConfirmSubscriptionAction(private val panelInfo: PanelInfo) :
            () -> Unit {
            override fun invoke() {
                // Opens this app's subscription page via the market URI in the store package if it
                // is installed; otherwise it passes that package name to Helper.openLink.
                val context = context as SingleFragmentActivity

                if (context != null) {
                    val packageName = context.packageName
                    val iapPackageName = "com.android.vending"
                    val uriString = "market://account/subscriptions?package=$packageName"

                    if (Helper.isAppInstalled(context, iapPackageName)) {
                        context.openDeepLink(uriString, iapPackageName)
                    } else {
                        Helper.openLink(context, iapPackageName)
                    }
                }
            }
        }

        private inner class DeleteConfirmAction(private val panelInfo: PanelInfo) :
            () -> Unit {
            /**
             * Runs only when the user confirms the plain delete dialog, and then sends the server
             * delete.
             */
            override fun invoke() {
                doDeletePanelsPanels(panelInfo)
            }
        }

        private inner class ChangeImageDialogListener(
            private val builder: AlertDialog.Builder,
            private val options: ArrayList<String>,
            private val panelListAdapter: PanelListAdapter
        ) : DialogInterface.OnClickListener {

            /**
             * Matches the tapped label rather than the index; a label matching neither option does
             * nothing.
             */
            override fun onClick(dialog: DialogInterface, which: Int) {
                if (options[which] == UIHelper.getResString(R.string.v2_ha_room_take_a_photo)) {
                    panelListAdapter.dispatchTakePictureIntent()
                } else if (options[which] == UIHelper.getResString(R.string.v2_ha_room_choose_from_gallery)
                ) {
                    panelListAdapter.sendGalleryIntent()
                }
            }
        }
    }

    /**
     * Must run before onActivityResult, which reads mPanelRecyclerView and mPanelsAdapter. Builds
     * a two-column grid backed by mPanelsInfo.
     */
    fun initPanelRecyclerView() {
        mPanelRecyclerView = mRootView.findViewById(R.id.panel_list)
        mPanelRecyclerView.setHasFixedSize(true)
        mPanelRecyclerView.layoutManager = GridLayoutManager(context, 2)

        mPanelsAdapter = PanelListAdapter(mPanelsInfo)
        mPanelRecyclerView.adapter = mPanelsAdapter
    }

    fun doGetPanelsPanels() {
        val panelsPanels = HomePortalCommands.PANELS_PANELS_GET
        val request = JSONObject()
        // Asks for version "2" of the panel list; the response is handled by
        // PanelsResponseListener.
        request.put("version", "2")

        sendRESTCommand(
            panelsPanels, GlobalInfo.sToken, request,
            PanelsResponseListener(this, true, this@PanelSelectionFragment, true),
            PanelsErrorListener(
                this,
                true,
                panelsPanels,
                this@PanelSelectionFragment, true, panelsPanels
            ),
            true,
            null
        )
    }

    private fun doGetUserInfo() {
        val info = HomePortalCommands.USER_INFO
        val request = JSONObject()
        // Sends an empty body with the current token; failures go to UserInfoErrorListener, whose
        // retry calls this method again.
        sendRESTCommand(
            info, GlobalInfo.sToken, request,
            UserInfoResponseListener(this, true),
            UserInfoErrorListener(
                this, true, info, this@PanelSelectionFragment,
                true, info
            ),
            true,
            null
        )
    }

    /**
     * The avatar is resized to the view's current size, cropped and made circular. The no-picture
     * icon is shown while loading and if the load fails.
     */
    fun updateUserInfoViews(avatarURL: String?) {
        mNameTextView.text = GlobalInfo.sUserInfo.mUserID
        Picasso.with(requireContext()).load(avatarURL)
            .placeholder(R.drawable.icon_group_no_pic)
            .error(R.drawable.icon_group_no_pic)
            .centerCrop()
            .transform(CircleTransform())
            .resize(mUserAvatarImageView.width, mUserAvatarImageView.height)
            .into(mUserAvatarImageView)
    }

    /**
     * The panel name and type go into GlobalInfo before the request is sent, so they have already
     * changed even if the login fails.
     */
    fun doLogin(panelInfo: PanelInfo) {
        GlobalInfo.sPanelName = panelInfo.name
        GlobalInfo.sPanelType = panelInfo.type

        val panelsPanel = HomePortalCommands.PANELS_PANEL_POST
        val request = JSONObject()
        request.put("mac", panelInfo.mac)
        sendRESTCommand(
            panelsPanel, GlobalInfo.sToken, request,
            AUTH_LOGINResponseListener(this@PanelSelectionFragment, true),
            AUTH_LOGINErrorListener(
                this@PanelSelectionFragment, true,
                panelsPanel
            ),
            true,
            null
        )
    }

    private inner class AUTH_LOGINResponseListener(
        outerclass: CommandFragment,
        mShowProgressDialog: Boolean
    ) :
        VolleyResponseListener(outerclass, mShowProgressDialog) {

        private val LEVEL_MANAGER = "0"
        private val LEVEL_NORMAL = "9"

        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            // Nothing changes unless the response passes the shared check and carries a "token"
            // key.
            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject) &&
                responseJsonObject.has("token")
            ) {
                try {
                    // The token is replaced first and copied into DefaultServerApiNetworkService,
                    // so later calls, including provisioning, use the new token.
                    GlobalInfo.sToken = responseJsonObject.getString("token")
                    DefaultServerApiNetworkService.authToken = GlobalInfo.sToken
                    val dataJSONObject: JSONObject =
                        responseJsonObject.getJSONObject("data")
                    GlobalInfo.sIsMasterUser = dataJSONObject.getString("master") == "1"
                    GlobalInfo.sXML_Version =
                        dataJSONObject.getString("xml_version").toInt()
                    GlobalInfo.sUserID = dataJSONObject.getString("id")
                    GlobalInfo.sMacID = dataJSONObject.getString("mac")
                    // The master MAC is set to the same MAC as the panel just logged into.
                    GlobalInfo.sMasterMacID =
                        GlobalInfo.sMacID
                    GlobalInfo.sId =
                        dataJSONObject.getString("user_id")
                    // Optional fields such as ipcam_view_time, temperature_format, weight_format,
                    // security, pers and medical keep their earlier values when absent.
                    if (dataJSONObject.has("ipcam_view_time")) {
                        GlobalInfo.sIpcamViewTime =
                            dataJSONObject.getString("ipcam_view_time")
                    }
                    // Level "9" makes the user Normal and "0" Manager, also right after a panel
                    // where the user was Normal. Any other or missing level leaves the previous
                    // value.
                    if (!dataJSONObject.isNull("level") && dataJSONObject.getString("level") == LEVEL_NORMAL) {
                        GlobalInfo.sSecomUserLevel = LevelType.Normal
                    } else if (!dataJSONObject.isNull("level") && dataJSONObject.getString("level") == LEVEL_MANAGER) {
                        GlobalInfo.sSecomUserLevel = LevelType.Manager
                    }
                    if (dataJSONObject.has("temperature_format")) {
                        GlobalInfo.sTempertureFormat = dataJSONObject.getString("temperature_format")
                    }
                    if (dataJSONObject.has("weight_format")) {
                        GlobalInfo.sWeightFormat = dataJSONObject.getString("weight_format")
                    }
                    // ws_topic is required. Without it getString throws JSONException, which skips
                    // the rest, including saving the MAC and the provisioning request.
                    WebsocketReceiver.getInstance()
                        .setTopic(dataJSONObject.getString("ws_topic"))

                    val sharedPreferencesHelper = SharedPreferencesHelper(
                        context
                    )
                    // Stores the MAC, encrypted with encryptedWithAES128, under the user ID; a
                    // null result is stored as an empty string.
                    sharedPreferencesHelper.putPanelMacByUserID(
                        GlobalInfo.sUserID, dataJSONObject.getString("mac").encryptedWithAES128() ?: ""
                    )
                    // Read now but used only at the end, as the argument to the provisioning
                    // request.
                    val fw_version = dataJSONObject.getString("fw_version")

                    if (dataJSONObject.has("security")) {
                        GlobalInfo.sSecurity = dataJSONObject.getString("security")
                    }
                    if (dataJSONObject.has("pers")) {
                        GlobalInfo.sPers = dataJSONObject.getString("pers")
                    }
                    if (dataJSONObject.has("medical")) {
                        GlobalInfo.sMedical = dataJSONObject.getString("medical")
                    }
                    val flavorInstance =
                        FlavorFactory.getFlavorInstance()
                    // Geofencing is parsed only for flavors that support it.
                    if (flavorInstance.isSupportGeofencing()) {
                        var lat = 0.0f
                        var longitu = 0.0f
                        var radius = 0.0f
                        // Defaults are method "1" and ready; any missing or empty coordinate later
                        // clears ready.
                        var geo_fencing = "1"
                        var geofencingDataReady = true
                        if (dataJSONObject.has("geo_fencing")) {
                            geo_fencing = dataJSONObject.getString("geo_fencing")
                            // An empty geo_fencing value falls back to "1".
                            if (geo_fencing.length <= 0) {
                                geo_fencing = "1"
                            }
                        }
                        // Longitude, latitude and radius each must be present and non-empty. A
                        // missing or empty one clears ready, while the valid ones are still stored
                        // in GlobalInfo. E.g. a radius of "" with the others set marks the data
                        // not ready, but latitude and longitude are still updated.
                        if (dataJSONObject.has("geo_fencing_info")) {
                            val geofencinginfoJSON = dataJSONObject.getJSONObject("geo_fencing_info")
                            if (geofencinginfoJSON.has("longitude")) {
                                val data = geofencinginfoJSON.getString("longitude")
                                if (data.length <= 0) {
                                    geofencingDataReady = false
                                } else {
                                    longitu = geofencinginfoJSON.getString("longitude").toFloat()
                                    GlobalInfo.sGeoFencingLong = longitu
                                }
                            } else {
                                geofencingDataReady = false
                            }
                            if (geofencinginfoJSON.has("latitude")) {
                                val data = geofencinginfoJSON.getString("latitude")
                                if (data.length <= 0) {
                                    geofencingDataReady = false
                                } else {
                                    lat = geofencinginfoJSON.getString("latitude").toFloat()
                                    GlobalInfo.sGeoFencingLat = lat
                                }
                            } else {
                                geofencingDataReady = false
                            }
                            if (geofencinginfoJSON.has("radius")) {
                                val data = geofencinginfoJSON.getString("radius")
                                if (data.length <= 0) {
                                    geofencingDataReady = false
                                } else {
                                    radius = geofencinginfoJSON.getString("radius").toFloat()
                                    GlobalInfo.sGeoFencingRadius = radius
                                }
                            } else {
                                geofencingDataReady = false
                            }
                        } else {
                            geofencingDataReady = false
                        }
                        // Only 1, 2 and 3 are kept; any other number, e.g. 5, becomes 1.
                        val geofencingMethodType = geo_fencing.toInt().let { geoFencing ->
                            if (geoFencing != 1 && geoFencing != 2 && geoFencing != 3) 1
                            else geoFencing
                        }
                        GlobalInfo.sGeofencingMethod = geofencingMethodType
                        GlobalInfo.sGeofencingDataReady = geofencingDataReady
                        // The stored record for this user is reused, or a new one is created and
                        // added. Only a record whose isEnable() is 1 gets the new method,
                        // coordinates and radius written back.
                        if (geofencingDataReady) {
                            val geofencingDatabaseHandler = GeoFencingDatabaseHandler(context)
                            var geofencingData = geofencingDatabaseHandler.getGeoDatasByUserId(GlobalInfo.sUserID)
                            if (geofencingData == null) {
                                geofencingData = GeoFencingData(
                                    GlobalInfo.sUserID,
                                    GlobalInfo.sMacID,
                                    GlobalInfo.sUserID,
                                    lat,
                                    longitu,
                                    radius,
                                    0,
                                    GlobalInfo.sGeofencingMethod,
                                    0
                                )
                                geofencingDatabaseHandler.addGeofencing(geofencingData)
                            }
                            GlobalInfo.sEnableGeoFencing = geofencingData.isEnable() == 1
                            if (GlobalInfo.sEnableGeoFencing) {
                                geofencingData.setMethod(GlobalInfo.sGeofencingMethod)
                                geofencingData.setLat(lat)
                                geofencingData.setLong(longitu)
                                geofencingData.setRadius(radius)
                                geofencingDatabaseHandler.addGeofencing(geofencingData)
                            }
                        }
                    }


                    // Overwrites the type doLogin set from the tile with the server's value, or
                    // with an empty string if "type" is absent.
                    GlobalInfo.sPanelType = dataJSONObject.optString("type", "")

                    // Provisioning is chained last, so it starts only after every required field
                    // has been parsed without a JSONException.
                    doGetPanelProvision(fw_version)
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }
            }
        }
    }

    private inner class AUTH_LOGINErrorListener(
        private val outerclass: CommandFragment,
        mShowProgressDialog: Boolean,
        mCommandName: String
    ) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        override fun onErrorExecute(
            volleyError: VolleyError,
            referencedFragment: CommandFragment
        ) {
            // With no connection, flavors that use LAN scanning show a switch-to-LAN message and
            // stop. All other errors go on to body parsing.
            val fragment = referencedFragment as PanelSelectionFragment
            if (volleyError is NoConnectionError) {
                if (FlavorFactory.getFlavorInstance().shouldShowLanScanFragment()) {
                    DialogUtils.showCommonDialog(
                        fragment.context,
                        getString(R.string.v2_mg_switch_to_lan_before_login)
                    )
                    return
                }
            }

            // The error body is parsed only when the base_url resource contains "v2" and the error
            // carries response data.
            if (UIHelper.getResString(R.string.base_url).contains("v2")) {
                if (volleyError.networkResponse != null) {
                    if (volleyError.networkResponse.data != null) {
                        try {
                            val responseBodyBuffer: ByteArray = volleyError.networkResponse.data
                            val responseBodyString = String(
                                responseBodyBuffer,
                                Charsets.UTF_8
                            )

                            val gson = Gson()
                            // The body is parsed with Gson into a generic map and, if it has
                            // "code", the code and message are logged. Non-JSON bodies raise
                            // JsonSyntaxException, which is caught and logged.
                            val errorMap = gson.fromJson(
                                responseBodyString, MutableMap::class.java
                            )
                            if (errorMap != null) {
                                if (errorMap.containsKey("code")) {

                                    val code = errorMap["code"] as String
                                    val message = errorMap["message"] as String

                                    LogUtils.e(
                                        "climax.4secure",
                                        "[PanelSelectionFragment] doLogin(), code = $code, message = $message")
                                }
                            }
                        } catch (ise: IllegalStateException) {
                            ise.printStackTrace()
                        } catch (certainException: JsonSyntaxException) {
                            certainException.printStackTrace()
                            LogUtils.e(
                                "climax.4secure",
                                "[PanelSelectionFragment] doLogin(), error = $certainException"
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends an empty body with the token from the login response. The panel's firmware version
     * goes to the response listener together with this fragment.
     */
    private fun doGetPanelProvision(version: String) {
        val ProvisionBody = HomePortalCommands.PANEL_PROVISION_GET
        val request = JSONObject()
        sendRESTCommand(
            ProvisionBody,
            GlobalInfo.sToken, request,
            PanelSelectionProvisionResponseListener(
                this,
                version,
                true,
                this@PanelSelectionFragment, true
            ),
            PanelSelectionProvisionErrorListener(
                this,
                true,
                ProvisionBody,
                this@PanelSelectionFragment, true, ProvisionBody
            ),
            true,
            null
        )
    }
}
