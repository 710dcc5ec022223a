/*
 * Hosts the scene widget settings screen. It supplies a new SceneWidgetConfigFragment through
 * createFragment, clears the inherited mCheckIdle flag and sets the action bar title in onCreate,
 * and builds its launch intent in newIntent.
 */
package com.garlenex.fourSecure.widgets.scene.configs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class SceneWidgetConfigActivity: SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return SceneWidgetConfigFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag is cleared only after super.onCreate, so the base class's onCreate runs with
        // its earlier value.
        mCheckIdle = false
        // The title is set only when an action bar exists.
        supportActionBar?.title = getString(R.string.v2_widget_setting)
    }

    companion object {
        fun newIntent(packageContext: Context) : Intent {
            val intent = Intent(packageContext, SceneWidgetConfigActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            return intent
        }
    }

}
