/*
 * Turns each incoming push message into a high-priority notification that opens MainActivity with
 * the message data as intent extras. Messages whose data target is "partner-orders" also get a
 * deep link to the orders page. On devices where the printer service package is installed, those
 * messages additionally wake the screen for ten seconds, attach a full-screen intent and launch
 * the activity directly. Every message and new token is also forwarded to the Capacitor push
 * plugin, so the web layer still receives it.
 */
package ch.callavia.partner;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PartnerMessagingService extends FirebaseMessagingService {
  private static final long ORDER_WAKE_HANDOFF_MS = 10_000L;

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);
    ensureNotificationChannel();

    Map<String, String> data = remoteMessage.getData();
    RemoteMessage.Notification notification = remoteMessage.getNotification();
    // Title and body come from the notification payload first, then from the data fields, then
    // from fixed defaults, so neither is ever empty.
    String title = notification != null ? notification.getTitle() : null;
    String body = notification != null ? notification.getBody() : null;
    if (title == null || title.trim().isEmpty()) title = data.get("title");
    if (body == null || body.trim().isEmpty()) body = data.get("body");
    if (title == null || title.trim().isEmpty()) title = "Acme Kitchen Partner";
    if (body == null || body.trim().isEmpty()) body = "Nuovo ordine cliente ricevuto.";

    Intent intent = new Intent(this, MainActivity.class);
    // CLEAR_TOP with SINGLE_TOP sends the intent to a running MainActivity through onNewIntent
    // instead of stacking a second copy.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("google.message_id", remoteMessage.getMessageId());
    for (Map.Entry<String, String> entry : data.entrySet()) {
      // Every data field becomes an extra, which is how "target" reaches prepareOrderWake in
      // MainActivity.
      intent.putExtra(entry.getKey(), entry.getValue());
    }
    boolean urgentOrder = "partner-orders".equals(data.get("target"));
    boolean wakeNb80 = urgentOrder && isNb80Device();
    if (urgentOrder) {
      String restaurantId = data.get("restaurantId");
      String target = "nfhpartner://orders.html?fromPush=1";
      if (restaurantId != null && !restaurantId.trim().isEmpty()) {
        // The restaurant id is trimmed and URI-encoded, so spaces or "&" in it cannot break the
        // query string.
        target += "&restaurantId=" + Uri.encode(restaurantId.trim());
      }
      intent.setData(Uri.parse(target));
    }

    // Android 12 and later require a PendingIntent to state whether it is mutable; this one is
    // immutable.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    // Using the notification id as request code gives each order its own PendingIntent, and
    // FLAG_UPDATE_CURRENT refreshes the extras when the same order arrives again.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId(remoteMessage), intent, flags);

    NotificationCompat.Builder builder =
      new NotificationCompat.Builder(this, NfhPartnerApplication.PARTNER_ORDERS_CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_ALARM)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setTimeoutAfter(30_000)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent);

    if (wakeNb80) {
      wakeNb80Screen();
      // The full-screen intent is attached only on devices with the printer service, so other
      // phones show an ordinary heads-up notification.
      builder.setFullScreenIntent(pendingIntent, true);
    }

    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (manager != null) manager.notify(notificationId(remoteMessage), builder.build());
    // Launched after the notification is posted so the notification is already there if the direct
    // launch is refused.
    if (wakeNb80) openNb80OrderScreen(intent);

    PushNotificationsPlugin.sendRemoteMessage(remoteMessage);
  }

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    PushNotificationsPlugin.onNewToken(token);
  }

  private void ensureNotificationChannel() {
    if (getApplication() instanceof NfhPartnerApplication) {
      ((NfhPartnerApplication) getApplication()).ensurePartnerOrdersChannel();
    }
  }

  private int notificationId(RemoteMessage remoteMessage) {
    String orderId = remoteMessage.getData().get("orderId");
    // The same orderId always gives the same id, so a repeat message replaces that order's
    // notification. Without an orderId, the message id is used, and without that, the current time
    // truncated to an int.
    String seed = orderId != null ? orderId : remoteMessage.getMessageId();
    return seed != null ? seed.hashCode() : (int) System.currentTimeMillis();
  }

  private boolean isNb80Device() {
    try {
      // Having the printer service package installed is what marks a device as NB80 here.
      getPackageManager().getPackageInfo("com.incar.printerservice", 0);
      return true;
    } catch (PackageManager.NameNotFoundException error) {
      return false;
    }
  }

  @SuppressWarnings("deprecation")
  private void wakeNb80Screen() {
    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    if (powerManager == null) return;
    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
      PowerManager.FULL_WAKE_LOCK |
      PowerManager.ACQUIRE_CAUSES_WAKEUP |
      PowerManager.ON_AFTER_RELEASE,
      "NfhPartner:NewOrder"
    );
    // The timed acquire releases itself after the same ten seconds that MainActivity keeps its
    // wake flags, so no release call is needed.
    wakeLock.acquire(ORDER_WAKE_HANDOFF_MS);
  }

  private void openNb80OrderScreen(Intent sourceIntent) {
    Intent launchIntent = new Intent(sourceIntent);
    // NEW_TASK is needed because the activity is started from a service rather than from an
    // activity.
    launchIntent.addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK |
      Intent.FLAG_ACTIVITY_SINGLE_TOP |
      Intent.FLAG_ACTIVITY_CLEAR_TOP
    );
    try {
      startActivity(launchIntent);
    } catch (RuntimeException ignored) {
      // The notification remains available if the foreground launch is blocked.
    }
  }
}
