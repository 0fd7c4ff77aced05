package in.mitazo.uhf.rfid.backend;

/** One tag read as a backend reports it. */
public class RawTag {
    public final String epc;
    /** Signal strength, in dBm. */
    public final int rssi;
    public final int frequencyKhz;
    public int phase;
    /** Data of the embedded-read bank, or "" when there is none. */
    public String embeddedHex = "";

    public RawTag(String epc, int rssi, int frequencyKhz) {
        this.epc = epc;
        this.rssi = rssi;
        this.frequencyKhz = frequencyKhz;
    }
}
