/*
 * Calls PartnerMessagingService's message and token callbacks directly and checks what reaches
 * Android and the page. For a message it checks the notification's channel, title, text and tap
 * intent. When the NB80 package is installed, it also checks for a full-screen intent, a held wake
 * lock, a started MainActivity and delivery to the page's listener. Without that package, only the
 * notification is expected. Static state in PushNotificationsPlugin is cleared before each test so
 * a bridge from an earlier Host is not reused.
 */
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

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;

import java.util.Map;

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
    // Clearing these leaves the plug-in with no bridge or pending message until the new Host's
    // bridge sets them.
    PushNotificationsPlugin.staticBridge = null;
    PushNotificationsPlugin.lastMessage = null;
  }

  private Notification receive(String title, String body, Map<String, String> data) {
    Robolectric.setupService(PartnerMessagingService.class).onMessageReceived(Host.pushMessage("m-1", title, body, data));
    String orderId = data.get("orderId");
    // The notification is looked up by the hash of orderId, or of "m-1" when there is none. For
    // example, orderId "42" gives id 1662.
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification((orderId != null ? orderId : "m-1").hashCode());
  }

  @Test
  public void anOrderPushWakesTheNb80AndReachesThePage() {
    // Passing null installs the NB80 package without a bindable service. That is enough for this
    // test to expect the full-screen path, which the last test expects to be absent.
    Host.nb80(null);
    Host host = new Host(null);
    // post is used instead of call because addListener answers only when an event arrives; that
    // answer is awaited further down.
    String listener = host.post("PushNotifications", "addListener", "{\"eventName\":\"pushNotificationReceived\"}");

    Notification notification = receive("Nuovo ordine", "Tavolo 4",
      Map.of("target", "partner-orders", "orderId", "42", "restaurantId", "r 7"));

    assertEquals(NfhPartnerApplication.PARTNER_ORDERS_CHANNEL_ID, notification.getChannelId());
    assertEquals("Nuovo ordine", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Tavolo 4", notification.extras.getString(Notification.EXTRA_TEXT));
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("42", tap.getStringExtra("orderId"));
    // The space in restaurantId "r 7" is expected percent-encoded, as r%207, in the tap intent's
    // data.
    assertEquals("nfhpartner://orders.html?fromPush=1&restaurantId=r%207", tap.getDataString());
    assertNotNull(notification.fullScreenIntent);
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals("partner-orders", opened.getStringExtra("target"));
    // Runs the main looper until the WebView gets a new script carrying the listener's callback
    // id.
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
    // With no notification title or body, the data's title and body fields are expected to be
    // used.
    Notification fromData = receive(null, null, Map.of("orderId", "1", "title", "Dati", "body", "Corpo"));
    assertEquals("Dati", fromData.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Corpo", fromData.extras.getString(Notification.EXTRA_TEXT));

    // A blank title counts as missing. With empty data too, both fall back to the fixed default
    // texts.
    Notification byDefault = receive(" ", null, Map.of());
    assertEquals("Acme Kitchen Partner", byDefault.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Nuovo ordine cliente ricevuto.", byDefault.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void anOrderOnAnotherDeviceIsOnlyANotification() {
    // Without the NB80 package installed, the same target and orderId produce a tappable
    // notification only: no full screen, no wake lock, no started activity.
    Notification notification = receive("Ordine", "Tavolo 1", Map.of("target", "partner-orders", "orderId", "9"));
    assertNotNull(notification.contentIntent);
    assertNull(notification.fullScreenIntent);
    assertNull(ShadowPowerManager.getLatestWakeLock());
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
