/*
 * Checks that the app's log screen lists app events and crash reports. lines() opens
 * LogListActivity for one log type, 0 for the app log and 1 for the crash log, waits until its
 * list has rows and joins them one per line. The test starts MainActivity so the app log gains an
 * entry, then raises a crash through the default handler and reads the crash log.
 */
package com.mivarex.smartcharger;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Rule
    public final Phone phone = new Phone();

    private String lines(int type) {
        // Each call builds a fresh activity, so every read starts from a new screen rather than an
        // earlier one.
        LogListActivity log = Robolectric.buildActivity(LogListActivity.class, new Intent().putExtra("type", type)).setup().get();
        ListView list = log.findViewById(R.id.info_list_listview);
        phone.waitFor("the log", () -> list.getAdapter().getCount() > 0);
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            lines.append(list.getAdapter().getItem(i)).append('\n');
        }
        return lines.toString();
    }

    @Test
    public void appLogAndCrashLogAreShown() {
        phone.notificationAccess();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Phone sets the battery to 50% discharging before each test, which is the state expected
        // in the app log here.
        assertTrue(lines(0).contains("Battery state: Discharging"));

        // An exception that nothing catches on the main thread reaches the crash handler.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), new IllegalStateException("boom"));
        String crash = lines(1);
        assertTrue(crash.contains("java.lang.IllegalStateException: boom"));
        assertTrue(crash.contains("at com.mivarex.smartcharger.LogTest"));
    }
}
