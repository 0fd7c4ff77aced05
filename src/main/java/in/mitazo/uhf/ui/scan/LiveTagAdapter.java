package in.mitazo.uhf.ui.scan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.mitazo.uhf.R;
import in.mitazo.uhf.rfid.Proximity;
import in.mitazo.uhf.rfid.TagReading;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** One live-scan row: type + epc + meta. Rows may expand to show details (TID + User memory for RFID). */
public class LiveTagAdapter extends RecyclerView.Adapter<LiveTagAdapter.VH> {

    public interface OnExpandListener { void onExpand(TagReading t); }

    private final List<TagReading> items = new ArrayList<>();
    /**
     * Maps the type:epc key to a 1-based serial in detection order. Only setAll and clear reset
     * it.
     */
    private final HashMap<String, Integer> serials = new HashMap<>();
    private int serialCounter = 0;
    private final HashSet<String> expanded = new HashSet<>();
    private final SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private OnExpandListener expandListener;
    private boolean expandable = false;

    /** Row-expand mode on/off; turning it off collapses every row. */
    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
        // Collapsed rows are forgotten, so turning expansion back on starts with every row closed.
        if (!expandable) expanded.clear();
        notifyDataSetChanged();
    }

    /** True in LED mode: the user-memory row is captioned "RFU" instead of "USR". Presentation only.*/
    private boolean ledMode = false;
    public void setLedMode(boolean led) {
        // Skips the full rebind when nothing changed.
        if (ledMode == led) return;
        ledMode = led;
        notifyDataSetChanged();
    }
    /** Fired when a row is expanded. */
    public void setOnExpandListener(OnExpandListener l) { this.expandListener = l; }

    /**
     * Type is part of the key, so "QR:ABC" and "BARCODE:ABC" are separate rows with separate
     * serials.
     */
    private static String key(TagReading r) { return r.type + ":" + r.epc; }

    /**
     * @return true if the tag was a first-occurrence (an "insert"), false if it matched an
     *         existing row and was refreshed in place. Serial numbers follow detection order,
     *         so the earliest-detected tag gets S.No 1.
     */
    public boolean upsert(TagReading r, boolean isNewIgnored) {
        String k = key(r);
        if (serials.containsKey(k)) {
            // Duplicate of an already-detected tag: refresh its row in place,
            // leaving the position untouched.
            int pos = posOfKey(k);
            // pos is -1 only when the key has no row. In that case nothing is notified.
            if (pos >= 0) notifyItemChanged(pos);
            return false;
        }
        // New unique tag: assign serial number by detection order, then prepend to the list,
        // so position 0 is the latest detection.
        serials.put(k, ++serialCounter);
        items.add(0, r);
        notifyItemInserted(0);
        return true;
    }

    /** Linear scan by composite key. */
    private int posOfKey(String k) {
        for (int i = 0; i < items.size(); i++) {
            if (key(items.get(i)).equals(k)) return i;
        }
        return -1;
    }

    /** Replace the entire list. Serials follow detection order. */
    public void setAll(List<TagReading> list) {
        // Expanded keys are kept, so a row whose key is still present stays open after the
        // replace.
        items.clear();
        serials.clear();
        serialCounter = 0;
        // Sort earliest-detected first so S.No assignment matches the detection timeline.
        List<TagReading> sorted = new ArrayList<>(list);
        // Long.compare avoids overflow from subtraction. List.sort is stable, so equal firstSeen
        // values keep their input order.
        sorted.sort((a, b) -> Long.compare(a.firstSeen, b.firstSeen));
        for (TagReading r : sorted) {
            serials.put(key(r), ++serialCounter);
        }
        // Add to items in reverse sorted order (latest firstSeen at index 0).
        for (int i = sorted.size() - 1; i >= 0; i--) items.add(sorted.get(i));
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        serials.clear();
        serialCounter = 0;
        expanded.clear();
        notifyDataSetChanged();
    }

    public int size() { return items.size(); }

    /** Refresh a single card in place without a full rebind. */
    public void refresh(TagReading r) {
        int pos = posOfKey(key(r));
        if (pos >= 0) notifyItemChanged(pos);
    }

    @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int vt) {
        View v = LayoutInflater.from(p.getContext()).inflate(R.layout.item_live_tag, p, false);
        return new VH(v);
    }

    @Override public void onBindViewHolder(@NonNull VH h, int pos) {
        TagReading r = items.get(pos);
        Integer sn = serials.get(key(r));
        // Fallback when a key has no serial: count from the bottom. With 5 items, position 0 shows
        // 5.
        h.serial.setText(String.valueOf(sn != null ? sn : (items.size() - pos)));

        // Type chip with kind-coded colour.
        int accent;
        // Unknown types fall back to the primary colour.
        switch (r.type) {
            case "RFID":    accent = R.color.id_primary; break;
            case "BARCODE": accent = R.color.id_secondary; break;
            case "QR":      accent = R.color.id_warn; break;
            default:        accent = R.color.id_primary;
        }
        int color = h.itemView.getResources().getColor(accent, null);
        h.typeChip.setText(r.type);
        h.typeChip.setTextColor(color);

        h.epc.setText(r.epc);

        boolean hasUser = "RFID".equals(r.type) && r.userId != null && !r.userId.isEmpty();
        h.userId.setVisibility(hasUser ? View.VISIBLE : View.GONE);
        if (hasUser) h.userId.setText((ledMode ? "RFU" : "USR") + "  " + r.userId);

        if ("RFID".equals(r.type)) {
            h.meta.setText("x" + r.count + "  -  " + r.peakRssi + " dBm  -  "
                    + Proximity.fromRssi(r.peakRssi).label);
        } else {
            h.meta.setText("x" + r.count + "  -  " + r.type.toLowerCase(Locale.US));
        }
        h.time.setText(fmt.format(new Date(r.lastSeen)));

        // Expansion: RFID rows show EPC + TID + User memory, others show type + value.
        boolean open = expandable && expanded.contains(key(r));
        if (open) {
            h.detail.setVisibility(View.VISIBLE);
            h.detail.setText(detailText(r));
        } else {
            h.detail.setVisibility(View.GONE);
        }
        // The listener captures the reading bound at this moment. Each rebind replaces it.
        h.itemView.setOnClickListener(v -> {
            if (!expandable) return;
            String k = key(r);
            if (expanded.contains(k)) {
                expanded.remove(k);
            } else {
                expanded.add(k);
                // Fires only on expand, never on collapse.
                if (expandListener != null) expandListener.onExpand(r);
            }
            // Uses the current adapter position, because `pos` may be stale by the time of the
            // click.
            notifyItemChanged(h.getBindingAdapterPosition());
        });
    }

    private static String detailText(TagReading r) {
        if (!"RFID".equals(r.type)) {
            return "Type : " + r.type + "\nValue: " + r.epc + "\nReads: " + r.count;
        }
        return "EPC : " + r.epc
                + "\nTID : " + (r.tid != null && !r.tid.isEmpty() ? r.tid : "-")
                + "\nUser: " + (r.userId != null && !r.userId.isEmpty() ? r.userId : "-")
                + "\nRSSI: " + r.peakRssi + " dBm   Reads: " + r.count;
    }

    @Override public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final TextView serial;
        final TextView typeChip;
        final TextView epc;
        final TextView userId;
        final TextView meta;
        final TextView time;
        final TextView detail;
        VH(@NonNull View v) {
            super(v);
            serial   = v.findViewById(R.id.serial);
            typeChip = v.findViewById(R.id.type_chip);
            epc      = v.findViewById(R.id.epc);
            userId   = v.findViewById(R.id.user_id);
            meta     = v.findViewById(R.id.meta);
            time     = v.findViewById(R.id.time);
            detail   = v.findViewById(R.id.detail);
        }
    }
}
