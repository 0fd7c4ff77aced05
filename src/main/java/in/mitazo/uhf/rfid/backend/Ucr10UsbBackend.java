package in.mitazo.uhf.rfid.backend;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import in.mitazo.ucr10.InventoryListener;
import in.mitazo.ucr10.KeyboardFormat;
import in.mitazo.ucr10.LockAction;
import in.mitazo.ucr10.LockArea;
import in.mitazo.ucr10.MemoryBank;
import in.mitazo.ucr10.Region;
import in.mitazo.ucr10.Tag;
import in.mitazo.ucr10.Target;
import in.mitazo.ucr10.Ucr10;
import in.mitazo.ucr10.Ucr10Exception;
import in.mitazo.ucr10.Ucr10Reader;
import in.mitazo.uhf.data.Prefs;
import in.mitazo.uhf.rfid.LockObj;
import in.mitazo.uhf.rfid.LockType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * UHF backend for the UCR10 reader, spoken to over USB. The reader has no barcode scanner and no trigger,
 * so only the UHF surface of {@link UhfBackend} is implemented here.
 */
public class Ucr10UsbBackend implements UhfBackend {

    private static final String TAG = "Ucr10UsbBackend";

    /** Notified when the user grants or denies the USB permission request. */
    public interface PermissionListener {
        void onUsbPermission(boolean granted);
    }

    private final Context appCtx;
    private final PermissionListener permissionListener;
    private volatile Ucr10Reader reader;
    private volatile String filterHex;                  // active tag-select mask (hex EPC), or null for the whole field
    private volatile OpenFailure lastFailure = OpenFailure.NONE;
    private volatile boolean keyboardModeReported;      // consumed once per left-keyboard-mode episode

    public Ucr10UsbBackend(Context ctx, PermissionListener permissionListener) {
        // The application context is kept so the backend does not hold on to a shorter-lived
        // context.
        this.appCtx = ctx.getApplicationContext();
        this.permissionListener = permissionListener;
    }

    @Override public String name() { return "UCR10"; }
    @Override public int maxPowerCdbm() { return 2600; }   // 26 dBm

    @Override public OpenFailure lastOpenFailure() { return lastFailure; }

    @Override
    public boolean isOpen() {
        // The volatile field is read once into a local so the null check and the call hit the same
        // reader even if open() swaps it.
        Ucr10Reader r = reader;
        return r != null && r.isOpen();
    }

    /** Reader identity once connected, else blank. */
    @Override
    public String moduleInfo() {
        Ucr10Reader r = reader;
        return (r != null && r.getInfo() != null) ? r.getInfo().toString() : "";
    }

    /** True once per connection if the reader was found in its standalone keyboard mode. */
    public boolean consumeLeftKeyboardMode() {
        Ucr10Reader r = reader;
        // Not synchronized, so two threads calling at once could both see the flag unset.
        if (r != null && r.wasInKeyboardMode() && !keyboardModeReported) {
            keyboardModeReported = true;
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean open() {
        // A reader that is already open returns true at once and leaves lastFailure as it was.
        if (isOpen()) return true;
        // Cleared before each attempt so a stale reason never outlives a later success.
        lastFailure = OpenFailure.NONE;
        UsbDevice dev = Ucr10.find(appCtx);
        if (dev == null) {
            lastFailure = OpenFailure.NO_DEVICE;
            return false;
        }
        if (!Ucr10.hasPermission(appCtx, dev)) {
            // Ask the user; the listener reports the answer so the caller can re-open on grant.
            Ucr10.requestPermission(appCtx, dev, (d, granted) -> {
                if (permissionListener != null) permissionListener.onUsbPermission(granted);
            });
            lastFailure = OpenFailure.NO_PERMISSION;
            return false;
        }
        try {
            Ucr10Reader r = Ucr10.open(appCtx, dev);
            // The mask goes onto the new reader before it is published in the field, so no caller
            // can reach it unfiltered.
            r.setSelectMask(filterHex);  // carry a pre-open tag filter onto the fresh link
            // Re-armed per connection so consumeLeftKeyboardMode() can report once for each new
            // link.
            keyboardModeReported = false;
            // Published last, only after the link is configured; readers of the field see either
            // the old reader or a ready one.
            reader = r;
            Log.i(TAG, "connected: " + r.getInfo());
            return true;
        } catch (Ucr10Exception e) {
            Log.w(TAG, "open failed: " + e.getMessage());
            // A missing permission is reported as such; every other library error as a reader
            // that did not answer.
            lastFailure = e.getStatus() == Ucr10Exception.NO_PERMISSION
                    ? OpenFailure.NO_PERMISSION : OpenFailure.NOT_RESPONDING;
            return false;
        }
    }

    @Override
    public synchronized void close() {
        // The field is not cleared, so afterwards isOpen() depends only on the reader's own
        // isOpen().
        Ucr10Reader r = reader;
        if (r != null) r.close();
    }

    /** Device vanished: let the reader drop its link. */
    @Override
    public void markDetached() {
        Ucr10Reader r = reader;
        if (r != null) r.onDetached();
    }

    /**
     * Put the reader into (or pull it out of) its standalone keyboard mode, applying {@code format} first when
     * switching on. Returns false when not connected or the command failed.
     */
    @Override
    public boolean setStandaloneKeyboard(boolean on, KeyboardFormat format) {
        Ucr10Reader r = reader;
        if (r == null) return false;
        try {
            // The format is sent before the mode switch and only when switching on; when switching
            // off it is ignored.
            if (on && format != null) r.setKeyboardFormat(format);
            r.setKeyboardMode(on);
            return true;
        } catch (Ucr10Exception e) {
            Log.w(TAG, "keyboard mode " + on + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Build the {@link KeyboardFormat} for the reader's keyboard mode.
     * {@code prefix} keeps only printable ASCII, at most 8 characters; {@code suffixType}
     * 0=None,1=Newline,2=Tab,3=Space; {@code encoding} 1=ASCII 2=Decimal, anything else Hex;
     * {@code repeatMs} is clamped to 0..25500.
     */
    public static KeyboardFormat keyboardFormatFor(String prefix, int suffixType, int encoding, int repeatMs) {
        StringBuilder pre = new StringBuilder(8);
        if (prefix != null) {
            // Only kept characters count toward the limit of 8, so "A\tB" becomes "AB".
            for (int i = 0; i < prefix.length() && pre.length() < 8; i++) {
                char c = prefix.charAt(i);
                if (c >= 0x20 && c <= 0x7E) pre.append(c);   // keep only printable ASCII
            }
        }
        String suffix;
        switch (suffixType) {
            case 1: suffix = "\n"; break;
            case 2: suffix = "\t"; break;
            case 3: suffix = " "; break;
            default: suffix = ""; break;
        }
        KeyboardFormat.Encoding enc = encoding == 1 ? KeyboardFormat.Encoding.ASCII
                : encoding == 2 ? KeyboardFormat.Encoding.DECIMAL : KeyboardFormat.Encoding.HEX;
        // Out-of-range values are pinned to the ends, e.g. 30000 becomes 25500 and -5 becomes 0.
        int ms = Math.max(0, Math.min(25500, repeatMs));
        return KeyboardFormat.DEFAULT.withEncoding(enc).withPrefix(pre.toString()).withSuffix(suffix).withRepeatFilterMs(ms);
    }

    /** {@link #keyboardFormatFor(String, int, int, int)} straight from the saved preferences. */
    public static KeyboardFormat keyboardFormatFor(Prefs prefs) {
        int[] repeat = Prefs.UKB_REPEAT_MS;
        // A saved index outside the table is pinned to its first or last entry.
        int idx = Math.max(0, Math.min(repeat.length - 1, prefs.getUkbRepeat()));
        return keyboardFormatFor(prefs.getPrefix(), prefs.getSuffixType(), prefs.getUkbEncoding(), repeat[idx]);
    }

    @Override
    public void setPower(int centiDbm) {
        Ucr10Reader r = reader;
        if (r == null) return;
        try {
            // Rounded to the nearest whole dBm, e.g. 1950 becomes 20 and 1949 becomes 19.
            r.setPower(Math.round(centiDbm / 100f));   // app stores cdBm; the reader takes whole dBm
        } catch (Ucr10Exception e) {
            Log.w(TAG, "setPower: " + e.getMessage());
        }
    }

    @Override
    public void applyParams(int centiDbm, int regionIdx, int session, int target, int rfMode) {
        // rfMode has no equivalent on this reader and is ignored.
        setPower(centiDbm);
        setRegion(regionIdx);
        setSession(session);
        setTarget(target);
    }

    @Override
    public void setRegion(int regionIdx) {
        Ucr10Reader r = reader;
        if (r == null) return;
        try {
            r.setRegion(regionFor(regionIdx));
        } catch (Ucr10Exception e) {
            Log.w(TAG, "setRegion: " + e.getMessage());
        }
    }

    @Override
    public void setSession(int session) {
        Ucr10Reader r = reader;
        // Out-of-range values are pinned to 0 or 3.
        if (r != null) r.setSession(Math.max(0, Math.min(3, session)));
    }

    @Override
    public void setTarget(int target) {
        Ucr10Reader r = reader;
        if (r != null) r.setTarget(targetFor(target));
    }

    @Override
    public void setEmbeddedRead(EmbedBank bank, int startAddr, int byteCount) {
        Ucr10Reader r = reader;
        if (r == null) return;
        MemoryBank b = bankFor(bank);
        if (b == null) {
            // Also reached for any EmbedBank value that bankFor has no mapping for.
            r.setEmbeddedRead(null, 0, 0);   // off
        } else {
            // The reader takes the length in 16-bit words, so bytes halve and round up.
            int words = (byteCount + 1) / 2;
            // Start word is clamped to 0..255 and length to 1..32 words, so at most 64 bytes per
            // tag.
            r.setEmbeddedRead(b, Math.max(0, Math.min(255, startAddr)), Math.max(1, Math.min(32, words)));
        }
    }

    @Override
    public void setTagFilter(byte[] epcBytes) {
        // An empty array counts the same as null and clears the mask.
        String hex = (epcBytes == null || epcBytes.length == 0) ? null : toHex(epcBytes);
        // Stored even while disconnected, so open() and every tag operation below pick it up.
        filterHex = hex;               // applied to the open reader now and re-applied on the next open()
        Ucr10Reader r = reader;
        if (r != null) r.setSelectMask(hex);
    }

    /**
     * This reader has no LED or beep profile, so nothing is pushed.
     */
    @Override public boolean applyLedProfile() { return false; }

    @Override
    public boolean startInventory(boolean continuous, final TagSink sink) {
        Ucr10Reader r = reader;
        // The continuous flag is not passed to the reader.
        if (r == null || sink == null) return false;
        try {
            r.startInventory(new InventoryListener() {
                @Override public void onTags(List<Tag> tags) { sink.onTags(toRaw(tags)); }
                // Any error the reader reports mid-scan goes to the sink as a lost link, not as
                // onError.
                @Override public void onError(Ucr10Exception e) { sink.onLinkLost(sentence(e.getMessage())); }
            });
            return true;
        } catch (Ucr10Exception e) {
            Log.w(TAG, "startInventory: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void stopInventory() {
        Ucr10Reader r = reader;
        if (r != null) r.stopInventory();
    }

    @Override
    public RawTag identifyOnce(int timeoutMs) {
        Ucr10Reader r = reader;
        if (r == null) return null;
        try {
            Tag t = r.findNearestTag(timeoutMs);
            return t == null ? null : toRaw(t);
        } catch (Ucr10Exception e) {
            // A failed search is reported the same way as no tag found.
            return null;
        }
    }

    @Override
    public OpResult readTag(int bank, int startBlock, int blocks, String accessPwd) {
        Ucr10Reader r = reader;
        if (r == null) return OpResult.fail("Reader not connected");
        try {
            // Every tag operation targets the tags matched by the current filter mask, or null
            // when none is set.
            String data = r.read(filterHex, bankFor(bank), startBlock, blocks, accessPwd);
            return OpResult.ok("Read OK", data);
        } catch (Ucr10Exception e) {
            return OpResult.fail("Read failed: " + e.getMessage());
        }
    }

    @Override
    public OpResult writeTag(int bank, int startBlock, String dataHex, String accessPwd) {
        Ucr10Reader r = reader;
        if (r == null) return OpResult.fail("Reader not connected");
        try {
            r.write(filterHex, bankFor(bank), startBlock, dataHex, accessPwd);
            return OpResult.ok("Write OK", null);
        } catch (Ucr10Exception e) {
            return OpResult.fail("Write failed: " + e.getMessage());
        }
    }

    @Override
    public OpResult writeEpc(String epcHex, String accessPwd) {
        Ucr10Reader r = reader;
        if (r == null) return OpResult.fail("Reader not connected");
        try {
            r.writeEpc(filterHex, epcHex, accessPwd);
            return OpResult.ok("EPC written", null);
        } catch (Ucr10Exception e) {
            return OpResult.fail("Write failed: " + e.getMessage());
        }
    }

    @Override
    public OpResult lockTag(LockObj obj, LockType type, String accessPwd) {
        Ucr10Reader r = reader;
        if (r == null) return OpResult.fail("Reader not connected");
        try {
            r.lock(filterHex, areaFor(obj), actionFor(type), accessPwd);
            return OpResult.ok("Lock OK", null);
        } catch (Ucr10Exception e) {
            return OpResult.fail("Lock failed: " + e.getMessage());
        }
    }

    @Override
    public OpResult killTag(String killPwd) {
        Ucr10Reader r = reader;
        if (r == null) return OpResult.fail("Reader not connected");
        try {
            r.kill(filterHex, killPwd);
            return OpResult.ok("Tag destroyed", null);
        } catch (Ucr10Exception e) {
            return OpResult.fail("Destroy failed: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    // Mapping helpers — pure functions over the library's enums/values.
    // ------------------------------------------------------------------

    /** 0=US, 1=INDIA, 3=ALL, anything else CHINA. */
    static Region regionFor(int idx) {
        // Index 2 falls through to CHINA along with every unlisted value.
        switch (idx) {
            case 0:  return Region.US;
            case 1:  return Region.INDIA;
            case 3:  return Region.ALL;
            default: return Region.CHINA;
        }
    }

    /** A=0, B=1, A then B=2, B then A=3. */
    static Target targetFor(int t) {
        // Index 2 and every unlisted value map to A then B.
        switch (t) {
            case 0:  return Target.A;
            case 1:  return Target.B;
            case 3:  return Target.B_THEN_A;
            default: return Target.A_THEN_B;
        }
    }

    /** RESERVED=0, EPC=1, TID=2, USER=3. */
    static MemoryBank bankFor(int bank) {
        // Any value above 3, or negative, maps to USER.
        switch (bank) {
            case 0:  return MemoryBank.RESERVED;
            case 1:  return MemoryBank.EPC;
            case 2:  return MemoryBank.TID;
            default: return MemoryBank.USER;
        }
    }

    /** The embedded-read bank, or null for off. */
    static MemoryBank bankFor(EmbedBank b) {
        if (b == null) return null;
        switch (b) {
            case TID:  return MemoryBank.TID;
            case USER: return MemoryBank.USER;
            case RFU:  return MemoryBank.RESERVED;
            default:   return null;
        }
    }

    /** KILL_PASSWORD, ACCESS_PASSWORD, EPC, TID; anything else USER. */
    static LockArea areaFor(LockObj obj) {
        // A null obj makes the enum switch throw NullPointerException.
        switch (obj) {
            case KILL_PASSWORD:   return LockArea.KILL_PASSWORD;
            case ACCESS_PASSWORD: return LockArea.ACCESS_PASSWORD;
            case EPC:             return LockArea.EPC;
            case TID:             return LockArea.TID;
            default:              return LockArea.USER;
        }
    }

    /** LOCK, UNLOCK, PERMALOCK. */
    static LockAction actionFor(LockType type) {
        switch (type) {
            case UNLOCK:    return LockAction.UNLOCK;
            case PERMALOCK: return LockAction.PERMANENT_LOCK;
            default:        return LockAction.LOCK;
        }
    }

    private static RawTag toRaw(Tag t) {
        RawTag r = new RawTag(t.epc, t.rssi, t.frequencyKhz);
        r.phase = t.phase;
        r.embeddedHex = t.data;   // embedded-read data, if any
        return r;
    }

    private static List<RawTag> toRaw(List<Tag> tags) {
        List<RawTag> out = new ArrayList<>(tags.size());
        for (Tag t : tags) out.add(toRaw(t));
        return out;
    }

    /** Capitalise an exception message into a sentence for the UI. */
    private static String sentence(String s) {
        // Null or empty gives a fixed text; otherwise only the first letter changes, e.g.
        // "timeout" becomes "Timeout".
        if (s == null || s.isEmpty()) return "Reader error";
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // Masking with 0xFF keeps negative bytes to two digits, e.g. (byte) 0xAB prints "AB";
        // Locale.US keeps the digits ASCII.
        for (byte x : b) sb.append(String.format(Locale.US, "%02X", x & 0xFF));
        return sb.toString();
    }
}
