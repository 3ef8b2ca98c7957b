/*
 * Checks the health report screen's battery, memory and storage figures. It also reads the memory
 * and storage pie charts by drawing them into a bitmap with native graphics and sampling pixel
 * colours at given angles.
 */
package com.mivarex.smartcharger;

import static com.mivarex.smartcharger.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.BatteryManager;
import android.text.format.Formatter;
import android.view.View;

import com.mivarex.smartcharger.Widget.PieChart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HealthReportTest {
    @Rule
    public final Phone phone = new Phone();

    /** The pie as drawn: its colour at a point on its circle, clockwise from twelve o'clock. */
    static int colourAt(PieChart pie, double degrees) {
        // Measuring with UNSPECIFIED lets the pie pick its own width, and the layout then makes it
        // square at that width.
        pie.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int size = pie.getMeasuredWidth();
        pie.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        pie.draw(new Canvas(bitmap));
        // Subtracting 90 turns clockwise-from-twelve into the canvas angle, where 0 is three
        // o'clock and y grows downward. The sample sits 40% of the size from the centre. Example:
        // 90 degrees gives angle 0, so on a 700 pixel pie the pixel read is (630, 350).
        double angle = Math.toRadians(degrees - 90);
        return bitmap.getPixel((int) (size / 2 + size * 0.4 * Math.cos(angle)), (int) (size / 2 + size * 0.4 * Math.sin(angle)));
    }

    static boolean blue(int colour) {
        // White has full red, so it never passes. Only a strong blue with little red counts.
        return Color.blue(colour) > 200 && Color.red(colour) < 60;
    }

    @Test
    public void showsBatteryHealthMemoryAndStorage() {
        phone.battery(45, BatteryManager.BATTERY_STATUS_CHARGING);

        HealthReportActivity health = Robolectric.buildActivity(HealthReportActivity.class).setup().get();
        assertEquals("Good", text(health, R.id.setting_health_battery_health_value));
        assertEquals("45%", text(health, R.id.setting_health_wave_view_level));
        assertEquals(Formatter.formatFileSize(health, 4_000_000_000L), text(health, R.id.setting_health_memory_total_capacity));
        assertEquals(Formatter.formatFileSize(health, 1_500_000_000L), text(health, R.id.setting_health_memory_available_capacity));
        assertEquals(Formatter.formatFileSize(health, 16_000_000L * 4096), text(health, R.id.setting_health_storage_total_capacity));

        // Free memory is 37%: the blue slice runs clockwise from twelve o'clock to about 133 degrees.
        PieChart pie = health.findViewById(R.id.setting_health_memory_pie);
        // Nine o'clock lies outside the slice and must be opaque white, while three o'clock lies
        // inside it.
        assertEquals(0xFFFFFFFF, colourAt(pie, 270));
        assertTrue(blue(colourAt(pie, 90)));
        // Free storage is 25%: three o'clock is on the edge, so a bit before is blue and after white.
        PieChart storage = health.findViewById(R.id.setting_health_storage_pie);
        // 100 and 80 degrees sit ten degrees either side of the slice's end at 90, so neither
        // sample lands on the boundary itself.
        assertEquals(0xFFFFFFFF, colourAt(storage, 100));
        assertTrue(blue(colourAt(storage, 80)));
        // A pie made in code and drawn before its percent is set: the default size, no slices yet.
        PieChart empty = new PieChart(health);
        // A result of 0 is a fully transparent pixel, meaning nothing was drawn there.
        assertEquals(0, colourAt(empty, 90));
        assertEquals(700, empty.getMeasuredWidth());
    }
}
