/*
 * Starts the main activity under Robolectric and checks its start-up work. That covers the
 * external SC_cache folder and its log, the crash handler, the two services, the battery readout,
 * and the notification-access prompt that comes before the Bluetooth banner. The second test
 * changes the battery state while the screen is up and drives the options menu. The menu's upgrade
 * item depends on the app-wide firmware-ready flag.
 */
package com.mivarex.smartcharger;

import static com.mivarex.smartcharger.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;

import com.mivarex.smartcharger.BLE.BluetoothLeService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void appStartsAndShowsTheHomeScreen() throws Exception {
        phone.battery(45, BatteryManager.BATTERY_STATUS_CHARGING);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pending main-thread work is run before the checks, so start-up effects are in place.
        phone.idle();

        File cache = new File(Environment.getExternalStorageDirectory(), "SC_cache");
        assertTrue(cache.isDirectory());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertNotNull(phone.service(SmartChargerService.class));
        assertNotNull(phone.service(BluetoothLeService.class));
        assertEquals("45%", text(home, R.id.main_battery_level_text));
        assertEquals("Charging", text(home, R.id.main_battery_state_text));
        // Start-up must write the charging state into the sc_log file inside SC_cache, as well as
        // showing it on screen.
        assertTrue(new String(Files.readAllBytes(new File(cache, "sc_log").toPath())).contains("Battery state: Charging"));
        assertEquals("0", text(home, R.id.main_notification_count));

        // Without notification access the app asks for it first; the link banner follows.
        AlertDialog access = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notification Access Alarm", shadowOf(access).getTitle().toString());
        // The banner stays empty while the access dialog is up. It fills only after the dialog's
        // negative button is pressed.
        assertEquals("", text(home, R.id.main_alarm_text));
        access.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        phone.idle();
        assertEquals(home.getString(R.string.bluetooth_alarm_disconnected), text(home, R.id.main_alarm_text));
        // With no charger linked, the nightlight switch is disabled.
        assertFalse(home.findViewById(R.id.main_nightlight_switch).isEnabled());
    }

    @Test
    public void batteryStatesAndMenu() {
        // Notification access is granted first, so this test starts past the access prompt.
        phone.notificationAccess();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        phone.battery(100, BatteryManager.BATTERY_STATUS_FULL);
        phone.idle();
        assertEquals("100%", text(home, R.id.main_battery_level_text));
        assertEquals("Full charged", text(home, R.id.main_battery_state_text));
        phone.battery(7, BatteryManager.BATTERY_STATUS_DISCHARGING);
        phone.idle();
        assertEquals("Discharging", text(home, R.id.main_battery_state_text));

        // A RoboMenu is filled by calling onCreateOptionsMenu directly, so its items can be looked
        // up and selected without a toolbar.
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_main_upgrade_dialog).isVisible());
        home.onOptionsItemSelected(menu.findItem(R.id.action_main_settings));
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        // Settings is started with an int extra "type" of 1; the default of -1 would reveal a
        // missing extra.
        assertEquals(1, settings.getIntExtra("type", -1));

        // The upgrade item shows once an image is ready and opens the upgrade dialog.
        SmartChargerApp.getApp().setFwFileReady(true);
        // A new menu is built after the flag is set, because the test reads the visibility that
        // onCreateOptionsMenu gives.
        home.onCreateOptionsMenu(menu = new RoboMenu(home));
        assertTrue(menu.findItem(R.id.action_main_upgrade_dialog).isVisible());
        home.onOptionsItemSelected(menu.findItem(R.id.action_main_upgrade_dialog));
        assertTrue(SmartChargerApp.getApp().getUpgradeDialog().isShowing());
    }
}
