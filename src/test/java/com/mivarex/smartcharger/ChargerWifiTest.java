/*
 * Drives the charger's Wi-Fi and hotspot screens against the BLE charger stub, checking both what
 * the app shows and what it writes back to the stub. The Wi-Fi test seeds networks with different
 * signal levels, then joins through the list's password dialog with a right password, a wrong one
 * and after a rescan. join and showsAndHidesPassword work on the latest dialog Robolectric
 * recorded, so they must run right after the tap that opened it. Other tests check that a
 * destroyed Wi-Fi screen stops sending scan requests, and that the hotspot settings read through
 * readHotspot can be changed and saved.
 */
package com.mivarex.smartcharger;

import static com.mivarex.smartcharger.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mivarex.smartcharger.Bean.MyWifiInfo;
import com.mivarex.smartcharger.stubs.ChargerBle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChargerWifiTest {
    @Rule
    public final Phone phone = new Phone();

    /** Taps a network and connects with a password, as in the Wi-Fi dialog. */
    private void join(ListView list, String ssid, String password) {
        ListAdapter adapter = list.getAdapter();
        // Index 0 and the last index are the header and footer, so only the rows between them are
        // searched. If no SSID matches, nothing is tapped and the previous dialog stays the
        // latest.
        for (int i = 1; i < adapter.getCount() - 1; i++) {
            if (ssid.equals(((MyWifiInfo) adapter.getItem(i)).getSSID())) {
                shadowOf(list).performItemClick(i);
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        showsAndHidesPassword(dialog);
        ((EditText) dialog.findViewById(R.id.setting_wifi_pwd_edit)).setText(password);
        dialog.findViewById(R.id.setting_wifi_submit_but).performClick();
    }

    /**
     * Counts every broadcast with the given action that the app has sent so far. Callers compare
     * two counts rather than expect a fixed number.
     */
    private long sent(String action) {
        return shadowOf(phone.app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    /** Taps the password's eye twice: it shows the password, then hides it again. */
    private static void showsAndHidesPassword(AlertDialog dialog) {
        EditText password = dialog.findViewById(R.id.setting_wifi_pwd_edit);
        int hidden = password.getInputType();
        dialog.findViewById(R.id.setting_wifi_pwd_state).performClick();
        // Masking with TYPE_MASK_VARIATION compares only the variation bits, ignoring the class
        // bits held in the same input type. The second check compares the whole saved value, so
        // the hide must restore it exactly.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        dialog.findViewById(R.id.setting_wifi_pwd_state).performClick();
        assertEquals(hidden, password.getInputType());
    }

    @Test
    public void listsTheChargersNetworksBySignalAndConnects() {
        ChargerBle charger = BluetoothTest.charger("2.02.20");
        // The networks are added out of order, with Home 40, Office 90 and Cafe 70. The expected
        // list of Office, Cafe, Home therefore shows they are sorted by that value, highest first.
        charger.networks.add(new ChargerBle.Network("Home", 40, 0, 0));
        charger.networks.add(new ChargerBle.Network("Office", 90, 1, 0));
        charger.networks.add(new ChargerBle.Network("Cafe", 70, 7, 0));
        charger.wifiPassword = "secret123";
        charger.ip = "10.0.0.20";
        BluetoothTest.connect(phone);

        WifiSetActivity wifi = Robolectric.buildActivity(WifiSetActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) wifi.findViewById(R.id.setting_wifi_listview)).getRefreshableView();
        // The pull-to-refresh list has a header and a footer row around the networks.
        phone.waitFor("the networks", () -> list.getAdapter().getCount() == 6);
        // Rows 1 to 4 are read, skipping the header row. The fourth is the "Add network..." entry,
        // which follows the three scanned networks.
        String[] order = new String[4];
        for (int i = 0; i < 4; i++) {
            order[i] = ((MyWifiInfo) list.getAdapter().getItem(i + 1)).getSSID();
        }
        assertEquals("Office Cafe Home Add network...", String.join(" ", order));

        join(list, "Home", "secret123");
        phone.waitFor("the network state", () -> text(wifi, R.id.setting_wifi_state_state).equals("Connected"));
        assertEquals("Home", text(wifi, R.id.setting_wifi_state_name));
        assertEquals("10.0.0.20", text(wifi, R.id.setting_wifi_state_ip));
        // A successful join also sets the app-wide internet status to 1.
        assertEquals(1, SmartChargerApp.getApp().getInternetStatus());

        // A wrong password is reported and asked again.
        join(list, "Office", "wrongpass");
        // After the wrong password the state reads Disconnected, and the line that showed the IP
        // now carries the error text.
        phone.waitFor("the network state", () -> text(wifi, R.id.setting_wifi_state_state).equals("Disconnected"));
        assertEquals("Incorrect password", text(wifi, R.id.setting_wifi_state_ip));
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Incorrect password", shadowOf(asked).getTitle().toString());
        showsAndHidesPassword(asked);

        // A new scan lists the networks without the current one; a tap on the state still asks.
        asked.dismiss();
        // The wait checks identity against the dismissed dialog as well as the title, because a
        // stale dialog with the same title would also match.
        join(list, "Home", "wrongpass");
        phone.waitFor("the password asked again", () -> ShadowAlertDialog.getLatestAlertDialog() != asked
                && "Incorrect password".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        again.dismiss();
        wifi.onRefresh(null);
        // The count of 5 is the header, the footer, "Add network..." and two scanned rows, one
        // fewer than before.
        phone.waitFor("the new scan", () -> list.getAdapter().getCount() == 5);
        wifi.findViewById(R.id.setting_wifi_state_layout).performClick();
        // assertNotSame proves that the tap on the state line opened a new dialog, rather than
        // leaving the dismissed one as the latest.
        assertNotSame(again, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Incorrect password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void closedWifiScreenStopsAskingForScans() {
        ActivityController<WifiSetActivity> wifi = Robolectric.buildActivity(WifiSetActivity.class).setup();
        // The baseline is taken only after destruction, so requests sent during setup or teardown
        // are not counted against the screen.
        wifi.pause().stop().destroy();
        long asked = sent("com.mivarex.smartcharger.action.REQ_WIFI");
        // Thirty seconds of main-looper time are run. An unchanged count means nothing is still
        // posting scan requests after the screen is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(asked, sent("com.mivarex.smartcharger.action.REQ_WIFI"));
    }

    /** Opens the hotspot screen once it has read the charger's AP "SC200-AP". */
    private HotspotActivity readHotspot(ChargerBle charger, String password, int security) {
        // The AP values are placed on the stub before connecting, so they are present when the
        // screen first reads them.
        charger.apSsid = "SC200-AP";
        charger.apPassword = password;
        charger.apSecurity = security;
        BluetoothTest.connect(phone);
        HotspotActivity hotspot = Robolectric.buildActivity(HotspotActivity.class).setup().get();
        phone.waitFor("the AP settings", () -> text(hotspot, R.id.setting_hotspot_ssid_edit).equals("SC200-AP"));
        return hotspot;
    }

    @Test
    public void readsAndSetsTheChargersHotspot() {
        ChargerBle charger = BluetoothTest.charger("2.02.20");
        HotspotActivity hotspot = readHotspot(charger, "charger01", 1);
        assertEquals("charger01", text(hotspot, R.id.setting_hotspot_pwd_edit));
        // Security 1 on the stub shows as spinner position 2, and saving writes 1 back, so the
        // screen converts between the two numberings in both directions.
        assertEquals(2, ((Spinner) hotspot.findViewById(R.id.setting_hotspot_security_spinner)).getSelectedItemPosition());

        ((EditText) hotspot.findViewById(R.id.setting_hotspot_ssid_edit)).setText("Kitchen");
        ((EditText) hotspot.findViewById(R.id.setting_hotspot_pwd_edit)).setText("newpass99");
        hotspot.findViewById(R.id.setting_hotspot_submit_but).performClick();
        phone.waitFor("the AP to be set", () -> ShadowToast.showedToast("Wi-Fi AP has been set"));
        assertEquals("Kitchen", charger.apSsid);
        assertEquals("newpass99", charger.apPassword);
        assertEquals(1, charger.apSecurity);
    }

    @Test
    public void openHotspotCanBeSavedAsRead() {
        // An empty password with security 7 reads as spinner position 0, the open setting.
        HotspotActivity hotspot = readHotspot(BluetoothTest.charger("2.02.20"), "", 7);
        assertEquals(0, ((Spinner) hotspot.findViewById(R.id.setting_hotspot_security_spinner)).getSelectedItemPosition());
        assertTrue(hotspot.findViewById(R.id.setting_hotspot_submit_but).isEnabled());
        // Read again while the spinner already sits at open, the settings can still be saved.
        phone.app.sendBroadcast(new Intent("com.mivarex.smartcharger.action.GET_HOTSPOT"));
        // The wait counts GET_HOTSPOT_SUCCESS broadcasts, so the button is checked only after the
        // second reading has been answered.
        phone.waitFor("the second reading", () -> sent("com.mivarex.smartcharger.action.GET_HOTSPOT_SUCCESS") == 2);
        assertTrue(hotspot.findViewById(R.id.setting_hotspot_submit_but).isEnabled());
    }
}
