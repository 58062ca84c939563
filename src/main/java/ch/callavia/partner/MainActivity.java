/*
 * Hosts the Capacitor web bridge with the printer plugin registered. When it is launched or
 * re-launched with the extra "target" set to "partner-orders", it lets its window show over the
 * lock screen and turn the screen on for a while. A task posted ten seconds later removes those
 * wake settings. A newer order intent cancels the pending task and restarts the countdown, so the
 * window stays wakeable for ten seconds after the latest order.
 */
package ch.callavia.partner;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  private static final long ORDER_WAKE_HANDOFF_MS = 10_000L;
  /**
   * Held in a field so the very same Runnable can be removed from the view queue before it is
   * posted again; a fresh lambda each time could not be cancelled.
   */
  private final Runnable clearOrderWakeTask = this::clearOrderWake;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registration happens before super.onCreate, which starts the bridge that loads the
    // registered plugins.
    registerPlugin(NfhPrinterPlugin.class);
    super.onCreate(savedInstanceState);
    prepareOrderWake(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so later getIntent calls see the newest order rather than the one
    // the activity was first started with.
    setIntent(intent);
    prepareOrderWake(intent);
  }

  private void prepareOrderWake(Intent intent) {
    if (intent == null || !"partner-orders".equals(intent.getStringExtra("target"))) return;
    getWindow().addFlags(
      WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
      WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
    );
    // On API 27 and later the activity methods are called as well as setting the window flags;
    // older versions rely on the flags alone.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    }
    dismissUnsecuredKeyguard();
    // Removing first means repeated orders never stack several clear tasks; only the last one
    // posted runs.
    getWindow().getDecorView().removeCallbacks(clearOrderWakeTask);
    getWindow().getDecorView().postDelayed(clearOrderWakeTask, ORDER_WAKE_HANDOFF_MS);
  }

  private void clearOrderWake() {
    getWindow().clearFlags(
      WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
      WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
    );
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(false);
      setTurnScreenOn(false);
    }
  }

  private void dismissUnsecuredKeyguard() {
    KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    // Returns without doing anything when a PIN, pattern or password protects the device. Only a
    // non-secure keyguard is asked to go away, and only on API 26 and later.
    if (keyguardManager == null || keyguardManager.isKeyguardSecure()) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      keyguardManager.requestDismissKeyguard(this, null);
    }
  }
}
