package ch.callavia.partner;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Nb80PrinterService;
import standin.WifiPrinter;

/**
 * The start, not a test: Android (Robolectric) launches the app on an NB80 with a Wi-Fi printer on
 * 10.77.0.1, and plays the page and Firebase with the lines of the file named by -Dinput.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerStart {
  /**
   * Maps an event name to the callback id of its latest addListener line; a repeated addListener
   * for the same name replaces the earlier id.
   */
  private final Map<String, String> listeners = new HashMap<>();
  private Host host;

  @Test
  public void run() throws Exception {
    Nb80PrinterService nb80 = new Nb80PrinterService();
    Host.nb80(nb80);
    // Binding the listener fails unless this machine has the address. try-with-resources closes it
    // at the end of the run, also when a line throws.
    try (WifiPrinter wifi = new WifiPrinter(NetworkPrinterTest.PRINTER_ADDRESS)) {
      host = new Host(null);
      // Locking the keyguard lets printed window states show what an order push does on a locked
      // device.
      shadowOf(host.activity.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
      System.out.println("started " + host.activity.getComponentName().flattenToShortString());
      for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
        if (line.trim().isEmpty()) continue;
        System.out.println("> " + line);
        JSONObject input = new JSONObject(line);
        if (input.has("push")) {
          push(input);
        } else if (input.has("token")) {
          Robolectric.setupService(PartnerMessagingService.class).onNewToken(input.getString("token"));
          event("registration");
        } else {
          String method = input.getString("methodName");
          // When options is missing, optJSONObject gives null, and concatenating it with "" yields
          // the text null, which post inserts as the options value.
          String callbackId = host.post(input.getString("pluginId"), method, input.optJSONObject("options") + "");
          // addListener gets its answer only when an event fires, so waiting here would block;
          // every other method is awaited.
          if (method.equals("addListener")) {
            String eventName = input.getJSONObject("options").getString("eventName");
            listeners.put(eventName, callbackId);
            System.out.println("page listens to " + eventName);
          } else {
            System.out.println("page got " + host.await(callbackId));
          }
        }
        while (!nb80.jobs.isEmpty()) System.out.println("NB80 printed " + escape(nb80.jobs.remove(0)));
        // Each poll waits up to 200 ms, so every line ends with at least that much waiting once no
        // job is left.
        for (byte[] job; (job = wifi.nextJob(200)) != null; ) System.out.println("Wi-Fi printer printed " + escape(job));
      }
    }
  }

  private void push(JSONObject input) throws Exception {
    Map<String, String> data = new HashMap<>();
    JSONObject push = input.getJSONObject("push");
    for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
      String key = keys.next();
      data.put(key, push.getString(key));
    }
    // nanoTime gives each push its own message id, so pushes without an orderId do not reuse one.
    Robolectric.setupService(PartnerMessagingService.class).onMessageReceived(Host.pushMessage("push-" + System.nanoTime(),
      input.optString("title", null), input.optString("body", null), data));
    // Lists every active notification, including those left from earlier pushes.
    for (StatusBarNotification posted : host.activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
      Notification notification = posted.getNotification();
      System.out.println("shown: notification " + posted.getId() + " on " + notification.getChannelId() + ": "
        + notification.extras.getString(Notification.EXTRA_TITLE) + " / " + notification.extras.getString(Notification.EXTRA_TEXT)
        + (notification.fullScreenIntent != null ? " (full screen)" : "")
        + "\n  tap opens " + shadowOf(notification.contentIntent).getSavedIntent().toUri(0));
    }
    event("pushNotificationReceived");
    // Only a push that started MainActivity goes on to deliver that intent, print the window state
    // and wait for the action event.
    Intent opened = shadowOf(host.activity.getApplication()).getNextStartedActivity();
    if (opened == null) return;
    System.out.println("activity started " + opened.toUri(0));
    // Hands the started intent to the running activity as a new intent, the same path
    // OrderWakeTest uses to trigger the wake.
    host.controller.newIntent(opened);
    System.out.println("window flags 0x" + Integer.toHexString(host.activity.getWindow().getAttributes().flags)
      + ", show when locked " + shadowOf(host.activity).getShowWhenLocked() + ", turn screen on " + shadowOf(host.activity).getTurnScreenOn());
    event("pushNotificationActionPerformed");
  }

  private void event(String name) {
    // await throws after 30 seconds without a new matching script, so a listened-to event that
    // never comes ends the run.
    if (listeners.containsKey(name)) System.out.println("page got " + name + ": " + host.await(listeners.get(name)));
  }

  private static String escape(byte[] bytes) {
    StringBuilder text = new StringBuilder();
    for (byte b : bytes) {
      int c = b & 0xFF;
      // A newline prints as the two characters \n followed by a real line break and indent.
      // Printable ASCII other than backslash passes through unchanged. Everything else, including
      // the backslash, becomes \xNN, so bytes 1B 40 print as \x1B@.
      text.append(c == '\n' ? "\\n\n    " : c >= 0x20 && c < 0x7F && c != '\\' ? String.valueOf((char) c) : String.format("\\x%02X", c));
    }
    return text.toString();
  }
}
