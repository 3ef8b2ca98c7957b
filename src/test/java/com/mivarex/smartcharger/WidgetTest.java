/*
 * Draws and touches the app's custom views in Robolectric's native graphics mode. Pixels are
 * rendered to bitmaps, and touch streams are built by hand. Animation is stepped by advancing the
 * paused main looper. Each test checks what the user sees or a stored setting, not internal
 * fields.
 */
package com.mivarex.smartcharger;

import static com.mivarex.smartcharger.HealthReportTest.blue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mivarex.smartcharger.Widget.ColorPickView;
import com.mivarex.smartcharger.Widget.SwitchButton;
import com.mivarex.smartcharger.Widget.WaveView;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
    @Rule
    public final Phone phone = new Phone();

    private static Bitmap draw(View view) {
        // The view must already be laid out, since createBitmap rejects a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Sends down, a halfway move and up over 100 ms at about y = 300; for 5 to 300, the move lands
     * at x = 152.5.
     */
    private static void swipe(Activity activity, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 305, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 310, 0));
    }

    @Test
    public void homeWaveShowsTheLevelAndMovesWhileCharging() {
        // Frames follow the clock, so the wave can be seen moving or standing still.
        ShadowChoreographer.setPaused(true);
        phone.battery(45, BatteryManager.BATTERY_STATUS_CHARGING);
        phone.notificationAccess();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advancing 100 ms lets layout and the first wave frames run before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        WaveView wave = home.findViewById(R.id.main_battery_wave_view);
        int middle = wave.getWidth() / 2;
        Bitmap moving = draw(wave);
        // At 45%, three quarters of the way down lies under the water line and one quarter down
        // lies above it.
        assertTrue(blue(moving.getPixel(middle, wave.getHeight() * 3 / 4)));
        assertFalse(blue(moving.getPixel(middle, wave.getHeight() / 4)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // A frame 400 ms later must differ while charging; once discharging, two frames 400 ms
        // apart must be identical.
        assertFalse(moving.sameAs(draw(wave)));

        phone.battery(45, BatteryManager.BATTERY_STATUS_DISCHARGING);
        phone.idle();
        Bitmap stopped = draw(wave);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(stopped.sameAs(draw(wave)));
    }

    @Test
    public void homeNightlightSwitchFollowsTheAppWithoutAnnouncingIt() {
        phone.notificationAccess();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SwitchButton nightlight = controller.get().findViewById(R.id.main_nightlight_switch);
        SmartChargerApp.getApp().setNightlight_status(true);
        // Pausing and resuming makes the screen read the app's state again; setting the switch
        // that way must not send SET_NIGHTLIGHT.
        controller.pause().resume();
        assertTrue(nightlight.isChecked());
        assertFalse(shadowOf(phone.app).getBroadcastIntents().stream()
                .anyMatch(i -> SmartChargerApp.BroadcastMessage.SET_NIGHTLIGHT.equals(i.getAction())));
    }

    @Test
    public void colourWheelPicksTheColourUnderTheFinger() {
        Intent pick = new Intent().putExtra("package", "com.example.chat").putExtra("title", "Chat");
        LedSetColorActivity screen = Robolectric.buildActivity(LedSetColorActivity.class, pick).setup().get();
        ColorPickView wheel = screen.findViewById(R.id.setting_led_set_color_pick);
        // A point 2 px inside the right rim at mid-height is the wheel's zero angle.
        float right = wheel.getWidth() - 2, middle = wheel.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, right, middle, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, right, middle, 0));
        // While the finger drags on the wheel, the screen stops scrolling; lifting the finger
        // restores it.
        assertFalse(screen.isScrollAble());
        // Three o'clock at the rim is pure red; six o'clock would be yellow-green.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, right, middle, 0));
        assertTrue(screen.isScrollAble());
        // The colour is stored under the package name in app_setting; the default of 0 would fail
        // the red check.
        int colour = phone.app.getSharedPreferences("app_setting", 0).getInt("com.example.chat", 0);
        assertTrue(Color.red(colour) == 255 && Color.green(colour) < 20 && Color.blue(colour) < 20);
        assertTrue(shadowOf(phone.app).getBroadcastIntents().stream()
                .anyMatch(i -> SmartChargerApp.BroadcastMessage.ACTION_NOTIFICATION_POST.equals(i.getAction())));
    }

    @Test
    public void swipeFromTheLeftEdgeClosesASettingsScreen() {
        NightlightSetActivity middle = Robolectric.buildActivity(NightlightSetActivity.class).setup().get();
        // A swipe that starts at x = 200 is not from the edge, so it leaves the screen open.
        swipe(middle, 200, 460);
        assertFalse(middle.isFinishing());
        NightlightSetActivity edge = Robolectric.buildActivity(NightlightSetActivity.class).setup().get();
        edge.setScrollAble(false);
        // A swipe from x = 5 closes the screen only while it is scrollable.
        swipe(edge, 5, 300);
        assertFalse(edge.isFinishing());
        edge.setScrollAble(true);
        swipe(edge, 5, 300);
        assertTrue(edge.isFinishing());
    }
}
