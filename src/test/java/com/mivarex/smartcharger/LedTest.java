/*
 * Tests that notifications and incoming calls light the charger's LED, through a BLE charger stub
 * that records each LED message and each clear. An app's LED is configured through the real
 * screens: the LED list opens the item screen, which opens the colour picker. The choices land in
 * app_setting under the app's package name. Posted and removed notifications and ringing
 * broadcasts then drive the messages that last decodes.
 */
package com.mivarex.smartcharger;

import static com.mivarex.smartcharger.Phone.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.mivarex.smartcharger.Bean.Program;
import com.mivarex.smartcharger.stubs.ChargerBle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class LedTest {
    @Rule
    public final Phone phone = new Phone();

    /** The charger's last LED message: colour, flash mode, brightness. */
    private static int[] last(ChargerBle charger) {
        // The newest message is read little-endian as a four-byte int followed by two single
        // bytes, which widen to int with their sign.
        ByteBuffer data = ByteBuffer.wrap(charger.led.get(charger.led.size() - 1)).order(ByteOrder.LITTLE_ENDIAN);
        return new int[]{data.getInt(), data.get(), data.get()};
    }

    /** Opens an app's LED screen from the LED list, as a tap on its row does. */
    private AppLedItemActivity openLed(String packageName) {
        AppLedSetActivity list = Robolectric.buildActivity(AppLedSetActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.setting_led_set_list);
        // The search starts at row 1, so row 0 is never tapped. Waiting for more than one row
        // ensures a candidate exists.
        phone.waitFor("the app list", () -> listView.getAdapter().getCount() > 1);
        ListAdapter adapter = listView.getAdapter();
        for (int i = 1; i < adapter.getCount(); i++) {
            if (packageName.equals(((Program) adapter.getItem(i)).getPackagename())) {
                // Performing the click on the row's view mirrors a tap. The activity it starts is
                // then taken from the list's shadow.
                adapter.getView(i, null, listView).performClick();
            }
        }
        Intent item = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(AppLedItemActivity.class, item).setup().get();
    }

    @Test
    public void postedNotificationLightsTheChargerInItsAppsColour() {
        ChargerBle charger = BluetoothTest.charger("2.02.20");
        phone.install("com.example.chat", "Chat", 10057);
        BluetoothTest.connect(phone);

        AppLedItemActivity led = openLed("com.example.chat");
        assertEquals("Chat", led.getTitle().toString());
        led.findViewById(R.id.setting_led_item_set_switch).performClick();
        assertEquals(View.VISIBLE, led.findViewById(R.id.setting_led_item_set_layout).getVisibility());
        led.findViewById(R.id.setting_led_item_set_flash_layout).performClick();
        // Item 2 of the flash dialog is Fast Flashing, which the LED message later carries as mode
        // 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Fast Flashing", text(led, R.id.setting_led_item_set_flash_text));
        // Touching the brightness bar without moving it keeps the brightness.
        SeekBar brightness = led.findViewById(R.id.setting_led_item_set_brightness_seekbar);
        shadowOf(brightness).getOnSeekBarChangeListener().onStartTrackingTouch(brightness);
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        led.findViewById(R.id.setting_led_item_set_color_layout).performClick();
        Intent pick = shadowOf(led).getNextStartedActivity();
        ActivityController<LedSetColorActivity> color = Robolectric.buildActivity(LedSetColorActivity.class, pick).setup();
        // The tap on blue saves the app's switch state and its colour at once, before the picker
        // closes.
        color.get().findViewById(R.id.setting_led_set_color_blue).performClick();
        SharedPreferences setting = phone.app.getSharedPreferences("app_setting", 0);
        assertTrue(setting.getBoolean("com.example.chat_state", false));
        assertEquals(0xff0000f8, setting.getInt("com.example.chat", 0));
        // The picked colour is the only recent one; the empty second swatch does nothing.
        color.pause().stop().destroy();
        // By the time the picker is destroyed, the recent list holds one entry, stored as the
        // decimal string of the colour int.
        assertEquals(String.valueOf(0xff0000f8), setting.getString("recent_color", null));
        Robolectric.buildActivity(LedSetColorActivity.class, pick).setup().get().findViewById(R.id.setting_led_set_color_recent2).performClick();
        assertEquals(0xff0000f8, setting.getInt("com.example.chat", 0));

        phone.post("com.example.chat", 1, "Hi", 1000);
        phone.waitFor("the LED", () -> !charger.led.isEmpty() && last(charger)[0] == 0xff0000f8);
        // The message carries the picked colour, mode 2 and brightness 100, the brightness left as
        // it was by the touch without movement.
        assertArrayEquals(new int[]{0xff0000f8, 2, 100}, last(charger));

        // A newer notification of an app without LED keeps the colour; with none left it clears.
        StatusBarNotification other = phone.post("com.example.news", 2, "News", 2000);
        // The news app has no LED set, yet a second message is sent, repeating the chat colour.
        phone.waitFor("the LED", () -> charger.led.size() == 2);
        assertArrayEquals(new int[]{0xff0000f8, 2, 100}, last(charger));
        NLService listener = phone.service(NLService.class);
        // Every active notification is cancelled first, and then the news removal is delivered by
        // hand. The listener therefore finds none left and clears the LED exactly once.
        for (StatusBarNotification sbn : listener.getActiveNotifications()) {
            listener.cancelNotification(sbn.getKey());
        }
        listener.onNotificationRemoved(other);
        phone.waitFor("the LED to clear", () -> charger.cleared == 1);
    }

    @Test
    public void incomingCallLightsTheChargerUnlessTheGlobalSwitchIsOff() {
        ChargerBle charger = BluetoothTest.charger("2.02.20");
        BluetoothTest.connect(phone);
        Intent incoming = new Intent().putExtra("title", "Incoming Call").putExtra("package", "wdl.incoming");
        // The incoming-call LED screen is opened straight from an intent carrying the title and
        // package extras it reads.
        AppLedItemActivity led = Robolectric.buildActivity(AppLedItemActivity.class, incoming).setup().get();
        led.findViewById(R.id.setting_led_item_set_switch).performClick();

        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        phone.app.sendBroadcast(ringing);
        phone.waitFor("the LED", () -> !charger.led.isEmpty());
        // With no colour picked, the call sends 0xFF000000, mode 0 and brightness 100.
        assertArrayEquals(new int[]{0xFF000000, 0, 100}, last(charger));

        // commit writes the switch synchronously, so the next ringing broadcast already sees the
        // global switch off.
        phone.app.getSharedPreferences("app_setting", 0).edit().putBoolean("wdl.global", false).commit();
        phone.app.sendBroadcast(ringing);
        phone.idle();
        // The count is still one, so the second ring sent nothing.
        assertEquals(1, charger.led.size());
    }
}
