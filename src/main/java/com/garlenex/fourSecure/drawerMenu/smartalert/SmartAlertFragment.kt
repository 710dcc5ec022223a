package com.garlenex.fourSecure.drawerMenu.smartalert

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.toCheckEnable

/**
 * The smart alert menu (SmartAlertActivity, from the drawer's smart alert row): a row for the auto
 * reminder, shown when the panel's feature plan offers it (smart_alert_sub.auto_reminder), and a
 * row for the geofence settings, shown when the flavor supports geofencing, as the app registers
 * the fences by flavor alone.
 */
class SmartAlertFragment : CommandFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_smart_alert, container, false)
        val autoReminder = view.findViewById<View>(R.id.auto_reminder_block)
        val geofencing = view.findViewById<View>(R.id.geofencing_block)
        autoReminder.visibility =
            if (GlobalInfo.sFeaturePlan.smartAlertSub.autoReminder.toCheckEnable()) View.VISIBLE else View.GONE
        geofencing.visibility =
            if (FlavorFactory.getFlavorInstance().isSupportGeofencing) View.VISIBLE else View.GONE
        autoReminder.setOnClickListener {
            startNewActivity(false, AutoReminderActivity.newIntent(requireContext()))
        }
        geofencing.setOnClickListener {
            startNewActivity(false, GeofenceSelectActivity.newIntent(requireContext()))
        }
        return view
    }

    companion object {
        fun newInstance(): SmartAlertFragment {
            return SmartAlertFragment()
        }
    }
}
