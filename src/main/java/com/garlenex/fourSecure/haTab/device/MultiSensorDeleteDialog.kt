/*
 * Builds the confirmation dialog for deleting a whole multi-sensor group. It lists the group's
 * members and, on confirm, sends one delete command per member. The DialogManager looks up the
 * group by the current device's sid twice: once to fill the list and again when Delete is pressed.
 */
package com.garlenex.fourSecure.haTab.device

import android.content.DialogInterface
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R

internal class MultiSensorDeleteDialog (private val manager: DeviceListAdapterDelegate.DialogManager) : () -> AlertDialog
{
    override fun invoke():AlertDialog
    {
        val builder = AlertDialog.Builder(manager.delegate.mCommandFragment.context)
        builder.setMessage(R.string.v2_mg_multisensor_all_zones_checked)
        val listView = ListView(builder.context)
        listView.adapter = manager.MultiSensorAdapter(
            builder.context,
            R.layout.device_list_row_delete_device_dialog,
            manager.getMultiSensorGroup(manager.device.getSid())
        )
        builder.setView(listView)

        builder.setNegativeButton(R.string.v2_cancel, DialogInterface.OnClickListener { dialog, _ ->
            if (dialog != null)
                dialog.dismiss()
        })
        builder.setPositiveButton(R.string.v2_delete) { _, _ ->
            // delete all sub devices command
            for (sensor in manager.getMultiSensorGroup(manager.device.getSid())) {
                // SXML version 2 panels address devices by zone instead of sid
                val delete_sid = if (GlobalInfo.sXML_Version == 2) sensor.zone else sensor.sid
                // Each sensor is added to mRecordingDevices before its delete command is sent.
                manager.mRecordingDevices.add(sensor)
                manager.doDeletePanelDevice(delete_sid.toString())
            }
        }

        val dialog = builder.create()
        // With cancelling and outside touches turned off, only the two buttons close the dialog.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }
}
