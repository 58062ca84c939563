/*
 * Checks that MainActivity wakes its window for an intent whose target is partner-orders, both at
 * launch and when the intent reaches the running activity later, and that the wake state is
 * cleared after ten seconds of main-looper time. The keyguard is locked before each test.
 * assertWake checks the legacy window flags and the activity's show-when-locked and turn-screen-on
 * state together, so both ways of waking must agree.
 */
package ch.callavia.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class OrderWakeTest {
  /**
   * assertWake masks the window flags with these three, so other flags the window carries do not
   * change the comparison.
   */
  private static final int WAKE_FLAGS = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

  @Before
  public void lockScreen() {
    // Locking the keyguard before the activity is built means every test starts as on a locked
    // device.
    KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
    shadowOf(keyguard).setKeyguardLocked(true);
  }

  private static Intent orderIntent() {
    return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("target", "partner-orders");
  }

  private static void assertWake(Host host, boolean awake) {
    ShadowActivity activity = shadowOf(host.activity);
    // Awake expects all three bits set, so the masked value must equal WAKE_FLAGS. Asleep expects
    // 0, which fails if even one bit stays set.
    assertEquals(awake ? WAKE_FLAGS : 0, host.activity.getWindow().getAttributes().flags & WAKE_FLAGS);
    assertEquals(awake, activity.getShowWhenLocked());
    assertEquals(awake, activity.getTurnScreenOn());
  }

  @Test
  public void anOrderIntentWakesTheScreenForTenSeconds() {
    Host host = new Host(orderIntent());
    assertWake(host, true);
    // Moves the main looper's clock ten seconds ahead and runs whatever falls due in that time.
    // The test expects the wake state to be gone by then.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertWake(host, false);

    // The second round delivers an order intent to the activity that is already running, after the
    // first wake was cleared, and expects it to wake again.
    host.controller.newIntent(orderIntent());
    assertWake(host, true);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertWake(host, false);
  }

  @Test
  public void otherIntentsLeaveTheWindowAsItIs() {
    // A launch target other than partner-orders, and later an intent with no extras, must both
    // leave all three wake settings off.
    Host host = new Host(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("target", "menu"));
    assertWake(host, false);
    host.controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    assertWake(host, false);
  }
}
