/*
 * Full-screen emergency screen that can appear over the lock screen, wake the device and keep the
 * screen on. Tapping its button calls the number passed in the launching intent, or falls back to
 * a saved emergency number, and then closes the screen. newIntent builds the launch intent without
 * the phone_number extra, so a caller that wants a specific number must add that extra itself.
 */
package com.garlenex.fourSecure.gcm

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper

class BRPDEmergencyActivity : Activity() {

    var mPhoneNumber: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = window
        // Show over the lock screen, wake the device and keep the screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.fragment_brpd_emergency)
        // A missing extra becomes an empty string, and that empty value is what selects the
        // saved-number fallback in the click handler.
        mPhoneNumber = intent.getStringExtra("phone_number") ?: ""
        m_EmergencyButton = findViewById(R.id.btn_emergency)
        m_EmergencyButton.setOnClickListener ({
            var intent = Intent(Intent.ACTION_CALL);
            LogUtils.d("[BRPDEmergencyActivity] phone number = ", mPhoneNumber)
            // The number is chosen in this order: the intent's number, then the saved emergency
            // phone. With neither, the intent is swapped for ACTION_DIAL with an empty tel: URI,
            // so the dialer opens without a number instead of a call being placed.
            if(mPhoneNumber.isEmpty()) {
                var emergencyPhone = SharedPreferencesHelper(this).getEmergencyPhone("")
                if(emergencyPhone.isNotEmpty()) {
                    intent.data = Uri.parse("tel:$emergencyPhone")
                } else {
                    intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:$mPhoneNumber")
                }
            } else {
                intent.data = Uri.parse("tel:$mPhoneNumber")
            }
            // Nothing is started unless CALL_PHONE is already granted, and that includes the dial
            // fallback. If it is not granted, the screen stays open and no permission request is
            // made here.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                startActivity(intent)
                finish()
            }

        })
    }

    private lateinit var m_EmergencyButton: ImageView
    companion object {

        fun newIntent(packageContext: Context): Intent {
            LogUtils.d("climax.4secure", "[BRPDEmergencyActivity] newIntent created")
            return Intent(packageContext, BRPDEmergencyActivity::class.java)
        }
    }
}
