package com.mivarex.smartcharger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.mivarex.smartcharger.stubs.ChargerBle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void findsAndConnectsCharger() {
        ChargerBle charger = new ChargerBle("00:11:22:33:44:55", "SC200-4455");
        charger.firmware = "2.02.20";
        charger.advertise();
        phone.notificationAccess();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        phone.idle();
        System.out.println("BANNER " + ((TextView) home.findViewById(R.id.main_alarm_text)).getText());
        home.findViewById(R.id.main_alarm_layout).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        BluetoothSetActivity set = Robolectric.buildActivity(BluetoothSetActivity.class, next).setup().get();
        ListView list = set.findViewById(R.id.setting_bluetooth_listview);
        System.out.println("LIST " + list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        phone.waitFor("the link", () -> SmartChargerApp.getApp().getBleConnection() == 1);
        phone.waitFor("info", () -> SmartChargerApp.getApp().getScInfo().hasData());
        assertEquals("Connected to SC200-4455", ((TextView) home.findViewById(R.id.main_alarm_text)).getText().toString());
        System.out.println("GLOBAL " + charger.global);
    }
}
