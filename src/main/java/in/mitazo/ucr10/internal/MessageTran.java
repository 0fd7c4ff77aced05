/*
 * Carries command and reply frames over a USB device's first interface, using its interrupt
 * endpoints. open claims that interface, picks the IN and OUT endpoints and sets the connected
 * flag; Read and Write check that flag first, so open must succeed before either does anything,
 * and close clears it again. Write wraps a frame in a 64-byte report that starts with 0x02 and the
 * frame's length. Read unwraps one report by taking byte 1 as the payload count and copying from
 * byte 2. The hex helpers convert between byte arrays and uppercase hex strings.
 */
package in.mitazo.ucr10.internal;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

import in.mitazo.ucr10.Ucr10Exception;

/** The UCR10's USB link: interrupt IN and OUT endpoints, framed by hand. */
public class MessageTran {

    // --- the open connection, and everything needed to make one --------------

    private InputStream mInStream;
    private OutputStream mOutStream;
    private boolean connected;

    UsbDevice mUsbDevice;
    UsbManager mUsbManager;
    UsbDeviceConnection connection;
    UsbInterface usbInterface;
    UsbEndpoint endpointOut;
    UsbEndpoint endpointIn;

    public MessageTran() {
        mInStream = null;
        mOutStream = null;
        connected = false;

        mUsbDevice = null;
        mUsbManager = null;
        connection = null;
        usbInterface = null;
        endpointOut = null;
        endpointIn = null;
    }

    public boolean isOpen() {
        return connected;

    }

    /**
     * Returns 0 on success, or Ucr10Exception.NO_REPLY when the interface, the connection or the
     * claim is missing, or when a step inside the try throws.
     */
    public int open(UsbDevice iUsbDevice, UsbManager iUsbManager) {
        int result = Ucr10Exception.NO_REPLY;
        mUsbDevice = iUsbDevice;
        mUsbManager = iUsbManager;
        usbInterface = iUsbDevice.getInterface(0);
        try {
            if ((mUsbDevice == null) || (usbInterface == null)) {
                return Ucr10Exception.NO_REPLY;
            }

            // Reopening closes any earlier connection first, so that connection's interface claim
            // is released.
            if (connection != null) {
                close();
            }

            connection = mUsbManager.openDevice(mUsbDevice);
            if (connection == null) {
                return Ucr10Exception.NO_REPLY;
            }

            // Passing true asks Android to detach any kernel driver holding the interface; on
            // failure the connection that was just opened is closed again.
            if (!connection.claimInterface(usbInterface, true)) {
                close();
                return Ucr10Exception.NO_REPLY;

            }

            // Only interrupt endpoints are kept, and when several share a direction the last one
            // listed wins. A null IN endpoint makes Read return null, and a null OUT endpoint
            // makes Write return -1.
            int EndpointCount = usbInterface.getEndpointCount();
            for (int i = 0; i < EndpointCount; i++) {
                UsbEndpoint ep = usbInterface.getEndpoint(i);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        endpointIn = ep;
                    } else {
                        endpointOut = ep;
                    }
                }
            }
            // This is set even when no interrupt endpoint was found.
            connected = true;

            return 0;
        } catch (Exception e) {
            return result;
        }

    }

    public int close() {

        connected = false;

        // Calling close again does nothing more, because connection is set to null.
        if (connection != null) {
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
            }
            connection.close();
        }
        connection = null;

        return 0;

    }

    /** One 64-byte read; returns the frame in it, or null. */
    public byte[] Read() {
        if (!connected) {
            return null;
        }
        try {
            byte[] datas = new byte[64];
            int received = 0;
            if (endpointIn != null) {
                // One report is read with a one-second timeout; a negative count means a timeout
                // or an error.
                received = connection.bulkTransfer(endpointIn, datas,
                        datas.length, 1000);
            }
            if (received < 0) {
                return null;
            }
            // Byte 1 holds the payload length. For a report 02 05 04 a b c d, the frame is the
            // five bytes from index 2. A count above 62 runs past the 64-byte report, and the
            // exception this raises makes Read return null.
            int ReadCount = datas[1] & 0xFF;
            if (ReadCount > 0) {
                byte[] Buffer = new byte[ReadCount];
                System.arraycopy(datas, 2, Buffer, 0, Buffer.length);
                return Buffer;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes one frame, zero-padded to 64 bytes (how the UCR10 wants it). */
    public int Write(byte[] buffer) {
        if (!connected) {
            return -1;
        }

        byte[] Cmd = new byte[64];
        // Report header: 0x02 at index 0 and the frame length at index 1, with the frame copied in
        // from index 2.
        Cmd[0] = (byte) 0x02;
        Cmd[1] = (byte) buffer.length;
        // The frame's first byte must equal the count of bytes after it. For example, {0x04, a, b,
        // c, d} has length 5 and passes. A frame longer than the report's 62 free bytes fails.
        if (buffer.length > Cmd.length - 2 || buffer.length != ((buffer[0] & 0xFF) + 1)) {
            return -1;
        }
        int sent = 0;
        System.arraycopy(buffer, 0, Cmd, 2, buffer.length);
        try {
            if (endpointOut != null) {
                // The full zero-padded 64-byte report is sent with a 500 ms timeout.
                sent = connection.bulkTransfer(endpointOut, Cmd, Cmd.length,
                        500);
                Log.d("USB", "Sent: " + sent);
            }
        } catch (Exception e) {
            return -1;
        }

        if (sent < 0) {
            return -1;
        }
        // A short transfer counts as failure, so Write returns 0 only when all 64 bytes went out.
        if (sent != 64) {
            return -1;

        } else {
            return 0;

        }
    }

    /**
     * Returns null for a null or empty array. end is exclusive, and an index outside the array
     * makes the caught exception return null.
     */
    public String bytesToHexString(byte[] src, int offset, int end) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        try {
            // (src, 2, 5) converts src[2], src[3] and src[4].
            for (int i = offset; i < end; i++) {
                int v = src[i] & 0xFF;
                String hv = Integer.toHexString(v);
                // Pads single-digit values, so 0x0A becomes "0A" and not "A".
                if (hv.length() == 1) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
            }

            return stringBuilder.toString().toUpperCase();
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] hexStringToBytes(String hexString) {
        try {
            if (hexString == null || hexString.equals("")) {
                return null;
            }
            // Uppercasing lets lowercase digits match the table in charToByte.
            hexString = hexString.toUpperCase();
            // A trailing odd character is dropped, so "ABC" yields the single byte 0xAB.
            int length = hexString.length() / 2;
            char[] hexChars = hexString.toCharArray();
            byte[] d = new byte[length];
            for (int i = 0; i < length; i++) {
                int pos = i * 2;
                d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
            }
            return d;
        } catch (Exception e) {
            return null;
        }
    }

    private byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

}
