/*
 * Exercises the messaging service by building RemoteMessage objects from Bundles the way the SDK
 * hands them over and by calling onMessageReceived and onNewToken directly. Each test then reads
 * up to three outcomes: what BackgroundPushStore kept, the notifications held by the shadow
 * NotificationManager, and the PushNotifications events on the page. Page.start runs in setup so
 * the bridge exists before any message is forwarded. Pausing the activity sends messages down the
 * store-and-notify path, while a resumed activity only forwards them to the page.
 */
package com.brarelia.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Firebase Cloud Messaging is played by calling the service's callbacks, as its SDK does. */
@RunWith(RobolectricTestRunner.class)
public class ButterMessagingServiceTest {

    private Page page;
    private ButterMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void start() throws Exception {
        page = Page.start();
        // create() runs the service's onCreate, as the system would before delivering anything.
        service = Robolectric.buildService(ButterMessagingService.class).create().get();
        notifications = shadowOf((NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** A message as FCM hands it to the service: data pairs, plus a notification when a title is given. */
    private void deliver(String messageId, String title, String... data) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("google.message_id", messageId);
        bundle.putString("from", "1234567890");
        if (title != null) {
            // This flag marks the bundle as carrying a notification, so its title and body reach
            // the service; the test later finds them as _title and _body.
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.notification.title", title);
            bundle.putString("gcm.notification.body", "Table 4");
        }
        // data alternates key and value, so "action","new_order" gives action=new_order. An odd
        // count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        service.onMessageReceived(new RemoteMessage(bundle));
        page.pump();
    }

    private List<JSONObject> stored() {
        // Reads what BackgroundPushStore kept from messages that arrived while the app was in the
        // background.
        return BackgroundPushStore.drain(RuntimeEnvironment.getApplication());
    }

    @Test
    public void backgroundOrderIsStoredNotifiedAndForwardedToThePage() throws Exception {
        String received = page.listen("PushNotifications", "pushNotificationReceived");
        // Pausing clears AppForegroundState, which selects the background path: store, notify and
        // forward.
        page.controller.pause();
        deliver("m-1", "Order", "action", "new_order", "order_id", "42", "sale_number", "S-17", "service_type", "delivery");

        JSONObject payload = stored().get(0);
        assertEquals("new_order", payload.getString("action"));
        assertEquals("42", payload.getString("order_id"));
        assertEquals("m-1", payload.getString("_message_id"));
        assertEquals("Order", payload.getString("_title"));
        assertEquals("Table 4", payload.getString("_body"));

        // For order_id 42 the test expects notification id 1042; the next test expects 1000 for
        // the non-numeric order id abc.
        Notification note = notifications.getNotification(1042);
        assertNotNull(note);
        assertEquals("pos_orders", note.getChannelId());
        // The title names the service_type and the text names the sale_number. Without them, the
        // next test shows the generic texts.
        assertEquals("New delivery order", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Order #S-17", note.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, note.getSmallIcon().getResId());
        // Tapping the notification must open MainActivity.
        Intent open = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        JSONObject event = page.events(received).get(0);
        assertEquals("m-1", event.getString("id"));
        assertEquals("S-17", event.getJSONObject("data").getString("sale_number"));
    }

    @Test
    public void orderWithoutDetailsAndOtherActions() throws Exception {
        page.controller.pause();
        deliver("m-2", null, "action", "new_order", "order_id", "abc");
        Notification note = notifications.getNotification(1000);
        assertEquals("New order received", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to open", note.extras.getString(Notification.EXTRA_TEXT));

        // An order_updated push is stored but not notified, giving one notification and two stored
        // pushes in total.
        deliver("m-3", null, "action", "order_updated", "order_id", "7");
        assertEquals(1, notifications.size());
        assertEquals(2, stored().size());
    }

    @Test
    public void foregroundMessagesOnlyReachThePage() throws Exception {
        String received = page.listen("PushNotifications", "pushNotificationReceived");
        // The activity was never paused, so the message is handled in the foreground: nothing is
        // stored or notified, and only the page event arrives.
        deliver("m-4", "Order", "action", "new_order", "order_id", "5");
        assertTrue(stored().isEmpty());
        assertEquals(0, notifications.size());
        assertEquals(1, page.events(received).size());
    }

    @Test
    public void newTokenReachesThePage() throws Exception {
        String registration = page.listen("PushNotifications", "registration");
        // The token is forwarded outside the page's call path, so pump to evaluate the
        // registration event.
        service.onNewToken("token-1");
        page.pump();
        assertEquals("token-1", page.events(registration).get(0).getString("value"));
    }
}
