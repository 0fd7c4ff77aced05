/*
 * Drives the live scan screen. RFID inventory runs on a single background executor through the
 * shared UhfManager, and camera-decoded barcodes and QR codes are merged into the same aggregate.
 * While scanning, a 250 ms main-thread poll copies that aggregate's snapshot into the list. A
 * comma-separated EPC substring filter decides which entries show, and shownKeys records which
 * type:epc keys the adapter already holds, so each poll appends only new ones. In auto mode every
 * new entry is posted to a webhook; RFID entries wait in pendingPost until their wanted TID/User
 * fields arrive or the scan stops. The scanning flag set by startScan and stopScan gates the poll,
 * the auto-stop timer, the trigger handlers and the pending-post flush.
 */
package in.mitazo.uhf.ui.scan;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.mitazo.uhf.R;
import in.mitazo.uhf.barcode.CameraScanSheet;
import in.mitazo.uhf.data.Prefs;
import in.mitazo.uhf.data.SessionRepository;
import in.mitazo.uhf.data.db.SessionEntity;
import in.mitazo.uhf.data.db.TagEntity;
import in.mitazo.uhf.export.TagExporter;
import in.mitazo.uhf.net.WebhookClient;
import in.mitazo.uhf.rfid.TagReading;
import in.mitazo.uhf.rfid.TriggerBus;
import in.mitazo.uhf.rfid.UhfManager;
import in.mitazo.uhf.ui.aisense.AiSenseActivity;
import in.mitazo.uhf.util.Feedback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Live Scan — the main screen. Reads tags through the single {@link UhfManager} and
 * barcode/QR codes through a {@link CameraScanSheet}. Results fold into ONE aggregate list.
 */
public class ScanFragment extends Fragment implements
        TriggerBus.Listener, UhfManager.InventoryListener, CameraScanSheet.Host {

    /**
     * Child-fragment tag for the camera sheet. fireBarcode checks it so a second sheet is never
     * opened, and stopBarcode uses it to find and dismiss the open one.
     */
    private static final String CAMERA_TAG = "camera";

    /**
     * Shared reader instance from UhfManager.get; its aggregate is the single source for the list,
     * counts, saves and exports on this screen.
     */
    private UhfManager uhf;
    private Prefs prefs;
    private SessionRepository repo;

    private TextView statusPill, uniqueCount, streamDot, tapHint, powerVal, timerVal;
    private EditText filterInput;
    private ImageView filterClear, scanBtn, actionsToggle;
    private TextView filterStatus;
    private View actionGroup;
    private RecyclerView list;
    private LiveTagAdapter adapter;

    /**
     * Kept so a second tap on the power button dismisses the popup and onPause can close it.
     */
    private PopupWindow powerPopup;
    /**
     * Volatile because startScan and stopScan write it on the main thread while the reader
     * executor reads it just before startInventory. A stop issued while the reader is still
     * connecting therefore keeps inventory from starting.
     */
    private volatile boolean scanning;

    /**
     * One client, reused for every webhook post made from auto mode, including the pending RFID
     * posts.
     */
    private final WebhookClient webhook = new WebhookClient();
    /**
     * Single thread, so connect/startInventory, stopInventory and the post-stop field reads run in
     * submission order. A stopInventory queued by stopScan can never overtake a startInventory
     * queued before it.
     */
    private final ExecutorService readerExec = Executors.newSingleThreadExecutor();

    /** Always-applied instant substring filter (comma-separated terms). */
    private final List<String> filterList = new ArrayList<>();

    /** Keys (type:epc) currently shown — scopes upsert() so it won't re-add filtered-out tags. */
    private final HashSet<String> shownKeys = new HashSet<>();

    /** RFID tags whose fields weren't all ready when seen (waiting on a read). */
    private final LinkedHashMap<String, TagReading> pendingPost = new LinkedHashMap<>();

    /**
     * Total read count seen at the previous refreshLive. A higher current total means some tag was
     * read again, which triggers repeat-read feedback even when no new entry appeared.
     */
    private long lastTotalReads = 0;
    /**
     * Epoch millis of the first start or single scan since the last clear, with 0 meaning none
     * yet. saveSession uses now minus this value as the session duration.
     */
    private long sessionStart = 0;

    /** Poll loop pulling the latest aggregate snapshot onto the UI. */
    private final Handler uiPoll = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 250 ms. The scanning check ends the loop after stopScan, and
     * startScan removes any queued tick before posting a new one, so two loops never run together.
     */
    private final Runnable pollTick = new Runnable() {
        @Override public void run() {
            if (!scanning) return;
            refreshLive();
            uiPoll.postDelayed(this, 250);
        }
    };

    /** Stops scanning after the "Stop after N seconds" timer, if one is set. */
    private final Runnable autoStopTick = new Runnable() {
        @Override public void run() {
            // Also covers a tick that fires after a manual stop but before its removal took
            // effect.
            if (!scanning) return;
            stopScan();
            if (isAdded())
                Toast.makeText(getContext(), "Auto-stopped", Toast.LENGTH_SHORT).show();
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scan, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        // Collaborators are created first because the expand listener, the filter setup and the
        // initial paint all read preferences and the aggregate.
        uhf = UhfManager.get(requireContext());
        prefs = new Prefs(requireContext());
        repo = new SessionRepository(requireContext());

        statusPill = v.findViewById(R.id.status_pill);
        uniqueCount = v.findViewById(R.id.unique_count);
        scanBtn = v.findViewById(R.id.btn_scan);
        streamDot = v.findViewById(R.id.stream_dot);
        tapHint = v.findViewById(R.id.tap_hint);

        list = v.findViewById(R.id.tag_list);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new LiveTagAdapter();
        list.setAdapter(adapter);
        // With no item animator, the frequent setAll, upsert and refresh calls repaint rows
        // directly instead of animating each change.
        list.setItemAnimator(null);

        // Expanding an RFID tag fetches any enabled TID / User field it is still missing.
        adapter.setOnExpandListener(r -> {
            // Only RFID rows have TID/User data to fetch; barcode and QR rows expand with nothing
            // to read.
            if (!"RFID".equals(r.type)) return;
            boolean wantTid = prefs.needsTid();
            boolean wantUser = prefs.needsUser();
            // haveAll is true when every wanted field is already non-empty. For example, with TID
            // wanted and present and User not wanted it is true, and the reader is not touched.
            boolean haveAll = (!wantTid || (r.tid != null && !r.tid.isEmpty()))
                    && (!wantUser || (r.userId != null && !r.userId.isEmpty()));
            if (haveAll) return;
            // Runs on a plain thread rather than readerExec, so it does not queue behind an
            // inventory task. Results return through runUi, which drops them if the fragment has
            // detached.
            new Thread(() -> {
                if (!uhf.isConnected()) return;
                uhf.setPower(prefs.getRfPower());
                // Both reads target this row's EPC. The full read is used when User data is
                // wanted; TID is copied from it only when TID is also wanted.
                if (wantUser) {
                    TagReading full = uhf.readTargetFull(r.epc);
                    if (full != null) {
                        // Only non-empty values overwrite the row, so an incomplete read never
                        // blanks a field it already had.
                        if (wantTid && full.tid != null && !full.tid.isEmpty()) r.tid = full.tid;
                        if (full.userId != null && !full.userId.isEmpty()) r.userId = full.userId;
                        runUi(() -> adapter.refresh(r));
                    }
                } else {
                    TagReading t = uhf.readTargetFull(r.epc);
                    if (t != null && t.tid != null && !t.tid.isEmpty()) {
                        r.tid = t.tid;
                        runUi(() -> adapter.refresh(r));
                    }
                }
            }).start();
        });

        powerVal = v.findViewById(R.id.scan_power_val);
        // Shows the power the reader reports as effective for the saved setting; onResume repaints
        // it once the reader is connected and configured.
        powerVal.setText(uhf.effectivePowerDbm(prefs.getRfPower()) + " dBm");

        v.findViewById(R.id.btn_power).setOnClickListener(b -> { Feedback.tap(b); showPowerPanel(b); });
        v.findViewById(R.id.btn_aisense).setOnClickListener(b -> {
            Feedback.tap(b);
            startActivity(new Intent(requireContext(), AiSenseActivity.class));
        });
        v.findViewById(R.id.btn_clear).setOnClickListener(b -> { Feedback.tap(b); clearAll(); });
        scanBtn.setOnClickListener(b -> { Feedback.tap(b); toggleScan(); });
        v.findViewById(R.id.btn_save).setOnClickListener(b -> { Feedback.tap(b); saveSession(); });
        v.findViewById(R.id.btn_load).setOnClickListener(b -> { Feedback.tap(b); loadSessionDialog(); });
        v.findViewById(R.id.btn_download).setOnClickListener(b -> { Feedback.tap(b); downloadMenu(b); });

        // setupFilterBar parses the saved filter before the initial paint, so visible() below
        // already applies it.
        setupFilterBar(v);
        setupActionsToggle(v);
        setupTimer(v);
        // Initial paint with whatever has already been read.
        adapter.setAll(visible(uhf.snapshot()));
        refreshCount();
        paintReads();
    }

    /** Show/hide the column of action buttons. */
    private void setupActionsToggle(View v) {
        actionGroup = v.findViewById(R.id.action_group);
        actionsToggle = v.findViewById(R.id.btn_actions_toggle);
        // Restores the saved collapsed state instantly, without animation.
        applyActionsCollapsed(prefs.isActionsCollapsed(), false);
        actionsToggle.setOnClickListener(b -> {
            Feedback.tap(b);
            // The on-screen visibility, not the stored preference, decides the direction, so each
            // tap inverts what the user currently sees.
            boolean collapse = actionGroup.getVisibility() == View.VISIBLE;
            prefs.setActionsCollapsed(collapse);
            applyActionsCollapsed(collapse, true);
        });
    }

    /**
     * Show/hide the actions column. Collapsing GONEs it outright so it leaves no
     * invisible column gap; only the toggle chevron remains. Expanding fades the
     * buttons back in.
     */
    private void applyActionsCollapsed(boolean collapsed, boolean animate) {
        if (actionGroup == null) return;
        if (animate) {
            // Cancelling first stops a half-finished collapse from later running its end action,
            // which would hide the group after an expand. An end action runs only when its
            // animation ends normally.
            actionGroup.animate().cancel();
            if (collapsed) {
                // Slides right by the group's own width while fading out, then goes GONE at the
                // end so the group no longer takes layout space.
                actionGroup.animate().alpha(0f).translationX(actionGroup.getWidth())
                        .setDuration(160)
                        .withEndAction(() -> actionGroup.setVisibility(View.GONE))
                        .start();
            } else {
                // Made visible at alpha 0 first, so the fade-in starts from transparent even when
                // the group was GONE.
                actionGroup.setVisibility(View.VISIBLE);
                actionGroup.setAlpha(0f);
                actionGroup.animate().alpha(1f).translationX(0f).setDuration(160).start();
            }
        } else {
            actionGroup.setVisibility(collapsed ? View.GONE : View.VISIBLE);
            actionGroup.setAlpha(collapsed ? 0f : 1f);
            // The non-animated path also clears any translation left over from an earlier
            // slide-out.
            actionGroup.setTranslationX(0f);
        }
        actionsToggle.setRotation(collapsed ? 180f : 0f);
        actionsToggle.setContentDescription(collapsed ? "Show actions" : "Hide actions");
    }

    /* ---------------------------------------------------------------------- timer */

    private void setupTimer(View v) {
        timerVal = v.findViewById(R.id.scan_timer_val);
        paintTimer();
        v.findViewById(R.id.btn_timer).setOnClickListener(b -> { Feedback.tap(b); askTimer(); });
    }

    private void paintTimer() {
        if (timerVal == null) return;
        // Zero or a negative value means no timer, and the label is hidden.
        int secs = prefs.getAutoStopSecs();
        timerVal.setText(secs <= 0 ? "" : secs + "s");
        timerVal.setVisibility(secs <= 0 ? View.GONE : View.VISIBLE);
    }

    private void askTimer() {
        EditText input = new EditText(requireContext());
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        input.setHint("Seconds (0 = off)");
        int cur = prefs.getAutoStopSecs();
        if (cur > 0) input.setText(String.valueOf(cur));
        new AlertDialog.Builder(requireContext())
                .setTitle("Stop scanning after")
                .setMessage("Scanning stops on its own once this many seconds have passed."
                        + " Leave 0 to keep scanning until you stop it.")
                .setView(input)
                .setPositiveButton("Set", (d, w) -> {
                    // Blank or non-numeric input leaves secs at 0, which turns the timer off. A
                    // new value applies from the next startScan, because a running scan's
                    // auto-stop was scheduled when it started.
                    int secs = 0;
                    try { secs = Integer.parseInt(input.getText().toString().trim()); }
                    catch (Exception ignored) {}
                    prefs.setAutoStopSecs(secs);
                    paintTimer();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /* ----------------------------------------------------------------- filter bar */

    private void setupFilterBar(View v) {
        filterInput = v.findViewById(R.id.filter_input);
        filterClear = v.findViewById(R.id.btn_filter_clear);
        filterStatus = v.findViewById(R.id.filter_status);

        // The saved text is set before the watcher is attached, so it triggers nothing.
        // parseFilter is therefore called directly to build the term list.
        filterInput.setText(prefs.getScanFilter());
        parseFilter(prefs.getScanFilter());

        // Filter applies INSTANTLY as you type (no Done/Search needed).
        filterInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable e) {
                // Every edit reruns the whole filter: it re-queries the list, repaints it and
                // updates the hardware filter.
                applyFilter(e.toString());
            }
        });
        // Search / Done on the keyboard just dismisses it — nothing to "run".
        filterInput.setOnEditorActionListener((tv, actionId, ev) -> { hideKeyboard(); return true; });

        filterClear.setOnClickListener(b -> {
            Feedback.tap(b);
            // Setting the text to "" fires afterTextChanged, which empties the term list and
            // removes the reader's filter.
            filterInput.setText("");
            hideKeyboard();
        });
    }

    /**
     * Splits on commas, trims and upper-cases each term, and drops empties and duplicates; for
     * example " ab, AB ,,cd" gives [AB, CD]. Null or all-empty input leaves the list empty, which
     * means no filter.
     */
    private void parseFilter(String raw) {
        filterList.clear();
        if (raw == null) return;
        for (String part : raw.split(",")) {
            String t = part.trim().toUpperCase(Locale.US);
            if (!t.isEmpty() && !filterList.contains(t)) filterList.add(t);
        }
    }

    /** Re-apply the filter live: re-query, repaint, and push to the hardware. */
    private void applyFilter(String raw) {
        parseFilter(raw);
        // The raw text is persisted so setupFilterBar restores it the next time the view is
        // created.
        prefs.setScanFilter(raw);
        // shownKeys is rebuilt from the new visible set. Later polls then treat entries that only
        // now pass the filter as new, and do not re-add entries the filter now hides.
        shownKeys.clear();
        List<TagReading> shown = visible(uhf.snapshot());
        for (TagReading t : shown) shownKeys.add(t.type + ":" + t.epc);
        adapter.setAll(shown);
        refreshFilterUi(shown.size());
        refreshCount();
        applyHardwareFilter();
    }

    /** The list as it should show — everything when no filter, matching when filtered. */
    private List<TagReading> visible(List<TagReading> all) {
        // With no terms the input list itself is returned; otherwise a new list holds the entries
        // whose EPC contains at least one term.
        if (filterList.isEmpty()) return all;
        List<TagReading> out = new ArrayList<>();
        for (TagReading t : all) if (matchesFilter(t)) out.add(t);
        return out;
    }

    /**
     * Case-insensitive, any-term containment: term "AB" matches EPC "12ab34". When a filter is
     * set, a null EPC never matches.
     */
    private boolean matchesFilter(TagReading t) {
        if (filterList.isEmpty()) return true;
        if (t.epc == null) return false;
        String epc = t.epc.toUpperCase(Locale.US);
        for (String term : filterList) if (epc.contains(term)) return true;
        return false;
    }

    private void refreshFilterUi(int matched) {
        if (filterClear == null || filterStatus == null) return;
        boolean on = !filterList.isEmpty();
        filterClear.setVisibility(on ? View.VISIBLE : View.GONE);
        filterStatus.setVisibility(on ? View.VISIBLE : View.GONE);
        if (on) {
            // Hidden is the aggregate's unique count minus the matches, clamped at 0; for example
            // 10 unique and 3 matched reads "3 MATCHED, 7 HIDDEN".
            int hidden = Math.max(0, uhf.uniqueCount() - matched);
            filterStatus.setText("FILTER ON - " + filterList.size()
                    + (filterList.size() == 1 ? " TAG - " : " TAGS - ")
                    + matched + " MATCHED, " + hidden + " HIDDEN");
        }
    }

    /** Push the filter to the reader only when there is a single term. */
    private void applyHardwareFilter() {
        // With zero terms, or several, the reader gets null and reports every tag, so only the
        // on-screen substring filter narrows the list.
        uhf.setInventoryFilter(filterList.size() == 1 ? filterList.get(0) : null);
    }

    private void hideKeyboard() {
        if (filterInput == null) return;
        filterInput.clearFocus();
        // Any failure while hiding the keyboard, such as requireContext throwing after detach, is
        // swallowed.
        try {
            InputMethodManager imm = (InputMethodManager)
                    requireContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(filterInput.getWindowToken(), 0);
        } catch (Throwable ignored) { }
    }

    /* ------------------------------------------------------------------- lifecycle */

    @Override
    public void onResume() {
        super.onResume();
        // Repaints from preferences right away, so values changed elsewhere show before the reader
        // connects.
        if (powerVal != null) powerVal.setText(uhf.effectivePowerDbm(prefs.getRfPower()) + " dBm");
        if (adapter != null) adapter.setLedMode(uhf.isLedActive(prefs));
        // Connect and applyParams run off the main thread. The power label is repainted again only
        // when both succeed.
        new Thread(() -> {
            boolean ok = uhf.connect();
            if (ok) uhf.applyParams(prefs);
            if (ok) runUi(() -> {
                if (powerVal != null) powerVal.setText(uhf.effectivePowerDbm(prefs.getRfPower()) + " dBm");
            });
        }).start();
    }

    /** Hiding this screen stops a live scan. */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only hiding stops a scan; showing the screen again does not restart it.
        if (hidden && scanning) stopScan();
    }

    private void clearAll() {
        if (scanning) stopScan();
        // Clears the shared aggregate and every local trace of it, so later reads all count as
        // new. Pending webhook posts for the cleared entries are dropped unsent.
        uhf.clearAggregate();
        shownKeys.clear();
        pendingPost.clear();
        lastTotalReads = 0;
        paintReads();
        if (adapter != null) adapter.clear();
        sessionStart = 0;
        if (tapHint != null) tapHint.setVisibility(View.GONE);
        refreshCount();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (powerPopup != null && powerPopup.isShowing()) powerPopup.dismiss();
        // The auto-stop is cancelled and the reader's filter cleared. onResume does not restore
        // that filter; the next start or single scan reapplies it through applyHardwareFilter.
        uiPoll.removeCallbacks(autoStopTick);
        if (scanning) stopScan();
        uhf.setInventoryFilter(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets tasks already queued, such as a final stopInventory, still run, while
        // later submissions are rejected.
        readerExec.shutdown();
    }

    /* ------------------------------------------------------------------ barcode hw */

    /** Merge a decoded barcode/QR into the aggregate. */
    private void onBarcode(String scanned, boolean qr) {
        String code = scanned.trim();
        // Codes that are blank after trimming are ignored.
        if (code.isEmpty()) return;
        TagReading r = new TagReading(code);
        r.type = qr ? "QR" : "BARCODE";
        long now = System.currentTimeMillis();
        r.firstSeen = now;
        r.lastSeen = now;
        r.count = 1;
        // Camera reads have no signal strength, so peak RSSI is 0 and each decode counts once.
        r.peakRssi = 0;
        uhf.mergeExternal(r);
        // Refreshes immediately, because the poll loop is not running during a camera-only single
        // scan or when idle.
        refreshLive();
    }

    /** Open the camera scan sheet. {@code continuous} keeps it open for many codes. */
    private void fireBarcode(boolean continuous) {
        // Showing a dialog after the state is saved would throw, so it returns. It also returns
        // when a sheet already exists, so repeated calls while the camera is open do nothing.
        if (!isAdded() || getChildFragmentManager().isStateSaved()) return;
        if (getChildFragmentManager().findFragmentByTag(CAMERA_TAG) != null) return;
        CameraScanSheet.newInstance(continuous).show(getChildFragmentManager(), CAMERA_TAG);
    }

    private void stopBarcode() {
        if (!isAdded()) return;
        Fragment f = getChildFragmentManager().findFragmentByTag(CAMERA_TAG);
        // dismissAllowingStateLoss does not throw if the fragment's state has already been saved.
        if (f instanceof DialogFragment) ((DialogFragment) f).dismissAllowingStateLoss();
    }

    @Override
    public void onCameraCode(String code, boolean qr) {
        if (!isAdded()) return;
        onBarcode(code, qr);
        Feedback.scan(requireContext());
        // While idle, the status pill reports whether the captured code passes the filter; during
        // a scan it keeps showing SCANNING.
        if (!scanning) {
            statusPill.setText(matchesFilterText(code) ? "CODE CAPTURED" : "CODE HIDDEN BY FILTER");
            statusPill.setBackgroundResource(R.drawable.bg_chip_neutral);
        }
    }

    @Override
    public void onCameraClosed() {
        // A camera-only scan ends when the camera closes.
        if (scanning && prefs.getScanMode() == Prefs.MODE_BARCODE) stopScan();
    }

    private boolean matchesFilterText(String code) {
        // Uses the same upper-cased any-term rule as matchesFilter, but applied to raw code text.
        if (filterList.isEmpty()) return true;
        String c = code.toUpperCase(Locale.US);
        for (String term : filterList) if (c.contains(term)) return true;
        return false;
    }

    /* --------------------------------------------------------------------- trigger */

    /** Single trigger mode does one read per pull; otherwise hold to scan, release to stop. */
    @Override
    public void onTriggerDown() {
        // In single trigger mode every pull is one read. In other modes a pull only starts a scan
        // when none is running.
        if (prefs.getTriggerMode() == Prefs.TRIGGER_SINGLE) {
            // Every pull runs singleScan, whose busy guard ignores pulls while an RFID read is
            // still in flight.
            singleScan();
        } else if (!scanning) {
            startScan();
        }
    }

    @Override
    public void onTriggerUp() {
        // Release stops only in hold-to-scan modes; in single mode nothing happens on release.
        if (prefs.getTriggerMode() != Prefs.TRIGGER_SINGLE && scanning) stopScan();
    }

    private void toggleScan() {
        // The on-screen button follows the trigger mode: one read per tap in single mode, a
        // start/stop toggle otherwise.
        if (prefs.getTriggerMode() == Prefs.TRIGGER_SINGLE) {
            singleScan();
            return;
        }
        if (scanning) stopScan();
        else startScan();
    }

    // Re-entrancy guard so mashing the single-scan button can't stack reads.
    private volatile boolean singleBusy = false;

    /** Read one tag and/or open the camera for one code, per the scan mode. */
    private void singleScan() {
        // singleBusy is set only on the RFID path, so camera-only taps are limited by
        // fireBarcode's existing-sheet check instead.
        if (singleBusy) return;
        hideKeyboard();
        // Applies the same claim and hardware-filter steps that startScan applies before reading.
        uhf.claimAggregate(this);
        applyHardwareFilter();
        int src = prefs.getScanMode();
        final boolean wantRfid = src == Prefs.MODE_UHF || src == Prefs.MODE_BOTH;
        final boolean wantCam  = src == Prefs.MODE_BARCODE || src == Prefs.MODE_BOTH;
        if (sessionStart == 0) sessionStart = System.currentTimeMillis();
        if (wantCam) fireBarcode(false);
        // Camera-only: the one-shot sheet delivers its code through onCameraCode, so nothing more
        // happens here and singleBusy stays clear.
        if (!wantRfid) {
            statusPill.setText("SINGLE SCAN…");
            statusPill.setBackgroundResource(R.drawable.bg_chip_neutral);
            return;
        }
        // A single RFID read is skipped while a continuous scan runs. If the camera was wanted,
        // its sheet was still opened above.
        if (scanning) return;
        singleBusy = true;
        statusPill.setText("SINGLE SCAN…");
        statusPill.setBackgroundResource(R.drawable.bg_chip_success);
        // Power and the LED flag are captured on the main thread before the worker starts.
        final int power = prefs.getRfPower();
        final boolean dualRead = uhf.isLedActive(prefs);
        new Thread(() -> {
            boolean ok = uhf.connect();
            if (ok) {
                uhf.applyParams(prefs);
                uhf.setPower(power);
            }
            // The two flags passed to identifyTag are opposite values chosen by isLedActive. A
            // failed connect skips the read, and the null result is reported below.
            TagReading reading = ok ? uhf.identifyTag(!dualRead, dualRead, 700) : null;
            runUi(() -> {
                if (reading != null) {
                    uhf.mergeExternal(reading);
                    refreshLive();
                    Feedback.scan(requireContext());
                    // The reading is merged whether or not it passes the filter; the pill only
                    // says whether it will appear in the list.
                    statusPill.setText(matchesFilter(reading) ? "TAG CAPTURED" : "TAG HIDDEN BY FILTER");
                } else {
                    statusPill.setText(ok ? "NO TAG" : "READER NOT CONNECTED");
                    if (!ok && isAdded())
                        Toast.makeText(getContext(), uhf.notConnectedMessage(),
                                Toast.LENGTH_SHORT).show();
                }
                statusPill.setBackgroundResource(R.drawable.bg_chip_neutral);
                // The busy flag is released on the main thread after the merge, so the next pull
                // sees the updated aggregate.
                singleBusy = false;
            });
        }).start();
    }

    private void startScan() {
        hideKeyboard();
        uhf.claimAggregate(this);
        applyHardwareFilter();
        if (sessionStart == 0) sessionStart = System.currentTimeMillis();
        // The flag is set before the poll and the reader task start, so both see a running scan.
        scanning = true;
        scanBtn.setImageResource(R.drawable.ic_stop);
        scanBtn.setContentDescription("Stop scan");
        statusPill.setText("SCANNING");
        statusPill.setBackgroundResource(R.drawable.bg_chip_success);
        tapHint.setVisibility(View.GONE);
        // Any earlier auto-stop is removed first, so at most one is pending; a 30 s setting posts
        // it 30000 ms later.
        uiPoll.removeCallbacks(autoStopTick);
        int autoStop = prefs.getAutoStopSecs();
        if (autoStop > 0) uiPoll.postDelayed(autoStopTick, autoStop * 1000L);
        // Lock expansion while the dataset is live.
        adapter.setExpandable(false);
        scrollToTop();
        // Removing before posting keeps a single poll loop even if a scan restarts before the old
        // tick ran.
        uiPoll.removeCallbacks(pollTick);
        uiPoll.post(pollTick);

        // 0 = RFID only · 1 = camera only · 2 = both.
        int src = prefs.getScanMode();
        final boolean wantRfid = src == Prefs.MODE_UHF || src == Prefs.MODE_BOTH;
        final boolean wantCam  = src == Prefs.MODE_BARCODE || src == Prefs.MODE_BOTH;
        // Settings are read once and captured, so preference changes during the scan do not affect
        // this run.
        final int power = prefs.getRfPower();
        final boolean wantTid = prefs.needsTid();
        final boolean dualRead = uhf.isLedActive(prefs);

        // Keep the barcode camera open for the whole continuous scan so codes can be
        // captured at any time.
        if (wantCam) fireBarcode(true);

        if (wantRfid) {
            readerExec.execute(() -> {
                if (!uhf.connect()) {
                    // The stop runs on the main thread because stopScan touches views. It is
                    // skipped if the fragment has detached.
                    runUi(() -> {
                        if (!isAdded()) return;
                        Toast.makeText(getContext(), uhf.notConnectedMessage(),
                                Toast.LENGTH_SHORT).show();
                        stopScan();
                    });
                    return;
                }
                uhf.applyParams(prefs);
                uhf.setPower(power);
                // Inventory starts only if no stop came while connecting. The fragment is passed
                // as listener, but onTag ignores per-tag callbacks; entries reach the screen
                // through the poll.
                if (scanning) uhf.startInventory(true, wantTid, dualRead, this);
            });
        }
    }

    private void stopScan() {
        // Cleared first, so a queued pollTick and the reader task both see the stop.
        scanning = false;
        uiPoll.removeCallbacks(pollTick);
        // Queued on the reader executor behind any pending start, so inventory is never started
        // after being stopped.
        readerExec.execute(uhf::stopInventory);
        stopBarcode();
        // This final refresh runs with scanning false, so any RFID posts still pending go to
        // finishPendingPosts.
        refreshLive();
        scanBtn.setImageResource(R.drawable.ic_play);
        scanBtn.setContentDescription("Start scan");
        statusPill.setText("SYSTEM IDLE");
        statusPill.setBackgroundResource(R.drawable.bg_chip_neutral);
        uiPoll.removeCallbacks(autoStopTick);
        paintReads();
        // Rows become expandable again once the data is static. The tap hint appears only when the
        // list has rows.
        adapter.setExpandable(true);
        tapHint.setVisibility(adapter.size() <= 0 ? View.GONE : View.VISIBLE);
    }

    /** Pull the latest aggregate snapshot onto the screen and add NEW tags. */
    private void refreshLive() {
        // Called from the poll, from barcode merges, from single scans and from stopScan. The
        // unique count shown is the filtered size.
        List<TagReading> snap = visible(uhf.snapshot());
        long reads = uhf.totalReads();
        boolean readsUp = reads > lastTotalReads;   // any tag re-read, new or repeat -> keep beeping
        lastTotalReads = reads;
        uniqueCount.setText(String.valueOf(snap.size()));
        paintReads();

        // New tags = snapshot entries we've not shown yet.
        List<TagReading> fresh = new ArrayList<>();
        for (TagReading t : snap) {
            // The key joins type and EPC, so the same text read as an RFID EPC and as a barcode
            // gives two rows.
            if (!shownKeys.contains(t.type + ":" + t.epc)) fresh.add(t);
        }
        if (!fresh.isEmpty()) {
            // Add them in first-seen order.
            fresh.sort((a, b) -> Long.compare(a.firstSeen, b.firstSeen));
            boolean auto = prefs.isAutoMode();
            String url = prefs.getWebhookUrl();
            for (TagReading t : fresh) {
                shownKeys.add(t.type + ":" + t.epc);
                adapter.upsert(t, true);          // add the NEW tag
                // In auto mode barcode and QR entries are posted at once, with their code in the
                // barcode slot. RFID entries wait until postReady.
                if (auto) {
                    if ("RFID".equals(t.type)) {
                        // Only RFID carries fields we may still need; post once they're
                        // ready (to include TID/User) instead of firing now and again later.
                        pendingPost.put(t.type + ":" + t.epc, t);
                    } else {
                        webhook.postScan(url, "", "", "", t.epc,
                                prefs.formatScan("", "", "", t.epc));
                    }
                }
            }
            scrollToTop();                        // keep the new tag in view while scanning
            // true marks new-entry feedback; the repeat-read branch below passes false.
            if (isAdded()) Feedback.scan(requireContext(), true);   // new tag
        } else if (readsUp && isAdded()) {
            Feedback.scan(requireContext(), false);                 // repeat read
        }
        refreshFilterUi(snap.size());
        // Fire any pending RFID push whose TID/User is now in the tag (read in background).
        flushReadyPosts();
        // Once stopped, the pending tags still waiting for fields are handed to
        // finishPendingPosts.
        if (!scanning) finishPendingPosts();
    }

    /**
     * Null and "" both count as missing.
     */
    private static boolean has(String s) { return s != null && !s.isEmpty(); }

    /** True when every field this tag needs for the post exists in the tag object. */
    private boolean postReady(TagReading t) {
        // For example, with TID wanted and User not, the tag is ready as soon as its tid is
        // non-empty.
        return (!prefs.needsTid() || has(t.tid)) && (!prefs.needsUser() || has(t.userId));
    }

    /** Send the webhook for an RFID tag. */
    private void postRfid(String url, TagReading t) {
        // Missing fields become "", so the post and its formatted text never carry null. The
        // barcode slot stays empty for RFID.
        String tid = t.tid == null ? "" : t.tid;
        String user = t.userId == null ? "" : t.userId;
        webhook.postScan(url, t.epc, tid, user, "",
                prefs.formatScan(t.epc, tid, user, ""));
    }

    /** Post (and drop) every pending RFID tag whose fields are now available. */
    private void flushReadyPosts() {
        if (pendingPost.isEmpty()) return;
        String url = prefs.getWebhookUrl();
        // Iterator.remove drops posted tags during the walk. Unready tags stay, in insertion
        // order, for the next refresh.
        Iterator<TagReading> it = pendingPost.values().iterator();
        while (it.hasNext()) {
            TagReading t = it.next();
            if (postReady(t)) { postRfid(url, t); it.remove(); }
        }
    }

    /** After Stop, fetch any still-missing fields in the background and post the
     *  remaining tags with whatever fields they have. */
    private void finishPendingPosts() {
        if (pendingPost.isEmpty()) return;
        // Copied and cleared on the main thread before the hand-off, so later refreshes cannot
        // post the same tags a second time.
        final List<TagReading> todo = new ArrayList<>(pendingPost.values());
        pendingPost.clear();
        final boolean needTid = prefs.needsTid();
        final boolean needUser = prefs.needsUser();
        final String url = prefs.getWebhookUrl();
        // Queued on the reader executor after the stopInventory that stopScan submitted, so these
        // targeted reads never overlap the inventory.
        readerExec.execute(() -> {
            for (TagReading t : todo) {
                boolean missTid = needTid && !has(t.tid);
                boolean missUser = needUser && !has(t.userId);
                // When the reader is disconnected, or the read returns null, the tag is still
                // posted with the fields it already has.
                if ((missTid || missUser) && uhf.isConnected()) {
                    TagReading full = uhf.readTargetFull(t.epc);
                    if (full != null) {
                        if (missTid && has(full.tid)) t.tid = full.tid;
                        if (missUser && has(full.userId)) t.userId = full.userId;
                        // The row refresh is skipped if the fragment has detached, but the webhook
                        // post below still happens.
                        runUi(() -> { if (adapter != null) adapter.refresh(t); });
                    }
                }
                postRfid(url, t);
            }
        });
    }

    /** Live “N reads” pill with a dot while scanning. */
    private void paintReads() {
        if (streamDot == null) return;
        long reads = uhf.totalReads();
        // For example, "● 42 reads" in the success colour while scanning, and "42 reads" when
        // idle.
        streamDot.setText((scanning ? "● " : "") + reads + " reads");
        streamDot.setTextColor(getResources().getColor(
                scanning ? R.color.id_success : R.color.id_on_surface_variant, requireContext().getTheme()));
    }

    /** Pin the view to the top entry — called when a NEW tag appears. */
    private void scrollToTop() {
        // Checking the size avoids scrolling an empty list.
        if (list != null && adapter.size() > 0) list.scrollToPosition(0);
    }

    /* ---------------------------------------------------------------- power panel */

    private void showPowerPanel(View anchor) {
        // A second tap on the power button closes the open panel instead of stacking another one.
        if (powerPopup != null && powerPopup.isShowing()) { powerPopup.dismiss(); return; }

        View content = LayoutInflater.from(requireContext()).inflate(R.layout.popup_power, null);
        TextView val = content.findViewById(R.id.popup_power_val);
        ((TextView) content.findViewById(R.id.popup_power_max))
                .setText((uhf.maxPowerCdbm() / 100) + " dBm");

        SeekBar sb = content.findViewById(R.id.scan_power);
        // maxPowerCdbm is in hundredths of a dBm, and slider position p maps to p+5 dBm. For
        // example, 3000 gives a max position of 25 (30 dBm), and a saved 2000 puts the thumb at
        // 15.
        int maxBar = uhf.maxPowerCdbm() / 100 - 5;
        sb.setMax(maxBar);
        // The clamp keeps an out-of-range saved value at one end of the slider.
        int barPos = Math.max(0, Math.min(maxBar, prefs.getRfPower() / 100 - 5));
        sb.setProgress(barPos);
        val.setText((barPos + 5) + " dBm");
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Both labels follow the drag live; the power is saved and sent only on release.
            @Override public void onProgressChanged(SeekBar bar, int p, boolean fromUser) {
                val.setText((p + 5) + " dBm");
                powerVal.setText((p + 5) + " dBm");
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {
                // Converts back to hundredths of a dBm, so position 15 becomes 2000. When
                // disconnected, the saved value is applied at the next scan's setPower.
                int cdbm = (bar.getProgress() + 5) * 100;
                prefs.setRfPower(cdbm);
                new Thread(() -> {
                    if (uhf.isConnected()) uhf.setPower(cdbm);
                }).start();
            }
        });

        // Focusable, so touches outside the popup and the back key dismiss it.
        powerPopup = new PopupWindow(content, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        powerPopup.setOutsideTouchable(true);
        powerPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        powerPopup.setElevation(24f);
        // Measured with no constraints so its height is known before it is shown.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The negative y offset lifts the popup above the anchor by the anchor's height, the
        // popup's own height and an 8 dp gap.
        powerPopup.showAsDropDown(anchor, 0,
                -(anchor.getHeight() + content.getMeasuredHeight() + dp(8)));
    }

    private int dp(int d) {
        // Rounds dp to pixels; for example, 8 dp at density 2.75 gives 22 px.
        return Math.round(d * getResources().getDisplayMetrics().density);
    }

    /* ----------------------------------------------------------- inventory callbacks */

    @Override
    public void onTag(TagReading reading, boolean isNew) {
        // No-op: tag updates arrive through the aggregate poll loop.
    }

    @Override
    public void onError(String message) {
        if (isAdded())
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        // The screen stops only when the reader reports it is no longer scanning; after an error
        // the reader survives, the scan continues.
        if (scanning && !uhf.isScanning()) stopScan();
    }

    private void refreshCount() {
        if (uniqueCount == null) return;
        // Without a filter the aggregate's unique count is used directly, without building a
        // snapshot.
        int shown = filterList.isEmpty() ? uhf.uniqueCount() : visible(uhf.snapshot()).size();
        uniqueCount.setText(String.valueOf(shown));
        refreshFilterUi(shown);
    }

    /* ------------------------------------------------------------ save / download */

    private void saveSession() {
        // Only visible entries are saved. The list is taken before the scan stops, so it is
        // exactly what showed when Save was tapped.
        List<TagReading> data = visible(uhf.snapshot());
        if (data.isEmpty()) {
            Toast.makeText(getContext(), "Nothing to save yet", Toast.LENGTH_SHORT).show();
            return;
        }
        if (scanning) stopScan();
        EditText input = new EditText(requireContext());
        input.setHint("Session name");
        new AlertDialog.Builder(requireContext())
                .setTitle(filterList.isEmpty() ? "Save session" : "Save session (" + data.size() + " filtered tags)")
                .setView(input)
                .setPositiveButton("Save", (d, w) -> {
                    // Duration runs from the first start since the last clear to the Save click,
                    // or 0 when nothing was scanned, for example when only loaded data is present.
                    long dur = sessionStart != 0 ? System.currentTimeMillis() - sessionStart : 0;
                    repo.saveSession(input.getText().toString(), data, dur,
                            id -> Toast.makeText(getContext(), "Saved", Toast.LENGTH_SHORT).show());
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void loadSessionDialog() {
        // Each stored session is listed as its name followed by its unique-tag count; picking one
        // merges it into the current scan.
        repo.loadSessions(null, sessions -> {
            if (sessions.isEmpty()) {
                Toast.makeText(getContext(), "No saved sessions", Toast.LENGTH_SHORT).show();
                return;
            }
            String[] names = new String[sessions.size()];
            for (int i = 0; i < sessions.size(); i++)
                names[i] = sessions.get(i).name + "  (" + sessions.get(i).uniqueTags + ")";
            new AlertDialog.Builder(requireContext())
                    .setTitle("Load session into current")
                    .setItems(names, (d, which) -> appendSession(sessions.get(which)))
                    .show();
        });
    }

    /**
     * Non-destructive: merge the saved tags INTO the current scan, then re-apply
     * the active filter and repaint — so the filter keeps working on loaded data.
     */
    private void appendSession(SessionEntity s) {
        repo.loadTags(s.id, tags -> {
            for (TagEntity t : tags) {
                TagReading r = new TagReading(t.epc);
                // A missing type defaults to RFID and a missing userId to "". rssi is filled from
                // peakRssi because only the peak is stored.
                r.type = t.type == null ? "RFID" : t.type;
                r.userId = t.userId == null ? "" : t.userId;
                r.tid = t.tid;
                r.peakRssi = t.peakRssi;
                r.rssi = t.peakRssi;
                r.frequency = t.frequency;
                r.phase = t.phase;
                r.count = t.count;
                r.firstSeen = t.firstSeen;
                r.lastSeen = t.lastSeen;
                uhf.mergeExternal(r);
            }
            List<TagReading> shown = visible(uhf.snapshot());
            // shownKeys is rebuilt after the merge, so the next poll does not append the loaded
            // rows a second time.
            shownKeys.clear();
            for (TagReading r : shown) shownKeys.add(r.type + ":" + r.epc);
            adapter.setAll(shown);
            refreshCount();
            Toast.makeText(getContext(), "Loaded " + tags.size() + " tags", Toast.LENGTH_SHORT).show();
        });
    }

    private void downloadMenu(View anchor) {
        // The visible list is captured when the menu opens, and that list is what gets exported.
        List<TagReading> data = visible(uhf.snapshot());
        if (data.isEmpty()) {
            Toast.makeText(getContext(), "Nothing to export", Toast.LENGTH_SHORT).show();
            return;
        }
        PopupMenu pm = new PopupMenu(requireContext(), anchor);
        pm.getMenu().add(0, 1, 0, "Export as Excel (.xlsx)");
        pm.getMenu().add(0, 2, 1, "Export as PDF");
        pm.setOnMenuItemClickListener(item -> {
            // Item id 1 selects the spreadsheet and id 2 the PDF.
            export(data, item.getItemId() == 1);
            return true;
        });
        pm.show();
    }

    private void export(List<TagReading> data, boolean xlsx) {
        new Thread(() -> {
            // The export runs off the main thread. Any exception, including requireContext failing
            // after detach, ends in the failure toast, which runUi drops if the fragment has
            // detached.
            try {
                TagExporter ex = new TagExporter(requireContext());
                String[] headers = {"Type", "EPC / Code", "TID", "User", "Barcode",
                                    "Time", "Peak RSSI", "Count"};
                SimpleDateFormat tf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                List<String[]> rows = new ArrayList<>();
                for (TagReading t : data) {
                    // One row per entry, in header order, with the time taken from lastSeen in the
                    // device's local time.
                    rows.add(new String[]{
                            t.type,
                            t.epc,
                            t.tid,
                            t.userId,
                            // Barcode column = barcode scans only (blank for RFID tags).
                            "RFID".equals(t.type) ? "" : t.epc,
                            tf.format(new Date(t.lastSeen)),
                            t.peakRssi + " dBm",
                            String.valueOf(t.count)
                    });
                }
                File f = xlsx
                        ? ex.exportXlsx("LiveScan", headers, rows)
                        : ex.exportPdf("LiveScan", headers, rows);
                // Sharing runs on the main thread with the MIME type that matches the chosen
                // format.
                runUi(() -> ex.share(f, xlsx
                        ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                        : "application/pdf"));
            } catch (Exception e) {
                runUi(() -> Toast.makeText(getContext(), "Export failed: " + e.getMessage(),
                        Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private void runUi(Runnable r) {
        // Callbacks that arrive after the fragment has detached are dropped, instead of calling
        // requireActivity, which would throw.
        if (isAdded()) requireActivity().runOnUiThread(r);
    }
}
