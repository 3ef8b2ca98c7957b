/*
 * Exercises the app lists through Robolectric with packages installed on a simulated phone. The
 * installed-apps list has to show names and sizes, and uninstalling from a row has to drop that
 * app once the uninstaller reports back. The uptime list has to ask for usage access when there is
 * no usage data, and otherwise list each app's foreground time. The helpers loaded and row are
 * shared with other tests.
 */
package com.mivarex.smartcharger;

import static com.mivarex.smartcharger.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class ApplicationListTest {
    @Rule
    public final Phone phone = new Phone();

    /**
     * Waits until the list is visible and has at least one row, since the data is loaded
     * asynchronously; it also works for other list screens that use the same layout.
     */
    static ListView loaded(Phone phone, android.app.Activity screen) {
        ListView list = screen.findViewById(R.id.info_list_listview);
        phone.waitFor("the list", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0);
        return list;
    }

    static String row(ListView list, int position, int id) {
        // Builds a fresh row view for the position, passing no view to reuse, and reads the text
        // of the given child.
        return text(list.getAdapter().getView(position, null, list), id);
    }

    @Test
    public void installedAppsAreListedWithTheirSizes() {
        phone.install("com.example.music", "Music", 10058);
        phone.install("com.example.chat", "Chat", 10057);
        ApplicationListActivity screen = Robolectric.buildActivity(ApplicationListActivity.class).setup().get();
        ListView list = loaded(phone, screen);
        // The names arrive before the sizes, so the test waits until the first row's size is
        // filled in.
        phone.waitFor("the sizes", () -> !row(list, 0, R.id.info_app_list_item_ticker).isEmpty());
        // Chat is asserted first even though it was installed second, so the order does not follow
        // install order.
        assertEquals("Chat", row(list, 0, R.id.info_app_list_item_name));
        assertEquals("Music", row(list, 1, R.id.info_app_list_item_name));
        // The expected size is 1,048,576 + 65,536 = 1,114,112 bytes, formatted with the same
        // Formatter call the test expects the screen to use.
        assertEquals(Formatter.formatFileSize(phone.app, (1 << 20) + (64 << 10)), row(list, 0, R.id.info_app_list_item_ticker));

        // Music uninstalled from its row leaves the list; the uninstaller answers RESULT_OK only
        // to a caller that asks for a result.
        int apps = list.getAdapter().getCount();
        // Taps the button on Music's row, which has to start the system uninstaller.
        list.getAdapter().getView(1, null, list).findViewById(R.id.info_app_list_item_but).performClick();
        Intent delete = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        // The package is removed before the result is delivered, so the reload that follows no
        // longer finds it.
        shadowOf(phone.app.getPackageManager()).removePackage("com.example.music");
        shadowOf(screen).receiveResult(delete, delete.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        phone.waitFor("the list without Music", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == apps - 1);
        // Checks every remaining row, so Music cannot survive at a shifted position.
        for (int i = 0; i < apps - 1; i++) {
            assertNotEquals("Music", row(list, i, R.id.info_app_list_item_name));
        }
    }

    @Test
    public void uptimeListsForegroundTimeOrAsksForUsageAccess() {
        ApplicationListUptimeActivity none = Robolectric.buildActivity(ApplicationListUptimeActivity.class).setup().get();
        // With no usage data the first screen has to raise the usage access dialog.
        assertEquals("Usage Access Alarm", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        phone.install("com.example.chat", "Chat", 10057);
        phone.install("com.example.music", "Music", 10058);
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) phone.app.getSystemService(Context.USAGE_STATS_SERVICE));
        // 90,061,000 ms is 86,400,000 + 3,600,000 + 60,000 + 1,000, that is 1 day, 1 hour, 1
        // minute and 1 second, which gives the long ticker asserted below.
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.chat").setFirstTimeStamp(now - 86_400_000).setLastTimeStamp(now - 1000)
                .setTotalTimeInForeground(90_061_000).build());
        // 120,000 ms is exactly two minutes.
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.music").setFirstTimeStamp(now - 86_400_000).setLastTimeStamp(now - 1000)
                .setTotalTimeInForeground(120_000).build());
        // A second screen is built after the stats exist; Music, with the shorter time, is
        // expected in the first row.
        ListView list = loaded(phone, Robolectric.buildActivity(ApplicationListUptimeActivity.class).setup().get());
        assertEquals("Music", row(list, 0, R.id.info_app_list_item_name));
        assertEquals("2 mins", row(list, 0, R.id.info_app_list_item_ticker));
        assertEquals("1 day 1 hour 1 min 1 sec", row(list, 1, R.id.info_app_list_item_ticker));
    }
}
