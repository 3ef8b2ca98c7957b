package com.mivarex.smartcharger.BLE;

public enum BleScType {

    SP_NOTIFY_NONE,
    SP_NOTIFY_SP_RGB_STATE,
    SP_NOTIFY_APP_RGB_SETTING,
    SP_NOTIFY_APP_CLEARED_STATE,

    /**
     * Its ordinal, 4, equals the number of values declared before it.
     */
    SP_NOTIFY_MAX

}
