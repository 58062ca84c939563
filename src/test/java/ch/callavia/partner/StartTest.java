package ch.callavia.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void launcherStartsTheAppWithItsChannelBridgeAndPlugins() throws Exception {
    Host host = new Host(null);

    assertTrue(host.activity.getApplication() instanceof NfhPartnerApplication);
    NotificationChannel channel = host.activity.getSystemService(NotificationManager.class)
      .getNotificationChannel(NfhPartnerApplication.PARTNER_ORDERS_CHANNEL_ID);
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    assertEquals("Ordini Partner", channel.getName());
    assertTrue(channel.shouldVibrate());
    assertNotNull(host.activity.getBridge().getPlugin("NfhPrinter"));
    assertNotNull(host.activity.getBridge().getPlugin("PushNotifications"));
    assertEquals("http://localhost", shadowOf(host.webView).getLastLoadedUrl());
    // open throws when the asset is absent, which fails the test; closing only releases the
    // stream.
    host.activity.getAssets().open("public/index.html").close();
    assertEquals("ic_launcher", host.activity.getResources().getResourceEntryName(R.mipmap.ic_launcher));
    // The call goes through the JavaScript interface and the main looper, so a true answer shows
    // the bridge round trip works after start-up.
    assertTrue(host.call("NfhPrinter", "copyText", "{\"text\":\"ciao\"}").contains("\"copied\":true"));
  }
}
