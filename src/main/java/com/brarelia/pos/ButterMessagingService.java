/*
 * Receives FCM messages and token updates. When the activity is not resumed, each message's data
 * map, message id, title and body are merged into one JSON object and appended to
 * BackgroundPushStore, and a new_order message also raises a system notification. Every message,
 * foreground or not, is then passed to the Capacitor push plugin. Each stage has its own try
 * block, so a failure in one stage still lets the later stages run.
 */
package com.brarelia.pos;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

/**
 * Extends {@link FirebaseMessagingService}. While the app is in background, persists payloads
 * and posts a new-order notification when {@code action=new_order}; every message is then
 * forwarded to the Capacitor push plugin.
 */
public class ButterMessagingService extends FirebaseMessagingService {

    /**
     * On Android 8 and later, the name and importance below apply only when the channel is first
     * created.
     */
    private static final String ORDER_CHANNEL_ID = "pos_orders";
    private static final String ORDER_CHANNEL_NAME = "Orders";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // The flag is also false before any activity has resumed, for example when the process was
        // started only to deliver this message.
        if (!AppForegroundState.isForeground()) {
            try {
                JSONObject payload = new JSONObject();
                Map<String, String> data = remoteMessage.getData();
                if (data != null) {
                    for (Map.Entry<String, String> e : data.entrySet()) {
                        payload.put(e.getKey(), e.getValue());
                    }
                }
                if (remoteMessage.getMessageId() != null) {
                    // Keys starting with an underscore hold message metadata; a data key of the
                    // same name added earlier is overwritten.
                    payload.put("_message_id", remoteMessage.getMessageId());
                }
                RemoteMessage.Notification note = remoteMessage.getNotification();
                if (note != null) {
                    if (note.getTitle() != null) {
                        payload.put("_title", note.getTitle());
                    }
                    if (note.getBody() != null) {
                        payload.put("_body", note.getBody());
                    }
                }
                Context appContext = getApplicationContext();
                // A message with no data, id or notification adds nothing to the store.
                if (appContext != null && payload.length() > 0) {
                    BackgroundPushStore.append(appContext, payload);
                }
            } catch (Exception ignored) {}
            try {
                maybeShowNewOrderNotification(remoteMessage);
            } catch (Exception ignored) {}
        }
        // Runs for every message whatever the foreground state; any exception it throws is
        // ignored.
        try {
            PushNotificationsPlugin.sendRemoteMessage(remoteMessage);
        } catch (Exception ignored) {}
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        try {
            // The refreshed token is passed to the Capacitor push plugin, and any exception is
            // ignored.
            PushNotificationsPlugin.onNewToken(token);
        } catch (Exception ignored) {}
    }

    private void maybeShowNewOrderNotification(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if (data == null) {
            return;
        }
        String action = data.get("action");
        // Only messages whose data has action exactly "new_order" raise a notification.
        if (action == null || !action.equals("new_order")) {
            return;
        }
        String saleNumber = data.get("sale_number");
        String serviceType = data.get("service_type");
        // Example: service_type "delivery" and sale_number "42" give the title "New delivery
        // order" and the body "Order #42"; with both missing, they give "New order received" and
        // "Tap to open".
        String title = (serviceType != null && !serviceType.isEmpty())
                ? "New " + serviceType + " order"
                : "New order received";
        String body;
        if (saleNumber != null && !saleNumber.isEmpty()) {
            body = "Order #" + saleNumber;
        } else {
            body = "Tap to open";
        }

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created once, and later messages find it already there.
            if (nm.getNotificationChannel(ORDER_CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(
                        ORDER_CHANNEL_ID,
                        ORDER_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("New order notifications");
                ch.enableVibration(true);
                nm.createNotificationChannel(ch);
            }
        }

        Intent open = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already at the top of its task instead
        // of starting a second copy.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with UPDATE_CURRENT means all order notifications share one
        // PendingIntent; FLAG_IMMUTABLE is required from Android 12.
        PendingIntent pi = PendingIntent.getActivity(
                this,
                0,
                open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, ORDER_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setDefaults(NotificationCompat.DEFAULT_ALL);

        String orderId = data.get("order_id");
        // The id is 1000 plus the numeric order_id, e.g. "57" gives 1057, so a repeat for the same
        // order replaces its notification; missing or non-numeric ids all use 1000 and replace one
        // another.
        int id = 1000;
        if (orderId != null) {
            try {
                id += Integer.parseInt(orderId);
            } catch (Exception ignored) {}
        }
        nm.notify(id, b.build());
    }
}
