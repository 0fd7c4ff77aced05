/*
 * Holds the expected targets loaded from parsed rows and marks them found as live tag readings
 * arrive. An index maps each normalised EPC (trimmed, upper-cased with the US locale) to its row
 * position, so readings match whatever their case or surrounding spaces, and setRows rebuilds that
 * index with the list. Methods that change or count targets are synchronized on the adapter.
 * onSeen updates a target without notifying, so the caller must refresh the list. Found rows show
 * metrics and can be tapped to reveal a detail line.
 */
package in.mitazo.uhf.ui.testing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.mitazo.uhf.R;
import in.mitazo.uhf.rfid.Proximity;
import in.mitazo.uhf.rfid.TagReading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the live targets list; targets are looked up by trimmed, upper-cased EPC.
 */
public class BulkTargetAdapter extends RecyclerView.Adapter<BulkTargetAdapter.VH> {

    /**
     * One expected tag plus what scanning has learned about it; onSeen overwrites the metric
     * fields and reset clears some of them.
     */
    public static class Target {
        public final String epc;
        public String assetName = "";
        public boolean found;
        public int rssi;
        public int frequency;
        public int count;
        public int phase;
        public String tid = "";
        public String userId = "";        // user memory
        public boolean expanded;          // metrics disclosure, tap-to-toggle
        public long firstFoundTime;       // wall-clock time of the first sighting

        /**
         * A null name becomes empty, so label() falls back to the EPC.
         */
        Target(String epc, String assetName) {
            this.epc = epc;
            this.assetName = assetName != null ? assetName : "";
        }

        /** Display label: asset name when known, else the EPC itself. */
        public String label() {
            return (assetName != null && !assetName.isEmpty()) ? assetName : epc;
        }
    }

    private final List<Target> items = new ArrayList<>();
    /**
     * If two rows normalise to the same key, the later put wins, so readings of that EPC only ever
     * update the later row.
     */
    private final HashMap<String, Integer> index = new HashMap<>();

    /** Replace the whole target list. */
    public synchronized void setRows(List<BulkParser.Row> rows) {
        items.clear();
        index.clear();
        for (BulkParser.Row r : rows) {
            // The position is taken before add, so it equals the index the new target lands at;
            // the first row maps to 0.
            index.put(key(r.epc), items.size());
            items.add(new Target(r.epc, r.name));
        }
        notifyDataSetChanged();
    }

    /**
     * Mark a live-scan tag as found and update its metrics (RSSI/count). Returns true
     * only on the FIRST sighting.
     */
    public synchronized boolean onSeen(TagReading r) {
        Integer pos = index.get(key(r.epc));
        // An EPC outside the list returns false and changes nothing.
        if (pos == null || pos < 0 || pos >= items.size()) return false;
        Target t = items.get(pos);
        // Read before found is set. Example: a second reading of the same EPC sees found already
        // true and returns false, yet still raises count to 2 and replaces rssi with this
        // reading's peak.
        boolean first = !t.found;
        t.found = true;
        // Zero means unset, so the time of the first sighting is kept until reset sets it back to
        // 0.
        if (t.firstFoundTime == 0) t.firstFoundTime = System.currentTimeMillis();
        t.count += 1;
        t.rssi = r.peakRssi;
        t.frequency = r.frequency;
        t.phase = r.phase;
        // A reading with no TID or user memory never erases values captured from an earlier
        // reading.
        if (r.tid != null && !r.tid.isEmpty()) t.tid = r.tid;
        if (r.userId != null && !r.userId.isEmpty()) t.userId = r.userId;
        return first;
    }

    /** Clear found state, counts and expansion. */
    public synchronized void reset() {
        for (Target t : items) {
            // rssi, frequency, phase, tid and userId are left as they are; while found is false
            // the row shows none of them.
            t.found = false; t.count = 0; t.firstFoundTime = 0; t.expanded = false;
        }
        notifyDataSetChanged();
    }

    public synchronized int foundCount() {
        int n = 0;
        // Counted by a full pass on each call rather than kept as a running total.
        for (Target t : items) if (t.found) n++;
        return n;
    }

    public synchronized int total() { return items.size(); }

    public synchronized boolean contains(String epc) {
        return epc != null && index.containsKey(key(epc));
    }

    private static String key(String epc) {
        // Null maps to the empty key; contains checks for null first and returns false.
        return epc == null ? "" : epc.trim().toUpperCase(Locale.US);
    }

    /** Snapshot copy so consumers never iterate live state. */
    public synchronized List<Target> snapshot() { return new ArrayList<>(items); }

    /** Live list reference; index-aligned, bounds-check caller. */
    public List<Target> getTargets() { return items; }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup p, int vt) {
        return new VH(LayoutInflater.from(p.getContext())
                .inflate(R.layout.item_bulk_target, p, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        Target t = items.get(pos);
        h.epc.setText(t.epc);
        // Shown as count, last peak RSSI and the proximity label derived from that RSSI.
        if (t.found) {
            h.meta.setText("×" + t.count + " · " + t.rssi + " dBm · "
                    + Proximity.fromRssi(t.rssi).label);
            h.status.setText("FOUND");
            h.status.setBackgroundResource(R.drawable.bg_chip_success);
            h.status.setTextColor(h.itemView.getResources().getColor(R.color.id_success, null));
        } else {
            h.meta.setText("not seen");
            h.status.setText("PENDING");
            h.status.setBackgroundResource(R.drawable.bg_chip_neutral);
            h.status.setTextColor(h.itemView.getResources().getColor(R.color.id_on_surface_variant, null));
        }
        // Detail appears only when the target is both found and expanded.
        if (t.found && t.expanded) {
            h.detail.setVisibility(View.VISIBLE);
            h.detail.setText(String.format(Locale.US, "RSSI: %d dBm\nReads: %d", t.rssi, t.count));
        } else {
            h.detail.setVisibility(View.GONE);
        }
        h.itemView.setOnClickListener(v -> {
            if (!t.found) return;          // pending targets have nothing to disclose
            // The flag lives on the Target, not the view holder, so it follows the target; setRows
            // builds new targets, so all start collapsed.
            t.expanded = !t.expanded;
            notifyItemChanged(pos);
        });
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final TextView epc, meta, status, detail;
        VH(@NonNull View v) {
            super(v);
            epc = v.findViewById(R.id.epc);
            meta = v.findViewById(R.id.meta);
            status = v.findViewById(R.id.status);
            detail = v.findViewById(R.id.detail);
        }
    }
}
