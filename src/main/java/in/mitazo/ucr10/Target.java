package in.mitazo.ucr10;

/** ISO 18000-6C inventory target flag. */
public enum Target {
  /**
   * The constants have no explicit code; only their ordinal order distinguishes them.
   */
  A,
  B,
  A_THEN_B,
  B_THEN_A
}
