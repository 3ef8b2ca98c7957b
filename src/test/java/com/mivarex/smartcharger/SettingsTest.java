/*
 * Checks which screen each settings row opens and which icons it shows as the Bluetooth link and
 * charger state change. open() builds SettingActivity with a type extra, and next() names what it
 * started last, by class or, for an implicit intent, by action. The first test walks from no link
 * to a link to Bluetooth off. The second sets the app's state before opening the screen, then
 * changes it through broadcasts.
 */
package com.mivarex.smartcharger;

import static com.mivarex.smartcharger.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.mivarex.smartcharger.BLE.BluetoothLeService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public final Phone phone = new Phone();

    private SettingActivity open(int type) {
        return Robolectric.buildActivity(SettingActivity.class, new Intent().putExtra("type", type)).setup().get();
    }

    private String next(SettingActivity settings) {
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so each call names the screen
        // started since the previous call; with nothing started it returns null and this throws.
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    @Test
    public void rowsFollowBluetoothAndTheLink() {
        // The service is started through the app and idle() creates it, so it is running before
        // the screen opens.
        phone.app.startService(new Intent(phone.app, BluetoothLeService.class));
        phone.idle();
        SettingActivity settings = open(1);
        // With the service running but no charger linked, the banner reports the link as down.
        assertEquals(settings.getString(R.string.setting_ble_disconnected), text(settings, R.id.setting_alarm_text));
        settings.findViewById(R.id.setting_health).performClick();
        // These two rows open their screens without a charger link.
        assertEquals(HealthReportActivity.class.getName(), next(settings));
        settings.findViewById(R.id.setting_led_set).performClick();
        assertEquals(AppLedSetActivity.class.getName(), next(settings));

        // No link: a charger row asks to configure Bluetooth instead.
        settings.findViewById(R.id.setting_nightlight).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.bluetooth_alarm), shadowOf(alert).getTitle().toString());
        // The positive button leads to the Bluetooth setup screen; idle runs the click's work
        // before the started intent is read.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.idle();
        assertEquals(BluetoothSetActivity.class.getName(), next(settings));

        // Marks the link as up, so charger rows now open their screens instead of the alert.
        SmartChargerApp.getApp().setBleConnection(1);
        settings.findViewById(R.id.setting_hotspot).performClick();
        assertEquals(HotspotActivity.class.getName(), next(settings));
        settings.findViewById(R.id.setting_charger_info).performClick();
        assertEquals(InfoSCActivity.class.getName(), next(settings));
        // The info row both opens its screen and asks once for the charger's info; a second
        // broadcast would fail the count.
        assertEquals(1, shadowOf(phone.app).getBroadcastIntents().stream()
                .filter(i -> SmartChargerApp.BroadcastMessage.GET_SMARTCHARGER_INFO.equals(i.getAction())).count());

        // Bluetooth off: the row asks to turn it on, and the banner says so.
        phone.bluetooth(false);
        // Delivers the state broadcast so the screen updates its banner.
        phone.idle();
        assertEquals(settings.getString(R.string.bluetooth_alarm_off), text(settings, R.id.setting_alarm_text));
        settings.findViewById(R.id.setting_wifi).performClick();
        // With the adapter off, the row asks to turn it on through the system's implicit intent,
        // so next() reports the action.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, next(settings));
    }

    @Test
    public void iconsFollowTheChargerState() {
        // State is set on the app object and in preferences before the screen opens, so the screen
        // reads it when it is created.
        SmartChargerApp.getApp().setInternetStatus(1);
        SmartChargerApp.getApp().setNightlight_status(true);
        phone.app.getSharedPreferences("app_setting", 0).edit().putBoolean("wdl.firmware_up", true).commit();
        SettingActivity settings = open(0);
        assertEquals(View.GONE, settings.findViewById(R.id.setting_alarm_layout).getVisibility());
        assertEquals(R.drawable.setting_wifi_connected, drawable(settings, R.id.setting_wifi_icon));
        assertEquals(R.drawable.setting_nightlight_on, drawable(settings, R.id.setting_nightlight_icon));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_charger_info_upgrade_icon).getVisibility());

        // Each broadcast undoes one earlier setting: link down, nightlight off, firmware download
        // failed.
        phone.app.sendBroadcast(new Intent(SmartChargerApp.BroadcastMessage.ACTION_GATT_DISCONNECTED));
        phone.app.sendBroadcast(new Intent(SmartChargerApp.BroadcastMessage.NIGHTLIGHT_CLOSE));
        phone.app.sendBroadcast(new Intent(SmartChargerApp.BroadcastMessage.DOWNLOAD_SC_FW_RESULT).putExtra("result", false));
        phone.idle();
        assertEquals(R.drawable.setting_wifi_disconnected, drawable(settings, R.id.setting_wifi_icon));
        assertEquals(R.drawable.setting_nightlight_off, drawable(settings, R.id.setting_nightlight_icon));
        assertEquals(View.GONE, settings.findViewById(R.id.setting_charger_info_upgrade_icon).getVisibility());
    }

    private static int drawable(SettingActivity settings, int id) {
        // Returns the resource id the drawable was loaded from, so icons compare as ids.
        return shadowOf(((ImageView) settings.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
