/*
 * Shows saved scan sessions as RecyclerView cards, queried from SessionRepository by the search
 * text and sorted locally by the sort spinner. The adapter draws from sessions, while the three
 * sets and the map keep per-id state that survives rebinding: which cards are selected, which are
 * open, and the tags already loaded. A non-empty selection brings up a bar for bulk Excel, PDF or
 * delete. Export gathers every chosen session's tags through separate asynchronous loads, builds
 * one table on a background thread, and hands the file to share on the UI thread.
 */
package in.mitazo.uhf.ui.inventory;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.mitazo.uhf.R;
import in.mitazo.uhf.data.SessionRepository;
import in.mitazo.uhf.data.db.SessionEntity;
import in.mitazo.uhf.data.db.TagEntity;
import in.mitazo.uhf.export.TagExporter;
import in.mitazo.uhf.util.Feedback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Sessions (More › Sessions): the saved scans as cards that search, sort, expand to their tags, rename,
 * export to Excel / PDF and delete, one at a time or as a selection.
 */
public class InventoryFragment extends Fragment {

    /** The Scan tab's export columns. */
    private static final String[] HEADERS = {"Type", "EPC / Code", "TID", "User", "Barcode",
            "Time", "Peak RSSI", "Count"};

    private SessionRepository repo;
    private EditText search;
    private Spinner sort;
    private TextView empty, selectionCount;
    private View selectionBar;
    /**
     * The sorted list the adapter binds from; show replaces its contents as a whole.
     */
    private final List<SessionEntity> sessions = new ArrayList<>();
    /** Selected session ids; a selection is on while it holds any. */
    private final Set<Long> selected = new LinkedHashSet<>();
    /**
     * Ids of cards currently open; a card is open exactly while its id is here.
     */
    private final Set<Long> expanded = new LinkedHashSet<>();
    /**
     * Tags per session id. Filled each time a card opens and kept after it closes, so a reopened
     * card briefly shows the previous rows until the reload lands.
     */
    private final Map<Long, List<TagEntity>> tags = new HashMap<>();
    private final CardAdapter adapter = new CardAdapter();
    /**
     * Used only while binding cards on the UI thread; write makes its own formatter for its worker
     * thread.
     */
    private final SimpleDateFormat when = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inventory, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        repo = new SessionRepository(requireContext());
        search = v.findViewById(R.id.search);
        sort = v.findViewById(R.id.sort_spinner);
        empty = v.findViewById(R.id.empty);
        selectionBar = v.findViewById(R.id.selection_bar);
        selectionCount = v.findViewById(R.id.selection_count);
        RecyclerView list = v.findViewById(R.id.session_list);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) { }
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) { }
            // Every edit re-queries the repository with the new text.
            @Override public void afterTextChanged(Editable e) { load(); }
        });
        sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Re-sorts the current list without re-querying. A copy is passed because show clears
            // sessions before refilling it, and passing sessions itself would empty the list being
            // copied.
            @Override public void onItemSelected(AdapterView<?> p, View view, int pos, long id) { show(new ArrayList<>(sessions)); }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        });

        v.findViewById(R.id.sel_all).setOnClickListener(b -> {
            Feedback.tap(b);
            // Adds every listed session, so sessions hidden by the search are not selected.
            for (SessionEntity s : sessions) selected.add(s.id);
            refreshSelection();
        });
        v.findViewById(R.id.sel_excel).setOnClickListener(b -> { Feedback.tap(b); export(chosen(), true); });
        v.findViewById(R.id.sel_pdf).setOnClickListener(b -> { Feedback.tap(b); export(chosen(), false); });
        v.findViewById(R.id.sel_delete).setOnClickListener(b -> { Feedback.tap(b); confirmDelete(chosen()); });
        v.findViewById(R.id.sel_close).setOnClickListener(b -> {
            Feedback.tap(b);
            selected.clear();
            refreshSelection();
        });
        load();
    }

    /** Re-queries by the search text. */
    private void load() {
        // The repository calls show with the result; show checks isAdded because the reply can
        // arrive after the fragment has left.
        repo.loadSessions(search.getText().toString(), this::show);
    }

    private void show(List<SessionEntity> list) {
        if (!isAdded()) return;
        Comparator<SessionEntity> order;
        // Positions 1, 2 and 3 sort oldest first, by name ignoring case, and by most unique tags.
        // Any other position sorts newest first. The swapped arguments (b before a) give the
        // descending orders.
        switch (sort.getSelectedItemPosition()) {
            case 1: order = Comparator.comparingLong(s -> s.createdAt); break;
            case 2: order = Comparator.comparing(s -> s.name, String.CASE_INSENSITIVE_ORDER); break;
            case 3: order = (a, b) -> Integer.compare(b.uniqueTags, a.uniqueTags); break;
            default: order = (a, b) -> Long.compare(b.createdAt, a.createdAt); break;
        }
        // Sorts the given list in place before copying it into sessions.
        list.sort(order);
        sessions.clear();
        sessions.addAll(list);
        // A selection keeps only sessions that are still listed.
        Set<Long> ids = new LinkedHashSet<>();
        for (SessionEntity s : sessions) ids.add(s.id);
        // If three sessions are selected and a new search hides one, the selection drops to two,
        // so bulk actions never reach rows the user cannot see.
        selected.retainAll(ids);
        empty.setVisibility(sessions.isEmpty() ? View.VISIBLE : View.GONE);
        refreshSelection();
    }

    private void refreshSelection() {
        selectionBar.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE);
        selectionCount.setText(selected.size() + " selected");
        // Rebinds every card so each checkbox matches selected after any change.
        adapter.notifyDataSetChanged();
    }

    private List<SessionEntity> chosen() {
        List<SessionEntity> out = new ArrayList<>();
        // Returns sessions in on-screen order, not the order they were ticked.
        for (SessionEntity s : sessions) if (selected.contains(s.id)) out.add(s);
        return out;
    }

    private void rename(SessionEntity s) {
        EditText input = new EditText(requireContext());
        input.setText(s.name);
        new AlertDialog.Builder(requireContext())
                .setTitle("Rename session")
                .setView(input)
                .setPositiveButton("Rename", (d, w) -> {
                    String name = input.getText().toString().trim();
                    // A blank name is ignored. A successful rename reloads the list so its sort
                    // position updates.
                    if (!name.isEmpty()) repo.rename(s, name, this::load);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void confirmDelete(List<SessionEntity> list) {
        // Nothing to delete means no dialog at all.
        if (list.isEmpty()) return;
        new AlertDialog.Builder(requireContext())
                .setTitle(list.size() == 1 ? "Delete \u201C" + list.get(0).name + "\u201D?" : "Delete " + list.size() + " sessions?")
                .setMessage("The saved tags go with them. This can't be undone.")
                .setPositiveButton("Delete", (d, w) -> {
                    for (SessionEntity s : list) {
                        selected.remove(s.id);
                        repo.deleteSession(s, null);
                    }
                    // Queued after the deletes on the repository's one thread.
                    repo.loadSessions(search.getText().toString(), sessions -> {
                        show(sessions);
                        // The count comes from the list captured when the dialog opened, not from
                        // what the reload returns.
                        Toast.makeText(getContext(), list.size() == 1 ? "Session deleted"
                                : list.size() + " sessions deleted", Toast.LENGTH_SHORT).show();
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** One file with the tags of every session given; several sessions get a leading Session column. */
    private void export(List<SessionEntity> list, boolean xlsx) {
        if (list.isEmpty()) return;
        // Null slots are filled first so each reply can be stored at its session's index with set,
        // whatever order the loads finish in.
        List<List<TagEntity>> parts = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) parts.add(null);
        // A one-element array serves as a counter the lambdas can change. With 3 sessions it goes
        // 3, 2, 1, 0, and write starts on the reply that brings it to 0.
        int[] left = {list.size()};
        for (int i = 0; i < list.size(); i++) {
            final int k = i;
            repo.loadTags(list.get(i).id, rows -> {
                parts.set(k, rows);
                if (--left[0] == 0) write(list, parts, xlsx);
            });
        }
    }

    private void write(List<SessionEntity> list, List<List<TagEntity>> parts, boolean xlsx) {
        boolean several = list.size() > 1;
        // A single session names the file after itself; several use the title Sessions.
        String title = several ? "Sessions" : list.get(0).name;
        // Table building and file writing run on a new thread; sharing and the failure toast go
        // back through runUi.
        new Thread(() -> {
            try {
                TagExporter ex = new TagExporter(requireContext());
                List<String> headers = new ArrayList<>();
                if (several) headers.add("Session");
                for (String h : HEADERS) headers.add(h);
                // A separate formatter is made here because SimpleDateFormat is not safe to share
                // across threads, and the field one is used on the UI thread.
                SimpleDateFormat tf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                List<String[]> rows = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    for (TagEntity t : parts.get(i)) {
                        List<String> row = new ArrayList<>();
                        if (several) row.add(list.get(i).name);
                        row.add(t.type);
                        row.add(t.epc);
                        row.add(t.tid);
                        row.add(t.userId);
                        // The Barcode column repeats the code for non-RFID rows and stays empty
                        // for RFID rows, whose code is an EPC.
                        row.add("RFID".equals(t.type) ? "" : t.epc);
                        row.add(tf.format(new Date(t.lastSeen)));
                        row.add(t.peakRssi + " dBm");
                        row.add(String.valueOf(t.count));
                        rows.add(row.toArray(new String[0]));
                    }
                }
                String[] h = headers.toArray(new String[0]);
                // The MIME type given to share below has to match the format chosen here.
                File f = xlsx ? ex.exportXlsx(title, h, rows) : ex.exportPdf(title, h, rows);
                runUi(() -> ex.share(f, xlsx
                        ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                        : "application/pdf"));
            } catch (Exception e) {
                // Any exception from building or writing becomes a long toast with its message;
                // runUi drops it if the fragment is no longer attached.
                runUi(() -> Toast.makeText(getContext(), "Export failed: " + e.getMessage(),
                        Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private void toggleExpand(SessionEntity s) {
        // remove returns true when the card was open, which closes it. Otherwise the card is
        // marked open and its tags are requested, and the callback's notify draws them once they
        // arrive.
        if (!expanded.remove(s.id)) {
            expanded.add(s.id);
            repo.loadTags(s.id, rows -> {
                tags.put(s.id, rows);
                adapter.notifyDataSetChanged();
            });
        }
        // Redraws at once so the card opens or closes without waiting for the load.
        adapter.notifyDataSetChanged();
    }

    private void runUi(Runnable r) {
        // While the fragment is detached the runnable is dropped, so no share or toast happens.
        if (isAdded()) requireActivity().runOnUiThread(r);
    }

    // ---- cards --------------------------------------------------------------------------------

    private final class CardAdapter extends RecyclerView.Adapter<CardAdapter.VH> {

        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int vt) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_session_card, p, false));
        }

        @Override public void onBindViewHolder(@NonNull VH h, int pos) {
            SessionEntity s = sessions.get(pos);
            // The serial is the 1-based position in the current sort, so it changes with sorting
            // and filtering.
            h.serial.setText(String.valueOf(pos + 1));
            h.name.setText(s.name);
            h.datetime.setText(when.format(new Date(s.createdAt)));
            h.tagCount.setText(s.uniqueTags + (s.uniqueTags == 1 ? " tag" : " tags"));
            h.totalReads.setText(s.totalReads + " reads");
            // The listener is detached before setChecked; otherwise a recycled holder's old
            // listener would fire and add or remove the previous session's id.
            h.selectBox.setOnCheckedChangeListener(null);
            h.selectBox.setChecked(selected.contains(s.id));
            h.selectBox.setOnCheckedChangeListener((b, on) -> {
                if (on) selected.add(s.id); else selected.remove(s.id);
                // Posted so the selection bar and the full rebind run after the checkbox callback
                // returns, not from inside it.
                b.post(InventoryFragment.this::refreshSelection);
            });

            boolean open = expanded.contains(s.id);
            h.expandHint.setText(open ? "Tap to hide the tags · tap the name to rename" : "Tap to show the tags");
            h.expand.setVisibility(open ? View.VISIBLE : View.GONE);
            // Tag lines follow the buttons row, which is the first child.
            h.expand.removeViews(1, h.expand.getChildCount() - 1);
            List<TagEntity> rows = tags.get(s.id);
            // Until loadTags replies, rows is null and an open card shows only its buttons.
            if (open && rows != null) {
                for (TagEntity t : rows) {
                    TextView line = new TextView(h.itemView.getContext());
                    line.setTypeface(android.graphics.Typeface.MONOSPACE);
                    line.setTextSize(12f);
                    line.setText(t.type + "  " + t.epc + "  x" + t.count + "  " + t.peakRssi + " dBm");
                    h.expand.addView(line);
                }
            }
            // A tap anywhere on the card toggles it, but the name has its own listener that
            // renames instead.
            h.itemView.setOnClickListener(v -> toggleExpand(s));
            h.name.setOnClickListener(v -> rename(s));
            // A single-session list means the export has no Session column and is titled with this
            // session's name.
            h.btnExcel.setOnClickListener(v -> { Feedback.tap(v); export(List.of(s), true); });
            h.btnPdf.setOnClickListener(v -> { Feedback.tap(v); export(List.of(s), false); });
            h.btnDelete.setOnClickListener(v -> { Feedback.tap(v); confirmDelete(List.of(s)); });
        }

        @Override public int getItemCount() { return sessions.size(); }

        /**
         * Holds each card's views, looked up once when the card is inflated and reused across
         * binds.
         */
        final class VH extends RecyclerView.ViewHolder {
            final TextView serial, name, datetime, tagCount, totalReads, expandHint;
            final CheckBox selectBox;
            final LinearLayout expand;
            final ImageView btnExcel, btnPdf, btnDelete;

            VH(@NonNull View v) {
                super(v);
                serial = v.findViewById(R.id.serial);
                name = v.findViewById(R.id.name);
                datetime = v.findViewById(R.id.datetime);
                tagCount = v.findViewById(R.id.tag_count);
                totalReads = v.findViewById(R.id.total_reads);
                expandHint = v.findViewById(R.id.expand_hint);
                selectBox = v.findViewById(R.id.select_box);
                expand = v.findViewById(R.id.expand);
                btnExcel = v.findViewById(R.id.btn_excel);
                btnPdf = v.findViewById(R.id.btn_pdf);
                btnDelete = v.findViewById(R.id.btn_delete);
            }
        }
    }
}
