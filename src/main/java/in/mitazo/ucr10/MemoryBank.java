package in.mitazo.ucr10;

/** An ISO 18000-6C memory bank. */
public enum MemoryBank {
  /**
   * The bank codes run 0..3 in declaration order, matching the ordinals.
   */
  RESERVED(0), EPC(1), TID(2), USER(3);
  public final int code;

  MemoryBank(int code) {
    this.code = code;
  }
}
