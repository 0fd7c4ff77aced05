/*
 * Counts the rows of an imported spreadsheet against live RFID reads and then reports the result.
 * A picked .xlsx is parsed on a background thread into an ItemSheet, whose items fill the adapter
 * and whose columns fill the group-by spinner. While scanning, reader work runs on the
 * single-thread readerExec. A main-thread poll every 250 ms matches the reader's snapshot against
 * the sheet and marks hits found in the adapter. The adapter's found set is the one shared state
 * that the progress text, the dashboard charts and the export all read, while trigger, pause and
 * hide events stop any running scan.
 */
package in.mitazo.uhf.ui.custom;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.mitazo.uhf.R;
import in.mitazo.uhf.data.Prefs;
import in.mitazo.uhf.export.TagExporter;
import in.mitazo.uhf.rfid.TagReading;
import in.mitazo.uhf.rfid.TriggerBus;
import in.mitazo.uhf.rfid.UhfManager;
import in.mitazo.uhf.ui.custom.charts.BarChartView;
import in.mitazo.uhf.ui.custom.charts.LineChartView;
import in.mitazo.uhf.ui.custom.charts.PieChartView;
import in.mitazo.uhf.util.Feedback;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * CustomScan — a generic counting layer over a user-supplied sheet:
 *
 *   1. The user imports their own sheet (any columns).
 *   2. They scan with the gun — found tags highlight; progress updates live.
 *   3. A dashboard shows completion, mix, progress and missing,
 *      broken down by a column of the user's choice.
 *   4. Export a counting report (Excel / PDF).
 */
public class CustomScanFragment extends Fragment implements TriggerBus.Listener, UhfManager.InventoryListener {

    /**
     * Set in onViewCreated; connect, power changes and start or stop of inventory go to readerExec
     * or a background thread, never straight to the main thread.
     */
    private UhfManager uhf;
    private Prefs prefs;

    // Sheet state
    private ItemSheet sheet;

    // Views — state panes
    private View emptyState;
    /**
     * The two panes are visible only while a loaded sheet is ok(); showDash picks which one, and
     * the empty state covers the no-sheet case.
     */
    private View paneScan;
    private View paneDash;
    /**
     * Segmented control: the selected segment gets bg_segment_selected and the on-primary text
     * colour, the other gets no background and the surface-variant colour.
     */
    private TextView segScan, segDash;
    private TextView progressText, sheetName, statusPill, missingText;

    // Scan pane
    private TextView foundFilter;
    private ImageView scanBtn;
    private EditText searchInput;
    private RecyclerView list;
    private ItemRowAdapter adapter;
    /**
     * Volatile because the main thread writes it while the readerExec task reads it before calling
     * startInventory, so a stop made during connect keeps inventory from starting.
     */
    private volatile boolean scanning;
    /**
     * Kept across imports so showSheetState reopens the last pane; onTriggerDown also checks it,
     * so the trigger starts no scan while the dashboard shows.
     */
    private boolean showingDash = false;

    // Dashboard pane
    private Spinner groupBy;
    private PieChartView chartCompletion, chartMix;
    private BarChartView chartProgress, chartCounts, chartMissing;
    private LineChartView chartProgressLine;

    /** Cap on dashboard bar groups; the rest fold into one "Other" bar. */
    private static final int MAX_CHART_GROUPS = 12;

    // Power quick-panel popup anchored to the power button.
    private PopupWindow powerPopup;
    /**
     * Label on the power button; updated while the seek bar is dragged and again after onResume
     * reconnects.
     */
    private TextView powerVal;

    private ActivityResultLauncher<Intent> picker;

    /**
     * A single thread runs reader tasks in the order they are submitted, so a stop queued after a
     * start runs after it.
     */
    private final ExecutorService readerExec = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler, so pollTick and the view updates it causes run on the UI thread.
     */
    private final Handler uiPoll = new Handler(Looper.getMainLooper());

    /**
     * Re-posts itself every 250 ms only while scanning is true, so the chain ends on the first
     * tick after a stop; stopScan also removes any pending tick.
     */
    private final Runnable pollTick = new Runnable() {
        @Override public void run() {
            if (!scanning) return;
            refreshLive();
            uiPoll.postDelayed(this, 250);
        }
    };

    /**
     * Inflates the layout only; finding views and attaching listeners happens in onViewCreated.
     */
    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_custom_scan, container, false);
    }

    /**
     * Binds every view, attaches the listeners and ends with showSheetState, so the empty state
     * shows until a sheet is imported.
     */
    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        uhf = UhfManager.get(requireContext());
        prefs = new Prefs(requireContext());

        emptyState = v.findViewById(R.id.empty_state);
        paneScan = v.findViewById(R.id.pane_scan);
        paneDash = v.findViewById(R.id.pane_dash);
        segScan = v.findViewById(R.id.seg_scan);
        segDash = v.findViewById(R.id.seg_dash);
        progressText = v.findViewById(R.id.progress_text);
        sheetName = v.findViewById(R.id.sheet_name);
        statusPill = v.findViewById(R.id.status_pill);
        missingText = v.findViewById(R.id.missing_text);
        powerVal = v.findViewById(R.id.scan_power_val);
        foundFilter = v.findViewById(R.id.btn_found_filter);
        scanBtn = v.findViewById(R.id.btn_scan);
        searchInput = v.findViewById(R.id.search_input);
        list = v.findViewById(R.id.item_list);

        groupBy = v.findViewById(R.id.sp_group_by);
        chartCompletion = v.findViewById(R.id.chart_completion);
        chartMix = v.findViewById(R.id.chart_mix);
        chartProgress = v.findViewById(R.id.chart_progress);
        chartCounts = v.findViewById(R.id.chart_counts);
        chartMissing = v.findViewById(R.id.chart_missing);
        chartProgressLine = v.findViewById(R.id.chart_progress_line);

        adapter = new ItemRowAdapter();
        // Tapping a row opens a dialog with all of that item's columns and its found state.
        adapter.setOnItemClick((item, found) -> showItemDetail(item, found));   // detail on tap
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);
        // No item animations, so rows don't animate on every poll tick.
        list.setItemAnimator(null);

        // The launcher is registered here, before the fragment is started, as the Activity Result
        // API requires; only RESULT_OK with a non-null Uri leads to an import, and a cancel does
        // nothing.
        picker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
            if (r.getResultCode() == Activity.RESULT_OK && r.getData() != null
                    && r.getData().getData() != null) importSheet(r.getData().getData());
        });

        v.findViewById(R.id.btn_import).setOnClickListener(b -> { Feedback.tap(b); pickFile(); });
        v.findViewById(R.id.btn_import_empty).setOnClickListener(b -> { Feedback.tap(b); pickFile(); });
        v.findViewById(R.id.btn_export).setOnClickListener(b -> { Feedback.tap(b); exportMenu(b); });

        segScan.setOnClickListener(b -> { Feedback.tap(b); showDash(false); });
        segDash.setOnClickListener(b -> { Feedback.tap(b); showDash(true); });

        scanBtn.setOnClickListener(b -> { Feedback.tap(b); toggleScan(); });
        v.findViewById(R.id.btn_power).setOnClickListener(b -> { Feedback.tap(b); showPowerPanel(b); });
        // Show the saved RF power on the button label.
        powerVal.setText(uhf.effectivePowerDbm(prefs.getRfPower()) + " dBm");

        // The label also stores the state: "ALL" means every row is shown, so a tap switches to
        // found-only and shows FOUND, while any other text switches back to ALL.
        foundFilter.setOnClickListener(b -> {
            Feedback.tap(b);
            boolean nowFoundOnly = "ALL".contentEquals(foundFilter.getText());
            adapter.setFoundOnly(nowFoundOnly);
            foundFilter.setText(nowFoundOnly ? "FOUND" : "ALL");
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int a, int b) { }
            @Override public void onTextChanged(CharSequence s, int i, int a, int b) { }
            // Each edit passes the whole current text to the adapter as the filter query.
            @Override public void afterTextChanged(Editable e) { adapter.setQuery(e.toString()); }
        });

        // A new group column redraws the dashboard; buildGroupSpinner's setSelection can fire this
        // too, and drawDashboard returns early while no sheet is ok().
        groupBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View view, int pos, long id) { drawDashboard(); }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        });

        showSheetState();
    }

    // ---- Import -------------------------------------------------------------

    private void pickFile() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[]{"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"});
        // A failed launch, for example when no activity handles the intent, becomes a toast
        // instead of a crash.
        try { picker.launch(i); }
        catch (Throwable e) { toast("No file picker available"); }
    }

    /**
     * Name and size are read from the content resolver on the main thread before parsing starts;
     * the result goes back through runUi, which drops it if the fragment is no longer attached.
     */
    private void importSheet(Uri uri) {
        final String name = displayName(uri);
        final long size = declaredSize(uri);
        toast("Reading " + name + "…");
        // Parse on a background thread of its own, separate from the reader executor.
        new Thread(() -> {
            final ItemSheet parsed = ItemSheet.importFrom(requireContext(), uri, name, size);
            runUi(() -> {
                // On failure the previous sheet and its found state stay as they were; the dialog
                // shows parsed.error, or "No usable rows." when there is none.
                if (!parsed.ok()) {
                    new AlertDialog.Builder(requireContext())
                            .setTitle("Couldn't import that sheet")
                            .setMessage(parsed.error == null ? "No usable rows." : parsed.error)
                            .setPositiveButton("OK", null).show();
                    return;
                }
                // On success the new sheet replaces the old one: rows reload, found marks and the
                // progress history clear, and the group spinner is rebuilt before the panes are
                // shown.
                sheet = parsed;
                adapter.setItems(sheet.items());
                adapter.clearFound();
                chartProgressLine.clear();   // history belongs to the previous sheet
                buildGroupSpinner();
                showSheetState();
                // Only the first warning is shown; with no warnings the item count is toasted.
                if (!sheet.warnings.isEmpty()) {
                    toast(sheet.warnings.get(0));
                } else {
                    toast("Imported " + sheet.size() + " items");
                }
                // When the sheet offers more than one name column, let the
                // user choose once, up front.
                if (sheet.nameColumnChoices().size() > 1) pickNameColumn();
            });
        }).start();
    }

    /**
     * Lets the user override which column supplies item names.
     * Found/missing state is left as it is.
     */
    private void pickNameColumn() {
        // Called from the import and from tapping the sheet name, so it returns quietly when no
        // usable sheet is loaded.
        if (sheet == null || !sheet.ok()) return;
        List<String> choices = sheet.nameColumnChoices();
        if (choices.size() <= 1) { toast("This sheet has no other columns"); return; }
        String current = sheet.nameColumn();
        // indexOf gives -1 when the current column isn't among the choices; clamping to 0
        // preselects the first choice instead.
        int pre = Math.max(0, choices.indexOf(current));
        new AlertDialog.Builder(requireContext())
                .setTitle("Item name column")
                .setSingleChoiceItems(choices.toArray(new String[0]), pre, null)
                .setPositiveButton("Use column", (dialog, which) -> {
                    // The list's click listener is null, so the selection is read from the checked
                    // position; -1, out-of-range values or a false return from setNameColumn leave
                    // the rows as they were.
                    int sel = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                    if (sel >= 0 && sel < choices.size() && sheet.setNameColumn(choices.get(sel))) {
                        adapter.setItems(sheet.items());
                        refreshProgress();
                        if (showingDash) drawDashboard();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Falls back to the Uri's last path segment, then to "sheet.xlsx", when the provider gives no
     * display name or the query throws.
     */
    private String displayName(Uri uri) {
        try (Cursor c = requireContext().getContentResolver()
                .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Throwable ignored) { }
        String last = uri.getLastPathSegment();
        return last == null ? "sheet.xlsx" : last;
    }

    /** Best-effort source size — 0 means unknown. */
    private long declaredSize(Uri uri) {
        // Returns 0 when the query fails, finds no row or the SIZE column is null.
        try (Cursor c = requireContext().getContentResolver()
                .query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        } catch (Throwable ignored) { }
        return 0L;
    }

    // ---- State / layout -----------------------------------------------------

    private void showSheetState() {
        // Without a usable sheet both panes are hidden and only the empty state shows; with one,
        // the name, the pane and the counts are refreshed.
        boolean has = sheet != null && sheet.ok();
        emptyState.setVisibility(has ? View.GONE : View.VISIBLE);
        if (!has) {
            paneScan.setVisibility(View.GONE);
            paneDash.setVisibility(View.GONE);
            return;
        }
        sheetName.setText(sheet.sourceName);
        // Tapping the sheet name reopens the name-column chooser.
        sheetName.setOnClickListener(v -> pickNameColumn());
        showDash(showingDash);
        refreshProgress();
    }

    /**
     * Records the choice even when no sheet is loaded; in that case both panes stay hidden and
     * only the segment styling changes.
     */
    private void showDash(boolean dash) {
        showingDash = dash;
        boolean has = sheet != null && sheet.ok();
        paneScan.setVisibility(!dash && has ? View.VISIBLE : View.GONE);
        paneDash.setVisibility(dash && has ? View.VISIBLE : View.GONE);
        // Resource id 0 clears the background of the segment that is not selected.
        segScan.setBackgroundResource(dash ? 0 : R.drawable.bg_segment_selected);
        segDash.setBackgroundResource(dash ? R.drawable.bg_segment_selected : 0);
        int on = getResources().getColor(R.color.id_on_primary, requireContext().getTheme());
        int off = getResources().getColor(R.color.id_on_surface_variant, requireContext().getTheme());
        segScan.setTextColor(dash ? off : on);
        segDash.setTextColor(dash ? on : off);
        if (dash) drawDashboard();
    }

    // ---- Scanning -----------------------------------------------------------

    @Override public void onTriggerDown() { if (!showingDash && !scanning) startScan(); }
    /**
     * A trigger press starts a scan only from the scan pane, but releasing it stops any running
     * scan, including one started with the on-screen button.
     */
    @Override public void onTriggerUp() {   if (scanning) stopScan(); }

    /**
     * The on-screen button toggles between start and stop, based on the scanning flag.
     */
    private void toggleScan() { if (scanning) stopScan(); else startScan(); }

    private void startScan() {
        // Scanning needs a usable sheet to match against.
        if (sheet == null || !sheet.ok()) { toast("Import a sheet first"); return; }

        uhf.claimAggregate(this);
        uhf.setInventoryFilter(null);   // custom scan sees everything
        // Set before the reader task is queued so that the task's own check of scanning sees true
        // unless a stop comes in between.
        scanning = true;
        scanBtn.setImageResource(R.drawable.ic_stop);
        statusPill.setText("SCANNING");
        statusPill.setBackgroundResource(R.drawable.bg_chip_success);
        // Removing pending ticks before posting keeps repeated starts from running two poll chains
        // at once.
        uiPoll.removeCallbacks(pollTick);
        uiPoll.post(pollTick);

        // Power and LED settings are read on the main thread and captured for the background task.
        final int power = prefs.getRfPower();
        final boolean ledUser = uhf.isLedActive(prefs);
        readerExec.execute(() -> {
            // On connect failure the UI is reset through stopScan on the main thread, and the
            // reason is toasted.
            if (!uhf.connect()) {
                runUi(() -> { toast(uhf.notConnectedMessage()); stopScan(); });
                return;
            }
            uhf.applyParams(prefs);
            uhf.setPower(power);
            // Checks scanning again after the slow connect: if the user stopped in the meantime,
            // inventory is not started; this fragment is passed as the listener for onTag and
            // onError.
            if (scanning) uhf.startInventory(true, false, ledUser, this);
        });
    }

    private void stopScan() {
        // Cleared first so the next pollTick ends its chain and a start task still queued skips
        // startInventory.
        scanning = false;
        uiPoll.removeCallbacks(pollTick);
        // Queued on readerExec, so it runs after any connect and start still pending there.
        readerExec.execute(uhf::stopInventory);
        // One last reconcile catches reads that arrived after the last poll tick.
        refreshLive();
        scanBtn.setImageResource(R.drawable.ic_play);
        statusPill.setText("SYSTEM IDLE");
        statusPill.setBackgroundResource(R.drawable.bg_chip_neutral);
    }

    /**
     * Found state comes from polling uhf.snapshot() in refreshLive, not from these callbacks.
     */
    @Override public void onTag(TagReading reading, boolean isNew) { /* reads are polled via snapshot() in refreshLive */ }

    /** Reconcile live tag reads against the sheet and move matches to FOUND. */
    private void refreshLive() {
        // Only readings of type "RFID" are matched; sheet.find looks each EPC up in the sheet, and
        // misses are ignored.
        if (sheet == null) return;
        boolean newFound = false;
        for (TagReading t : uhf.snapshot()) {
            if (!"RFID".equals(t.type)) continue;
            ItemSheet.Item item = sheet.find(t.epc);
            // newFound turns true only when markFound reports a change, so repeat reads of found
            // items don't refresh progress, push history or play feedback.
            if (item != null && adapter.markFound(item.epc)) newFound = true;
        }
        if (newFound) {
            refreshProgress();
            // Push a fresh sample to the progress history.
            chartProgressLine.push(adapter.foundCount(), Math.max(1, adapter.totalCount()));
            // Feedback needs a context, so it plays only while the fragment is attached.
            if (isAdded()) Feedback.scan(requireContext(), true);
        }
    }

    /**
     * Counts come from the adapter, e.g. 7 found of 10 shows "7 / 10" and "3 missing"; Math.max
     * keeps the missing count from going below zero.
     */
    private void refreshProgress() {
        if (sheet == null) return;
        int found = adapter.foundCount();
        int total = adapter.totalCount();
        progressText.setText((found + " / " + total));
        int missing = Math.max(0, total - found);
        missingText.setText(missing + " missing");
    }

    // ---- Item detail --------------------------------------------------------

    /** Shows every imported column for a tapped row. */
    private void showItemDetail(ItemSheet.Item item, boolean found) {
        // The status line comes first, then one "column:  value" line per entry in item.fields
        // order; null or blank values show as "—", and trim drops the last newline.
        StringBuilder sb = new StringBuilder();
        sb.append(found ? "● FOUND\n\n" : "○ NOT SCANNED\n\n");
        for (java.util.Map.Entry<String, String> e : item.fields.entrySet()) {
            String val = (e.getValue() == null || e.getValue().trim().isEmpty()) ? "—" : e.getValue();
            sb.append(e.getKey()).append(":  ").append(val).append('\n');
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(item.name)
                .setMessage(sb.toString().trim())
                .setPositiveButton("Close", null)
                .show();
    }

    // ---- Dashboard ----------------------------------------------------------

    private void buildGroupSpinner() {
        // Uses the sheet's dashboard columns; with none, it falls back to the default group
        // column, then to a placeholder.
        List<String> cols = new ArrayList<>(sheet.dashboardColumns());
        String preferred = sheet.defaultGroupColumn();

        List<String> display = new ArrayList<>(cols);
        // The placeholder is not a sheet header, so drawDashboard treats that selection as
        // ungrouped.
        if (display.isEmpty() && preferred != null) display.add(preferred);
        if (display.isEmpty()) display.add("(no groupable column)");

        ArrayAdapter<String> ad = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, display);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupBy.setAdapter(ad);
        int idx = 0;
        if (preferred != null) {
            // Preselects the default group column; if it is absent or null, index 0 is used.
            idx = Math.max(0, display.indexOf(preferred));
        }
        groupBy.setSelection(idx);
    }

    /**
     * Returns null when the spinner has no adapter or no items.
     */
    private String selectedGroup() {
        Object o = groupBy.getSelectedItem();
        return o == null ? null : o.toString();
    }

    /**
     * Collapses a high-cardinality grouping down to a bounded number of bars:
     * keeps the first {@link #MAX_CHART_GROUPS} - 1 expected categories in
     * insertion order and folds everything else into one "Other" bar. When the
     * group is already small, {@code expected} is returned as-is.
     *
     * With {@code wantExpected} false the values come from {@code got}, taken on
     * {@code expected}'s keys, so both series line up on the same categories.
     */
    private static LinkedHashMap<String, Integer> capGroups(LinkedHashMap<String, Integer> expected,
                                                            LinkedHashMap<String, Integer> got,
                                                            boolean wantExpected) {
        // src is the series returned. Example with 15 expected categories: the first 11 keep their
        // values and the last 4 are summed into "Other", giving 12 bars; keys found only in got
        // are dropped.
        LinkedHashMap<String, Integer> src = wantExpected ? expected : got;
        // At or under the cap, the expected series comes back as the same map, not a copy.
        if (expected.size() <= MAX_CHART_GROUPS) {
            if (wantExpected) return expected;
            // Project `got` onto the same keys `expected` kept so both series
            // line up by category name.
            LinkedHashMap<String, Integer> out = new LinkedHashMap<>();
            // Categories with no found items get 0, so both series have the same keys in the same
            // order.
            for (String k : expected.keySet()) out.put(k, src.containsKey(k) ? src.get(k) : 0);
            return out;
        }
        LinkedHashMap<String, Integer> out = new LinkedHashMap<>();
        int kept = 0, other = 0;
        for (java.util.Map.Entry<String, Integer> e : expected.entrySet()) {
            Integer v = src.containsKey(e.getKey()) ? src.get(e.getKey()) : 0;
            // Keeps MAX_CHART_GROUPS - 1 (11) named bars, which leaves room for "Other".
            if (kept < MAX_CHART_GROUPS - 1) {
                out.put(e.getKey(), v);
                kept++;
            } else {
                other += v;
            }
        }
        // "Other" is added whenever the cap applies, even if its sum is 0.
        out.put("Other", other);
        return out;
    }

    /**
     * Completion and the line caption are always drawn; the four grouped charts need a selected
     * group that is a real header.
     */
    private void drawDashboard() {
        if (sheet == null || !sheet.ok()) return;
        int total = adapter.totalCount();
        int found = adapter.foundCount();
        java.util.Set<String> foundEpcs = adapter.foundEpcs();
        String group = selectedGroup();
        // The placeholder entry, or a null selection, makes grouped false.
        boolean grouped = group != null && sheet.headers.contains(group);

        chartCompletion.setSplit("Found", found, "Missing", Math.max(0, total - found));
        // Rounded percentage, e.g. 2 of 3 found gives 66.67, shown as "67%"; a total of 0 shows
        // 0%.
        int pct = (total == 0) ? 0 : Math.round((found * 100f) / total);
        chartCompletion.setCentre(pct + "%", "complete");

        // Each grouped chart gets an empty data set and the same message instead of stale data.
        if (!grouped) {
            String msg = "No groupable column";
            chartProgress.setEmptyText(msg);
            chartProgress.setProgress(new ArrayList<>());
            chartMix.setEmptyText(msg);
            chartMix.setCounts(new LinkedHashMap<>());
            chartCounts.setEmptyText(msg);
            chartCounts.setCounts(new LinkedHashMap<>());
            chartMissing.setEmptyText(msg);
            chartMissing.setCounts(new LinkedHashMap<>());
        } else {
            // Grouped distributions: expected (whole sheet) vs got (found only).
            LinkedHashMap<String, Integer> expectedFull = sheet.countBy(group);
            LinkedHashMap<String, Integer> gotFull = sheet.countBy(group, foundEpcs);
            // Cap high-cardinality groupings; everything past the cap folds
            // into one "Other" bar.
            LinkedHashMap<String, Integer> expected = capGroups(expectedFull, gotFull, true);
            LinkedHashMap<String, Integer> got = capGroups(expectedFull, gotFull, false);
            // Each bar pairs the found count with the expected count of one category.
            List<BarChartView.Bar> bars = new ArrayList<>();
            for (java.util.Map.Entry<String, Integer> e : expected.entrySet()) {
                int g = got.containsKey(e.getKey()) ? got.get(e.getKey()) : 0;
                bars.add(new BarChartView.Bar(e.getKey(), g, e.getValue()));
            }
            chartProgress.setProgress(bars);

            chartMix.setCounts(expected);
            chartMix.setCentre(String.valueOf(total), "items");

            chartCounts.setCounts(expected);

            // Only categories with a positive shortfall are kept; if all are complete the map is
            // empty and the chart shows "Nothing missing".
            LinkedHashMap<String, Integer> missing = new LinkedHashMap<>();
            for (java.util.Map.Entry<String, Integer> e : expected.entrySet()) {
                int g = got.containsKey(e.getKey()) ? got.get(e.getKey()) : 0;
                int m = e.getValue() - g;
                if (m > 0) missing.put(e.getKey(), m);
            }
            chartMissing.setEmptyText("Nothing missing");
            chartMissing.setCounts(missing);
        }
        chartProgressLine.setCaption(found + " of " + total + " found");
    }

    // ---- Export -------------------------------------------------------------

    private void exportMenu(View anchor) {
        // Export needs a loaded sheet; the menu offers two items told apart by their ids.
        if (sheet == null || !sheet.ok()) { toast("Import a sheet first"); return; }
        android.widget.PopupMenu pm = new android.widget.PopupMenu(requireContext(), anchor);
        pm.getMenu().add(0, 1, 0, "Export report as Excel (.xlsx)");
        pm.getMenu().add(0, 2, 1, "Export report as PDF");
        // Id 1 selects Excel; any other id selects PDF.
        pm.setOnMenuItemClickListener(menuItem -> { export(menuItem.getItemId() == 1); return true; });
        pm.show();
    }

    /** Writes a counting report off the main thread. */
    private void export(boolean xlsx) {
        // Snapshot state on the UI thread before exporting.
        final ItemSheet snapshot = sheet;
        // The sheet reference and the found set are taken on the UI thread, so a later import or
        // scan doesn't change the report being written.
        final java.util.Set<String> foundEpcs = adapter.foundEpcs();
        new Thread(() -> {
            try {
                TagExporter ex = new TagExporter(requireContext());
                // The report is the sheet's own headers plus a trailing "Status" column.
                List<String> headerList = new ArrayList<>(snapshot.headers);
                headerList.add("Status");
                String[] headers = headerList.toArray(new String[0]);
                List<String[]> rows = new ArrayList<>();
                for (ItemSheet.Item it : snapshot.items()) {
                    String[] row = new String[headers.length];
                    // Cells are filled by header name through it.get; the last cell is FOUND when
                    // the item's EPC is in the found set, else MISSING.
                    for (int i = 0; i < snapshot.headers.size(); i++) row[i] = it.get(snapshot.headers.get(i));
                    row[headers.length - 1] = foundEpcs.contains(it.epc) ? "FOUND" : "MISSING";
                    rows.add(row);
                }
                // The file is written on this background thread; sharing runs back on the UI
                // thread.
                File f = xlsx ? ex.exportXlsx("CustomScan", headers, rows)
                        : ex.exportPdf("CustomScan", headers, rows);
                runUi(() -> {
                    ex.share(f, xlsx
                            ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                            : "application/pdf");
                });
            } catch (Exception e) {
                // Any Exception while writing or building rows is shown as a toast with its
                // message.
                runUi(() -> toast("Export failed: " + e.getMessage()));
            }
        }).start();
    }

    // ---- Scan-power quick-panel --------------------------------------------------------

    /**
     * Shows the power panel above the anchor. Drags update {@link #powerVal};
     * releasing saves the value to {@link Prefs} and applies it to the reader
     * when connected.
     */
    private void showPowerPanel(View anchor) {
        // A second tap on the power button closes an open popup instead of opening another.
        if (powerPopup != null && powerPopup.isShowing()) { powerPopup.dismiss(); return; }
        View content = LayoutInflater.from(requireContext()).inflate(R.layout.popup_power, null);
        final TextView val = content.findViewById(R.id.popup_power_val);
        final TextView max = content.findViewById(R.id.popup_power_max);
        // The reader works in centi-dBm, divided by 100 for display; e.g. 3000 gives "30 dBm" and
        // a bar max of 25, since bar position 0 stands for 5 dBm.
        max.setText((uhf.maxPowerCdbm() / 100) + " dBm");
        SeekBar sb = content.findViewById(R.id.scan_power);
        final int maxBar = (uhf.maxPowerCdbm() / 100) - 5;
        sb.setMax(maxBar);
        // The saved power is clamped into the bar range, e.g. 2000 centi-dBm gives position 15.
        int barPos = Math.max(0, Math.min(maxBar, prefs.getRfPower() / 100 - 5));
        sb.setProgress(barPos);
        val.setText((barPos + 5) + " dBm");

        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // Dragging only updates both labels; nothing is saved or sent to the reader until
                // release.
                val.setText((progress + 5) + " dBm");
                powerVal.setText((progress + 5) + " dBm");
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) {
                // On release, e.g. position 15 becomes 2000 centi-dBm and is saved; the reader
                // gets it only if connected, through readerExec.
                final int cdbm = (s.getProgress() + 5) * 100;
                prefs.setRfPower(cdbm);
                readerExec.execute(() -> { if (uhf.isConnected()) uhf.setPower(cdbm); });
            }
        });

        // A focusable popup with outside touch and a background drawable closes when the user
        // touches outside it.
        powerPopup = new PopupWindow(content,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        powerPopup.setOutsideTouchable(true);
        powerPopup.setBackgroundDrawable(new ColorDrawable(0));   // transparent popup background
        powerPopup.setElevation(24f);
        // The content is measured first so its height is known; the negative y offset places the
        // popup above the anchor with an 8 dp gap.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        powerPopup.showAsDropDown(anchor, 0,
                -(anchor.getHeight() + content.getMeasuredHeight() + dp(8)));
    }

    /**
     * Converts dp to pixels, e.g. 8 dp at density 2.75 gives 22 px.
     */
    private int dp(int d) { return Math.round(d * getResources().getDisplayMetrics().density); }

    /**
     * The label is set at once from prefs, then set again after a background connect and
     * applyParams succeed.
     */
    @Override public void onResume() {
        super.onResume();
        if (powerVal != null) powerVal.setText(uhf.effectivePowerDbm(prefs.getRfPower()) + " dBm");
        new Thread(() -> {
            if (uhf.connect()) {
                uhf.applyParams(prefs);
                runUi(() -> { if (powerVal != null) powerVal.setText(uhf.effectivePowerDbm(prefs.getRfPower()) + " dBm"); });
            }
        }).start();
    }

    /**
     * Closing the popup and stopping the scan here keeps the reader from running while the
     * fragment is not in the foreground.
     */
    @Override public void onPause() {
        super.onPause();
        if (powerPopup != null && powerPopup.isShowing()) powerPopup.dismiss();
        if (scanning) stopScan();
    }

    /**
     * Queued reader tasks still finish, but no new ones are accepted after shutdown.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        readerExec.shutdown();
    }

    /**
     * Hiding the fragment with a transaction doesn't call onPause, so a running scan is stopped
     * here as well.
     */
    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden && scanning) stopScan();
    }

    /**
     * The error can come from a reader thread, so it goes through runUi; the scan is stopped only
     * if the reader no longer reports scanning.
     */
    @Override public void onError(String message) {
        runUi(() -> {
            toast(message);
            if (scanning && !uhf.isScanning()) stopScan();
        });
    }

    // ---- Helpers ------------------------------------------------------------

    private void runUi(Runnable r) { if (isAdded()) requireActivity().runOnUiThread(r); }
    /**
     * Like runUi just above, toasts are silently dropped once the fragment is detached.
     */
    private void toast(String s) { if (isAdded()) Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show(); }
}
