/*
 * Shows one instruction step of the AR assistant: an image and a hint text taken from the chosen
 * installation method, plus a start button. newInstance packs the device data and the method into
 * the fragment arguments, and onCreate reads them back. onCreate then builds the presenter with a
 * fresh interactor and a router bound to this fragment. A tap on the button goes to the presenter,
 * which asks the router to open the installation screen.
 */
package com.garlenex.fourSecure.drawerMenu.arAssistant.arInstruction

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.garlenex.fourSecure.BaseFragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.ar.ARDeviceData
import com.garlenex.fourSecure.models.ar.ARInstallationMethod

class ARInstructionFragment : BaseFragment(), ARInstructionContract.View {
	private lateinit var mInstructionImageView: ImageView
	private lateinit var mHintTextView: TextView
	private lateinit var mStartButton: Button

	override var presenter: ARInstructionContract.Presenter? = null

	/**
	 * Set only in onCreate from the arguments. setupView reads the method, so it depends on
	 * onCreate having run first, which the fragment lifecycle ensures before onCreateView.
	 */
	private lateinit var mSelectedARDeviceData: ARDeviceData
	private lateinit var mSelectedARInstallationMethod: ARInstallationMethod

	companion object {
		val TAG: String = ARInstructionFragment::class.java.simpleName
		private const val AR_DEVICE_DATA = "arDeviceData"
		private const val AR_INSTALLATION_METHOD = "arInstallationMethod"

		@JvmStatic
		fun newInstance(selectedARDeviceData: ARDeviceData, selectedARInstallationMethod: ARInstallationMethod): ARInstructionFragment {
			val fragment = ARInstructionFragment()
			val bundle = Bundle()
			bundle.putSerializable(AR_DEVICE_DATA, selectedARDeviceData)
			bundle.putSerializable(AR_INSTALLATION_METHOD, selectedARInstallationMethod)
			fragment.arguments = bundle
			return fragment
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// If the arguments are missing, both fields stay unset and the presenter construction
		// below throws, so the fragment has to be created through newInstance.
		arguments?.let {
			mSelectedARDeviceData = it.getSerializable(AR_DEVICE_DATA) as ARDeviceData
			mSelectedARInstallationMethod = it.getSerializable(AR_INSTALLATION_METHOD) as ARInstallationMethod
		}

		presenter = ARInstructionPresenter(
				this,
				ARInstructionInteractor(),
				ARInstructionRouter(this),
				mSelectedARDeviceData,
				mSelectedARInstallationMethod
		)
		// Lets the presenter register itself as the interactor's output before any user action.
		presenter?.onCreate()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.fragment_ar_instruction, container, false)
		setupView(view)

		return view
	}

	private fun setupView(parentView: View) {
		mInstructionImageView = parentView.findViewById(R.id.instruction_image_view)
		mHintTextView = parentView.findViewById(R.id.hint_text_view)
		mStartButton = parentView.findViewById(R.id.start_button)

		// load data
		mInstructionImageView.setImageResource(mSelectedARInstallationMethod.instructionImageResId)
		mHintTextView.text = mSelectedARInstallationMethod.instructionString

		// setup listener
		mStartButton.setOnClickListener {
			presenter?.didClickStartButton()
		}
	}

}
