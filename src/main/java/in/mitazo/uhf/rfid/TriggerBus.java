package in.mitazo.uhf.rfid;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Bridges hardware trigger-key presses to whichever screen has published itself as active, posting
 * each edge onto the UI thread.
 */
public final class TriggerBus {

  /** Screens that drive a scan trigger implement this. Called on the UI thread. */
  public interface Listener {
    void onTriggerDown();
    void onTriggerUp();
  }

  private TriggerBus() {
  }

  private static final Handler main = new Handler(Looper.getMainLooper());

  /** The screen currently allowed to receive trigger keys. Null when no trigger screen is foreground. */
  private static volatile Listener active;

  /** Repeats of the same edge inside this window are dropped. */
  private static final long DEBOUNCE_MS = 120;
  /**
   * Down and up are debounced separately, so a quick down-then-up is not suppressed; only repeats
   * of one edge are.
   */
  private static long lastDown = 0;
  private static long lastUp = 0;

  public static void setActive(Listener l) {
    active = l;
  }

  /** The currently-foreground trigger screen, or null. */
  public static Listener getActive() {
    return active;
  }

  public static void dispatchDown() {
    long now = SystemClock.uptimeMillis();
    // lastDown moves only on accepted edges, so repeats every 100 ms pass every other one: 0
    // accepted, 100 dropped, 200 accepted.
    if (now - lastDown < DEBOUNCE_MS) return;
    lastDown = now;
    // Read the volatile once so the null check and the post use the same listener. A listener
    // replaced before the post runs still gets this edge.
    Listener l = active;
    if (l != null) main.post(l::onTriggerDown);
  }

  public static void dispatchUp() {
    long now = SystemClock.uptimeMillis();
    if (now - lastUp < DEBOUNCE_MS) return;
    lastUp = now;
    Listener l = active;
    if (l != null) main.post(l::onTriggerUp);
  }
}
