/*
 * Runs the login screen: it pre-fills the last saved credentials and, on a button tap, checks that
 * both fields are filled, then calls the server login. A successful login saves the credentials
 * and chains a second request for the panel list. From that list it picks a current panel, stores
 * the list and the panel in GlobalVars, and opens MainActivity. A loading overlay is shown before
 * each request and hidden first thing in its callback, whichever branch follows.
 */
package com.garlenex.fourSecure.ui

import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.wear.ambient.AmbientModeSupport

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.model.GlobalVars
import com.garlenex.fourSecure.model.PanelData
import com.garlenex.fourSecure.model.Result
import com.garlenex.fourSecure.model.api.LoginResponse
import com.garlenex.fourSecure.service.NetworkException
import com.garlenex.fourSecure.service.ServerApiNetworkManager
import com.garlenex.fourSecure.utils.DialogUtil
import com.garlenex.fourSecure.utils.Util
import com.garlenex.fourSecure.utils.extensions.setOnSingleClickListener
import com.garlenex.fourSecure.utils.store.StoredDataManager

class LoginActivity : FragmentActivity(), AmbientModeSupport.AmbientCallbackProvider {

	private val TAG = this::class.java.simpleName

	private lateinit var mLogoImageView: ImageView
	private lateinit var mUsernameEditText: EditText
	private lateinit var mPasswordEditText: EditText
	private lateinit var mLoginButton: Button
	private lateinit var mLoadingLayout: ConstraintLayout

	private var ambientController: AmbientModeSupport.AmbientController? = null

	/**
	 * Returns a new callback object on every call; AmbientModeSupport.attach in onCreate is what
	 * asks the activity for it.
	 */
	override fun getAmbientCallback(): AmbientModeSupport.AmbientCallback {
		return MyAmbientCallback()
	}

	// <editor-fold defaultstate="collapsed" desc="System">

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_login)

		ambientController = AmbientModeSupport.attach(this)

		mLogoImageView = findViewById(R.id.imageView_logo)
		mUsernameEditText = findViewById(R.id.editText_username)
		mPasswordEditText = findViewById(R.id.editText_password)
		mLoginButton = findViewById(R.id.button_login)
		mLoadingLayout = findViewById(R.id.layout_loading)

		// Must come after the findViewById assignments above, because setupView writes to the
		// lateinit views and would throw if they were still unset.
		setupView()
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Initial">

	private fun setupView() {
		// Auto key-in last logged-in user (if available)
		val (loginId,password) = StoredDataManager.getLastUser()
		// Fills in whatever getLastUser returned, so the fields start with the last credentials
		// that led to a successful login.
		mUsernameEditText.setText(loginId)
		mPasswordEditText.setText(password)

		// Set button listener for login
		mLoginButton.setOnSingleClickListener {
			// The fields are read when the button is tapped, so any edits made after the pre-fill
			// are what get sent.
			val username = mUsernameEditText.text.toString()
			val password = mPasswordEditText.text.toString()
			login(username, password)
		}
	}

	private fun updateLoadingView(isHidden: Boolean) {
		mLoadingLayout.visibility = if (isHidden) View.GONE else View.VISIBLE
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Network - Login">

	private fun login(username: String, password: String) {
		// Stops before any network call or overlay when a field is blank; checkEmpty has already
		// shown the matching toast.
		if (checkEmpty(username, password)) return

		updateLoadingView(false)
		ServerApiNetworkManager.login(username, password) { result ->
			updateLoadingView(true)

			when (result) {
				is Result.Success<LoginResponse> -> {
					Log.d(TAG, result.value.toString())
					// Credentials are saved only here, after the server accepted them, so a failed
					// attempt never replaces the stored pair.
					StoredDataManager.saveLastUser(username, password)
					// The panel request starts only after login succeeds; its own overlay show and
					// hide wrap this second call.
					getPanels()
				}
				is Result.Failure<NetworkException> -> {
					Log.e(TAG, result.reason.toString())
					DialogUtil.showExceptionDialog(this, result.reason)
				}
			}
		}
	}

	private fun getPanels() {
		updateLoadingView(false)
		ServerApiNetworkManager.getPanels { result ->
			updateLoadingView(true)

			when (result) {
				is Result.Success<List<PanelData>> -> {
					val panelList = result.value.toCollection(ArrayList())
					// Prefers the first favorite, otherwise the first panel: [A, B(fav), C] gives
					// B, [A, C] gives A, and an empty list gives null.
					val currentPanel = panelList.firstOrNull { it.isFavorite } ?: panelList.firstOrNull()
					// The list is assigned before the LiveData value, so an observer that reacts
					// to the new value already finds the list in GlobalVars.
					GlobalVars.panelList = panelList
					GlobalVars.currentPanelLiveData.value = currentPanel
					// No finish() is called, so this activity stays below MainActivity in the back
					// stack.
					startActivity(MainActivity.newIntent(this))
				}
				is Result.Failure<NetworkException> -> {
					Log.e(TAG, result.reason.toString())
					DialogUtil.showExceptionDialog(this, result.reason)
				}
			}
		}
	}

	private fun checkEmpty(username: String, password: String): Boolean {
		// Username is checked first, so when both fields are empty only the user-id toast appears;
		// the method still returns true.
		if(username.isEmpty()) {
			showToast(R.string.v2_mg_required_userid)
		} else if (password.isEmpty()) {
			showToast(R.string.v2_mg_required_pw)
		}

		return username.isEmpty() || password.isEmpty()
	}

	private fun showToast(stringResId: Int) = Util.showToast(getString(stringResId))

	// </editor-fold>

	// #region [Ambient]

	private class MyAmbientCallback : AmbientModeSupport.AmbientCallback() {

		private val TAG = this::class.java.simpleName

		// All three ambient overrides only call super and log; nothing on screen changes in
		// ambient mode.
		override fun onEnterAmbient(ambientDetails: Bundle?) {
			super.onEnterAmbient(ambientDetails)
			Log.d(TAG, "onEnterAmbient")
		}

		override fun onExitAmbient() {
			super.onExitAmbient()
			Log.d(TAG, "onExitAmbient")
		}

		override fun onUpdateAmbient() {
			super.onUpdateAmbient()
			Log.d(TAG, "onUpdateAmbient")
		}
	}

	// #endregion

}
