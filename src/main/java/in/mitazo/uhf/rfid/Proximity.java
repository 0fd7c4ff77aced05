package in.mitazo.uhf.rfid;

/**
 * Discrete proximity grade + its accent color: {@code fromRssi()} for signal paths and
 * {@code fromMinPower()} for the minimum-power path.
 */
public enum Proximity {
  VERY_CLOSE("Very Close", 0xFF3DDC84),
  CLOSE     ("Close",      0xFF8BE36B),
  NEAR      ("Near",       0xFFE5C04B),
  FAR       ("Far",        0xFFFF9F45),
  VERY_FAR  ("Very Far",   0xFFFF6B5E);

  public final String label;
  public final int color; // packed 0xAARRGGBB

  Proximity(String label, int color) {
    this.label = label;
    this.color = color;
  }

  /** Drop-in for a {@code .setTextColor(int)} call site. */
  public int colorInt() {
    return color;
  }

  // RSSI thresholds (dBm).
  public static Proximity fromRssi(int rssi) {
    // Checked from strongest down and the first match wins, so -48 is VERY_CLOSE and -49 is CLOSE.
    if (rssi >= -48) return VERY_CLOSE;
    if (rssi >= -60) return CLOSE;
    if (rssi >= -70) return NEAR;
    if (rssi >= -80) return FAR;
    return VERY_FAR;
  }

  /** 0..100 gauge value for a tag's signal, mapping -85 dBm -> 0 and -45 dBm -> 100, clamped. */
  public static int percentFromRssi(int rssi) {
    // Example: -65 dBm gives 20/40 = 0.5, so 50; -30 gives 137.5, clamped to 100; -90 gives -12.5,
    // clamped to 0.
    float v = (rssi + 85f) / 40f;
    return Math.max(0, Math.min(100, Math.round(100f * v)));
  }

  // Minimum-power thresholds (centidBm; 1/100 dBm).
  public static Proximity fromMinPower(int cdBm) {
    // Less power needed means a nearer tag, so comparisons run opposite to fromRssi: 600 is
    // VERY_CLOSE, 601 is CLOSE.
    if (cdBm <= 600)  return VERY_CLOSE; //  ~6 dBm
    if (cdBm <= 1000) return CLOSE;      // ~10 dBm
    if (cdBm <= 1500) return NEAR;       // ~15 dBm
    if (cdBm <= 2400) return FAR;        // ~24 dBm
    return VERY_FAR;
  }

  /** Grade for a 0..1 closeness score. */
  public static Proximity fromScore(float s) {
    if (s >= 0.80f) return VERY_CLOSE;
    if (s >= 0.60f) return CLOSE;
    if (s >= 0.40f) return NEAR;
    if (s >= 0.20f) return FAR;
    return VERY_FAR;
  }

  /** Closeness ∈ [0,1]: how near to the reader this grade is. */
  public float closeness() {
    // Each value sits inside its grade's fromScore band, so fromScore(g.closeness()) returns g;
    // keep that true if either table changes.
    switch (this) {
      case VERY_CLOSE: return 1.00f;
      case CLOSE:      return 0.78f;
      case NEAR:       return 0.55f;
      case FAR:        return 0.32f;
      default:         return 0.12f;
    }
  }
}
