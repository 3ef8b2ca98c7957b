/*
 * Checks the phone info screen, an expandable list of four groups whose rows fill in as data
 * arrives. The test sets the network operator, turns Wi-Fi on and installs one app, then opens
 * InfoActivity. It waits for the model row and the slowest row, reads rows by group and child
 * index through the adapter, and clicks two rows to see which screen each starts.
 */
package com.mivarex.smartcharger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mivarex.smartcharger.Widget.SwitchButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneInfoTest {
    @Rule
    public final Phone phone = new Phone();

    private static View row(ExpandableListView list, int group, int child) {
        // Builds a fresh row view on each call, not the one the list shows, so it reflects the
        // adapter's current data.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    static String value(ExpandableListView list, int group, int child) {
        return ((TextView) row(list, group, child).findViewById(R.id.info_item_value)).getText().toString();
    }

    @Test
    public void phoneInfoGroupsAreFilledAndRowsOpenTheirScreens() {
        TelephonyManager tm = (TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperatorName("T-Mobile");
        // The operator string is split into country code 310 and network code 260, checked in rows
        // 5 and 6 of group 1.
        shadowOf(tm).setNetworkOperator("310260");
        shadowOf(tm).setNetworkCountryIso("us");
        ((WifiManager) phone.app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        phone.install("com.example.chat", "Chat", 10057);

        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        ExpandableListView list = info.findViewById(R.id.phone_info_listview);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(4, adapter.getGroupCount());
        // Row 14 of group 2 shows the text null until its value is loaded, so the wait covers it
        // as well as the model row.
        phone.waitFor("the phone's info", () -> value(list, 0, 0).equals(Build.MODEL) && !value(list, 2, 14).equals("null"));
        assertEquals(Build.DISPLAY, value(list, 0, 1));
        assertEquals("T-Mobile", value(list, 1, 0));
        assertEquals("us", value(list, 1, 1));
        assertEquals("310", value(list, 1, 5));
        assertEquals("260", value(list, 1, 6));
        assertEquals("Off", value(list, 2, 4));
        // Wi-Fi was enabled above, so the switch in its row shows on.
        assertTrue(((SwitchButton) row(list, 2, 9).findViewById(R.id.info_item_switch)).isChecked());
        // Two matches the packages registered in this test: the app's own in Phone.before() and
        // the chat app.
        assertEquals("2", value(list, 2, 14));
        // The Wi-Fi switch's row recycled for master sync, which is off, leaves Wi-Fi on.
        adapter.getChildView(2, 20, false, row(list, 2, 9), list);
        assertTrue(((WifiManager) phone.app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());

        row(list, 2, 14).performClick();
        assertEquals(ApplicationListActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        row(list, 3, 1).performClick();
        Intent log = shadowOf(info).getNextStartedActivity();
        assertEquals(LogListActivity.class.getName(), log.getComponent().getClassName());
        // Row 1 of group 3 opens the log list on type 1, the crash log that LogTest reads.
        assertEquals(1, log.getIntExtra("type", -1));
    }
}
