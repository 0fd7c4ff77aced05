/*
 * Sends bulk transfers, by endpoint direction, to the simulated reader rather than USB hardware;
 * gives -1 when none is plugged in.
 */
package in.mitazo.uhf.sim;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in (device): Robolectric's connection shadow, with every transfer routed by endpoint
 * direction to the plugged-in {@link SimUcr10}.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUcr10Connection extends ShadowUsbDeviceConnection {

  @Implementation
  @Override
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
    SimUcr10 d = SimUcr10.current;
    if (d == null) return -1;
    return endpoint.getDirection() == UsbConstants.USB_DIR_IN
        ? d.hostRead(buffer, offset, length, timeout)
        : d.hostWrite(buffer, offset, length);
  }

  @Implementation
  @Override
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
    return bulkTransfer(endpoint, buffer, 0, length, timeout);
  }
}
