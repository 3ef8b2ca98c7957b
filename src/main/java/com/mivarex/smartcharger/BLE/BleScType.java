package com.mivarex.smartcharger.BLE;

public enum BleScType {

    SP_NOTIFY_NONE,
    SP_NOTIFY_SP_RGB_STATE,
    SP_NOTIFY_APP_RGB_SETTING,
    SP_NOTIFY_APP_CLEARED_STATE,

    /**
     * Phone to charger: on/off (1 byte), colour (4 bytes), brightness 0-100 (1 byte), time window
     * on/off (1 byte), from hour, from minute, to hour, to minute (1 byte each).
     */
    SP_NOTIFY_NIGHTLIGHT,
    /**
     * Phone to charger, no data: the charger shows itself.
     */
    SP_NOTIFY_SHOW_CHARGER,
    /**
     * Phone to charger, no data: asks for SP_NOTIFY_SC_INFO.
     */
    SP_NOTIFY_REQ_SC_INFO,
    /**
     * Charger to phone: model, firmware, u-boot, BLE version, BLE model (AVAGE_STR_LEN bytes
     * each), MAC (MAC_ADDR_LEN bytes), upgrade time (8 bytes, milliseconds).
     */
    SP_NOTIFY_SC_INFO,
    /**
     * Phone to charger, no data: asks for SP_NOTIFY_WIFI_LIST.
     */
    SP_NOTIFY_REQ_WIFI_LIST,
    /**
     * Charger to phone: the number of networks (1 byte), then per network SSID (AVAGE_STR_LEN
     * bytes), signal 1-100, security, encrypt (1 byte each).
     */
    SP_NOTIFY_WIFI_LIST,
    /**
     * Phone to charger: SSID, password (AVAGE_STR_LEN bytes each), security, encrypt (1 byte
     * each).
     */
    SP_NOTIFY_SET_WIFI,
    /**
     * Charger to phone: SSID, IP (AVAGE_STR_LEN bytes each), internet state, password state (1
     * byte each).
     */
    SP_NOTIFY_NETWORK_STATE,
    /**
     * Phone to charger, no data: asks for SP_NOTIFY_HOTSPOT.
     */
    SP_NOTIFY_REQ_HOTSPOT,
    /**
     * Both ways: SSID, password (AVAGE_STR_LEN bytes each), security (1 byte). From the charger
     * it answers SP_NOTIFY_REQ_HOTSPOT; from the phone it sets the AP.
     */
    SP_NOTIFY_HOTSPOT,
    /**
     * Charger to phone, no data: the AP of an SP_NOTIFY_HOTSPOT from the phone is set.
     */
    SP_NOTIFY_HOTSPOT_SET,
    /**
     * Phone to charger, no data: the charger resets.
     */
    SP_NOTIFY_RESET,
    /**
     * Charger to phone: charger, Bluetooth and USB addresses (MAC_ADDR_LEN bytes each).
     */
    SP_NOTIFY_SYNC_ADDRESS,

    /**
     * Its ordinal, 17, equals the number of values declared before it.
     */
    SP_NOTIFY_MAX

}
