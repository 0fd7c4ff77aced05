package in.mitazo.ucr10;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Watches for a UCR10 being plugged in and unplugged.
 *
 * <pre>{@code
 * Ucr10Monitor watcher = Ucr10Monitor.start(this, new Ucr10Monitor.Listener() {
 *     public void onAttached(UsbDevice device) { ... }
 *     public void onDetached(UsbDevice device) { ... }
 * });
 * // ...
 * watcher.stop();                    // in onDestroy()
 * }</pre>
 */
public final class Ucr10Monitor {

    public interface Listener {
        /** A UCR10 was plugged in. */
        void onAttached(UsbDevice device);

        /** A UCR10 was unplugged. */
        void onDetached(UsbDevice device);
    }

    private final Context app;
    private final BroadcastReceiver receiver;

    private Ucr10Monitor(Context app, BroadcastReceiver receiver) {
        this.app = app;
        this.receiver = receiver;
    }

    /** Start watching; only UCR10 devices are reported to the listener. */
    public static Ucr10Monitor start(Context ctx, final Listener listener) {
        // Checked here so a missing listener fails at once, not later inside a broadcast.
        if (listener == null) throw new IllegalArgumentException("listener");
        // The application context outlives any activity, and stop() must unregister through this
        // same context.
        final Context app = ctx.getApplicationContext();

        BroadcastReceiver r = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                UsbDevice device = Ucr10.device(intent);
                // Only UCR10 devices get past this point, so the listener sees no other USB
                // traffic.
                if (!Ucr10.isUcr10(device)) return;
                if (intent.getAction() == null) return;
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                    listener.onAttached(device);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    listener.onDetached(device);
                }
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        Ucr10.register(app, r, f, true);
        return new Ucr10Monitor(app, r);
    }

    /** Stop watching. Call this from the activity's {@code onDestroy()}. */
    public void stop() {
        // A second unregister throws IllegalArgumentException, which is swallowed so stop() can be
        // called more than once.
        try { app.unregisterReceiver(receiver); } catch (IllegalArgumentException ignore) {}
    }
}
