package in.mitazo.ucr10;

/** Reader identity. */
public final class ReaderInfo {

  public final String firmware;
  public final String serial;
  /** Current RF power, in dBm. */
  public final int powerDbm;
  public final Region region;
  /** Hardware module code reported by the reader. */
  public final int moduleType;

  ReaderInfo(String firmware, String serial, int powerDbm, Region region, int moduleType) {
    this.firmware = firmware;
    // A null serial is stored as empty, so toString's isEmpty check works. The firmware is not
    // guarded.
    this.serial = serial == null ? "" : serial;
    this.powerDbm = powerDbm;
    this.region = region;
    this.moduleType = moduleType;
  }

  @Override public String toString() {
    return "UCR10 · FW " + firmware + (serial.isEmpty() ? "" : " · SN " + serial);
  }
}
