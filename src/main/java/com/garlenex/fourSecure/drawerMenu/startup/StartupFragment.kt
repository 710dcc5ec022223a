/*
 * Lets the user pick which page the app opens on, offering only the pages that the current flavor,
 * service plan, app type, panel and the tab codes passed in the launching activity's intent allow.
 * onCreateView builds the option labels once, shows the saved choice, and hands the same list to
 * the selection dialog. Pages travel through the UI as localized labels and are stored as
 * StartupPage.index numbers, so getStartupPageIndex and getStartupPageString convert between the
 * two. A choice is saved the moment a row is tapped.
 */
package com.garlenex.fourSecure.drawerMenu.startup

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.Flavor4SecureEUFlavor
import com.garlenex.fourSecure.flavor.Flavor4SecureTWFlavor
import com.garlenex.fourSecure.flavor.Flavor4SecureUSFlavor
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorSecu24Flavor
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Panel
import android.content.DialogInterface

/**
 * The only state is the label view and the default index, both set in onCreateView before the
 * button can open the dialog.
 */
class StartupFragment : CommandFragment() {
    private lateinit var mCurrentPage: TextView
    /**
     * Replaced in onCreateView by the index of the first offered page, and used as the fallback
     * whenever the stored index is read.
     */
    private var mDefaultIndex = StartupPage.SECURITY.index

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_settings_startuppage, container, false)
        val activity = this.requireActivity()
        // The intent extra holds TAB_* codes, which are a different numbering from
        // StartupPage.index: TAB_CAM is 2 while CAM.index is 7.
        val options = getStartupPageOptions(activity.intent.getIntegerArrayListExtra(EXTRA_KEY_TABS))

        rootView.findViewById<View>(R.id.startup_button).setOnClickListener {
            showStartupPageOptionDialog(options)
        }
        // The first offered page becomes the default, so on a Secu24 flavor the default is
        // SECURITY (0) and on a _GX service-plan list it is ALL_DEVICE (9).
        mDefaultIndex = getStartupPageIndex(options[0])
        val startupIndex = SharedPreferencesHelper(requireContext()).getStartupIndex(mDefaultIndex)
        mCurrentPage = rootView.findViewById(R.id.startup_current)
        // A stored index with no matching StartupPage shows an empty label.
        mCurrentPage.text = getStartupPageString(startupIndex)
        return rootView
    }

    /**
     * Takes the option list built in onCreateView, so the dialog offers exactly the pages computed
     * at view creation.
     */
    private fun showStartupPageOptionDialog(items: ArrayList<String>) {
        val builder = AlertDialog.Builder(requireContext(), R.style.StartUpDialogStyle)

        // The saved index is turned back into a label and looked up by text; if that page is not
        // among the options, indexOf gives -1 and no row starts checked.
        val checkedItem =
            items.indexOf(getStartupPageString(SharedPreferencesHelper(requireContext()).getStartupIndex(mDefaultIndex)))
        builder.setSingleChoiceItems(items.toTypedArray(), checkedItem) { _, i ->
            val selectedItem = items[i]
            val index = getStartupPageIndex(selectedItem)
            // Saving happens on every tap rather than on Apply, so dismissing or cancelling the
            // dialog keeps the last tapped page.
            SharedPreferencesHelper(requireContext()).putStartupIndex(index)
            mCurrentPage.text = selectedItem
        }
        // Apply only closes the dialog; the choice was already stored by the item listener.
        builder.setPositiveButton(
            R.string.v2_apply
        ) { dialog: DialogInterface, _: Int ->
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.listView.divider =
            ColorDrawable(resources.getColor(R.color.listSeparatorColor))
        dialog.listView.dividerHeight =
            UIHelper.mapDPToPixel(1, requireContext()).toInt()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        // Added to the inherited mDialogs list before being shown.
        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * Three exclusive sources of options: a fixed list of four for Secu24, the service-plan list
     * for flavors that enable plan levels, and otherwise one or more labels per tab code in the
     * order given. With null tabs in that last branch the result is empty.
     */
    private fun getStartupPageOptions(tabs: ArrayList<Int>?): ArrayList<String> {
        val options = ArrayList<String>()
        if (FlavorFactory.getFlavorInstance() is FlavorSecu24Flavor) {
            options.add(StartupPage.SECURITY.toString())
            options.add(StartupPage.ALL_DEVICE.toString())
            options.add(StartupPage.CAM.toString())
            options.add(StartupPage.EVENT.toString())
        } else if (FlavorFactory.getFlavorInstance().isEnableServicePlanLevel) {
            options.addAll(getServicePlanOptions())
        } else {
            // Tab codes not covered by the when are skipped without adding anything.
            tabs?.forEach { tab ->
                when (tab) {
                    TAB_SECURITY -> {
                        // A _GX app on a ZX panel never offers the security page here, even when
                        // the tab is present.
                        if (AppType.current == AppType._GX && Panel.isZXPanel()) {
                            return@forEach
                        }
                        options.add(StartupPage.SECURITY.toString())
                    }

                    TAB_AUTOMATION -> {
                        options.add(StartupPage.AUTOMATION.toString())
                        options.add(StartupPage.AUTO_SCENE.toString())
                        options.add(StartupPage.AUTO_ROOM.toString())
                        options.add(StartupPage.AUTO_GROUP.toString())
                        options.add(StartupPage.AUTO_DEVICE.toString())
                        options.add(StartupPage.AUTO_RULE.toString())
                        // The five automation sub-pages are added together, then the group page is
                        // dropped for XML version 2 without tag groups, or always on _GX; for
                        // example _GX leaves five automation labels.
                        if ((GlobalInfo.sXML_Version == 2 && !FlavorFactory.getFlavorInstance().isShowTagGroup) || AppType.current == AppType._GX) {
                            options.remove(StartupPage.AUTO_GROUP.toString())
                        }
                    }

                    TAB_CAM -> {
                        options.add(StartupPage.CAM.toString())
                    }

                    TAB_EVENT -> {
                        options.add(StartupPage.EVENT.toString())
                    }

                    TAB_ALL_DEVICE -> {
                        if (FlavorFactory.getFlavorInstance().isShowAlldeviceInStartup) {
                            options.add(StartupPage.ALL_DEVICE.toString())
                        }
                    }

                    TAB_HEALTH_CARE -> {
                        // Health care is offered only for _GX or a ZX panel, which is the reverse
                        // of the security rule above.
                        if (AppType.current == AppType._GX || Panel.isZXPanel()) {
                            options.add(StartupPage.HEALTH_CARE.toString())
                        }
                    }

                    TAB_ANNOUNCEMENT -> {
                        if (FlavorFactory.getFlavorInstance().isShowAnnouncement_Secom) {
                            options.add(StartupPage.ANNOUNCEMENT.toString())
                        }
                    }
                }
            }
        }
        return options
    }

    /**
     * The TW, EU and US 4Secure flavors ignore the plan level and get the full list; other flavors
     * map the plan level through the flavor and pick a list by the result.
     */
    private fun getServicePlanOptions(): ArrayList<String> {
        val newOptions = ArrayList<String>()
        if (FlavorFactory.getFlavorInstance() is Flavor4SecureTWFlavor ||
            FlavorFactory.getFlavorInstance() is Flavor4SecureEUFlavor ||
            FlavorFactory.getFlavorInstance() is Flavor4SecureUSFlavor
        ) {
            newOptions.add(StartupPage.SECURITY.toString())
            newOptions.add(StartupPage.ALL_DEVICE.toString())
            newOptions.add(StartupPage.AUTOMATION.toString())
            newOptions.add(StartupPage.AUTO_SCENE.toString())
            newOptions.add(StartupPage.AUTO_ROOM.toString())
            newOptions.add(StartupPage.AUTO_GROUP.toString())
            newOptions.add(StartupPage.AUTO_DEVICE.toString())
            newOptions.add(StartupPage.AUTO_RULE.toString())
            newOptions.add(StartupPage.HEALTH_CARE.toString())
            newOptions.add(StartupPage.CAM.toString())
            newOptions.add(StartupPage.EVENT.toString())
            // Security and health care are exclusive: exactly one is removed, so the full
            // eleven-entry list always drops to ten, and to nine when the group rule below also
            // applies.
            if (AppType.current == AppType._GX || Panel.isZXPanel()) {
                newOptions.remove(StartupPage.SECURITY.toString())
            } else {
                newOptions.remove(StartupPage.HEALTH_CARE.toString())
            }
            if ((GlobalInfo.sXML_Version == 2 && !FlavorFactory.getFlavorInstance().isShowTagGroup) || AppType.current == AppType._GX) {
                newOptions.remove(StartupPage.AUTO_GROUP.toString())
            }
        } else when (FlavorFactory.getFlavorInstance()
            .mapVoucherLevelToCustomizeLevel(GlobalInfo.sServicePlanLevel.toInt())) {
            0, 1 -> {
                newOptions.add(StartupPage.SECURITY.toString())
                newOptions.add(StartupPage.ALL_DEVICE.toString())
                newOptions.add(StartupPage.EVENT.toString())
            }

            2 -> {
                newOptions.add(StartupPage.SECURITY.toString())
                newOptions.add(StartupPage.ALL_DEVICE.toString())
                newOptions.add(StartupPage.CAM.toString())
                newOptions.add(StartupPage.EVENT.toString())
            }

            else -> {
                newOptions.add(StartupPage.SECURITY.toString())
                newOptions.add(StartupPage.ALL_DEVICE.toString())
                newOptions.add(StartupPage.AUTOMATION.toString())
                newOptions.add(StartupPage.AUTO_SCENE.toString())
                newOptions.add(StartupPage.AUTO_ROOM.toString())
                newOptions.add(StartupPage.AUTO_GROUP.toString())
                newOptions.add(StartupPage.AUTO_DEVICE.toString())
                newOptions.add(StartupPage.AUTO_RULE.toString())
                newOptions.add(StartupPage.HEALTH_CARE.toString())
                newOptions.add(StartupPage.CAM.toString())
                newOptions.add(StartupPage.EVENT.toString())
                if (AppType.current == AppType._GX || Panel.isZXPanel()) {
                    newOptions.remove(StartupPage.SECURITY.toString())
                } else {
                    newOptions.remove(StartupPage.HEALTH_CARE.toString())
                }
                if ((GlobalInfo.sXML_Version == 2 && !FlavorFactory.getFlavorInstance().isShowTagGroup) || AppType.current == AppType._GX) {
                    newOptions.remove(StartupPage.AUTO_GROUP.toString())
                }
            }
        }
        return newOptions
    }

    /**
     * Reverse of getStartupPageIndex; unknown indexes give an empty string.
     */
    private fun getStartupPageString(index: Int): String = StartupPage.entries.firstOrNull {
        it.index == index
    }?.toString() ?: ""

    // Falls back to 0 when no page has the given label
    private fun getStartupPageIndex(pageString: String) =
        StartupPage.entries.firstOrNull { it.toString() == pageString }?.index ?: TAB_SECURITY

    /**
     * index is the value persisted through SharedPreferencesHelper; changing an existing number
     * would remap pages that users already saved.
     */
    enum class StartupPage(val index: Int) {
        SECURITY(0),
        AUTOMATION(1),
        AUTO_SCENE(2),
        AUTO_ROOM(3),
        AUTO_GROUP(4),
        AUTO_DEVICE(5),
        AUTO_RULE(6),
        CAM(7),
        EVENT(8),
        ALL_DEVICE(9),
        HEALTH_CARE(10),
        ANNOUNCEMENT(11);

        /**
         * Labels are read from the application resources on every call, so they follow the current
         * locale, and the automation sub-pages share the "Automation - " prefix, which keeps them
         * unique only while their suffixes differ.
         */
        override fun toString() = when (this) {
            SECURITY -> MyApplication.instance.getString(R.string.v2_hd_security)
            AUTOMATION -> MyApplication.instance.getString(R.string.v2_hd_automation)
            AUTO_SCENE -> "${MyApplication.instance.getString(R.string.v2_hd_automation)} - ${
                MyApplication.instance.getString(R.string.v2_hd_scene)
            }"

            AUTO_ROOM -> "${MyApplication.instance.getString(R.string.v2_hd_automation)} - ${
                MyApplication.instance.getString(R.string.v2_hd_room)
            }"

            AUTO_GROUP -> "${MyApplication.instance.getString(R.string.v2_hd_automation)} - ${
                MyApplication.instance.getString(R.string.v2_hd_group)
            }"

            AUTO_DEVICE -> "${MyApplication.instance.getString(R.string.v2_hd_automation)} - ${
                MyApplication.instance.getString(R.string.v2_hd_automation_device)
            }"

            AUTO_RULE -> "${MyApplication.instance.getString(R.string.v2_hd_automation)} - ${
                MyApplication.instance.getString(R.string.v2_hd_rule)
            }"

            CAM -> MyApplication.instance.getString(R.string.v2_hd_cam)
            EVENT -> MyApplication.instance.getString(R.string.v2_hd_event)
            ALL_DEVICE -> MyApplication.instance.getString(R.string.v2_hd_all_device)
            HEALTH_CARE -> MyApplication.instance.getString(R.string.v2_hd_healthcare)
            ANNOUNCEMENT -> MyApplication.instance.getString(R.string.v2_hd_accouncement)
        }
    }

    companion object {

        /**
         * Key of the integer list extra read from the host activity's intent in onCreateView.
         */
        const val EXTRA_KEY_TABS = "tabs"

        /**
         * Tab codes expected in that extra; they are matched in getStartupPageOptions and are not
         * StartupPage indexes, though TAB_SECURITY and SECURITY.index are both 0.
         */
        const val TAB_SECURITY = 0
        const val TAB_AUTOMATION = 1
        const val TAB_CAM = 2
        const val TAB_EVENT = 3
        const val TAB_ALL_DEVICE = 4
        const val TAB_HEALTH_CARE = 5
        const val TAB_ANNOUNCEMENT = 6


        /**
         * Takes no arguments; the tab list comes from the activity intent rather than fragment
         * arguments.
         */
        fun newInstance(): StartupFragment {
            return StartupFragment()
        }
    }
}
