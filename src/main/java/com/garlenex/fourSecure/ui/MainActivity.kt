/*
 * Hosts a two-page horizontal pager of mode and scene fragments with a dot indicator, and follows
 * the current panel held in GlobalVars. Each non-null panel value starts an access request. On
 * success, every attached BasePagerFragment is told to refresh through onPanelChanged. Back
 * presses and swipe-to-dismiss both open one shared quit dialog, and confirming it logs out. On
 * destroy the activity dismisses that dialog, detaches its listeners and clears GlobalVars.
 */
package com.garlenex.fourSecure.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import androidx.wear.widget.SwipeDismissFrameLayout

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.model.GlobalVars
import com.garlenex.fourSecure.model.PanelData
import com.garlenex.fourSecure.model.Result
import com.garlenex.fourSecure.model.api.LoginResponse
import com.garlenex.fourSecure.service.NetworkException
import com.garlenex.fourSecure.service.ServerApiNetworkManager
import com.garlenex.fourSecure.utils.DialogUtil
import com.garlenex.fourSecure.utils.Util

import java.util.ArrayList

import me.relex.circleindicator.CircleIndicator3

class MainActivity : FragmentActivity() {

	companion object {
		/**
		 * LoginActivity uses this to open the screen once the panel list is loaded.
		 */
		fun newIntent(context: Context): Intent {
			return Intent(context, MainActivity::class.java)
		}
	}

	internal val TAG = this::class.java.simpleName

	private lateinit var swipeDismissBlock: SwipeDismissFrameLayout
	private lateinit var pager: ViewPager2
	private lateinit var indicator: CircleIndicator3
	private lateinit var loadingLayout: View

	private lateinit var pagerAdapter: FragmentPagerAdapter
	private var confirmToQuitDialog: AlertDialog? = null

	// <editor-fold defaultstate="collapsed" desc="System">

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)

		initUi()
		// Runs after initUi so that accessPanel, started by the observer, finds loadingLayout and
		// pagerAdapter already set.
		observeData()
	}

	override fun onDestroy() {
		super.onDestroy()
		confirmToQuitDialog?.dismiss()
		// Removes the same lazily created callback instance that initUi added.
		swipeDismissBlock.removeCallback(swipeDismissCallback)
		removeObserveData()
		// Observers are removed first, so any change GlobalVars makes while clearing cannot reach
		// accessPanel.
		GlobalVars.clearData()
	}

	override fun onBackPressed() {
		Log.d(TAG, "onBackPressed()")
		// Back never finishes the activity directly; leaving always goes through the confirm
		// dialog.
		confirmToQuit()
	}

	private fun observeData() {
		// Bound to this activity's lifecycle, so the panel value set by LoginActivity is delivered
		// once the screen starts; null values are ignored.
		GlobalVars.currentPanelLiveData.observe(this, object : Observer<PanelData?> {
			override fun onChanged(data: PanelData?) {
				if (data != null) accessPanel(data)
			}
		})
		Log.d(TAG, "[LiveData] Observe \"currentPanelLiveData\"")
	}

	private fun removeObserveData() {
		GlobalVars.currentPanelLiveData.removeObservers(this)
		Log.d(TAG, "[LiveData] Remove observe \"currentPanelLiveData\"")
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Initial">

	private fun initUi() {
		swipeDismissBlock = findViewById(R.id.swipe_dismiss_block)
		swipeDismissBlock.addCallback(swipeDismissCallback)

		pager = findViewById(R.id.pager)
		pager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
		// With a limit of one and only two pages, the page that is not shown is kept alive beside
		// the visible one.
		pager.offscreenPageLimit = 1
		pagerAdapter = FragmentPagerAdapter(this)
		pager.adapter = pagerAdapter
		indicator = findViewById(R.id.indicator)
		indicator.setViewPager(pager)

		loadingLayout = findViewById(R.id.layout_loading)
	}

	/**
	 * Lazy so that addCallback and removeCallback receive one and the same object.
	 */
	private val swipeDismissCallback by lazy {
		object : SwipeDismissFrameLayout.Callback() {
			override fun onSwipeStarted(layout: SwipeDismissFrameLayout) {
				Log.d(TAG, "onSwipeStarted()")
			}

			override fun onSwipeCanceled(layout: SwipeDismissFrameLayout) {
				Log.d(TAG, "onSwipeCanceled()")
			}

			override fun onDismissed(layout: SwipeDismissFrameLayout) {
				Log.d(TAG, "onDismissed()")
				// A completed swipe-dismiss asks for confirmation instead of closing the screen.
				confirmToQuit()
			}
		}
	}

	internal fun updateLoadingView(isHidden: Boolean) {
		loadingLayout.visibility = if (isHidden) View.GONE else View.VISIBLE
	}

	internal fun confirmToQuit() {
		// The first call builds the dialog through DialogUtil and keeps it; later calls re-show
		// that same instance, so two quit dialogs never exist at once.
		if (confirmToQuitDialog == null) {
			confirmToQuitDialog = DialogUtil.showSimpleDialog(
				this,
				getString(R.string.v2_mg_confirm_quit),
				positiveString = getString(R.string.v2_yes),
				negativeString = getString(R.string.v2_cancel),
				confirmCallback = { Util.logout(this) }
			)
		} else {
			confirmToQuitDialog?.show()
		}
	}

	// </editor-fold>

	private fun accessPanel(panel: PanelData) {
		// A panel without a mac is skipped with no request and no overlay.
		val mac = panel.mac ?: return

		updateLoadingView(false)
		ServerApiNetworkManager.accessPanel(mac) { result ->
			updateLoadingView(true)

			when (result) {
				is Result.Success<LoginResponse> -> {
					Log.d(TAG, "Panel accessed: ${panel.name} / $mac")
					// The pages are refreshed only after the server accepted the panel; a failure
					// shows the error dialog and the pages keep their current content.
					pagerAdapter.notifyPanelChanged()
				}
				is Result.Failure<NetworkException> -> {
					Log.e(TAG, result.reason.toString())
					DialogUtil.showExceptionDialog(this, result.reason)
				}
			}
		}
	}

	// <editor-fold defaultstate="collapsed" desc="Nested Class">

	internal class FragmentPagerAdapter(
		private val fragmentActivity: FragmentActivity
	) : FragmentStateAdapter(fragmentActivity) {

		/**
		 * Filled once in init in a fixed order: ModeFragment is page 0 and SceneFragment is page
		 * 1, so getItemCount is 2.
		 */
		private val fragments = ArrayList<BasePagerFragment>()

		init {
			fragments.add(ModeFragment())
			fragments.add(SceneFragment())
		}

		override fun getItemCount(): Int = fragments.size

		override fun createFragment(position: Int): Fragment = fragments[position]

		fun notifyPanelChanged() {
			// Walks the fragment manager's attached fragments rather than the local list, and the
			// type filter leaves out any fragment that is not a pager page.
			fragmentActivity.supportFragmentManager.fragments
				.filterIsInstance<BasePagerFragment>()
				.forEach { it.onPanelChanged() }
		}
	}

	// </editor-fold>

}
