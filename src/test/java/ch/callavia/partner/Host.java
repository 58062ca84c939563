package ch.callavia.partner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays Android and the page's JavaScript around MainActivity, the way the app is joined. */
final class Host {
  static final String NB80_PACKAGE = "com.incar.printerservice";

  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView webView;
  private int calls;
  private String lastScript;

  /** Makes this device an NB80: its printer service package installed and, if given, bindable. */
  static void nb80(IBinder printerService) {
    Application app = RuntimeEnvironment.getApplication();
    PackageInfo info = new PackageInfo();
    info.packageName = NB80_PACKAGE;
    shadowOf(app.getPackageManager()).installPackage(info);
    if (printerService == null) return;
    Intent intent = new Intent("com.incar.printerservice.IPrinterService")
      .setComponent(new ComponentName(NB80_PACKAGE, "net.nyx.printerservice.print.PrinterService"));
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), printerService);
  }

  /** A push message as Firebase hands it over: its data, and any notification title and body under gcm.n. */
  static RemoteMessage pushMessage(String messageId, String title, String body, Map<String, String> data) {
    Bundle bundle = new Bundle();
    bundle.putString("google.message_id", messageId);
    if (title != null || body != null) {
      bundle.putString("gcm.n.e", "1");
      bundle.putString("gcm.n.title", title);
      bundle.putString("gcm.n.body", body);
    }
    data.forEach(bundle::putString);
    return new RemoteMessage(bundle);
  }

  /** Launches MainActivity with the given intent, or as the launcher does when it is null. */
  Host(Intent intent) {
    Application app = RuntimeEnvironment.getApplication();
    if (intent == null) intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
  }

  /** Sends the bridge a message as the page's JS does and returns its callback id. */
  String post(String pluginId, String method, String options) {
    String callbackId = "c" + (++calls);
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    handler.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId
      + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    return callbackId;
  }

  /** Calls a plug-in method and returns the script the WebView was given with its answer. */
  String call(String pluginId, String method, String options) {
    return await(post(pluginId, method, options));
  }

  /** Waits, running the main looper, until the WebView is handed a new script for the callback id. */
  String await(String callbackId) {
    String marker = "\"callbackId\":\"" + callbackId + "\"";
    long deadline = System.currentTimeMillis() + 30_000;
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      if (script != null && script != lastScript && script.contains(marker)) {
        return lastScript = script;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException error) {
        throw new AssertionError(error);
      }
    }
    throw new AssertionError("No answer for " + callbackId);
  }
}
