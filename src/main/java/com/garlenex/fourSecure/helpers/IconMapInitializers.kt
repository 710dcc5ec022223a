/*
 * Three function objects, each of whose invoke builds a new HashMap from a string key to a
 * drawable resource id. The device and event maps use the same keys in the same order, so a key
 * added to one needs adding to the other. Lookups are exact and case-sensitive, and a key that is
 * not listed gives null from get.
 */
package com.garlenex.fourSecure.helpers

import com.garlenex.fourSecure.R
import java.util.HashMap

/**
 * Builds the map from tag group types (Group.mType) to their icons, the same icons the group
 * spinners show.
 */
internal object TagGroupIconMapInitializer : () -> HashMap<String, Int> {
    /**
     * Each call builds a fresh map, so a caller that changes the result does not affect later
     * calls.
     */
    override fun invoke(): HashMap<String, Int> {
        val map = HashMap<String, Int>()
        // Keys carry no "device_type." prefix, unlike the other two maps, so device type keys find
        // nothing here.
        map["dimmer"] = R.drawable.group_dimmer
        map["switch"] = R.drawable.group_switch
        map["radiator"] = R.drawable.group_radiator
        map["hue"] = R.drawable.group_hue
        map["thermostat"] = R.drawable.group_thermostat
        map["shutter"] = R.drawable.group_shutter
        // Six entries; any other group type finds no icon.
        return map
    }
}

/**
 * Builds the map from device type keys (the keys of [DeviceTypeReadableMapInitializer]) to the
 * device list icons.
 */
internal object DeviceIconMapInitializer : () -> HashMap<String, Int> {
    /**
     * Each call returns a new map with one entry per device type key.
     */
    override fun invoke(): HashMap<String, Int> {
        val map = HashMap<String, Int>()
        // A key repeated further down would silently replace this entry, since HashMap keeps the
        // last put.
        map["device_type.dimmer"] = R.drawable.device_dimmer
        map["device_type.dimmer_meter"] = R.drawable.device_dimmer_meter
        map["device_type.power_switch_sensor"] = R.drawable.device_power_switch_sensor
        map["device_type.power_switch_meter"] = R.drawable.device_power_switch_meter
        map["device_type.vcm"] = R.drawable.device_vcm
        map["device_type.shutter"] = R.drawable.device_shutter
        map["device_type.window_covering"] = R.drawable.device_window_covering
        // The resource name here does not follow the device_ plus key pattern used elsewhere, so
        // renaming resources by that pattern would miss it.
        map["device_type.hue"] = R.drawable.device_h_u_e
        map["device_type.wss"] = R.drawable.device_wss
        map["device_type.upic"] = R.drawable.device_upic
        map["device_type.switch"] = R.drawable.device_switch
        // "door_lock" and "door_lock_secure" are separate keys with separate icons, not prefixes
        // of one another.
        map["device_type.door_lock"] = R.drawable.device_door_lock
        map["device_type.thermostat"] = R.drawable.device_thermostat
        map["device_type.radiator"] = R.drawable.device_radiator
        map["device_type.temperature_sensor"] = R.drawable.device_temperature_sensor
        map["device_type.light_meter"] = R.drawable.device_light_meter
        map["device_type.power_meter"] = R.drawable.device_power_meter
        map["device_type.room_sensor"] = R.drawable.device_room_sensor
        map["device_type.aqs"] = R.drawable.device_aqs
        map["device_type.remote_controller"] = R.drawable.device_remote_controller
        map["device_type.door_contact"] = R.drawable.device_door_contact
        // "ir_sensor", "ir" and "eir" are distinct keys, each needing its own entry in both maps.
        map["device_type.ir_sensor"] = R.drawable.device_ir_sensor
        map["device_type.smoke_sensor"] = R.drawable.device_smoke_sensor
        map["device_type.gas"] = R.drawable.device_gas
        map["device_type.universal_tx"] = R.drawable.device_universal_tx
        map["device_type.remote_keypad"] = R.drawable.device_remote_keypad
        // "glass_sensor" and "glass" are separate keys with separate icons.
        map["device_type.glass_sensor"] = R.drawable.device_glass_sensor
        map["device_type.water_sensor"] = R.drawable.device_water_sensor
        map["device_type.night_switch"] = R.drawable.device_night_switch
        map["device_type.fix_panic"] = R.drawable.device_fix_panic
        map["device_type.panic_button"] = R.drawable.device_panic_button
        map["device_type.co_detector"] = R.drawable.device_co_detector
        // "ir_camera" and "ir_camcoder" are separate keys, each with its own icon.
        map["device_type.ir_camera"] = R.drawable.device_ir_camera
        map["device_type.ir_camcoder"] = R.drawable.device_ir_camcoder
        map["device_type.smoke_detector"] = R.drawable.device_smoke_detector
        map["device_type.heat_detector"] = R.drawable.device_heat_detector
        map["device_type.keypad"] = R.drawable.device_keypad
        map["device_type.tag_reader"] = R.drawable.device_tag_reader
        map["device_type.bx"] = R.drawable.device_bx
        map["device_type.siren"] = R.drawable.device_siren
        map["device_type.repeater"] = R.drawable.device_repeater
        map["device_type.out_view"] = R.drawable.device_out_view
        map["device_type.fall_sensor"] = R.drawable.device_fall_sensor
        map["device_type.wrist_tx"] = R.drawable.device_wrist_tx
        map["device_type.glass"] = R.drawable.device_glass
        map["device_type.pir"] = R.drawable.device_pir
        map["device_type.eir"] = R.drawable.device_eir
        map["device_type.ir"] = R.drawable.device_ir
        map["device_type.ut"] = R.drawable.device_ut
        map["device_type.tg9"] = R.drawable.device_tg9
        map["device_type.wtrv"] = R.drawable.device_wtrv
        map["device_type.falla"] = R.drawable.device_falla
        map["device_type.fallc"] = R.drawable.device_fallc
        // A key starting with a digit is only a string here; the resource name keeps the same
        // digits.
        map["device_type.808rv"] = R.drawable.device_808rv
        map["device_type.wtr"] = R.drawable.device_wtr
        map["device_type.ipcam"] = R.drawable.device_ipcam
        // Resource ids come from R.drawable, so a missing or renamed drawable fails the build here
        // rather than at lookup time.
        map["device_type.door_lock_secure"] = R.drawable.device_door_lock_secure
        map["device_type.vdp"] = R.drawable.device_vdp
        map["device_type.vdp3"] = R.drawable.device_vdp3
        map["device_type.dido50"] = R.drawable.device_dido50
        map["device_type.dio52_di"] = R.drawable.device_dio52_di
        map["device_type.dio52_do"] = R.drawable.device_dio52_do
        map["device_type.taiseia_hvac"] = R.drawable.device_taiseia_hvac
        map["device_type.cgms"] = R.drawable.device_cgms
        map["device_type.scs"] = R.drawable.device_scs
        map["device_type.occupancy_sensor"] = R.drawable.device_occupancy_sensor
        map["device_type.svgs"] = R.drawable.device_svgs
        map["device_type.bgpm"] = R.drawable.device_bgpm
        map["device_type.bgm"] = R.drawable.device_bgm
        map["device_type.bpm"] = R.drawable.device_bpm
        map["device_type.brpd"] = R.drawable.device_brpd
        map["device_type.lmht"] = R.drawable.device_lmht
        map["device_type.wired_sensor"] = R.drawable.device_wired_sensor
        map["device_type.weight_scale"] = R.drawable.device_weight_scale
        map["device_type.ear_thermometer"] = R.drawable.device_ear_thermometer
        map["device_type.pvt"] = R.drawable.device_pvt
        map["device_type.dect"] = R.drawable.device_dect
        map["device_type.pcu"] = R.drawable.device_pcu
        map["device_type.dbt"] = R.drawable.device_dbt
        map["device_type.co2_detector"] = R.drawable.device_co2_detector
        map["device_type.ssl"] = R.drawable.device_ssl
        map["device_type.tsl"] = R.drawable.device_tsl
        map["device_type.chair_monitor"] = R.drawable.device_chair_monitor
        map["device_type.bed_exit"] = R.drawable.device_bed_exit
        map["device_type.enuresis_detector"] = R.drawable.device_enuresis_detector
        map["device_type.expander"] = R.drawable.device_expander
        // Last entry; the map holds the same keys as the event icon map.
        map["device_type.smoke_fog"] = R.drawable.device_smoke_fog
        return map
    }
}

/**
 * Builds the map from device type keys (the keys of [DeviceTypeReadableMapInitializer]) to the
 * event list icons.
 */
internal object EventIconMapInitializer : () -> HashMap<String, Int> {
    /**
     * Each call builds a new map with the same keys as the device icon map but event icons.
     */
    override fun invoke(): HashMap<String, Int> {
        val map = HashMap<String, Int>()
        map["device_type.dimmer"] = R.drawable.event_dimmer
        map["device_type.dimmer_meter"] = R.drawable.event_dimmer_meter
        map["device_type.power_switch_sensor"] = R.drawable.event_power_switch_sensor
        map["device_type.power_switch_meter"] = R.drawable.event_power_switch_meter
        map["device_type.vcm"] = R.drawable.event_vcm
        map["device_type.shutter"] = R.drawable.event_shutter
        map["device_type.window_covering"] = R.drawable.event_window_covering
        // Here the resource name follows the event_ plus key pattern, unlike the device map's
        // entry for the same key.
        map["device_type.hue"] = R.drawable.event_hue
        map["device_type.wss"] = R.drawable.event_wss
        map["device_type.upic"] = R.drawable.event_upic
        map["device_type.switch"] = R.drawable.event_switch
        map["device_type.door_lock"] = R.drawable.event_door_lock
        map["device_type.thermostat"] = R.drawable.event_thermostat
        map["device_type.radiator"] = R.drawable.event_radiator
        map["device_type.temperature_sensor"] = R.drawable.event_temperature_sensor
        map["device_type.light_meter"] = R.drawable.event_light_meter
        map["device_type.power_meter"] = R.drawable.event_power_meter
        map["device_type.room_sensor"] = R.drawable.event_room_sensor
        map["device_type.aqs"] = R.drawable.event_aqs
        map["device_type.remote_controller"] = R.drawable.event_remote_controller
        map["device_type.door_contact"] = R.drawable.event_door_contact
        map["device_type.ir_sensor"] = R.drawable.event_ir_sensor
        map["device_type.smoke_sensor"] = R.drawable.event_smoke_sensor
        map["device_type.gas"] = R.drawable.event_gas
        map["device_type.universal_tx"] = R.drawable.event_universal_tx
        map["device_type.remote_keypad"] = R.drawable.event_remote_keypad
        map["device_type.glass_sensor"] = R.drawable.event_glass_sensor
        map["device_type.water_sensor"] = R.drawable.event_water_sensor
        map["device_type.night_switch"] = R.drawable.event_night_switch
        map["device_type.fix_panic"] = R.drawable.event_fix_panic
        map["device_type.panic_button"] = R.drawable.event_panic_button
        map["device_type.co_detector"] = R.drawable.event_co_detector
        map["device_type.ir_camera"] = R.drawable.event_ir_camera
        map["device_type.ir_camcoder"] = R.drawable.event_ir_camcoder
        map["device_type.smoke_detector"] = R.drawable.event_smoke_detector
        map["device_type.heat_detector"] = R.drawable.event_heat_detector
        map["device_type.keypad"] = R.drawable.event_keypad
        map["device_type.tag_reader"] = R.drawable.event_tag_reader
        map["device_type.bx"] = R.drawable.event_bx
        map["device_type.siren"] = R.drawable.event_siren
        map["device_type.repeater"] = R.drawable.event_repeater
        map["device_type.out_view"] = R.drawable.event_out_view
        map["device_type.fall_sensor"] = R.drawable.event_fall_sensor
        map["device_type.wrist_tx"] = R.drawable.event_wrist_tx
        map["device_type.glass"] = R.drawable.event_glass
        map["device_type.pir"] = R.drawable.event_pir
        map["device_type.eir"] = R.drawable.event_eir
        map["device_type.ir"] = R.drawable.event_ir
        map["device_type.ut"] = R.drawable.event_ut
        map["device_type.tg9"] = R.drawable.event_tg9
        map["device_type.wtrv"] = R.drawable.event_wtrv
        map["device_type.falla"] = R.drawable.event_falla
        map["device_type.fallc"] = R.drawable.event_fallc
        map["device_type.808rv"] = R.drawable.event_808rv
        map["device_type.wtr"] = R.drawable.event_wtr
        map["device_type.ipcam"] = R.drawable.event_ipcam
        // Must stay a separate entry from "door_lock", as in the device map.
        map["device_type.door_lock_secure"] = R.drawable.event_door_lock_secure
        map["device_type.vdp"] = R.drawable.event_vdp
        map["device_type.vdp3"] = R.drawable.event_vdp3
        map["device_type.dido50"] = R.drawable.event_dido50
        map["device_type.dio52_di"] = R.drawable.event_dio52_di
        map["device_type.dio52_do"] = R.drawable.event_dio52_do
        map["device_type.taiseia_hvac"] = R.drawable.event_taiseia_hvac
        map["device_type.cgms"] = R.drawable.event_cgms
        map["device_type.scs"] = R.drawable.event_scs
        map["device_type.occupancy_sensor"] = R.drawable.event_occupancy_sensor
        map["device_type.svgs"] = R.drawable.event_svgs
        map["device_type.bgpm"] = R.drawable.event_bgpm
        map["device_type.bgm"] = R.drawable.event_bgm
        map["device_type.bpm"] = R.drawable.event_bpm
        map["device_type.brpd"] = R.drawable.event_brpd
        map["device_type.lmht"] = R.drawable.event_lmht
        map["device_type.wired_sensor"] = R.drawable.event_wired_sensor
        map["device_type.weight_scale"] = R.drawable.event_weight_scale
        map["device_type.ear_thermometer"] = R.drawable.event_ear_thermometer
        map["device_type.pvt"] = R.drawable.event_pvt
        map["device_type.dect"] = R.drawable.event_dect
        map["device_type.pcu"] = R.drawable.event_pcu
        map["device_type.dbt"] = R.drawable.event_dbt
        map["device_type.co2_detector"] = R.drawable.event_co2_detector
        map["device_type.ssl"] = R.drawable.event_ssl
        map["device_type.tsl"] = R.drawable.event_tsl
        map["device_type.chair_monitor"] = R.drawable.event_chair_monitor
        map["device_type.bed_exit"] = R.drawable.event_bed_exit
        map["device_type.enuresis_detector"] = R.drawable.event_enuresis_detector
        map["device_type.expander"] = R.drawable.event_expander
        // Last entry; after it the event map holds the same keys as the device map.
        map["device_type.smoke_fog"] = R.drawable.event_smoke_fog
        return map
    }
}
