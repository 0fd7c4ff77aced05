package in.mitazo.uhf.rfid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import in.mitazo.uhf.data.Prefs;
import in.mitazo.uhf.rfid.backend.EmbedBank;
import in.mitazo.uhf.rfid.backend.RawTag;
import in.mitazo.uhf.rfid.backend.Ucr10UsbBackend;
import in.mitazo.uhf.rfid.backend.UhfBackend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine every screen reads through: one per process. It holds the reader link and its state, the
 * keyboard hand-off, and the one aggregate of tag readings that inventories, single reads, camera codes
 * and loaded sessions fold into. Listener callbacks arrive on the main thread.
 */
public class UhfManager {

    public enum ReaderLink { IDLE, CONNECTED, KEYBOARD_MODE, NO_PERMISSION, NOT_RESPONDING, NO_DEVICE }

    public interface ReaderLinkListener {
        void onReaderLink(ReaderLink link);
    }

    public interface InventoryListener {
        void onTag(TagReading reading, boolean isNew);
        void onError(String message);
    }

    /** Outcome of a tag operation. */
    public static class OpResult extends UhfBackend.OpResult {
        public OpResult(boolean ok, String message, String data) {
            super(ok, message, data);
        }

        static OpResult of(UhfBackend.OpResult r) {
            return new OpResult(r.ok, r.message, r.data);
        }
    }

    /** TID words read for a tag, and User words read by readTargetFull. */
    private static final int TID_WORDS = 6, USER_WORDS = 8;

    private static volatile UhfManager instance;

    private final Context app;
    private final Prefs prefs;
    private final Ucr10UsbBackend backend;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<ReaderLinkListener> linkListeners = new CopyOnWriteArrayList<>();
    private volatile ReaderLink link;

    /** Readings keyed by type and EPC, in first-seen order; guarded by itself. */
    private final LinkedHashMap<String, TagReading> aggregate = new LinkedHashMap<>();
    private long totalReads;
    private volatile InventoryListener owner;
    private volatile boolean scanning;
    private volatile String inventoryFilter;
    private volatile byte[] tagFilter;
    private volatile Boolean ledOverride;

    public static UhfManager get(Context ctx) {
        UhfManager m = instance;
        if (m == null) {
            synchronized (UhfManager.class) {
                if (instance == null) instance = new UhfManager(ctx.getApplicationContext());
                m = instance;
            }
        }
        return m;
    }

    private UhfManager(Context app) {
        this.app = app;
        prefs = new Prefs(app);
        link = prefs.isKeyboardHandoff() ? ReaderLink.KEYBOARD_MODE : ReaderLink.IDLE;
        // On a grant, connect and push the saved settings off the main thread.
        backend = new Ucr10UsbBackend(app, granted -> {
            if (granted) new Thread(() -> { if (connect()) applyParams(prefs); }, "ucr10-granted").start();
        });
    }

    // ---- link ---------------------------------------------------------------------------------

    /** Opens the reader (at once when it already is); a reader handed to keyboard mode is left alone. */
    public boolean connect() {
        if (isKeyboardHandoff()) {
            publish(ReaderLink.KEYBOARD_MODE);
            return false;
        }
        boolean ok = backend.open();
        publish(ok ? ReaderLink.CONNECTED : linkFor(backend.lastOpenFailure()));
        return ok;
    }

    /** Releases the reader so other apps can use it. */
    public void disconnect() {
        stopInventory();
        backend.close();
        publish(isKeyboardHandoff() ? ReaderLink.KEYBOARD_MODE : ReaderLink.IDLE);
    }

    public boolean isConnected() {
        return backend.isOpen();
    }

    /** The reader's identity while connected, else "". */
    public String readerInfo() {
        return isConnected() ? backend.moduleInfo() : "";
    }

    public int maxPowerCdbm() {
        return backend.maxPowerCdbm();
    }

    /** Why the reader isn't connected, for the user. */
    public String notConnectedMessage() {
        if (isKeyboardHandoff())
            return "The UCR10 is in keyboard mode — take it back from the reader pill or Settings";
        switch (backend.lastOpenFailure()) {
            case NO_PERMISSION: return "Allow USB access to the UCR10, then try again";
            case NOT_RESPONDING: return "The UCR10 didn't answer — unplug it and plug it back in";
            default: return "No UCR10 found — plug it into the USB-C port";
        }
    }

    /** The reader was unplugged. */
    public void onReaderDetached() {
        scanning = false;
        backend.markDetached();
        publish(isKeyboardHandoff() ? ReaderLink.KEYBOARD_MODE : ReaderLink.NO_DEVICE);
    }

    /** Adds a listener and gives it the current state at once (call on the main thread). */
    public void addReaderLinkListener(ReaderLinkListener l) {
        linkListeners.add(l);
        l.onReaderLink(link);
    }

    public void removeReaderLinkListener(ReaderLinkListener l) {
        linkListeners.remove(l);
    }

    private void publish(ReaderLink l) {
        if (link == l) return;
        link = l;
        main.post(() -> { for (ReaderLinkListener x : linkListeners) x.onReaderLink(l); });
    }

    private static ReaderLink linkFor(UhfBackend.OpenFailure f) {
        switch (f) {
            case NO_PERMISSION: return ReaderLink.NO_PERMISSION;
            case NOT_RESPONDING: return ReaderLink.NOT_RESPONDING;
            case NO_DEVICE: return ReaderLink.NO_DEVICE;
            default: return ReaderLink.IDLE;
        }
    }

    // ---- settings -----------------------------------------------------------------------------

    /** Power, region, session, target and the LED-tag read from the saved settings. */
    public void applyParams(Prefs p) {
        backend.applyParams(Math.min(p.getRfPower(), maxPowerCdbm()), p.getRegion(), p.getSession(),
                p.getTarget(), p.getRfMode());
        backend.applyLedProfile();
        embed(false, isLedActive(p));
    }

    /** Re-applies the LED-tag read so a tag's LED follows the current LED state. */
    public void applyTrackingConfig() {
        embed(false, isLedActive(prefs));
    }

    /** The reader takes no more than its maximum, as effectivePowerDbm shows. */
    public void setPower(int centiDbm) {
        backend.setPower(Math.min(centiDbm, maxPowerCdbm()));
    }

    public int effectivePowerDbm(int centiDbm) {
        return Math.round(Math.min(centiDbm, maxPowerCdbm()) / 100f);
    }

    /** The session LED override when one is set, else the saved LED-tag mode. */
    public boolean isLedActive(Prefs p) {
        Boolean o = ledOverride;
        return o != null ? o : p.isLedMode();
    }

    /** null drops the override. */
    public void setLedOverride(Boolean override) {
        ledOverride = override;
    }

    public boolean hasLedOverride() {
        return ledOverride != null;
    }

    /** The embedded read: the LED bank in LED mode, else the TID when wanted, else off. */
    private void embed(boolean tid, boolean led) {
        if (led) {
            backend.setEmbeddedRead(prefs.getLedBank() == 3 ? EmbedBank.USER : EmbedBank.RFU,
                    prefs.getLedStartAddr(), prefs.getLedWords() * 2);
        } else {
            backend.setEmbeddedRead(tid ? EmbedBank.TID : null, 0, TID_WORDS * 2);
        }
    }

    // ---- filters ------------------------------------------------------------------------------

    /** The reader's tag filter for inventories and tag operations; null clears it. */
    public void setTagFilter(byte[] epcBytes) {
        tagFilter = epcBytes;
        backend.setTagFilter(epcBytes);
    }

    /** Keeps only reads whose EPC holds this term (case ignored) in the next inventory or single read. */
    public void setInventoryFilter(String filter) {
        inventoryFilter = filter == null || filter.isEmpty() ? null : filter.toUpperCase(Locale.US);
    }

    private boolean passes(String epc) {
        String f = inventoryFilter;
        return f == null || epc.toUpperCase(Locale.US).contains(f);
    }

    public static byte[] hexToBytes(String hex) {
        if (hex == null) return null;
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    // ---- inventory and the aggregate ----------------------------------------------------------

    /** Starts reading; each read folds into the aggregate and reaches the claiming screen's onTag. */
    public void startInventory(boolean continuous, boolean wantTid, boolean ledRead, InventoryListener l) {
        embed(wantTid, ledRead);
        scanning = backend.startInventory(continuous, new UhfBackend.TagSink() {
            @Override public void onTags(List<RawTag> tags) {
                for (RawTag t : tags) fold(t, ledRead);
            }
            @Override public void onError(String message) {
                scanning = false;
                main.post(() -> l.onError(message));
            }
        });
        if (!scanning) main.post(() -> l.onError("The reader couldn't start reading — try again"));
    }

    public boolean isScanning() {
        return scanning;
    }

    public void stopInventory() {
        scanning = false;
        backend.stopInventory();
    }

    private void fold(RawTag t, boolean led) {
        if (!passes(t.epc)) return;
        long now = System.currentTimeMillis();
        TagReading r;
        boolean isNew;
        synchronized (aggregate) {
            r = aggregate.get(TagReading.TYPE_RFID + ":" + t.epc);
            isNew = r == null;
            if (isNew) {
                r = reading(t, led, now);
                aggregate.put(r.type + ":" + r.epc, r);
            } else {
                r.merge(t.rssi, t.frequencyKhz, t.phase, now);
                if (!t.embeddedHex.isEmpty()) {
                    if (led) r.userId = t.embeddedHex; else r.tid = t.embeddedHex;
                }
            }
            totalReads++;
        }
        InventoryListener o = owner;
        final TagReading fr = r;
        if (o != null) main.post(() -> o.onTag(fr, isNew));
    }

    private static TagReading reading(RawTag t, boolean led, long now) {
        TagReading r = new TagReading(t.epc);
        r.rssi = t.rssi;
        r.peakRssi = t.rssi;
        r.frequency = t.frequencyKhz;
        r.phase = t.phase;
        r.firstSeen = now;
        r.lastSeen = now;
        if (led) r.userId = t.embeddedHex; else r.tid = t.embeddedHex;
        return r;
    }

    /** The screen that receives onTag for the reads that follow. */
    public void claimAggregate(InventoryListener l) {
        owner = l;
    }

    public void clearAggregate() {
        synchronized (aggregate) {
            aggregate.clear();
            totalReads = 0;
        }
    }

    /** A new list of the live readings. */
    public List<TagReading> snapshot() {
        synchronized (aggregate) {
            return new ArrayList<>(aggregate.values());
        }
    }

    public int uniqueCount() {
        synchronized (aggregate) {
            return aggregate.size();
        }
    }

    public long totalReads() {
        synchronized (aggregate) {
            return totalReads;
        }
    }

    /** Adds a reading made elsewhere (camera, single read, saved session), or folds it into the same entry. */
    public void mergeExternal(TagReading r) {
        synchronized (aggregate) {
            TagReading cur = aggregate.get(r.type + ":" + r.epc);
            if (cur == null) {
                aggregate.put(r.type + ":" + r.epc, r);
            } else {
                cur.count += r.count;
                cur.rssi = r.rssi;
                cur.peakRssi = Math.max(cur.peakRssi, r.peakRssi);
                cur.lastSeen = Math.max(cur.lastSeen, r.lastSeen);
                if (r.tid != null && !r.tid.isEmpty()) cur.tid = r.tid;
                if (r.userId != null && !r.userId.isEmpty()) cur.userId = r.userId;
            }
            totalReads += r.count;
        }
    }

    // ---- single reads and tag operations -------------------------------------------------------

    public TagReading identifyTag(boolean withTid, int timeoutMs) {
        return identifyTag(withTid, false, timeoutMs);
    }

    /** One search: the nearest tag with its TID or LED data, or null when none (or none passing the filter). */
    public TagReading identifyTag(boolean withTid, boolean ledRead, int timeoutMs) {
        embed(withTid, ledRead);
        RawTag t = backend.identifyOnce(timeoutMs);
        return t == null || !passes(t.epc) ? null : reading(t, ledRead, System.currentTimeMillis());
    }

    /** The tag with this EPC, with its TID and User memory, or null when neither could be read. */
    public TagReading readTargetFull(String epc) {
        backend.setTagFilter(hexToBytes(epc));
        UhfBackend.OpResult tid = backend.readTag(2, 0, TID_WORDS, "");
        UhfBackend.OpResult user = backend.readTag(3, 0, USER_WORDS, "");
        backend.setTagFilter(tagFilter);
        if (!tid.ok && !user.ok) return null;
        TagReading r = new TagReading(epc);
        r.tid = tid.ok ? tid.data : "";
        r.userId = user.ok ? user.data : "";
        return r;
    }

    public OpResult readTag(int bank, int startBlock, int blocks, String accessPwd) {
        return OpResult.of(backend.readTag(bank, startBlock, blocks, accessPwd));
    }

    public OpResult writeTag(int bank, int startBlock, String dataHex, String accessPwd) {
        return OpResult.of(backend.writeTag(bank, startBlock, dataHex, accessPwd));
    }

    public OpResult writeEpc(String epcHex, String accessPwd) {
        return OpResult.of(backend.writeEpc(epcHex, accessPwd));
    }

    public OpResult lockTag(LockObj obj, LockType type, String accessPwd) {
        return OpResult.of(backend.lockTag(obj, type, accessPwd));
    }

    public OpResult killTag(String killPwd) {
        return OpResult.of(backend.killTag(killPwd));
    }

    // ---- keyboard hand-off ---------------------------------------------------------------------

    public boolean isKeyboardHandoff() {
        return prefs.isKeyboardHandoff();
    }

    /** Hands the reader to its own keyboard mode with the saved format, and lets go of it. */
    public boolean switchReaderToKeyboardMode() {
        if (!backend.setStandaloneKeyboard(true, Ucr10UsbBackend.keyboardFormatFor(prefs))) return false;
        setHandoff(true);
        backend.close();
        publish(ReaderLink.KEYBOARD_MODE);
        return true;
    }

    /** Takes the hand-off back; the next connect switches the reader to app mode. */
    public void reclaimFromKeyboardMode() {
        setHandoff(false);
        publish(ReaderLink.IDLE);
    }

    /** True once after a connect that found the reader in keyboard mode. */
    public boolean consumeLeftKeyboardMode() {
        return backend.consumeLeftKeyboardMode();
    }

    private void setHandoff(boolean on) {
        prefs.setKeyboardHandoff(on);
        UsbLaunch.set(app, !on);
    }
}
