/*
 * Hosts a single fragment inside a toolbar and drawer layout, and runs an idle logout timer that
 * every subclass shares. onResume records the activity's class name in a companion field and
 * queues a delayed message, and each user interaction pushes that message back. onStop cancels the
 * timer only if another activity has since been recorded. When the message fires, the handler logs
 * out only if its activity is still the recorded one, choosing the foreground or background path
 * from the stopped flag.
 */
package com.garlenex.fourSecure

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.ViewPumpAppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.services.localization.LocalizationManager
import dev.b3nedikt.restring.Restring
import java.lang.ref.WeakReference

abstract class SingleFragmentActivity : AppCompatActivity() {

    lateinit var mDrawerLayout: DrawerLayout
        protected set
    protected lateinit var mToolbar: Toolbar

    // Whether user interaction and resume restart the idle disconnect timer
    protected open var mCheckIdle = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_fragment)

        mDrawerLayout = findViewById(R.id.drawer_layout)
        // Locked closed, so the drawer cannot be swiped open from this layout.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        mToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(mToolbar)

        val fm = supportFragmentManager
        var fragment = fm.findFragmentById(R.id.fragment_container)

        // After a configuration change the fragment manager already holds the restored fragment,
        // so a new one is created only on first launch; adding one unconditionally would stack a
        // duplicate.
        if (fragment == null) {
            fragment = createFragment()
            fm.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtils.v("climax.4secure", "${javaClass.name} destroyed")
    }

    protected abstract fun createFragment(): Fragment

    /**
     * Opens uri in the app packageName (e.g. the store's subscription page).
     */
    fun openDeepLink(uri: String, packageName: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        intent.setPackage(packageName)
        startActivity(intent)
    }

    fun hideToolbar(yesOrNo: Boolean) {
        if (yesOrNo) {
            mToolbar.visibility = View.GONE
        } else {
            mToolbar.visibility = View.VISIBLE
        }
    }

    fun hideToolbarLogo(yesOrNo: Boolean) {
        if (yesOrNo) {
            // An icon resource of 0 removes the icon.
            supportActionBar!!.setIcon(0)
        } else {
            supportActionBar!!.setIcon(R.drawable.titlebar_logo)
        }
    }

    /**
     * Lazy, so the base delegate is captured once and the same wrapper, which passes contexts
     * through Restring, is reused on later calls.
     */
    private val appCompatDelegate: ViewPumpAppCompatDelegate by lazy {
        ViewPumpAppCompatDelegate(
            baseDelegate = super.getDelegate(),
            context = this
        ) { Restring.wrapContext(it) }
    }

    /**
     * Evaluated on each call, so the delegate follows LocalizationManager.resourceType as it is at
     * that moment.
     */
    override fun getDelegate(): AppCompatDelegate =
        when (LocalizationManager.resourceType) {
            LocalizationManager.ResourceType.Local -> super.getDelegate()
            LocalizationManager.ResourceType.Remote -> appCompatDelegate
        }
        
    /**
     * Used in milliseconds, since it is passed straight to sendMessageDelayed.
     */
    open var DISCONNECT_TIMEOUT = FlavorFactory.getFlavorInstance().disconnetTimeOut()
    private val mDisconnectHandler = MyHandler(this)
    private var mIsStopped = false

    // For dismissing all the dialogs prompted during onStop time
    var mDialogs: ArrayList<Dialog> = ArrayList()
        protected set

    /**
     * Removing the pending message first keeps at most one timeout queued, so each call moves the
     * deadline to DISCONNECT_TIMEOUT from now instead of adding a second one.
     */
    private fun resetDisconnectTimer() {
        mDisconnectHandler.removeMessages(MyHandler.MSG_TRIGGERED)
        val msg = Message.obtain()
        msg.what = MyHandler.MSG_TRIGGERED
        mDisconnectHandler.sendMessageDelayed(msg, DISCONNECT_TIMEOUT.toLong())
    }

    fun stopDisconnectTimer() {
        mDisconnectHandler.removeMessages(MyHandler.MSG_TRIGGERED)
    }

    override fun onUserInteraction() {
        super.onUserInteraction()

        if (mCheckIdle)
            resetDisconnectTimer()
    }

    override fun onResume() {
        super.onResume()
        LogUtils.i("climax.4secure", "${javaClass.name} onResume")
        resumedActivity = javaClass.name
        mIsStopped = false

        if (mCheckIdle)
            resetDisconnectTimer()
    }

    override fun onStop() {
        super.onStop()
        LogUtils.i("climax.4secure", "${javaClass.name} stopped")
        mIsStopped = true

        // Going from activity A to activity B, B's onResume runs before A's onStop, so
        // resumedActivity already names B and A cancels its timer. If the app goes to the
        // background, A is still recorded, so its timer keeps running and can trigger the
        // background logout.
        if (javaClass.name != resumedActivity) {
            if (mCheckIdle)
                stopDisconnectTimer()
        }

        // Dismiss all the dialogs prompted during onStop time
        for (dialog in mDialogs)
            dialog.dismiss()
    }

    private class MyHandler(activity: SingleFragmentActivity) : Handler() {
        companion object {
            /**
             * Only tags the timeout message so it can be removed or recognised.
             */
            val MSG_TRIGGERED = 1
        }

        // Use a weak reference to the Activity to keep from locking memory up
        private val mActivityRef = WeakReference<SingleFragmentActivity>(activity)

        override fun handleMessage(msg: Message) {
            // If the activity has already been collected, the timeout is dropped.
            val activity = mActivityRef.get() ?: return

            // Matched by class name, so a timer left by an activity that is no longer in front is
            // ignored.
            if (activity.javaClass.name == resumedActivity) {
                if (!activity.mIsStopped) {
                    LogUtils.e("climax.4secure", "[SingleFragmentActivity][Idle] logout with ${activity.javaClass.name}")
                    val flavor = FlavorFactory.getFlavorInstance()
                    if (flavor.isShowLogoutToast())
                        UIHelper.logout(activity, UIHelper.getResString(R.string.v2_mg_idle_warning))
                    else
                        UIHelper.logout(activity, null)
                    // Clearing the name makes any other pending timeout fall into the ignore
                    // branch, so only one logout runs.
                    resumedActivity = ""
                } else {
                    LogUtils.e("climax.4secure", "[SingleFragmentActivity][Idle] logoutWhileAppInBackground with ${activity.javaClass.name}")
                    UIHelper.logoutWhileAppInBackground(activity)
                    resumedActivity = ""
                }
            } else {
                LogUtils.w("climax.4secure", "[SingleFragmentActivity][Idle] ignore idle detection timeout with ${activity.javaClass.name}")
            }
        }
    }

    companion object {
        // "resumedActivity" is the current activity at foreground
        private var resumedActivity = ""
    }

}
