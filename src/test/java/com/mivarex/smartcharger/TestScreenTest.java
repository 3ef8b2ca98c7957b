/*
 * Checks the test screen's three buttons, which show the SIM state, the current cell and the last
 * GPS fix, and that its location listener lasts only while the screen lives. The phone's telephony
 * and location services are set up first. The screen reads them when a button is clicked, and with
 * no fix it registers for updates instead.
 */
package com.mivarex.smartcharger;

import static com.mivarex.smartcharger.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestScreenTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void showsSimStateCellAndLocation() throws Exception {
        TelephonyManager tm = (TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        GsmCellLocation cell = new GsmCellLocation();
        // LAC 4660 and cell id 86; the screen prints the cell id first, as 86///4660.
        cell.setLacAndCid(4660, 86);
        shadowOf(tm).setCellLocation(cell);
        LocationManager locations = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.6);
        here.setLongitude(-122.3);
        // The last known fix is what button 3 shows at once.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // adb's am start -n can only start it while it is exported.
        assertTrue(phone.app.getPackageManager().getActivityInfo(new ComponentName(phone.app, TestActivity.class), 0).exported);
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        test.findViewById(R.id.test_but1).performClick();
        test.findViewById(R.id.test_but2).performClick();
        test.findViewById(R.id.test_but3).performClick();
        // The SIM state is shown as its number.
        assertEquals(TelephonyManager.SIM_STATE_READY + "", text(test, R.id.test_tv1));
        assertEquals("86///4660", text(test, R.id.test_tv2));
        assertEquals("47.6///-122.3", text(test, R.id.test_tv3));

        // Without a fix the screen keeps listening, until it is closed.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        ActivityController<TestActivity> waiting = Robolectric.buildActivity(TestActivity.class).setup();
        waiting.get().findViewById(R.id.test_but3).performClick();
        // The click registers exactly one listener while the fix is missing.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        // Destroying the screen removes the listener, leaving the location manager with none.
        waiting.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }
}
