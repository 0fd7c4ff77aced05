package in.mitazo.uhf.sim;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in (the system's USB permission dialog): answers a permission request the way the user of
 * the run chose ({@link SimUcr10#grantOnRequest}) and sends the answer through the app's PendingIntent.
 */
@Implements(UsbManager.class)
public class ShadowUcr10UsbManager extends ShadowUsbManager {

  @Implementation
  protected void requestPermission(UsbDevice device, PendingIntent pi) {
    SimUcr10 sim = SimUcr10.current;
    boolean granted = sim != null && sim.grantOnRequest;
    if (granted) addOrUpdateUsbDevice(device, true);
    Intent answer = new Intent()
        .putExtra(UsbManager.EXTRA_DEVICE, device)
        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
    try {
      pi.send(RuntimeEnvironment.getApplication(), 0, answer);
    } catch (PendingIntent.CanceledException e) {
      throw new IllegalStateException(e);
    }
  }
}
