/*
 * Lists bulk targets as rows that show only each target's label, coloured by the found or pending
 * mode fixed at construction. submit copies the given list in and rebinds every row. Which rows
 * are open is kept by EPC in a set apart from the rows, and submit leaves that set alone, so a
 * resubmitted EPC keeps its state. A tap toggles one EPC, and setAllExpanded rebuilds the set from
 * the rows currently held.
 */
package in.mitazo.uhf.ui.testing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.mitazo.uhf.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Clean row adapter for the checker's Pending / Found lists. Shows ONLY the asset name (else the
 * EPC), with a chevron hinting at the details. Tapping a row expands it to reveal the full
 * EPC + live metrics; {@link #setAllExpanded(boolean)} flips every row.
 */
public class AssetRowAdapter extends RecyclerView.Adapter<AssetRowAdapter.VH> {

    private final List<BulkTargetAdapter.Target> data = new ArrayList<>();
    /**
     * Keyed by exact EPC string, not by position, so an open row stays open when submit reorders
     * the same targets.
     */
    private final Set<String> expandedEpcs = new HashSet<>();
    private final SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.US);

    @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int vt) {
        return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_asset_row, p, false));
    }

    @Override public void onBindViewHolder(@NonNull VH h, int pos) {
        BulkTargetAdapter.Target t = data.get(pos);
        h.name.setText(t.label());
        h.name.setTextColor(h.itemView.getResources().getColor(
                foundMode ? R.color.id_success : R.color.id_on_surface, null));

        boolean open = expandedEpcs.contains(t.epc);
        h.chevron.setRotation(open ? 180f : 0f);
        if (open) {
            h.detail.setVisibility(View.VISIBLE);
            StringBuilder d = new StringBuilder().append("EPC   ").append(t.epc);
            // In found mode the detail gives the first sighting time, read count and RSSI; a
            // firstFoundTime of 0 means no time was recorded and shows a dash.
            if (foundMode) {
                d.append("\nFound ").append(t.firstFoundTime > 0
                        ? time.format(new Date(t.firstFoundTime)) : "—");
                d.append("\nReads ").append(t.count);
                d.append("\nRSSI  ").append(t.rssi).append(" dBm");
            } else {
                d.append("\nnot seen yet");
            }
            h.detail.setText(d.toString());
        } else {
            h.detail.setVisibility(View.GONE);
        }

        h.itemView.setOnClickListener(v -> {
            // remove returns false only when the EPC was not open, so this one line toggles: an
            // open row closes and a closed row opens.
            if (!expandedEpcs.remove(t.epc)) expandedEpcs.add(t.epc);
            notifyItemChanged(pos);
        });
    }

    @Override public int getItemCount() { return data.size(); }

    /**
     * Fixed per adapter and used for both the name colour and the detail contents, so each list
     * needs its own instance.
     */
    private final boolean foundMode;

    public AssetRowAdapter(boolean foundMode) { this.foundMode = foundMode; }

    public void submit(List<BulkTargetAdapter.Target> list) {
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }

    /** Expand or collapse EPC details on every row. */
    public void setAllExpanded(boolean expanded) {
        expandedEpcs.clear();
        // Expanding adds only the EPCs of rows held now, so rows submitted later start collapsed.
        if (expanded) for (BulkTargetAdapter.Target t : data) expandedEpcs.add(t.epc);
        notifyDataSetChanged();
    }

    static class VH extends RecyclerView.ViewHolder {
        final TextView name, detail;
        final ImageView chevron;
        VH(@NonNull View v) {
            super(v);
            name    = v.findViewById(R.id.name);
            detail  = v.findViewById(R.id.detail);
            chevron = v.findViewById(R.id.chevron);
        }
    }
}
