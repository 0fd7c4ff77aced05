package in.mitazo.ucr10.internal;

/** A single tag report. */
public class ReadTag {
    /**
     * Antenna defaults to 1, and phase, protocol type and frequency default to 0.
     */
    public int antId = 1;
    public int phase = 0;
    public int ProType = 0;
    public int FreqKhz = 0;
    public String epcId;
    public int PC_Word;
    public String memId;
    /** The raw RSSI value from the reader. */
    public int rssi;
}
