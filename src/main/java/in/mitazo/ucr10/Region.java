package in.mitazo.ucr10;

/** A frequency region, given as the reader's band and channel window. */
public enum Region {
  US(2, 0, 49, "902.75–927.25 MHz"),
  INDIA(4, 0, 9, "865.1–866.9 MHz"),
  EU(4, 0, 14, "865.1–867.9 MHz"),
  CHINA(1, 0, 19, "920.125–924.875 MHz"),
  CHINA_LOW(8, 0, 19, "840.125–844.875 MHz"),
  KOREA(3, 0, 31, "917.1–923.3 MHz"),
  ALL(0, 0, 60, "840–960 MHz");

  public final int band, minChannel, maxChannel;
  public final String range;

  Region(int band, int minChannel, int maxChannel, String range) {
    this.band = band;
    this.minChannel = minChannel;
    this.maxChannel = maxChannel;
    this.range = range;
  }

  /** The region matching a reader's band + channel window, or null for a setting we don't name. */
  public static Region of(int band, int minChannel, int maxChannel) {
    // INDIA and EU share band 4 and channel 0 and differ only in maxChannel. An exact match on all
    // three is needed, and the first one in declaration order wins.
    for (Region r : values())
      if (r.band == band && r.minChannel == minChannel && r.maxChannel == maxChannel) return r;
    return null;
  }
}
