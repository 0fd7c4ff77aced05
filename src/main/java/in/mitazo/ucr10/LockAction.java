package in.mitazo.ucr10;

/** What a lock operation does to an area. */
public enum LockAction {
  /**
   * The codes run 0..3 in declaration order, matching the ordinals.
   */
  UNLOCK(0),
  PERMANENT_UNLOCK(1),
  LOCK(2),
  PERMANENT_LOCK(3);
  public final int code;

  LockAction(int code) {
    this.code = code;
  }
}
