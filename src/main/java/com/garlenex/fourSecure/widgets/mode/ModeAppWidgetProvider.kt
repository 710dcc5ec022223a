/*
 * Draws a home-screen widget for switching one panel area between Home, Arm and Disarm, from a
 * saved per-widget config. updateWidget first pushes a layout with every mode button off, then
 * asks the server for current modes and pushes the same RemoteViews again with the matching button
 * lit. Mode buttons open WidgetKeypadActivity carrying the widget id and the chosen mode. The
 * refresh button broadcasts back to this provider. The clear-configs broadcast deletes every saved
 * config and redraws, so each widget falls back to its empty view.
 */
package com.garlenex.fourSecure.widgets.mode

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Result
import com.garlenex.fourSecure.models.widgets.PanelMode
import com.garlenex.fourSecure.services.networking.http.DefaultServerApiNetworkService
import com.garlenex.fourSecure.widgets.UUID
import com.garlenex.fourSecure.widgets.WidgetData

class ModeAppWidgetProvider : AppWidgetProvider() {

    companion object {
        private val TAG = ModeAppWidgetProvider::class.java.simpleName
        const val EXTRA_KEY_MODE_CONTROL = "mode_control"
        const val ACTION_WIDGET_REFRESH_MODE = "android.appwidget.action.REFRESH_MODE"
        const val ACTION_WIDGET_CLEAR_CONFIGS = "android.appwidget.action.CLEAR_CONFIGS"

        /**
         * Renders one widget by id, so it can be called from onUpdate or from anywhere in the app
         * through the application context.
         */
        fun updateWidget(appWidgetId: Int) {
            val context = MyApplication.instance.applicationContext
            val widgetData = WidgetData.getModeConfig(appWidgetId)
            val views = RemoteViews(context.packageName, R.layout.widget_mode)

            // With no saved config the controls are hidden and no click intents are attached, so
            // the widget shows only the empty view.
            if (widgetData == null) {
                views.setViewVisibility(R.id.control_view_block, View.GONE)
                views.setViewVisibility(R.id.empty_view, View.VISIBLE)
                views.setTextViewText(R.id.panel_name_text_view, "")
                views.setTextViewText(R.id.area_text_view, "")
                AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
                Log.d(TAG, "[Widget] updateWidget(), appWidgetId = $appWidgetId")
            } else {
                views.setViewVisibility(R.id.control_view_block, View.VISIBLE)
                views.setViewVisibility(R.id.empty_view, View.GONE)
                views.setTextViewText(R.id.panel_name_text_view, widgetData.panelName)
                views.setTextViewText(R.id.area_text_view, "%s %s".format(context.getString(R.string.v2_area), widgetData.area))
                // All three buttons are reset to off first, so a widget redrawn before the server
                // answers never shows a stale lit mode.
                views.setImageViewResource(R.id.home_image_view, R.drawable.w_mode_home_off)
                views.setImageViewResource(R.id.arm_image_view, R.drawable.w_mode_arm_off)
                views.setImageViewResource(R.id.disarm_image_view, R.drawable.w_mode_disar_off)
                views.setOnClickPendingIntent(R.id.home_image_view, getModeControlPendingIntent(appWidgetId, PanelMode.Home))
                views.setOnClickPendingIntent(R.id.arm_image_view, getModeControlPendingIntent(appWidgetId, PanelMode.Arm))
                views.setOnClickPendingIntent(R.id.disarm_image_view, getModeControlPendingIntent(appWidgetId, PanelMode.Disarm))
                views.setOnClickPendingIntent(R.id.refresh_image_view, getRefreshPendingIntent(appWidgetId))

                val user = WidgetData.getLastLoginUser()

                // The callback mutates the same views object built above, so the click intents set
                // here survive the second push.
                DefaultServerApiNetworkService.widgetGetModes(user) { result ->
                    when (result) {
                        is Result.Success -> {
                            // The panel is matched by MAC, then the area within it; if either
                            // match fails, every button stays off.
                            val panelModeInfo = result.data.firstOrNull { it.mac == widgetData.panelMac }
                            if (panelModeInfo != null) {
                                val area = panelModeInfo.modeList.firstOrNull { it.area == widgetData.area }
                                // A missing area or mode gives the text "null" rather than a null
                                // value, and that is compared against each mode string.
                                val panelMode = area?.mode.toString()
                                if (panelMode == PanelMode.Home.mode) {
                                    views.setImageViewResource(R.id.home_image_view, R.drawable.w_mode_home_on)
                                } else if (panelMode == PanelMode.Arm.mode) {
                                    views.setImageViewResource(R.id.arm_image_view, R.drawable.w_mode_arm_on)
                                } else if (panelMode == PanelMode.Disarm.mode) {
                                    views.setImageViewResource(R.id.disarm_image_view, R.drawable.w_mode_disar_on)
                                }
                            }
                        }
                        is Result.Failure -> {
                            // On failure the widget is still re-pushed below, leaving all buttons
                            // off.
                            UIHelper.showToast(result.exception.errorMessage)
                        }
                    }
                    // Networking is async, must update again
                    AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
                    Log.d(TAG, "[Widget] updateWidget(), appWidgetId = $appWidgetId")
                }
            }
        }

        /**
         * Builds the tap target for one mode button. For example, if there were three modes, the
         * button for widget 5 whose mode has ordinal 2 would get request code 5 * 3 + 2 = 17.
         */
        private fun getModeControlPendingIntent(appWidgetId: Int, panelMode: PanelMode): PendingIntent {
            val context = MyApplication.instance.applicationContext
            val keypadActivityIntent = WidgetKeypadActivity.newIntent(context)
            keypadActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            keypadActivityIntent.putExtra(EXTRA_KEY_MODE_CONTROL, panelMode)
            keypadActivityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            // PendingIntent matching ignores extras, so only the request code keeps the buttons
            // apart: one code per widget and mode, so FLAG_UPDATE_CURRENT never overwrites another
            // button's mode.
            return PendingIntent.getActivity(context, appWidgetId * PanelMode.values().size + panelMode.ordinal, keypadActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        /**
         * The intent targets this provider explicitly, so the custom action reaches onReceive
         * below.
         */
        private fun getRefreshPendingIntent(appWidgetId: Int): PendingIntent {
            val context = MyApplication.instance.applicationContext
            val intent = Intent(context, ModeAppWidgetProvider::class.java)
            intent.action = ACTION_WIDGET_REFRESH_MODE
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            return PendingIntent.getBroadcast(context, UUID.timestamp(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        when (intent.action) {
            ACTION_WIDGET_REFRESH_MODE -> {
                // If the extra is missing, the id falls back to 0.
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
                Log.d(TAG, "[Widget] Refresh mode, appWidgetId = $appWidgetId")
                onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
            }
            ACTION_WIDGET_CLEAR_CONFIGS -> {
                Log.d(TAG, "[Widget] Clear mode configs")
                // All ids of this provider are collected, so clearing affects every placed mode
                // widget, not just one.
                val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, ModeAppWidgetProvider::class.java))
                // Configs are deleted before onUpdate, so updateWidget finds no data and draws
                // each widget empty.
                onDeleted(context, appWidgetIds)
                onUpdate(context, appWidgetManager, appWidgetIds)
            }
        }
        // The base class still receives every broadcast and routes the standard widget actions to
        // onUpdate, onDeleted, onEnabled and onDisabled.
        super.onReceive(context, intent)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "[Widget] onUpdate(), appWidgetIds = ${appWidgetIds.joinToString()}")

        // Each id is handled independently, and each one starts its own network request.
        appWidgetIds.forEach {
            updateWidget(it)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Removing the saved config means a later updateWidget for the same id would draw the
        // empty view.
        super.onDeleted(context, appWidgetIds)
        Log.d(TAG, "[Widget] onDeleted(), appWidgetIds = ${appWidgetIds.joinToString()}")
        appWidgetIds.forEach {
            WidgetData.deleteModeConfig(it)
        }
    }

    override fun onEnabled(context: Context) {
        Log.d(TAG, "[Widget] onEnabled()")
    }

    override fun onDisabled(context: Context) {
        Log.d(TAG, "[Widget] onDisabled()")
    }
}
