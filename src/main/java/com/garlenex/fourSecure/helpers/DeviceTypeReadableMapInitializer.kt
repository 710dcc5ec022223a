/*
 * Builds a new HashMap from "device_type." keys to readable device type names, looking each name
 * up with UIHelper.getResString on a string resource id. The object implements the function type
 * () -> HashMap<String, String>, so callers run it by calling the object itself. Each call creates
 * a new map and repeats every lookup rather than reusing an earlier result. Several keys point at
 * the same resource, so different type keys can show the same name. A key not entered here has no
 * entry, so reading it with map[key] gives null.
 */
package com.garlenex.fourSecure.helpers

import com.garlenex.fourSecure.R
import java.util.HashMap

/**
 * Builds the map from device type keys to their readable names.
 */
internal object DeviceTypeReadableMapInitializer : () -> HashMap<String, String> {
    /**
     * Fills the map with one put per key. No key is written twice, so the order of the puts does
     * not change the result. The names are fetched when invoke runs, so the map holds whatever
     * UIHelper.getResString returns at that moment.
     */
    override fun invoke(): HashMap<String,String> {
        // A plain mutable HashMap is returned, so the caller can add or replace entries without
        // affecting the results of later invoke calls.
        var map  = HashMap<String,String>()
        map["device_type.dimmer"] = UIHelper.getResString(R.string.v2_de_type_dimmer)
        map["device_type.dimmer_meter"] = UIHelper.getResString(R.string.v2_de_type_dimmer_meter)
        // The key and the resource name differ here: power_switch_sensor reads
        // v2_de_type_power_switch, so a rename on either side needs both checked.
        map["device_type.power_switch_sensor"] = UIHelper.getResString(R.string.v2_de_type_power_switch)
        map["device_type.power_switch_meter"] = UIHelper.getResString(R.string.v2_de_type_power_switch_meter)
        map["device_type.vcm"] = UIHelper.getResString(R.string.v2_de_type_vcm)
        map["device_type.shutter"] = UIHelper.getResString(R.string.v2_de_type_shutter)
        map["device_type.window_covering"] = UIHelper.getResString(R.string.v2_de_type_window_covering)
        map["device_type.hue"] = UIHelper.getResString(R.string.v2_de_type_hue)
        map["device_type.wss"] = UIHelper.getResString(R.string.v2_de_type_wss)
        map["device_type.upic"] = UIHelper.getResString(R.string.v2_de_type_upic)
        map["device_type.switch"] = UIHelper.getResString(R.string.v2_de_type_switch)
        map["device_type.door_lock"] = UIHelper.getResString(R.string.v2_de_type_door_lock)
        map["device_type.thermostat"] = UIHelper.getResString(R.string.v2_de_type_thermostat)
        map["device_type.radiator"] = UIHelper.getResString(R.string.v2_de_type_radiator)
        map["device_type.temperature_sensor"] = UIHelper.getResString(R.string.v2_de_type_temperature_sensor)
        map["device_type.light_meter"] = UIHelper.getResString(R.string.v2_de_type_light_meter)
        map["device_type.power_meter"] = UIHelper.getResString(R.string.v2_de_type_power_meter)
        map["device_type.room_sensor"] = UIHelper.getResString(R.string.v2_de_type_room_sensor)
        map["device_type.aqs"] = UIHelper.getResString(R.string.v2_de_type_aqs)
        map["device_type.remote_controller"] = UIHelper.getResString(R.string.v2_de_type_remote_controller)
        map["device_type.door_contact"] = UIHelper.getResString(R.string.v2_de_type_door_contact)
        // ir_sensor shares v2_de_type_pir with the pir and ir keys further down, so all three keys
        // show one name.
        map["device_type.ir_sensor"] = UIHelper.getResString(R.string.v2_de_type_pir)
        // smoke_sensor and smoke_detector both read v2_de_type_smoke_detector.
        map["device_type.smoke_sensor"] = UIHelper.getResString(R.string.v2_de_type_smoke_detector)
        // The gas key takes its name from the v2_de_type_gas_meter resource, not from a resource
        // named after gas.
        map["device_type.gas"] = UIHelper.getResString(R.string.v2_de_type_gas_meter)
        map["device_type.universal_tx"] = UIHelper.getResString(R.string.v2_de_type_universal_tx)
        map["device_type.remote_keypad"] = UIHelper.getResString(R.string.v2_de_type_remote_keypad)
        // glass_sensor, glass and svgs all map to v2_de_type_svgs.
        map["device_type.glass_sensor"] = UIHelper.getResString(R.string.v2_de_type_svgs)
        map["device_type.water_sensor"] = UIHelper.getResString(R.string.v2_de_type_water_sensor)
        map["device_type.night_switch"] = UIHelper.getResString(R.string.v2_de_type_night_switch)
        map["device_type.fix_panic"] = UIHelper.getResString(R.string.v2_de_type_fix_panic)
        // panic_button reuses the fix_panic resource, so both keys show the same name.
        map["device_type.panic_button"] = UIHelper.getResString(R.string.v2_de_type_fix_panic)
        map["device_type.co_detector"] = UIHelper.getResString(R.string.v2_de_type_co_detector)
        map["device_type.ir_camera"] = UIHelper.getResString(R.string.v2_de_type_ir_camera)
        map["device_type.ir_camcoder"] = UIHelper.getResString(R.string.v2_de_type_ir_camcoder)
        map["device_type.smoke_detector"] = UIHelper.getResString(R.string.v2_de_type_smoke_detector)
        map["device_type.heat_detector"] = UIHelper.getResString(R.string.v2_de_type_heat_detector)
        map["device_type.keypad"] = UIHelper.getResString(R.string.v2_de_type_keypad)
        map["device_type.tag_reader"] = UIHelper.getResString(R.string.v2_de_type_tag_reader)
        map["device_type.bx"] = UIHelper.getResString(R.string.v2_de_type_bx)
        map["device_type.siren"] = UIHelper.getResString(R.string.v2_de_type_siren)
        map["device_type.repeater"] = UIHelper.getResString(R.string.v2_de_type_repeater)
        map["device_type.out_view"] = UIHelper.getResString(R.string.v2_de_type_out_view)
        map["device_type.fall_sensor"] = UIHelper.getResString(R.string.v2_de_type_fall_sensor)
        map["device_type.wrist_tx"] = UIHelper.getResString(R.string.v2_de_type_wrist_tx)

        // The second group adds further keys, many of them short codes. Some are aliases of types
        // above and reuse their resources, for example glass, pir, ir and tg9.
        map["device_type.glass"] = UIHelper.getResString(R.string.v2_de_type_svgs)
        map["device_type.pir"] = UIHelper.getResString(R.string.v2_de_type_pir)
        map["device_type.eir"] = UIHelper.getResString(R.string.v2_de_type_eir)
        map["device_type.ir"] = UIHelper.getResString(R.string.v2_de_type_pir)
        map["device_type.ut"] = UIHelper.getResString(R.string.v2_de_type_ut)
        // tg9 shows the same name as tag_reader because both use v2_de_type_tag_reader.
        map["device_type.tg9"] = UIHelper.getResString(R.string.v2_de_type_tag_reader)
        map["device_type.wtrv"] = UIHelper.getResString(R.string.v2_de_type_wtrv)
        map["device_type.falla"] = UIHelper.getResString(R.string.v2_de_type_falla)
        map["device_type.fallc"] = UIHelper.getResString(R.string.v2_de_type_fallc)
        map["device_type.808rv"] = UIHelper.getResString(R.string.v2_de_type_808rv)
        map["device_type.wtr"] = UIHelper.getResString(R.string.v2_de_type_wtr)
        map["device_type.ipcam"] = UIHelper.getResString(R.string.v2_de_type_ipcam)
        map["device_type.door_lock_secure"] = UIHelper.getResString(R.string.v2_de_type_door_lock_secure)
        map["device_type.vdp"] = UIHelper.getResString(R.string.v2_de_type_video_door_phone)
        // vdp and vdp3 share v2_de_type_video_door_phone, so the name alone cannot tell the two
        // keys apart.
        map["device_type.vdp3"] = UIHelper.getResString(R.string.v2_de_type_video_door_phone)
        map["device_type.dido50"] = UIHelper.getResString(R.string.v2_de_type_dido50)
        map["device_type.dio52_di"] = UIHelper.getResString(R.string.v2_de_type_dio52_di)
        map["device_type.dio52_do"] = UIHelper.getResString(R.string.v2_de_type_dio52_do)
        map["device_type.taiseia_hvac"] = UIHelper.getResString(R.string.v2_de_type_taiseia_hvac)
        // The resource id is v2_de_type_CGMS in upper case, but the key is lower case. Keys match
        // exactly, so lookups must use device_type.cgms.
        map["device_type.cgms"] = UIHelper.getResString(R.string.v2_de_type_CGMS)
        map["device_type.scs"] = UIHelper.getResString(R.string.v2_de_type_scs)
        map["device_type.occupancy_sensor"] = UIHelper.getResString(R.string.v2_de_type_occupancy_sensor)
        map["device_type.svgs"] = UIHelper.getResString(R.string.v2_de_type_svgs)
        map["device_type.bgpm"] = UIHelper.getResString(R.string.v2_de_type_bgpm)
        map["device_type.bgm"] = UIHelper.getResString(R.string.v2_de_type_bgm)
        map["device_type.bpm"] = UIHelper.getResString(R.string.v2_de_type_bpm)
        map["device_type.brpd"] = UIHelper.getResString(R.string.v2_de_type_brpd)
        map["device_type.lmht"] = UIHelper.getResString(R.string.v2_de_type_lmht)
        map["device_type.wired_sensor"] = UIHelper.getResString(R.string.v2_de_type_wired_sensor)
        map["device_type.weight_scale"] = UIHelper.getResString(R.string.v2_de_type_weight_scale)
        map["device_type.ear_thermometer"] = UIHelper.getResString(R.string.v2_de_type_ear_thermometer)
        map["device_type.pvt"] = UIHelper.getResString(R.string.v2_de_type_pvt)
        map["device_type.dect"] = UIHelper.getResString(R.string.v2_de_type_dect)
        map["device_type.pcu"] = UIHelper.getResString(R.string.v2_de_type_pcu)
        map["device_type.dbt"] = UIHelper.getResString(R.string.v2_de_type_dbt)
        map["device_type.co2_detector"] = UIHelper.getResString(R.string.v2_de_type_co2_detector)
        map["device_type.ssl"] = UIHelper.getResString(R.string.v2_de_type_ssl)
        map["device_type.tsl"] = UIHelper.getResString(R.string.v2_de_type_tsl)
        map["device_type.chair_monitor"] = UIHelper.getResString(R.string.v2_de_type_chair_monitor)
        map["device_type.bed_exit"] = UIHelper.getResString(R.string.v2_de_type_bed_exit)
        map["device_type.enuresis_detector"] = UIHelper.getResString(R.string.v2_de_type_enuresis_detector)
        map["device_type.expander"] = UIHelper.getResString(R.string.v2_de_type_expander)
        map["device_type.smoke_fog"] = UIHelper.getResString(R.string.v2_de_type_smoke_fog)
        // Returns the filled map. Only the caller receives a reference to it.
        return map
    }

}
