package in.mitazo.uhf.data;

import java.util.ArrayList;
import java.util.List;

/**
 * forSource returns formats in declaration order, so reordering constants reorders that list.
 */
public enum Fmt {
    EPC("EPC only", true, false, false, false, false),
    EPC_TID("EPC + TID", true, true, false, false, false),
    EPC_TID_USER("EPC + TID + User ID", true, true, true, false, false),
    EPC_TID_USER_BC("EPC + TID + User ID + Barcode", true, true, true, true, false),
    BARCODE("Barcode Only", false, false, false, true, false),
    // +Time variants: the same fields with a timestamp column appended.
    EPC_TIME("EPC + Time", true, false, false, false, true),
    BARCODE_TIME("Barcode + Time", false, false, false, true, true),
    EPC_TID_TIME("EPC + TID + Time", true, true, false, false, true),
    EPC_TID_USER_TIME("EPC + TID + User ID + Time", true, true, true, false, true),
    EPC_TID_USER_BC_TIME("EPC + TID + User ID + Barcode + Time", true, true, true, true, true);

    public final String label;
    public final boolean epc, tid, user, barcode;
    public final boolean time;   // adds a timestamp column

    /**
     * Argument order is epc, tid, user, barcode, time.
     */
    Fmt(String l, boolean e, boolean t, boolean u, boolean b, boolean tm) {
        label = l; epc = e; tid = t; user = u; barcode = b; time = tm;
    }

    /** Formats meaningful for a given output source (0=RFID, 1=Barcode, other=Both). */
    public static List<Fmt> forSource(int src) {
        List<Fmt> out = new ArrayList<>();
        for (Fmt f : values()) {
            boolean ok;
            // RFID keeps the six formats without a barcode field.
            if (src == 0) ok = !f.barcode;          // RFID: exclude formats with a barcode
            else if (src == 1) ok = f.barcode && !f.epc; // Barcode: barcode-only formats
            else ok = true;                          // Both: all
            if (ok) out.add(f);
        }
        return out;
    }
}
