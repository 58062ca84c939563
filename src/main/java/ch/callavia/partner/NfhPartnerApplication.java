/*
 * Creates the high-importance, vibrating notification channel for partner orders when the process
 * starts, on API 26 and later. The messaging service calls the same public method again before it
 * posts each notification, so the channel id it uses is registered by then.
 */
package ch.callavia.partner;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

public class NfhPartnerApplication extends Application {
  public static final String PARTNER_ORDERS_CHANNEL_ID = "partner_orders";

  @Override
  public void onCreate() {
    super.onCreate();
    ensurePartnerOrdersChannel();
  }

  public void ensurePartnerOrdersChannel() {
    // Channels exist only from API 26; below that, notifications carry their own priority and
    // nothing has to be created.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel channel = new NotificationChannel(
      PARTNER_ORDERS_CHANNEL_ID,
      "Ordini Partner",
      NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription("Nuovi ordini e aggiornamenti del ristorante");
    channel.enableVibration(true);
    NotificationManager manager = getSystemService(NotificationManager.class);
    // Creating a channel with an id that already exists does not add a duplicate, so this can run
    // at startup and again on every message.
    if (manager != null) manager.createNotificationChannel(channel);
  }
}
