package in.mitazo.uhf.ui.testing;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.mitazo.uhf.R;
import in.mitazo.uhf.data.Prefs;
import in.mitazo.uhf.rfid.Proximity;
import in.mitazo.uhf.rfid.TagReading;
import in.mitazo.uhf.rfid.TriggerBus;
import in.mitazo.uhf.rfid.UhfManager;
import in.mitazo.uhf.util.Feedback;
import in.mitazo.uhf.util.ProximityFeedback;

import java.util.concurrent.Executors;

/**
 * Tracking page with two modes.
 * <ul>
 *   <li><b>Individual</b> — hunts one tag with a live radar and signal meter (tap
 *       start, the reticle fills with proximity colour, tap again to stop).</li>
 *   <li><b>Bulk</b> — loads an Excel/CSV target list, watches for those EPCs, and
 *       lists Found / Missing.</li>
 * </ul>
 */
public class TestingFragment extends Fragment implements TriggerBus.Listener, UhfManager.InventoryListener {

    /** A bulk target counts as "still here" while it was read within this window. */
    private static final long BULK_RECENT_MS = 1500;
    private static final long TRACK_HOLD_MS = 2500;

    // ---- mode
    private boolean bulkMode = false;
    private boolean scanning = false;

    private TextView segIndividual, segBulk;
    private View sectionIndividual, sectionBulk;

    // ---- shared
    private UhfManager uhf;
    private Prefs prefs;
    private ProximityFeedback fb;
    private ImageView toggleBeep, toggleVibrate, toggleLed;

    // ---- individual
    private EditText targetInput;
    private TextView targetEpcView;
    private String targetEpc = "";
    private TextView radarStatus;
    private TextView proximityPill;
    private TextView statRssi, statCount, statFound;
    private ProgressBar rssiMeter;
    /** Solid core of the radar, tinted by signal strength. */
    private View radarCore;
    private TextView scanIndividualBtn;
    private View ring2, ring3;
    private AnimatorSet radarAnim;
    private int trackReads;

    // ---- bulk
    private EditText bulkInput;
    private TextView bulkSummary;
    private TextView scanBulkBtn;
    private RadarView bulkRadar;
    private TextView foundCount, missingCount, foundEmpty, missingEmpty;
    private RecyclerView rvFound, rvMissing;
    private BulkTargetAdapter bulkAdapter;
    private AssetRowAdapter foundAdapter;
    private AssetRowAdapter missingAdapter;
    private long lastBulkRender = 0;
    /** Found count the lists last showed; a change the throttle skipped is drawn on a later pass. */
    private volatile int drawnFound = -1;

    // ---- inventory serialisation: both modes share the serial reader, so the
    //      ladder runs on this single-thread executor and never overlaps.
    /** Off-thread ladder host — never blocks the main thread. */
    private final java.util.concurrent.ExecutorService ladderExec = Executors.newSingleThreadExecutor();

    // ---- bulk poll loop
    private volatile boolean bulkPolling = false;
    /** Bumped at each bulk start, so a poll thread from an earlier start ends. */
    private volatile int bulkGen = 0;

    private ActivityResultLauncher<String[]> filePicker;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle s) {
        return inflater.inflate(R.layout.fragment_testing, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle s) {
        uhf = UhfManager.get(requireContext());
        prefs = new Prefs(requireContext());

        // Mode toggle
        segIndividual = v.findViewById(R.id.seg_individual);
        segBulk = v.findViewById(R.id.seg_bulk);
        sectionIndividual = v.findViewById(R.id.section_individual);
        sectionBulk = v.findViewById(R.id.section_bulk);
        segIndividual.setOnClickListener(b -> setMode(false));
        segBulk.setOnClickListener(b -> setMode(true));

        // Shared proximity feedback engine.
        fb = new ProximityFeedback(requireContext());
        toggleBeep = v.findViewById(R.id.toggle_beep);
        toggleVibrate = v.findViewById(R.id.toggle_vibrate);
        toggleLed = v.findViewById(R.id.toggle_led);
        // LED tap: flip the session override and re-apply the tracking config
        // off the main thread so the light actually goes on/off.
        toggleLed.setOnClickListener(b -> {
            Feedback.tap(b);
            boolean next = !uhf.isLedActive(prefs);
            uhf.setLedOverride(next);
            updateToggleIcons();
            // Applying the config talks to the reader, so it runs off the main thread.
            new Thread(() -> {
                if (uhf.isConnected()) uhf.applyTrackingConfig();
            }).start();
        });
        toggleBeep.setOnClickListener(b -> {
            prefs.setBeep(!prefs.isBeep()); Feedback.tap(b); updateToggleIcons();
        });
        toggleVibrate.setOnClickListener(b -> {
            prefs.setVibrate(!prefs.isVibrate()); Feedback.tap(b); updateToggleIcons();
        });
        updateToggleIcons();

        // Individual mode views
        targetInput = v.findViewById(R.id.target_input);
        targetEpcView = v.findViewById(R.id.target_epc);
        radarStatus = v.findViewById(R.id.radar_status);
        proximityPill = v.findViewById(R.id.proximity_pill);
        proximityPill.setVisibility(View.GONE);
        statRssi = v.findViewById(R.id.stat_rssi);
        statCount = v.findViewById(R.id.stat_count);
        statFound = v.findViewById(R.id.stat_found);
        rssiMeter = v.findViewById(R.id.rssi_meter);
        radarCore = v.findViewById(R.id.radar_core);
        scanIndividualBtn = v.findViewById(R.id.btn_scan_individual);
        ring2 = v.findViewById(R.id.ring2);
        ring3 = v.findViewById(R.id.ring3);
        v.findViewById(R.id.btn_set_target).setOnClickListener(b -> setTarget());
        scanIndividualBtn.setOnClickListener(b -> {
            Feedback.tap(scanIndividualBtn);
            toggleScan();
        });

        // Bulk mode views
        bulkInput = v.findViewById(R.id.bulk_input);
        bulkSummary = v.findViewById(R.id.bulk_summary);
        scanBulkBtn = v.findViewById(R.id.btn_scan_bulk);
        bulkRadar = v.findViewById(R.id.bulk_radar);
        foundCount = v.findViewById(R.id.found_count);
        missingCount = v.findViewById(R.id.missing_count);
        foundEmpty = v.findViewById(R.id.found_empty);
        missingEmpty = v.findViewById(R.id.missing_empty);
        rvFound = v.findViewById(R.id.rv_found);
        rvMissing = v.findViewById(R.id.rv_missing);
        bulkAdapter = new BulkTargetAdapter();
        foundAdapter = new AssetRowAdapter(true);
        missingAdapter = new AssetRowAdapter(false);
        rvFound.setLayoutManager(new LinearLayoutManager(requireContext()));
        rvFound.setAdapter(foundAdapter);
        rvMissing.setLayoutManager(new LinearLayoutManager(requireContext()));
        rvMissing.setAdapter(missingAdapter);
        // Found rows stream in continuously as tags are read — disable the change
        // animation so an updating row doesn't flicker mid-scroll (a flash of the
        // list beneath it).
        disableChangeAnim(rvFound);
        disableChangeAnim(rvMissing);
        // Expand/collapse-all toggles for the Found / Missing lists.
        v.findViewById(R.id.btn_expand_found).setOnClickListener(b -> foundAdapter.setAllExpanded(true));
        v.findViewById(R.id.btn_collapse_found).setOnClickListener(b -> foundAdapter.setAllExpanded(false));
        v.findViewById(R.id.btn_expand_missing).setOnClickListener(b -> missingAdapter.setAllExpanded(true));
        v.findViewById(R.id.btn_collapse_missing).setOnClickListener(b -> missingAdapter.setAllExpanded(false));
        v.findViewById(R.id.btn_load_list).setOnClickListener(b -> loadBulkFromText());
        // Accepts any MIME type, and the parser decides whether the file is usable.
        v.findViewById(R.id.btn_upload).setOnClickListener(b ->
                filePicker.launch(new String[]{"*/*"}));
        // Clear the loaded list so a new one can be uploaded/loaded.
        v.findViewById(R.id.btn_bulk_clear).setOnClickListener(b -> {
            Feedback.tap(b);
            clearBulk();
        });
        scanBulkBtn.setOnClickListener(b -> {
            Feedback.tap(scanBulkBtn);
            toggleScan();
        });

        // Registered in onViewCreated, before the fragment starts, as registerForActivityResult
        // requires. The upload click reads filePicker only when tapped.
        filePicker = registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                uri -> { if (uri != null) loadBulkFromFile(uri); });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Warm the link + running config so Start Search is instant (no lazy-connect).
        new Thread(() -> {
            // Connecting and applying params block, so they run off the main thread.
            if (uhf.connect()) uhf.applyParams(prefs);
        }).start();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            if (scanning) stopScan();
            // Hiding the tab drops the session LED override, just as pausing does.
            clearLedOverride();
        } else updateToggleIcons();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scanning) stopScan();
        clearLedOverride();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ladderExec.shutdown();
    }

    /** Drop the session LED override so the restored config goes back to the
     * Settings base. No-op when no override is active, so a plain tab switch
     * costs nothing. */
    private void clearLedOverride() {
        // Returns early when no override is set, so the params are not re-sent.
        if (!uhf.hasLedOverride()) return;
        uhf.setLedOverride(null);
        new Thread(() -> {
            if (uhf.isConnected()) uhf.applyParams(prefs);
        }).start();
    }

    // ---- mode

    private void setMode(boolean bulk) {
        if (scanning) stopScan();
        bulkMode = bulk;
        sectionIndividual.setVisibility(bulk ? View.GONE : View.VISIBLE);
        sectionBulk.setVisibility(bulk ? View.VISIBLE : View.GONE);
        // A background resource of 0 removes the selected highlight.
        segIndividual.setBackgroundResource(bulk ? 0 : R.drawable.bg_segment_selected);
        segBulk.setBackgroundResource(bulk ? R.drawable.bg_segment_selected : 0);
        segIndividual.setTextColor(color(bulk ? R.color.id_on_surface_variant : R.color.id_on_primary));
        segBulk.setTextColor(color(bulk ? R.color.id_on_primary : R.color.id_on_surface_variant));
    }

    // ---- trigger → scan while held

    /** Physical trigger = the selected mode's "Start Search" scan button. */
    @Override public void onTriggerDown() { if (!scanning) startScan(); }
    @Override public void onTriggerUp() { if (scanning) stopScan(); }

    private void toggleScan() {
        if (scanning) stopScan(); else startScan();
    }

    private String cleanEpc() {
        // Uppercases before filtering so lowercase hex digits survive. For example " e2-00 1a "
        // becomes "E2001A". Input with no hex digits yields "".
        return targetInput.getText().toString().trim().toUpperCase().replaceAll("[^0-9A-F]", "");
    }

    private void setTarget() {
        targetEpc = cleanEpc();
        targetEpcView.setText(targetEpc.isEmpty() ? "— — — —" : spaced(targetEpc));
        resetIndividualStats();
        trackReads = 0;
        // Clears the lock state so the new target starts in SEARCHING.
        everFound = false; lastTickCount = 0;
        Feedback.tap(targetEpcView);

        if (!targetEpc.isEmpty()) {
            Feedback.scan(requireContext());
        } else Toast.makeText(getContext(), "Enter a tag (EPC) first", Toast.LENGTH_SHORT).show();
    }

    private void resetIndividualStats() {
        if (statFound != null) statFound.setText("0%");
        if (statRssi != null) statRssi.setText("— dBm");
        if (statCount != null) statCount.setText("0");
        if (rssiMeter != null) rssiMeter.setProgress(0);
        // Reset the radar fill to the idle grey until the target is heard again.
        if (radarCore != null) radarCore.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF9E9E9E));
        if (proximityPill != null) { proximityPill.setText("—"); proximityPill.setTextColor(color(R.color.id_on_surface_variant)); }
    }

    // ---- scanning

    private void startScan() {
        // Connects off the main thread, then re-enters startScan from the top on the UI thread so
        // the mode checks below still apply.
        if (!uhf.isConnected()) {
            new Thread(() -> {
                boolean ok = uhf.connect();
                if (ok) uhf.applyParams(prefs);
                runUi(() -> { if (ok) startScan(); else Toast.makeText(getContext(), uhf.notConnectedMessage(), Toast.LENGTH_SHORT).show(); });
            }).start();
            return;
        }
        // A bulk scan needs at least one loaded target. clearBulk leaves zero, so a cleared list
        // cannot be scanned.
        if (bulkMode && bulkAdapter.total() == 0) {
            Toast.makeText(getContext(), "Load targets first", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!bulkMode) {
            // Falls back to the typed text when Set was never pressed.
            if (targetEpc.isEmpty()) targetEpc = cleanEpc();
            if (targetEpc.isEmpty()) {
                Toast.makeText(getContext(), "Set a target tag first", Toast.LENGTH_SHORT).show();
                return;
            }
            targetEpcView.setText(spaced(targetEpc));
        }
        scanning = true;
        // Clears the aggregate so reads from an earlier run are not counted as hits for this one.
        uhf.clearAggregate();
        fb.start();
        if (bulkMode) {
            bulkAdapter.reset();
            scanBulkBtn.setText("Stop Search");
            startBulkPoll();
        } else {
            scanIndividualBtn.setText("Stop Search");
            radarStatus.setText("SCANNING");
            startRadar();
            startIndividualInventory();
        }
    }

    private void stopScan() {
        // The flags are cleared before the ladder job is queued, so start jobs still waiting on
        // ladderExec see them false and return without starting an inventory.
        scanning = false;
        polling = false;
        bulkPolling = false;
        indivPoll.removeCallbacks(indivTick);
        // Stop the chip on the ladder thread, then drop any filter + restore 33 dBm.
        ladderExec.execute(() -> {
            uhf.stopInventory();
            uhf.setInventoryFilter(null);
            uhf.setTagFilter(null);
            uhf.setPower(3300);
        });
        uhf.stopInventory();   // immediate stop on the calling thread
        if (fb != null) fb.stop();
        stopRadar();
        scanIndividualBtn.setText("Start Search");
        scanBulkBtn.setText("Start Search");
        if (!bulkMode && radarStatus != null) radarStatus.setText("IDLE");
    }

    /**
     * Bulk mode: runs an unfiltered inventory and polls the aggregate snapshot,
     * marking loaded targets found as they are read. Stops once every target
     * has been found.
     */
    private void startBulkPoll() {
        bulkPolling = true;
        final int gen = ++bulkGen;
        // Connect + unfiltered inventory all on the ladder executor.
        ladderExec.execute(() -> {
            // The scan may have been stopped while this job was queued.
            if (!bulkPolling) return;
            if (!uhf.connect()) {
                runUi(() -> { if (isAdded()) Toast.makeText(getContext(), uhf.notConnectedMessage(), Toast.LENGTH_SHORT).show(); });
                return;
            }
            uhf.setInventoryFilter(null);
            uhf.setTagFilter(null);
            uhf.applyTrackingConfig();
            uhf.setPower(3300);
            // Stream reads to this fragment's onTag.
            uhf.claimAggregate(this);
            uhf.clearAggregate();
            uhf.startInventory(true, false, uhf.isLedActive(prefs), this);
        });
        // Read-poll on a plain thread; each tag already read is re-seen and stays
        // found, and the lists are redrawn only when the found count changed.
        new Thread(() -> {
            while (bulkPolling && gen == bulkGen) {
                // Fold in target reads + find the strongest target seen recently.
                long cutoff = System.currentTimeMillis() - BULK_RECENT_MS;
                // This is a sentinel below any real RSSI. It is only read when at least one recent
                // target read was found.
                int closestRssi = -999;
                boolean any = false, newlyFound = false;
                for (TagReading r : uhf.snapshot()) {
                    // onSeen runs before the recency check, so any read still in the snapshot
                    // marks its target found. Only reads within BULK_RECENT_MS feed the proximity
                    // feedback.
                    if (!bulkAdapter.contains(r.epc)) continue;
                    if (bulkAdapter.onSeen(r)) newlyFound = true;
                    if (r.lastSeen < cutoff) continue;
                    any = true;
                    if (r.peakRssi > closestRssi) closestRssi = r.peakRssi;
                }
                // Feedback pop when a new target was found.
                if (newlyFound) runUi(() -> { if (bulkPolling && isAdded()) Feedback.scan(requireContext()); });
                // The grade of the strongest recent target read, or null when there was none.
                final Proximity closest = any ? Proximity.fromRssi(closestRssi) : null;
                // Rebuild the lists only when the found count changed, and redraw at
                // most ~4×/s.
                int found = bulkAdapter.foundCount();
                boolean changed = found != drawnFound;
                // The total() > 0 guard keeps an empty list from satisfying found >= total and
                // reporting "All tags found".
                boolean allFound = bulkAdapter.total() > 0 && found >= bulkAdapter.total();
                runUi(() -> {
                    if (bulkPolling) {
                        long nowMs = android.os.SystemClock.uptimeMillis();
                        // The 250 ms gap between redraws caps list rebuilds at about 4 per second,
                        // while the loop itself polls every 150 ms. The last pass always draws.
                        if (changed && (allFound || nowMs - lastBulkRender >= 250)) {
                            lastBulkRender = nowMs;
                            updateBulkViews();
                        }
                        // Feedback is updated on every pass, even when the lists are not redrawn.
                        // It gets null once no target has been read within BULK_RECENT_MS.
                        fb.update(closest);   // light pipeline every frame
                    }
                    // Every expected tag found — stop the scan and chime so the
                    // worker knows the set is done.
                    if (allFound && scanning) {
                        Feedback.scan(requireContext());
                        Toast.makeText(getContext(), "All tags found", Toast.LENGTH_SHORT).show();
                        stopScan();
                    }
                });
                // Exits without sleeping. The UI callback posted above performs the actual stop.
                if (allFound) break;   // nothing left to wait for
                try { Thread.sleep(150); } catch (InterruptedException e) { break; }
            }
        }, "bulk-ui").start();
    }

    /** Match the read-poll rate so proximity changes feel instant. */
    private static final long IND_TICK_MS = 150;
    private volatile boolean polling = false;
    /**
     * Posts to the main looper, so indivTick may touch views directly.
     */
    private final Handler indivPoll = new Handler(Looper.getMainLooper());
    /** UI-cadence timer: reads the target's running count from the aggregate
     * snapshot and renders the found/searching state. */
    private final Runnable indivTick = new Runnable() {
        @Override public void run() {
            // Clearing polling ends the self-rescheduling chain at its next run.
            if (!polling) return;
            // Find the live target tag in the current aggregate snapshot.
            TagReading target = null;
            for (TagReading r : uhf.snapshot()) {
                if (targetEpc.equalsIgnoreCase(r.epc)) { target = r; break; }
            }
            // When the target is missing from the snapshot, the previous count is carried forward,
            // so its absence never counts as a read and never lowers the baseline.
            int now = target != null ? target.count : lastTickCount;
            // Heard THIS tick only if its running count actually grew since last
            // poll (the aggregate persists, so presence alone means stale).
            final boolean readingNow = target != null && now > lastTickCount;
            if (readingNow) {
                everFound = true; trackReads = now;
                int pct = rssiToPercent(target.peakRssi);
                Feedback.scan(requireContext());   // star-burst pop on each fresh hit
                showFound(pct, target.peakRssi, trackReads);
            } else if (!everFound) {
                // Haven't locked onto it yet → searching state. After the first
                // find, stale reads are simply ignored and the status persists.
                showSearching();
            }
            lastTickCount = now;
            // Re-posts itself every IND_TICK_MS while polling stays true.
            indivPoll.postDelayed(this, IND_TICK_MS);
        }
    };

    private volatile boolean everFound = false;   // locked on at least once yet?
    private int lastTickCount = 0;       // aggregate count of the target at last poll

    /** Independent individual-track inventory, serialised on the ladder executor. */
    private void startIndividualInventory() {
        // The counters are reset before the ladder job and the first tick, so the first tick
        // compares against a baseline of 0.
        polling = true;
        trackReads = 0;
        everFound = false;
        lastTickCount = 0;
        // Connect → filter to the target → inventory, in order, on ONE thread.
        ladderExec.execute(() -> {
            // The scan may have been stopped while this job was queued behind earlier ladder work.
            if (!polling) return;
            if (!uhf.connect()) {
                runUi(() -> { if (isAdded()) Toast.makeText(getContext(), uhf.notConnectedMessage(), Toast.LENGTH_SHORT).show(); });
                return;
            }
            // The inventory is filtered to the target EPC. The tick still matches by EPC ignoring
            // case, so other tags in the snapshot are skipped.
            uhf.setInventoryFilter(targetEpc);
            uhf.applyTrackingConfig();
            uhf.setPower(3300);
            uhf.clearAggregate();
            uhf.startInventory(true, false, uhf.isLedActive(prefs), this);
        });
        // Removing any pending tick first keeps a restart from running two tick chains at once.
        indivPoll.removeCallbacks(indivTick);
        indivPoll.postDelayed(indivTick, IND_TICK_MS);
    }

    /** 0–100 "lock" mapped from RSSI (≤-78 dBm = 0%, ≥-22 dBm = 100%). */
    private static int rssiToPercent(int rssi) {
        // Maps RSSI linearly at 1.8 % per dB from -78 dBm, then clamps to 0..100. For example -78
        // gives 0, -50 gives round(28 × 1.8 = 50.4) = 50, and -22 gives round(100.8) = 101, which
        // is clamped to 100.
        return Math.max(0, Math.min(100, Math.round((rssi + 78) * 1.8f)));
    }

    /** State 1 — target not heard yet: grey radar, stats reset. */
    private void showSearching() {
        if (!polling) return;
        radarStatus.setText("SEARCHING");
        if (radarCore != null) radarCore.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF9E9E9E));
        resetIndividualStats();
    }

    /** State 2 — target heard: radar tinted by signal strength + live stats. */
    private void showFound(int pct, int rssi, int total) {
        if (!polling) return;
        // At 95 % or above the status reads FOUND instead of a percentage.
        radarStatus.setText(pct >= 95 ? "FOUND" : pct + "%");
        if (radarCore != null) radarCore.setBackgroundTintList(android.content.res.ColorStateList.valueOf(colorForPct(pct)));
        statFound.setText(pct + "%");
        statRssi.setText(rssi + " dBm");
        statCount.setText(String.valueOf(total));
        if (rssiMeter != null) rssiMeter.setProgress(pct);
    }

    /** Grey (0) → green (50) → dark green (100), recolouring the radar. */
    private static int colorForPct(int pct) {
        // Blends in two halves. For example, pct 25 gives p 0.25, an even mix of grey and green.
        // pct 75 gives an even mix of green and dark green. Values outside 0..100 are clamped.
        final int grey = 0xFF9E9E9E, green = 0xFF66BB6A, darkGreen = 0xFF1B5E20;
        float p = Math.max(0f, Math.min(1f, pct / 100f));
        // At exactly 50 both branches produce plain green.
        return p <= 0.5f
                ? androidx.core.graphics.ColorUtils.blendARGB(grey, green, p / 0.5f)
                : androidx.core.graphics.ColorUtils.blendARGB(green, darkGreen, (p - 0.5f) / 0.5f);
    }

    // ---- InventoryListener (delegated from UhfManager)

    @Override
    public void onTag(TagReading r, boolean isNew) {
        // Only acts while a bulk poll is running. Individual-mode reads are picked up by indivTick
        // from the snapshot instead.
        if (bulkMode && bulkPolling) {
            // A bulk target streams in → flip it to Found. Throttled repaint so a
            // warm shelf doesn't flood the main thread.
            boolean hit = bulkAdapter.onSeen(r);
            if (hit) {
                Feedback.scan(requireContext());
                long now = android.os.SystemClock.uptimeMillis();
                if (now - lastBulkRender > 250) { lastBulkRender = now; updateBulkViews(); }
            }
        }
    }

    /**
     * Touches views, so it must run on the main thread. Blip colour and closeness come from each
     * found target's stored RSSI.
     */
    private void updateBulkViews() {
        // Found = seen, Missing = not seen yet.
        java.util.List<BulkTargetAdapter.Target> targets = bulkAdapter.getTargets();
        java.util.List<BulkTargetAdapter.Target> found = new java.util.ArrayList<>();
        java.util.List<BulkTargetAdapter.Target> missing = new java.util.ArrayList<>();
        java.util.List<RadarView.Blip> blips = new java.util.ArrayList<>();
        for (BulkTargetAdapter.Target t : targets) {
            if (t.found) {
                found.add(t);
                Proximity p = Proximity.fromRssi(t.rssi);   // colour from strength
                blips.add(new RadarView.Blip(p.closeness(), p.colorInt()));
            } else missing.add(t);
        }
        foundAdapter.submit(found);
        missingAdapter.submit(missing);
        foundCount.setText(String.valueOf(found.size()));
        missingCount.setText(String.valueOf(missing.size()));
        foundEmpty.setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
        missingEmpty.setVisibility(missing.isEmpty() ? View.VISIBLE : View.GONE);
        // Show each list only when it has entries; the empty labels take its place.
        rvFound.setVisibility(found.isEmpty() ? View.GONE : View.VISIBLE);
        rvMissing.setVisibility(missing.isEmpty() ? View.GONE : View.VISIBLE);
        bulkRadar.setBlips(blips);
        bulkSummary.setText(found.size() + " / " + targets.size() + " found");
        drawnFound = found.size();
    }

    @Override
    public void onError(String message) {
        if (isAdded()) Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        // The scan is stopped only when the manager reports that it is no longer inventorying.
        if (scanning && !uhf.isScanning()) stopScan();   // a failed round ends the scan
    }

    // ---- bulk loading

    /** Load the targets from the paste box — reads EPCs (and optional names) one
     * per line. File import is the separate "Upload File" button (filePicker). */
    private void loadBulkFromText() {
        String text = bulkInput.getText().toString();
        // Whitespace-only input is treated as empty.
        if (text.trim().isEmpty()) {
            showParseError("The paste box is empty.\n\n“Load List” reads EPCs pasted into the box above. "
                    + "To import an Excel or CSV file, use “Upload File” instead.");
            return;
        }
        java.util.List<BulkParser.Row> rows = BulkParser.parseText(text);
        if (rows.isEmpty()) {
            showParseError("No valid EPCs in the pasted text.\n\nPut one tag per line — EPC first (hex, "
                    + "4–64 characters), optionally followed by a comma or tab and the asset name.");
            return;
        }
        applyRows(rows, null);
    }

    /** Parse a picked .xlsx/.csv off the main thread. */
    private void loadBulkFromFile(Uri uri) {
        // The name and size are queried before the background job. They fall back to "" and -1
        // when the provider does not report them.
        final String name = queryName(uri);
        final long size = querySize(uri);
        new Thread(() -> {
            BulkParser.Result res;
            // Any Throwable, not only an IOException, becomes a user-facing error message.
            try {
                res = BulkParser.parseFile(requireContext(), uri, name, size);
            } catch (Throwable t) {
                // Never crash — an unreadable/huge/corrupt file shows a friendly
                // message instead.
                res = new BulkParser.Result();
                res.error = "Couldn't read the file. Please try a valid .xlsx or .csv.";
            }
            final BulkParser.Result r = res;
            runUi(() -> {
                if (r.error != null) showParseError(r.error);
                else applyRows(r.rows, r.warnings);
            });
        }).start();
    }

    private void applyRows(java.util.List<BulkParser.Row> rows, java.util.List<String> warnings) {
        // A file parse that yields null or no rows ends here with a toast.
        if (rows == null || rows.isEmpty()) {
            Toast.makeText(getContext(), "No valid EPCs found", Toast.LENGTH_SHORT).show();
            return;
        }
        // The scan is stopped before the target list is replaced, so the poll loop does not keep
        // matching against the old targets.
        if (scanning) stopScan();
        bulkAdapter.setRows(rows);
        // Show the loaded list as Missing immediately — populate then update.
        bulkSummary.setText("0 / " + rows.size() + " found");
        updateBulkViews();
        String msg = "Loaded " + rows.size() + " target" + (rows.size() == 1 ? "" : "s");
        if (warnings != null && !warnings.isEmpty()) {
            // Parser warnings are appended to the load message, separated by spaces.
            msg += " · " + android.text.TextUtils.join(" ", warnings);
        }
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    }

    /** Clear the loaded targets + paste box so a new upload/load starts fresh. */
    private void clearBulk() {
        if (scanning) stopScan();
        bulkInput.setText("");
        // An empty list leaves total() at 0, so a bulk scan is refused until a new list is loaded.
        bulkAdapter.setRows(new java.util.ArrayList<>());
        if (foundAdapter != null) foundAdapter.setAllExpanded(false);
        if (missingAdapter != null) missingAdapter.setAllExpanded(false);
        updateBulkViews();
        Toast.makeText(getContext(), "Cleared — upload or paste a new list", Toast.LENGTH_SHORT).show();
    }

    private void showParseError(String msg) {
        if (!isAdded()) return;
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("Couldn't load the file")
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .show();
    }

    /** Disable the RecyclerView change animation so a continuously-updated row
     * does not flicker the list beneath it. */
    private void disableChangeAnim(RecyclerView rv) {
        // Only SimpleItemAnimator exposes this setting. Any other animator is left unchanged.
        if (rv.getItemAnimator() instanceof androidx.recyclerview.widget.SimpleItemAnimator) {
            ((androidx.recyclerview.widget.SimpleItemAnimator) rv.getItemAnimator())
                    .setSupportsChangeAnimations(false);
        }
    }

    private String queryName(Uri uri) {
        try (android.database.Cursor c = requireContext().getContentResolver()
                .query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                // Returns the name only when the column exists and is non-null. Otherwise the
                // method falls through to "".
                if (i >= 0 && !c.isNull(i)) return c.getString(i);
            }
        } catch (Exception ignored) { }
        return "";
    }

    private long querySize(Uri uri) {
        try (android.database.Cursor c = requireContext().getContentResolver()
                .query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(android.provider.OpenableColumns.SIZE);
                if (i >= 0 && !c.isNull(i)) return c.getLong(i);
            }
        } catch (Exception ignored) { }
        // -1 means the size is unknown.
        return -1;
    }

    // ---- radar animation (individual mode, while scanning)

    private void startRadar() {
        // Stops any running pulse first so a restart does not leave two animator sets driving the
        // rings.
        stopRadar();
        radarAnim = new AnimatorSet();
        // ring3 starts 400 ms after ring2. The start delay applies only before the first cycle,
        // and both pulses repeat every 1400 ms, so the 400 ms offset holds for as long as they
        // run.
        radarAnim.playTogether(pulse(ring2, 0), pulse(ring3, 400));
        radarAnim.start();
    }

    private ObjectAnimator pulse(View target, long delay) {
        ObjectAnimator a = ObjectAnimator.ofPropertyValuesHolder(target,
                PropertyValuesHolder.ofFloat("scaleX", 0.7f, 1.12f),
                PropertyValuesHolder.ofFloat("scaleY", 0.7f, 1.12f),
                PropertyValuesHolder.ofFloat("alpha", 0.85f, 0.1f));
        // Each cycle grows the ring from 0.7× to 1.12× while fading it from 0.85 to 0.1 alpha.
        a.setDuration(1400);
        a.setStartDelay(delay);
        a.setRepeatCount(ObjectAnimator.INFINITE);
        a.setRepeatMode(ObjectAnimator.RESTART);
        a.setInterpolator(new LinearInterpolator());
        return a;
    }

    private void stopRadar() {
        if (radarAnim != null) {
            radarAnim.cancel();
            radarAnim = null;
        }
        // Cancelling leaves the rings at whatever scale and alpha they had reached, so they are
        // reset to rest values.
        if (ring2 != null) { ring2.setAlpha(1f); ring2.setScaleX(1f); ring2.setScaleY(1f); }
        if (ring3 != null) { ring3.setAlpha(1f); ring3.setScaleX(1f); ring3.setScaleY(1f); }
    }

    // ---- helpers

    private void updateToggleIcons() {
        int on = color(R.color.id_primary), off = color(R.color.id_on_surface_variant);
        toggleBeep.setImageResource(prefs.isBeep() ? R.drawable.ic_volume_on : R.drawable.ic_volume_off);
        toggleBeep.setColorFilter(prefs.isBeep() ? on : off);
        toggleVibrate.setImageResource(prefs.isVibrate() ? R.drawable.ic_vibrate_on : R.drawable.ic_vibrate_off);
        toggleVibrate.setColorFilter(prefs.isVibrate() ? on : off);
        if (toggleLed != null)
            toggleLed.setColorFilter(uhf.isLedActive(prefs) ? on : off);
    }

    private int color(int res) {
        return getResources().getColor(res, requireContext().getTheme());
    }

    /** Run a UI update on the main thread, guarded against the fragment detaching
     * (rotation / back-navigation) while a bulk scan is still posting callbacks. */
    private void runUi(Runnable r) {
        // Work posted after the fragment detaches is dropped. The lambdas still re-check isAdded
        // because detaching can happen between posting and running.
        if (isAdded()) requireActivity().runOnUiThread(r);
    }

    /** Group an EPC into 4-char blocks for readability. */
    private static String spaced(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i++) {
            // Inserts a space before every fourth character after the first. For example
            // "ABCDEFGH12" becomes "ABCD EFGH 12".
            if (i > 0 && i % 4 == 0) sb.append(' ');
            sb.append(hex.charAt(i));
        }
        return sb.toString();
    }
}
