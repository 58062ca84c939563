package ch.callavia.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PartnerMessagingServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void forgetEarlierBridges() {
    PushNotificationsPlugin.staticBridge = null;
    PushNotificationsPlugin.lastMessage = null;
  }

  /** A message as Firebase hands it over: data keys, and the notification's under gcm.n. */
  static RemoteMessage message(String title, String body, String... data) {
    Bundle bundle = new Bundle();
    bundle.putString("google.message_id", "m-1");
    if (title != null || body != null) {
      bundle.putString("gcm.n.e", "1");
      bundle.putString("gcm.n.title", title);
      bundle.putString("gcm.n.body", body);
    }
    for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
    return new RemoteMessage(bundle);
  }

  private Notification receive(RemoteMessage message) {
    Robolectric.setupService(PartnerMessagingService.class).onMessageReceived(message);
    String orderId = message.getData().get("orderId");
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification((orderId != null ? orderId : "m-1").hashCode());
  }

  @Test
  public void anOrderPushWakesTheNb80AndReachesThePage() {
    Host.nb80(null);
    Host host = new Host(null);
    String listener = host.post("PushNotifications", "addListener", "{\"eventName\":\"pushNotificationReceived\"}");

    Notification notification = receive(message("Nuovo ordine", "Tavolo 4",
      "target", "partner-orders", "orderId", "42", "restaurantId", "r 7"));

    assertEquals(NfhPartnerApplication.PARTNER_ORDERS_CHANNEL_ID, notification.getChannelId());
    assertEquals("Nuovo ordine", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Tavolo 4", notification.extras.getString(Notification.EXTRA_TEXT));
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("42", tap.getStringExtra("orderId"));
    assertEquals("nfhpartner://orders.html?fromPush=1&restaurantId=r%207", tap.getDataString());
    assertNotNull(notification.fullScreenIntent);
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals("partner-orders", opened.getStringExtra("target"));
    String event = host.await(listener);
    assertTrue(event.contains("\"title\":\"Nuovo ordine\"") && event.contains("\"orderId\":\"42\""));
  }

  @Test
  public void aNewTokenReachesThePageAsRegistration() {
    Host host = new Host(null);
    String listener = host.post("PushNotifications", "addListener", "{\"eventName\":\"registration\"}");
    Robolectric.setupService(PartnerMessagingService.class).onNewToken("token-1");
    assertTrue(host.await(listener).contains("\"value\":\"token-1\""));
  }

  @Test
  public void titleAndBodyFallBackFromNotificationToDataToDefaults() {
    Notification fromData = receive(message(null, null, "orderId", "1", "title", "Dati", "body", "Corpo"));
    assertEquals("Dati", fromData.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Corpo", fromData.extras.getString(Notification.EXTRA_TEXT));

    Notification byDefault = receive(message(" ", null));
    assertEquals("Acme Kitchen Partner", byDefault.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Nuovo ordine cliente ricevuto.", byDefault.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void anOrderOnAnotherDeviceIsOnlyANotification() {
    Notification notification = receive(message("Ordine", "Tavolo 1", "target", "partner-orders", "orderId", "9"));
    assertNotNull(notification.contentIntent);
    assertNull(notification.fullScreenIntent);
    assertNull(ShadowPowerManager.getLatestWakeLock());
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
