package in.mitazo.uhf.rfid;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Toggles the app as a USB hot-plug launch target by enabling or disabling its launch alias.
 */
public final class UsbLaunch {
  private static final String TAG = "UsbLaunch";
  /**
   * Must name a component in this package; if none exists the calls below throw and are caught.
   */
  private static final String ALIAS = "in.mitazo.uhf.ui.UsbAttach"; // the USB-attach launch alias

  private UsbLaunch() {
  }

  /** Puts the launch alias in its default (enabled) state or disables it. */
  public static void set(Context ctx, boolean enabled) {
    try {
      PackageManager pm = ctx.getPackageManager();
      ComponentName cn = new ComponentName(ctx.getPackageName(), ALIAS);
      // Enabling restores DEFAULT rather than forcing ENABLED, so the manifest's own enabled flag
      // decides.
      int want = enabled ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                         : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
      // Skips the write when the state already matches, so repeated calls change nothing.
      if (pm.getComponentEnabledSetting(cn) == want) return; // idempotent
      // DONT_KILL_APP keeps the running process alive while the component state changes.
      pm.setComponentEnabledSetting(cn, want, PackageManager.DONT_KILL_APP);
    } catch (Throwable t) {
      Log.w(TAG, "couldn't " + (enabled ? "enable" : "disable") + " the USB launch: " + t);
    }
  }

  /** Whether the USB-attach launch is currently enabled (true if it can't be determined). */
  public static boolean isEnabled(Context ctx) {
    try {
      // Only COMPONENT_ENABLED_STATE_DISABLED reads as off; DEFAULT and every other state count as
      // enabled.
      return ctx.getPackageManager().getComponentEnabledSetting(
          new ComponentName(ctx.getPackageName(), ALIAS))
          != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    } catch (Throwable t) {
      return true;
    }
  }
}
