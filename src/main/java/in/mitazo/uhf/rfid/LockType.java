package in.mitazo.uhf.rfid;

/** What to do to a {@link LockObj}. Values map consecutively from the spinner position. */
public enum LockType {
  UNLOCK,
  LOCK,
  PERMALOCK;

  /**
   * Positions 0 and 1 map directly; every other value, negatives included, yields PERMALOCK.
   */
  public static LockType fromSpinner(int idx) {
    switch (idx) {
      case 0:  return UNLOCK;
      case 1:  return LOCK;
      default: return PERMALOCK;
    }
  }
}
