package com.garlenex.fourSecure.widgets.scene

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.widgets.SceneApplyParams
import com.garlenex.fourSecure.widgets.WidgetData
import com.garlenex.fourSecure.widgets.scene.database.SceneEntity

/**
 * [Scene] Remote views factory for each widget
 *
 * The service host an ArrayAdapter of RemoteViews objects that will populate
 * the GridView in the widget. When the adapter is attached to the GridView
 * in the widget, it will call the getViewAt() to populate the GridView with
 * views thereafter.
 *
 */
/**
 * Instantiate a new factory
 *
 * @param context Application context
 * @param intent A intent of RemoteViewsService, which contains the appWidgetId specified to be bound
 */
class SceneRemoteViewsFactory(
    val context: Context,
    intent: Intent,
) : RemoteViewsService.RemoteViewsFactory {

    companion object {
        /**
         * This is the cell cap, including the add cell. For example, 2 scenes give 3 cells (2 plus
         * add), while 5 scenes give 3 cells with no add cell and only the first 3 scenes.
         */
        const val SCENE_CONTROL_COUNT_MAXIMUM = 3
    }

    private val TAG = javaClass.simpleName

    /**
     * The value is 0 when the service intent lacks the extra.
     */
    private val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
    /**
     * This is replaced on every getCount, and getViewAt indexes into it.
     */
    private var sceneEntities = mutableListOf<SceneEntity>()

    /**
     * Called when the factory is first created
     */
    override fun onCreate() {
        Log.d(TAG, "[Widget] onCreate(), appWidgetId = $appWidgetId")
    }

    /**
     * During onCreate() and onDataSetChanged() this method is called to provide the client (AppWidgetHost)
     * with RemoteViews for the loading view.
     *
     * Sync data loading, so return @null
     */
    override fun getLoadingView() : RemoteViews? {
        Log.d(TAG, "[Widget] getLoadingView()")
        // Returning null lets the host use its default loading view.
        return null
    }

    /**
     * Called by the AppWidget host to create a view at the specified position in the grid view
     *
     * @param position An index of the RemoteViews.
     */
    override fun getViewAt(position: Int): RemoteViews {
        Log.d(TAG, "[Widget] getViewAt($position)")

        // The control is nested in a Bundle, and the provider reads it back with getBundleExtra.
        val sceneItemControlBundle = Bundle()
        RemoteViews(context.packageName, R.layout.widget_list_item_scene).apply {
            // getCount only yields a cell at index size when there are fewer than the maximum
            // number of scenes. Otherwise every position is a scene.
            if (position == sceneEntities.size) {
                // The cell after the last scene is the add cell
                setImageViewResource(R.id.item_scene_icon_image_view, R.drawable.scenewidget_none)
                setViewVisibility(R.id.item_scene_name_text_view, View.INVISIBLE)

                sceneItemControlBundle.putSerializable(SceneAppWidgetProvider.EXTRA_KEY_SCENE_ITEM_CONTROL, SceneAppWidgetProvider.SceneItemControl.Add)
            } else {
                val sceneEntity = sceneEntities[position]
                setImageViewResource(R.id.item_scene_icon_image_view, getSceneImageResource(sceneEntity.sceneType))
                setViewVisibility(R.id.item_scene_name_text_view, View.VISIBLE)
                setTextViewText(R.id.item_scene_name_text_view, sceneEntity.sceneName)

                // Account credentials are filled in by the provider when the scene is applied
                val sceneApplyParams = SceneApplyParams(
                    account = "",
                    password = "",
                    panelMac = sceneEntity.panelMac,
                    sceneNumber = "${sceneEntity.sceneNumber}",
                    sceneName = sceneEntity.sceneName,
                )
                sceneItemControlBundle.putSerializable(SceneAppWidgetProvider.EXTRA_KEY_SCENE_ITEM_CONTROL, SceneAppWidgetProvider.SceneItemControl.Apply(sceneApplyParams))
            }

            val fillInIntent = Intent().apply {
                putExtra(SceneAppWidgetProvider.EXTRA_KEY_VIEW_INDEX, position)
                putExtra(SceneAppWidgetProvider.EXTRA_KEY_SCENE_ITEM_BUNDLE, sceneItemControlBundle)
            }
            // The host merges this into the provider's broadcast template, adding the index and
            // the control to it.
            setOnClickFillInIntent(R.id.item_scene_root_view, fillInIntent)
        }.let {
            return it
        }
    }

    /**
     * In this method, should return the number of items/view present in the collection to be used in list view or grid view
     * Because we use one cell for add meaning, so the max size is 3
     */
    override fun getCount(): Int {
        val panelMac = WidgetData.getPanelMac(appWidgetId)
        // Storage is re-read on each count, so the grid reflects config changes made without
        // onDataSetChanged doing any work.
        sceneEntities = WidgetData.getSceneConfig(appWidgetId, panelMac).toMutableList()
        Log.d(TAG, "[Widget] getCount(), size = ${sceneEntities.size}")

        // Limit the cell count, including the add cell, to SCENE_CONTROL_COUNT_MAXIMUM
        return if (sceneEntities.size == 0) {
            0
        } else if (sceneEntities.size < SCENE_CONTROL_COUNT_MAXIMUM) {
            sceneEntities.size + 1
        } else {
            SCENE_CONTROL_COUNT_MAXIMUM
        }
    }

    /**
     * This allows for the use of a different view at the specific index
     * Only be called when hasStableIds() is true
     *
     * Return the position as the item id
     */
    override fun getItemId(position: Int): Long {
        // Position is used as the id, and with hasStableIds false it carries no identity across
        // changes.
        return position.toLong()
    }

    /**
     * It allows for the use of different layouts when presenting views
     * in this collection
     *
     * All items use the same view type
     */
    override fun getViewTypeCount(): Int {
        return 1
    }

    /**
     * Indicates whether or not getItemId() will always return the same
     * ID for the same index.
     *
     * Not every widget is conformed this quality so return false
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Called when the associated AppWidget is removed
     *
     * Clear resources
     */
    override fun onDestroy() {
        Log.d(TAG, "[Widget] onDestroy()")

        sceneEntities.clear()
    }

    /**
     * Called when notifyDataSetChanged() triggered on this AppWidgetFactory
     *
     * Data is queried in getCount(), so nothing to do here
     */
    override fun onDataSetChanged() {
        Log.d(TAG, "[Widget] onDataSetChanged()")
    }

    /**
     * Unknown scene types fall back to the generic apply icon.
     */
    private fun getSceneImageResource(sceneType: String): Int {
        return when (sceneType) {
            "wakeup" -> R.drawable.scenewidget_wakeup
            "sleep" -> R.drawable.scenewidget_sleep
            "home" -> R.drawable.scenewidget_home
            "party" -> R.drawable.scenewidget_party
            "arm" -> R.drawable.scenewidget_arm
            "disarm" -> R.drawable.scenewidget_disarm
            "heat" -> R.drawable.scenewidget_heat
            "cold" -> R.drawable.scenewidget_cold
            else -> R.drawable.scenewidget_apply
        }
    }
}
