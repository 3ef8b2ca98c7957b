/*
 * Drives the app against a simulated Bluetooth charger. It connects the way a user does, then
 * checks the home and settings banners through link loss, reconnection and Bluetooth being
 * switched off. It also checks the request that makes the charger show itself, which only firmware
 * 2.02.20 is sent, and the alert raised when the charger reports two phones. charger and connect
 * are shared with other tests.
 */
package com.mivarex.smartcharger;

import static com.mivarex.smartcharger.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.mivarex.smartcharger.stubs.ChargerBle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    @Rule
    public final Phone phone = new Phone();

    /** A charger in range, advertising. */
    static ChargerBle charger(String firmware) {
        // The address and advertised name here are what the banners and saved preferences are
        // checked against.
        ChargerBle charger = new ChargerBle("00:11:22:33:44:55", "SC200-4455");
        charger.model = "SC200";
        charger.firmware = firmware;
        charger.uboot = "2016.01";
        charger.bleModel = "BLE-52";
        charger.bleVersion = "1.4";
        charger.mac = "00:11:22:33:44:55";
        charger.upgradeTime = 1700000000000L;
        // Starts advertising, so the charger is the only device the scan can list.
        charger.advertise();
        return charger;
    }

    /** Opens the home screen and connects the charger as a user does: banner, list, tap. */
    static ActivityController<MainActivity> connect(Phone phone) {
        phone.notificationAccess();
        // The controller is returned rather than the activity, so a caller can take the home
        // screen through later lifecycle steps.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        phone.idle();
        // While nothing is connected, tapping the banner opens the Bluetooth screen; it is built
        // from the intent the tap started.
        home.findViewById(R.id.main_alarm_layout).performClick();
        BluetoothSetActivity set = Robolectric.buildActivity(BluetoothSetActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf((ListView) set.findViewById(R.id.setting_bluetooth_listview)).performItemClick(0);
        // A connection state of 1 means linked; it drops to 0 when the link is lost.
        phone.waitFor("the link", () -> SmartChargerApp.getApp().getBleConnection() == 1);
        return controller;
    }

    @Test
    public void findsAndConnectsTheCharger() throws Exception {
        charger("2.02.20");
        MainActivity home = connect(phone).get();
        assertEquals("Connected to SC200-4455", text(home, R.id.main_alarm_text));
        assertTrue(home.findViewById(R.id.main_nightlight_switch).isEnabled());
        // The saved address is what lets the app link up to the same charger again after it comes
        // back into range.
        assertEquals("00:11:22:33:44:55", home.getSharedPreferences("app_setting", 0).getString("wdl.ble.address", null));
        BluetoothSetActivity set = Robolectric.buildActivity(BluetoothSetActivity.class).setup().get();
        assertEquals("Connected to SC200-4455", text(set, R.id.setting_bluetooth_connected));
        phone.waitFor("the charger's info", () -> SmartChargerApp.getApp().getScInfo().hasData());
        assertEquals("2.02.20", SmartChargerApp.getApp().getScInfo().getM_fw_version());
    }

    @Test
    public void linkLossAndBluetoothOffShowOnHomeAndSettings() {
        ChargerBle charger = charger("2.02.20");
        MainActivity home = connect(phone).get();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent().putExtra("type", 0)).setup().get();
        View banner = settings.findViewById(R.id.setting_alarm_layout);
        // The settings banner stays hidden while the link is up.
        assertEquals(View.GONE, banner.getVisibility());

        charger.leave();
        phone.idle();
        assertEquals(0, SmartChargerApp.getApp().getBleConnection());
        assertEquals(home.getString(R.string.bluetooth_alarm_disconnected), text(home, R.id.main_alarm_text));
        assertEquals(settings.getString(R.string.setting_ble_disconnected), text(settings, R.id.setting_alarm_text));
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Back in range, the app links up to the last charger again.
        charger.comeBack();
        phone.waitFor("the link", () -> SmartChargerApp.getApp().getBleConnection() == 1);
        assertEquals("Connected to SC200-4455", text(home, R.id.main_alarm_text));
        assertEquals(View.GONE, banner.getVisibility());

        // Turning Bluetooth off has to change both banners; turning it back on has to reconnect
        // without any user action.
        phone.bluetooth(false);
        phone.idle();
        assertEquals("Please turn on Bluetooth", text(home, R.id.main_alarm_text));
        assertEquals(settings.getString(R.string.bluetooth_alarm_off), text(settings, R.id.setting_alarm_text));
        phone.bluetooth(true);
        phone.waitFor("the link", () -> SmartChargerApp.getApp().getBleConnection() == 1);
        assertEquals("Connected to SC200-4455", text(home, R.id.main_alarm_text));
    }

    @Test
    public void bannerTapAsksTheChargerToShowItself() {
        ChargerBle charger = charger("2.02.20");
        MainActivity home = connect(phone).get();
        phone.waitFor("the charger's info", () -> SmartChargerApp.getApp().getScInfo().hasData());
        // Two taps are expected to send exactly one show request to the charger.
        home.findViewById(R.id.main_alarm_layout).performClick();
        home.findViewById(R.id.main_alarm_layout).performClick();
        phone.waitFor("the show message", () -> charger.shows == 1);
        assertEquals(0xFFE00070, ((android.widget.TextView) home.findViewById(R.id.main_alarm_text)).getCurrentTextColor());
    }

    @Test
    public void olderFirmwareIsNotAskedToShowItself() {
        ChargerBle charger = charger("2.02.19");
        MainActivity home = connect(phone).get();
        phone.waitFor("the charger's info", () -> SmartChargerApp.getApp().getScInfo().hasData());
        // For firmware 2.02.19 the banner arrow stays hidden and a tap sends nothing.
        assertEquals(View.GONE, home.findViewById(R.id.main_alarm_arrow).getVisibility());
        home.findViewById(R.id.main_alarm_layout).performClick();
        phone.idle();
        assertEquals(0, charger.shows);
    }

    @Test
    public void syncReportOfTwoPhonesRaisesTheAlertOnHome() {
        ChargerBle charger = charger("2.02.20");
        connect(phone);
        // The sync report lists the charger's own address followed by two different phone
        // addresses.
        charger.sendSync("00:11:22:33:44:55", "aa:bb:cc:00:00:01", "aa:bb:cc:00:00:02");
        phone.waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Alert".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("This charger is now serving two separate mobile devices via Bluetooth and USB respectively.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
