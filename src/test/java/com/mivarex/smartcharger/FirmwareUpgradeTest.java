/*
 * Tests the firmware upgrade flow end to end. A local firmware server stub serves an image file,
 * and the app downloads it once a BLE charger reports an older version. A USB charger stub then
 * pulls the image and reports transfer and upgrade states. The image file is created before each
 * test and the server is stopped after. serve rewrites that file, so a later call changes what the
 * running server gives. chargerWithNewerImage sets the home field, which is read later for its
 * toolbar menu.
 */
package com.mivarex.smartcharger;

import static com.mivarex.smartcharger.Phone.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.mivarex.smartcharger.SocketServer.SCSCommandType;
import com.mivarex.smartcharger.stubs.ChargerUsb;
import com.mivarex.smartcharger.stubs.FirmwareServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    @Rule
    public final Phone phone = new Phone();
    private Path image;
    private FirmwareServer server;
    private MainActivity home;

    @Before
    public void firmwareServer() throws Exception {
        image = Files.createTempFile("Last_SC_Image", "");
        serve("2.02.30");
        server = new FirmwareServer(image);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The image that the server gives: its version line, then 10000 bytes. */
    private byte[] serve(String version) throws Exception {
        // Worked size: for "2.02.30" the file holds 7 version bytes, a newline and 10000 bytes of
        // 0x5A, 10008 bytes in all.
        byte[] body = new byte[10000];
        Arrays.fill(body, (byte) 0x5A);
        // copyOf pads the version line with zeros up to the full length. arraycopy then lays the
        // body in at offset version.length() + 1, just after the newline.
        byte[] bytes = Arrays.copyOf((version + "\n").getBytes(), version.length() + 1 + body.length);
        System.arraycopy(body, 0, bytes, version.length() + 1, body.length);
        // The written bytes are returned so tests can compare them with the app's stored copy and
        // with what the USB stub fetches.
        Files.write(image, bytes);
        return bytes;
    }

    /** The charger links up over BLE and reports 2.02.20; the app fetches the newer image. */
    private InfoSCActivity chargerWithNewerImage(SharedPreferences setting) {
        BluetoothTest.charger("2.02.20");
        home = BluetoothTest.connect(phone).get();
        // The wdl.firmware_up flag in app_setting marks the image as downloaded. The info screen
        // is built only after it is set.
        phone.waitFor("the image", () -> setting.getBoolean("wdl.firmware_up", false));
        return Robolectric.buildActivity(InfoSCActivity.class).setup().get();
    }

    @Test
    public void upgradesTheChargersFirmwareOverUsb() throws Exception {
        SharedPreferences setting = phone.app.getSharedPreferences("app_setting", 0);
        // serve is called again only to obtain the bytes; their content matches what the @Before
        // call wrote.
        byte[] bytes = serve("2.02.30");
        InfoSCActivity info = chargerWithNewerImage(setting);
        File file = new File(SmartChargerApp.getApp().getScFwDir());
        // The stored copy must match the served file exactly, version line included.
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        assertEquals("2.02.30", setting.getString("wdl.firmware_version", null));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_charger_info_upgrade_icon).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.charger_info_upgrade_but).getVisibility());
        assertEquals("Firmware version 2.02.30 is ready to upgrade.", text(info, R.id.charger_info_upgrade_text));

        ChargerUsb usb = new ChargerUsb("R58M12ABCDE");
        // connect must report true before the test waits for the app-wide socket status to reach
        // 1.
        assertTrue(phone.call(usb::connect));
        phone.waitFor("the USB link", () -> SmartChargerApp.getApp().getSocketConnectStatus() == 1);
        info.findViewById(R.id.charger_info_upgrade_but).performClick();
        phone.waitFor("the image to be ready", () -> SmartChargerApp.getApp().getFwFileReady());
        assertEquals("Firmware upgrading started.", text(info, R.id.charger_info_upgrade_text));
        Toolbar toolbar = home.findViewById(R.id.main_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_main_upgrade_dialog).isVisible());

        // The image the stub pulls over USB must equal the served file byte for byte.
        assertArrayEquals(bytes, phone.call(usb::fetchFirmware));
        assertEquals("Firmware image transferring...", text(info, R.id.charger_info_upgrade_text));
        // The pair 0, 1 leads to a failed transfer. Both the screen and the log report failure,
        // and neither reports completion.
        phone.call(() -> {
            usb.sendUpgradeState(0, 1);
            return null;
        });
        phone.waitFor("the failed transfer", () -> text(info, R.id.charger_info_upgrade_text).equals("Firmware upgrading failed"));
        assertTrue(UsbLinkTest.log().contains("Firmware upgrading failed."));
        assertFalse(UsbLinkTest.log().contains("transferring completed"));
        phone.call(() -> {
            usb.sendUpgradeState(0, 0);
            return null;
        });
        phone.waitFor("the transfer report", () -> text(info, R.id.charger_info_upgrade_text).startsWith("Firmware image transferring completed"));
        phone.call(() -> {
            usb.sendUpgradeState(1, 0);
            return null;
        });
        phone.waitFor("the upgrade report", () -> text(info, R.id.charger_info_upgrade_text).equals("Firmware upgrading succeeded"));
        // After success the app deletes the image file and clears the downloaded flag.
        assertFalse(file.exists());
        assertFalse(setting.getBoolean("wdl.firmware_up", true));
    }

    @Test
    public void serverAnsweringTheChargersVersionNeedsNoUpgrade() throws Exception {
        SharedPreferences setting = phone.app.getSharedPreferences("app_setting", 0);
        InfoSCActivity info = chargerWithNewerImage(setting);
        // The server switches to the charger's own version only after the first download, so the
        // check made once the cable is connected finds nothing newer.
        serve("2.02.20");
        // Without USB the app asks for the cable and checks once the charger is plugged in.
        info.findViewById(R.id.charger_info_upgrade_but).performClick();
        assertTrue(SmartChargerApp.getApp().getUpgradeDialog().isShowing());
        ChargerUsb usb = new ChargerUsb("R58M12ABCDE");
        assertTrue(phone.call(usb::connect));
        phone.waitFor("the server's answer", () -> "Note".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("The firmware of SmartCharger is the latest, no need to upgrade.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A server version equal to the charger's leaves no image marked ready.
        assertFalse(SmartChargerApp.getApp().getFwFileReady());

        // An image flagged ready but gone from storage fails the upgrade when a packet is asked for.
        new File(SmartChargerApp.getApp().getScFwDir()).delete();
        // The file is deleted but the ready flag is forced on, so the next packet request cannot
        // be served from storage.
        SmartChargerApp.getApp().setFwFileReady(true);
        phone.call(() -> {
            usb.send(SCSCommandType.SC_SOCKET_REQ_SC_FW_PACKET, new byte[0]);
            return null;
        });
        // The failure shows in whichever shown dialog holds the upgrade_dialog_msg view, so every
        // showing dialog is searched rather than only the latest.
        phone.waitFor("the failed upgrade", () -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
                && dialog.findViewById(R.id.upgrade_dialog_msg) != null && "Firmware upgrading failed.".equals(text(dialog.getWindow().getDecorView(), R.id.upgrade_dialog_msg))));
    }
}
