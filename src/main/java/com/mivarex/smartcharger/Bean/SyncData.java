/*
 * Keeps the latest charger, Bluetooth and USB addresses from two channels: setAddress for the one
 * it logs as bluetooth and setAddress2 for the one it logs as usb. Each setter acts only when a
 * value has changed. It then stores the new values, writes a log line, and when the Bluetooth and
 * USB addresses differ, calls popup to send a broadcast intent. The log is fetched from the app on
 * first use and shared by all three methods.
 */
package com.mivarex.smartcharger.Bean;

import android.content.Intent;

import com.mivarex.smartcharger.MyLog;
import com.mivarex.smartcharger.SmartChargerApp;

public class SyncData {
    private MyLog myLog;

    /**
     * All six start empty, so a first report of three empty strings changes nothing and logs
     * nothing.
     */
    private String charger_address = "";
    private String BT_address = "";
    private String USB_address = "";
    private String charger_address2 = "";
    private String BT_address2 = "";
    private String USB_address2 = "";

    /**
     * All three arguments must be non-null, since equals is called on them.
     */
    public void setAddress(String new_charger_address, String new_BT_address, String new_USB_address) {
        if (!new_charger_address.equals(charger_address) || !new_BT_address.equals(BT_address) ||
                !new_USB_address.equals(USB_address)) {
            charger_address = new_charger_address;
            BT_address = new_BT_address;
            USB_address = new_USB_address;

            if (myLog == null) {
                myLog = SmartChargerApp.getApp().getMyLog();
            }

            myLog.writeLog("Receive Sync data from bluetooth, Charger address: " + new_charger_address + "," +
                    "USB address: " + new_USB_address + "," +
                    "BLE address: " + new_BT_address);
            // Starting empty, ("C","B","U") differs, so it is stored and logged, and B differs
            // from U so popup runs; the same call again does nothing.
            if (!BT_address.equals(USB_address)) {
                popup();
            }
        }
    }

    public void setAddress2(String new_charger_address, String new_BT_address, String new_USB_address) {
        if (!new_charger_address.equals(charger_address2) || !new_BT_address.equals(BT_address2) ||
                !new_USB_address.equals(USB_address2)) {
            charger_address2 = new_charger_address;
            BT_address2 = new_BT_address;
            USB_address2 = new_USB_address;
            if (myLog == null) {
                myLog = SmartChargerApp.getApp().getMyLog();
            }

            myLog.writeLog("Receive Sync data from usb, Charger address: " + new_charger_address + "," +
                    "USB address: " + new_USB_address + "," +
                    "BLE address: " + new_BT_address);

            // This checks only the second channel's pair, independent of the first.
            if (!BT_address2.equals(USB_address2)) {
                popup();
            }
        }
    }

    private void popup() {
        if (myLog == null) {
            myLog = SmartChargerApp.getApp().getMyLog();
        }
        myLog.writeLog("This charger is now serving two separate mobile devices via Bluetooth and USB respectively.");

        Intent intent = new Intent("com.mivarex.smartcharger.action.NEED_POP_UP");
        SmartChargerApp.getAppContext().sendBroadcast(intent);
    }
}
