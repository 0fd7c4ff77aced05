package in.mitazo.ucr10;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import in.mitazo.ucr10.internal.MaskClass;
import in.mitazo.ucr10.internal.MessageTran;
import in.mitazo.ucr10.internal.ReadTag;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An open link to one UCR10. Every command goes out as one frame through {@link MessageTran} and its
 * reply is read back before the next command may start, so one exchange runs at a time.
 *
 * <p>Frame sent: {@code [n][command][parameters…]}, where n counts the bytes after it (62 bytes at most).
 * Reply report: {@code [command][status][more][data…]}; while {@code more} is 1 the data goes on in the
 * next report. A status other than 0 is the reader's own error code.
 *
 * <p>Tag-access parameters start with a header {@code [password 4][mask bank][mask address 2][mask
 * length][mask bytes…]}: the tag is picked by the mask, or the strongest tag in range when the mask
 * length is 0. An inventory round sends {@code [session][target][embedded bank][start word][words]}
 * followed by the select mask in the same form, without the password; its reply is {@code [count]} and
 * one record per tag: {@code [PC 2][EPC length][EPC…][RSSI][frequency kHz 3][phase 2][data length][data…]}.
 */
public final class Ucr10Reader {

  /** Command codes. */
  public static final int CMD_INFO = 0x01, CMD_MODE = 0x02, CMD_KEYBOARD_FORMAT = 0x03, CMD_POWER = 0x04,
      CMD_REGION = 0x05, CMD_INVENTORY = 0x10, CMD_READ = 0x20, CMD_WRITE = 0x21, CMD_WRITE_EPC = 0x22,
      CMD_LOCK = 0x23, CMD_KILL = 0x24;
  /** Work modes for {@link #CMD_MODE} and the last byte of the {@link #CMD_INFO} reply. */
  public static final int MODE_APP = 0, MODE_KEYBOARD = 1;
  /** {@code [embedded bank]} value for no embedded read. */
  public static final int EMBED_OFF = 0xFF;
  /** The longest frame a report can carry. */
  public static final int MAX_FRAME = 62;
  /** The mask address: the EPC starts at bit 32 of the EPC bank. */
  public static final int EPC_BIT = 0x20;
  /** The RF power range, in dBm. */
  public static final int MIN_POWER = 0, MAX_POWER = 26;

  private final MessageTran link;
  private final Object io = new Object();
  private volatile ReaderInfo info;
  private boolean wasInKeyboardMode;

  private volatile MaskClass selectMask;
  private volatile int session, target;
  private volatile MemoryBank embedBank;
  private volatile int embedStart, embedWords;

  private volatile Thread inventory;
  private volatile boolean running;

  private Ucr10Reader(MessageTran link) {
    this.link = link;
  }

  /** Opens the link, reads the reader's identity and takes a reader left in keyboard mode back. */
  static Ucr10Reader connect(UsbDevice device, UsbManager um) throws Ucr10Exception {
    MessageTran link = new MessageTran();
    int rc = link.open(device, um);
    if (rc != 0) throw new Ucr10Exception(rc);
    Ucr10Reader r = new Ucr10Reader(link);
    try {
      byte[] d = r.exchange(CMD_INFO, new byte[0]);
      int at = 0;
      String fw = new String(d, at + 1, d[at] & 0xFF, "US-ASCII");
      at += 1 + (d[at] & 0xFF);
      String sn = new String(d, at + 1, d[at] & 0xFF, "US-ASCII");
      at += 1 + (d[at] & 0xFF);
      r.info = new ReaderInfo(fw, sn, d[at], Region.of(d[at + 1], d[at + 2], d[at + 3]), d[at + 4] & 0xFF);
      if ((d[at + 5] & 0xFF) == MODE_KEYBOARD) {
        r.exchange(CMD_MODE, new byte[] {MODE_APP});
        r.wasInKeyboardMode = true;
      }
      return r;
    } catch (Ucr10Exception e) {
      link.close();
      throw e;
    } catch (Exception e) {
      link.close();
      throw new Ucr10Exception(Ucr10Exception.NO_REPLY);
    }
  }

  /** The reader reports its RSSI as the dBm value in one signed byte. */
  static int rssiDbm(int raw) {
    return (byte) raw;
  }

  public boolean isOpen() {
    return link.isOpen();
  }

  public ReaderInfo getInfo() {
    return info;
  }

  /** Whether connect found the reader in its keyboard mode (and switched it back to app mode). */
  public boolean wasInKeyboardMode() {
    return wasInKeyboardMode;
  }

  /** Inventories only the tags whose EPC starts with {@code epcHex}; null or "" reads the whole field. */
  public void setSelectMask(String epcHex) {
    byte[] b = hexOrNull(epcHex);
    if (b == null || b.length > 48) throw new IllegalArgumentException("mask: " + epcHex);
    selectMask = maskFor(b);
  }

  /** Stops any inventory and releases the link. */
  public void close() {
    stopInventory();
    link.close();
  }

  /** The device is gone: drops the link without talking to it; a running inventory ends with an error. */
  public void onDetached() {
    link.close();
  }

  /** Sends the keyboard-mode layout; the reader keeps it across a power-up. */
  public void setKeyboardFormat(KeyboardFormat f) throws Ucr10Exception {
    if (f == null) throw new Ucr10Exception(Ucr10Exception.INVALID_ARGUMENT);
    command(CMD_KEYBOARD_FORMAT, f.toBytes());
  }

  /** Keyboard mode on or off; the reader keeps the choice and switching on takes effect at the next plug-in. */
  public void setKeyboardMode(boolean on) throws Ucr10Exception {
    command(CMD_MODE, new byte[] {(byte) (on ? MODE_KEYBOARD : MODE_APP)});
  }

  public void setPower(int dBm) throws Ucr10Exception {
    if (dBm < MIN_POWER || dBm > MAX_POWER) throw new Ucr10Exception(Ucr10Exception.INVALID_ARGUMENT);
    command(CMD_POWER, new byte[] {(byte) dBm});
    ReaderInfo i = info;
    info = new ReaderInfo(i.firmware, i.serial, dBm, i.region, i.moduleType);
  }

  public void setRegion(Region region) throws Ucr10Exception {
    if (region == null) throw new Ucr10Exception(Ucr10Exception.INVALID_ARGUMENT);
    command(CMD_REGION, new byte[] {(byte) region.band, (byte) region.minChannel, (byte) region.maxChannel});
    ReaderInfo i = info;
    info = new ReaderInfo(i.firmware, i.serial, i.powerDbm, region, i.moduleType);
  }

  public void setSession(int session) {
    this.session = Math.max(0, Math.min(3, session));
  }

  public void setTarget(Target target) {
    this.target = target == null ? Target.A.ordinal() : target.ordinal();
  }

  /** Reads {@code wordCount} words of {@code bank} from {@code startWord} with every inventory read; null bank is off. */
  public void setEmbeddedRead(MemoryBank bank, int startWord, int wordCount) {
    embedStart = Math.max(0, Math.min(255, startWord));
    embedWords = Math.max(1, Math.min(32, wordCount));
    embedBank = bank;
  }

  /** Runs inventory rounds on a thread of its own until {@link #stopInventory()}. */
  public void startInventory(InventoryListener listener) throws Ucr10Exception {
    if (listener == null) throw new Ucr10Exception(Ucr10Exception.INVALID_ARGUMENT);
    synchronized (this) {
      idle();
      running = true;
      Thread t = new Thread(() -> {
        try {
          while (running) {
            List<Tag> tags = round();
            if (running && !tags.isEmpty()) listener.onTags(tags);
          }
        } catch (Ucr10Exception e) {
          if (running) listener.onError(e);
        } finally {
          running = false;
          listener.onStopped();
        }
      }, "ucr10-inventory");
      inventory = t;
      t.start();
    }
  }

  /** Ends a running inventory and waits for its thread; a no-op when none runs. */
  public void stopInventory() {
    Thread t;
    synchronized (this) {
      running = false;
      t = inventory;
      inventory = null;
    }
    if (t == null || t == Thread.currentThread()) return;
    try {
      t.join(2000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** The strongest tag of the first round that sees any, or null when none answers within {@code timeoutMs}. */
  public Tag findNearestTag(int timeoutMs) throws Ucr10Exception {
    idle();
    long end = System.currentTimeMillis() + timeoutMs;
    do {
      Tag best = null;
      for (Tag t : round()) if (best == null || t.rssi > best.rssi) best = t;
      if (best != null) return best;
    } while (System.currentTimeMillis() < end);
    return null;
  }

  /** Reads {@code wordCount} words of {@code bank} from {@code startWord}; returns them as hex. */
  public String read(String maskHex, MemoryBank bank, int startWord, int wordCount, String accessPwd)
      throws Ucr10Exception {
    if (bank == null || startWord < 0 || startWord > 255 || wordCount < 1 || wordCount > 255)
      throw new Ucr10Exception(Ucr10Exception.INVALID_ARGUMENT);
    ByteArrayOutputStream p = access(accessPwd, maskHex);
    p.write(bank.code);
    p.write(startWord);
    p.write(wordCount);
    byte[] d = command(CMD_READ, p.toByteArray());
    return link.bytesToHexString(d, 0, d.length);
  }

  /** Writes {@code dataHex} (whole words) to {@code bank} from {@code startWord}, in as many frames as it takes. */
  public void write(String maskHex, MemoryBank bank, int startWord, String dataHex, String accessPwd)
      throws Ucr10Exception {
    byte[] data = hex(dataHex);
    if (bank == null || data.length == 0 || data.length % 2 != 0 || startWord < 0
        || startWord + data.length / 2 > 256) throw new Ucr10Exception(Ucr10Exception.INVALID_ARGUMENT);
    int header = access(accessPwd, maskHex).size() + 4;
    int chunk = (MAX_FRAME - header) / 2 * 2;
    if (chunk < 2) throw new Ucr10Exception(Ucr10Exception.INVALID_ARGUMENT);
    for (int off = 0; off < data.length; off += chunk) {
      ByteArrayOutputStream p = access(accessPwd, maskHex);
      p.write(bank.code);
      p.write(startWord + off / 2);
      p.write(data, off, Math.min(chunk, data.length - off));
      command(CMD_WRITE, p.toByteArray());
    }
  }

  /** Writes a new EPC (whole words); the reader sets the PC word's length to match. */
  public void writeEpc(String maskHex, String epcHex, String accessPwd) throws Ucr10Exception {
    byte[] epc = hex(epcHex);
    if (epc.length == 0 || epc.length % 2 != 0) throw new Ucr10Exception(Ucr10Exception.INVALID_ARGUMENT);
    ByteArrayOutputStream p = access(accessPwd, maskHex);
    p.write(epc, 0, epc.length);
    command(CMD_WRITE_EPC, p.toByteArray());
  }

  public void lock(String maskHex, LockArea area, LockAction action, String accessPwd) throws Ucr10Exception {
    if (area == null || action == null) throw new Ucr10Exception(Ucr10Exception.INVALID_ARGUMENT);
    ByteArrayOutputStream p = access(accessPwd, maskHex);
    p.write(area.code);
    p.write(action.code);
    command(CMD_LOCK, p.toByteArray());
  }

  /** Kills the tag for good; the password header carries the kill password. */
  public void kill(String maskHex, String killPwd) throws Ucr10Exception {
    command(CMD_KILL, access(killPwd, maskHex).toByteArray());
  }

  // ---------------------------------------------------------------------------------------------

  private void idle() throws Ucr10Exception {
    if (!link.isOpen()) throw new Ucr10Exception(Ucr10Exception.NOT_OPEN);
    Thread t = inventory;
    if (t != null && t.isAlive()) throw new Ucr10Exception(Ucr10Exception.BUSY);
  }

  /** A command sent while no inventory runs. */
  private byte[] command(int cmd, byte[] params) throws Ucr10Exception {
    idle();
    return exchange(cmd, params);
  }

  /** One inventory round with the kept settings. */
  private List<Tag> round() throws Ucr10Exception {
    ByteArrayOutputStream p = new ByteArrayOutputStream();
    MemoryBank b = embedBank;
    p.write(session);
    p.write(target);
    p.write(b == null ? EMBED_OFF : b.code);
    p.write(embedStart);
    p.write(embedWords);
    mask(p, selectMask);
    byte[] d = exchange(CMD_INVENTORY, p.toByteArray());
    List<Tag> out = new ArrayList<>();
    long now = System.currentTimeMillis();
    int at = 1;
    for (int n = 0; n < (d[0] & 0xFF); n++) {
      ReadTag r = new ReadTag();
      r.PC_Word = u16(d, at);
      int len = d[at + 2] & 0xFF;
      r.epcId = link.bytesToHexString(d, at + 3, at + 3 + len);
      at += 3 + len;
      r.rssi = d[at] & 0xFF;
      r.FreqKhz = (d[at + 1] & 0xFF) << 16 | u16(d, at + 2);
      r.phase = u16(d, at + 4);
      int dl = d[at + 6] & 0xFF;
      r.memId = dl == 0 ? "" : link.bytesToHexString(d, at + 7, at + 7 + dl);
      at += 7 + dl;
      out.add(new Tag(r.epcId, r.rssi, r.FreqKhz, r.phase, r.memId, now));
    }
    return out;
  }

  /** Sends one frame and collects its reply, raising the reader's status as an exception. */
  private byte[] exchange(int cmd, byte[] params) throws Ucr10Exception {
    if (params.length + 2 > MAX_FRAME) throw new Ucr10Exception(Ucr10Exception.INVALID_ARGUMENT);
    byte[] frame = new byte[params.length + 2];
    frame[0] = (byte) (params.length + 1);
    frame[1] = (byte) cmd;
    System.arraycopy(params, 0, frame, 2, params.length);
    synchronized (io) {
      if (!link.isOpen()) throw new Ucr10Exception(Ucr10Exception.NOT_OPEN);
      if (link.Write(frame) != 0) throw new Ucr10Exception(Ucr10Exception.NO_REPLY);
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      while (true) {
        byte[] r = link.Read();
        if (r == null) throw new Ucr10Exception(link.isOpen() ? Ucr10Exception.NO_REPLY : Ucr10Exception.NOT_OPEN);
        if (r.length < 3 || (r[0] & 0xFF) != cmd) continue;   // a stale or foreign report
        data.write(r, 3, r.length - 3);
        int status = r[1] & 0xFF;
        if (status != 0) {
          throw status == Ucr10Exception.TAG_ERROR && r.length > 3
              ? new Ucr10Exception(status, r[3]) : new Ucr10Exception(status);
        }
        if (r[2] == 0) return data.toByteArray();
      }
    }
  }

  private ByteArrayOutputStream access(String pwd, String maskHex) throws Ucr10Exception {
    ByteArrayOutputStream p = new ByteArrayOutputStream();
    String h = pwd == null ? "" : pwd.replaceAll("\\s", "");
    if (h.length() > 8 || !h.matches("[0-9A-Fa-f]*")) throw new Ucr10Exception(Ucr10Exception.INVALID_ARGUMENT);
    long v = h.isEmpty() ? 0 : Long.parseLong(h, 16);
    for (int s = 24; s >= 0; s -= 8) p.write((int) (v >> s));
    byte[] m = hexOrNull(maskHex);
    if (m == null || m.length > 48) throw new Ucr10Exception(Ucr10Exception.INVALID_ARGUMENT);
    mask(p, maskFor(m));
    return p;
  }

  /** An EPC-bank mask from the first EPC bit, or null for none. */
  private static MaskClass maskFor(byte[] epc) {
    if (epc.length == 0) return null;
    MaskClass m = new MaskClass();
    m.MaskMem = (byte) MemoryBank.EPC.code;
    m.MaskAdr = new byte[] {0, EPC_BIT};
    m.MaskLen = (byte) epc.length;
    System.arraycopy(epc, 0, m.MaskData, 0, epc.length);
    return m;
  }

  private static void mask(ByteArrayOutputStream p, MaskClass m) {
    if (m == null) {
      p.write(MemoryBank.EPC.code);
      p.write(0);
      p.write(EPC_BIT);
      p.write(0);
      return;
    }
    p.write(m.MaskMem);
    p.write(m.MaskAdr, 0, 2);
    p.write(m.MaskLen);
    p.write(m.MaskData, 0, m.MaskLen & 0xFF);
  }

  private byte[] hex(String s) throws Ucr10Exception {
    byte[] b = s == null ? null : hexOrNull(s);
    if (b == null) throw new Ucr10Exception(Ucr10Exception.INVALID_ARGUMENT);
    return b;
  }

  /** Whole bytes of hex digits (null reads as none), or null for anything else. */
  private byte[] hexOrNull(String s) {
    if (s == null) return new byte[0];
    if (s.length() % 2 != 0 || !s.matches("[0-9A-Fa-f]*")) return null;
    return s.isEmpty() ? new byte[0] : link.hexStringToBytes(s);
  }

  private static int u16(byte[] d, int at) {
    return (d[at] & 0xFF) << 8 | (d[at + 1] & 0xFF);
  }
}
