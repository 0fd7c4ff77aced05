package in.mitazo.ucr10;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds attached UCR10 readers, requests USB access to them and opens them. Opening a {@link Ucr10Reader}
 * requires that the user has granted access to the device first.
 */
public final class Ucr10 {

  /** Vendor/Product ID of the UCR10. */
  public static final int VENDOR_ID = 0x28E9, PRODUCT_ID = 0x5201;

  /** The version of this SDK. */
  public static final String SDK_VERSION = "1.1.0";

  private static final String TAG = "Ucr10";
  private static final String ACTION_PERMISSION = "in.mitazo.ucr10.action.USB_PERMISSION";

  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * Callbacks waiting on the single outstanding request per device, keyed by device name. Guarded
   * by the Ucr10.class lock.
   */
  private static final Map<String, List<PermissionCallback>> PENDING = new HashMap<>();
  /**
   * Read and written only under the Ucr10.class lock.
   */
  private static boolean receiversRegistered;

  /** Delivers the outcome of a {@link #requestPermission} call. */
  public interface PermissionCallback {
    /**
     * @param device the device it was requested for.
     * @param granted whether access was granted.
     */
    void onPermissionResult(UsbDevice device, boolean granted);
  }

  private Ucr10() {
  }

  /** Whether {@code d} is a UCR10. */
  public static boolean isUcr10(UsbDevice d) {
    return d != null && d.getVendorId() == VENDOR_ID && d.getProductId() == PRODUCT_ID;
  }

  /** The UCR10s currently attached, whether or not access has been granted. */
  public static List<UsbDevice> findAll(Context ctx) {
    List<UsbDevice> out = new ArrayList<>();
    try {
      UsbManager um = manager(ctx);
      if (um == null) return out;
      for (UsbDevice d : um.getDeviceList().values()) if (isUcr10(d)) out.add(d);
    } catch (Throwable t) {
      Log.w(TAG, "USB enumeration failed: " + t);
    }
    return out;
  }

  /** The first UCR10 it can see, or {@code null} if none is attached. */
  public static UsbDevice find(Context ctx) {
    List<UsbDevice> all = findAll(ctx);
    // getDeviceList is a map, so which device comes "first" is not a stable choice when several
    // are attached.
    return all.isEmpty() ? null : all.get(0);
  }

  /** Whether the user has already granted access to {@code device}. */
  public static boolean hasPermission(Context ctx, UsbDevice device) {
    try {
      UsbManager um = manager(ctx);
      return um != null && device != null && um.hasPermission(device);
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Requests USB access for {@code device}. When access has already been granted, the {@code callback} is
   * posted to the main thread with {@code true}. Otherwise the system dialog is shown and its result arrives
   * through {@link #ACTION_PERMISSION}. Callbacks for a request that is still waiting on the user are collected
   * and all receive its answer; a detach of the device answers them with {@code false}.
   *
   * @param ctx any context (the application context is used internally).
   * @param device the reader to ask access for.
   * @param callback result listener, may be {@code null}.
   */
  public static void requestPermission(Context ctx, UsbDevice device, PermissionCallback callback) {
    if (device == null) throw new IllegalArgumentException("device");
    Context app = ctx.getApplicationContext();
    // Posting rather than calling inline means the callback always runs on the main thread, after
    // this method returns.
    if (hasPermission(app, device)) {
      if (callback != null) MAIN.post(() -> callback.onPermissionResult(device, true));
      return;
    }
    synchronized (Ucr10.class) {
      registerReceivers(app);
      List<PermissionCallback> waiting = PENDING.get(device.getDeviceName());
      // A request is already waiting for this device, so the callback joins it and no second
      // system dialog is raised.
      if (waiting != null) {
        if (callback != null) waiting.add(callback);
        return;
      }
      waiting = new ArrayList<>();
      if (callback != null) waiting.add(callback);
      PENDING.put(device.getDeviceName(), waiting);
    }
    // Targeting this package lets the permission result reach the non-exported receiver.
    Intent answer = new Intent(ACTION_PERMISSION).setPackage(app.getPackageName());
    // From API 31 the mutability must be stated; the system adds its result to the intent.
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
    manager(app).requestPermission(device, PendingIntent.getBroadcast(app, 0, answer, flags));
  }

  /**
   * Opens a connection to {@code device}. Call this only after the user has granted access with
   * {@link #requestPermission}.
   *
   * @throws Ucr10Exception if there is no device, no USB host support, or access hasn't been granted.
   */
  public static Ucr10Reader open(Context ctx, UsbDevice device) throws Ucr10Exception {
    if (device == null) throw new Ucr10Exception(Ucr10Exception.NOT_OPEN, "no UCR10 attached");
    UsbManager um = manager(ctx);
    if (um == null) throw new Ucr10Exception(Ucr10Exception.NOT_OPEN, "this device has no USB host support");
    if (!um.hasPermission(device)) throw new Ucr10Exception(Ucr10Exception.NO_PERMISSION);
    return Ucr10Reader.connect(device, um);
  }

  static UsbManager manager(Context ctx) {
    return (UsbManager) ctx.getApplicationContext().getSystemService(Context.USB_SERVICE);
  }

  // Registers, once per process, the receivers for the permission result and for device detach.
  private static void registerReceivers(Context app) {
    // The flag is never reset; the receivers stay registered on the application context for the
    // life of the process.
    if (receiversRegistered) return;
    receiversRegistered = true;
    register(app, new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) {
        UsbDevice d = device(i);
        // A result without a device extra is ignored, so the callbacks for that device keep
        // waiting.
        if (d == null) return;
        finish(d, i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
      }
    }, new IntentFilter(ACTION_PERMISSION), false);
    register(app, new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) {
        UsbDevice d = device(i);
        // Only a detaching UCR10 answers its waiting callbacks, always with false.
        if (isUcr10(d)) finish(d, false);
      }
    }, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED), true);
  }

  private static void finish(UsbDevice d, boolean granted) {
    List<PermissionCallback> waiting;
    synchronized (Ucr10.class) {
      // The entry is removed under the lock and callbacks run outside it, so a callback can start
      // a fresh request for the same device.
      waiting = PENDING.remove(d.getDeviceName());
    }
    // Nothing is waiting, e.g. a detach with no request pending, so there is nothing to do.
    if (waiting == null) return;
    for (PermissionCallback cb : waiting) {
      try {
        cb.onPermissionResult(d, granted);
      } catch (Throwable t) {
        Log.w(TAG, "permission callback threw: " + t);
      }
    }
  }

  /** From API 33 a receiver must state whether it is exported; earlier versions take no flags. */
  static void register(Context app, BroadcastReceiver r, IntentFilter f, boolean system) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // System broadcasts such as detach need an exported receiver; the permission result comes back through
      // this app's own PendingIntent.
      app.registerReceiver(r, f, system ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
    } else {
      app.registerReceiver(r, f);
    }
  }

  static UsbDevice device(Intent i) {
    // From API 33 the typed getParcelableExtra overload is used.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ? i.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class)
        : i.getParcelableExtra(UsbManager.EXTRA_DEVICE);
  }
}
