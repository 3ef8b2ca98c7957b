package com.mivarex.smartcharger;

import static com.mivarex.smartcharger.Phone.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.view.View;

import com.mivarex.smartcharger.stubs.ChargerUsb;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, not a test: runs the real app under Robolectric as Android starts it, brings the
 * charger up through its BLE and USB stand-ins, prints what the home screen shows and draws it to
 * target/home.png. The README's start command runs it; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void start() throws Exception {
        phone.battery(76, BatteryManager.BATTERY_STATUS_CHARGING);
        BluetoothTest.charger("2.02.20");
        MainActivity home = BluetoothTest.connect(phone).get();
        ChargerUsb usb = new ChargerUsb("R58M12ABCDE");
        phone.call(usb::connect);
        phone.waitFor("the charger's info", () -> SmartChargerApp.getApp().getScInfo().hasData());

        System.out.println("Home: battery " + text(home, R.id.main_battery_level_text) + ", " + text(home, R.id.main_battery_state_text));
        System.out.println("Home: " + text(home, R.id.main_alarm_text));
        System.out.println("Home: notifications " + text(home, R.id.main_notification_count));
        System.out.println("Home: USB link " + (SmartChargerApp.getApp().getSocketConnectStatus() == 1 ? "connected" : "down"));
        View screen = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home: drawn to target/home.png");
        usb.disconnect();
    }
}
