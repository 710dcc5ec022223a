package com.garlenex.fourSecure.haTab.scene

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.models.WssSelect

class SceneSelectActivity : SingleFragmentActivity() {
    companion object {
        val SCENE_DETAIL_EXTRA = "extraScene"
        
        /**
         * The scene may be null here, but createFragment rejects a null extra.
         */
        fun newIntent(packageContext: Context, scene: WssSelect?): Intent {
            val intent = Intent(packageContext, SceneSelectActivity::class.java)
            intent.putExtra(SCENE_DETAIL_EXTRA, scene)
            return intent
        }
    }
    
    private lateinit var wssData: WssSelect
    
    override fun createFragment(): Fragment {
        return SceneSelectFragment.newInstance(wssData)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Crashes with a NullPointerException if the extra is missing or not a WssSelect. wssData
        // is set here, before createFragment, and also when the system recreates this screen;
        // both result paths read it.
        wssData = (intent.getSerializableExtra(SCENE_DETAIL_EXTRA) as? WssSelect)!!
        super.onCreate(savedInstanceState)
    }

    /**
     * A cancelled result still carries "index", so the caller knows which item was left unchanged;
     * "sceneNO" is empty.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("sceneNO", "")
        intent.putExtra("index",wssData.mNo)
        setResult(Activity.RESULT_CANCELED,intent)
        finish()
    }

    /**
     * The result keys are "sceneNO" (capital O) and "index". The caller must read them with
     * exactly that spelling.
     */
    fun returnActivity(sceneNo:String){
        val intent = Intent()
        intent.putExtra("sceneNO", sceneNo)
        intent.putExtra("index",wssData.mNo)
        setResult(Activity.RESULT_OK,intent)
        finish()
    }
}
