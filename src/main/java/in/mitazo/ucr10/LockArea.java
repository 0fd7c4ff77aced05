package in.mitazo.ucr10;

/** An ISO 18000-6C memory area that can be locked. */
public enum LockArea {
  /**
   * The codes run 0..4 in declaration order, matching the ordinals.
   */
  KILL_PASSWORD(0),
  ACCESS_PASSWORD(1),
  EPC(2),
  TID(3),
  USER(4);
  public final int code;

  LockArea(int code) {
    this.code = code;
  }
}
