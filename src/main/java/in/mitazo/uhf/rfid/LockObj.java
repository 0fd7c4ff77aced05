package in.mitazo.uhf.rfid;

/**
 * What a LOCK action targets. The values map consecutively, straight off the spinner position.
 */
public enum LockObj {
  KILL_PASSWORD,
  ACCESS_PASSWORD,
  EPC,
  TID,
  USER;

  /**
   * Positions 0 to 3 map in order; any other value, negatives included, yields USER.
   */
  public static LockObj fromSpinner(int idx) {
    switch (idx) {
      case 0:  return KILL_PASSWORD;
      case 1:  return ACCESS_PASSWORD;
      case 2:  return EPC;
      case 3:  return TID;
      default: return USER;
    }
  }
}
