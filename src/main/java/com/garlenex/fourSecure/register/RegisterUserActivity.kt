/*
 * Hosts the first user-registration fragment and changes the back key's behaviour. newIntent
 * writes the entry point and register type as extras, and onCreate reads them back to choose the
 * action bar title from the entry and the active flavor. A first back press is always consumed. It
 * either closes the end drawer, passes the press to one of the two registration fragments, or
 * shows a confirmation dialog whose callback finishes the activity.
 */
package com.garlenex.fourSecure.register

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent

import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorChubbFlavor
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorGXFlavor
import com.garlenex.fourSecure.flavor.FlavorOFFlavor
import com.garlenex.fourSecure.flavor.FlavorSSAMFlavor
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.UIHelper

import java.io.Serializable
import java.lang.ref.WeakReference

class RegisterUserActivity : SingleFragmentActivity() {

    private var mFragmentWeakReference: WeakReference<CommandFragment>? = null
    /**
     * Assigned in createFragment and read by onKeyDown. If onKeyDown reads it before it is
     * assigned, the access throws, and the try block there swallows the exception.
     */
    private lateinit var mFragment: RegisterUserFragment1

    /**
     * Passed through the launch intent as a Serializable extra and read back with
     * getSerializableExtra.
     */
    enum class RegisterType : Serializable {
        VDP,
        PANEL
    }

    enum class RegisterUserEntry {
        LOGIN,
        PANEL_SELECTION
    }

    lateinit var mEntry: RegisterUserEntry
    /**
     * Only onCreate assigns this, from the intent extra. Outside code can read it but not change
     * it.
     */
    var mRegisterType: RegisterType = RegisterType.VDP
        private set

    companion object {
        /**
         * Both extras are always written, and onCreate's non-null casts depend on that.
         * registerType defaults to VDP, so callers can omit it.
         */
        fun newIntent(
            packageContext: Context,
            entry: RegisterUserEntry,
            registerType: RegisterType = RegisterType.VDP
        ): Intent {
            val intent = Intent(packageContext, RegisterUserActivity::class.java)
            intent.putExtra(KEY_EXTRA_REGISTER_USER_ENTRY, entry)
            intent.putExtra(INTENT_EXTRA_REGISTER_TYPE, registerType)
            return intent
        }

        const val KEY_EXTRA_REGISTER_USER_ENTRY = "register_user_entry"
        const val INTENT_EXTRA_REGISTER_TYPE = "registerType"

        const val TAG_REGISTER_USER_FRAGMENT1 = "bp_register_user_1"
        /**
         * onKeyDown looks up the second fragment by this tag in the support fragment manager.
         */
        const val TAG_REGISTER_USER_FRAGMENT2 = "bp_register_user_2"
    }

    override fun createFragment(): Fragment {
        RegisterUserFragment1.newInstance().let {
            mFragmentWeakReference = WeakReference<CommandFragment>(it)
            mFragment = it
            return it
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra makes these casts fail, so the activity needs an intent built by
        // newIntent.
        mEntry = intent.getSerializableExtra(KEY_EXTRA_REGISTER_USER_ENTRY) as RegisterUserEntry
        mRegisterType = intent.getSerializableExtra(INTENT_EXTRA_REGISTER_TYPE) as RegisterType
        // LOGIN gives the new-user title. PANEL_SELECTION depends on the flavor: a GX or Chubb
        // flavor with isSupportBRPD gets the equipment-care title, SSAM, OF, or GX/Chubb without
        // it gets the add-panel title, and any other flavor gets add-equipment.
        val title =
            when (mEntry) {
                RegisterUserEntry.PANEL_SELECTION -> {
                    // Panel Selection title is dynamic depend on what flavor is enabled
                    when (FlavorFactory.getFlavorInstance()) {
                        is FlavorGXFlavor, is FlavorChubbFlavor -> {
                            val customize = FlavorFactory.getFlavorInstance()
                            if (customize.isSupportBRPD) {
                                getString(R.string.v2_samp_add_equipment_care_alert_app)
                            } else {
                                getString(R.string.v2_samp_add_panel)
                            }
                        }
                        is FlavorSSAMFlavor, is FlavorOFFlavor ->
                            getString(R.string.v2_samp_add_panel)
                        else -> getString(R.string.v2_samp_add_equipment_app)
                    }
                }
                else -> getString(R.string.v2_new_user)
            }
        // The `!!` throws if the activity has no support action bar.
        supportActionBar!!.title = title

        mCheckIdle = false
    }

    override fun onPause() {
        super.onPause()
        UIHelper.hideSoftKeyboard(this)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only a first, non-repeated back press takes this branch. Held or repeated presses fall
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                mDrawerLayout.closeDrawer(GravityCompat.END)
                return true
            }

            val customize = FlavorFactory.getFlavorInstance()
            if (customize.isShowBlaupunktFirstTimeRegistration) {
                try {
                    val fragment1: RegisterUserFragment1 = mFragment
                    val fragment2: Fragment? = supportFragmentManager.findFragmentByTag(
                        TAG_REGISTER_USER_FRAGMENT2
                    )
                    // The first fragment takes priority while it is added. The second fragment
                    // gets the key only when the first is not added and the second is visible.
                    if (fragment1.isAdded) {
                        fragment1.switchGuideImg()
                    } else if (fragment2 != null && fragment2.isVisible) {
                        (fragment2 as RegisterUserFragment2).registerKeyDown(keyCode)
                    }
                } catch (ex: Exception) {
                }
            } else {
                val msg = MyApplication.instance.getString(R.string.v2_wifi_wizard_exit_alert)
                DialogUtils.showCommonDialog(
                    this@RegisterUserActivity, null,
                    MyApplication.instance.getString(R.string.v2_yes),
                    MyApplication.instance.getString(R.string.v2_cancel),
                    msg,
                    { finish() }
                )
            }
            // Every path in this branch consumes the press, so the default back handling never
            // runs for it.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
