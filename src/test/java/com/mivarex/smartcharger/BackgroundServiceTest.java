/*
 * Runs the background service on a simulated phone. A shadowed ActivityManager reports processes
 * that stopped responding or crashed, and the test checks that the service polls these reports
 * into the "anr_setting" preferences and that the info and crash screens show them. A second test
 * drains the battery a few levels to get a remaining time estimate. It then checks that leaving
 * power save mode restarts the charger service and the Bluetooth service, in that order.
 */
package com.mivarex.smartcharger;

import static com.mivarex.smartcharger.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.mivarex.smartcharger.BLE.BluetoothLeService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundServiceTest.ErrorStates.class)
public class BackgroundServiceTest {
    @Rule
    public final Phone phone = new Phone();

    /** Android's report of processes that stopped responding or crashed. */
    @Implements(ActivityManager.class)
    public static class ErrorStates extends ShadowActivityManager {
        /**
         * Static so the test and the shadow share it; it outlives a single test, so each test
         * clears it first.
         */
        static final List<ActivityManager.ProcessErrorStateInfo> errors = new ArrayList<>();

        @Implementation
        protected List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
            // Returns null rather than an empty list when nothing is in error, and hands out a
            // copy so that later edits by the test do not change a list the service is reading.
            return errors.isEmpty() ? null : new ArrayList<>(errors);
        }
    }

    static ActivityManager.ProcessErrorStateInfo error(String process, int condition) {
        ActivityManager.ProcessErrorStateInfo info = new ActivityManager.ProcessErrorStateInfo();
        info.processName = process;
        info.condition = condition;
        return info;
    }

    private void startService() {
        phone.app.startService(new Intent(phone.app, SmartChargerService.class));
        // Runs the queued main-thread work so the service is created and started before the test
        // goes on.
        phone.idle();
    }

    @Test
    public void anrAndCrashRecordsArePolledAndListed() throws Exception {
        phone.install("com.example.chat", "Chat", 10057);
        phone.install("com.example.game", "Game", 10061);
        ErrorStates.errors.clear();
        ErrorStates.errors.add(error("com.example.chat", ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING));
        startService();
        // The records sit beside the start time, which tells a later start that the phone rebooted.
        phone.waitFor("the ANR record", () -> phone.app.getSharedPreferences("anr_setting", 0).getAll().size() == 2);
        assertTrue(phone.app.getSharedPreferences("anr_setting", 0).contains("up_time"));
        // Waits a few milliseconds so the crash is recorded at a later time than the ANR; the list
        // below expects the crash first as the newest.
        Thread.sleep(5);
        // Replaces the report, so the next poll sees only the crash. A total of three entries
        // means the ANR record is kept alongside up_time and the new crash record.
        ErrorStates.errors.set(0, error("com.example.game", ActivityManager.ProcessErrorStateInfo.CRASHED));
        phone.waitFor("the crash record", () -> phone.app.getSharedPreferences("anr_setting", 0).getAll().size() == 3);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        ExpandableListView rows = info.findViewById(R.id.phone_info_listview);
        // The phone info list has to show 2 in its group 2, child 18 entry, matching the two
        // records.
        phone.waitFor("the phone's info", () -> PhoneInfoTest.value(rows, 2, 18).equals("2"));

        // The list shows from the start and fills once the records are read.
        ListView list = ApplicationListTest.loaded(phone, Robolectric.buildActivity(ApplicationListCrashActivity.class).setup().get());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Game", text(newest, R.id.info_app_list_item_name));
        assertTrue(text(newest, R.id.info_app_list_item_ticker).startsWith("Crash Time: "));
        assertTrue(text(list.getAdapter().getView(1, null, list), R.id.info_app_list_item_ticker).startsWith("ANR Time: "));
    }

    @Test
    public void remainingBatteryTimeAndPowerSaveRestart() throws Exception {
        ErrorStates.errors.clear();
        startService();
        // Reports levels 49, 48 and 47 while discharging, 300 ms apart, so the service sees timed
        // drops to estimate from.
        for (int level = 49; level > 46; level--) {
            phone.battery(level, BatteryManager.BATTERY_STATUS_DISCHARGING);
            phone.idle();
            Thread.sleep(300);
        }
        // Only the format is checked: one or two seconds values, or any text containing "min".
        assertTrue(SmartChargerApp.getApp().getRemaining_time().matches("\\d+ secs?( \\d+ secs?)?|.*min.*"));
        HealthReportActivity health = Robolectric.buildActivity(HealthReportActivity.class).setup().get();
        assertEquals("Remaining Time:" + SmartChargerApp.getApp().getRemaining_time(), text(health, R.id.setting_health_battery_remaining_value));

        shadowOf((PowerManager) phone.app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(false);
        phone.app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        // Runs the main looper so the broadcast is delivered before the started services are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SmartChargerService.class.getName(), shadowOf(phone.app).getNextStartedService().getComponent().getClassName());
        assertEquals(BluetoothLeService.class.getName(), shadowOf(phone.app).getNextStartedService().getComponent().getClassName());
    }
}
