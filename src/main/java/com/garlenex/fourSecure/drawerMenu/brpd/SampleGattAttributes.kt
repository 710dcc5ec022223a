package com.garlenex.fourSecure.drawerMenu.brpd

/**
 * Names of the GATT services and characteristics of the BRPD device, by UUID. BRPDFragment lists
 * them; BluetoothLeService subscribes to the button and battery characteristics.
 */
object SampleGattAttributes {
    /** Notifies once per press of the panic button. */
    const val BRPD_BUTTON = "0000fff2-0000-1000-8000-00805f9b34fb"
    const val BRPD_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb"
    const val BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb"
    /** Battery level in percent (one byte). */
    const val BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb"
    const val DEVICE_INFORMATION_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb"
    const val FIRMWARE_REVISION = "00002a26-0000-1000-8000-00805f9b34fb"
    /** Over-the-air download: firmware image blocks are written here. */
    const val OAD_SERVICE = "f000ffc0-0451-4000-b000-000000000000"
    const val OAD_IMAGE_BLOCK = "f000ffc2-0451-4000-b000-000000000000"
    const val CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb"

    private val attributes = hashMapOf(
        BRPD_SERVICE to "BRPD Service",
        BRPD_BUTTON to "BRPD Button",
        BATTERY_SERVICE to "Battery Service",
        BATTERY_LEVEL to "Battery Level",
        DEVICE_INFORMATION_SERVICE to "Device Information Service",
        FIRMWARE_REVISION to "Firmware Revision String",
        OAD_SERVICE to "OAD Service",
        OAD_IMAGE_BLOCK to "OAD Image Block"
    )

    fun lookup(uuid: String, defaultName: String): String = attributes[uuid] ?: defaultName
}
