/*
 * Checks the about screen against a simulated charger. After the phone connects, the charger has
 * to receive the global switch as on. The screen then has to show a version with a build
 * timestamp. Finally, tapping the check control has to save the switch as off under "wdl.global"
 * and send that value to the charger as its second entry.
 */
package com.mivarex.smartcharger;

import static com.mivarex.smartcharger.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivarex.smartcharger.stubs.ChargerBle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void showsTheVersionAndAnnouncesTheGlobalSwitch() {
        ChargerBle charger = BluetoothTest.charger("2.02.20");
        BluetoothTest.connect(phone);
        // charger.global records each value the charger receives, in order.
        phone.waitFor("the global switch", () -> !charger.global.isEmpty());
        assertTrue(charger.global.get(0));

        InfoAppActivity about = Robolectric.buildActivity(InfoAppActivity.class).setup().get();
        // Only the shape is checked: "1.0(" followed by a two/two/four digit date, a time and a
        // closing bracket.
        assertTrue(text(about, R.id.app_info_version_text).matches("1\\.0\\(\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\\)"));
        about.findViewById(R.id.app_info_check).performClick();
        assertFalse(phone.app.getSharedPreferences("app_setting", 0).getBoolean("wdl.global", true));
        phone.waitFor("the switch to reach the charger", () -> charger.global.size() == 2);
        assertEquals(false, charger.global.get(1));
    }
}
