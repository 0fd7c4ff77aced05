/*
 * RecyclerView adapter that keeps every imported item plus a set of found EPCs and renders a
 * filtered, reordered copy of the items. Each mutator changes state and then calls rebuild, which
 * recomputes the shown list from all and refreshes the whole view. Binding reads shown by position
 * and checks found to style each row. Found state is matched by exact EPC string, so callers must
 * pass EPCs in the same form as Item.epc.
 */
package in.mitazo.uhf.ui.custom;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.mitazo.uhf.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The scanning list. Every imported row is shown (dimmed when not yet found, marked "FOUND" when it
 * has been), so the operator sees what is left. A text filter and a "found only" toggle are both
 * applied before rendering.
 */
public class ItemRowAdapter extends RecyclerView.Adapter<ItemRowAdapter.VH> {

    private final List<ItemSheet.Item> all = new ArrayList<>();
    private final List<ItemSheet.Item> shown = new ArrayList<>();
    /**
     * Repeats are ignored. It can hold EPCs that match no row in all, so foundCount may exceed the
     * number of found rows.
     */
    private final Set<String> found = new LinkedHashSet<>();
    private boolean foundOnly = false;
    /**
     * Stored already trimmed and lower-cased, so rebuild can compare it with contains directly.
     */
    private String query = "";
    private OnItemClick click;

    public interface OnItemClick {
        void onItem(ItemSheet.Item item, boolean isFound);
    }

    public void setOnItemClick(OnItemClick l) { this.click = l; }

    public void setItems(List<ItemSheet.Item> items) {
        all.clear();
        if (items != null) all.addAll(items);
        rebuild();
    }

    public boolean markFound(String epc) {
        if (epc == null) return false;
        // The list is rebuilt only for a new EPC, so repeated reads of one tag cause no redraw.
        // The return value tells the caller whether this was a first sighting.
        boolean added = found.add(epc);
        if (added) rebuild();
        return added;
    }

    public void clearFound() {
        found.clear();
        rebuild();
    }

    public int foundCount() { return found.size(); }
    public int totalCount() { return all.size(); }

    /**
     * Returns a copy, so callers cannot change the adapter's found set.
     */
    public Set<String> foundEpcs() { return new LinkedHashSet<>(found); }

    public void setFoundOnly(boolean foundOnly) {
        this.foundOnly = foundOnly;
        rebuild();
    }

    public void setQuery(String q) {
        query = q == null ? "" : q.trim().toLowerCase(Locale.US);
        rebuild();
    }

    /** Items still to be found. */
    public List<ItemSheet.Item> missing() {
        List<ItemSheet.Item> out = new ArrayList<>();
        for (ItemSheet.Item it : all) if (!found.contains(it.epc)) out.add(it);
        return out;
    }

    private void rebuild() {
        shown.clear();
        for (ItemSheet.Item it : all) {
            if (foundOnly && !found.contains(it.epc)) continue;
            // This is a case-insensitive substring match on either name or EPC. For example, query
            // "a1" keeps an item whose EPC contains "A1" even if its name does not.
            if (!query.isEmpty() && !it.name.toLowerCase(Locale.US).contains(query)
                    && !it.epc.toLowerCase(Locale.US).contains(query)) continue;
            shown.add(it);
        }
        // Found items float to the top; within each group keep file order.
        shown.sort((a, b) -> {
            boolean fa = found.contains(a.epc), fb = found.contains(b.epc);
            if (fa != fb) return fa ? -1 : 1;
            return 0;
        });
        // The whole list is refreshed because filtering and sorting can move any row.
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_custom_row, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int position) {
        ItemSheet.Item it = shown.get(position);
        boolean isFound = found.contains(it.epc);

        h.name.setText(it.name);
        h.epc.setText(it.epc);
        h.status.setText(isFound ? "FOUND" : "—");
        h.status.setBackgroundResource(isFound ? R.drawable.bg_chip_success : R.drawable.bg_chip_neutral);
        h.status.setTextColor(h.itemView.getResources().getColor(
                isFound ? R.color.id_success : R.color.id_on_surface_variant, null));
        h.itemView.setAlpha(isFound ? 1.0f : 0.55f);

        // isFound is captured at bind time. It stays current because every state change triggers a
        // full rebind.
        h.itemView.setOnClickListener(v -> {
            if (click != null) click.onItem(it, isFound);
        });
    }

    @Override
    public int getItemCount() { return shown.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final TextView name, epc, status;
        VH(View v) {
            super(v);
            name   = v.findViewById(R.id.item_name);
            epc    = v.findViewById(R.id.item_epc);
            status = v.findViewById(R.id.item_status);
        }
    }
}
