/*
 * Shows the first page of the new-user registration wizard and moves the user on to the next page.
 * onCreateView picks one of five layouts from flavor and app-type flags, sets up the device-choice
 * radios and the extra note, and wires the Next button. On Next, the chosen device type is written
 * to GlobalInfo.sRegisterNewPanelUser before navigating, so later pages can read it. In Blaupunkt
 * first-time registration, Next first steps through an animated three-image guide tracked by
 * mBlauPunktSteps, and switchGuideImg walks that guide back; the wizard advances only after the
 * last image. The cancel menu item, and going back from the first guide step, both ask before
 * finishing the activity.
 */
package com.garlenex.fourSecure.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorGXFlavor
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.UIHelper

/**
 * Reads mRegisterType and mEntry by casting activity to RegisterUserActivity, so it can only be
 * hosted by that activity; any other host makes the cast throw.
 */
class RegisterUserFragment1 : CommandFragment() {

    /**
     * Index of the Blaupunkt guide image now shown, from 0 to 2. Next raises it, switchGuideImg
     * lowers it, and the step label shows this index plus one.
     */
    private var mBlauPunktSteps: Int = 0
    /**
     * Bound only in Blaupunkt first-time registration mode; in other modes these lateinit fields
     * stay unset and reading them throws.
     */
    private lateinit var mBPguideIMG: ImageView
    private lateinit var mStepNums: TextView
    private lateinit var mDescription: TextView

    private var mMenuItemCancelButton: MenuItem? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)

        // Flags are checked in a fixed priority: device-selected mode first, then the GX app type,
        // then Blaupunkt, then the activity's VDP register type, with the panel layout as the
        // default. Only the last two branches write sRegisterNewPanelUser; the first three keep
        // whatever value was already there.
        val layout = if (FlavorFactory.getFlavorInstance().isShowDeviceSelectedMode) {
            R.layout.fragment_new_user_setup1
        } else if (AppType.current == AppType._GX) {
            R.layout.fragment_new_user_setup1_gx
        } else if (FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration) {
            R.layout.fragment_new_user_step1_bp
        } else if (
            (activity as RegisterUserActivity).mRegisterType == RegisterUserActivity.RegisterType.VDP) {
            GlobalInfo.sRegisterNewPanelUser = false
            R.layout.fragment_new_user_setup1_vdp
        } else {
            GlobalInfo.sRegisterNewPanelUser = true
            R.layout.fragment_new_user_setup1_panel
        }
        val v = inflater.inflate(layout, container, false) as View?

        if (FlavorFactory.getFlavorInstance().isShowDeviceSelectedMode) {
            // In device-selected mode, the VDP radio and picture are hidden when the flavor has no
            // VDP. The Z-series radio and picture are made visible only when the flavor supports
            // Z-series registration.
            if (!FlavorFactory.getFlavorInstance().isShowVDP) {
                val ivvdpradio = v!!.findViewById<RadioButton>(R.id.radio_vdp)
                ivvdpradio.visibility = View.GONE
                val ivvdp = v.findViewById<ImageView>(R.id.vdp_image_view)
                ivvdp.visibility = View.GONE
            }

            if (FlavorFactory.getFlavorInstance().isSupportZXRegistration) {
                val iv = v!!.findViewById<ImageView>(R.id.z_series_image_view)
                val rb = v.findViewById<RadioButton>(R.id.radio_z_series)
                iv.visibility = View.VISIBLE
                rb.visibility = View.VISIBLE
            }
        }

        // Every layout variant must contain next_button and description2, since both are used
        // without a null check.
        val nextBtn = v!!.findViewById<Button>(R.id.next_button)

        if (FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration) {
            mBPguideIMG = v.findViewById(R.id.description_image)
            mStepNums = v.findViewById(R.id.steps_numbs_text_view)
            mDescription = v.findViewById(R.id.description_text_view)
        }

        val description2 = v.findViewById<TextView>(R.id.description2)

        // When the wizard is opened from panel selection, the note becomes a panel-adding message,
        // with separate wording for the GX flavor; it stays hidden unless the flavor shows the
        // extra description.
        if ((activity as RegisterUserActivity).mEntry == RegisterUserActivity.RegisterUserEntry.PANEL_SELECTION) {
            if (FlavorFactory.getFlavorInstance() is FlavorGXFlavor) {
                description2.setText(R.string.v2_newuser_wizard_note_brpd_add_panel)
            } else {
                description2.setText(R.string.v2_newuser_wizard_wifi_require_note_add_panel)
            }
        }
        description2.visibility =
            if (FlavorFactory.getFlavorInstance().isShowExtraDescription) View.VISIBLE else View.GONE

        nextBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                // The device choice is read when Next is tapped, not when a radio changes, so the
                // flag reflects the final selection. Z series counts as a panel; anything else,
                // such as VDP or no checked button, sets the flag false.
                if (AppType.current == AppType._GX) {
                    val rg = v.findViewById<RadioGroup>(R.id.radio_group)
                    GlobalInfo.sRegisterNewPanelUser =
                        rg.checkedRadioButtonId == R.id.radio_panel || rg.checkedRadioButtonId == R.id.radio_z_series
                } else if (FlavorFactory.getFlavorInstance().isShowDeviceSelectedMode) {
                    val rg = v.findViewById<RadioGroup>(R.id.radio_group)
                    GlobalInfo.sRegisterNewPanelUser =
                        rg.checkedRadioButtonId == R.id.radio_panel || rg.checkedRadioButtonId == R.id.radio_z_series
                }
                if (FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration) {
                    // Each tap before the last advances one guide image. At step 0 the label
                    // becomes 2 and the step becomes 1; at step 1 the label becomes 3 and the step
                    // 2. At step 2 the counter is left as it is and the wizard slides to
                    // RegisterUserFragment2.
                    when (mBlauPunktSteps) {
                        0 -> {
                            ImageViewAnimatedNext(
                                mBPguideIMG,
                                R.drawable.blaupunkt_login_animate_2
                            ) //Move to next guide image
                            mStepNums.text = (mBlauPunktSteps + 2).toString()
                            mDescription.setText(R.string.v2_registration_connect_power)
                            mBlauPunktSteps++
                        }
                        1 -> {
                            ImageViewAnimatedNext(
                                mBPguideIMG,
                                R.drawable.blaupunkt_login_animate_3_4
                            ) //Move to next guide image
                            mStepNums.text = (mBlauPunktSteps + 2).toString()
                            mDescription.setText(R.string.v2_registration_light_up)
                            mBlauPunktSteps++
                        }
                        2 -> {
                            requireActivity().supportFragmentManager.beginTransaction().run {
                                setCustomAnimations(
                                    R.anim.enter_from_right,
                                    R.anim.exit_to_left
                                )
                                replace(
                                    R.id.fragment_container,
                                    RegisterUserFragment2.newInstance(),
                                    "bp_register_user_2"
                                )
                                commit()
                            }
                        }
                    }
                } else {
                    // Outside Blaupunkt mode there is only one page to go to: an entry from panel
                    // selection leads to the panel-linking info page, and any other entry leads to
                    // the second registration page.
                    val fragment =
                        if ((activity as RegisterUserActivity).mEntry == RegisterUserActivity.RegisterUserEntry.PANEL_SELECTION)
                            RegisterLinkPanelInfoFragment.newInstance()
                        else
                            RegisterUserFragment2.newInstance()
                    UIHelper.replaceFragmentWithAnimationNext(
                        activity as SingleFragmentActivity,
                        fragment
                    )
                }
            }
        })

        // Runs only for the layouts chosen by the GX and device-selected branches, which are the
        // ones whose views include these radios and pictures.
        if (AppType.current == AppType._GX || FlavorFactory.getFlavorInstance().isShowDeviceSelectedMode) {

            val rbPanel = v.findViewById<RadioButton>(R.id.radio_panel)
            val rbVDP = v.findViewById<RadioButton>(R.id.radio_vdp)

            val ivPanel = v.findViewById<ImageView>(R.id.panel_image_view)
            val ivVDP = v.findViewById<ImageView>(R.id.vdp_image_view)


            // The previous choice is restored so the selection survives returning to this page. If
            // no earlier branch set the flag, its existing value decides.
            // When the VDP option is hidden in device-selected mode, the panel choice is checked.
            val panelChecked = GlobalInfo.sRegisterNewPanelUser ||
                (FlavorFactory.getFlavorInstance().isShowDeviceSelectedMode && !FlavorFactory.getFlavorInstance().isShowVDP)
            rbPanel.setChecked(panelChecked)
            rbVDP.setChecked(!panelChecked)

            // Tapping a device picture checks its radio, so the picture works as part of the
            // choice; the flag itself is still written only on Next.
            ivPanel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    rbPanel.setChecked(true)
                }
            })
            ivVDP.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    rbVDP.setChecked(true)
                }
            })
        }

        return v
    }

    /**
     * Slides the image out to the left over 200 ms, then sets new_image and slides it in from the
     * right, also over 200 ms. The swap waits for the exit animation to end. Uses context, so it
     * must be called while the fragment is attached.
     */
    fun ImageViewAnimatedNext(v: ImageView, new_image: Int) {
        val anim_out: Animation = AnimationUtils.loadAnimation(context, R.anim.exit_to_left)
        val anim_in: Animation = AnimationUtils.loadAnimation(context, R.anim.enter_from_right)
        anim_out.duration = 200
        anim_in.duration = 200
        anim_out.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationRepeat(animation: Animation?) {}

            // Swap the image once the old one has slid out, then slide the new one in
            override fun onAnimationEnd(animation: Animation?) {
                v.setImageResource(new_image)
                v.startAnimation(anim_in)
            }
        })
        v.startAnimation(anim_out)
    }

    /**
     * Mirrors ImageViewAnimatedNext for going back: the image leaves to the right and the earlier
     * one enters from the left, with the same 200 ms timings.
     */
    fun ImageViewAnimatedBack(v: ImageView, old_image: Int) {
        val anim_out: Animation = AnimationUtils.loadAnimation(context, R.anim.exit_to_right)
        val anim_in: Animation = AnimationUtils.loadAnimation(context, R.anim.enter_from_left)
        anim_out.duration = 200
        anim_in.duration = 200
        anim_out.setAnimationListener(
            object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationRepeat(animation: Animation?) {}

                // Swap the image once the old one has slid out, then slide the new one in
                override fun onAnimationEnd(animation: Animation?) {
                    v.setImageResource(old_image)
                    v.startAnimation(anim_in)
                }
            }
        )
        v.startAnimation(anim_out)
    }

    /**
     * Adds the cancel item to the toolbar; the host calls this because of setHasOptionsMenu(true)
     * in onCreateView.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_cancel_button, menu)
        mMenuItemCancelButton = menu.findItem(R.id.cancel_button)

        mMenuItemCancelButton?.let {
            it.setVisible(true)
        }
    }

    /**
     * Cancel is handled here with a confirmation dialog and reported as consumed; other items go
     * to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.cancel_button -> {
            showExitWizardDialog()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * The action passed to the dialog finishes the whole hosting activity, so confirming ends the
     * wizard rather than just leaving this page.
     */
    private fun showExitWizardDialog() {
        val exitMsg = getString(R.string.v2_wifi_wizard_exit_alert)
        DialogUtils.showCommonDialog(
            context,
            null,
            getString(R.string.v2_yes),
            getString(R.string.v2_cancel),
            exitMsg,
            {
                requireActivity().finish()
            }
        )
    }

    companion object {
        fun newInstance(): RegisterUserFragment1 {
            return RegisterUserFragment1()
        }
    }

    /**
     * Back handling for the Blaupunkt guide, the reverse of Next. At step 0 there is no earlier
     * image, so the exit dialog is shown instead. At step 2 the label becomes 2 and the step 1; at
     * step 1 the label becomes 1 and the step 0, matching the step-plus-one label that Next shows.
     * Reads the guide fields bound only in Blaupunkt mode.
     */
    fun switchGuideImg() {
        when (mBlauPunktSteps) {
            0 -> {
                this.showExitWizardDialog()
            }
            1 -> {
                ImageViewAnimatedBack(
                    mBPguideIMG,
                    R.drawable.blaupunkt_login_animate_1
                ) //Move to previous guide image
                mStepNums.text = mBlauPunktSteps.toString()
                mDescription.setText(R.string.v2_registration_connect_ethernet)
                mBlauPunktSteps--
            }
            2 -> {
                ImageViewAnimatedBack(mBPguideIMG, R.drawable.blaupunkt_login_animate_2)
                mStepNums.text = mBlauPunktSteps.toString()
                mDescription.setText(R.string.v2_registration_connect_power)
                mBlauPunktSteps--
            }
        }
    }
}
