/*
 * Moves communication audio between a wired headset, a Bluetooth headset over SCO and the
 * loudspeaker as headset and Bluetooth broadcasts arrive. Each broadcast picks startBTcontrol or
 * playAudioOnSpeaker from the action and state, except that a wired plug-in only turns the speaker
 * off. Every path sets MODE_IN_COMMUNICATION, and construction itself forces speaker output before
 * any broadcast.
 */
package com.garlenex.fourSecure.camTab

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import com.garlenex.fourSecure.MyApplication

class HeadphoneReceiver: BroadcastReceiver() {
    init {
        val audioManager = MyApplication.instance.getSystemService(Context.AUDIO_SERVICE)as AudioManager
        playAudioOnSpeaker(audioManager)
    }
    override fun onReceive(context: Context?, intent: Intent) {
        val audioManager = MyApplication.instance.getSystemService(Context.AUDIO_SERVICE)as AudioManager
        val mBluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

        when (intent.action) {
            Intent.ACTION_HEADSET_PLUG -> {
                // Without a state extra the broadcast changes nothing, so the 0 default below is
                // never used.
                if (intent.hasExtra("state")) {
                    // On unplug, audio moves to a connected Bluetooth headset first and only falls
                    // back to the speaker when there is none.
                    if (intent.getIntExtra("state", 0) == HEADSET_UNPLUG) {
                        if (isBluetoothHeadsetConnected()){
                            startBTcontrol(audioManager)
                        }else{
                            playAudioOnSpeaker(audioManager)
                        }
                    } else if (intent.getIntExtra("state", 0) == HEADSET_PLUG_IN) {
                        audioManager.setSpeakerphoneOn(false)
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION)
                    }
                }
            }
            "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED" -> {
                // Asks the adapter instead of reading the intent; with no adapter the state counts
                // as disconnected, so audio goes to the speaker.
                val state: Int = mBluetoothAdapter?.getProfileConnectionState(1) ?: BluetoothProfile.STATE_DISCONNECTED//1 = HEADSET profile
                if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    playAudioOnSpeaker(audioManager)
                } else {
                    startBTcontrol(audioManager)
                }
            }
            BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED -> {
                // A missing key reads as 0, which is STATE_DISCONNECTED, so routing falls back to
                // the speaker.
                val state: Int = intent.extras!!.getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE);
                when (state) {
                    // An adapter connection switches to SCO only if the headset profile is
                    // connected too; connecting and disconnecting states change nothing.
                    BluetoothProfile.STATE_CONNECTED ->
                        if (isBluetoothHeadsetConnected()){
                            startBTcontrol(audioManager)
                        }
                    BluetoothProfile.STATE_DISCONNECTED ->
                        playAudioOnSpeaker(audioManager)
                }
            }
            else -> playAudioOnSpeaker(audioManager)
        }
    }

    private fun isBluetoothHeadsetConnected(): Boolean {
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        // False when there is no adapter or it is switched off.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled && (mBluetoothAdapter.getProfileConnectionState(
            BluetoothProfile.HEADSET)==BluetoothProfile.STATE_CONNECTED
               )
    }


    /**
     * The speaker is turned off before SCO starts, and the microphone is explicitly unmuted.
     */
    private fun startBTcontrol(audioManager: AudioManager) {
        audioManager.setSpeakerphoneOn(false)
        audioManager.setBluetoothScoOn(true)
        audioManager.startBluetoothSco()
        audioManager.setMicrophoneMute(false)
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION)
    }

    /**
     * Undoes startBTcontrol: SCO is stopped and disabled, then the speaker is enabled.
     */
    private fun playAudioOnSpeaker(audioManager: AudioManager) {
        audioManager.stopBluetoothSco()
        audioManager.setBluetoothScoOn(false)
        audioManager.setSpeakerphoneOn(true)
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION)
    }

    companion object {
        /**
         * Values of the ACTION_HEADSET_PLUG state extra.
         */
        const val HEADSET_UNPLUG : Int = 0
        const val HEADSET_PLUG_IN : Int= 1
    }
}
