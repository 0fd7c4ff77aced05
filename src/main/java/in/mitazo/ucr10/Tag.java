package in.mitazo.ucr10;

/** One read of an RFID tag. */
public final class Tag {

  /** The tag's EPC. */
  public final String epc;
  /** The raw RSSI value. See {@link #rssi} for the same value in dBm. */
  public final int rawRssi;
  /** {@link #rawRssi} converted to dBm. */
  public final int rssi;
  /** The channel frequency of this read, in kHz. */
  public final int frequencyKhz;
  /** The reader's phase value for this read. */
  public final int phase;
  /** The tag memory data read along with it, or an empty string when there is none. */
  public final String data;
  /** When the read was observed. */
  public final long timestamp;

  Tag(String epc, int rawRssi, int frequencyKhz, int phase, String data, long timestamp) {
    this.epc = epc;
    this.rawRssi = rawRssi;
    // The dBm value is derived once here from rawRssi.
    this.rssi = Ucr10Reader.rssiDbm(rawRssi);
    this.frequencyKhz = frequencyKhz;
    this.phase = phase;
    // Null data is stored as empty, so toString's isEmpty check holds.
    this.data = data == null ? "" : data;
    this.timestamp = timestamp;
  }

  /**
   * Only data changes; every other field, including the timestamp, carries over.
   */
  Tag withData(String data) {
    return new Tag(epc, rawRssi, frequencyKhz, phase, data, timestamp);
  }

  @Override public String toString() {
    return epc + " " + rssi + " dBm" + (data.isEmpty() ? "" : " data=" + data);
  }
}
