/*
 * Runs the app end to end against a simulated charger on its USB socket link. plugIn grants
 * notification access, builds MainActivity, connects a ChargerUsb and waits until the app reports
 * connect status 1. Every later exchange goes through phone.call. Each reply is checked by its
 * SCSCommandType ordinal and its payload, whether fixed-offset bytes, JSON text or a file path.
 * Side effects are read back from the sc_log and cache files under external storage, from shared
 * preferences and from Robolectric shadows such as receivers, notifications, dialogs and started
 * activities. A dropped link is expected as status 2, and the app is expected to delete its cached
 * files then.
 */
package com.mivarex.smartcharger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Environment;

import com.mivarex.smartcharger.DataProvider.BatteryInfoData;
import com.mivarex.smartcharger.SocketServer.SCSCommand;
import com.mivarex.smartcharger.SocketServer.SCSCommandType;
import com.mivarex.smartcharger.SocketServer.SmartChargerSocketServer;
import com.mivarex.smartcharger.stubs.ChargerUsb;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UsbLinkTest {
    @Rule
    public final Phone phone = new Phone();

    /**
     * Only builds the path under SC_cache on external storage; the file may not exist yet.
     */
    static File cache(String name) {
        return new File(Environment.getExternalStorageDirectory() + "/SC_cache/", name);
    }

    /**
     * Reads the whole log as platform-charset text; this throws if the app has not written the log
     * yet, so tests call it only after plugIn.
     */
    static String log() throws Exception {
        return new String(Files.readAllBytes(cache("sc_log").toPath()));
    }

    /** Starts the app as Android does and plugs the charger in over USB. */
    static ChargerUsb plugIn(Phone phone) throws Exception {
        // Access is granted before the activity is built, so MainActivity's first setup already
        // sees it.
        phone.notificationAccess();
        Robolectric.buildActivity(MainActivity.class).setup();
        phone.idle();
        ChargerUsb usb = new ChargerUsb("R58M12ABCDE");
        // connect must report true; the wait that follows then requires the app itself to mark the
        // link as up with status 1.
        assertTrue(phone.call(usb::connect));
        phone.waitFor("the USB link", () -> SmartChargerApp.getApp().getSocketConnectStatus() == 1);
        return usb;
    }

    @Test
    @Config(shadows = BackgroundServiceTest.ErrorStates.class)
    public void chargerTalksToTheAppOverUsb() throws Exception {
        // The phone-info reply below is expected to carry this level, 80, as a signed int at byte
        // 1008.
        phone.battery(80, android.os.BatteryManager.BATTERY_STATUS_CHARGING);
        phone.install("com.example.chat", "Chat", 10057);
        // ErrorStates.errors is static and shared with other tests, so it is emptied before the
        // two records are added: chat not responding, game crashed.
        BackgroundServiceTest.ErrorStates.errors.clear();
        BackgroundServiceTest.ErrorStates.errors.add(BackgroundServiceTest.error("com.example.chat", ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING));
        BackgroundServiceTest.ErrorStates.errors.add(BackgroundServiceTest.error("com.example.game", ActivityManager.ProcessErrorStateInfo.CRASHED));
        ChargerUsb usb = plugIn(phone);
        assertTrue(log().contains("USB state: Connected"));
        // The services act only on broadcasts from senders signed like the app.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
                phone.app.getPackageManager().getPermissionInfo(SmartChargerApp.PERMISSION_INTERNAL, 0).getProtection());
        // Counts registered receivers for the three actions; each must require
        // PERMISSION_INTERNAL, and a missing or duplicate registration changes the count from 3.
        int services = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(phone.app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(SmartChargerApp.BroadcastMessage.ACTION_SOCKET_SERVER_STOP)
                    || receiver.intentFilter.hasAction("com.mivarex.smartcharger.action.Notification_Remove_All")
                    || receiver.intentFilter.hasAction("com.mivarex.smartcharger.action.SC_RESET")) {
                assertEquals(SmartChargerApp.PERMISSION_INTERNAL, receiver.broadcastPermission);
                services++;
            }
        }
        assertEquals(3, services);

        // The reply type is compared by ordinal because adb_skt_cmd holds the enum's ordinal, not
        // the enum.
        SCSCommand auth = phone.call(() -> usb.request(SCSCommandType.SC_SOCKET_REQUEST_AUTH_INFO, new byte[0]));
        assertEquals(SCSCommandType.SP_SOCKET_RES_AUTH_STATUS.ordinal(), auth.adb_skt_cmd);
        assertEquals("OK", new String(auth.data));

        SCSCommand info = phone.call(() -> usb.request(SCSCommandType.SC_SOCKET_REQ_PHONE_INFO, new byte[0]));
        // Phone info is a fixed-layout block: brand in 32 bytes at 192, model in 32 bytes at 224;
        // field() trims the padding.
        assertEquals(Build.BRAND, field(info.data, 192, 32));
        assertEquals(Build.MODEL, field(info.data, 224, 32));
        assertEquals(80, SCSCommand.row_bytes_to_signed_int(info.data, 1008));

        SCSCommand radio = phone.call(() -> usb.request(SCSCommandType.SC_SOCKET_REQ_RADIO_STATE_CALL_SETTING, new byte[0]));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) phone.app.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        JSONObject json = new JSONObject(new String(radio.data));
        // The JSON carries total memory as a string, so the long is turned into text before
        // comparing.
        assertEquals(memory.totalMem + "", json.getJSONObject("memory").getString("totalmem"));
        assertTrue(json.getJSONObject("network").has("radioTechnology"));
        // A phone without Bluetooth answers too, with no address.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        SCSCommand noBluetooth = phone.call(() -> usb.request(SCSCommandType.SC_SOCKET_REQ_RADIO_STATE_CALL_SETTING, new byte[0]));
        assertFalse(new JSONObject(new String(noBluetooth.data)).getJSONObject("Bluetooth").has("address"));

        // Clearing the shadow's errors after the wait means the list reply must come from what the
        // app already stored in anr_setting, not from a fresh query.
        phone.waitFor("the ANR and crash records", () -> phone.app.getSharedPreferences("anr_setting", 0).getAll().size() >= 3);
        BackgroundServiceTest.ErrorStates.errors.clear();
        SCSCommand errors = phone.call(() -> usb.request(SCSCommandType.SC_SOCKET_REQ_ANR_CRASHED_LIST, new byte[0]));
        assertEquals(SCSCommandType.SP_SOCKET_RES_ANR_CRASHED_LIST.ordinal(), errors.adb_skt_cmd);
        JSONArray records = new JSONArray(new String(errors.data));
        String states = "";
        for (int i = 0; i < records.length(); i++) {
            states += records.getJSONObject(i).getString("package") + "/" + records.getJSONObject(i).getInt("state") + " ";
        }
        // The app numbers the states itself: the ANR record is expected as 1 and the crash as 2,
        // the reverse of the ProcessErrorStateInfo constants. The trailing space keeps "/1" from
        // matching "/12".
        assertTrue(states, states.contains("com.example.chat/1 ") && states.contains("com.example.game/2 "));

        phone.call(() -> {
            // The arguments are, in order, health, level, voltage, temperature, technology, date,
            // system starts and three durations; the wait keys on the last one, "5d".
            usb.sendBattery("Good", "80", "4200", "310", "Li-ion", "12/01/2026", 42, "3h 2m", "2h", "5d");
            return null;
        });
        // The singleton is fetched once and read by the lambda, so the wait sees fields the app
        // sets on that same instance.
        BatteryInfoData battery = BatteryInfoData.getInstance();
        phone.waitFor("the battery report", () -> "5d".equals(battery.total_run_time));
        assertEquals("Good", battery.health);
        assertEquals("4200", battery.voltage);
        assertEquals(42, battery.system_starts);
        assertEquals("3h 2m", battery.time_On_battery);

        // Asked twice at once, the list is built once.
        SCSCommand apps = phone.call(() -> {
            // send does not wait for a reply, so both requests reach the app back to back; only
            // the second reply is awaited.
            usb.send(SCSCommandType.SC_SOCKET_REQ_APPLIST_INFO, new byte[0]);
            return usb.request(SCSCommandType.SC_SOCKET_REQ_APPLIST_INFO, new byte[0]);
        });
        File list = cache("pkgList.json");
        // The reply carries the path of pkgList.json, not the list, so the file may still be
        // missing when it arrives.
        assertEquals(list.getPath(), new String(apps.data));
        phone.waitFor("the app list", () -> SmartChargerApp.getApp().isJson_ready() && list.exists());
        JSONArray installed = new JSONObject(new String(Files.readAllBytes(list.toPath()))).getJSONObject("PkgList").getJSONArray("PkgArray");
        JSONObject chat = null;
        for (int i = 0; i < installed.length(); i++) {
            // The package name sits under InstallerName; the app's key names are used as they
            // stand.
            if ("com.example.chat".equals(installed.getJSONObject(i).getString("InstallerName"))) {
                chat = installed.getJSONObject(i);
            }
        }
        // If no entry matched, chat stays null and this line throws, which also fails the test.
        assertEquals("Chat", chat.getString("Name"));
        // AppSize is expected as text: 1 << 20 gives "1048576".
        assertEquals((1 << 20) + "", chat.getString("AppSize"));

        // Pushed just before unplugging; after the drop, both this usage cache and pkgList.json
        // must be gone.
        usb.pushMemoryUsage("u0a57", "12MB");
        phone.call(() -> {
            usb.disconnect();
            return null;
        });
        phone.waitFor("the USB link to drop", () -> SmartChargerApp.getApp().getSocketConnectStatus() == 2);
        assertTrue(log().contains("USB state: Disconnected"));
        assertFalse(cache("adb_json_mem_usage").exists());
        assertFalse(list.exists());
    }

    @Test
    public void linkTakesSplitPacketsOnLoopbackAndRestarts() throws Exception {
        ChargerUsb usb = plugIn(phone);
        // Reaches the private fields m_socket_server and m_serverSocket by name, so renaming
        // either breaks this test only at run time.
        ServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(phone.service(SmartChargerService.class), "m_socket_server"), "m_serverSocket");
        assertTrue(server.getInetAddress().isLoopbackAddress());
        // A 100-byte auth payload is sent split at byte 60; the app must join both parts before it
        // answers.
        SCSCommand auth = phone.call(() -> usb.requestInTwoParts(SCSCommandType.SC_SOCKET_REQUEST_AUTH_INFO, new byte[100], 60));
        assertEquals("OK", new String(auth.data));

        long start = System.nanoTime();
        phone.app.sendBroadcast(new Intent(SmartChargerApp.BroadcastMessage.ACTION_SOCKET_SERVER_RESTART));
        phone.idle();
        // Handling the restart broadcast on the main looper must take under one second of wall
        // time.
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
        phone.waitFor("the USB link to drop", () -> SmartChargerApp.getApp().getSocketConnectStatus() == 2);
        // The old connection must now fail: phone.call wraps the stub's error in an
        // ExecutionException, whose cause carries the message.
        try {
            phone.call(() -> usb.request(SCSCommandType.SC_SOCKET_REQUEST_AUTH_INFO, new byte[0]));
            fail("The old link stays open");
        } catch (java.util.concurrent.ExecutionException e) {
            assertEquals("The app closed the link", e.getCause().getMessage());
        }
        phone.waitFor("the server to start again", () -> {
            // The field is read again on every poll, because the restart may put a new server
            // object there, or null for a while.
            SmartChargerSocketServer restarted = ReflectionHelpers.getField(phone.service(SmartChargerService.class), "m_socket_server");
            return restarted != null && restarted.getServerStatus() == SmartChargerSocketServer.STATUS_RUNNING;
        });
        ChargerUsb again = new ChargerUsb("R58M12ABCDE");
        assertTrue(phone.call(again::connect));
        phone.waitFor("the USB link again", () -> SmartChargerApp.getApp().getSocketConnectStatus() == 1);
    }

    @Test
    public void usageListsShowTheChargersJsonLargestFirst() throws Exception {
        phone.install("com.example.chat", "Chat", 10057);
        phone.install("com.example.game", "Game", 10061);
        ChargerUsb usb = plugIn(phone);
        // Values come as uid and mAh pairs, and u0a57 is Android's name for uid 10057 in user 0,
        // so 12.5 belongs to Chat and 40.25 to Game.
        usb.pushPowerUsage("u0a57", 12.5, "10061", 40.25);
        // Chat's three processes add up to 1020MB, over a thousand of its unit.
        usb.pushMemoryUsage("u0a57", "500MB", "10061", "1.5GB", "u0a57", "510MB", "u0a57", "10MB");
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        ExpandableListView rows = info.findViewById(R.id.phone_info_listview);

        // Children 15 and 16 of group 2 are the power and memory rows; the click only records an
        // intent, which is then used to build the list activity.
        rows.getExpandableListAdapter().getChildView(2, 15, false, null, rows).performClick();
        ListView power = ApplicationListTest.loaded(phone,
                Robolectric.buildActivity(ApplicationListPowerUsageActivity.class, shadowOf(info).getNextStartedActivity()).setup().get());
        assertEquals("Game", ApplicationListTest.row(power, 0, R.id.info_app_list_item_name));
        assertEquals("40.25mAh", ApplicationListTest.row(power, 0, R.id.info_app_list_item_ticker));
        assertEquals("12.5mAh", ApplicationListTest.row(power, 1, R.id.info_app_list_item_ticker));

        rows.getExpandableListAdapter().getChildView(2, 16, false, null, rows).performClick();
        ListView memory = ApplicationListTest.loaded(phone,
                Robolectric.buildActivity(ApplicationListMemUsageActivity.class, shadowOf(info).getNextStartedActivity()).setup().get());
        // Game's 1.5GB is 1536MB, above Chat's 500 + 510 + 10 = 1020MB, so Game is listed first.
        assertEquals("Game", ApplicationListTest.row(memory, 0, R.id.info_app_list_item_name));
        assertEquals("Chat", ApplicationListTest.row(memory, 1, R.id.info_app_list_item_name));
        assertEquals("1020MB", ApplicationListTest.row(memory, 1, R.id.info_app_list_item_ticker));
    }

    @Test
    public void autoCareKillsTheChosenBackgroundAppsOnConnect() throws Exception {
        phone.install("com.example.game", "Game", 10061);
        phone.app.getSharedPreferences("auto_care_setting", 0).edit().putBoolean("auto_care_state", true).commit();
        // A real process is started under Game's uid so that the app finds a background app to
        // kill when plugged in; the finally block removes it even if plugIn fails.
        Process game = phone.runInBackground("com.example.game", 10061);
        try {
            plugIn(phone);
        } finally {
            game.destroy();
            new File("/data/data/com.example.game").delete();
        }
        ActivityManager am = (ActivityManager) phone.app.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow records the package passed to killBackgroundProcesses.
        assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());
        assertTrue(log().contains("Smart Charger cleaned up 1 process"));
        // The Auto Care notice is looked up by id 5.
        Notification notice = shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
        assertEquals("Smart Charger Auto Care", notice.extras.getString(Notification.EXTRA_TITLE));

        ApplicationListAutoCareActivity list = Robolectric.buildActivity(ApplicationListAutoCareActivity.class).setup().get();
        ListView apps = list.findViewById(R.id.auto_care_listview);
        phone.waitFor("the auto care list", () -> apps.getAdapter().getCount() == 1);
        View row = apps.getAdapter().getView(0, null, apps);
        assertEquals("Game", Phone.text(row, R.id.auto_care_item_name));
        CheckBox chosen = row.findViewById(R.id.auto_care_item_check);
        assertTrue(chosen.isChecked());
        chosen.performClick();
        // The default of true means only a stored false passes, so the click must write the
        // unchecked state.
        assertFalse(phone.app.getSharedPreferences("auto_care_setting", 0).getBoolean("com.example.game", true));

        // Opened with auto care off, the list fills once the user turns it on.
        phone.app.getSharedPreferences("auto_care_setting", 0).edit().putBoolean("auto_care_state", false).commit();
        ApplicationListAutoCareActivity off = Robolectric.buildActivity(ApplicationListAutoCareActivity.class).setup().get();
        phone.waitFor("the switch", () -> off.findViewById(R.id.auto_care_head).getVisibility() == View.VISIBLE);
        ListView none = off.findViewById(R.id.auto_care_listview);
        assertEquals(0, none.getAdapter().getCount());
        ((android.widget.CompoundButton) off.findViewById(R.id.auto_care_header_switch)).setChecked(true);
        // No wait is needed here: turning the switch on fills the adapter at once.
        assertEquals(1, none.getAdapter().getCount());
    }

    /**
     * Decodes with the platform charset; trim also strips trailing NULs, since they are below ' '.
     */
    private static String field(byte[] data, int start, int length) {
        return new String(data, start, length).trim();
    }

    @Test
    public void differentBluetoothAndUsbAddressesRaiseTheTwoPhonesAlert() throws Exception {
        ChargerUsb usb = plugIn(phone);
        phone.call(() -> {
            // The second and third addresses differ, and the log is expected to name the third one
            // as the USB address.
            usb.sendAddresses("00:11:22:33:44:55", "aa:bb:cc:00:00:01", "aa:bb:cc:00:00:02");
            return null;
        });
        phone.waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Alert".equals(String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertTrue(log().contains("USB address: aa:bb:cc:00:00:02"));
    }
}
