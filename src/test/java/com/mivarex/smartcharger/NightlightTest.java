/*
 * Drives the nightlight from the home switch through its settings screen and colour picker, and
 * checks both the preference the app saves and the bytes the charger receives. last() decodes the
 * newest message in the charger's nightlight list. After each change the test waits on that list,
 * since a message may arrive only after the looper has run, then compares all decoded fields at
 * once.
 */
package com.mivarex.smartcharger;

import static com.mivarex.smartcharger.Phone.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.SeekBar;

import com.mivarex.smartcharger.stubs.ChargerBle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class NightlightTest {
    @Rule
    public final Phone phone = new Phone();

    /** The charger's last nightlight message: on, colour, brightness, window on, from, to. */
    private static int[] last(ChargerBle charger) {
        // Messages are little-endian: a one-byte flag, a four-byte colour, then six single bytes,
        // 11 bytes read in all; single bytes come back signed, so the expected values here all
        // stay at or below 127.
        ByteBuffer data = ByteBuffer.wrap(charger.nightlight.get(charger.nightlight.size() - 1)).order(ByteOrder.LITTLE_ENDIAN);
        return new int[]{data.get(), data.getInt(), data.get(), data.get(), data.get(), data.get(), data.get(), data.get()};
    }

    @Test
    public void nightlightSettingsAreSavedAndSentToTheCharger() {
        // The charger is built with version string 2.02.20; connect returns the controller so home
        // can later be paused and resumed.
        ChargerBle charger = BluetoothTest.charger("2.02.20");
        ActivityController<MainActivity> controller = BluetoothTest.connect(phone);
        MainActivity home = controller.get();
        home.findViewById(R.id.main_nightlight_switch).performClick();
        phone.waitFor("the nightlight", () -> !charger.nightlight.isEmpty());
        // Turning the switch on sends the light on at brightness 100 with no time window, so all
        // window fields are zero.
        assertArrayEquals(new int[]{1, 0xFF000000, 100, 0, 0, 0, 0, 0}, last(charger));

        // The handler is called with a null view; the settings screen is then built from the
        // intent it started.
        home.onNightlightClick(null);
        NightlightSetActivity set = Robolectric.buildActivity(NightlightSetActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        set.findViewById(R.id.setting_nightlight_set_time_switch).performClick();
        set.findViewById(R.id.setting_nightlight_set_from_layout).performClick();
        TimePickerDialog from = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker as a user would; the positive button then hands 07:05 to the
        // screen's listener.
        from.updateTime(7, 5);
        from.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        set.findViewById(R.id.setting_nightlight_set_to_layout).performClick();
        TimePickerDialog to = (TimePickerDialog) ShadowDialog.getLatestDialog();
        to.updateTime(22, 30);
        to.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SeekBar brightness = set.findViewById(R.id.setting_nightlight_set_brightness_seekbar);
        brightness.setProgress(60);
        // setProgress alone never fires the stop-tracking callback, so it is called by hand to
        // make the screen take brightness 60.
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        phone.idle();
        assertEquals("07 : 05", text(set, R.id.setting_nightlight_set_time_from));

        set.findViewById(R.id.setting_nightlight_set_color_layout).performClick();
        Intent pick = shadowOf(set).getNextStartedActivity();
        // The picker is told which preference key to store the colour under, the same key read
        // back below.
        assertEquals("wdl.nightlight", pick.getStringExtra("package"));
        LedSetColorActivity color = Robolectric.buildActivity(LedSetColorActivity.class, pick).setup().get();
        color.findViewById(R.id.setting_led_set_color_red).performClick();
        // Waiting for the colour field skips older messages; the final message carries every
        // setting so far: brightness 60, window on, 7:05 to 22:30.
        phone.waitFor("the colour", () -> last(charger)[1] == 0xfff80000);
        assertArrayEquals(new int[]{1, 0xfff80000, 60, 1, 7, 5, 22, 30}, last(charger));
        SharedPreferences setting = phone.app.getSharedPreferences("app_setting", 0);
        assertEquals(0xfff80000, setting.getInt("wdl.nightlight", 0));

        // Back home, the switch shows the window; off turns the charger's light off.
        controller.pause().resume();
        assertEquals("07:05 - 22:30", text(home, R.id.main_nightlight_time));
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_nightlight_time).getVisibility());
        home.findViewById(R.id.main_nightlight_switch).performClick();
        // Off is sent as flag 0, and the window label hides once the switch is off.
        phone.waitFor("the nightlight off", () -> last(charger)[0] == 0);
        assertEquals(View.GONE, home.findViewById(R.id.main_nightlight_time).getVisibility());
    }
}
