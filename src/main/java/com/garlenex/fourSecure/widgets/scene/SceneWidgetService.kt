package com.garlenex.fourSecure.widgets.scene

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * [Scene] Remote views service bound by the scene widget's grid view; it hands each widget a
 * [SceneRemoteViewsFactory] for the appWidgetId carried in the intent.
 */
class SceneWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return SceneRemoteViewsFactory(applicationContext, intent)
    }
}
