/*
 * Drives the scene home-screen widget. updateWidget reads a widget's panel MAC and scene list from
 * WidgetData, binds the grid to SceneWidgetService, and registers a broadcast click template that
 * points back to this provider. Each grid cell fills that template with a serialized
 * SceneItemControl. onReceive unpacks it: Add opens the config activity for that widget, while
 * Apply adds the last login user's credentials, calls the server and shows a toast with the
 * outcome. A CLEAR_CONFIGS broadcast deletes every instance's stored config and then redraws all
 * of them.
 */
package com.garlenex.fourSecure.widgets.scene

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Result
import com.garlenex.fourSecure.models.widgets.SceneApplyParams
import com.garlenex.fourSecure.services.networking.http.DefaultServerApiNetworkService
import com.garlenex.fourSecure.widgets.UUID
import com.garlenex.fourSecure.widgets.WidgetData
import com.garlenex.fourSecure.widgets.scene.configs.SceneWidgetConfigActivity
import java.io.Serializable

/**
 * [Scene] App widget provider
 *
 */
class SceneAppWidgetProvider : AppWidgetProvider() {

    companion object {
        private val TAG = SceneAppWidgetProvider::class.java.simpleName

        /**
         * Action set on the grid's click template; onReceive sends intents with this action to
         * handleSceneItemControl.
         */
        const val ACTION_SCENE_ITEM_CONTROL = "android.appwidget.action.SCENE_ITEM_CONTROL"

        const val EXTRA_KEY_PANEL_MAC = "panel_mac"
        /**
         * Key for the timestamp that updateWidget puts on the service intent, so the intent's data
         * URI differs on each update.
         */
        const val EXTRA_KEY_UUID = "uudi"
        const val EXTRA_KEY_VIEW_INDEX = "view_index"
        /**
         * Cells put the control inside a Bundle under this key and store the control in that
         * bundle under SCENE_ITEM_CONTROL; onReceive reads them back in that order.
         */
        const val EXTRA_KEY_SCENE_ITEM_BUNDLE = "scene_item_bundle"
        const val EXTRA_KEY_SCENE_ITEM_CONTROL = "scene_item_control"

        /**
         * Rebuilds one widget's RemoteViews from stored config and pushes them. It uses the
         * application context, so it needs no provider callback context.
         */
        fun updateWidget(appWidgetId: Int) {
            val context: Context = MyApplication.instance.applicationContext

            // Fetch current panel mac and selected scene list configuration
            val panelMac = WidgetData.getPanelMac(appWidgetId)
            // Used here only for the title; the grid's cells are loaded separately by the factory
            // through the service intent.
            val selectedScenes = WidgetData.getSceneConfig(appWidgetId, panelMac)

            // The intent to create our grid view
            val gridViewIntent = Intent(context, SceneWidgetService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                putExtra(EXTRA_KEY_PANEL_MAC, panelMac)
                putExtra(EXTRA_KEY_UUID, UUID.timestamp())

                // Make the intent unique by using its URI as data
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }

            val views = RemoteViews(context.packageName, R.layout.widget_scene).apply {
                // The title comes from the first scene's panelName; with no scenes, null is passed
                // and the text is left empty.
                setTextViewText(R.id.panel_name_text_view, selectedScenes.firstOrNull()?.run { panelName })
                setRemoteAdapter(R.id.grid_view, gridViewIntent)
                // The host shows this view when the adapter reports zero items, which the
                // factory's getCount returns when no scene is configured.
                setEmptyView(R.id.grid_view, R.id.empty_view)
            }

            // Broadcast intent used as the click template of the grid items
            val broadcastIntent = Intent(context, SceneAppWidgetProvider::class.java).apply {
                action = ACTION_SCENE_ITEM_CONTROL
                // The widget id also ends up in the data URI, so each widget instance gets its own
                // PendingIntent even though all use request code 0.
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

                // Make the intent unique by using its URI as data
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }

            // Make a pending intent that will hold the broadcast intent template and set it as the pending intent template;
            // it must be mutable so the cells' fill-in extras (the tapped scene) reach onReceive
            val broadcastPendingIntent = PendingIntent.getBroadcast(context, 0, broadcastIntent, (PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE))
            // Grid cells can't carry their own PendingIntents; on a tap, each cell's fill-in
            // intent is merged into this template.
            views.setPendingIntentTemplate(R.id.grid_view, broadcastPendingIntent)

            // Instruct the widget manager to update the widget
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)

            Log.d(TAG, "[Widget] updateWidget(), appWidgetId = $appWidgetId")
        }
    }

    /**
     * Each id is redrawn independently from its own stored config.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "[Widget] onUpdate(), appWidgetIds = ${appWidgetIds.joinToString()}")

        // There may be multiple widgets active, so update all of them
        appWidgetIds.forEach { appWidgetId ->
            updateWidget(appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // A missing bundle, or a value that isn't a SceneItemControl, is silently ignored.
            ACTION_SCENE_ITEM_CONTROL -> {
                (intent.getBundleExtra(EXTRA_KEY_SCENE_ITEM_BUNDLE)?.getSerializable(EXTRA_KEY_SCENE_ITEM_CONTROL) as? SceneItemControl)?.let { sceneItemControl ->
                    this.handleSceneItemControl(sceneItemControl, context, intent)
                }
            }

            // Clear all configurations of existing widgets and refresh them
            "android.appwidget.action.CLEAR_CONFIGS" -> {
                // Delete runs before update, so each widget redraws from an empty config and shows
                // its empty view.
                with(AppWidgetManager.getInstance(context)) {
                    val appWidgetIds = this.getAppWidgetIds(ComponentName(context, SceneAppWidgetProvider::class.java))

                    // Remove configurations from databases
                    this@SceneAppWidgetProvider.onDeleted(context, appWidgetIds)

                    // Invoke widget updates
                    this@SceneAppWidgetProvider.onUpdate(context, this, appWidgetIds)
                }
            }
        }
        // Runs for every action, so the base class still dispatches the standard widget broadcasts
        // to onUpdate, onDeleted and the other callbacks.
        super.onReceive(context, intent)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        Log.d(TAG, "[Widget] onDeleted(), appWidgetIds = ${appWidgetIds.joinToString()}")

        // Also reached from the CLEAR_CONFIGS branch, which passes the ids of every widget
        // instance.
        appWidgetIds.forEach { appWidgetId ->
            WidgetData.deleteSceneConfig(appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        Log.d(TAG, "[Widget] onEnabled()")
    }

    override fun onDisabled(context: Context) {
        Log.d(TAG, "[Widget] onDisabled()")
    }

    private fun handleSceneItemControl(operation: SceneItemControl, context: Context, intent: Intent) {
        // Set on the click template in updateWidget, so it survives the merge with the cell's
        // fill-in intent.
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        val index = intent.getIntExtra(EXTRA_KEY_VIEW_INDEX, 0)

        when (operation) {
            is SceneItemControl.Add -> {
                SceneWidgetConfigActivity.newIntent(context).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    // A receiver context has no activity task, so NEW_TASK is required; combined
                    // with MULTIPLE_TASK, each tap starts a separate task.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    context.startActivity(this)
                }

                Log.d(TAG, "[Widget] Launch config activity")
            }

            is SceneItemControl.Apply -> {
                Log.d(TAG, "[Widget] Apply scene")
                // Show success or fail string by using toast
                val lastLoginUser = WidgetData.getLastLoginUser()
                // Cells leave account and password empty; they are filled here from the last login
                // user, while the panel and scene values come from the tapped cell.
                val sceneApplyParams = SceneApplyParams(
                    account = lastLoginUser.account,
                    password = lastLoginUser.password,
                    panelMac = operation.sceneApplyParams.panelMac,
                    sceneNumber = operation.sceneApplyParams.sceneNumber,
                    sceneName = operation.sceneApplyParams.sceneName,
                )
                // The callback picks the toast from the result type; a result that is neither
                // Success nor Failure shows nothing.
                DefaultServerApiNetworkService.widgetSceneApply(sceneApplyParams) { result ->
                    if (result is Result.Success) {
                        val message = context.getString(R.string.v2_mg_scene_apply_successful)
                        UIHelper.showToast(message)
                    } else if (result is Result.Failure) {
                        val message = context.getString(R.string.v2_mg_scene_apply_failed)
                        UIHelper.showToast(message)
                    }
                }
            }
        }
    }

    /**
     * Serializable so it can travel in the fill-in bundle. Add carries no data, and Apply carries
     * the scene to apply.
     */
    sealed class SceneItemControl : Serializable {
        object Add : SceneItemControl()
        data class Apply(val sceneApplyParams: SceneApplyParams) : SceneItemControl()
    }

}
