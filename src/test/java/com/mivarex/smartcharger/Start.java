/*
 * Brings the app up to the state its home screen shows with a charger linked over Bluetooth and
 * USB and a newer firmware image on offer, then prints the home screen's values and saves a
 * picture of it. Each step waits on the one before: the image file feeds the server, the connected
 * home screen comes before the USB link, and the output is read only once the app has stored the
 * downloaded firmware.
 */
package com.mivarex.smartcharger;

import static com.mivarex.smartcharger.Phone.text;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.view.View;

import com.mivarex.smartcharger.stubs.ChargerUsb;
import com.mivarex.smartcharger.stubs.FirmwareServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The start, not a test: runs the real app under Robolectric as Android starts it, brings the
 * charger up through its BLE and USB stand-ins, with the firmware server's stand-in offering a
 * newer image, prints what the home screen shows and draws it to target/home.png. The README's
 * start command runs it; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void start() throws Exception {
        Path image = Files.createTempFile("Last_SC_Image", "");
        // The first line carries version 2.02.30, above the charger's 2.02.20, so the app has a
        // newer image to download.
        Files.write(image, "2.02.30\n(image)".getBytes());
        FirmwareServer server = new FirmwareServer(image);
        phone.battery(76, BatteryManager.BATTERY_STATUS_CHARGING);
        BluetoothTest.charger("2.02.20");
        MainActivity home = BluetoothTest.connect(phone).get();
        ChargerUsb usb = new ChargerUsb("R58M12ABCDE");
        // connect blocks, so it runs off the main thread while the looper keeps going.
        phone.call(usb::connect);
        SharedPreferences setting = phone.app.getSharedPreferences("app_setting", 0);
        // The app sets wdl.firmware_up once the image has been downloaded.
        phone.waitFor("the firmware image", () -> setting.getBoolean("wdl.firmware_up", false));

        System.out.println("Home: battery " + text(home, R.id.main_battery_level_text) + ", " + text(home, R.id.main_battery_state_text));
        System.out.println("Home: " + text(home, R.id.main_alarm_text));
        System.out.println("Home: notifications " + text(home, R.id.main_notification_count));
        System.out.println("Home: USB link " + (SmartChargerApp.getApp().getSocketConnectStatus() == 1 ? "connected" : "down"));
        System.out.println("Home: charger firmware " + SmartChargerApp.getApp().getScInfo().getM_fw_version()
                + ", image " + setting.getString("wdl.firmware_version", "") + " downloaded for upgrade");
        View screen = home.getWindow().getDecorView();
        // NATIVE graphics mode makes draw render real pixels at the window's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home: drawn to target/home.png");
        // The USB link and the server are closed here because the rule does not own them.
        usb.disconnect();
        server.stop();
    }
}
