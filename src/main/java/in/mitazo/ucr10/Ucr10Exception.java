package in.mitazo.ucr10;

import java.util.Locale;

/**
 * Thrown when a command doesn't make it through to the reader, or the
 * reader reports a problem. Read {@link #getStatus()} (and
 * {@link #getTagError()}, when the status is {@link #TAG_ERROR}) to find out
 * what happened; the message explains it for humans.
 */
public class Ucr10Exception extends Exception {

    /** No tag found. */
    public static final int NO_TAG = 0xFB;
    /**
     * A tag answered but the communication was cut short - say it's got too
     * weak a signal. Move the reader and tag closer and try again.
     */
    public static final int WEAK_LINK = 0xFA;
    /** The reader couldn't complete a request. */
    public static final int OPERATION_FAILED = 0xF9;
    /** Antenna problem detected by the reader. */
    public static final int ANTENNA_ERROR = 0xF8;
    /** The reader rejected the command (bad length). */
    public static final int LENGTH_ERROR = 0xFD;
    /** The reader rejected the command (unknown command). */
    public static final int ILLEGAL_COMMAND = 0xFE;
    /** The reader rejected the command (bad parameter). */
    public static final int PARAMETER_ERROR = 0xFF;
    /** The tag answered with an error of its own - see {@link #getTagError()}. */
    public static final int TAG_ERROR = 0xFC;
    /** In a lock, at least some of the words targeted were already locked. */
    public static final int WORDS_LOCKED = 0x10;
    /** Locking failed. */
    public static final int LOCK_FAILED = 0x11;
    /** Trying to lock memory that is already locked. */
    public static final int ALREADY_LOCKED = 0x12;

    /** Nothing came back from the reader. */
    public static final int NO_REPLY = 0x30;
    /**
     * The reader remembered the setting for this session only, but has
     * not saved it for the next power-up.
     */
    public static final int NOT_SAVED = 0x13;
    /** The reader couldn't apply this setting. */
    public static final int SETTING_REJECTED = 0x14;
    /** The access password given is wrong. */
    public static final int WRONG_ACCESS_PASSWORD = 0x05;
    /** The kill password given is wrong. */
    public static final int WRONG_KILL_PASSWORD = 0x09;
    /** The kill password can't be all zeros. */
    public static final int ZERO_KILL_PASSWORD = 0x0A;
    /** This command requires a non-zero access password. */
    public static final int ZERO_ACCESS_PASSWORD = 0x0C;

    /** The tag doesn't support this command. */
    public static final int UNSUPPORTED_BY_TAG = 0x0B;

    // host-side conditions -------------

    /** The reader isn't open. */
    public static final int NOT_OPEN = -1;
    /** The app doesn't hold permission for the UCR10. */
    public static final int NO_PERMISSION = -2;
    /** An inventory is running. */
    public static final int BUSY = -3;
    /** An argument was invalid. */
    public static final int INVALID_ARGUMENT = -4;

    /**
     * Values 0x00 to 0xFF are the reader's own status byte. The negative constants mark conditions
     * found on the host before or instead of talking to the reader.
     */
    private final int status;
    private final int tagError;

    /** Not a tag error; there is no tag error byte. */
    public Ucr10Exception(int status) {
        // A tag error of 0 stands for "none", matching what getTagError() promises for non-tag
        // errors.
        this(status, 0);
    }

    public Ucr10Exception(int status, int tagError) {
        // super() must run first, so the message comes from the static describe() rather than from
        // the fields set below.
        super(describe(status, tagError));
        this.status = status;
        this.tagError = tagError;
    }

    /**
     * The given text replaces the describe() message. The tag error is always 0, so this suits
     * statuses other than TAG_ERROR.
     */
    public Ucr10Exception(int status, String message) {
        super(message);
        this.status = status;
        this.tagError = 0;
    }

    /** The raw status value reported by the reader (or one of the negative values). */
    public int getStatus() {
        return status;
    }

    /**
     * For {@link #TAG_ERROR}, the tag's own error code; 0 otherwise.
     * <ul>
     * <li>0x03 address out of range for the tag's memory
     * <li>0x04 the memory being accessed is locked
     * <li>0x0B not enough power to write (move closer)
     * <li>0x0F not supported by this tag
     * <li>anything else: unspecified
     * </ul>
     */
    public int getTagError() {
        return tagError;
    }

    /**
     * Status 0 gives "OK". The tag error only affects the text when status is TAG_ERROR.
     */
    public static String describe(int status, int tagError) {
        switch (status) {
            case 0: return "OK";
            case NO_TAG: return "no tag found";
            case WEAK_LINK: return "tag found but the link was too weak — move closer";
            case OPERATION_FAILED: return "operation failed";
            case ANTENNA_ERROR: return "antenna check failed";
            case LENGTH_ERROR: return "command length error";
            case ILLEGAL_COMMAND: return "the reader doesn't know this command";
            case PARAMETER_ERROR: return "invalid parameter";
            case TAG_ERROR: return "tag error: " + tagErrorText(tagError);
            case WORDS_LOCKED: return "some words are locked";
            case LOCK_FAILED: return "lock failed";
            case ALREADY_LOCKED: return "already locked";
            case NOT_SAVED: return "setting not saved (valid until the reader is unplugged)";
            case SETTING_REJECTED: return "the reader couldn't apply that setting";
            case WRONG_ACCESS_PASSWORD: return "wrong access password";
            case WRONG_KILL_PASSWORD: return "wrong kill password";
            case ZERO_KILL_PASSWORD: return "kill password can't be all zeros";
            case UNSUPPORTED_BY_TAG: return "the tag doesn't support this command";
            case ZERO_ACCESS_PASSWORD: return "this command needs a non-zero access password";
            case 0x0D: return "the tag is read-protected";
            case 0x0E: return "the tag isn't read-protected";
            // 0x0D, 0x0E and 0x19 have no named constant, so only a raw status from the reader
            // reaches them.
            case 0x19: return "the tag doesn't support this command, or it needs a non-zero access password";

            case NO_REPLY: return "no reply from the reader";
            case NOT_OPEN: return "reader not open";
            case NO_PERMISSION: return "no USB permission for the UCR10";
            case BUSY: return "an inventory is running";
            case INVALID_ARGUMENT: return "invalid argument";

            // Only the low byte is printed, so 0x1A2 reads "error 0xA2", and an unlisted negative
            // such as -5 reads "error 0xFB".
            default: return String.format(Locale.US,
                    "error 0x%02X", status & 0xFF);
        }
    }

    private static String tagErrorText(int code) {
        // Only the low byte is compared, so a code passed as a sign-extended byte, such as -125
        // for 0x83, still lands in the right case.
        switch (code & 0xFF) {
            case 0x03: return "address out of range for this tag";
            case 0x04: return "memory is locked";
            case 0x0B: return "not enough power to write — move closer";
            case 0x0F: return "not supported by this tag";
            default: return "unspecified";
        }
    }
}
