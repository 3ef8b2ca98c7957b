/*
 * Checks the charger info screen against a BLE charger stub. After connecting, the test waits for
 * the info layout to become visible and compares each field with what the stub reports. It then
 * taps the firmware version six times to raise a reset dialog. The dialog's positive button counts
 * down from five before it is armed, so only a tap after the countdown may reset the charger.
 */
package com.mivarex.smartcharger;

import static com.mivarex.smartcharger.Phone.text;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.mivarex.smartcharger.stubs.ChargerBle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ChargerInfoTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void showsTheChargersInfoAndResetsItAfterSixTaps() {
        ChargerBle charger = BluetoothTest.charger("2.02.20");
        BluetoothTest.connect(phone);
        InfoSCActivity info = Robolectric.buildActivity(InfoSCActivity.class).setup().get();
        phone.waitFor("the charger's info", () -> info.findViewById(R.id.charger_info_layout).getVisibility() == View.VISIBLE);
        assertEquals("SC200", text(info, R.id.charger_info_model_name_text));
        assertEquals("2.02.20", text(info, R.id.charger_info_firmware_version_text));
        assertEquals("2016.01", text(info, R.id.charger_info_uboot_version_text));
        assertEquals("BLE-52", text(info, R.id.charger_info_ble_model_name_text));
        assertEquals("1.4", text(info, R.id.charger_info_ble_version_text));
        assertEquals("00:11:22:33:44:55", text(info, R.id.charger_info_mac_text));
        // The expected text is formatted here rather than written out, so it follows the default
        // time zone of the machine running the test.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(1700000000000L)),
                text(info, R.id.charger_info_firmware_update_text));

        // Six taps on the same view are what raise the reset dialog, which is then taken as the
        // latest one Robolectric recorded.
        for (int i = 0; i < 6; i++) {
            info.findViewById(R.id.charger_info_firmware_version_text).performClick();
        }
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        Button button = reset.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Reset(5)", button.getText().toString());
        // This tap falls during the countdown; the resets counter is checked as still zero after
        // the label loses its number, before the armed tap is made.
        button.performClick();
        phone.waitFor("the countdown", () -> button.getText().toString().equals("Reset"));
        assertEquals(0, charger.resets);
        button.performClick();
        phone.waitFor("the reset", () -> charger.resets == 1);
    }
}
