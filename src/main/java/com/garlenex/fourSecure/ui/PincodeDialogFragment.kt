/*
 * A dialog collects a four-digit PIN from ten digit buttons, draws progress as filled or empty
 * icons, and hands the result to a listener. newInstance stores the area data and security mode in
 * the arguments bundle, onCreate reads them back, and onCreateView inflates the layout and wires
 * the buttons through setupView. Each digit press goes through inputPincode, which appends the
 * digit, redraws the icons and calls the listener once the length reaches the maximum. Cancel and
 * completion only reach the caller after setListener has been called; before that they do nothing.
 */
package com.garlenex.fourSecure.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.model.AreaData
import com.garlenex.fourSecure.model.SecurityMode

/**
 * Bundle keys shared by newInstance and onCreate; a mismatch would make onCreate read back null.
 */
private const val AREA_DATA = "areaData"
private const val SECURITY_MODE = "securityMode"

/**
 * A simple [Fragment] subclass.
 * Use the [PincodeDialogFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PincodeDialogFragment : DialogFragment() {
    /**
     * Set only in onCreate from the arguments and passed unchanged to didInputedPincode; stays
     * null if the argument is absent or of another type.
     */
    private var areaData: AreaData? = null
    private var securityMode: SecurityMode? = null
    private lateinit var mPinCodeIconBlock: LinearLayout
    private lateinit var m0Button: Button
    private lateinit var m1Button: Button
    private lateinit var m2Button: Button
    private lateinit var m3Button: Button
    private lateinit var m4Button: Button
    private lateinit var m5Button: Button
    private lateinit var m6Button: Button
    private lateinit var m7Button: Button
    private lateinit var m8Button: Button
    private lateinit var m9Button: Button
    private lateinit var mCancelButton: Button
    private lateinit var mDeleteButton: ImageButton

    /**
     * Length at which inputPincode stops accepting digits and notifies the listener.
     */
    private val PIN_CODE_MAXIMUM = 4
    private var mListener: OnDialogFragmentInteractionListener? = null
    protected val TAG = this.javaClass.simpleName
    /**
     * Digits entered so far; an Int is appended by string concatenation, so "12" plus 3 becomes
     * "123".
     */
    private var pincode : String = ""

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d(
            TAG,
            "(" + this.javaClass.simpleName + ") [onAttach]"
        )
    }

    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        Log.d(
            TAG,
            "(" + this.javaClass.simpleName + ") [onAttachFragment]"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(
            TAG,
            "(" + this.javaClass.simpleName + ") [onCreate]"
        )
        arguments?.let {
            // The safe cast yields null instead of throwing when the stored value is missing or
            // not the expected type.
            areaData = it.getSerializable(AREA_DATA) as? AreaData
            securityMode = it.getSerializable(SECURITY_MODE) as? SecurityMode
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        Log.d(
            TAG,
            "(" + this.javaClass.simpleName + ") [onCreateView]"
        )
        val view = inflater.inflate(R.layout.fragment_pincode_dialog, container, false)

        setupView(view)
        return view
    }

    /**
     * The click handlers and updatePinCodeIconBlock use these lateinit fields, so this must finish
     * before any input arrives.
     */
    private fun setupView(view: View) {
        mPinCodeIconBlock = view.findViewById(R.id.pincode_icon_block)
        m0Button = view.findViewById(R.id.button_0)
        m1Button = view.findViewById(R.id.button_1)
        m2Button = view.findViewById(R.id.button_2)
        m3Button = view.findViewById(R.id.button_3)
        m4Button = view.findViewById(R.id.button_4)
        m5Button = view.findViewById(R.id.button_5)
        m6Button = view.findViewById(R.id.button_6)
        m7Button = view.findViewById(R.id.button_7)
        m8Button = view.findViewById(R.id.button_8)
        m9Button = view.findViewById(R.id.button_9)
        mCancelButton = view.findViewById(R.id.button_cancel)
        mDeleteButton = view.findViewById(R.id.imageButton_delete)

        m0Button.setOnClickListener {
            inputPincode(0)
        }

        m1Button.setOnClickListener {
            inputPincode(1)
        }

        m2Button.setOnClickListener {
            inputPincode(2)
        }

        m3Button.setOnClickListener {
            inputPincode(3)
        }

        m4Button.setOnClickListener {
            inputPincode(4)
        }

        m5Button.setOnClickListener {
            inputPincode(5)
        }

        m6Button.setOnClickListener {
            inputPincode(6)
        }

        m7Button.setOnClickListener {
            inputPincode(7)
        }

        m8Button.setOnClickListener {
            inputPincode(8)
        }

        m9Button.setOnClickListener {
            inputPincode(9)
        }

        // Cancel does not close the dialog here; it only tells the listener, which is left to
        // dismiss it.
        mCancelButton.setOnClickListener {
            mListener?.onDismiss()
        }

        mDeleteButton.setOnClickListener {

            // dropLast on an empty string returns an empty string, so pressing delete with no
            // input only redraws all icons as empty.
            pincode = pincode.dropLast(1)
            this.updatePinCodeIconBlock(pincode)
        }


    }

    /**
     * The index counts every child, not only ImageViews; with pinCode "12" the children at index 0
     * and 1 show the filled icon and the rest the empty one.
     */
    private fun updatePinCodeIconBlock(pinCode: String) {
        mPinCodeIconBlock.children.forEachIndexed { index, view ->

            if (view is ImageView) {
                view.setImageResource(
                    if (index in 0 until pinCode.length)
                        R.drawable.pw_inputted
                    else
                        R.drawable.pw_input)
            }
        }

    }

    private fun inputPincode(code: Int) {

        // Once four digits are in, further presses are ignored until delete shortens the code.
        if (pincode.length >= PIN_CODE_MAXIMUM) return

        pincode += code
        this.updatePinCodeIconBlock(pincode)

        // The code is not cleared after notifying, so deleting one digit and typing another calls
        // the listener again with the new four-digit value.
        if (pincode.length >= PIN_CODE_MAXIMUM) {
            mListener?.didInputedPincode(areaData, securityMode, pincode)
        }
    }

    fun setListener(listener: OnDialogFragmentInteractionListener) {
        this.mListener = listener
    }

    /**
     * Implemented by the caller: didInputedPincode receives the values from the arguments plus the
     * entered PIN, and onDismiss is called on cancel.
     */
    interface OnDialogFragmentInteractionListener {
        fun didInputedPincode(areaData: AreaData?, securityMode: SecurityMode?, pincode: String)
        fun onDismiss()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment PincodeDialogFragment.
         */
        @JvmStatic
        fun newInstance(areaData: AreaData?, securityMode: SecurityMode?) =
            PincodeDialogFragment().apply {
                // Kept in the fragment arguments so that onCreate can read them back when the
                // fragment is created again.
                arguments = Bundle().apply {
                    putSerializable(AREA_DATA, areaData)
                    putSerializable(SECURITY_MODE, securityMode)
                }
            }
    }
}
