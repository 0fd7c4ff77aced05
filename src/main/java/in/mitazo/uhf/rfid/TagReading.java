package in.mitazo.uhf.rfid;

/**
 * One tag observation.
 */
public class TagReading {
  public static final String TYPE_RFID = "RFID";
  /** Barcode-captured codes. */
  public static final String TYPE_BARCODE = "BARCODE";
  public static final String TYPE_QR = "QR";

  public String epc = "";
  public String type = TYPE_RFID;
  public String userId = "";   // user memory ("" if the tag has none)
  /** Tag Identifier. */
  public String tid = "";

  public int rssi;             // most recent signal from inventory (dBm)
  /** Strongest (least negative) RSSI. */
  public int peakRssi = -127;
  /**
   * The constructing sighting counts as one; merge adds the later ones.
   */
  public int count = 1;        // times seen

  /** Metadata captured at inventory. */
  public int frequency;
  public int phase;
  public long firstSeen;
  public long lastSeen;

  public TagReading() {
  }

  public TagReading(String epc) {
    this.epc = epc;
  }

  /** Folds a re-sighting of the same EPC into this reading. */
  public void merge(int rssi, int frequency, int phase, long nowMs) {
    count++;
    this.rssi = rssi;
    if (rssi > peakRssi) peakRssi = rssi;
    // Zero is taken as not reported and keeps the earlier value.
    if (frequency != 0) this.frequency = frequency;
    if (phase != 0) this.phase = phase;
    this.lastSeen = nowMs;
  }

  /**
   * Reads per minute between first and last sighting. A minimum window of one second avoids a
   * divide-by-near-zero spike on the first reads.
   */
  public double hitsPerMinute() {
    // Example: 30 reads over 500 ms use the 1000 ms floor, giving 1800 per minute; over 10000 ms
    // they give 180.
    long window = Math.max(1000L, lastSeen - firstSeen);
    return count * 60000.0 / window;
  }

  @Override
  public String toString() {
    return epc;
  }
}
