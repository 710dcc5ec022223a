/*
 * Maps a type code held in nType to drawable resources: one static image id through image, and a
 * pressed/normal StateListDrawable through getStateDrawables. Both read nType at the moment they
 * are used and keep nothing else, so nType must be set before either is read, and a later change
 * affects only later calls.
 */
package com.garlenex.fourSecure.models

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable

import androidx.core.content.ContextCompat

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.Constants

import java.lang.ref.WeakReference

class wifi_setup_item {
    /**
     * Defaults to the HPGW type, so an item whose type is never set still gets the HPGW image and
     * the panel button pair.
     */
    var nType = Constants.WIFI_SETUP_ITEM_HPGW
    /**
     * nType HPGW to HV each select their own image. Any other value, EZ included, keeps the
     * default, which is the same image as HPGW.
     */
    val image: Int
        get() {
            // id starts at the HPGW image, so a type that no branch matches returns that id
            // instead of failing.
            var id = R.drawable.btn_newuser_h
            when (nType) {
                Constants.WIFI_SETUP_ITEM_HPGW -> {
                    id = R.drawable.btn_newuser_h
                }
                Constants.WIFI_SETUP_ITEM_Z1 -> {
                    id = R.drawable.btn_newuser_z_1
                }
                Constants.WIFI_SETUP_ITEM_VDP_A1 -> {
                    id = R.drawable.btn_newuser_vdp_a_1
                }
                Constants.WIFI_SETUP_ITEM_R1 -> {
                    id = R.drawable.btn_newuser_r_1
                }
                Constants.WIFI_SETUP_ITEM_R3 -> {
                    id = R.drawable.btn_newuser_r_3
                }
                Constants.WIFI_SETUP_ITEM_VCP -> {
                    id = R.drawable.btn_newuser_vcp
                }
                Constants.WIFI_SETUP_ITEM_DH -> {
                    id = R.drawable.btn_newuser_dh_cam
                }
                Constants.WIFI_SETUP_ITEM_VDP3 -> {
                    id = R.drawable.btn_newuser_vdp_3
                }
                Constants.WIFI_SETUP_ITEM_HV -> {
                    id = R.drawable.btn_newuser_hik_cam
                }
            }
            return id
        }

    /**
     * Builds a new two-state drawable on every call. Each of the ten nTypes selects its own pair,
     * and any other value falls back to the security gateway pair.
     */
    fun getStateDrawables(context: Context): StateListDrawable {
        val wrappedContext = WeakReference<Context?>(context)
        // The list is created fresh on each call and not cached, so every call loads both
        // resources again.
        val list = StateListDrawable()

        //normal drawable ref
        var normalDrawableId: Int = R.drawable.btn_security_gateway

        //pressed drawable ref
        var pressedDrawableId: Int = R.drawable.btn_security_gateway_pressed

        when (nType) {
            Constants.WIFI_SETUP_ITEM_HPGW -> {
                normalDrawableId = R.drawable.btn_new_panel
                pressedDrawableId = R.drawable.btn_new_panel_selected
            }
            Constants.WIFI_SETUP_ITEM_Z1 -> {
                normalDrawableId = R.drawable.btn_new_z1
                pressedDrawableId = R.drawable.btn_new_z1_selected
            }
            Constants.WIFI_SETUP_ITEM_VDP_A1 -> {
                normalDrawableId = R.drawable.btn_new_vdp_a1
                pressedDrawableId = R.drawable.btn_new_vdp_a1_selected
            }
            Constants.WIFI_SETUP_ITEM_R1 -> {
                normalDrawableId = R.drawable.btn_new_ipcam_2
                pressedDrawableId = R.drawable.btn_new_ipcam_2_selected
            }
            Constants.WIFI_SETUP_ITEM_R3 -> {
                normalDrawableId = R.drawable.btn_new_ipcam_1
                pressedDrawableId = R.drawable.btn_new_ipcam_1_selected
            }
            Constants.WIFI_SETUP_ITEM_VCP -> {
                normalDrawableId = R.drawable.btn_new_vcp
                pressedDrawableId = R.drawable.btn_new_vcp_selected
            }
            Constants.WIFI_SETUP_ITEM_DH -> {
                normalDrawableId = R.drawable.btn_new_dh_cam
                pressedDrawableId = R.drawable.btn_new_dh_cam_selected
            }
            Constants.WIFI_SETUP_ITEM_VDP3 -> {
                normalDrawableId = R.drawable.btn_new_vdp3
                pressedDrawableId = R.drawable.btn_new_vdp3_selected
            }
            Constants.WIFI_SETUP_ITEM_HV -> {
                normalDrawableId = R.drawable.btn_new_hik_cam
                pressedDrawableId = R.drawable.btn_new_hik_cam_selected
            }
            Constants.WIFI_SETUP_ITEM_EZ -> {
                normalDrawableId = R.drawable.btn_new_ezviz
                pressedDrawableId = R.drawable.btn_new_ezviz_selected
            }
        }

        // Both ids are resolved only after the when has settled them, using the context passed by
        // the caller.
        val normalDrawable = ContextCompat.getDrawable(wrappedContext.get()!!, normalDrawableId)
        val pressedDrawable = ContextCompat.getDrawable(wrappedContext.get()!!, pressedDrawableId)


        //pressed state
        list.addState(intArrayOf(android.R.attr.state_pressed), pressedDrawable)


        //neutral/normal state
        list.addState(intArrayOf(), normalDrawable)
        // Pressed is added before the empty state set because a StateListDrawable uses the first
        // entry that matches, and an empty set matches every state; in the reverse order the
        // pressed image would never show.
        return list
    }
}
