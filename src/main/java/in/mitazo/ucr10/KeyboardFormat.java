package in.mitazo.ucr10;

import java.util.Arrays;

/**
 * The UCR10's <b>key-output</b> layout: how a tag read is typed out when the reader acts as a USB HID
 * keyboard.
 *
 * Instances are immutable; every {@code with…} returns a new copy.
 */
public final class KeyboardFormat {

  /** How the tag identifier is typed. */
  public enum Encoding {
    /** Uppercase hex. */
    HEX,
    /** The data typed as ASCII text. */
    ASCII,
    /** The data typed in decimal. */
    DECIMAL,
    /** {@link #DECIMAL}, zero-padded. */
    DECIMAL_PADDED,
  }

  /** The default configuration. */
  public static final KeyboardFormat DEFAULT =
      new KeyboardFormat(Encoding.HEX, "", "\n", false, false, 0, 0, 3, 10, 500);

  /** Size of the encoded form, in bytes. */
  static final int BLOCK_SIZE = 32;

  /** How the tag identifier is typed out. */
  public final Encoding encoding;
  /** Up to 8 plain ASCII chars typed before every tag. */
  public final String prefix;
  /** Up to 8 plain ASCII chars typed after every tag; a newline ends each tag by default. */
  public final String suffix;
  /** Whether only part of the data is typed. */
  public final boolean cut;
  /** The kept part is counted from the end of the data rather than the start. */
  public final boolean cutFromEnd;
  /** Bytes skipped before the kept part, when {@link #cut}. */
  public final int cutOffset;
  /** Bytes kept, when {@link #cut}. */
  public final int cutLength;
  /** Milliseconds between typed keys, 1..255; default 3. */
  public final int keyIntervalMs;
  /** Milliseconds between tags, 0..2550, stored in 10 ms units; default 10. */
  public final int tagIntervalMs;
  /**
   * Re-read-to-suppress window, in milliseconds. It is stored in 100 ms units in a single byte, so it is
   * capped at 25,500.
   */
  public final int repeatFilterMs;

  private KeyboardFormat(Encoding encoding, String prefix, String suffix, boolean cut, boolean cutFromEnd, int cutOffset,
      int cutLength, int keyIntervalMs, int tagIntervalMs, int repeatFilterMs) {
    this.encoding = encoding;
    this.prefix = prefix;
    this.suffix = suffix;
    this.cut = cut;
    this.cutFromEnd = cutFromEnd;
    this.cutOffset = cutOffset;
    this.cutLength = cutLength;
    this.keyIntervalMs = keyIntervalMs;
    this.tagIntervalMs = tagIntervalMs;
    this.repeatFilterMs = repeatFilterMs;
  }

  public KeyboardFormat withEncoding(Encoding e) {
    if (e == null) throw new IllegalArgumentException("encoding");
    return new KeyboardFormat(e, prefix, suffix, cut, cutFromEnd, cutOffset, cutLength, keyIntervalMs, tagIntervalMs, repeatFilterMs);
  }

  /** Up to 8 plain ASCII chars typed before each tag. Pass {@code null} or {@code ""} to clear. */
  public KeyboardFormat withPrefix(String s) {
    return new KeyboardFormat(encoding, typeable(s, "prefix"), suffix, cut, cutFromEnd, cutOffset, cutLength,
        keyIntervalMs, tagIntervalMs, repeatFilterMs);
  }

  /** Up to 8 plain ASCII chars typed after each tag. Pass {@code null} or {@code ""} to clear. */
  public KeyboardFormat withSuffix(String s) {
    return new KeyboardFormat(encoding, prefix, typeable(s, "suffix"), cut, cutFromEnd, cutOffset, cutLength,
        keyIntervalMs, tagIntervalMs, repeatFilterMs);
  }

  /**
   * Only {@code lengthBytes} bytes starting {@code offsetBytes} bytes in are typed, counted from the end
   * when {@code fromEnd}. Both are 0..64.
   */
  public KeyboardFormat withCut(int offsetBytes, int lengthBytes, boolean fromEnd) {
    check(offsetBytes, 0, 64, "offsetBytes");
    check(lengthBytes, 0, 64, "lengthBytes");
    // A length of 0 is accepted.
    return new KeyboardFormat(encoding, prefix, suffix, true, fromEnd, offsetBytes, lengthBytes, keyIntervalMs, tagIntervalMs, repeatFilterMs);
  }

  public KeyboardFormat withoutCut() {
    return new KeyboardFormat(encoding, prefix, suffix, false, false, 0, 0, keyIntervalMs, tagIntervalMs, repeatFilterMs);
  }

  /** Milliseconds between typed keys, 1..255. The default is 3. */
  public KeyboardFormat withKeyIntervalMs(int ms) {
    // 0 is excluded because fromBytes reads a zero key interval as "use the default".
    check(ms, 0x01, 0xff, "keyIntervalMs");
    return new KeyboardFormat(encoding, prefix, suffix, cut, cutFromEnd, cutOffset, cutLength, ms, tagIntervalMs, repeatFilterMs);
  }

  /** Milliseconds between tags, 0..2550, rounded to 10 ms units. The default is 10. */
  public KeyboardFormat withTagIntervalMs(int ms) {
    check(ms, 0, 2550, "tagIntervalMs");
    // Rounds to the nearest 10 ms, e.g. 14 becomes 10 and 15 becomes 20; the 2550 cap still fits
    // one byte after dividing by 10.
    return new KeyboardFormat(encoding, prefix, suffix, cut, cutFromEnd, cutOffset, cutLength, keyIntervalMs, Math.round(ms / 10f) * 10, repeatFilterMs);
  }

  /** The re-read-to-suppress window, 0..25500 ms, rounded to 100 ms units. */
  public KeyboardFormat withRepeatFilterMs(int ms) {
    check(ms, 0, 25500, "repeatFilterMs");
    return new KeyboardFormat(encoding, prefix, suffix, cut, cutFromEnd, cutOffset, cutLength, keyIntervalMs,
        tagIntervalMs, Math.round(ms / 100f) * 100);
  }

  // --- encoded form: BLOCK_SIZE bytes -------------------------------------------------------------

  byte[] toBytes() {
    // Block layout: byte 0 holds the flags (0x01 cut, 0x02 from end), 1 the offset, 2 the length
    // and 3 the encoding ordinal. Bytes 4..11 hold the prefix, 12..19 the suffix, 20 the key
    // interval, 21 the tag interval in 10 ms units and 22 the repeat window in 100 ms units. Bytes
    // 23..31 stay zero.
    byte[] b = new byte[BLOCK_SIZE];
    b[0] = (byte) ((cut ? 0x01 : 0) | (cutFromEnd ? 0x02 : 0));
    b[1] = (byte) cutOffset;
    b[2] = (byte) cutLength;
    // The encoding is stored by ordinal, so reordering Encoding changes both this byte and what
    // fromBytes decodes.
    b[3] = (byte) encoding.ordinal();
    put(b, 4, prefix);
    put(b, 12, suffix);
    b[20] = (byte) keyIntervalMs;
    // Both intervals are already whole units, so nothing is lost here; e.g. 2550 ms becomes 255
    // and 25500 ms also becomes 255.
    b[21] = (byte) (tagIntervalMs / 10);
    b[22] = (byte) (repeatFilterMs / 100);
    return b;
  }

  static KeyboardFormat fromBytes(byte[] b, int payloadLength) {
    // A null block, or a payload too short to reach byte 22, decodes as DEFAULT.
    if (b == null || payloadLength < 23) return DEFAULT;
    int enc = b[3] & 0xff;
    // An unknown encoding ordinal decodes as HEX rather than failing.
    Encoding encoding = enc < Encoding.values().length ? Encoding.values()[enc] : Encoding.HEX;
    // A zero key interval falls back to the default.
    int keyIntervalMs = b[20] & 0xff;
    // Offset and length are clamped to 64, the same bound withCut enforces.
    return new KeyboardFormat(encoding, text(b, 4), text(b, 12),
        (b[0] & 0x01) != 0, (b[0] & 0x02) != 0,
        Math.min(64, b[1] & 0xff), Math.min(64, b[2] & 0xff),
        keyIntervalMs == 0 ? DEFAULT.keyIntervalMs : keyIntervalMs,
        (b[21] & 0xff) * 10, (b[22] & 0xff) * 100);
  }

  private static void put(byte[] b, int at, String s) {
    // One byte per char. typeable limits input to 8 ASCII chars, so a field never spills into the
    // next, and any unused tail stays zero for text().
    for (int i = 0; i < s.length(); i++) b[at + i] = (byte) s.charAt(i);
  }

  private static String text(byte[] b, int at) {
    StringBuilder sb = new StringBuilder(8);
    // Reads stop at the first zero byte or after 8 bytes, so a full 8-char field needs no
    // terminator.
    for (int i = at; i < at + 8 && b[i] != 0; i++) sb.append((char) (b[i] & 0xff));
    return sb.toString();
  }

  private static String typeable(String s, String what) {
    if (s == null) return "";
    // 8 is the width of the prefix and suffix fields in the encoded block.
    if (s.length() > 8) throw new IllegalArgumentException(what + " can be at most 8 characters");
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Allowed: printable ASCII 0x20..0x7e, plus newline and tab.
      if ((c < 0x20 || c > 0x7e) && c != '\n' && c != '\t')
        throw new IllegalArgumentException(what + " can only hold plain ASCII characters, \\n and \\t");
    }
    return s;
  }

  private static void check(int v, int lo, int hi, String what) {
    if (v < lo || v > hi) throw new IllegalArgumentException(what + " must be " + lo + ".." + hi);
  }

  @Override public boolean equals(Object o) {
    // Equality and hashCode both compare the encoded block, so they stay consistent with each
    // other.
    return o instanceof KeyboardFormat && Arrays.equals(toBytes(), ((KeyboardFormat) o).toBytes());
  }

  @Override public int hashCode() {
    return Arrays.hashCode(toBytes());
  }

  @Override public String toString() {
    return "KeyboardFormat{" + encoding
        + ", prefix=\"" + escape(prefix) + "\", suffix=\"" + escape(suffix) + "\""
        + (cut ? ", cut " + cutOffset + "+" + cutLength + (cutFromEnd ? " from end" : "") : "")
        + ", repeat " + repeatFilterMs + " ms}";
  }

  private static String escape(String s) {
    return s.replace("\n", "\\n").replace("\t", "\\t");
  }
}
