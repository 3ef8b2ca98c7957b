/*
 * Checks the notification counter, list and clearing. Three notifications are posted after the
 * home screen starts; the music one is marked ongoing, so the counter and the list hold only the
 * two from the chat app. The list puts the newest first, a tapped row opens its messages, back
 * returns to the list, and the delete action empties the listener's active set.
 */
package com.mivarex.smartcharger;

import static com.mivarex.smartcharger.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void clearableNotificationsAreListedShownAndCleared() {
        phone.install("com.example.chat", "Chat", 10057);
        phone.install("com.example.music", "Music", 10058);
        phone.notificationAccess();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        phone.post("com.example.chat", 1, "Hi there", 1000);
        // The flag is set on the object the listener already holds, so later reads treat it as
        // ongoing.
        phone.post("com.example.music", 2, "Playing", 2000).getNotification().flags |= Notification.FLAG_ONGOING_EVENT;
        phone.post("com.example.chat", 3, "Lunch?", 3000);
        phone.idle();
        assertEquals("2", text(home, R.id.main_notification_count));

        home.onNotificationClick(null);
        NotificationListActivity list = Robolectric.buildActivity(NotificationListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView notifications = list.findViewById(R.id.notification_list_listview);
        assertEquals(2, notifications.getAdapter().getCount());
        // Row 0 is the post at time 3000, the newest of the two chat posts.
        View newest = notifications.getAdapter().getView(0, null, notifications);
        assertEquals("Chat", text(newest, R.id.notification_list_item_name));
        assertEquals("Lunch?", text(newest, R.id.notification_list_item_ticker));

        newest.performClick();
        ListView message = list.findViewById(R.id.notification_list_msg_listview);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Chat", list.getTitle().toString());
        assertEquals("Lunch?", text(message.getAdapter().getView(0, null, message), R.id.notification_list_msg_item_name));
        // Back closes the message view rather than the activity, as the next check shows.
        list.onBackPressed();
        assertEquals(View.VISIBLE, notifications.getVisibility());

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_notification_delete));
        phone.idle();
        // The listener's active notifications are the ones post() registered, so an empty array
        // means all were cleared, the ongoing one included.
        assertEquals(0, phone.service(NLService.class).getActiveNotifications().length);
    }
}
