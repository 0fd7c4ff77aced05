package in.mitazo.uhf.rfid.backend;

import in.mitazo.ucr10.KeyboardFormat;
import in.mitazo.uhf.rfid.LockObj;
import in.mitazo.uhf.rfid.LockType;

import java.util.List;

/**
 * Vendor-agnostic facade for a UHF reader. Screens depend only on this interface; a concrete implementation
 * is chosen at runtime.
 *
 * <p>Tag-level operation outcomes are returned as an {@link OpResult} so the UI can render a success/failure
 * message.
 */
public interface UhfBackend {

    /**
     * Receives batches of tags found during inventory.
     *
     * <p>{@link #onError} reports an error message; {@link #onLinkLost} reports that the reader link went away.
     */
    interface TagSink {
        /**
         * Called once per batch; a batch may hold several tags.
         */
        void onTags(List<RawTag> tags);
        /**
         * Implementations must provide this; onLinkLost falls back to it unless overridden.
         */
        void onError(String message);

        /** The reader link went away mid-scan. Default treats it like any other error. */
        default void onLinkLost(String message) { onError(message); }
    }

    /**
     * Short display label for the backend.
     */
    String name();

    /** The reader's RF power ceiling, in centi-dBm. Default 0. */
    default int maxPowerCdbm() { return 0; }

    /** Why the most recent {@link #open()} returned {@code false}. */
    enum OpenFailure { NONE, NO_DEVICE, NO_PERMISSION, NOT_RESPONDING }

    /** Reason the most recent {@link #open()} failed. Default {@link OpenFailure#NONE}. */
    default OpenFailure lastOpenFailure() { return OpenFailure.NONE; }

    /** Module identity; blank if disconnected / unknown. Default "". */
    default String moduleInfo() { return ""; }

    /** Switches the reader's standalone keyboard mode on or off. Default false (unsupported). */
    default boolean setStandaloneKeyboard(boolean on, KeyboardFormat format) { return false; }

    /**
     * Must be cheap to call; callers check it before deciding whether to open().
     */
    boolean isOpen();

    /** Attempts to open the underlying transport. Returns true on success. */
    boolean open();

    /** Releases the transport. */
    void close();

    /** The reader's USB device was detached. Default no-op. */
    default void markDetached() { }

    /** Sets RF power in centi-dBm (1950 = 19.50 dBm). */
    void setPower(int centiDbm);

    /** Pushes power, region, session, target and RF mode in one call. */
    void applyParams(int centiDbm, int regionIdx, int session, int target, int rfMode);

    /** Region index; the mapping is backend-specific. */
    void setRegion(int regionIdx);

    /** gen2 session 0..3. */
    void setSession(int session);

    /** Inventory target index; the mapping is backend-specific. */
    void setTarget(int target);

    /** Selects tags matching an EPC before inventory, or clears the selection when {@code epcBytes} is null/empty. */
    void setTagFilter(byte[] epcBytes);

    /**
     * Selects which bank the reader reads in addition to the EPC on every inventory read and hands back as
     * {@link RawTag#embeddedHex}; pass null to stop.
     */
    void setEmbeddedRead(EmbedBank bank, int startAddr, int byteCount);

    /**
     * Applies saved LED / beep settings to the attached reader.
     * @return true if the backend pushed the settings to a reader, false otherwise.
     */
    boolean applyLedProfile();

    /** Begins an inventory; {@code sink} will be called with each batch. */
    boolean startInventory(boolean continuous, TagSink sink);

    /** Stops an active inventory. */
    void stopInventory();

    /** Runs a single search and returns the tag found, or null if none was seen inside {@code timeoutMs}. */
    RawTag identifyOnce(int timeoutMs);

    /**
     * Reads {@code blocks} words from {@code bank} starting at {@code startBlock}, using the active tag-filter.
     * Returns the words as a hex string, or a failure OpResult.
     */
    OpResult readTag(int bank, int startBlock, int blocks, String accessPwd);

    /** Writes {@code dataHex} to {@code bank} starting at {@code startBlock}. */
    OpResult writeTag(int bank, int startBlock, String dataHex, String accessPwd);

    /** Writes a new EPC. */
    OpResult writeEpc(String epcHex, String accessPwd);

    /** Locks {@code obj} with the given type. */
    OpResult lockTag(LockObj obj, LockType type, String accessPwd);

    /** Destroys the targeted tag using the supplied kill password. */
    OpResult killTag(String killPwd);

    /**
     * Immutable outcome of a single tag operation; build it with ok() or fail() instead of the
     * constructor.
     */
    class OpResult {
        /**
         * True only when the operation completed; message is set either way.
         */
        public final boolean ok;
        public final String message;
        /** Hex-formatted payload for read; null for write/lock/kill. */
        public final String data;

        public OpResult(boolean ok, String message, String data) {
            this.ok = ok;
            this.message = message;
            this.data = data;
        }

        /**
         * A success may still carry null data, as writes, locks and kills do.
         */
        public static OpResult ok(String message, String data) {
            return new OpResult(true, message, data);
        }

        /**
         * A failure never carries data; message holds the text for the UI.
         */
        public static OpResult fail(String message) {
            return new OpResult(false, message, null);
        }
    }
}
