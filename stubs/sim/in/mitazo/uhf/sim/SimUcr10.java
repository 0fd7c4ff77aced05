/*
 * Simulates a UCR10 reader for Robolectric runs. The constructor builds a HID device with one
 * 64-byte interrupt endpoint each way and makes itself current. plug and unplug add or remove that
 * device in the shadow UsbManager and broadcast attach or detach. Each host write carries a frame
 * whose length byte is checked first. handle then runs the command under the object's lock, and a
 * Refused exception becomes the reply's status byte. The reply is cut into 64-byte reports of at
 * most 59 data bytes, flagged while more follow, and queued for hostRead, which polls with a
 * timeout and gives -1 when unplugged or when nothing arrives in time. Tags answer only when not
 * killed, no weaker than -85 dBm at the set power and matching the mask, strongest first.
 */
package in.mitazo.uhf.sim;

import static in.mitazo.ucr10.Ucr10Reader.*;
import static in.mitazo.ucr10.Ucr10Exception.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in (device): a simulated UCR10 on Robolectric's USB shadows. It decodes the frames of
 * {@link in.mitazo.ucr10.Ucr10Reader}, keeps its settings and work mode across an unplug, and does each
 * command on the tags in its field: their EPC, TID, User and Reserved memory, lock states and signal.
 */
public final class SimUcr10 {

  /** The reader the USB shadows talk to. */
  public static volatile SimUcr10 current;

  /** How the run answers the USB permission dialog. */
  public volatile boolean grantOnRequest = true;
  /** The field, strongest first when tags are read. */
  public final List<SimTag> field = new ArrayList<>();
  public final UsbDevice device;

  private static final int SENSITIVITY = -85;
  private final BlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();
  private volatile boolean plugged;
  private int mode = MODE_APP, savedMode = MODE_APP;
  private byte[] format = new byte[32];
  private int power = MAX_POWER, band = 0, minCh = 0, maxCh = 60, hop;
  /** Session and target of the last inventory round. */
  public volatile int session, target;

  public SimUcr10() {
    UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
    UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
    UsbInterface itf = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
    itf.setEndpoints(new UsbEndpoint[] {in, out});
    UsbConfiguration cfg = new UsbConfiguration(1, "cfg", 0x80, 50);
    cfg.setInterfaces(new UsbInterface[] {itf});
    device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x28E9, 0x5201, 0, 0, 0, "Mitazo", "UCR10", "1.0",
        new UsbConfiguration[] {cfg}, "SN0001", false, false, false, false, false)
        .build(new IUsbSerialReader.Stub() {
          @Override public String getSerial(String packageName) { return "SN0001"; }
        });
    current = this;
  }

  /** A tag placed in the field. */
  public synchronized SimTag addTag(String epcHex, String tidHex, String userHex) {
    SimTag t = new SimTag(epcHex, tidHex, userHex);
    field.add(t);
    return t;
  }

  /** Plugs the reader in (it powers up in the mode it was left in) with USB access already granted or not. */
  public void plug(boolean permitted) {
    synchronized (this) {
      mode = savedMode;
      toHost.clear();
      plugged = true;
    }
    shadowOf(usb()).addOrUpdateUsbDevice(device, permitted);
    broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
  }

  public void unplug() {
    plugged = false;
    shadowOf(usb()).removeUsbDevice(device);
    broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
  }

  public synchronized boolean inKeyboardMode() {
    return mode == MODE_KEYBOARD;
  }

  public synchronized int powerDbm() {
    return power;
  }

  public synchronized int band() {
    return band;
  }

  /** What the reader types, in keyboard mode, for the tags in its field; "" in app mode. */
  public synchronized String typed() {
    if (mode != MODE_KEYBOARD) return "";
    StringBuilder sb = new StringBuilder();
    for (SimTag t : readable(new byte[0], 0)) {
      byte[] d = t.epc();
      String s;
      switch (format[3]) {
        case 1: s = new String(d, java.nio.charset.StandardCharsets.ISO_8859_1); break;
        case 2: s = new BigInteger(1, d).toString(); break;
        default: s = hex(d);
      }
      sb.append(text(4)).append(s).append(text(12));
    }
    return sb.toString();
  }

  private String text(int at) {
    StringBuilder sb = new StringBuilder();
    for (int i = at; i < at + 8 && format[i] != 0; i++) sb.append((char) format[i]);
    return sb.toString();
  }

  // --------------------------------------------------------------------------- USB side

  int hostWrite(byte[] buf, int off, int len) {
    if (!plugged) return -1;
    byte[] frame = Arrays.copyOfRange(buf, off + 2, off + 2 + (buf[off + 1] & 0xFF));
    int cmd = frame[1] & 0xFF;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int status;
    try {
      if ((frame[0] & 0xFF) != frame.length - 1) throw new Refused(LENGTH_ERROR, 0);
      status = 0;
      handle(cmd, Arrays.copyOfRange(frame, 2, frame.length), out);
    } catch (Refused r) {
      status = r.status;
      out.reset();
      if (status == TAG_ERROR) out.write(r.tagError);
    }
    byte[] data = out.toByteArray();
    int at = 0;
    do {
      int n = Math.min(59, data.length - at);
      byte[] report = new byte[64];
      report[1] = (byte) (n + 3);
      report[2] = (byte) cmd;
      report[3] = (byte) status;
      report[4] = (byte) (at + n < data.length ? 1 : 0);
      System.arraycopy(data, at, report, 5, n);
      toHost.add(report);
      at += n;
    } while (at < data.length);
    return len;
  }

  int hostRead(byte[] buf, int off, int len, int timeoutMs) {
    try {
      byte[] r = plugged ? toHost.poll(timeoutMs, TimeUnit.MILLISECONDS) : null;
      if (r == null || !plugged) return -1;
      System.arraycopy(r, 0, buf, off, Math.min(len, r.length));
      return Math.min(len, r.length);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return -1;
    }
  }

  // --------------------------------------------------------------------------- commands

  private static final class Refused extends Exception {
    final int status, tagError;
    Refused(int status, int tagError) { this.status = status; this.tagError = tagError; }
  }

  private void handle(int cmd, byte[] p, ByteArrayOutputStream out) throws Refused {
    if (cmd == CMD_INVENTORY) {
      try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
    synchronized (this) {
      switch (cmd) {
        case CMD_INFO: {
          for (String s : new String[] {"2.1", "SN0001"}) { out.write(s.length()); out.write(s.getBytes(), 0, s.length()); }
          out.write(power); out.write(band); out.write(minCh); out.write(maxCh); out.write(1); out.write(savedMode);
          return;
        }
        case CMD_MODE:
          savedMode = p[0];
          if (savedMode == MODE_APP) mode = MODE_APP;
          return;
        case CMD_KEYBOARD_FORMAT:
          format = Arrays.copyOf(p, 32);
          return;
        case CMD_POWER:
          if (p[0] < MIN_POWER || p[0] > MAX_POWER) throw new Refused(PARAMETER_ERROR, 0);
          power = p[0];
          return;
        case CMD_REGION:
          if (startKhz(p[0]) < 0 || p[1] > p[2]) throw new Refused(PARAMETER_ERROR, 0);
          band = p[0]; minCh = p[1]; maxCh = p[2];
          return;
        case CMD_INVENTORY: inventory(p, out); return;
        case CMD_KILL: {
          SimTag t = pick(p);
          if (t.word(0, 0) == 0 && t.word(0, 1) == 0) throw new Refused(ZERO_KILL_PASSWORD, 0);
          if (!Arrays.equals(Arrays.copyOf(p, 4), Arrays.copyOfRange(t.banks[0], 0, 4)))
            throw new Refused(WRONG_KILL_PASSWORD, 0);
          t.killed = true;
          return;
        }
        case CMD_READ: case CMD_WRITE: case CMD_WRITE_EPC: case CMD_LOCK: access(cmd, p, out); return;
        default: throw new Refused(ILLEGAL_COMMAND, 0);
      }
    }
  }

  private void inventory(byte[] p, ByteArrayOutputStream out) {
    session = p[0];
    target = p[1];
    List<SimTag> tags = readable(Arrays.copyOfRange(p, 5, p.length), 0);
    out.write(tags.size());
    for (SimTag t : tags) {
      byte[] epc = t.epc();
      int f = startKhz(band) + stepKhz(band) * (minCh + hop++ % (maxCh - minCh + 1));
      byte[] data = new byte[0];
      int bank = p[2] & 0xFF, start = p[3] & 0xFF, words = p[4] & 0xFF;
      if (bank != EMBED_OFF && start + words <= t.banks[bank].length / 2 && (bank != 0 || t.lock[0] < 2 && t.lock[1] < 2))
        data = Arrays.copyOfRange(t.banks[bank], start * 2, (start + words) * 2);
      out.write(t.banks[1], 2, 2);
      out.write(epc.length);
      out.write(epc, 0, epc.length);
      out.write(t.rssiNow(power));
      out.write(f >> 16); out.write(f >> 8); out.write(f);
      // The phase is computed from the hop counter and the EPC's hash, so it stays fixed for a
      // given tag and hop; a real reader reports a phase measured from the tag's reply.
      int phase = (hop * 37 + Arrays.hashCode(epc)) & 0xFFF;
      out.write(phase >> 8); out.write(phase);
      out.write(data.length);
      out.write(data, 0, data.length);
    }
  }

  private void access(int cmd, byte[] p, ByteArrayOutputStream out) throws Refused {
    SimTag t = pick(p);
    long given = new BigInteger(1, Arrays.copyOf(p, 4)).longValue();
    long pwd = (long) t.word(0, 2) << 16 | t.word(0, 3);
    if (given != 0 && given != pwd) throw new Refused(WRONG_ACCESS_PASSWORD, 0);
    boolean secured = pwd == 0 || given == pwd;
    int at = 8 + (p[7] & 0xFF);
    switch (cmd) {
      case CMD_READ: {
        int bank = p[at], start = p[at + 1] & 0xFF, n = p[at + 2] & 0xFF;
        if (start + n > t.banks[bank].length / 2) throw new Refused(TAG_ERROR, 0x03);
        if (bank == 0 && !secured && (start < 2 && t.lock[0] >= 2 || start + n > 2 && t.lock[1] >= 2))
          throw new Refused(TAG_ERROR, 0x04);
        out.write(t.banks[bank], start * 2, n * 2);
        return;
      }
      case CMD_WRITE: {
        int bank = p[at], start = p[at + 1] & 0xFF;
        byte[] data = Arrays.copyOfRange(p, at + 2, p.length);
        if (start * 2 + data.length > t.banks[bank].length) throw new Refused(TAG_ERROR, 0x03);
        for (int w = start; w < start + data.length / 2; w++) writable(t, bank == 0 ? w / 2 : bank + 1, secured);
        System.arraycopy(data, 0, t.banks[bank], start * 2, data.length);
        return;
      }
      case CMD_WRITE_EPC: {
        byte[] epc = Arrays.copyOfRange(p, at, p.length);
        writable(t, 2, secured);
        int pc = (epc.length / 2) << 11 | (t.word(1, 1) & 0x7FF);
        t.banks[1] = Arrays.copyOf(t.banks[1], 4 + epc.length);
        t.banks[1][2] = (byte) (pc >> 8);
        t.banks[1][3] = (byte) pc;
        System.arraycopy(epc, 0, t.banks[1], 4, epc.length);
        return;
      }
      default: {   // CMD_LOCK
        int area = p[at], action = p[at + 1];
        if (!secured) throw new Refused(ZERO_ACCESS_PASSWORD, 0);
        if (t.lock[area] == 3 && action != 3 || t.lock[area] == 1 && action >= 2) throw new Refused(LOCK_FAILED, 0);
        t.lock[area] = action;
      }
    }
  }

  /** Lock states per lock-area code: 0 unlocked, 1 permanently unlocked, 2 locked, 3 permanently locked. */
  private static void writable(SimTag t, int area, boolean secured) throws Refused {
    if (t.lock[area] == 3 || t.lock[area] == 2 && !secured) throw new Refused(TAG_ERROR, 0x04);
  }

  /** The strongest tag in range that the access header's mask selects. */
  private SimTag pick(byte[] p) throws Refused {
    List<SimTag> tags = readable(p, 4);
    if (tags.isEmpty()) throw new Refused(NO_TAG, 0);
    return tags.get(0);
  }

  /** Live tags in range, strongest first, matching the mask {@code [bank][address 2][length][bytes]} at {@code at}. */
  private List<SimTag> readable(byte[] p, int at) {
    List<SimTag> out = new ArrayList<>();
    for (SimTag t : field) {
      if (t.killed || t.rssiNow(power) < SENSITIVITY) continue;
      if (p.length > at + 3 && p[at + 3] != 0) {
        byte[] bank = t.banks[p[at]];
        int from = (((p[at + 1] & 0xFF) << 8) | (p[at + 2] & 0xFF)) / 8, n = p[at + 3] & 0xFF;
        if (from + n > bank.length
            || !Arrays.equals(Arrays.copyOfRange(bank, from, from + n), Arrays.copyOfRange(p, at + 4, at + 4 + n)))
          continue;
      }
      out.add(t);
    }
    out.sort((a, b) -> b.rssi - a.rssi);
    return out;
  }

  private static int startKhz(int band) {
    switch (band) {
      case 0: return 840000;
      case 1: return 920125;
      case 2: return 902750;
      case 3: return 917100;
      case 4: return 865100;
      case 8: return 840125;
      default: return -1;
    }
  }

  private static int stepKhz(int band) {
    switch (band) {
      case 0: return 2000;
      case 2: return 500;
      case 1: case 8: return 250;
      default: return 200;
    }
  }

  private static UsbManager usb() {
    return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
  }

  private void broadcast(String action) {
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
  }

  static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
    return sb.toString();
  }

  static byte[] bytes(String hex) {
    byte[] b = new byte[hex.length() / 2];
    for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    return b;
  }

  /** One tag: its four banks, lock states and signal. */
  public static final class SimTag {
    /** Reserved (kill and access passwords, then the LED words), EPC (CRC, PC, EPC), TID and User memory. */
    final byte[][] banks = new byte[4][];
    final int[] lock = new int[5];
    /** Signal at full power, in dBm; a run moves the tag by changing it. */
    public volatile int rssi = -50;
    public volatile boolean killed;

    SimTag(String epc, String tid, String user) {
      byte[] e = bytes(epc);
      banks[0] = new byte[16];
      banks[1] = new byte[4 + e.length];
      int pc = (e.length / 2) << 11;
      banks[1][2] = (byte) (pc >> 8);
      System.arraycopy(e, 0, banks[1], 4, e.length);
      banks[2] = bytes(tid);
      banks[3] = bytes(user);
      lock[3] = 3;   // the TID is locked for good at the factory
    }

    public SimTag passwords(String kill, String access) {
      System.arraycopy(bytes(kill + access), 0, banks[0], 0, 8);
      return this;
    }

    public String epcHex() { return hex(epc()); }
    public String bankHex(int bank) { return hex(banks[bank]); }
    /** Lock state of a lock area (0 unlocked, 1 permanently unlocked, 2 locked, 3 permanently locked). */
    public int lockState(int area) { return lock[area]; }

    byte[] epc() {
      return Arrays.copyOfRange(banks[1], 4, 4 + (word(1, 1) >> 11) * 2);
    }

    int word(int bank, int w) {
      return (banks[bank][2 * w] & 0xFF) << 8 | (banks[bank][2 * w + 1] & 0xFF);
    }

    int rssiNow(int powerDbm) {
      // The signal is the tag's set value lowered by one dB for each dB the power sits below
      // MAX_POWER, with no noise or distance; for example, -50 at MAX_POWER - 10 gives -60.
      return rssi - (MAX_POWER - powerDbm);
    }
  }
}
