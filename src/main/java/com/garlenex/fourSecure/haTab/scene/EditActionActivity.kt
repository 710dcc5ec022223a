/*
 * Hosts the fragment that edits one scene action. newIntent packs a SceneAction and a
 * show-apply-scene flag into the intent extras, and createFragment reads them back and sets them
 * directly on the new fragment's fields. onCreate titles the toolbar and hides its logo.
 */
package com.garlenex.fourSecure.haTab.scene

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.models.SceneAction

/**
 * An activity for editing a scene action.
 */
class EditActionActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        // This is a non-null cast, so starting the activity without a SceneAction extra throws
        // here.
        val sceneAction = intent.getSerializableExtra(SCENE_ACTION_EXTRA) as SceneAction
        val fragment = EditActionFragment.newInstance()
        fragment.mSceneAction = sceneAction
        // Falls back to true, the same default that newIntent uses, so a missing flag behaves like
        // the default.
        fragment.mShowApplyScene = intent.getBooleanExtra(SHOW_APPLY_SCENE, true)

        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Declared non-null, so the layout must contain a view with id toolbar, or this line
        // throws.
        var mToolbar: Toolbar = findViewById(R.id.toolbar)
        mToolbar.title = getString(R.string.v2_action)
        setSupportActionBar(mToolbar)

        hideToolbarLogo(true)
    }

    companion object {
        val SCENE_ACTION_EXTRA = "sceneActionExtra"
        val SHOW_APPLY_SCENE = "showApplySceneExtra"

        fun newIntent(packageContext: Context, action: SceneAction, showApplyScene: Boolean = true) : Intent {
            val intent = Intent(packageContext, EditActionActivity::class.java)
            intent.putExtra(SCENE_ACTION_EXTRA, action)
            intent.putExtra(SHOW_APPLY_SCENE, showApplyScene)
            return intent
        }
    }

}
