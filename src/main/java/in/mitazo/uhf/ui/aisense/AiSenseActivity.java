/*
 * Lets the user describe a scene with five spinners, turns it into recommended reader settings
 * through AiSense.recommend, and plays AiSense.sweep's candidates one by one on a main-thread
 * timer before showing the scored list. Four sections share one screen, and only one is visible at
 * a time. The result field links the steps: optimise sets it, and both the apply button and
 * savePreset read it. Applying first snapshots the current Prefs so revert can restore them.
 * Presets chosen from a dialog go through the same apply path.
 */
package in.mitazo.uhf.ui.aisense;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import in.mitazo.uhf.R;
import in.mitazo.uhf.data.AiSense;
import in.mitazo.uhf.data.Fmt;
import in.mitazo.uhf.data.Prefs;
import in.mitazo.uhf.rfid.UhfManager;
import in.mitazo.uhf.util.Feedback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * AISense: describe the scene, get recommended reader settings from {@link AiSense}, watch the sweep
 * of candidates, then apply them (undoable once) or keep them as a preset. Applying writes Prefs; the
 * reader takes them at the next applyParams, when a tab resumes.
 */
public class AiSenseActivity extends AppCompatActivity {

    /** Delay between sweep steps. */
    private static final long STEP_MS = 120;

    private Prefs prefs;
    private View home, scenario, sweep, results;
    private TextView homeSummary, homeDetail, homeApplied, revert;
    private TextView sweepStatus, sweepSubstatus, sweepCount, sweepLog, resultSummary, resultDetail;
    private ProgressBar sweepProgress;
    private LinearLayout candidates;
    private Spinner population, distance, environment, motion, application;
    /**
     * Set only by optimise, so the apply and save-preset actions use whatever the most recent
     * sweep recommended.
     */
    private AiSense.Result result;
    /**
     * Main-looper handler that holds the timed sweep steps and the final results callback, so all
     * of them can be cancelled together in onDestroy.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aisense);
        prefs = new Prefs(this);

        home = findViewById(R.id.section_home);
        scenario = findViewById(R.id.section_scenario);
        sweep = findViewById(R.id.section_sweep);
        results = findViewById(R.id.section_results);
        homeSummary = findViewById(R.id.home_summary);
        homeDetail = findViewById(R.id.home_detail);
        homeApplied = findViewById(R.id.home_applied);
        revert = findViewById(R.id.btn_home_revert);
        population = findViewById(R.id.sp_population);
        distance = findViewById(R.id.sp_distance);
        environment = findViewById(R.id.sp_environment);
        motion = findViewById(R.id.sp_motion);
        application = findViewById(R.id.sp_application);
        sweepStatus = findViewById(R.id.sweep_status);
        sweepSubstatus = findViewById(R.id.sweep_substatus);
        sweepCount = findViewById(R.id.sweep_count);
        sweepLog = findViewById(R.id.sweep_log);
        sweepProgress = findViewById(R.id.sweep_progress);
        resultSummary = findViewById(R.id.result_summary);
        resultDetail = findViewById(R.id.result_detail);
        candidates = findViewById(R.id.candidate_list);

        findViewById(R.id.btn_close).setOnClickListener(b -> { Feedback.tap(b); finish(); });
        findViewById(R.id.btn_home_new).setOnClickListener(b -> { Feedback.tap(b); section(scenario); });
        findViewById(R.id.btn_home_load).setOnClickListener(b -> { Feedback.tap(b); pickPreset(true); });
        findViewById(R.id.btn_home_delete).setOnClickListener(b -> { Feedback.tap(b); pickPreset(false); });
        // Restores the snapshot, then redraws home so the summary shows the restored settings and
        // the revert button follows hasRevertSnapshot.
        revert.setOnClickListener(b -> {
            Feedback.tap(b);
            prefs.revertToSnapshot();
            toast("Previous settings restored");
            showHome();
        });
        findViewById(R.id.btn_optimise).setOnClickListener(b -> { Feedback.tap(b); optimise(); });
        findViewById(R.id.btn_apply).setOnClickListener(b -> {
            Feedback.tap(b);
            // Writes the recommended values from the last optimise, then returns to home, which
            // reads them back from Prefs.
            apply(result.power, result.region, result.session, result.target, result.fmt);
            toast("Applied — the reader takes these settings when you go back");
            showHome();
        });
        findViewById(R.id.btn_save_preset).setOnClickListener(b -> { Feedback.tap(b); savePreset(); });
        findViewById(R.id.btn_restart).setOnClickListener(b -> { Feedback.tap(b); section(scenario); });
        showHome();
    }

    @Override
    protected void onDestroy() {
        // A null token matches every pending callback, so no queued sweep step or results switch
        // can touch views after the activity is gone.
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void section(View show) {
        // Hidden sections use GONE rather than INVISIBLE, so they take no layout space; passing a
        // view that is not one of the four hides all of them.
        for (View s : new View[] {home, scenario, sweep, results}) s.setVisibility(s == show ? View.VISIBLE : View.GONE);
    }

    /** The settings in force, the presets, and what a revert would restore. */
    private void showHome() {
        section(home);
        homeSummary.setText(describe(prefs.getRfPower(), prefs.getSession(), prefs.getTarget(), prefs.getFmt()));
        // The stored region is clamped to 0..3 before indexing, so a stored 7 shows entry 3 and a
        // stored -1 shows entry 0 instead of throwing.
        String region = getResources().getStringArray(R.array.sp_region)[Math.max(0, Math.min(3, prefs.getRegion()))];
        int presets = prefs.getPresets().size();
        StringBuilder d = new StringBuilder("Region ").append(region).append(" · ").append(presets)
                .append(presets == 1 ? " saved preset" : " saved presets");
        // The previous format is stored as an ordinal and goes through fmt, which turns a bad
        // value into EPC rather than failing.
        if (prefs.hasRevertSnapshot()) {
            d.append("\nRevert restores: ").append(describe(prefs.getPrevPower(), prefs.getPrevSession(),
                    prefs.getPrevTarget(), fmt(prefs.getPrevFormat())));
        }
        homeDetail.setText(d);
        long at = prefs.getAppliedAt();
        // An applied time of 0 is the marker for never applied.
        homeApplied.setText(at == 0 ? "Nothing applied from AISense yet"
                : "Last applied " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(at)));
        revert.setVisibility(prefs.hasRevertSnapshot() ? View.VISIBLE : View.GONE);
    }

    private String describe(int power, int session, int target, Fmt f) {
        String[] targets = getResources().getStringArray(R.array.sp_target);
        // Power is kept in hundredths of a dBm, and integer division truncates: 3000 shows as 30
        // dBm, and 2650 shows as 26 dBm. Target is clamped to 0..3 like the region.
        return "Power " + (power / 100) + " dBm · S" + session + " · "
                + targets[Math.max(0, Math.min(3, target))] + " · " + f.label;
    }

    private static Fmt fmt(int ordinal) {
        Fmt[] all = Fmt.values();
        // Maps a stored ordinal back to a Fmt; a negative or too-large value such as 99 falls back
        // to Fmt.EPC.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : Fmt.EPC;
    }

    /** Recommends from the scenario, then plays the sweep one candidate at a time. */
    private void optimise() {
        AiSense.Inputs in = new AiSense.Inputs();
        in.population = population.getSelectedItemPosition();
        in.distance = distance.getSelectedItemPosition();
        in.environment = environment.getSelectedItemPosition();
        in.motion = motion.getSelectedItemPosition();
        in.application = application.getSelectedItemPosition();
        // Region comes from the saved preference, not from the scene spinners.
        in.region = prefs.getRegion();
        // The reader's maximum power is passed to both recommend and sweep so candidates and the
        // recommendation share the same ceiling.
        int max = UhfManager.get(this).maxPowerCdbm();
        result = AiSense.recommend(in, max);
        List<AiSense.Candidate> list = AiSense.sweep(in, result, max);

        section(sweep);
        sweepProgress.setMax(list.size());
        sweepProgress.setProgress(0);
        sweepLog.setText("");
        // Every step is posted up front at n * STEP_MS with n starting at 1. With 5 candidates the
        // steps land at 120, 240, 360, 480 and 600 ms, and the results switch at (5 + 1) * 120 =
        // 720 ms, one step after the last.
        for (int i = 0; i < list.size(); i++) {
            final int n = i + 1;
            final AiSense.Candidate c = list.get(i);
            ui.postDelayed(() -> {
                sweepStatus.setText(c.name);
                sweepSubstatus.setText(c.detail);
                sweepProgress.setProgress(n);
                sweepCount.setText(n + " / " + list.size());
                // Fixed-width columns with Locale.US keep the log aligned and the digits ASCII
                // whatever the device locale.
                sweepLog.append(String.format(Locale.US, "%-28s %4d tags %5d reads %4d dBm\n",
                        c.name, c.unique, c.reads, c.rssi));
            }, n * STEP_MS);
        }
        // Scheduled on the same handler as the steps, so it also waits its turn behind them.
        ui.postDelayed(() -> showResults(list), (list.size() + 1) * STEP_MS);
    }

    private void showResults(List<AiSense.Candidate> list) {
        section(results);
        resultSummary.setText(result.summary);
        String region = getResources().getStringArray(R.array.sp_region)[result.region];
        AiSense.Candidate best = null;
        // If several candidates are flagged as winner, the last one in the list wins. With none
        // flagged, the best-in-sweep line is left out.
        for (AiSense.Candidate c : list) if (c.winner) best = c;
        resultDetail.setText("Region " + region + " · output " + result.fmt.label
                + (best == null ? "" : "\nBest in the sweep: " + best.name + " (score " + best.score + ")"));
        // The rows are rebuilt from scratch, so a repeated optimise does not stack a second list
        // under the first.
        candidates.removeAllViews();
        for (AiSense.Candidate c : list) {
            TextView row = new TextView(this);
            row.setTypeface(Typeface.MONOSPACE, c.winner ? Typeface.BOLD : Typeface.NORMAL);
            row.setTextSize(12f);
            row.setText((c.winner ? "★ " : "  ") + c.name + " · " + c.unique + " tags · " + c.reads + " reads · score " + c.score);
            if (c.winner) row.setTextColor(getResources().getColor(R.color.id_success, getTheme()));
            candidates.addView(row);
        }
    }

    /** Saves the settings in force so one revert can bring them back, then writes the new ones. */
    private void apply(int power, int region, int session, int target, Fmt f) {
        // The snapshot must be taken before applyReader so it captures the settings still in
        // force. Taken afterwards, it would hold the new values and revert would change nothing.
        prefs.saveRevertSnapshot();
        prefs.applyReader(power, region, session, target, f);
        // Records the time that showHome prints as Last applied.
        prefs.markApplied();
    }

    private void savePreset() {
        EditText name = new EditText(this);
        name.setHint("Preset name");
        new AlertDialog.Builder(this)
                .setTitle("Save as preset")
                .setView(name)
                .setPositiveButton("Save", (d, w) -> {
                    String n = name.getText().toString().trim();
                    // A blank or whitespace-only name closes the dialog without saving anything or
                    // showing a message.
                    if (n.isEmpty()) return;
                    // The format is stored as its ordinal; pickPreset maps it back through fmt.
                    prefs.savePreset(n, result.power, result.region, result.session, result.target, result.fmt.ordinal());
                    toast("Preset saved");
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Lists the presets to apply one ({@code load}) or delete one. */
    private void pickPreset(boolean load) {
        // The dialog's click index refers into this captured list, so names and presets stay
        // aligned even if presets change meanwhile.
        List<Prefs.Preset> presets = prefs.getPresets();
        if (presets.isEmpty()) { toast("No saved presets yet"); return; }
        String[] names = new String[presets.size()];
        for (int i = 0; i < names.length; i++) {
            Prefs.Preset p = presets.get(i);
            names[i] = p.name + "  (" + describe(p.power, p.session, p.target, fmt(p.fmt)) + ")";
        }
        new AlertDialog.Builder(this)
                .setTitle(load ? "Apply a preset" : "Delete a preset")
                .setItems(names, (d, which) -> {
                    Prefs.Preset p = presets.get(which);
                    if (load) {
                        // Loading a preset goes through apply, so it also snapshots the current
                        // settings and can be reverted once.
                        apply(p.power, p.region, p.session, p.target, fmt(p.fmt));
                        toast("Preset \u201C" + p.name + "\u201D applied");
                    } else {
                        prefs.deletePreset(p.name);
                        toast("Preset \u201C" + p.name + "\u201D deleted");
                    }
                    // Home is redrawn after either action so the summary, preset count and revert
                    // button are current.
                    showHome();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
