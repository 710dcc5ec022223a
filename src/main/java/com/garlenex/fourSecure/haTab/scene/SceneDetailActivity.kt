/*
 * Opens the scene detail screen, either for an existing scene or, when no scene is given, for
 * adding a new one. newIntent stores the possibly null scene, createFragment reads it back and
 * passes it to the fragment, and onCreate picks the toolbar title according to whether mScene is
 * null.
 */
package com.garlenex.fourSecure.haTab.scene

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.models.Scene

/**
 * An activity for a scene detail pane.
 */
class SceneDetailActivity : SingleFragmentActivity() {
    private var mScene: Scene? = null

    override fun createFragment(): Fragment {
        // The safe cast turns a missing or non-Scene extra into null, which leads to the add-scene
        // mode.
        mScene = intent.getSerializableExtra(SCENE_DETAIL_EXTRA) as? Scene
        return SceneDetailFragment.newInstance(mScene)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val mToolbar = findViewById<Toolbar>(R.id.toolbar)
        if (mToolbar != null) {
            // mScene is only set in createFragment; if that has not run yet, it is still null here
            // and the add-scene title is shown.
            if (mScene == null)
                mToolbar.title = getString(R.string.v2_ha_scene_add)
            else
                mToolbar.title = getString(R.string.v2_details)
            setSupportActionBar(mToolbar)
        }

        hideToolbarLogo(true)
    }

    companion object {
        val SCENE_DETAIL_EXTRA = "extraScene"

        fun newIntent(packageContext: Context, scene: Scene?): Intent {
            val intent = Intent(packageContext, SceneDetailActivity::class.java)
            intent.putExtra(SCENE_DETAIL_EXTRA, scene)
            return intent
        }
    }
}
