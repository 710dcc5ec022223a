// Stand-in for ViewPump's androidx.appcompat.app.ViewPumpAppCompatDelegate
// (dev.b3nedikt.viewpump, Restring's companion library, not served): an AppCompatDelegate that
// does all its work through the activity's own delegate and hands the activity the base context
// wrapped by wrapContext (Restring.wrapContext, so the activity's resources give the put strings).
package androidx.appcompat.app

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.AttributeSet
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar

class ViewPumpAppCompatDelegate(
    private val baseDelegate: AppCompatDelegate,
    private val context: Context,
    private val wrapContext: ((Context) -> Context)? = null
) : AppCompatDelegate() {

    override fun attachBaseContext(context: Context) {
        baseDelegate.attachBaseContext(context)
    }

    override fun attachBaseContext2(context: Context): Context {
        val attached = baseDelegate.attachBaseContext2(context)
        return wrapContext?.invoke(attached) ?: attached
    }

    override fun getSupportActionBar(): ActionBar? = baseDelegate.supportActionBar

    override fun setSupportActionBar(toolbar: Toolbar?) = baseDelegate.setSupportActionBar(toolbar)

    override fun getMenuInflater(): MenuInflater = baseDelegate.menuInflater

    override fun onCreate(savedInstanceState: Bundle?) = baseDelegate.onCreate(savedInstanceState)

    override fun onPostCreate(savedInstanceState: Bundle?) = baseDelegate.onPostCreate(savedInstanceState)

    override fun onConfigurationChanged(newConfig: Configuration?) = baseDelegate.onConfigurationChanged(newConfig)

    override fun onStart() = baseDelegate.onStart()

    override fun onStop() = baseDelegate.onStop()

    override fun onPostResume() = baseDelegate.onPostResume()

    override fun setTheme(themeResId: Int) = baseDelegate.setTheme(themeResId)

    override fun <T : View?> findViewById(id: Int): T? = baseDelegate.findViewById(id)

    override fun setContentView(v: View?) = baseDelegate.setContentView(v)

    override fun setContentView(resId: Int) = baseDelegate.setContentView(resId)

    override fun setContentView(v: View?, lp: ViewGroup.LayoutParams?) = baseDelegate.setContentView(v, lp)

    override fun addContentView(v: View?, lp: ViewGroup.LayoutParams?) = baseDelegate.addContentView(v, lp)

    override fun setTitle(title: CharSequence?) = baseDelegate.setTitle(title)

    override fun invalidateOptionsMenu() = baseDelegate.invalidateOptionsMenu()

    override fun onDestroy() = baseDelegate.onDestroy()

    override fun getDrawerToggleDelegate(): ActionBarDrawerToggle.Delegate? = baseDelegate.drawerToggleDelegate

    override fun requestWindowFeature(featureId: Int): Boolean = baseDelegate.requestWindowFeature(featureId)

    override fun hasWindowFeature(featureId: Int): Boolean = baseDelegate.hasWindowFeature(featureId)

    override fun startSupportActionMode(callback: ActionMode.Callback): ActionMode? =
        baseDelegate.startSupportActionMode(callback)

    override fun installViewFactory() = baseDelegate.installViewFactory()

    /**
     * Passes view creation straight to the activity's delegate; ViewPump's delegate instead sends
     * each inflated view through its registered interceptors, so none of them run in this stub.
     */
    override fun createView(parent: View?, name: String?, context: Context, attrs: AttributeSet): View? =
        baseDelegate.createView(parent, name, context, attrs)

    override fun setHandleNativeActionModesEnabled(enabled: Boolean) =
        baseDelegate.setHandleNativeActionModesEnabled(enabled)

    override fun isHandleNativeActionModesEnabled(): Boolean = baseDelegate.isHandleNativeActionModesEnabled

    override fun onSaveInstanceState(outState: Bundle) = baseDelegate.onSaveInstanceState(outState)

    override fun applyDayNight(): Boolean = baseDelegate.applyDayNight()

    override fun setLocalNightMode(mode: Int) = baseDelegate.setLocalNightMode(mode)

    override fun getLocalNightMode(): Int = baseDelegate.localNightMode
}
