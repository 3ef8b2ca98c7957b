package com.mivarex.smartcharger.Bean;

import android.content.Intent;

import com.mivarex.smartcharger.MyLog;
import com.mivarex.smartcharger.SmartChargerApp;

/**
 * Holds two address triples: the plain fields from the bluetooth report and the "2" fields from
 * the USB report. All arguments must be non-null, since equals is called on them.
 */
public class SyncData {
    private MyLog myLog;

    private String charger_address = "";
    private String BT_address = "";
    private String USB_address = "";
    private String charger_address2 = "";
    private String BT_address2 = "";
    private String USB_address2 = "";

    public void setAddress(String charger_address2, String BT_address2, String USB_address2) {
        // The log and the check run only when the triple actually changes, so repeated identical
        // reports are silent.
        if (!charger_address2.equals(charger_address) || !BT_address2.equals(BT_address) ||
                !USB_address2.equals(USB_address)) {
            charger_address = charger_address2;
            BT_address = BT_address2;
            USB_address = USB_address2;

            if (myLog == null) {
                myLog = SmartChargerApp.getApp().getMyLog();
            }

            myLog.writeLog("Receive Sync data from bluetooth, Charger address: " + charger_address2 + "," +
                    "USB address: " + USB_address2 + "," +
                    "BLE address: " + BT_address2);
            // Different BLE and USB addresses in the same report mean two phones share the
            // charger.
            if (!BT_address.equals(USB_address)) {
                popup();
            }
        }
    }

    /**
     * The parameters shadow the plain fields, so inside this method the unsuffixed names are the
     * arguments and the "2" fields are the stored USB values.
     */
    public void setAddress2(String charger_address, String BT_address, String USB_address) {
        if (!charger_address.equals(charger_address2) || !BT_address.equals(BT_address2) ||
                !USB_address.equals(USB_address2)) {
            charger_address2 = charger_address;
            BT_address2 = BT_address;
            USB_address2 = USB_address;
            if (myLog == null) {
                myLog = SmartChargerApp.getApp().getMyLog();
            }

            myLog.writeLog("Receive Sync data from usb, Charger address: " + charger_address + "," +
                    "USB address: " + USB_address + "," +
                    "BLE address: " + BT_address);

            if (!BT_address2.equals(USB_address2)) {
                popup();
            }
        }
    }

    /**
     * The log is fetched lazily here too, because popup can be reached before anything else has
     * set it.
     */
    private void popup() {
        if (myLog == null) {
            myLog = SmartChargerApp.getApp().getMyLog();
        }
        myLog.writeLog("This charger is now serving two separate mobile devices via Bluetooth and USB respectively.");

        Intent intent = new Intent("com.mivarex.smartcharger.action.NEED_POP_UP");
        SmartChargerApp.getAppContext().sendBroadcast(intent);
    }
}
